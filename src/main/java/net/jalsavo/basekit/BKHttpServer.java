/*
 * Runs an embedded NanoHTTPD server whose requests are answered by a script function. For each
 * request, serve turns the session into an NSURLRequest and a parameter map, hands them with a
 * completion RunBlock to the delegate, and then waits on an NSCondition until that block fills in
 * the status, content type and body. The nested Bridge is the script-facing object and installs
 * itself as delegate. scriptStartWithPort stores the script callback and returns a promise that
 * resolves with the address and port. scriptDidReceiveRequest queues a call of that callback on
 * the script context with a done function that runs the completion block.
 */
package net.jalsavo.basekit;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BKHttpServer implements BKHttpServerExportImpl {
    /**
     * The running server, replaced on each successful or failed start; null until startWithPort
     * has run once.
     */
    protected HttpServer mServer;
    /**
     * Script function stored by scriptStartWithPort and called as (request, done) for every
     * request; released and cleared by scriptStop.
     */
    protected Object mRequestHandler;

    /**
     * Receiver of each parsed request; the Bridge sets itself here, and serve calls it only when
     * non-null.
     */
    private Delegate mDelegate;

    public Delegate getDelegate() {
        return mDelegate;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public int getListeningPort() {
        // Reports the port actually bound, which is how a caller learns the chosen port when 0 was
        // requested.
        return mServer.getListeningPort();
    }

    /**
     * An implementation must eventually run runBlock with a result map, because serve blocks its
     * request thread until that happens.
     */
    public interface Delegate {
        void httpServerDidReceiveRequest(BKHttpServer httpServer, NSURLRequest request, HashMap<String, Object> params, RunBlock runBlock);
    }

    /**
     * Subclass whose serve runs on a NanoHTTPD request thread and reaches the outer object's
     * delegate.
     */
    public class HttpServer extends NanoHTTPD {

        private String getMethodForSession(IHTTPSession session)
        {
            // The lookup relies on this array following the constant order of NanoHTTPD's Method
            // enum, so ordinal 0 maps to "GET" and ordinal 2 to "POST".
            String[] Methods = {
                "GET", "PUT", "POST", "DELETE", "HEAD", "OPTIONS", "TRACE", "CONNECT", "PATCH",
                "PROPFIND", "PROPPATCH", "MKCOL", "MOVE", "COPY", "LOCK", "UNLOCK"
            };

            return Methods[session.getMethod().ordinal()];
        }

        private HashMap<String, Object> getParamsForSession(IHTTPSession session)
        {
            HashMap<String, Object> params = new HashMap<>();
            Map<String, List<String>> parms = session.getParameters();

            if (parms != null) {
                for (String key : parms.keySet()) {
                    // Only the first value of a repeated parameter is kept; for ?a=1&a=2 the map
                    // holds a -> "1".
                    params.put(key, parms.get(key).get(0));
                }
            }

            return params;
        }

        private NSURLRequest getRequestForSession(IHTTPSession session)
        {
            NSURLRequest request = new NSURLRequest();
            request.setURL(NSURL.getURLWithString(session.getUri()));
            request.setHTTPMethod(getMethodForSession(session));

            Map<String, String> headers = session.getHeaders();

            if (headers != null) {
                for (String key : headers.keySet()) {
                    // NanoHTTPD delivers headers as a single-valued map, so each name is set once
                    // on the request.
                    request.setValueForHTTPHeaderField(key, headers.get(key));
                }
            }

            // A parse failure just yields an empty map.
            HashMap<String, String> files = parseBodyForSession(session);

            String postData = null;

            // The body is the "postData" entry that parseBody puts in the files map.
            if (files.containsKey("postData")) {
                postData = files.get("postData");
            }

            if (postData != null) {
                // Re-encodes the parsed body string with the platform default charset, so these
                // bytes are not necessarily the raw bytes received.
                byte[] bytes = postData.getBytes();
                request.setHTTPBody(bytes);
            }

            return request;
        }

        public HttpServer(int port) {
            super(port);
        }

        /**
         * Encodes the script's body text with the charset taken from the content type; any
         * exception, such as an unsupported charset, yields an empty body instead of failing the
         * request.
         */
        private byte[] getDataWithBodyForContentType(String body, ContentType contentType) {
            byte[] output;

            try {
                output = body.getBytes(contentType.getEncoding());
            } catch (Exception e) {
                output = new byte[0];
            }

            return output;
        }

        private HashMap<String, String> parseBodyForSession(IHTTPSession session)
        {
            // Filled by NanoHTTPD's parseBody with entries keyed by name.
            HashMap<String, String> files = new HashMap<>();

            try {
                session.parseBody(files);
            } catch (Exception e) {
                // A body that cannot be parsed leaves the map empty.
            }

            return files;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The request, including its body, is read here on the server thread before the
            // delegate or script sees anything.
            NSURLRequest request = getRequestForSession(session);
            HashMap<String, Object> params = getParamsForSession(session);

            // Created before the handler runs so the completion block, which may run on another
            // thread, can fill this same object in place.
            Response response = newFixedLengthResponse("");
            NSCondition condition = new NSCondition();
            // One-element array so the anonymous block can set a flag that must be an effectively
            // final capture.
            final boolean[] done = {false};

            RunBlock runBlock = new RunBlock() {
                @Override
                public void run(Object value) {
                    // Missing keys fall back to status 200, content type text/plain and an empty
                    // body.
                    HashMap<String,Object> result = (HashMap<String, Object>)value;

                    int status = NSDictionary.getIntegerForKey(result, "status", 200);
                    String contentType = NSDictionary.getStringForKey(result, "content-type", "text/plain");
                    String body = NSDictionary.getStringForKey(result, "body", "");

                    ContentType ct = new ContentType(contentType);
                    // Raw-code status that uses the number as its own description; the loop below
                    // swaps in a standard constant when one matches, so 404 gets NOT_FOUND while
                    // 299 is sent as "299".
                    Response.IStatus statusObject = new Response.IStatus() {
                        @Override
                        public String getDescription() {
                            return String.valueOf(status);
                        }

                        @Override
                        public int getRequestStatus() {
                            return status;
                        }
                    };

                    // A status code with no matching enum constant keeps a status carrying that code.
                    for (Response.Status s : Response.Status.values()) {
                        if (s.getRequestStatus() == status) {
                            statusObject = s;
                            break;
                        }
                    }

                    byte[] data = getDataWithBodyForContentType(body, ct);
                    response.setStatus(statusObject);
                    response.setMimeType(contentType);
                    response.setData(new ByteArrayInputStream(data));
                    // The length counts encoded bytes, not characters: the two-character body "é!"
                    // in UTF-8 gives 3.
                    response.addHeader("content-length", String.valueOf(data.length));

                    // The flag is set and broadcast under the lock so the waiting serve thread
                    // cannot miss it between its check and its await.
                    condition.lock();
                    done[0] = true;
                    condition.broadcast();
                    condition.unlock();
                }
            };

            if (mDelegate != null) {
                // The delegate may answer later from another thread; the wait below holds this
                // request thread until it does.
                mDelegate.httpServerDidReceiveRequest(BKHttpServer.this, request, params, runBlock);
            }

            // Block until the script handler has filled in the response.
            condition.lock();
            // The loop re-checks after each wakeup and skips waiting entirely when the block
            // already ran.
            while (!done[0]) {
                condition.await();
            }
            condition.unlock();

            return response;
        }
    }

    /**
     * Stops any previous server before binding the new port; returns false when startup throws
     * IOException, and mServer then still refers to the unstarted instance.
     */
    public boolean startWithPort(int port) {
        try {
            if (mServer != null) {
                mServer.stop();
            }
            mServer = new HttpServer(port);
            mServer.start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() {
        mServer.stop();
    }

    /**
     * Script-facing wrapper that registers itself as the server's delegate; each exported call
     * reads the current script context and forwards to the matching script method of the wrapped
     * server.
     */
    public static class Bridge extends JSObject implements BKHttpServerExport, Delegate {
        private BKHttpServer mHttpServer;

        public Bridge(BKScriptContext context, BKHttpServer httpServer) {
            super(context, BKHttpServerExport.class);
            mHttpServer = httpServer;
            mHttpServer.setDelegate(this);
        }

        @Override
        public void httpServerDidReceiveRequest(BKHttpServer httpServer, NSURLRequest request, HashMap<String, Object> params, RunBlock completionHandler) {
            BKScriptContext context = (BKScriptContext)getContext();
            mHttpServer.scriptDidReceiveRequest(context, request, params, completionHandler);
        }

        @Override
        public Object start(int port, Object onRequest) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mHttpServer.scriptStartWithPort(context, port, onRequest);
        }

        @Override
        public void stop() {
            BKScriptContext context = (BKScriptContext)getContext();
            mHttpServer.scriptStop(context);
        }
    }

    @Override
    public void scriptDidReceiveRequest(BKScriptContext context, NSURLRequest request, HashMap<String, Object> params, RunBlock handler) {
        context.addOperation(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> arguments = new ArrayList<>();

                // Script-callable done function: whatever the script passes becomes the result map
                // that serve reads.
                JSFunction done = new JSFunction(context, "function") {
                    public void function(Object result) {
                        handler.run(result);
                    }
                };

                BKHttpRequest httpRequest = new BKHttpRequest(context, request, params);

                arguments.add(httpRequest);
                arguments.add(done);
                context.callWithArguments(mRequestHandler, arguments);
            }
        });
    }

    @Override
    public Object scriptStartWithPort(BKScriptContext context, int port, Object onRequest) {
        JSFunction func = new JSFunction(context,"function") {
            public void function(Object resolve, Object reject) {
                if (startWithPort(port)) {
                    String ipAddress = BKNetwork.getLocalIPAddress();
                    int listeningPort = getListeningPort();

                    // Resolve receives a single array argument, for example [ip, 8080].
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{
                            NSArray.getArrayWithObjects(new Object[]{ipAddress, listeningPort})}));
                } else {
                    context.callWithArguments(reject, null);
                }

                // Resolve and reject are released after the single call, in both outcomes.
                releaseValue(resolve);
                releaseValue(reject);
            }
        };

        mRequestHandler = onRequest;

        return context.createPromiseWithExecutor(func);
    }

    @Override
    public void scriptStop(BKScriptContext context) {
        // Releases the script function so the context stops retaining it; a repeated stop skips
        // this step.
        if (mRequestHandler != null) {
            context.releaseValue(mRequestHandler);
            mRequestHandler = null;
        }

        stop();
    }
}
