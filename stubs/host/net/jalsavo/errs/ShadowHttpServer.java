package net.jalsavo.errs;

/*
 * Stands in for the native methods of HttpServer in the native library liberrs: a loopback HTTP
 * server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that serves the files of a folder at
 * GET /<form-encoded file name>, with single byte ranges for media. No key is ever derived (see
 * ShadowKeyGenerator), so files are served as they are on disk.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(net.jalsavo.errs.HttpServer.class)
public class ShadowHttpServer {

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, HttpServer[]> sServers = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateHttpServer() {
        long handle = sNextHandle.getAndIncrement();
        sServers.put(handle, new HttpServer[1]);
        return handle;
    }

    @Implementation
    protected void nativeDisposeHttpServer(long ref) {
        nativeShutdown(ref);
        sServers.remove(ref);
    }

    /** Returns the port, or -1 when the server could not start. */
    @Implementation
    protected int nativeStartup(long ref, String directory, byte[] secret) {
        HttpServer[] slot = sServers.get(ref);
        if (slot == null || directory == null)
            return -1;
        nativeShutdown(ref);
        try {
            final File root = new File(directory).getCanonicalFile();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> serve(exchange, root));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "errs-http");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            slot[0] = server;
            return server.getAddress().getPort();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected void nativeShutdown(long ref) {
        HttpServer[] slot = sServers.get(ref);
        if (slot != null && slot[0] != null) {
            slot[0].stop(0);
            slot[0] = null;
        }
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        try {
            // Names come form-encoded (NSString.URLEncodedString): "+" is a space, "%2B" a plus.
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            File file = new File(root, path).getCanonicalFile();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()
                    || !("GET".equals(exchange.getRequestMethod()) || head)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0, end = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim()) : null;
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                }
                else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty())
                        end = Math.min(Long.parseLong(m.group(2)), length - 1);
                }
                if (start > end || start >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = length == 0 ? 0 : end - start + 1;
            exchange.sendResponseHeaders(status, head ? -1 : (count == 0 ? -1 : count));
            if (head || count == 0)
                return;
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[65536];
                long left = count;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        } finally {
            exchange.close();
        }
    }
}
