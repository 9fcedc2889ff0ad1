/*
 * Shows an RSS feed as showcase display units. A load through the shared RSS loader fills mItems
 * with the item dictionaries of the feed's first channel, and the count and index-based accessors
 * turn those dictionaries into DisplayUnits on request. Channel metadata becomes its own unit and
 * is pushed to the subviews through updateSubviewsWithChannel. Each unit is built by copying the
 * first "__text__" value of selected elements into a flat data dictionary, and is cached under an
 * MD5 identifier taken from the guid or link, so later lookups for the same entry return the
 * cached object without parsing again. After a load that yields stories, the contents of mItems
 * are replaced from a main-thread block.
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

@SuppressWarnings("unchecked")
public class RssObjectView extends ShowcaseObjectView {
    /**
     * Parsed item dictionaries of the first channel's "item" list, in feed order; position i here
     * is display unit i. It keeps its previous contents when a load brings no stories.
     */
    private ArrayList<Object> mItems;

    public RssObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //----------------------------------------------------------------------
    // ShowcaseObjectView Overrides
    //

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Starts empty, so the unit count is 0 until a load supplies at least one story.
        mItems = new ArrayList<Object>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper ) {
    	super.setObject(object, helper);
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // Returns the cached unit when one already exists for this item's identifier; otherwise a
        // new unit is built and cached.
        HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
        return getDisplayUnitForItem(item);
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Every index in the range is mapped to a unit through getDisplayUnitForItem, in the order
        // the index set enumerates them.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        // Final so the anonymous handler below can append to it.
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });

        return displayUnits;
    }

    @Override
    public void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
    	// The completion handler and didEndMoreCells run on every outcome, including a null or
    	// channel-less result, so the caller always finishes its update. Only the first channel is
    	// used. mItems is replaced on the main thread ahead of the handler, so the handler sees the
    	// new item count.
    	BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), isReloadingData(), new RunBlock() {
			@Override
			public void run(Object obj) {
				// The result is expected to hold an "rss" dictionary with a "channel" list; a null
				// result or any missing level skips straight to the completion steps at the end.
				HashMap<String, Object> dict = (HashMap<String, Object>)obj;
				if (dict != null) {
					HashMap<String, Object> rss = NSDictionary.getDictionaryForKey(dict, "rss");
					ArrayList<Object> channels = null;
					if (rss != null)
						channels = NSDictionary.getArrayForKey(rss, "channel");
					if (channels != null && channels.size() > 0) {
						// Final so the main-thread runnables can capture the channel and its
						// stories.
						final HashMap<String, Object> channel = NSArray.getDictionaryAtIndex(channels, 0);
						final ArrayList<Object> stories = (channel != null) ? NSDictionary.getArrayForKey(channel, "item") : null;
						performBlockOnMainThread(new Runnable() {
							@Override
							public void run() {
								if (channel != null)
									updateSubviewsWithChannel(channel);
							}
						});
						// A missing or empty item list leaves mItems untouched, so the previously
						// loaded stories stay in place.
						if (stories != null && stories.size() > 0)
							performBlockOnMainThread(new Runnable() {
								@Override
								public void run() {
									NSArray.setArray(mItems, stories);
								}
							});
					}
				}
				performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The handler receives null; the new data reaches it only through mItems
						// and the subviews.
						handler.run(null);
					}
				});
				// Called directly on the loader's callback thread, not posted to the main thread
				// like the steps above.
				didEndMoreCells();
			}
    	});
    }
    
    @Override
    public void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        // If the subview already has a unit, the new unit's data is prepended into it and that
        // same object is set again, so the subview keeps its existing DisplayUnit instance. The
        // didDisappear and didAppear calls bracket the change so the subview goes through its
        // disappear and appear cycle with the updated data.
        DisplayUnit currentDisplayUnit = subview.getDisplayUnit();
        DisplayUnit newDisplayUnit = displayUnit;
        if (currentDisplayUnit != null) {
            currentDisplayUnit.prependDataDict(newDisplayUnit.getDataDict());
            newDisplayUnit = currentDisplayUnit;
        }

        subview.didDisappear();
        subview.setDisplayUnit(newDisplayUnit, subview.getCatalog());
        subview.didAppear();
    }

    //----------------------------------------------------------------------

    public void updateSubviewsWithChannel(HashMap<String, Object> channel) {
        DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
        if (displayUnit != null)
            updateSubviewsWithDisplayUnit(displayUnit);
        // Runs whether or not a unit was applied.
        configureControls();
    }

    /**
     * Namespace prefixes passed to the loader come from the params of the "namespaces" property,
     * converted by NSDictionary.toVariables into a string-to-string map.
     */
    public HashMap<String, String> getNamespaces() {
    	HashMap<String, Object> params = paramsForProperty("namespaces");
    	return NSDictionary.toVariables(params);
    }

    /**
     * A cache hit returns before any parsing, so an already cached channel unit is not refreshed
     * with new feed data. Otherwise each present element's first child contributes its "__text__"
     * value; pubDate is stored as "published-at". Example: a channel whose "title" list is
     * [{"__text__":"News"}] and that has no other elements yields {"id": identifier, "title":
     * "News"}.
     */
    public DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = getIdentifierForChannel(channel);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        dataDict.put("id", identifier);
        if (NSDictionary.getArrayForKey(channel, "title") != null) {
	        String title = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "title").get(0), "__text__");
	        if (title != null)
	            dataDict.put("title", title);
        }
        if (NSDictionary.getArrayForKey(channel, "link") != null) {
	        String link = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "link").get(0), "__text__");
	        if (link != null)
	            dataDict.put("link", link);
        }
        if (NSDictionary.getArrayForKey(channel, "description") != null) {
	        String description = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "description").get(0), "__text__");
	        if (description != null)
	            dataDict.put("description", description);
        }
        if (NSDictionary.getArrayForKey(channel, "copyright") != null) {
	        String copyright = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "copyright").get(0), "__text__");
	        if (copyright != null)
	            dataDict.put("copyright", copyright);
        }
        if (NSDictionary.getArrayForKey(channel, "pubDate") != null) {
	        String pubDate = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "pubDate").get(0), "__text__");
	        if (pubDate != null)
	            dataDict.put("published-at", pubDate);
        }
        if (NSDictionary.getArrayForKey(channel, "image") != null) {
	        // The first "image" element is used as a dictionary itself; its url, title and link
	        // children are read the same way and stored as "image.url", "image.title" and
	        // "image.link".
	        HashMap<String, Object> image = (HashMap<String, Object>)NSDictionary.getArrayForKey(channel, "image").get(0);
	        if (NSDictionary.getArrayForKey(image, "url") != null) {
		        String imageUrl = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(image, "url").get(0), "__text__");
		        if (imageUrl != null)
		            dataDict.put("image.url", imageUrl);
	        }
	        if (NSDictionary.getArrayForKey(image, "title") != null) {
		        String imageTitle = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(image, "title").get(0), "__text__");
		        if (imageTitle != null)
		            dataDict.put("image.title", imageTitle);
	        }
	        if (NSDictionary.getArrayForKey(image, "link") != null) {
		        String imageLink = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(image, "link").get(0), "__text__");
		        if (imageLink != null)
		            dataDict.put("image.link", imageLink);
	        }
        }

        // Cached under the identifier, so the next lookup for the same channel link returns this
        // object.
        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }
    
    /**
     * Builds or fetches the unit for one item. Text elements are copied under their own names,
     * except pubDate, which becomes "published-at"; enclosure data comes from attributes and
     * content:encoded also yields a lead image. As with channels, a cached unit is returned
     * unchanged.
     */
    public DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = getIdentifierForItem(item);

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null)
            return displayUnit;

        dataDict.put("id", identifier);
        if (NSDictionary.getArrayForKey(item, "title") != null) {
	        String title = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "title").get(0), "__text__");
	        if (title != null)
	            dataDict.put("title", title);
        }
        if (NSDictionary.getArrayForKey(item, "description") != null) {
	        String description = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "description").get(0), "__text__");
	        if (description != null)
	            dataDict.put("description", description);
        }
        if (NSDictionary.getArrayForKey(item, "author") != null) {
	        String author = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "author").get(0), "__text__");
	        if (author != null)
	            dataDict.put("author", author);
        }
        if (NSDictionary.getArrayForKey(item, "category") != null) {
	        String category = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "category").get(0), "__text__");
	        if (category != null)
	            dataDict.put("category", category);
        }
        if (NSDictionary.getArrayForKey(item, "link") != null) {
	        String link = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
	        if (link != null)
	            dataDict.put("link", link);
        }
        if (NSDictionary.getArrayForKey(item, "comments") != null) {
	        String comments = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "comments").get(0), "__text__");
	        if (comments != null)
	            dataDict.put("comments", comments);
        }
        if (NSDictionary.getArrayForKey(item, "enclosure") != null) {
	        // Enclosure values are read from the element's attributes ("__attrs__"), not from its
	        // text.
	        HashMap<String, Object> enclosure = NSDictionary.getDictionaryForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "enclosure").get(0), "__attrs__");
	        if (enclosure != null) {
	        	String mimeType = NSDictionary.getStringForKey(enclosure, "type");
	        	// Example: a type of "audio/mpeg" splits into two parts, giving template and
	        	// media.type "audio" and media.subtype "mpeg"; a type that does not split into
	        	// exactly two parts sets none of these keys.
	        	ArrayList<String> components = NSString.getComponentsSeparatedByString(mimeType, "/");
	        	if (components.size() == 2) {
	        		dataDict.put("template", components.get(0));
	        		dataDict.put("media.type", components.get(0));
	        		dataDict.put("media.subtype", components.get(1));
	        	}
	        	Uri enclosureUrl = NSDictionary.getURLForKey(enclosure, "url");
	        	if (enclosureUrl != null) {
		        	// The URL is stored in absolute string form, with a filename derived from it
		        	// by getFilenameForURL.
		        	dataDict.put("url", NSURL.getAbsoluteString(enclosureUrl));
		        	dataDict.put("filename", getFilenameForURL(enclosureUrl));
	        	}
	        	// Every enclosure attribute is also copied under an "enclosure." prefix, e.g. its
	        	// "length" attribute as "enclosure.length".
	        	NSDictionary.addEntriesFromDictionaryWithPrefix(dataDict, enclosure, "enclosure.");
	        }
        }
        if (NSDictionary.getArrayForKey(item, "guid") != null) {
	        String guid = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "guid").get(0), "__text__");
	        if (guid != null)
	            dataDict.put("guid", guid);
        }
        if (NSDictionary.getArrayForKey(item, "pubDate") != null) {
	        String pubDate = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "pubDate").get(0), "__text__");
	        if (pubDate != null)
	            dataDict.put("published-at", pubDate);
        }
        if (NSDictionary.getArrayForKey(item, "content:encoded") != null) {
	        String contentEncoded = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "content:encoded").get(0), "__text__");
	        if (contentEncoded != null) {
			    // Only the first <img> tag in the content is examined; the last argument selects
			    // the match group, 0 for the whole tag and 1 for the src value. Example: "<p><img
			    // class='x' src='a.jpg'></p>" yields content.image "a.jpg".
			    String imgPattern = "<img [^>]+>";
			    String srcPattern = "src=['\"]?([^'\"]+)['\"]?";
			    String imgTag = NSString.searchStringWithPattern(contentEncoded, imgPattern, 0);
			    String contentImage = null;
			    if (imgTag != null)
				    contentImage = NSString.searchStringWithPattern(imgTag, srcPattern, 1);
				if (contentImage != null)
				    dataDict.put("content.image", contentImage);
	            // The encoded content is stored whether or not an image was found.
	            dataDict.put("content.encoded", contentEncoded);
	        }
        }
        
        displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }
    
    /**
     * The identifier is the MD5 of the channel's first link text. Without a link it is the MD5 of
     * the current time string, so such a channel does not match a unit cached under a different
     * time string.
     */
    public String getIdentifierForChannel(HashMap<String, Object> item) {
    	if (NSDictionary.getArrayForKey(item, "link") != null) {
	        String link = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
	        if (link != null)
	        	return NSString.md5String(link);
    	}
    	return NSString.md5String(NSDate.getStringValue(new Date()));
    }

    /**
     * The guid takes precedence over the link, so two items sharing a link but with different
     * guids get separate cached units.
     */
    public String getIdentifierForItem(HashMap<String, Object> item) {
    	if (NSDictionary.getArrayForKey(item, "guid") != null) {
	        String guid = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "guid").get(0), "__text__");
	        if (guid != null)
	        	return NSString.md5String(guid);
    	}
    	
    	if (NSDictionary.getArrayForKey(item, "link") != null) {
	        String link = NSDictionary.getStringForKey((HashMap<String, Object>)NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
	        if (link != null)
	        	return NSString.md5String(link);
    	}
    	
    	// Time-based fallback as for channels, combined with the item's content so items built at
    	// the same time differ. An item with neither guid nor link is not matched to its earlier
    	// cached unit.
    	return NSString.md5String(NSDate.getStringValue(new Date()) + String.valueOf(item));
    }
    
}
