/*
 * Turns YouTube channel, playlist and video records fetched through YouTubeStore into DisplayUnit
 * objects for a MediaObjectView. The channel, playlist and filter properties read in setObject
 * decide what is fetched. Paged fetches run asynchronously: keyword searches in
 * searchDisplayUnitsForRange, and channel or playlist listings in updateDisplayUnitsForRange. Each
 * store callback may shuffle its page, then replaces mItems when the page starts at zero or
 * appends to it otherwise, and calls the caller's handler on the main thread. The raw dictionaries
 * stay in mItems and become units only when a unit is requested by index or range, through one
 * builder per resource kind, and built units are cached by identifier. reloadData separately
 * fetches the configured channel or playlist itself and pushes it into the subviews.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Random;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.vendors.youtube.YouTubeStore;

/**
 * Most loading paths act only when exactly one of mChannel and mPlaylist is set; keyword search
 * instead branches on mChannel alone and ignores mPlaylist.
 */
public class YouTubeObjectView extends MediaObjectView {

    /**
     * Raw item dictionaries from the store, in display order, so a position here is a display unit
     * index. The fetch callbacks capture this same list object, clear it for a page at location 0
     * and append otherwise, so the field must not be replaced after initAttributes or callbacks
     * would fill a list the view no longer reads.
     */
    private ArrayList<Object> mItems;
    /**
     * Channel identifier from the channel property; null when unset.
     */
    private String mChannel;
    private String mPlaylist;
    /**
     * Search filter from the filter property, defaulting to all; searchDisplayUnitsForRange
     * compares it with equals, so a value outside the names it handles starts no search.
     */
    private String mFilter;
    /**
     * Shared store from YouTubeStore.getMainStore, assigned in initAttributes.
     */
    private YouTubeStore mYoutubeStore;

    public YouTubeObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    // Private Methods

    private Comparator<Object> getComparatorForSortRule(CatalogSortRule sortRule) {
        // Returns a comparator only for the RANDOM sort order and null for every other order, in
        // which case getSortedItems leaves the page as the store returned it. A new comparator
        // with a fresh key table is built on each call, so each fetched page is shuffled
        // independently of the others.
        Comparator<?> comparator = null;

        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            comparator = new Comparator<Object>() {
                private final Random random = new Random();
                // Keys are held by object identity rather than equals, so two item dictionaries
                // with equal contents still get separate random keys.
                private final IdentityHashMap<Object, Double> keys = new IdentityHashMap<Object, Double>();

                public int compare(Object obj1, Object obj2) {
                    // Each object gets one random key the first time it is compared, and keeps it
                    // for the rest of the sort, so the order is random but consistent.
                    return Double.compare(getKey(obj1), getKey(obj2));
                }

                // Assigns a key in [0, 1) the first time an object is seen. Keeping that key fixed
                // makes compare consistent and transitive, which sort routines rely on; a fresh
                // random answer on every call could make a sort reject or garble its input.
                private double getKey(Object obj) {
                    Double key = keys.get(obj);
                    if (key == null) {
                        key = random.nextDouble();
                        keys.put(obj, key);
                    }
                    return key;
                }
            };
        }

        // Unchecked cast; the null from non-random orders passes straight through.
        return (Comparator<Object>)comparator;
    }

    /**
     * Copies channel banner URLs into banner.* data keys; each entry is written only when its URL
     * lookup returns non-null, so an image dictionary without the URL gives an empty map.
     */
    private HashMap<String, Object> getDataDictForBanners(HashMap<String, Object> bannerDict) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        Uri imageUrl = NSDictionary.getURLForKey(bannerDict, "bannerImageUrl");
        if (imageUrl != null)
            result.put("banner.image", NSURL.getAbsoluteString(imageUrl));

        Uri mobileUrl = NSDictionary.getURLForKey(bannerDict, "bannerImageUrl");
        if (mobileUrl != null)
            result.put("banner.mobile", NSURL.getAbsoluteString(mobileUrl));

        return result;
    }

    /**
     * Prefixes every related-playlist key with playlist., so an uploads entry becomes
     * playlist.uploads holding that playlist's identifier. Each key of the input is copied,
     * whatever its name.
     */
    private HashMap<String, Object> getDataDictForPlaylists(HashMap<String, Object> playlistsDict) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        for (String key : playlistsDict.keySet()) {
            String keyName = String.format("playlist.%s", key);
            String playlistIdentifier = NSDictionary.getStringForKey(playlistsDict, key);
            result.put(keyName, playlistIdentifier);
        }

        return result;
    }

    /**
     * Keeps the url of each of the four named sizes as thumbnail.<size>; a size is skipped when
     * its dictionary or its url is missing, and size names other than these four are ignored.
     */
    private HashMap<String, Object> getDataDictForThumbnails(HashMap<String, Object> thumbnailsDict) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (NSDictionary.getDictionaryForKey(thumbnailsDict, "default") != null) {
            Uri thumbnailUrl = NSDictionary.getURLForKey(NSDictionary.getDictionaryForKey(thumbnailsDict, "default"), "url");
            if (thumbnailUrl != null) {
                String absUrl = NSURL.getAbsoluteString(thumbnailUrl);
                result.put("thumbnail.default", absUrl);
            }
        }

        if (NSDictionary.getDictionaryForKey(thumbnailsDict, "medium") != null) {
            Uri thumbnailUrl = NSDictionary.getURLForKey(NSDictionary.getDictionaryForKey(thumbnailsDict, "medium"), "url");
            if (thumbnailUrl != null) {
                String absUrl = NSURL.getAbsoluteString(thumbnailUrl);
                result.put("thumbnail.medium", absUrl);
            }
        }

        if (NSDictionary.getDictionaryForKey(thumbnailsDict, "high") != null) {
            Uri thumbnailUrl = NSDictionary.getURLForKey(NSDictionary.getDictionaryForKey(thumbnailsDict, "high"), "url");
            if (thumbnailUrl != null) {
                String absUrl = NSURL.getAbsoluteString(thumbnailUrl);
                result.put("thumbnail.high", absUrl);
            }
        }

        if (NSDictionary.getDictionaryForKey(thumbnailsDict, "standard") != null) {
            Uri thumbnailUrl = NSDictionary.getURLForKey(NSDictionary.getDictionaryForKey(thumbnailsDict, "standard"), "url");
            if (thumbnailUrl != null) {
                String absUrl = NSURL.getAbsoluteString(thumbnailUrl);
                result.put("thumbnail.standard", absUrl);
            }
        }

        return result;
    }

    /**
     * Routes a raw item to the builder for its kind. Search results carry kind inside an id
     * dictionary, while directly queried resources carry it at the top level, so the nested value
     * is tried first. An item whose id holds kind youtube#playlist goes to
     * getDisplayUnitForPlaylist; an unrecognised kind yields null, which callers pass on as a null
     * unit.
     */
    private DisplayUnit getDisplayUnitForCellWithItem(HashMap<String, Object> item) {
        DisplayUnit viewUnit;
        String kind = null;

        HashMap<String, Object> identifiers = NSDictionary.getDictionaryForKey(item, "id");
        if (identifiers != null)
            kind = NSDictionary.getStringForKey(identifiers, "kind");
        if (kind == null)
            kind = NSDictionary.getStringForKey(item, "kind");

        if (kind.equals("youtube#channel")) // Channel
            viewUnit = getDisplayUnitForChannel(item);
        else if (kind.equals("youtube#playlist")) // Playlist
            viewUnit = getDisplayUnitForPlaylist(item);
        else if (kind.equals("youtube#video")) // Video
            viewUnit = getDisplayUnitForVideo(item);
        else
            viewUnit = null;

        return viewUnit;
    }

    /**
     * Builds or reuses the showcase unit for a channel. A directly queried channel has its
     * identifier as the id string; when that string lookup gives null the item is treated as a
     * search result and channelId is read from the id dictionary instead.
     */
    private DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String objectIdentifier;
        String identifier = NSDictionary.getStringForKey(item, "id");
        if (identifier != null)
            objectIdentifier = identifier;
        else { // Search Result
            HashMap<String, Object> id = NSDictionary.getDictionaryForKey(item, "id");
            objectIdentifier = NSDictionary.getStringForKey(id, "channelId");
        }

        // A cached unit with the same identifier is returned unchanged, so later item data for
        // that channel, such as a fuller record after a search hit, does not replace what was
        // built first.
        DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(objectIdentifier);
        if (cachedUnit != null)
            return  cachedUnit;

        // The identifier goes under both id and channel, and template names the kind of unit for
        // this data.
        data.put("id", objectIdentifier);
        data.put("template", "channel");
        data.put("channel", objectIdentifier);

        HashMap<String, Object> snippet = NSDictionary.getDictionaryForKey(item, "snippet");
        if (snippet != null) {
            String title = NSDictionary.getStringForKey(snippet, "title");
            String description = NSDictionary.getStringForKey(snippet, "description");
            // Quotes are backslash-escaped, so It's "new" becomes It\'s \"new\"; publishedAt and
            // the URLs are stored unescaped.
            title = getStringByEscapingCharacters(title);
            description = getStringByEscapingCharacters(description);
            data.put("title", title);
            data.put("description", description);

            String publishedAt = NSDictionary.getStringForKey(snippet, "publishedAt");
            data.put("published-at", publishedAt);

            HashMap<String, Object> thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null)
                data.putAll(getDataDictForThumbnails(thumbnails));
        }

        // Related playlists come from contentDetails and banners from brandingSettings.image;
        // either section can be absent, which simply leaves those keys out of the data.
        HashMap<String, Object> details = NSDictionary.getDictionaryForKey(item, "contentDetails");
        if (details != null) {
            HashMap<String, Object> playlists = NSDictionary.getDictionaryForKey(details, "relatedPlaylists");
            if (playlists != null)
                data.putAll(getDataDictForPlaylists(playlists));
        }

        HashMap<String, Object> brandingSettings = NSDictionary.getDictionaryForKey(item, "brandingSettings");
        if (brandingSettings != null) {
            HashMap<String, Object> image = NSDictionary.getDictionaryForKey(brandingSettings, "image");
            if (image != null)
                data.putAll(getDataDictForBanners(image));
        }

        // The unit is cached before it is returned, so the next request for this identifier, by
        // cell or by subview, takes the early return above.
        DisplayUnit result = new DisplayUnit(objectIdentifier, "showcase", "youtube", data);

        cacheDisplayUnit(result);

        return result;
}

    /**
     * Same flow as the channel builder, for a playlist: identifier from the id string or, for
     * search results, id.playlistId, then the cache check, then snippet fields, item count and
     * privacy status.
     */
    private DisplayUnit getDisplayUnitForPlaylist(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String objectIdentifier;
        String identifier = NSDictionary.getStringForKey(item, "id");
        if (identifier != null)
            objectIdentifier = identifier;
        else { // Search Result
            HashMap<String, Object> id = NSDictionary.getDictionaryForKey(item, "id");
            objectIdentifier = NSDictionary.getStringForKey(id, "playlistId");
        }

        DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(objectIdentifier);
        if (cachedUnit != null)
            return  cachedUnit;

        data.put("id", objectIdentifier);
        data.put("template", "playlist");
        data.put("playlist", objectIdentifier);

        HashMap<String, Object> snippet = NSDictionary.getDictionaryForKey(item, "snippet");
        if (snippet != null) {
            String title = NSDictionary.getStringForKey(snippet, "title");
            String description = NSDictionary.getStringForKey(snippet, "description");
            String channelTitle = NSDictionary.getStringForKey(snippet, "channelTitle");
            title = getStringByEscapingCharacters(title);
            description = getStringByEscapingCharacters(description);
            channelTitle = getStringByEscapingCharacters(channelTitle);
            data.put("title", title);
            data.put("description", description);
            data.put("channel.title", channelTitle);

            // Unlike the channel unit, channel here holds the owning channel's identifier from the
            // snippet, while this unit's own identifier sits under playlist.
            String channelIdentifier = NSDictionary.getStringForKey(snippet, "channelId");
            data.put("channel", channelIdentifier);

            String publishedAt = NSDictionary.getStringForKey(snippet, "publishedAt");
            data.put("published-at", publishedAt);

            HashMap<String, Object> thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null)
                data.putAll(getDataDictForThumbnails(thumbnails));
        }

        HashMap<String, Object> details = NSDictionary.getDictionaryForKey(item, "contentDetails");
        if (details != null) {
            // An itemCount of 12 is stored as the text form of 12 via
            // NSString.getStringWithInteger; a missing count leaves item-count out.
            Number itemCount = NSDictionary.getNumberForKey(details, "itemCount");
            if (itemCount != null) {
                String itemCountStr = NSString.getStringWithInteger(itemCount.intValue());
                data.put("item-count", itemCountStr);
            }
        }

        HashMap<String, Object> status = NSDictionary.getDictionaryForKey(item, "status");
        // privacyStatus is stored under status only when the item has a status section.
        if (status != null) {
            String privacyStatus = NSDictionary.getStringForKey(status, "privacyStatus");
            data.put("status", privacyStatus);
        }

        DisplayUnit result = new DisplayUnit(objectIdentifier, "showcase", "youtube", data);

        cacheDisplayUnit(result);

        return result;
    }

    /**
     * Chooses the builder from the view's own configuration, not the item's kind. A set mChannel
     * wins, so the item is read as a channel even if mPlaylist is also set; with neither set the
     * result is null and updateSubviewsWithItem does nothing.
     */
    private DisplayUnit getDisplayUnitForSubviewWithItem(HashMap<String, Object> item) {
        DisplayUnit viewUnit;

        if (mChannel != null)
            viewUnit = getDisplayUnitForChannel(item);
        else if (mPlaylist != null)
            viewUnit = getDisplayUnitForPlaylist(item);
        else
            viewUnit = null;

        return viewUnit;
    }

    /**
     * Builds or reuses the unit for a video, taking the identifier from the id string or, for
     * search results, from id.videoId. The search and playlist paths pass video hits through
     * queryVideosForIdentifiers before storing them, so items from those paths arrive as full
     * video records.
     */
    private DisplayUnit getDisplayUnitForVideo(HashMap<String, Object> item) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        String objectIdentifier;
        String identifier = NSDictionary.getStringForKey(item, "id");
        if (identifier != null)
            objectIdentifier = identifier;
        else { // Search Result
            HashMap<String, Object> id = NSDictionary.getDictionaryForKey(item, "id");
            objectIdentifier = NSDictionary.getStringForKey(id, "videoId");
        }

        DisplayUnit cachedUnit = getCachedDisplayUnitForIdentifier(objectIdentifier);
        if (cachedUnit != null)
            return  cachedUnit;

        data.put("id", objectIdentifier);
        data.put("template", "video");
        data.put("video-id", objectIdentifier);

        HashMap<String, Object> snippet = NSDictionary.getDictionaryForKey(item, "snippet");
        if (snippet != null) {
            String title = NSDictionary.getStringForKey(snippet, "title");
            String description = NSDictionary.getStringForKey(snippet, "description");
            String channelTitle = NSDictionary.getStringForKey(snippet, "channelTitle");
            title = getStringByEscapingCharacters(title);
            description = getStringByEscapingCharacters(description);
            channelTitle = getStringByEscapingCharacters(channelTitle);
            data.put("title", title);
            data.put("description", description);
            data.put("channel.title", channelTitle);

            String channelIdentifier = NSDictionary.getStringForKey(snippet, "channelId");
            data.put("channel", channelIdentifier);

            String publishedAt = NSDictionary.getStringForKey(snippet, "publishedAt");
            data.put("published-at", publishedAt);

            HashMap<String, Object> thumbnails = NSDictionary.getDictionaryForKey(snippet, "thumbnails");
            if (thumbnails != null)
                data.putAll(getDataDictForThumbnails(thumbnails));
        }

        HashMap<String, Object> details = NSDictionary.getDictionaryForKey(item, "contentDetails");
        if (details != null) {
            // The ISO 8601 duration, for example PT4M13S, becomes 240000 + 13000 = 253000 ms,
            // which getStringFromTime then formats for display.
            String duration = NSDictionary.getStringForKey(details, "duration");

            long durationTime = getTimeFromDuration(duration);
            String durationStr = getStringFromTime(durationTime);

            data.put("duration", durationStr);

            String dimension = NSDictionary.getStringForKey(details, "dimension");
            data.put("dimension", dimension);

            String definition = NSDictionary.getStringForKey(details, "definition");
            data.put("definition", definition);
        }

        // Each count is added only when present, and stays as the string found in the item rather
        // than a parsed number.
        HashMap<String, Object> statistics = NSDictionary.getDictionaryForKey(item, "statistics");
        if (statistics != null) {
            if (NSDictionary.getStringForKey(statistics, "viewCount") != null)
                data.put("view-count", NSDictionary.getStringForKey(statistics, "viewCount"));
            if (NSDictionary.getStringForKey(statistics, "likeCount") != null)
                data.put("like-count", NSDictionary.getStringForKey(statistics, "likeCount"));
            if (NSDictionary.getStringForKey(statistics, "dislikeCount") != null)
                data.put("dislike-count", NSDictionary.getStringForKey(statistics, "dislikeCount"));
            if (NSDictionary.getStringForKey(statistics, "favoriteCount") != null)
                data.put("favorite-count", NSDictionary.getStringForKey(statistics, "favoriteCount"));
        }

        DisplayUnit result = new DisplayUnit(objectIdentifier, "showcase", "youtube", data);

        cacheDisplayUnit(result);

        return result;
    }

    /**
     * Maps the catalog sort key to the order value passed to the store's search calls, for example
     * video-count to videoCount and view-count to viewCount. A null key is treated as empty, and
     * any key not listed gives null, so no order is passed.
     */
    private String getOrderForSortRule(CatalogSortRule sortRule) {
        String result = null;

        String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";
        if (sortKey.equals("date")) // Date
            result = "date";
        else if (sortKey.equals("rating")) // Rating
            result = "rating";
        else if (sortKey.equals("relevance")) // Relevance
            result = "relevance";
        else if (sortKey.equals("video-count")) // Video Count
            result = "videoCount";
        else if (sortKey.equals("view-count")) // View Count
            result = "viewCount";

        return result;
    }

    /**
     * Sorts one fetched page by the current sort rule; with no comparator, meaning any order
     * except RANDOM, the same list instance comes back unsorted. Only the page is sorted, not all
     * of mItems, so a second page is shuffled on its own and appended after the first.
     */
    private ArrayList<Object> getSortedItems(ArrayList<Object> items) {
        CatalogSortRule sortRule = getSortRule();

        ArrayList<Object> result;

        Comparator<Object> comparator = getComparatorForSortRule(sortRule);
        if (comparator != null)
            result = NSArray.getSortedArrayUsingComparator(items, comparator);
        else
            result = items;

        return result;
    }

    /**
     * Backslash-escapes double quotes and then single quotes; the two replacements do not
     * interact, since neither inserts the other quote character. The argument must be non-null.
     */
    private String getStringByEscapingCharacters(String string) {
        string = string.replace("\"", "\\\"");
        string = string.replace("'", "\\'");
        return string;
    }

    /**
     * Converts a PTnHnMnS duration to milliseconds. Groups 2, 4 and 6 of the pattern are the digit
     * runs before H, M and S, each optional, so a missing part adds nothing. PT1H2M3S gives
     * 3600000 + 120000 + 3000 = 3723000, and when none of the three groups is found the result is
     * 0.
     */
    private long getTimeFromDuration(String duration) {
        long time = 0;

        String hours = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 2);
        String minutes = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 4);
        String seconds = NSString.searchStringWithPattern(duration, "PT(([0-9]+)H)?(([0-9]+)M)?(([0-9]+)S)?", 6);

        if (hours != null)
            time += (NSString.integerValue(hours) * 60 * 60 * 1000);
        if (minutes != null)
            time += (NSString.integerValue(minutes) * 60 * 1000);
        if (seconds != null)
            time += (NSString.integerValue(seconds) * 1000);

        return time;
    }

    // YouTubeObjectView Getter Methods

    public String getChannel() {
        // Channel identifier from the last setObject call, or null.
        return mChannel;
    }

    public String getFilter() {
        return mFilter;
    }

    public String getPlaylist() {
        return mPlaylist;
    }

    // Getter Methods (Overrides)

    @Override
    public int getNumberOfDisplayUnits() {
        // Reports zero while isReloadingData is true, otherwise the number of raw items held,
        // whether or not each of them converts to a unit.
        return isReloadingData() ? 0 : mItems.size();
    }

    /**
     * Search results live in the same mItems list as the regular listing, so the count is shared.
     */
    @Override
    public int getNumberOfSearchResults() {
        return getNumberOfDisplayUnits();
    }

    /**
     * Converts on demand; the index must lie within mItems, and the result is null for an item of
     * unknown kind.
     */
    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        return getDisplayUnitForCellWithItem((HashMap<String, Object>)mItems.get(index));
    }

    /**
     * Converts each index of the range in ascending order, keeping nulls for unknown kinds so the
     * list has one entry per index. Every index must fall inside mItems;
     * searchDisplayUnitsForRange clamps its range before calling here.
     */
    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);

        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        final ArrayList<Object> items = mItems;
        final YouTubeObjectView objectView = this;

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = (HashMap<String, Object>)items.get(index);
                DisplayUnit displayUnit = objectView.getDisplayUnitForCellWithItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    // MediaObjectView Initialization Methods

    @Override
    public void initAttributes() {
        // mItems is created here, so counting, searching and updating all depend on this having
        // run; the store is the shared main instance.
        super.initAttributes();
        mYoutubeStore = YouTubeStore.getMainStore();
        mItems = new ArrayList<Object>();
    }

    // MediaObjectView Data Reload Methods

    @Override
    public void reloadData() {
        // Fetches the configured channel or playlist itself, not its contents, by querying that
        // single identifier with range (0, 1). When both or neither are set, only the base reload
        // runs.
        super.reloadData();

        if (mChannel != null && (mPlaylist == null)) {
            ArrayList<String> channels = NSArray.getArrayWithObjects(new String[] { mChannel });
            mYoutubeStore.queryChannelsForIdentifiers(
                    channels,
                    new NSRange(0, 1),
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> items = (ArrayList<Object>)parameter;
                            items = (ArrayList<Object>)NSArray.safeArray(items);

                            // Only the first returned dictionary is used; an empty result leaves
                            // the subviews unchanged.
                            final HashMap<String, Object> channel = items.size() > 0 ? NSArray.getDictionaryAtIndex(items, 0) : null;
                            if (channel != null) {
                                // The subview update is posted to the main thread rather than run
                                // inside the store callback.
                                performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSubviewsWithItem(channel);
                                    }
                                });
                            }
                        }
                    });
        } else if (mChannel == null && mPlaylist != null) {
            ArrayList<String> playlists = NSArray.getArrayWithObjects(new String[] { mPlaylist });
            mYoutubeStore.queryPlaylistsForIdentifiers(
                    playlists,
                    new NSRange(0, 1),
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> items = (ArrayList<Object>)parameter;
                            items = (ArrayList<Object>)NSArray.safeArray(items);

                            final HashMap<String, Object> playlist = items.size() > 0 ? NSArray.getDictionaryAtIndex(items, 0) : null;
                            if (playlist != null) {
                                performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSubviewsWithItem(playlist);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void resetMoreData() {
        // Drops all loaded items, so the next fetch starts from an empty list.
        mItems.clear();
    }

    // MediaObjectView Search Methods

    @Override
    public void searchDisplayUnits() {
        reloadCells();
    }

    /**
     * Runs a keyword search for one page and reports that page's units to the handler on the main
     * thread. With a channel set, the all, playlist and video filters search within it; without
     * one, all, channel, playlist and video search globally. Any other filter starts no query, and
     * the handler is then never called.
     */
    @Override
    public void searchDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        final ArrayList<Object> items = mItems;
        final YouTubeObjectView objectView = this;
        // The handler takes the units found, those the range's items make once they are in mItems.
        final RunBlock runBlock = new RunBlock() {
            // The range is clamped against the list as it stands after appending. Location 20 and
            // length 10 with 25 items gives length 5; with 15 items min(10, -5) is -5, raised to
            // 0, so an empty list is reported.
            public void run(Object parameter) {
                handler.run(getDisplayUnitsAtRange(new NSRange(range.location, Math.max(0, Math.min(range.length, items.size() - range.location)))));
            }
        };

        // Order is sent only when sorting is enabled; otherwise, or for an unmapped sort key, null
        // is passed.
        String order = isSortable() ? getOrderForSortRule(getSortRule()) : null; // Search Order

        if (mChannel != null) {
            if (mFilter.equals("all")) { // All Resources
                mYoutubeStore.searchResourcesForChannelByKeyword(
                    mChannel,
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            // A page at location 0 begins a new result set, so earlier results are
                            // dropped; every later page is appended after them.
                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            // mItems is filled before this post, so runBlock sees the appended
                            // items when it clamps and converts the range.
                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
            } else if (mFilter.equals("playlist")) { // Playlists
                mYoutubeStore.searchPlaylistsForChannelByKeyword(
                    mChannel,
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
            } else if (mFilter.equals("video")) { // Videos
                mYoutubeStore.searchVideosForChannelByKeyword(
                    mChannel,
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;
                            // Search hits hold only an id dictionary for each video, so their
                            // videoId values are collected and queried again as full video
                            // records; hits without an id dictionary are skipped.
                            ArrayList<String> videos = new ArrayList<String>();

                            for (Object item : NSArray.safeArray(array)) {
                                HashMap<String, Object> itemDict = (HashMap<String, Object>)item;
                                HashMap<String, Object> id = NSDictionary.getDictionaryForKey(itemDict, "id");
                                if (id != null)
                                    videos.add(NSDictionary.getStringForKey(id, "videoId"));
                            }

                            // The same range goes to this second query, and its location still
                            // decides below whether mItems is cleared.
                            mYoutubeStore.queryVideosForIdentifiers(videos, range, new RunBlock() {
                                public void run(Object parameter) {
                                    ArrayList<Object> array = (ArrayList<Object>) parameter;

                                    if (objectView.isSortable())
                                        array = objectView.getSortedItems(array);

                                    if (range.location == 0)
                                        items.clear();

                                    for (Object item : NSArray.safeArray(array))
                                        items.add(item);

                                    performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            runBlock.run(null);
                                        }
                                    });
                                }
                            });
                        }
                    });
            }
        } else {
            // Without a channel the search is global, and a channel filter is also handled here.
            if (mFilter.equals("all")) { // All Resources
                mYoutubeStore.searchResourcesByKeyword(
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
            } else if (mFilter.equals("channel")) { // Channels
                mYoutubeStore.searchChannelsByKeyword(
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
            } else if (mFilter.equals("playlist")) { // Playlists
                mYoutubeStore.searchPlaylistsByKeyword(
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
            } else if (mFilter.equals("video")) { // Videos
                mYoutubeStore.searchVideosByKeyword(
                    getKeywordToSearch(),
                    order,
                    range,
                    new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;
                            ArrayList<String> videos = new ArrayList<String>();

                            for (Object item : NSArray.safeArray(array)) {
                                HashMap<String, Object> itemDict = (HashMap<String, Object>)item;
                                HashMap<String, Object> id = NSDictionary.getDictionaryForKey(itemDict, "id");
                                if (id != null)
                                    videos.add(NSDictionary.getStringForKey(id, "videoId"));
                            }

                            mYoutubeStore.queryVideosForIdentifiers(videos, range, new RunBlock() {
                                public void run(Object parameter) {
                                    ArrayList<Object> array = (ArrayList<Object>) parameter;

                                    if (objectView.isSortable())
                                        array = objectView.getSortedItems(array);

                                    if (range.location == 0)
                                        items.clear();

                                    for (Object item : NSArray.safeArray(array))
                                        items.add(item);

                                    performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            runBlock.run(null);
                                        }
                                    });
                                }
                            });
                        }
                    });
            }
        }
    }

    @Override
    public void searchKeywordForSearchKey(String searchKey, ArrayList<String> properties) {
        super.searchKeywordForSearchKey(searchKey, properties);
    }

    // Object Methods (Overrides)

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Channel and playlist default to null and filter to all, so the search branches always
        // have a filter to compare.
        mChannel = valueForProperty("channel", null);
        mPlaylist = valueForProperty("playlist", null);
        mFilter = valueForProperty("filter", "all");
    }

    // Sort Methods (Overrides)

    @Override
    public void sortDisplayUnits() {
    }

    // Data Update Methods (Overrides)

    @Override
    public void updateDisplayUnitsForRange(NSRange range, final RunBlock runBlock) {
        // Loads one page of the configured object's contents: a channel's playlists, or a
        // playlist's videos. When both or neither are set, no query runs and runBlock is never
        // called.
        final ArrayList<Object> items = mItems;
        final YouTubeObjectView objectView = this;

        if (mChannel != null && (mPlaylist == null)) {
            mYoutubeStore.queryPlaylistsForChannel(mChannel, range, new RunBlock() {
                public void run(Object parameter) {
                    ArrayList<Object> array = (ArrayList<Object>) parameter;

                    if (objectView.isSortable())
                        array = objectView.getSortedItems(array);

                    if (range.location == 0)
                        items.clear();

                    for (Object item : NSArray.safeArray(array))
                        items.add(item);

                    performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            runBlock.run(null);
                        }
                    });
                }
            });
        } else if (mChannel == null && (mPlaylist != null)) {
            // Playlist items carry the video identifier in contentDetails.videoId; items without
            // contentDetails are skipped, and the rest are re-queried, so mItems gets video
            // records rather than playlist item records.
            mYoutubeStore.queryPlaylistItemsForPlaylist(mPlaylist, range, new RunBlock() {
                public void run(Object parameter) {
                    ArrayList<Object> array = (ArrayList<Object>)parameter;
                    ArrayList<String> videos = new ArrayList<String>();

                    for (Object item : NSArray.safeArray(array)) {
                        HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                        HashMap<String, Object> details = NSDictionary.getDictionaryForKey(itemDict, "contentDetails");
                        if (details != null)
                            videos.add(NSDictionary.getStringForKey(details, "videoId"));
                    }

                    // The range of the first query is reused, so a page at location 0 replaces
                    // mItems here as well.
                    mYoutubeStore.queryVideosForIdentifiers(videos, range, new RunBlock() {
                        public void run(Object parameter) {
                            ArrayList<Object> array = (ArrayList<Object>)parameter;

                            if (objectView.isSortable())
                                array = objectView.getSortedItems(array);

                            if (range.location == 0)
                                items.clear();

                            for (Object item : NSArray.safeArray(array))
                                items.add(item);

                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    runBlock.run(null);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    // YouTubeObjectView Update Methods

    public void updateSubviewsWithItem(HashMap<String, Object> item) {
        // Builds the unit for the configured channel or playlist and passes it to
        // updateSubviewsWithDisplayUnit; reloadData calls this on the main thread, and a null
        // unit, when neither is set, is ignored.
        DisplayUnit viewUnit = getDisplayUnitForSubviewWithItem(item);
        if (viewUnit != null)
            updateSubviewsWithDisplayUnit(viewUnit);
    }

}
