/*
 * Keeps one shared store per identifier that sits in front of a YouTubeAgent. It answers paged
 * channel, playlist, playlist-item, video and keyword-search requests from an in-memory cache when
 * it can, and otherwise forwards them to the agent. Each request becomes a string key. The agent
 * reports pages back through the Delegate callbacks, which record the list under that key in
 * mCachedResults and the next page token, or the "__NOMORE__" marker, in mPagingTokens. The query
 * and search methods read those two maps in that order: a cached list or the end marker goes to
 * the handler through mOperationQueue, and only otherwise is the agent called with the saved
 * token. Stores come from getMainStoreForIdentifier, which takes a reference with lockRef, and
 * releaseMainStore gives one back.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;

/**
 * Acts as its own agent's delegate: the agent reads the session and settings from it and reports
 * every received page to it, which is how the caches get filled.
 */
public class YouTubeStore extends BKSingleInstance implements YouTubeAgent.Delegate {

    /**
     * Guards the one-time creation of sMainStores; the map stays null until the first
     * getMainStoreForIdentifier call.
     */
    private static DispatchOnce sMainStoresOnce;
    /**
     * Live stores keyed by identifier, with "__MAIN__" standing for a null identifier; the map
     * itself is the lock for every lookup, insert, removal and release.
     */
    private static HashMap<String,YouTubeStore> sMainStores;

    static {
        sMainStoresOnce = new DispatchOnce();
    }

    /**
     * May be null for the main store; didRelease maps null back to "__MAIN__" so it removes the
     * same entry the store was registered under.
     */
    private String mIdentifier;
    private AppSettings mAppSettings;
    /**
     * Handed to the agent through getSessionForYouTubeAgent and may be null there.
     */
    private YouTubeSession mSession;
    private YouTubeAgent mAgent;
    /**
     * Runs handlers for answers given without the agent, that is cache hits and the end-of-list
     * marker.
     */
    private NSOperationQueue mOperationQueue;
    /**
     * Directory that holds session.xml; the constructor creates it if it is missing.
     */
    private String mBasePath;
    /**
     * Per request key, either the token for the next page to ask the agent for or "__NOMORE__"
     * once the agent reported no further page; guarded by its own monitor.
     */
    private HashMap<String,String> mPagingTokens;
    /**
     * Per request key, the most recent page list received from the agent; each new page replaces
     * the earlier one. Guarded by its own monitor, separately from mPagingTokens.
     */
    private HashMap<String,Object> mCachedResults;

    /**
     * Sets up the directory, settings, agent and maps before loadSession runs, because the session
     * path is derived from mBasePath. Usually reached through getMainStoreForIdentifier, which
     * also registers the store in sMainStores.
     */
    public YouTubeStore(String basePath, String baseDirectory, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, baseDirectory);
        mAgent = new YouTubeAgent();
        // Making this store the delegate routes the agent's session and settings lookups and all
        // its result callbacks back into this store's maps.
        mAgent.setDelegate(this);
        mOperationQueue = new NSOperationQueue();
        mPagingTokens = new HashMap<String,String>();
        mCachedResults = new HashMap<String,Object>();

        loadSession();
    }

    @Override
    public void didRelease() {
        super.didRelease();

        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainStores) {
            // Same key rule as getMainStoreForIdentifier; a store with a null identifier was
            // registered under "__MAIN__".
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The session file sits directly inside mBasePath, for the main store under the default
     * location that is <cache>/YouTube/session.xml.
     */
    private String getPathForSession() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Session
    //---------------------------------------------------------------------------------------------------------------------------------

    private void loadSession() {
        HashMap contents = NSDictionary.getDictionaryWithContentsOfFile(getPathForSession());
        if (!contents.isEmpty()) {
            mSession = null;
        }
    }

    private void saveSession() {
        HashMap contents = new HashMap();
        if (mSession != null) {
            NSDictionary.writeToFile(contents, getPathForSession(), true);
        }
    }

    @SuppressWarnings("unused")
    private void discardSession() {
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Internals
    //---------------------------------------------------------------------------------------------------------------------------------

    private void didFindCachedResultWithHandler(final Object result, final RunBlock handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handler.run(result);
            }
        };
        mOperationQueue.addOperation(r);
    }

    /**
     * Ends a list by queuing a call of the handler with null, on the same route as a cache hit, so
     * callers have to read a null result as no further page.
     */
    private void didReachLastPageWithHandler(final RunBlock handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handler.run(null);
            }
        };
        mOperationQueue.addOperation(r);
    }

    /**
     * Reads under the mCachedResults monitor because the delegate callbacks write that map. It
     * returns null when the key was never filled.
     */
    private Object getCachedResultForKey(String key) {
        Object result;
        synchronized (mCachedResults) {
            result = mCachedResults.get(key);
        }
        return result;
    }

    /**
     * Returns the token to continue a list from, or null to start it from the beginning. A request
     * with range.location 0 first discards any saved token, so asking for the first page again
     * restarts the list and also clears a "__NOMORE__" marker. Example: with "q:p(UC1)" holding
     * "T2", location 0 removes it and yields null, while location 25 yields "T2". The remove and
     * the read share one lock, so a callback cannot store a token in between.
     */
    private String getPagingTokenForKey(String key, NSRange range) {
        String result;
        synchronized (mPagingTokens) {
            if (range.location == 0 && mPagingTokens.containsKey(key)) {
                mPagingTokens.remove(key);
            }
            result = NSDictionary.getStringForKey(mPagingTokens, key);
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // YouTubeAgent.Delegate
    //---------------------------------------------------------------------------------------------------------------------------------

    @Override
    public YouTubeSession getSessionForYouTubeAgent(YouTubeAgent agent) {
        // Both delegate lookups hand the agent the store's own objects; mSession may be null here.
        return mSession;
    }

    @Override
    public AppSettings getSettingsForYouTubeAgent(YouTubeAgent agent) {
        return mAppSettings;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // YouTubeAgent.Delegate: Queries
    //---------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void youtubeAgentDidReceiveChannelsForCategory(YouTubeAgent agent, ArrayList<Object> channels, String categoryIdentifier, String nextPageToken) {
        // Must match the key queryChannelsForCategory builds, or the query side never finds this
        // page; category "10" gives "q:c(10)".
        String key = String.format("q:c(%s)", categoryIdentifier);

        // A null token means the agent has no further page. Storing "__NOMORE__" makes the next
        // query for this key stop at didReachLastPageWithHandler instead of calling the agent.
        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        // Replaces any earlier page stored under this key with the page just received.
        synchronized (mCachedResults) {
            mCachedResults.put(key, channels);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceiveChannelsForCategory(YouTubeAgent agent, String categoryIdentifier, int code) {
    }

    @Override
    public void youtubeAgentDidReceiveChannelsForUsername(YouTubeAgent agent, ArrayList<Object> channels, String username, String nextPageToken) {
        // Must match queryChannelsForUsername; username "abc" gives "q:u(abc)".
        String key = String.format("q:u(%s)", username);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, channels);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceiveChannelsForUsername(YouTubeAgent agent, String username, int code) {
    }

    @Override
    public void youtubeAgentDidReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<Object> channels, ArrayList<String> identifiers, String nextPageToken) {
        // The joined identifiers form the key, so ["A","B"] gives "q:c(A,B)" and the same
        // identifiers in another order make a different key. The "q:c(" prefix is the same one the
        // category callback uses.
        String key = String.format("q:c(%s)", NSString.joinValues(identifiers, ","));

        // For identifier lists a null token alone does not end the list; the marker is written
        // only when fewer results came back than identifiers were asked for. Example: 3
        // identifiers and 2 channels with no token store "__NOMORE__"; 3 and 3 with no token store
        // nothing, leaving whatever token the key already had.
        if (nextPageToken == null && channels.size() < identifiers.size()) {
            nextPageToken = "__NOMORE__";
        }
        if (nextPageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, nextPageToken);
            }
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, channels);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceiveChannelsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<Object> items, ArrayList<String> identifiers, String nextPageToken) {
        // Playlist items for identifiers use the "q:i(" prefix, which the single-playlist callback
        // also uses; ["X","Y"] gives "q:i(X,Y)".
        String key = String.format("q:i(%s)", NSString.joinValues(identifiers, ","));

        // Same end rule as the channel identifier callback: 2 items for 2 identifiers with no
        // token writes no marker.
        if (nextPageToken == null && items.size() < identifiers.size()) {
            nextPageToken = "__NOMORE__";
        }
        if (nextPageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, nextPageToken);
            }
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, items);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistItemsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistItemsForPlaylist(YouTubeAgent agent, ArrayList<Object> items, String playListIdentifier, String nextPageToken) {
        // Keyed by the playlist alone, so playlist "PL1" gives "q:i(PL1)", matching
        // queryPlaylistItemsForPlaylist.
        String key = String.format("q:i(%s)", playListIdentifier);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, items);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistItemsForPlaylist(YouTubeAgent agent, String playListIdentifier, int code) {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistsForChannel(YouTubeAgent agent, ArrayList<Object> playlists, String channelId, String nextPageToken) {
        // Only the channel is part of the key, so channel "UC1" gives "q:p(UC1)" whatever page
        // size was asked for.
        String key = String.format("q:p(%s)", channelId);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, playlists);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistsForChannel(YouTubeAgent agent, String channelIdentifier, int code) {
    }

    @Override
    public void youtubeAgentDidReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<Object> playlists, ArrayList<String> identifiers, String nextPageToken) {
        // Same identifier-list key shape and end rule as the other list callbacks, under the
        // "q:p(" prefix.
        String key = String.format("q:p(%s)", NSString.joinValues(identifiers, ","));

        if (nextPageToken == null && playlists.size() < identifiers.size()) {
            nextPageToken = "__NOMORE__";
        }
        if (nextPageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, nextPageToken);
            }
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, playlists);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceivePlaylistsForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int code) {
    }

    @Override
    public void youtubeAgentDidReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<Object> videos, ArrayList<String> identifiers, String nextPageToken) {
        // Same identifier-list key shape and end rule, under the "q:v(" prefix; ["V1","V2"] gives
        // "q:v(V1,V2)".
        String key = String.format("q:v(%s)", NSString.joinValues(identifiers, ","));

        if (nextPageToken == null && videos.size() < identifiers.size()) {
            nextPageToken = "__NOMORE__";
        }
        if (nextPageToken != null) {
            synchronized (mPagingTokens) {
                mPagingTokens.put(key, nextPageToken);
            }
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, videos);
        }
    }

    @Override
    public void youtubeAgentDidFailToReceiveVideosForIdentifiers(YouTubeAgent agent, ArrayList<String> identifiers, int code) {
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // YouTubeAgent.Delegate: Search
    //---------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void youtubeAgentDidSearchChannelsByKeyword(YouTubeAgent agent, ArrayList<Object> channels, String query, String order, String nextPageToken) {
        // Search keys are "s:", then the kind letter, then the query. Example: "cats" gives
        // "s:c:cats". The order is not part of the key, so the same query in another order uses
        // the same entry.
        String key = String.format("s:c:%s", query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, channels);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchChannelsByKeyword(YouTubeAgent agent, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchPlaylistsByKeyword(YouTubeAgent agent, ArrayList<Object> playlists, String query, String order, String nextPageToken) {
        // Playlist searches use "s:p:", so "cats" gives "s:p:cats".
        String key = String.format("s:p:%s", query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, playlists);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchPlaylistsByKeyword(YouTubeAgent agent, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> playlists, String channelId, String query, String order, String nextPageToken) {
        // Channel-scoped searches put the channel in parentheses before the query, so channel
        // "UC1" and "cats" give "s:p(UC1):cats". This keeps them apart from the unscoped
        // "s:p:cats".
        String key = String.format("s:p(%s):%s", channelId, query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, playlists);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchPlaylistsForChannelByKeyword(YouTubeAgent agent, String channelId, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchResourcesByKeyword(YouTubeAgent agent, ArrayList<Object> resources, String query, String order, String nextPageToken) {
        // Mixed resource searches use "s:r:", so "cats" gives "s:r:cats".
        String key = String.format("s:r:%s", query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, resources);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchResourcesByKeyword(YouTubeAgent agent, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchResourcesForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> resources, String channelId, String query, String order, String nextPageToken) {
        // Channel-scoped resource search key, for example "s:r(UC1):cats".
        String key = String.format("s:r(%s):%s", channelId, query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, resources);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchResourcesForChannelByKeyword(YouTubeAgent agent, String channelId, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchVideosByKeyword(YouTubeAgent agent, ArrayList<Object> videos, String query, String order, String nextPageToken) {
        // Video searches use "s:v:", so "cats" gives "s:v:cats".
        String key = String.format("s:v:%s", query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, videos);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchVideosByKeyword(YouTubeAgent agent, String query, String order, int code) {
    }

    @Override
    public void youtubeAgentDidSearchVideosForChannelByKeyword(YouTubeAgent agent, ArrayList<Object> videos, String channelId, String query, String order, String nextPageToken) {
        // Channel-scoped video search key, for example "s:v(UC1):cats".
        String key = String.format("s:v(%s):%s", channelId, query);

        if (nextPageToken == null) nextPageToken = "__NOMORE__";
        synchronized (mPagingTokens) {
            mPagingTokens.put(key, nextPageToken);
        }

        synchronized (mCachedResults) {
            mCachedResults.put(key, videos);
        }
    }

    @Override
    public void youtubeAgentDidFailToSearchVideosForChannelByKeyword(YouTubeAgent agent, String channelId, String query, String order, int code) {
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Queries
    //---------------------------------------------------------------------------------------------------------------------------------

    public void queryChannelsForCategory(String categoryIdentifier, NSRange range, final RunBlock handler) {
        // Answers in one of three ways, checked in this order. A cached list for the key goes to
        // the handler through the queue. A "__NOMORE__" token ends the list with a null result.
        // Otherwise the agent is asked for range.length items from the saved token. Because the
        // cache is checked first, once a page for this key is stored it is handed back for any
        // range until a newer page replaces it.
        String key = String.format("q:c(%s)", categoryIdentifier);

        ArrayList<Object> cachedResult;

        // The callbacks store only the ArrayList they receive, so any value under a "q:" or "s:"
        // key is such a list and this cast matches it.
        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        // Runs after the cache check. With range.location 0 it also clears the saved token, so a
        // first-page request after the list ended removes "__NOMORE__" and yields null.
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        // range.length is narrowed to int as the page size; range.location only decides whether
        // paging restarts. The handler goes to the agent, and the fetched page is recorded through
        // youtubeAgentDidReceiveChannelsForCategory.
        mAgent.queryChannelsForCategory(categoryIdentifier, (int)range.length, pagingToken, handler);
    }

    public void queryChannelsForUsername(String username, NSRange range, final RunBlock handler) {
        // Same flow as queryChannelsForCategory, under "q:u(" keys filled by
        // youtubeAgentDidReceiveChannelsForUsername.
        String key = String.format("q:u(%s)", username);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryChannelsForUsername(username, (int)range.length, pagingToken, handler);
    }

    public void queryChannelsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        // Must build the same key as youtubeAgentDidReceiveChannelsForIdentifiers, so identifiers
        // have to come in the same order on later calls to reach the cached entry.
        String key = String.format("q:c(%s)", NSString.joinValues(identifiers, ","));

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        // When this call hits the agent, the end marker is set later only if fewer channels than
        // identifiers come back with no token.
        mAgent.queryChannelsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
    }

    public void queryPlaylistItemsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        // Same flow under "q:i(" keys joined from the identifier list.
        String key = String.format("q:i(%s)", NSString.joinValues(identifiers, ","));

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryPlaylistItemsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
    }

    public void queryPlaylistItemsForPlaylist(String playlistIdentifier, NSRange range, final RunBlock handler) {
        // Same flow, keyed by the single playlist identifier under "q:i(".
        String key = String.format("q:i(%s)", playlistIdentifier);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryPlaylistItemsForPlaylist(playlistIdentifier, (int)range.length, pagingToken, handler);
    }

    public void queryPlaylistsForChannel(String channelId, NSRange range, final RunBlock handler) {
        // Same flow under "q:p(" keys; the result is recorded by
        // youtubeAgentDidReceivePlaylistsForChannel.
        String key = String.format("q:p(%s)", channelId);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryPlaylistsForChannel(channelId, (int)range.length, pagingToken, handler);
    }

    public void queryPlaylistsForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        // Same flow under "q:p(" keys joined from the identifier list.
        String key = String.format("q:p(%s)", NSString.joinValues(identifiers, ","));

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryPlaylistsForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
    }

    public void queryVideosForIdentifiers(ArrayList<String> identifiers, NSRange range, final RunBlock handler) {
        // Same flow under "q:v(" keys joined from the identifier list.
        String key = String.format("q:v(%s)", NSString.joinValues(identifiers, ","));

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.queryVideosForIdentifiers(identifiers, (int)range.length, pagingToken, handler);
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Search
    //---------------------------------------------------------------------------------------------------------------------------------

    public void searchChannelsByKeyword(String query, String lang, NSRange range, final RunBlock handler) {
        // The lang argument reaches the agent but not the key, so the same query in two languages
        // shares one cache entry and one paging token.
        String key = String.format("s:c:%s", query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        // Both lang and the page size go to the agent; the received page comes back through
        // youtubeAgentDidSearchChannelsByKeyword.
        mAgent.searchChannelsByKeyword(query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchPlaylistsByKeyword(String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow as searchChannelsByKeyword under "s:p:" keys.
        String key = String.format("s:p:%s", query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchPlaylistsByKeyword(query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchPlaylistsForChannelByKeyword(String channelId, String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow with the channel in the key, for example "s:p(UC1):cats".
        String key = String.format("s:p(%s):%s", channelId, query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchPlaylistsForChannelByKeyword(channelId, query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchResourcesByKeyword(String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow under "s:r:" keys.
        String key = String.format("s:r:%s", query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchResourcesByKeyword(query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchResourcesForChannelByKeyword(String channelId, String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow with the channel in the key, for example "s:r(UC1):cats".
        String key = String.format("s:r(%s):%s", channelId, query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchResourcesForChannelByKeyword(channelId, query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchVideosByKeyword(String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow under "s:v:" keys.
        String key = String.format("s:v:%s", query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchVideosByKeyword(query, lang, (int)range.length, pagingToken, handler);
    }

    public void searchVideosForChannelByKeyword(String channelId, String query, String lang, NSRange range, final RunBlock handler) {
        // Same flow with the channel in the key, for example "s:v(UC1):cats".
        String key = String.format("s:v(%s):%s", channelId, query);

        ArrayList<Object> cachedResult;

        cachedResult = (ArrayList<Object>)getCachedResultForKey(key);
        if (cachedResult != null) {
            didFindCachedResultWithHandler(cachedResult, handler);
            return;
        }
        String pagingToken = getPagingTokenForKey(key, range);
        if (pagingToken != null && pagingToken.equals("__NOMORE__")) {
            didReachLastPageWithHandler(handler);
            return;
        }

        mAgent.searchVideosForChannelByKeyword(channelId, query, lang, (int)range.length, pagingToken, handler);
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    // Main stores
    //---------------------------------------------------------------------------------------------------------------------------------

    public static YouTubeStore getMainStore() {
        // Store registered under "__MAIN__" in the default cache location; each call takes a
        // reference that needs one matching releaseMainStore.
        return getMainStoreForIdentifier(null, null);
    }

    public static YouTubeStore getMainStoreForIdentifier(String identifier, String baseDirectory) {
        // Uses DispatchOnce to create the registry a single time, so the synchronized block below
        // has a map to lock.
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainStores = new HashMap<String,YouTubeStore>();
            }
        });

        YouTubeStore instance;

        synchronized (sMainStores) {
            // A null identifier maps to "__MAIN__", the same rule didRelease uses to remove the
            // entry.
            String key = identifier != null ? identifier : "__MAIN__";
            instance = sMainStores.get(key);
            if (instance == null) {
                // Path example: identifier "kids" with no base directory gives
                // <cache>/YouTube/kids, while base directory "/data/app" gives "/data/app/YouTube"
                // whatever the identifier, because the identifier is appended only in the default
                // location.
                String basePath = baseDirectory != null ? baseDirectory : BaseKit.getPathForCacheDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "YouTube");
                if (identifier != null && baseDirectory == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                // The constructor receives the raw baseDirectory, possibly null, for AppSettings,
                // and the derived YouTube folder as basePath.
                instance = new YouTubeStore(basePath, baseDirectory, identifier);
                sMainStores.put(key, instance);
            }
            // Every call takes a reference, for a new or an existing store, inside the same lock
            // releaseMainStore holds, so a lookup and its count change do not interleave with a
            // release.
            instance.lockRef();
        }

        return instance;
    }

    public static void releaseMainStore(YouTubeStore mainStore) {
        // Gives back one reference taken by getMainStoreForIdentifier while holding the registry
        // lock. If this leads to didRelease on the same thread, the reentrant monitor lets it take
        // the lock again and remove the entry.
        synchronized (sMainStores) {
            mainStore.unlockRef();
        }
    }

}
