/*
 * Shows an RSS feed as a set of display units. updateDisplayUnitsForRange asks the shared
 * BKRssLoader for the feed at the view's data URL, takes the first channel, refreshes the subviews
 * from a channel display unit and replaces the item list through blocks posted to the main thread.
 * Index-based lookups then turn the stored item dictionaries into DisplayUnits on demand. The
 * parsed feed is nested maps: each element name maps to a list of dictionaries, text sits under
 * "__text__" and attributes under "__attrs__", and only the first entry of each list is read.
 * Units are cached by a hashed identifier, so repeated lookups of the same item return the same
 * unit.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKRssLoader;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.DisplayUnit;

public class RssMediaView extends MediaObjectView {

    /**
     * Raw item dictionaries from the last load whose feed had items. Positions in this list are
     * the display unit indices used by getDisplayUnitAtIndex and getDisplayUnitsAtRange.
     */
    private ArrayList<Object> mItems;

    public RssMediaView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Starts empty, so the view reports zero display units until a load fills it.
        mItems = new ArrayList<>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
    }

    // <editor-fold desc="Getters & Setters">
    public HashMap<String, String> getNamespaces() {
        // The "namespaces" property params are converted to a string map and passed to the loader
        // with every load, alongside the URL and reload flag.
        return NSDictionary.toVariables(paramsForProperty("namespaces"));
    }
    // </editor-fold>

    @Override
    public int getNumberOfDisplayUnits() {
        // Counts the items kept from the last load that had any. A load that yields no channel or
        // no items leaves the earlier list, and so this count, unchanged.
        return mItems.size();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index is used directly as a position in mItems, and the item goes through the
        // identifier cache in getDisplayUnitForItem.
        HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    @Override
    public void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        // The callback gets the parsed feed, or null, in which case all parsing is skipped but the
        // handler still runs.
        BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), isReloadingData(), new RunBlock() {
            @Override
            public void run(Object arg) {
                HashMap<String, Object> rss = (HashMap<String, Object>)arg;
                if (rss != null) {
                    HashMap<String, Object> channel = null;
                    ArrayList<HashMap<String, Object>> items = null;
                    // Follows the path root, then the "rss" dictionary, then its "channel" list. A
                    // missing "rss" entry leaves channels null and skips straight to the handler.
                    ArrayList<HashMap<String, Object>> channels = NSDictionary.getDictionaryForKey(rss, "rss") != null ? NSDictionary.getArrayForKey(NSDictionary.getDictionaryForKey(rss, "rss"), "channel") : null;
                    if (channels != null && channels.size() > 0) {
                        // Only the first channel is used, even if the feed lists several.
                        channel = NSArray.getDictionaryAtIndex(channels, 0);
                        items = channel != null ? NSDictionary.getArrayForKey(channel, "item") : null;
                        final HashMap<String, Object> ch = channel;
                        /* update subviews with channel dictionary */
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ch != null) updateSubviewsWithChannel(ch);
                            }
                        });
                        // A channel with an empty or absent item list keeps the previous mItems,
                        // so the old items stay on screen.
                        if (items != null && items.size() > 0) {
                            // Replaced on the main thread, ahead of the handler posted below.
                            final ArrayList newItems = items;
                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Contents are replaced inside the existing list object, so
                                    // the field keeps referring to the same list that the index
                                    // lookups read.
                                    NSArray.setArray(mItems, newItems);
                                }
                            });
                        }
                    }
                }
                /* call the handler */
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(null);
                    }
                });
                // Called directly rather than posted, so its timing is not tied to the main-thread
                // blocks above.
                didEndMoreCells();
            }
        });
    }

    /**
     * When the subview already holds a unit, the new data is prepended into that unit and the
     * existing object is kept. Otherwise the new unit is assigned as is. didDisappear and
     * didAppear bracket the swap, so the subview sees a full lifecycle around the change.
     */
    @Override
    public void updateSubviewWithDisplayUnit(ShowcaseBaseView subview,
                                             DisplayUnit displayUnit) {
        // update the subview's displayUnit
        DisplayUnit subviewUnit = subview.getDisplayUnit();
        if (subviewUnit != null) {
            subviewUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = subviewUnit;
        }
        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    public void updateSubviewsWithChannel(HashMap<String, Object> channel) {
        // The unit is null only if building it fails. configureControls runs in either case.
        DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
        if (displayUnit != null) updateSubviewsWithDisplayUnit(displayUnit);
        configureControls();
    }

    /* returns display unit for a channel */
    public DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> dataDict = new HashMap<>();
        /* id */
        String identifier = getIdentifierForChannel(channel);
        // A cache hit returns at once without reading any fields. A channel whose link is
        // unchanged therefore keeps its first title and description even if the feed text later
        // changes.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        dataDict.put("id", identifier);
        /* title */
        {
            // Each block below follows one pattern: get the element's list, read "__text__" from
            // its first entry and store it under the key. A missing element or text leaves the key
            // out of dataDict.
            ArrayList<HashMap<String, Object>> titles = NSDictionary.getArrayForKey(channel, "title");
            if (titles != null) {
                String trimmed = NSDictionary.getStringForKey(titles.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("title", trimmed);
                }
            }
        }
        /* link */
        {
            ArrayList<HashMap<String, Object>> links = NSDictionary.getArrayForKey(channel, "link");
            if (links != null) {
                String trimmed = NSDictionary.getStringForKey(links.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("link", trimmed);
                }
            }
        }
        /* description */
        {
            ArrayList<HashMap<String, Object>> descriptions = NSDictionary.getArrayForKey(channel, "description");
            if (descriptions != null) {
                String trimmed = NSDictionary.getStringForKey(descriptions.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("description", trimmed);
                }
            }
        }
        /* copyright */
        {
            ArrayList<HashMap<String, Object>> copyrights = NSDictionary.getArrayForKey(channel, "copyright");
            if (copyrights != null) {
                String trimmed = NSDictionary.getStringForKey(copyrights.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("copyright", trimmed);
                }
            }
        }
        /* pubDate */
        {
            ArrayList<HashMap<String, Object>> pubDates = NSDictionary.getArrayForKey(channel, "pubDate");
            if (pubDates != null) {
                String trimmed = NSDictionary.getStringForKey(pubDates.get(0), "__text__");
                if (trimmed != null) {
                    // The feed's pubDate is stored under "published-at", the same key used for
                    // items.
                    dataDict.put("published-at", trimmed);
                }
            }
        }
        /* image */
        {
            // Child elements of the image are read the same way and stored with an "image."
            // prefix, for example its url under "image.url".
            ArrayList<HashMap<String, Object>> images = NSDictionary.getArrayForKey(channel, "image");
            if (images != null) {
                HashMap<String, Object> image = images.get(0);
                /* image url */
                ArrayList<HashMap<String, Object>> urls = NSDictionary.getArrayForKey(image, "url");
                if (urls != null) {
                    String trimmed = NSDictionary.getStringForKey(urls.get(0), "__text__");
                    if (trimmed != null) {
                        dataDict.put("image.url", trimmed);
                    }
                }
                /* image title */
                ArrayList<HashMap<String, Object>> titles = NSDictionary.getArrayForKey(image, "title");
                if (titles != null) {
                    String trimmed = NSDictionary.getStringForKey(titles.get(0), "__text__");
                    if (trimmed != null) {
                        dataDict.put("image.title", trimmed);
                    }
                }
                /* image link */
                ArrayList<HashMap<String, Object>> links = NSDictionary.getArrayForKey(image, "link");
                if (links != null) {
                    String trimmed = NSDictionary.getStringForKey(links.get(0), "__text__");
                    if (trimmed != null) {
                        dataDict.put("image.link", trimmed);
                    }
                }
            }
        }
        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        // Caching under the identifier is what lets the early return above skip the rebuild on
        // later calls.
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /* returns display unit for an item */
    public DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
        HashMap<String, Object> dataDict = new HashMap<>();
        /* id */
        String identifier = getIdentifierForItem(item);
        // Same cache shortcut as for channels: a known identifier returns the stored unit
        // unchanged.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        dataDict.put("id", identifier);
        /* title */
        {
            ArrayList<HashMap<String, Object>> titles = NSDictionary.getArrayForKey(item, "title");
            if (titles != null) {
                String trimmed = NSDictionary.getStringForKey(titles.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("title", trimmed);
                }
            }
        }
        /* description */
        {
            ArrayList<HashMap<String, Object>> descriptions = NSDictionary.getArrayForKey(item, "description");
            if (descriptions != null) {
                String trimmed = NSDictionary.getStringForKey(descriptions.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("description", trimmed);
                }
            }
        }
        /* author */
        {
            ArrayList<HashMap<String, Object>> authors = NSDictionary.getArrayForKey(item, "author");
            if (authors != null) {
                String trimmed = NSDictionary.getStringForKey(authors.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("author", trimmed);
                }
            }
        }
        /* category */
        {
            ArrayList<HashMap<String, Object>> categories = NSDictionary.getArrayForKey(item, "category");
            if (categories != null) {
                String trimmed = NSDictionary.getStringForKey(categories.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("category", trimmed);
                }
            }
        }
        /* link */
        {
            ArrayList<HashMap<String, Object>> links = NSDictionary.getArrayForKey(item, "link");
            if (links != null) {
                String trimmed = NSDictionary.getStringForKey(links.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("link", trimmed);
                }
            }
        }
        /* comments */
        {
            ArrayList<HashMap<String, Object>> comments = NSDictionary.getArrayForKey(item, "comments");
            if (comments != null) {
                String trimmed = NSDictionary.getStringForKey(comments.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("comments", trimmed);
                }
            }
        }
        /* enclosure */
        {
            ArrayList<HashMap<String,Object>> enclosures = NSDictionary.getArrayForKey(item, "enclosure");
            if (enclosures != null) {
                // Enclosure data comes from the element's attributes ("__attrs__"), not its text.
                HashMap<String, Object> enclosure = NSDictionary.getDictionaryForKey(enclosures.get(0), "__attrs__");
                if (enclosure != null) {
                    /* enclosure.type */
                    String type = NSDictionary.getStringForKey(enclosure, "type");
                    // For type "audio/mpeg" the parts are "audio" and "mpeg", giving template and
                    // media.type "audio" and media.subtype "mpeg". A type that does not split into
                    // exactly two parts sets none of these three keys.
                    ArrayList<String> comps = NSString.getComponentsSeparatedByString(type, "/");
                    if (comps.size() == 2) {
                        dataDict.put("template", comps.get(0));
                        dataDict.put("media.type", comps.get(0));
                        dataDict.put("media.subtype", comps.get(1));
                    }
                    /* enclosure.url */
                    Uri url = NSDictionary.getURLForKey(enclosure, "url");
                    if (url != null) {
                        dataDict.put("url", NSURL.getAbsoluteString(url));
                        // The URL is stored as an absolute string, and the filename is derived
                        // from the same URL.
                        dataDict.put("filename", getFilenameForURL(url));
                    }
                    /* other values */
                    NSDictionary.addEntriesFromDictionaryWithPrefix(dataDict, enclosure, "enclosure.");
                }
            }
        }
        /* guid */
        {
            ArrayList<HashMap<String, Object>> guids = NSDictionary.getArrayForKey(item, "guid");
            if (guids != null) {
                String trimmed = NSDictionary.getStringForKey(guids.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("guid", trimmed);
                }
            }
        }
        /* pubDate */
        {
            ArrayList<HashMap<String, Object>> pubDates = NSDictionary.getArrayForKey(item, "pubDate");
            if (pubDates != null) {
                String trimmed = NSDictionary.getStringForKey(pubDates.get(0), "__text__");
                if (trimmed != null) {
                    dataDict.put("published-at", trimmed);
                }
            }
        }
        /* content:encoded */
        {
            ArrayList<HashMap<String, Object>> contents = NSDictionary.getArrayForKey(item, "content:encoded");
            if (contents != null) {
                String trimmed = NSDictionary.getStringForKey(contents.get(0), "__text__");
                if (trimmed != null) {
                    // Takes the first img tag in the content, then capture group 1 of the src
                    // pattern. For '<p><img src="a.jpg" alt=""></p>' the tag is '<img src="a.jpg"
                    // alt="">' and the src is "a.jpg".
                    String imgTag = NSString.searchStringWithPattern(trimmed, "<img [^>]+>", 0);
                    if (imgTag != null) {
                        String src = NSString.searchStringWithPattern(imgTag, "src=['\"]?([^'\"]+)['\"]?", 1);
                        if (src != null) {
                            dataDict.put("content.image", src);
                        }
                    }
                    // The full content is stored even when no image is found.
                    dataDict.put("content.encoded", trimmed);
                }
            }
        }
        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /* returns an identifier string for a channel object */
    public String getIdentifierForChannel(HashMap<String, Object> channel) {
        String identifier = null;
        /* link */
        if (identifier == null) {
            ArrayList<HashMap<String, Object>> links = NSDictionary.getArrayForKey(channel, "link");
            if (links != null) {
                // The identifier is the link text, hashed with md5String below.
                identifier = NSDictionary.getStringForKey(links.get(0), "__text__");
            }
        }
        /* hash identifier */
        if (identifier != null) {
            identifier = NSString.md5String(identifier);
        } else {
            // Without a link, the identifier comes from the current time. It can differ between
            // calls for the same channel, and then the cache lookup misses and a new unit is
            // built.
            Date date = new Date();
            identifier = NSDate.getStringValue(date);
            identifier = NSString.md5String(identifier);
        }
        return identifier;
    }

    /* returns an identifier string for an item object */
    public String getIdentifierForItem(HashMap<String, Object> item) {
        String identifier = null;
        /* guid */
        if (identifier == null) {
            // guid is tried first and link second. Either is hashed, so equal guids give equal
            // identifiers and share one cached unit.
            ArrayList<HashMap<String, Object>> guids = NSDictionary.getArrayForKey(item, "guid");
            if (guids != null) {
                identifier = NSDictionary.getStringForKey(guids.get(0), "__text__");
            }
        }
        /* link */
        if (identifier == null) {
            ArrayList<HashMap<String, Object>> links = NSDictionary.getArrayForKey(item, "link");
            if (links != null) {
                identifier = NSDictionary.getStringForKey(links.get(0), "__text__");
            }
        }
        /* hash identifier */
        if (identifier != null) {
            identifier = NSString.md5String(identifier);
        } else {
            // The time alone would give items built in the same second one identifier, so the
            // item's content is added.
            Date date = new Date();
            // This fallback also depends on the current time, so an item without a guid or link
            // can get a different identifier, and a fresh unit, on a later lookup.
            identifier = NSDate.getStringValue(date) + String.valueOf(item);
            identifier = NSString.md5String(identifier);
        }
        return identifier;
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index in the range is looked up in mItems and converted through the cache. Units
        // are appended in the order the index set enumerates them, and the stop flag is never set,
        // so the whole range is processed.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
                DisplayUnit displayUnit = getDisplayUnitForItem(item);
                displayUnits.add(displayUnit);
            }
        });
        return displayUnits;
    }
}
