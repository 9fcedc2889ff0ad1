/*
 * Turns an RSS feed into DisplayUnits for a jukebox view: one unit for the feed's first channel
 * and one per item of that channel. Parsed feed data arrives as nested maps in which each element
 * name maps to a list of child maps, with text under "__text__" and attributes under "__attrs__".
 * updateDisplayUnitsForRange loads the feed from the data URL, then posts to the main thread the
 * channel update, the new item list and the caller's handler. Index-based lookups then read
 * mItems. Units are cached under identifiers hashed from guid or link, so repeat lookups return
 * the same object.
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

public class RssJukeboxView extends JukeboxObjectView {

	/**
	 * Raw item maps of the first channel, where list position is the display-unit index; created
	 * empty in initAttributes and later replaced only on the main thread.
	 */
	private ArrayList<Object> mItems;

	public RssJukeboxView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	public DisplayUnit getDisplayUnitAtIndex(int index) {
		// The index runs over mItems, whose size is what getNumberOfDisplayUnits reports.
		HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, index);
		return getDisplayUnitForItem(item);
	}

	@SuppressWarnings("unchecked")
	public DisplayUnit getDisplayUnitForChannel(HashMap<String, Object> channel) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		String identifier = getIdentifierForChannel(channel);

		// The cache is checked before any parsing, so a channel with the same link returns the
		// earlier unit even if its other fields changed.
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null)
			return displayUnit;

		dataDict.put("id", identifier);

		// Only the first map of the element's list is read; e.g. a title list whose first map
		// holds __text__ "News" gives title = "News".
		if (NSDictionary.getArrayForKey(channel, "title") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "title").get(0), "__text__");
			if (value != null) {
				dataDict.put("title", value);
			}
		}

		if (NSDictionary.getArrayForKey(channel, "link") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "link").get(0), "__text__");
			if (value != null) {
				dataDict.put("link", value);
			}
		}

		if (NSDictionary.getArrayForKey(channel, "description") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "description").get(0), "__text__");
			if (value != null) {
				dataDict.put("description", value);
			}
		}

		if (NSDictionary.getArrayForKey(channel, "copyright") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "copyright").get(0), "__text__");
			if (value != null) {
				dataDict.put("copyright", value);
			}
		}

		// The date text is stored as given under "published-at"; it is not parsed here.
		if (NSDictionary.getArrayForKey(channel, "pubDate") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "pubDate").get(0), "__text__");
			if (value != null) {
				dataDict.put("published-at", value);
			}
		}

		// The image element is itself a map of element lists, so its fields are read the same way
		// and stored under dotted keys.
		if (NSDictionary.getArrayForKey(channel, "image") != null) {
			HashMap<String, Object> imageDict = (HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "image").get(0);

			if (NSDictionary.getArrayForKey(imageDict, "url") != null) {
				String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(imageDict, "url").get(0), "__text__");
				if (value != null) {
					dataDict.put("image.url", value);
				}
			}

			if (NSDictionary.getArrayForKey(imageDict, "title") != null) {
				String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(imageDict, "title").get(0), "__text__");
				if (value != null) {
					dataDict.put("image.title", value);
				}
			}

			if (NSDictionary.getArrayForKey(imageDict, "link") != null) {
				String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(imageDict, "link").get(0), "__text__");
				if (value != null) {
					dataDict.put("image.link", value);
				}
			}
		}

		// The new unit is cached under its identifier, so later calls with the same link skip the
		// parsing above.
		displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
		cacheDisplayUnit(displayUnit);

		return displayUnit;
	}

	/**
	 * Same pattern as the channel builder, with item fields plus enclosure, guid and encoded
	 * content.
	 */
	@SuppressWarnings("unchecked")
	public DisplayUnit getDisplayUnitForItem(HashMap<String, Object> item) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();

		String identifier = getIdentifierForItem(item);

		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
		if (displayUnit != null)
			return displayUnit;

		dataDict.put("id", identifier);

		if (NSDictionary.getArrayForKey(item, "title") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "title").get(0), "__text__");
			if (value != null) {
				dataDict.put("title", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "description") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "description").get(0), "__text__");
			if (value != null) {
				dataDict.put("description", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "author") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "author").get(0), "__text__");
			if (value != null) {
				dataDict.put("author", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "category") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "category").get(0), "__text__");
			if (value != null) {
				dataDict.put("category", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "link") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
			if (value != null) {
				dataDict.put("link", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "comments") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "comments").get(0), "__text__");
			if (value != null) {
				dataDict.put("comments", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "enclosure") != null) {
			// Enclosure data comes from the first enclosure's attributes, not its text.
			HashMap<String, Object> enclosureDict = NSDictionary.getDictionaryForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "enclosure").get(0), "__attrs__");

			if (enclosureDict != null) {
				// Split the MIME type (e.g. "audio/mpeg") into type and subtype
				ArrayList<String> components = NSString.getComponentsSeparatedByString(NSDictionary.getStringForKey(enclosureDict, "type"), "/");
				// E.g. type "audio/mpeg" gives template and media.type "audio" and media.subtype
				// "mpeg"; a type that does not split into exactly two parts sets none of these
				// keys.
				if (components.size() == 2) {
					dataDict.put("template", components.get(0));
					dataDict.put("media.type", components.get(0));
					dataDict.put("media.subtype", components.get(1));
				}

				Uri url = NSDictionary.getURLForKey(enclosureDict, "url");

				// Without a URL attribute, neither "url" nor "filename" is set.
				if (url != null) {
					dataDict.put("url", NSURL.getAbsoluteString(url));
					dataDict.put("filename", getFilenameForURL(url));
				}

				// Every enclosure attribute is also copied under an "enclosure." prefix, so an
				// attribute named length becomes "enclosure.length".
				NSDictionary.addEntriesFromDictionaryWithPrefix(dataDict, enclosureDict, "enclosure.");
			}
		}

		if (NSDictionary.getArrayForKey(item, "guid") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "guid").get(0), "__text__");
			if (value != null) {
				dataDict.put("guid", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "pubDate") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "pubDate").get(0), "__text__");
			if (value != null) {
				dataDict.put("published-at", value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "content:encoded") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "content:encoded").get(0), "__text__");
			if (value != null) {
				// Use the source of the first <img> tag in the content as its image
				String contentImage = NSString.searchStringWithPattern(value, "<img [^>]+>", 0);
				String contentImageURL = null;
				if (contentImage != null) {
					// Group 1 is the src value without its quotes; e.g. <img src="a.jpg" alt="">
					// gives a.jpg. The full content is stored below even when no image is found.
					contentImageURL = NSString.searchStringWithPattern(contentImage, "src=['\"]?([^'\"]+)['\"]?", 1);
				}

				if (contentImageURL != null) {
					dataDict.put("content.image", contentImageURL);
				}
				dataDict.put("content.encoded", value);
			}
		}

		displayUnit = new DisplayUnit(identifier, "showcase", "rss", dataDict);
		cacheDisplayUnit(displayUnit);

		return displayUnit;
	}

	@Override
	public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {

		// Units are built one per index in the range, in index order, through the same cached item
		// builder.
		IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {

			@Override
			public void run(int unit, BooleanPtr stop) {
				HashMap<String, Object> item = NSArray.getDictionaryAtIndex(mItems, unit);
				DisplayUnit displayUnit = getDisplayUnitForItem(item);
				displayUnits.add(displayUnit);
			}

		});

		return displayUnits;

	}

	@SuppressWarnings("unchecked")
	public String getIdentifierForChannel(HashMap<String, Object> channel) {

		// A channel is identified by its link; without one, the current time is hashed, so each
		// call can give a new identifier and miss the cache.
		if (NSDictionary.getArrayForKey(channel, "link") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(channel, "link").get(0), "__text__");
			if (value != null) {
				return NSString.md5String(value);
			}
		}

		return NSString.md5String(NSDate.getStringValue(new Date()));

	}

	@SuppressWarnings("unchecked")
	public String getIdentifierForItem(HashMap<String, Object> item) {

		// The guid is tried before the link, so two items that share a link but have different
		// guids get separate units.
		if (NSDictionary.getArrayForKey(item, "guid") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "guid").get(0), "__text__");
			if (value != null) {
				return NSString.md5String(value);
			}
		}

		if (NSDictionary.getArrayForKey(item, "link") != null) {
			String value = NSDictionary.getStringForKey((HashMap<String, Object>) NSDictionary.getArrayForKey(item, "link").get(0), "__text__");
			if (value != null) {
				return NSString.md5String(value);
			}
		}

		// Without a guid or link, the identifier hashes the current time with the item's content,
		// so items built at the same time differ; each call can give a new identifier and the
		// cached unit for the same item will not be found again.
		return NSString.md5String(NSDate.getStringValue(new Date()) + String.valueOf(item));

	}

	/**
	 * The "namespaces" property parameters are converted into a string map and passed to the
	 * loader on each load.
	 */
	public HashMap<String, String> getNamespaces() {
		HashMap<String, Object> namespacesDict = paramsForProperty("namespaces");
		return NSDictionary.toVariables(namespacesDict);
	}

	@Override
	public int getNumberOfDisplayUnits() {
		// Zero before the first successful load, since mItems starts empty.
		return mItems.size();
	}

	@Override
	public void initAttributes() {
		super.initAttributes();

		// Creating the list here lets the count and index methods work before any feed has loaded.
		mItems = new ArrayList<Object>();
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
	}

	@Override
	public void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {

		// The callback gets the parsed response, or null; the reload flag and namespaces are read
		// once, when the load starts.
		BKRssLoader.getSharedLoader().loadRssAtURL(getDataURL(), getNamespaces(), isReloadingData(), new RunBlock() {

			@Override
			@SuppressWarnings("unchecked")
			public void run(Object object) {
				ArrayList<Object> items = null;

				HashMap<String, Object> response = (HashMap<String, Object>) object;
				if (response != null) {
					HashMap<String, Object> rssObject = NSDictionary.getDictionaryForKey(response, "rss");
					ArrayList<Object> channels = null;

					if (rssObject != null)
						channels = NSDictionary.getArrayForKey(rssObject, "channel");
					// Only the first channel is used; any later channels are ignored.
					if (channels != null && channels.size() > 0) {
						final HashMap<String, Object> channel = NSArray.getDictionaryAtIndex(channels, 0);
						if (channel != null)
							items = NSDictionary.getArrayForKey(channel, "item");

						// Posted before the item update and the handler, so the channel's unit is
						// applied to subviews first.
						performBlockOnMainThread(new Runnable() {

							@Override
							public void run() {
								if (channel != null)
									updateSubviewsWithChannel(channel);
							}

						});

						// A missing or empty item list leaves the earlier mItems in place, so an
						// empty or failed load keeps the items already shown.
						if (items != null && items.size() > 0) {
							// The item list is replaced on the main thread, ahead of the handler
							// posted below.
							final ArrayList<Object> newItems = items;
							performBlockOnMainThread(new Runnable() {

								@Override
								public void run() {
									NSArray.setArray(mItems, newItems);
								}

							});
						}
					}
				}

				// The handler is posted on every path, including a null response or a feed with no
				// channel, and always receives null.
				performBlockOnMainThread(new Runnable() {

					@Override
					public void run() {
						handler.run(null);
					}

				});

				// Called directly in the load callback, not inside a posted block.
				didEndMoreCells();
			}

		});

	}

	@Override
	public void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
		// Merge the new data into the subview's current display unit, if any
		DisplayUnit oldDisplayUnit = subview.getDisplayUnit();
		// When the subview already has a unit, that object is kept and given the new data, so the
		// subview goes on holding the same unit instance.
		if (oldDisplayUnit != null) {
			oldDisplayUnit.prependDataDict(displayUnit.getDataDict());
			displayUnit = oldDisplayUnit;
		}
		// The subview is told it disappears before its unit is set and appears again after, so it
		// sees the change as a fresh display.
		subview.didDisappear();
		subview.setDisplayUnit(displayUnit, subview.getCatalog());
		subview.didAppear();
	}

	/**
	 * Called on the main thread from the load callback; configureControls runs even when no unit
	 * is built.
	 */
	public void updateSubviewsWithChannel(HashMap<String, Object> channel) {
		DisplayUnit displayUnit = getDisplayUnitForChannel(channel);
		if (displayUnit != null) {
			updateSubviewsWithDisplayUnit(displayUnit);
		}
		configureControls();
	}
}
