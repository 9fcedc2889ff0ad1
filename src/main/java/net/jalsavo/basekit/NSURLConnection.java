package net.jalsavo.basekit;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one NSURLRequest over HttpURLConnection. The exchange runs on the run loop the connection
 * is scheduled in (the current one at start() when none was given), so every delegate callback
 * comes on that loop's thread, in order: willSendRequest for each redirect (DataDelegate only),
 * then didReceiveResponse, didReceiveData for each chunk of the body and didFinishLoading; or
 * didFailWithError instead, when the server cannot be reached or the transfer breaks. An HTTP
 * error status is a response, not a failure. Nothing is delivered after cancel(), nor once the run
 * loop has been stopped.
 */
public class NSURLConnection {

    public interface Delegate {
        void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response);
        void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length);
        void connectionDidFailWithError(NSURLConnection connection, int error);
        void connectionDidFinishLoading(NSURLConnection connection);
    }

    public interface DataDelegate extends Delegate {
        /**
         * Called before a redirect is followed, with the request that would follow it and the
         * redirect response. The returned request is sent instead; null follows nothing and
         * delivers the redirect response itself as the result.
         */
        NSURLRequest connectionWillSendRequest(NSURLConnection connection, NSURLRequest request, NSURLResponse response);
    }

    // Error codes, the same numbers as iOS's NSURLError values.
    public static final int ErrorUnknown = -1;
    public static final int ErrorBadURL = -1000;
    public static final int ErrorTimedOut = -1001;
    public static final int ErrorCannotFindHost = -1003;
    public static final int ErrorCannotConnectToHost = -1004;
    public static final int ErrorNetworkConnectionLost = -1005;

    private static final int TimeoutInterval = 60 * 1000;
    private static final int MaxRedirects = 20;
    private static final int BufferSize = 32 * 1024;

    private final NSURLRequest mRequest;
    private final Delegate mDelegate;
    private NSRunLoop mRunLoop;
    private HttpURLConnection mConnection;
    private boolean mStarted;
    private volatile boolean mCancelled;

    public NSURLConnection(NSURLRequest request, Delegate delegate, boolean startImmediately) {
        mRequest = request;
        mDelegate = delegate;
        if (startImmediately) {
            start();
        }
    }

    public void scheduleInRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            mRunLoop = runLoop;
        }
    }

    public void unscheduleFromRunLoop(NSRunLoop runLoop) {
        synchronized (this) {
            if (mRunLoop == runLoop) {
                mRunLoop = null;
            }
        }
    }

    /**
     * Starts the exchange once; later calls do nothing.
     */
    public void start() {
        final NSRunLoop runLoop;
        synchronized (this) {
            if (mStarted) {
                return;
            }
            mStarted = true;
            if (mRunLoop == null) {
                mRunLoop = NSRunLoop.getCurrentRunLoop();
            }
            runLoop = mRunLoop;
        }
        runLoop.post(new Runnable() {
            @Override
            public void run() {
                load(runLoop);
            }
        });
    }

    /**
     * Stops the exchange from any thread; the delegate hears nothing more.
     */
    public void cancel() {
        HttpURLConnection connection;
        synchronized (this) {
            mCancelled = true;
            connection = mConnection;
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    private boolean isLive(NSRunLoop runLoop) {
        return !mCancelled && !runLoop.isStopped();
    }

    private void load(NSRunLoop runLoop) {
        NSURLRequest request = mRequest;
        HttpURLConnection connection = null;
        try {
            int redirects = 0;
            while (true) {
                connection = openConnection(request);
                int statusCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (!isRedirect(statusCode) || location == null || redirects >= MaxRedirects) {
                    break;
                }
                NSURLRequest redirectRequest = getRedirectRequest(request, statusCode, location);
                if (mDelegate instanceof DataDelegate) {
                    redirectRequest = ((DataDelegate) mDelegate).connectionWillSendRequest(this, redirectRequest, getResponse(request, connection));
                    if (!isLive(runLoop)) {
                        return;
                    }
                    if (redirectRequest == null) {
                        break;
                    }
                }
                connection.disconnect();
                request = redirectRequest;
                redirects++;
            }

            if (mDelegate != null) {
                mDelegate.connectionDidReceiveResponse(this, getResponse(request, connection));
            }
            InputStream in = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                while (isLive(runLoop)) {
                    byte[] buffer = new byte[BufferSize];
                    int length = in.read(buffer);
                    if (length < 0) {
                        break;
                    }
                    if (length > 0 && mDelegate != null) {
                        mDelegate.connectionDidReceiveData(this, buffer, length);
                    }
                }
                in.close();
            }
            if (isLive(runLoop) && mDelegate != null) {
                mDelegate.connectionDidFinishLoading(this);
            }
        } catch (IOException ex) {
            if (isLive(runLoop) && mDelegate != null) {
                mDelegate.connectionDidFailWithError(this, getErrorCode(ex));
            }
        } catch (RuntimeException ex) {
            // cancel() disconnects from another thread, which can break the client in the middle of a call.
            if (!mCancelled) {
                throw ex;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                mConnection = null;
            }
        }
        // With no delegate nobody else can end the loop the exchange ran in, so it ends here.
        if (mDelegate == null) {
            runLoop.stop();
        }
    }

    private HttpURLConnection openConnection(NSURLRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURL().toString()).openConnection();
        synchronized (this) {
            if (mCancelled) {
                throw new IOException("cancelled");
            }
            mConnection = connection;
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TimeoutInterval);
        connection.setReadTimeout(TimeoutInterval);
        connection.setRequestMethod(request.getHTTPMethod());
        for (Map.Entry<String, String> field : request.getAllHTTPHeaderField().entrySet()) {
            connection.setRequestProperty(field.getKey(), field.getValue());
        }
        byte[] body = request.getHTTPBody();
        if (body != null && !request.getHTTPMethod().equals("GET")) {
            // Not in streaming mode: a buffered body lets the client resend it once when a pooled
            // connection turns out to have been closed by the server.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }

    /**
     * The request that follows a redirect: same fields; 301, 302 and 303 turn a POST into a GET
     * without body, 307 and 308 resend it as it was.
     */
    private static NSURLRequest getRedirectRequest(NSURLRequest request, int statusCode, String location) {
        NSURLRequest redirectRequest = new NSURLRequest();
        try {
            redirectRequest.setURL(Uri.parse(new URL(new URL(request.getURL().toString()), location).toString()));
        } catch (MalformedURLException ex) {
            redirectRequest.setURL(Uri.parse(location));
        }
        redirectRequest.getAllHTTPHeaderField().putAll(request.getAllHTTPHeaderField());
        if (statusCode == 307 || statusCode == 308 || request.getHTTPMethod().equals("GET")
                || request.getHTTPMethod().equals("HEAD")) {
            redirectRequest.setHTTPMethod(request.getHTTPMethod());
            redirectRequest.setHTTPBody(request.getHTTPBody());
        } else {
            redirectRequest.setHTTPMethod("GET");
        }
        return redirectRequest;
    }

    private static boolean isRedirect(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
    }

    private static NSURLResponse getResponse(NSURLRequest request, HttpURLConnection connection) throws IOException {
        HashMap<String, String> headerFields = new HashMap<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line.
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                headerFields.put(getCanonicalHeaderName(field.getKey()), field.getValue().get(0));
            }
        }
        return new NSURLResponse(request.getURL(), connection.getResponseCode(), headerFields);
    }

    /**
     * Header names are case-insensitive; callers look them up as "Content-Length", so each word
     * is stored capitalized whatever case the server sent.
     */
    private static String getCanonicalHeaderName(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        boolean wordStart = true;
        for (char c : name.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = (c == '-');
        }
        return builder.toString();
    }

    private static int getErrorCode(IOException ex) {
        if (ex instanceof SocketTimeoutException) {
            return ErrorTimedOut;
        } else if (ex instanceof UnknownHostException) {
            return ErrorCannotFindHost;
        } else if (ex instanceof ConnectException) {
            return ErrorCannotConnectToHost;
        } else if (ex instanceof MalformedURLException) {
            return ErrorBadURL;
        }
        return ErrorNetworkConnectionLost;
    }
}
