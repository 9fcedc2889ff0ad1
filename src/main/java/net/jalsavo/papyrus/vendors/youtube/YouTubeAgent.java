/*
 * Issues YouTube list and search requests on background workers and reports each outcome to one
 * delegate and to a per-request handler. Each public query or search method builds a request
 * object, sets its paging token, result limit, session and settings, and hands it to sendRequest.
 * sendRequest queues a job on an operation queue capped at four concurrent jobs. Each job opens a
 * connection, records it in a connection-to-request map shared by all workers, and runs its
 * thread's run loop. The connection callbacks find the request through that map. On success they
 * pass the parsed items and next paging token to the matching delegate method and then to the
 * handler; on failure they pass a status code to the delegate only. Either way they then remove
 * the map entry and stop the run loop.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;

/**
 * Acts as the delegate of every connection it creates, so all four connection callbacks below
 * arrive here. They must find their request through mRequests, because one agent can have many
 * requests in flight at once.
 */
public class YouTubeAgent implements NSURLConnection.Delegate
{
    /**
     * Receives the agent's results. Two providers are consulted when a request is built, and each
     * request shape has one failure callback and one success callback. Every call passes the agent
     * itself as its first argument.
     */
    public interface Delegate
    {
        /**
         * Consulted each time a request is built, and its result is set on that request. A session
         * change therefore affects only requests made afterwards.
         */
        YouTubeSession getSessionForYouTubeAgent(YouTubeAgent agent);
        /**
         * Consulted at build time, like the session. Without a delegate, the agent uses the app's
         * main settings instead.
         */
        AppSettings getSettingsForYouTubeAgent(YouTubeAgent agent);

        /**
         * Failure callbacks get the original query parameters plus a status code. The code is the
         * HTTP status for a non-200 response, 501 when a data request's body could not be built,
         * or -1001 when the connection failed. The handler is not run on any of these paths.
         */
        void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent agent, String channel, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent agent, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent agent, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, String channel, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent agent, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent agent, String channel, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent agent, String keyword, String order, int statusCode);
        void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int statusCode);
        void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent agent, String category, int statusCode);
        void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent agent, String username, int statusCode);
        void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int statusCode);
        void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent agent, String channel, int statusCode);
        void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int statusCode);
        void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent agent, String playlist, int statusCode);
        void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int statusCode);

        /**
         * Success callbacks get the items array from the response, the same query parameters, and
         * the next paging token read from the request. Each is called before the request's handler
         * runs with the same items.
         */
        void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent agent, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent agent, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent agent, ArrayList<Object> items, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> items, String channel, String keyword, String order, String nextPageToken);
        void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent agent, ArrayList<Object> items,  String keyword, String order, String nextPageToken);
        void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent agent, ArrayList<Object> items, String category, String nextPageToken);
        void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent agent, ArrayList<Object> items, String username, String nextPageToken);
        void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<Object> items, ArrayList<String> identifiers, String pageToken);
        void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent agent, ArrayList<Object> items, String channel, String nextPageToken);
        void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
        void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent agent, ArrayList<Object> items, String playlist, String nextPageToken);
        void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken);
    }

    /**
     * May be null: every delegate call is guarded. With no delegate, getSession yields null and
     * getSettings yields the main settings.
     */
    private Delegate mDelegate;
    /**
     * Maps each registered connection to its request; only NSURLConnection keys are ever put. Jobs
     * on different threads add and remove entries, so every access is synchronized on this map. An
     * entry is removed as soon as its request is reported, so any later callback for that
     * connection finds null and does nothing.
     */
    private HashMap<Object, YouTubeRequest> mRequests = new HashMap<Object, YouTubeRequest>();
    /**
     * Runs one job per request, and each job holds its thread for the whole life of its
     * connection.
     */
    private NSOperationQueue mOperationQueue = new NSOperationQueue();

    public YouTubeAgent() {
        // At most four requests run at once. A fifth query waits in the queue until one of the
        // four jobs returns, which happens after its run loop is stopped.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    /**
     * Maps a failed request to the one failure callback that fits its class and its filled-in
     * fields. A list request with none of its selecting fields set reports nothing, and so does a
     * request of any class not tested here.
     */
    private void didFailToRequestWithError(YouTubeRequest theRequest, int statusCode)
    {
        if (theRequest instanceof ChannelsListRequest) {

            ChannelsListRequest request = (ChannelsListRequest) theRequest;
            // Checked in the order identifiers, category, username, so a non-null identifiers list
            // wins. queryChannelsForCategory and queryChannelsForUsername construct with null
            // identifiers, which is how they reach the later branches.
            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForIdentifiers(this, request.getIdentifiers(), statusCode);
            } else if (request.getCategory() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForCategory(this, request.getCategory(), statusCode);
            } else if (request.getUsername() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceiveChannelsForUsername(this, request.getUsername(), statusCode);
            }

        } else if (theRequest instanceof PlaylistsListRequest) {

            PlaylistsListRequest request = (PlaylistsListRequest) theRequest;
            // Identifiers win over channel here too, matching the order used in
            // didFinishToRequest.
            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForIdentifiers(this, request.getIdentifiers(), statusCode);
            } else if (request.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistsForChannel(this, request.getChannel(), statusCode);
            }

        } else if (theRequest instanceof PlaylistItemsListRequest) {

            PlaylistItemsListRequest request = (PlaylistItemsListRequest) theRequest;
            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(this, request.getIdentifiers(), statusCode);
            } else if (request.getPlaylist() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(this, request.getPlaylist(), statusCode);
            }

        } else if (theRequest instanceof VideosListRequest) {

            VideosListRequest request = (VideosListRequest) theRequest;
            // Videos lists have no selecting field, so the identifiers callback is the only
            // outcome.
            if (mDelegate != null)
                mDelegate.youtubeAgentDidFailToReceiveVideosForIdentifiers(this, request.getIdentifiers(), statusCode);

        } else if (theRequest instanceof ResourcesSearchRequest) {

            ResourcesSearchRequest request = (ResourcesSearchRequest) theRequest;
            // A non-null channel selects the ForChannel variant. searchResourcesByKeyword never
            // calls setChannel, so its requests take the else branch.
            if (request.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchResourcesForChannelByKeyword(this, request.getChannel(), request.getKeyword(), request.getOrder(), statusCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchResourcesByKeyword(this, request.getKeyword(), request.getOrder(), statusCode);
            }

        } else if (theRequest instanceof ChannelsSearchRequest) {

            ChannelsSearchRequest request = (ChannelsSearchRequest) theRequest;
            if (mDelegate != null)
                mDelegate.youtubeAgentDidFailToSearchChannelsByKeyword(this, request.getKeyword(), request.getOrder(), statusCode);

        } else if (theRequest instanceof PlaylistsSearchRequest) {

            PlaylistsSearchRequest request = (PlaylistsSearchRequest) theRequest;
            if (request.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(this, request.getChannel(), request.getKeyword(), request.getOrder(), statusCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchPlaylistsByKeyword(this, request.getKeyword(), request.getOrder(), statusCode);
            }

        } else if (theRequest instanceof VideosSearchRequest) {

            VideosSearchRequest request = (VideosSearchRequest) theRequest;
            if (request.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchVideosForChannelByKeyword(this, request.getChannel(), request.getKeyword(), request.getOrder(), statusCode);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidFailToSearchVideosByKeyword(this, request.getKeyword(), request.getOrder(), statusCode);
            }

        }
    }

    /**
     * Turns a completed request into callbacks. It reads the array under the key items from the
     * request's data dictionary and the next paging token. It then calls the delegate method that
     * matches, and runs the request's handler with the same items, so the delegate sees results
     * before the handler.
     */
    private void didFinishToRequest(YouTubeRequest theRequest)
    {
        // Declared as YouTubeListRequest so it can hold any of the four list classes. The casts
        // back to each subclass below reach fields that only that subclass has.
        YouTubeListRequest request;
        ArrayList<Object> items;
        String nextPageToken;

        if (theRequest instanceof ChannelsListRequest) {

            request = (ChannelsListRequest) theRequest;
            // Whatever NSDictionary.getArrayForKey returns here is handed unchanged to both the
            // delegate and the handler.
            items = NSDictionary.getArrayForKey(request.getDataDict(), "items");
            nextPageToken = request.getNextPagingToken();

            // Same priority as the failure path: identifiers, then category, then username.
            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForIdentifiers(this, items, request.getIdentifiers(), nextPageToken);
            } else if (((ChannelsListRequest) request).getCategory() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForCategory(this, items, ((ChannelsListRequest) request).getCategory(), nextPageToken);
            } else if (((ChannelsListRequest) request).getUsername() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceiveChannelsForUsername(this, items, ((ChannelsListRequest) request).getUsername(), nextPageToken);
            } else {
                // A channels list with no identifiers, category or username returns here, so
                // neither the delegate nor the handler hears of it.
                return;
            }

            // Runs even when no delegate is set, since only the delegate calls are guarded.
            request.getHandler().run(items);

        } else if (theRequest instanceof PlaylistsListRequest) {

            request = (PlaylistsListRequest) theRequest;
            items = NSDictionary.getArrayForKey(request.getDataDict(), "items");
            nextPageToken = request.getNextPagingToken();

            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistsForIdentifiers(this, items, request.getIdentifiers(), nextPageToken);
            } else if (((PlaylistsListRequest) request).getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistsForChannel(this, items, ((PlaylistsListRequest) request).getChannel(), nextPageToken);
            } else {
                // As for channels, a playlists list with neither identifiers nor channel skips the
                // handler.
                return;
            }

            request.getHandler().run(items);

        } else if (theRequest instanceof PlaylistItemsListRequest) {

            request = (PlaylistItemsListRequest) theRequest;
            items = NSDictionary.getArrayForKey(request.getDataDict(), "items");
            nextPageToken = request.getNextPagingToken();

            if (request.getIdentifiers() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForIdentifiers(this, items, request.getIdentifiers(), nextPageToken);
            } else if (((PlaylistItemsListRequest) request).getPlaylist() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidReceivePlaylistItemsForPlaylist(this, items, ((PlaylistItemsListRequest) request).getPlaylist(), nextPageToken);
            } else {
                // A playlist-items list with neither identifiers nor a playlist skips the handler.
                return;
            }

            request.getHandler().run(items);

        } else if (theRequest instanceof VideosListRequest) {

            request = (VideosListRequest) theRequest;
            items = NSDictionary.getArrayForKey(request.getDataDict(), "items");
            nextPageToken = request.getNextPagingToken();

            // Videos lists have no alternative branch, so both the delegate and the handler are
            // reached.
            if (mDelegate != null)
                mDelegate.youtubeAgentDidReceiveVideosForIdentifiers(this, items, request.getIdentifiers(), nextPageToken);

            request.getHandler().run(items);

        } else if (theRequest instanceof ResourcesSearchRequest) {

            // Search requests use their own local variable and have no early return. The variant
            // depends only on whether a channel is set, so every search of these four classes
            // reaches its handler.
            ResourcesSearchRequest searchRequest = (ResourcesSearchRequest) theRequest;
            items = NSDictionary.getArrayForKey(searchRequest.getDataDict(), "items");
            nextPageToken = searchRequest.getNextPagingToken();

            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchResourcesForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchResourcesByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            }

            searchRequest.getHandler().run(items);

        } else if (theRequest instanceof ChannelsSearchRequest) {

            ChannelsSearchRequest searchRequest = (ChannelsSearchRequest) theRequest;
            items = NSDictionary.getArrayForKey(searchRequest.getDataDict(), "items");
            nextPageToken = searchRequest.getNextPagingToken();

            // Channel searches have a single success callback, whatever the order argument holds.
            if (mDelegate != null)
                mDelegate.youtubeAgentDidSearchChannelsByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);

            searchRequest.getHandler().run(items);

        } else if (theRequest instanceof PlaylistsSearchRequest) {

            PlaylistsSearchRequest searchRequest = (PlaylistsSearchRequest) theRequest;
            items = NSDictionary.getArrayForKey(searchRequest.getDataDict(), "items");
            nextPageToken = searchRequest.getNextPagingToken();

            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchPlaylistsForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchPlaylistsByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            }

            searchRequest.getHandler().run(items);

        } else if (theRequest instanceof VideosSearchRequest) {

            VideosSearchRequest searchRequest = (VideosSearchRequest) theRequest;
            items = NSDictionary.getArrayForKey(searchRequest.getDataDict(), "items");
            nextPageToken = searchRequest.getNextPagingToken();

            if (searchRequest.getChannel() != null) {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchVideosForChannelByKeyword(this, items, searchRequest.getChannel(), searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            } else {
                if (mDelegate != null)
                    mDelegate.youtubeAgentDidSearchVideosByKeyword(this, items, searchRequest.getKeyword(), searchRequest.getOrder(), nextPageToken);
            }

            searchRequest.getHandler().run(items);

        }
    }

    /**
     * Reverse lookup from request to connection. It walks a copy of the key set under the lock and
     * compares values by reference. It returns the first match, or null once the request's entry
     * has been removed; cost grows with the number of entries.
     */
    private NSURLConnection getConnectionForRequest(YouTubeRequest request)
    {
        synchronized (mRequests) {
            Object[] keys = mRequests.keySet().toArray();
            for (Object key: keys) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection conn = (NSURLConnection)key;
                    if (mRequests.get(conn) == request)
                        return conn;
                }
            }
            return null;
        }
    }

    /**
     * Returns null for a connection that was never registered or was already removed. The
     * callbacks below check for null before reporting anything.
     */
    private YouTubeRequest getRequestForConnection(NSURLConnection conn)
    {
        synchronized (mRequests) {
            return mRequests.get(conn);
        }
    }

    /**
     * Without a delegate there is no session, and null is what gets set on the request.
     */
    private YouTubeSession getSession()
    {
        if (mDelegate != null)
            return mDelegate.getSessionForYouTubeAgent(this);
        else
            return null;
    }

    /**
     * Falls back to AppSettings.getMainSettings(), so requests made before setDelegate still carry
     * the app's main settings.
     */
    private AppSettings getSettings()
    {
        if (mDelegate != null)
            return mDelegate.getSettingsForYouTubeAgent(this);
        else
            return AppSettings.getMainSettings();
    }

    /**
     * Called only after the delegate, and where reached the handler, have run, so the request
     * stays registered while they run. From then on, late callbacks for this connection are
     * ignored.
     */
    private void removeRequestForConnection(NSURLConnection conn)
    {
        synchronized (mRequests) {
            mRequests.remove(conn);
        }
    }

    /**
     * Moves the network work off the caller's thread. Every public query returns at once, and the
     * outcome arrives later through the delegate and handler.
     */
    private void sendRequest(final YouTubeRequest request)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                NSURLConnection connection;

                // The agent is the delegate of each connection; start() is called explicitly
                // below, after registration and scheduling.
                connection = new NSURLConnection(request.getURLRequest(), YouTubeAgent.this, false);
                // Registered before start(), so even the first callback finds its request. If
                // registration came later, an early response could be treated as unknown and
                // dropped.
                setRequestForConnection(request, connection);

                // Stores this worker thread's run loop on the request; this is the loop that
                // stopRunLoopForRequest later stops.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Keeps this job, and its slot in the four-job queue, busy while the connection
                // runs. The job ends once a callback stops this loop.
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Written under the lock because several jobs may register connections at the same moment.
     */
    private void setRequestForConnection(YouTubeRequest request, NSURLConnection conn)
    {
        synchronized (mRequests) {
            mRequests.put(conn, request);
        }
    }

    /**
     * Stops the run loop that sendRequest stored, which lets that job's NSRunLoop.run() return and
     * frees its queue slot.
     */
    private void stopRunLoopForRequest(YouTubeRequest request)
    {
        request.getRunLoop().stop();
    }

    /**
     * The error value is not forwarded: the delegate receives -1001 for every connection failure,
     * whatever error was given.
     */
    @Override
    public void connectionDidFailWithError(NSURLConnection conn, int error)
    {
        YouTubeRequest request = getRequestForConnection(conn);

        // A connection already removed, for example after a non-200 response, is skipped, so the
        // request is not reported a second time.
        if (request != null) {
            didFailToRequestWithError(request, -1001/*NSURLErrorTimedOut*/);
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Completion path. For data requests, the collected bytes are built into data first. A false
     * result turns a 200 response into a failure with code 501, and the handler is not run. Other
     * request types go straight to didFinishToRequest; an unregistered connection fails both tests
     * and is ignored.
     */
    @Override
    public void connectionDidFinishLoading(NSURLConnection conn)
    {
        YouTubeRequest request = getRequestForConnection(conn);

        if (request instanceof YouTubeDataRequest) {
            YouTubeDataRequest dataRequest = (YouTubeDataRequest)request;
            if (!dataRequest.buildData()) {
                didFailToRequestWithError(dataRequest, 501 /* Not Implemented */);
            } else {
                didFinishToRequest(dataRequest);
            }
            // Cleanup runs whichever branch was taken, and only after the callbacks have returned.
            removeRequestForConnection(conn);
            stopRunLoopForRequest(dataRequest);
        } else if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    /**
     * Chunks are appended to the data request in arrival order. Empty chunks, and chunks for
     * unknown or non-data requests, are dropped.
     */
    @Override
    public void connectionDidReceiveData(NSURLConnection conn, byte[] data, int length)
    {
        YouTubeRequest request = getRequestForConnection(conn);

        if (request instanceof YouTubeDataRequest) {
            YouTubeDataRequest dataRequest = (YouTubeDataRequest)request;
            if (length > 0)
                dataRequest.appendData(data, length);
        }
    }

    /**
     * This callback only ever rejects. Any status other than 200, including other 2xx codes, fails
     * the request with that exact status, and removing the mapping turns the later data and finish
     * callbacks into no-ops. A 200 response does nothing here; the body is handled by
     * connectionDidReceiveData and connectionDidFinishLoading. For example, a 403 reaches the
     * delegate as statusCode 403 and the handler never runs.
     */
    @Override
    public void connectionDidReceiveResponse(NSURLConnection conn, NSURLResponse response)
    {
        YouTubeRequest request = getRequestForConnection(conn);
        int statusCode = response.getStatusCode();

        // Logs the status and the request's URL path only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("YouTubeAgent", String.format("statusCode: %d", statusCode));
            Log.d("YouTubeAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(conn);
                stopRunLoopForRequest(request);
            }
            return;
        }
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * Identifiers are null, so both dispatchers take the category branch. Session and settings are
     * set now, so a delegate set later does not change this request's session or settings.
     */
    public void queryChannelsForCategory(String category, int maxResults, String pageToken, RunBlock handler)
    {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setCategory(category);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Because identifiers take priority in dispatch, results and failures arrive through the
     * identifiers callbacks.
     */
    public void queryChannelsForIdentifiers(ArrayList<String> identifiers, int maxResults, String pageToken, RunBlock handler)
    {
        ChannelsListRequest request = new ChannelsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * The username branch is reached only because identifiers are null and no category is set on
     * this request.
     */
    public void queryChannelsForUsername(String username, int maxResults, String pageToken, RunBlock handler)
    {
        ChannelsListRequest request = new ChannelsListRequest(null, handler);
        request.setUsername(username);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Reported through the playlist-items identifiers callbacks, since identifiers are checked
     * first.
     */
    public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Identifiers are null, so both dispatchers fall through to the playlist branch.
     */
    public void queryPlaylistItemsForPlaylist(String playlist, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistItemsListRequest request = new PlaylistItemsListRequest(null, handler);
        request.setPlaylist(playlist);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Identifiers are null, so the channel branch reports the outcome.
     */
    public void queryPlaylistsForChannel(String channel, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistsListRequest request = new PlaylistsListRequest(null, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Identifiers are checked before channel, so this request uses the identifiers callbacks.
     */
    public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistsListRequest request = new PlaylistsListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * The only query for videos lists; the outcome goes to the identifiers callbacks.
     */
    public void queryVideosForIdentifiers(ArrayList<String> identifiers, int maxResults, String pageToken, RunBlock handler)
    {
        VideosListRequest request = new VideosListRequest(identifiers, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Channel searches never set a channel, so results always go to
     * youtubeAgentDidSearchChannelsByKeyword.
     */
    public void searchChannelsByKeyword(String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        ChannelsSearchRequest request = new ChannelsSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * No channel is set, so the plain keyword callbacks report the outcome.
     */
    public void searchPlaylistsByKeyword(String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Same as searchPlaylistsByKeyword except that it sets the channel, which switches both the
     * failure and success callbacks to the ForChannel variants.
     */
    public void searchPlaylistsForChannelByKeyword(String channel, String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        PlaylistsSearchRequest request = new PlaylistsSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Leaves the channel unset, so the keyword-only resource callbacks are used.
     */
    public void searchResourcesByKeyword(String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Setting the channel routes the outcome to the ForChannel resource callbacks.
     */
    public void searchResourcesForChannelByKeyword(String channel, String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        ResourcesSearchRequest request = new ResourcesSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Leaves the channel unset, so the keyword-only video callbacks are used.
     */
    public void searchVideosByKeyword(String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Setting the channel routes the outcome to the ForChannel video callbacks.
     */
    public void searchVideosForChannelByKeyword(String channel, String keyword, String order, int maxResults, String pageToken, RunBlock handler)
    {
        VideosSearchRequest request = new VideosSearchRequest(keyword, order, handler);
        request.setChannel(channel);
        request.setPagingToken(pageToken);
        request.setLimit(maxResults);
        request.setSession(getSession());
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Callbacks read mDelegate at the moment they fire. Requests already queued keep the session
     * and settings they were built with, but report to whichever delegate is set when they finish.
     */
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

}
