package net.jalsavo.papyrus.store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * A one-route HTTP server on 127.0.0.1 for the store tests, and the settings.bon of the MainApp
 * catalog that points the store and payment base URLs at it.
 */
class StoreTestServer {
    interface Route {
        /** Returns the status and body for a request, or null for 404. */
        Object[] answer(String method, String path);
    }

    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer mServer;

    StoreTestServer(final Route route) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            exchange.getRequestBody().readAllBytes();
            Object[] answer = route.answer(exchange.getRequestMethod(), path);
            int status = (answer != null) ? (Integer) answer[0] : 404;
            byte[] body = (answer != null) ? (byte[]) answer[1] : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();

        String baseURL = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String settings = "{\"Store\": {\"BaseURL\": \"" + baseURL + "/store\", \"DefaultStore\": \"jalsavo\"},"
                + " \"Payment\": {\"BaseURL\": \"" + baseURL + "/payment\"}}";
        String path = NSString.getStringByAppendingPathComponent(new PapyrusCatalog("MainApp").getResourcePath(), "settings.bon");
        BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(path), true);
        java.nio.file.Files.write(java.nio.file.Paths.get(path), settings.getBytes("UTF-8"));
    }

    void stop() {
        mServer.stop(0);
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
