/*
 * Runs one URL request on a shared background operation queue and passes the outcome to a
 * completion handler through the script context. sendRequest starts the connection on a queue
 * thread and spins that thread's run loop. The connection callbacks collect the response and body
 * bytes, and on finish or failure wrap them in a BKFetchResponse or BKFetchError. They then queue
 * the handler call on the script context and stop the run loop so the queue thread returns. The
 * redirect mode decides whether a redirect is followed, becomes the finished response, or becomes
 * an error.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKFetchRequest implements NSURLConnection.DataDelegate {

    public interface CompletionHandler {
        void onComplete(BKFetchResponse response, BKFetchError error);
    }

    public enum RedirectMode {
        Follow,
        Manual,
        Error
    }

    private BKScriptContext mContext;
    private ArrayList<Byte> mData;
    private NSRunLoop mRunLoop;
    private CompletionHandler mHandler;
    private NSURLRequest mRequest;
    private NSURLResponse mResponse;
    private RedirectMode mRedirectMode;

    /**
     * One queue shared by every instance, created lazily on the first send.
     */
    private static NSOperationQueue sFetchQueue;

    public BKFetchRequest(BKScriptContext context, NSURLRequest request) {
        mContext = context;
        mRequest = request;
    }

    private NSOperationQueue getFetchQueue() {
        // The class lock makes the null check and the creation one step, so concurrent first sends
        // share a single queue.
        synchronized (BKFetchRequest.class) {
            if (sFetchQueue == null) {
                sFetchQueue = new NSOperationQueue();
            }
        }
        return sFetchQueue;
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, final int error) {
        // The handler runs as an operation on the script context rather than on this queue thread,
        // and the error object is released once the handler returns.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                BKFetchError fetchError = new BKFetchError(mContext, error);
                mHandler.onComplete(null, fetchError);
                fetchError.release();
            }
        };
        mContext.addOperation(operation);
        // Stopping the run loop ends the NSRunLoop.run call in sendRequest, so the queue operation
        // can return.
        stopRunLoop();
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Built from the last response seen and the bytes gathered since it arrived, and
                // released after the handler returns.
                BKFetchResponse response = new BKFetchResponse(mContext, mResponse, mData);
                mHandler.onComplete(response, null);
                response.release();
            }
        };
        mContext.addOperation(operation);
        stopRunLoop();
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length) {
        // Only the first length entries of the buffer are taken, each boxed into the list one byte
        // at a time.
        for (int i = 0; i < length; i++) {
            mData.add(data[i]);
        }
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        mResponse = response;
        // Each new response restarts the body buffer, so bytes received before it are dropped.
        mData = new ArrayList<Byte>();
    }

    @Override
    public NSURLRequest connectionWillSendRequest(final NSURLConnection connection, NSURLRequest request, NSURLResponse response) {
        // A non-null response marks a redirect. Without one, the request goes out unchanged.
        if (response != null) {
            // Manual: the redirect response becomes the result with an empty body. The finish
            // callback is scheduled after a short delay, the connection is cancelled, and
            // returning null keeps the redirect from being sent.
            if (mRedirectMode == RedirectMode.Manual) {
                mResponse = response;
                mData = new ArrayList<Byte>();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        connectionDidFinishLoading(connection);
                    }
                });
                connection.cancel();
                return null;
            } else if (mRedirectMode == RedirectMode.Error) {
                // Error: the redirect's status code, for example 302, becomes the error code
                // passed to the failure callback.
                final int error = response.getStatusCode();
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        connectionDidFailWithError(connection, error);
                    }
                });
                connection.cancel();
                return null;
            }
        }
        // Follow, or a mode never set and so null, passes the redirected request through.
        return request;
    }

    public RedirectMode getRedirectMode() {
        return mRedirectMode;
    }

    public RedirectMode getRedirectModeForOptions(HashMap<String, Object> options) {
        // A missing "redirect" key gives "follow". The comparison is case-sensitive, so any value
        // other than exactly "manual" or "error", such as "Manual", also gives Follow.
        String redirect = NSDictionary.getStringForKey(options, "redirect", "follow");
        if (redirect.equals("manual")) {
            return RedirectMode.Manual;
        } else if (redirect.equals("error")) {
            return RedirectMode.Error;
        }
        return RedirectMode.Follow;
    }

    public void sendRequest() {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The connection is scheduled on this queue thread's run loop before it starts, so
                // its callbacks arrive on this thread; NSRunLoop.run then blocks until stopRunLoop
                // is called.
                NSURLConnection connection = new NSURLConnection(mRequest, BKFetchRequest.this, false);
                // Kept so that stopRunLoop, called from the callbacks, stops this thread's loop.
                mRunLoop = NSRunLoop.getCurrentRunLoop();
                connection.scheduleInRunLoop(mRunLoop);
                connection.start();
                NSRunLoop.run();
            }
        };
        getFetchQueue().addOperation(operation);
    }

    public void sendRequestWithHandler(CompletionHandler handler) {
        sendRequest();
        mHandler = handler;
    }

    public void setRedirectMode(RedirectMode redirectMode) {
        mRedirectMode = redirectMode;
    }

    /**
     * Needs the operation queued by sendRequest to have run, since that is where mRunLoop is set.
     */
    public void stopRunLoop() {
        mRunLoop.stop();
    }
}
