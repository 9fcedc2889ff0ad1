/*
 * Runs NSURLConnection against a local JDK HttpServer with three routes. /hello logs the method,
 * the Session-Key header and the body, then answers 200 with an extra header. /missing answers
 * 404, and /moved answers 302 pointing to /hello. Each load runs on a fresh thread that creates
 * the connection, schedules it in that thread's run loop, starts it and blocks in run(). A
 * Recorder delegate logs every callback and stops the loop on finish or failure. The test thread
 * joins with a timeout, so a loop that never stops fails the test instead of hanging it.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The HTTP client the agents and script fetches use: each exchange runs on the run loop of the
 * thread that scheduled it, and its delegate is told, in order, what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class NSURLConnectionTest {

    private HttpServer mServer;
    private String mBaseURL;
    /**
     * Written on the server's handler threads and read by the test thread, hence synchronized.
     */
    private final List<String> mServerLog = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Sends the status with the exact body length, then closes the stream so the exchange
     * completes.
     */
    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/hello", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Reads the request body until the stream ends. A GET without a body or a
                // Session-Key logs as "GET null " with a trailing space.
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                mServerLog.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Session-Key")
                        + " " + body.toString("UTF-8"));
                // A custom header that the first test expects to find among the response's header
                // fields.
                exchange.getResponseHeaders().set("Remote-Content-Length", "42");
                respond(exchange, 200, "hello world");
            }
        });
        mServer.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 404, "no such page");
            }
        });
        mServer.createContext("/moved", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The Location is relative; the redirect test expects the followed request's path
                // to be /hello.
                exchange.getResponseHeaders().set("Location", "/hello");
                respond(exchange, 302, "moved");
            }
        });
        mServer.start();
        mBaseURL = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Records every callback with the thread it came on, and ends the run loop on finish or
     * failure, as the agents do.
     */
    private static class Recorder implements NSURLConnection.DataDelegate {
        /**
         * Synchronized because callbacks run on the load thread while the test thread reads the
         * list after the join.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        NSRunLoop runLoop;
        NSURLConnection connection;
        Thread loopThread;
        NSURLResponse response;
        /**
         * When false, connectionWillSendRequest returns null to refuse the redirect.
         */
        boolean followRedirects = true;
        /**
         * When true, the first response cancels the connection and stops the loop.
         */
        boolean cancelOnResponse;

        private void record(String event) {
            // Appends "@other-thread" to any callback that arrives off the loop thread, so a
            // callback on the wrong thread shows up as a mismatch in the expected list.
            events.add(event + (Thread.currentThread() == loopThread ? "" : "@other-thread"));
        }

        @Override
        public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
            this.response = response;
            record("response " + response.getStatusCode());
            if (cancelOnResponse) {
                connection.cancel();
                runLoop.stop();
            }
        }

        @Override
        public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length) {
            body.write(data, 0, length);
            // Data may arrive in several chunks, and consecutive chunks collapse into one "data"
            // entry, so the expected list does not depend on chunk sizes. This relies on a
            // response entry having been recorded first.
            if (!events.get(events.size() - 1).equals("data")) {
                record("data");
            }
        }

        @Override
        public void connectionDidFailWithError(NSURLConnection connection, int error) {
            record("error " + error);
            // Stopping the loop lets run() return and the load thread end; without this, load's
            // join would time out.
            runLoop.stop();
        }

        @Override
        public void connectionDidFinishLoading(NSURLConnection connection) {
            record("finished");
            runLoop.stop();
        }

        @Override
        public NSURLRequest connectionWillSendRequest(NSURLConnection connection, NSURLRequest request, NSURLResponse response) {
            record("redirect " + response.getStatusCode() + " " + request.getURL().getPath());
            return followRedirects ? request : null;
        }
    }

    /**
     * The connection is created on its own thread and scheduled in that thread's run loop before
     * start(). run() then blocks until a delegate callback stops the loop.
     */
    private void load(final NSURLRequest request, final Recorder recorder) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set first, so callbacks on this thread record without the off-thread mark.
                recorder.loopThread = Thread.currentThread();
                NSURLConnection connection = new NSURLConnection(request, recorder, false);
                recorder.runLoop = NSRunLoop.getCurrentRunLoop();
                recorder.connection = connection;
                connection.scheduleInRunLoop(recorder.runLoop);
                connection.start();
                NSRunLoop.run();
            }
        });
        // An exception escaping the load thread is logged as an event, so the test fails on the
        // event list with the exception's text.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                recorder.record("thrown " + e);
            }
        });
        thread.start();
        thread.join(15000);
        // A thread still alive after 15 seconds means that no callback stopped the loop.
        assertFalse("the run loop was never stopped", thread.isAlive());
    }

    @Test
    public void requestIsSentAndCallbacksComeInOrderOnTheLoopThread() throws Exception {
        NSURLRequest request = NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/hello"));
        request.setHTTPMethod("POST");
        request.setValueForHTTPHeaderField("Session-Key", "key-1");
        request.setHTTPBody("a=1".getBytes(StandardCharsets.UTF_8));
        Recorder recorder = new Recorder();

        load(request, recorder);

        // The server saw exactly one POST carrying the header and body set above.
        assertEquals(Arrays.asList("POST key-1 a=1"), mServerLog);
        assertEquals(Arrays.asList("response 200", "data", "finished"), recorder.events);
        assertEquals("hello world", recorder.body.toString("UTF-8"));
        // A custom response header reaches getAllHeaderFields under the name the server used.
        assertEquals("42", recorder.response.getAllHeaderFields().get("Remote-Content-Length"));
        assertEquals(mBaseURL + "/hello", NSURL.getAbsoluteString(recorder.response.getURL()));
    }

    @Test
    public void anErrorStatusIsAResponseWithItsBodyNotAFailure() throws Exception {
        Recorder recorder = new Recorder();
        load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/missing")), recorder);

        // A 404 still delivers a response, its body and a finish, with no error callback.
        assertEquals(Arrays.asList("response 404", "data", "finished"), recorder.events);
        assertEquals("no such page", recorder.body.toString("UTF-8"));
    }

    @Test
    public void redirectsAskTheDataDelegateWhichMayFollowOrStop() throws Exception {
        Recorder following = new Recorder();
        load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/moved")), following);
        // The delegate is asked before the 302 is followed, and then the /hello exchange runs as
        // usual.
        assertEquals(Arrays.asList("redirect 302 /hello", "response 200", "data", "finished"), following.events);
        assertEquals("hello world", following.body.toString("UTF-8"));

        // Returning null delivers the redirect response itself.
        Recorder stopping = new Recorder();
        stopping.followRedirects = false;
        load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/moved")), stopping);
        // With null returned, the 302 itself is the response, with its own body and a Location
        // header.
        assertEquals(Arrays.asList("redirect 302 /hello", "response 302", "data", "finished"), stopping.events);
        assertEquals("/hello", stopping.response.getAllHeaderFields().get("Location"));
    }

    @Test
    public void anUnreachableServerFailsWithCannotConnect() throws Exception {
        // Binding port 0 and then closing the socket gives a local port with nothing listening on
        // it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();

        Recorder recorder = new Recorder();
        load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString("http://127.0.0.1:" + port + "/")), recorder);
        // Only the error callback comes, carrying ErrorCannotConnectToHost, and it stops the loop.
        assertEquals(Arrays.asList("error " + NSURLConnection.ErrorCannotConnectToHost), recorder.events);
    }

    @Test
    public void afterCancelTheDelegateHearsNothingMore() throws Exception {
        Recorder recorder = new Recorder();
        recorder.cancelOnResponse = true;
        load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/hello")), recorder);
        // The cancel happens inside the response callback, so no data or finished event follows.
        assertEquals(Arrays.asList("response 200"), recorder.events);
        assertEquals(0, recorder.body.size());
    }

    @Test
    public void aLoadCancelledWhileItWaitsForTheResponseEndsQuietly() throws Exception {
        final Recorder recorder = new Recorder();
        // The client asks the cookie handler for the request's cookies inside getResponseCode(); there the load is
        // cancelled from another thread, as a Cancel button's owner does (and stops its run loop).
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                // Cancel runs on a separate thread and is joined, so it has completed before the
                // loop is stopped and the client goes on.
                Thread cancel = new Thread(recorder.connection::cancel);
                cancel.start();
                try {
                    cancel.join();
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                }
                recorder.runLoop.stop();
                // No cookies are supplied, and the request carries on after the cancel.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            load(NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/hello")), recorder);
        } finally {
            // The default cookie handler is global to the JVM, so it is cleared even if the load
            // fails, and later tests are unaffected.
            CookieHandler.setDefault(null);
        }
        // Nothing reaches the delegate, not even the response that follows the cancel.
        assertEquals(Collections.emptyList(), recorder.events);
    }

    @Test
    public void withoutDelegateTheRunLoopEndsWhenTheRequestIsDone() throws Exception {
        final NSURLRequest request = NSURLRequest.getRequestWithURL(NSURL.getURLWithString(mBaseURL + "/hello"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With a null delegate, no callback stops the loop, so run() returning shows that
                // the connection ends the loop once the request is done.
                NSURLConnection connection = new NSURLConnection(request, null, false);
                connection.scheduleInRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.start();
                NSRunLoop.run();
            }
        });
        thread.start();
        thread.join(15000);
        assertFalse(thread.isAlive());
        // One GET with no Session-Key and an empty body reached the server.
        assertEquals(Arrays.asList("GET null "), mServerLog);
    }
}
