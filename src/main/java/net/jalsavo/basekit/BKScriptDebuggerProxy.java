/*
 * Runs a small HTTP and WebSocket server that answers debugger discovery requests with a fixed
 * version object and a one-entry target list. It lets one debugger UI connect over a WebSocket and
 * passes messages between that UI and the script inspectors through a multiplexer. Every
 * multiplexer call, whether it comes from the socket callbacks or from the public inspector
 * methods, is posted to one HandlerThread, so those calls run one at a time in posting order. A
 * caller gets the shared instance, calls start to bind a port, and calls stop to unbind it and
 * detach the UI.
 */
package net.jalsavo.basekit;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class BKScriptDebuggerProxy {
    /**
     * start tries ports 9010 through 9100, both ends included, which is 91 ports.
     */
    public static final int PORT_RANGE_BEGIN = 9010;
    public static final int PORT_RANGE_END = 9100;
    private static BKScriptDebuggerProxy sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    private final AsyncHttpServer mHttpServer = new AsyncHttpServer();
    private final BKScriptInspectorMultiplexer mInspectorMultiplexer = new BKScriptInspectorMultiplexer();
    private AsyncServerSocket mServerSocket = null;
    /**
     * Owns the looper of mHandler, the single thread on which all multiplexer work runs.
     */
    private final HandlerThread mThread = new HandlerThread("DebuggerProxyThread");
    private final Handler mHandler;

    /**
     * The thread must be started before getLooper is called, because HandlerThread gives no looper
     * until the thread runs; the routes are then registered before any socket is bound.
     */
    private BKScriptDebuggerProxy() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        initHttpServer();
    }

    public static BKScriptDebuggerProxy getSharedInstance() {
        // The instance is created only inside this block, so the thread and routes are set up
        // there.
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sSharedInstance = new BKScriptDebuggerProxy();
            }
        });
        return sSharedInstance;
    }

    /**
     * Runs on the proxy thread. Only one debugger UI may be attached, so a second connection is
     * closed at once and gets no callbacks.
     */
    private void handleWebsocketConnect(WebSocket webSocket) {
        if (this.mInspectorMultiplexer.isDebuggerUIAttached()) {
            webSocket.close();
            return;
        }
        this.mInspectorMultiplexer.attachDebuggerUI(webSocket);
        // Closed callback: detach the debugger UI on the proxy thread
        webSocket.setClosedCallback(ex -> mHandler.post(() -> mInspectorMultiplexer.detachDebuggerUI()));
        // String callback: forward debugger UI messages on the proxy thread
        webSocket.setStringCallback(message -> mHandler.post(() -> mInspectorMultiplexer.handleDebuggerUIMessage(message)));
    }

    private void initHttpServer() {
        // "/json(/list)?" is a pattern, so both /json and /json/list return the target list.
        this.mHttpServer.get("/", BKScriptDebuggerProxy::serveHelloPage);
        this.mHttpServer.get("/json(/list)?", BKScriptDebuggerProxy::serveTargetList);
        this.mHttpServer.get("/json/version", BKScriptDebuggerProxy::serveBrowserVersion);
        // The new socket is handed to the proxy thread, so attach is ordered with the detach and
        // message tasks its callbacks post later.
        this.mHttpServer.websocket("/target", null,
                (webSocket, request) -> mHandler.post(() -> handleWebsocketConnect(webSocket)));
    }

    /**
     * Sends a fixed JSON object. If a put fails, the error is printed and whatever keys were
     * already set are still sent.
     */
    private static void serveBrowserVersion(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        JSONObject version = new JSONObject();
        try {
            version.put("Browser", "Safari/RemoteDebug iOS Webkit Adapter");
            version.put("Protocol-Version", "1.2");
            version.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2926.0 Safari/537.36");
            version.put("WebKit-Version", "537.36 (@da59d418f54604ba2451cd0ef3a9cd42c05ca530)");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        response.send("application/json; charset=utf-8", version.toString());
    }

    private static void serveHelloPage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Uses a Content-Type already set on the response if there is one, and text/html
        // otherwise.
        String contentType = response.getHeaders().get("Content-Type");
        if (contentType == null) {
            contentType = "text/html; charset=utf-8";
        }
        response.send(contentType, "Hello from Jamkit Debugger!");
    }

    private static void serveTargetList(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        JSONObject target = new JSONObject();
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("deviceId", "a-fake-android-device-id");
            metadata.put("deviceName", "Android");
            metadata.put("deviceOSVersion", "Android 999");
            metadata.put("url", "I might have to fill it properly later...");
            metadata.put("version", "9.3.0");
            target.put("title", "Jamkit Debugger Proxy");
            target.put("url", "");
            target.put("webSocketDebuggerUrl", String.format(Locale.US, "ws://localhost:%d/target", sSharedInstance.mServerSocket.getLocalPort()));
            target.put("appId", "a-fake-app-id");
            target.put("id", "1");
            target.put("adapterType", "android");
            target.put("type", "javascript");
            target.put("description", "a fake description");
            target.put("metadata", metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        response.send("application/json; charset=utf-8", new JSONArray(Arrays.asList(target)).toString());
    }

    /**
     * The add, message and remove calls only queue work and return at once. The multiplexer sees
     * them later, in the order they were posted.
     */
    public void addInspector(final BKScriptInspector inspector) {
        this.mHandler.post(() -> mInspectorMultiplexer.addInspector(inspector));
    }

    public void handleInspectorMessage(final BKScriptInspector inspector, final String message) {
        this.mHandler.post(() -> mInspectorMultiplexer.handleInspectorMessage(inspector, message));
    }

    public void removeInspector(final BKScriptInspector inspector) {
        this.mHandler.post(() -> mInspectorMultiplexer.removeInspector(inspector));
    }

    /**
     * Tries each port in the range in turn and keeps the first socket that listen returns,
     * treating null as a failed bind. If a socket is already bound, it returns that socket's port
     * without binding again. It returns -1 when all 91 ports fail.
     */
    public int start() {
        if (this.mServerSocket == null) {
            for (int port = PORT_RANGE_BEGIN; port <= PORT_RANGE_END; port++) {
                AsyncServer server = AsyncServer.getDefault();
                if ((this.mServerSocket = server.listen(null, port, this.mHttpServer.getListenCallback())) != null) {
                    break;
                }
            }
        }
        AsyncServerSocket serverSocket = this.mServerSocket;
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /**
     * Expects a socket bound by start. Clearing the field lets a later start bind again.
     */
    public void stop() {
        this.mHttpServer.stop();
        this.mServerSocket.stop();
        this.mServerSocket = null;
        // This detach is posted to the proxy thread like other multiplexer work.
        this.mHandler.post(() -> mInspectorMultiplexer.detachDebuggerUI());
    }
}
