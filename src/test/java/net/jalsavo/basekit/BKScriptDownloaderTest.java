/*
 * Runs BKScriptDownloader against a local JDK HttpServer whose /note.zip handler echoes the
 * request method and the Backup-Key header as the response body. A script runtime is opened for a
 * temporary library folder, and a context is created asynchronously and awaited through a latch.
 * The download is then started with options naming the method and headers. The test waits for the
 * completion block and compares the written file with the echo. The runtime is released and the
 * server stopped in finally, whether or not the assertions pass.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A script's download sends the request its options describe and writes the answer to the file.
 */
@RunWith(RobolectricTestRunner.class)
public class BKScriptDownloaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void theDownloadSendsTheMethodAndHeadersOfItsOptions() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/note.zip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is the method, a space and the header's first value, so the file's
                // content shows that both reached the server.
                byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Backup-Key"))
                        .getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent, so the client reads a fixed-length body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String libraryPath = mFolder.getRoot().getAbsolutePath();
        // The identifier and library path select the runtime. This lookup is paired with
        // releaseScriptRuntime in the finally block.
        BKScriptRuntime runtime = BKScriptRuntime.getScriptRuntimeForIdentifier("DownloaderTest", libraryPath);
        try {
            final BKScriptContext[] context = new BKScriptContext[1];
            final CountDownLatch created = new CountDownLatch(1);
            // Context creation reports back with the context as the block's argument. The latch
            // turns that into a wait of at most 20 seconds.
            runtime.createContextForBasePathWithHandler(new File(libraryPath, "Runtime").getAbsolutePath(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    context[0] = (BKScriptContext) arg;
                    created.countDown();
                }
            });
            assertTrue(created.await(20, TimeUnit.SECONDS));

            // Options take the HTTP method under "method" and a map of header names to values
            // under "headers".
            HashMap<String, Object> headers = new HashMap<>();
            headers.put("Backup-Key", "k1");
            HashMap<String, Object> options = new HashMap<>();
            options.put("method", "POST");
            options.put("headers", headers);
            File file = new File(libraryPath, "note.zip");
            final CountDownLatch done = new CountDownLatch(1);
            new BKScriptDownloader(context[0]).downloadFileAtURL(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/note.zip"),
                    file.getPath(), options, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            // The block's data is ignored. It only signals completion, and the
                            // file is read after the await.
                            done.countDown();
                        }
                    });
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals("POST k1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            BKScriptRuntime.releaseScriptRuntime(runtime);
            server.stop(0);
        }
    }
}
