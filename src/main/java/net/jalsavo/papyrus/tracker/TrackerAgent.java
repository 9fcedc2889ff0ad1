/*
 * Sends tracker requests over the network and reports each outcome to a delegate. The public query
 * and save methods build a request, give it the delegate's session and settings plus this agent's
 * identifier, and hand it to a queue that runs at most four at once. Each queued operation opens a
 * connection, records it in a shared connection-to-request map, and runs that thread's run loop.
 * The connection callbacks look the request up, notify the delegate, drop the map entry and stop
 * the loop, which ends the operation. The map is guarded by synchronizing on itself because
 * several queue threads touch it at once.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;

public class TrackerAgent implements NSURLConnection.Delegate {

    //============================================================================================
    //  MARK: - Delegate

    public interface Delegate {
        /**
         * Asked each time a request is built; a null result means the request sends no Session-Key
         * header and its user ID is "anonymous".
         */
        CloudSession getSessionForTrackerAgent(TrackerAgent agent);
        /**
         * Only consulted when a delegate is set; without one the agent uses the main settings.
         */
        AppSettings getSettingsForTrackerAgent(TrackerAgent agent);
        void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> tracks);
        void trackerAgentDidReceiveUserStats(TrackerAgent trackerAgent, HashMap<String, Object> dataDict, String period);
        /**
         * errorCode is the HTTP status when it is not 200, BaseKit.NetworkError when the
         * connection fails, or 501 when a data request's body is not a JSON object or array.
         */
        void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> tracks, int errorCode);
        void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int errorCode);
    }

    //============================================================================================
    //  Members

    private Delegate mDelegate;
    /**
     * Keyed by the NSURLConnection that carries each request, so finding a connection from its
     * request means scanning the entries.
     */
    private HashMap<Object, TrackerRequest> mRequests = new HashMap<>();
    private String mIdentifier;
    private NSOperationQueue mOperationQueue = new NSOperationQueue();

    //============================================================================================
    //  Constructor

    public TrackerAgent(String identifier) {
        // Caps concurrency at four; any further requests wait in the queue, and each running one
        // keeps its thread until its run loop is stopped.
        mOperationQueue.setMaxConcurrentOperationCount(4);
        mIdentifier = identifier;
    }

    //============================================================================================
    //  Private Methods

    private void didFailToRequestWithError(TrackerRequest request, int errorCode) {
        // Requests of any type other than these two report nothing to the delegate.
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest registerRequest = (TrackListRegisterRequest)request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToSaveTrackListWithError(this, registerRequest.getTracks(), errorCode);
        }
        else if (request instanceof UserStatsListRequest) {
            final UserStatsListRequest statsRequest = (UserStatsListRequest)request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidFailToReceiveUserStatsForPeriod(this, statsRequest.getPeriod(), errorCode);
        }
    }

    private void didFinishToRequest(TrackerRequest request) {
        if (request instanceof TrackListRegisterRequest) {
            TrackListRegisterRequest registerRequest = (TrackListRegisterRequest)request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidSaveTrackList(this, registerRequest.getTracks());
        }
        else if (request instanceof UserStatsListRequest) {
            final UserStatsListRequest statsRequest = (UserStatsListRequest)request;
            if (mDelegate != null)
                mDelegate.trackerAgentDidReceiveUserStats(this, statsRequest.getDataDict(), statsRequest.getPeriod());

            // The handler runs after the delegate is notified and gets the same parsed dictionary,
            // which is null when the body parsed as an array.
            statsRequest.getHandler().run(statsRequest.getDataDict());
        }
    }

    private NSURLConnection getConnectionForRequest(TrackerRequest request) {
        NSURLConnection connection = null;

        synchronized(mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof NSURLConnection) {
                    NSURLConnection candidate = (NSURLConnection)object;
                    // Compares by identity, so only the exact request instance matches; null is
                    // returned when none does.
                    if (mRequests.get(candidate) == request) {
                        connection = candidate;
                        break;
                    }
                }
            }
        }

        return connection;
    }

    private TrackerRequest getRequestForConnection(NSURLConnection connection) {
        synchronized(mRequests) {
            return mRequests.get(connection);
        }
    }

    private CloudSession getSession() {
        if (mDelegate != null)
            return mDelegate.getSessionForTrackerAgent(this);
        else
            return null;
    }

    private AppSettings getSettings() {
        if (mDelegate != null)
            return mDelegate.getSettingsForTrackerAgent(this);
        else
            return AppSettings.getMainSettings();
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized(mRequests) {
            mRequests.remove(connection);
        }
    }

    private void sendRequest(TrackerRequest request) {
        // Each request runs its own run loop on a queue thread until the connection ends.
        Runnable operation = new Runnable() {
            public void run() {
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), TrackerAgent.this, false);

                // Registered before the connection starts so that the first callback can already
                // find the request in the map.
                setRequestForConnection(request, connection);

                // Stored on the request before start so that whichever callback ends the
                // connection can stop this loop.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();
                // Keeps this queue thread in the loop until stopRunLoopForRequest stops it, which
                // frees the queue slot for the next request.
                NSRunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    private void setRequestForConnection(TrackerRequest request, NSURLConnection connection) {
        synchronized(mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Needs setRunLoop to have run first; every terminal callback calls it after removing the map
     * entry.
     */
    private void stopRunLoopForRequest(TrackerRequest request) {
        request.getRunLoop().stop();
    }

    //============================================================================================
    //  Methods from NSURLConnectionDelegate

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int errorCode) {
        // The connection's own error code is not forwarded; the delegate always receives
        // BaseKit.NetworkError here.
        TrackerRequest request = getRequestForConnection(connection);

        // A null request means the connection has already ended through another callback, such as
        // a non-200 response that removed its entry.
        if (request != null) {
            didFailToRequestWithError(request, BaseKit.NetworkError);

            removeRequestForConnection(connection);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        TrackerRequest request = getRequestForConnection(connection);

        // Data requests are parsed first; a body that is not a JSON object or array turns into
        // failure code 501 instead of success.
        if (request instanceof TrackerDataRequest) {
            final TrackerDataRequest dataRequest = (TrackerDataRequest)request;

            if (!dataRequest.buildData())
                didFailToRequestWithError(dataRequest, 501);
            else
                didFinishToRequest(dataRequest);

            removeRequestForConnection(connection);
            stopRunLoopForRequest(dataRequest);
        }
        else {
            if (request != null) {
                didFinishToRequest(request);

                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] bytes, int length) {
        TrackerRequest request = getRequestForConnection(connection);

        if (request instanceof TrackerDataRequest) {
            TrackerDataRequest dataRequest = (TrackerDataRequest)request;
            // Chunks are appended in arrival order and lengths of zero or less are ignored; bodies
            // of non-data requests are discarded.
            if (length > 0)
                dataRequest.appendData(bytes, length);
        }
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        TrackerRequest request = getRequestForConnection(connection);
        int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("TrackerAgent", String.format("statusCode: %d", statusCode));
            Log.d("TrackerAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200, including other 2xx codes, fails the request at once with the
        // status as its error code; the later data and finish callbacks then find no request and
        // do nothing.
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);

                removeRequestForConnection(connection);
                stopRunLoopForRequest(request);
            }
        }
    }

    //============================================================================================
    //  Properties

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    //============================================================================================
    //  Public Methods

    public void queryUserStatsForPeriod(String period, NSRange range, RunBlock handler) {
        final TrackerRequest request = new UserStatsListRequest(period, range, handler);

        // Session and settings are captured on the request now, so a later delegate change does
        // not affect a request already queued.
        request.setSession(getSession());
        request.setSettings(getSettings());
        // Also sets the app_id parameter when the identifier is not null.
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void saveTrackList(ArrayList<TrackRecord> tracks) {
        // Saving sends the track list as a request of its own; the delegate hears back through the
        // save or save-failure callback.
        TrackerRequest request = new TrackListRegisterRequest(tracks);

        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

}
