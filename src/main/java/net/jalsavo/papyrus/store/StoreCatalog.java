/*
 * Keeps one store catalog in memory and answers lookups for its entities (products, series, items,
 * memberships, points, events, apps, ads, notifications) and its display units (showcases,
 * collections, panes, banners, categories, subviews, subcatalogs, promos, purchases and readings).
 * loadCatalogData fills a map per kind from the PapyrusCatalog data dictionary and, when the data
 * says "uses-database" is "yes", opens a CatalogDAO. Many lookups try the map first and fall back
 * to the DAO, while others go to the DAO only. Display-unit lookups usually merge the unit's
 * referenced auxiliary data before returning it. Each map is guarded by its own monitor,
 * catalog-level reads and reloads by mCatalog's monitor, and the locked flag and resource loader
 * by the instance's monitor. Scripts reach the catalog through the nested Bridge, whose calls land
 * in the script* methods; those dispatch on a key string to the typed methods.
 */
package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusFontLoader;

/**
 * The script* methods at the end are the overrides required by StoreCatalogExportImpl; everything
 * else is called directly by Java code.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

	/**
	 * getSortKeyForSortType gives TITLE and AUTHOR their own dictionary keys, and sends RECOMMEND,
	 * RECENT and any other value to "id".
	 */
	public enum ShowcaseSortType
	{
		RECOMMEND, RECENT, TITLE, AUTHOR
	}

	/**
	 * getSortOrderForValue produces these from lowercase strings, and getComparatorForSortKey
	 * turns them into comparators; NOORDER compares the same way as ASCENDING.
	 */
	public enum ShowcaseSortOrder 
	{
		ASCENDING, DESCENDING, RANDOM, NOORDER
	}

	/**
	 * Source of the data dictionary, paths, identifier and version. Its monitor serialises reload,
	 * update, discard and reset, and the catalog-level getters also lock it so they do not read
	 * halfway through one of those.
	 */
	private PapyrusCatalog mCatalog;
	/**
	 * Starts as the constructor argument and is replaced by "default-store" when the data has one.
	 * It becomes the single store of a non-free product that lists no stores, and it is handed to
	 * the DAO when it opens.
	 */
	private String mDefaultStore;
	/**
	 * Assigned only when the data has "default-points", so a reload whose data lacks the key keeps
	 * the earlier value, and the field stays null if no load ever supplied one.
	 */
	private String mDefaultPoints;
	/**
	 * Same rule as mDefaultPoints, for the "default-layout" key.
	 */
	private String mDefaultLayout;
	/**
	 * Rewritten on every load: true only when "passcode-required" is exactly "yes".
	 */
	private boolean mPasscodeRequired;
	/**
	 * Rewritten on every load: true only when "login-required" is exactly "yes".
	 */
	private boolean mLoginRequired;
	/**
	 * Rewritten on every load: true only when "adult-only" is exactly "yes".
	 */
	private boolean mAdultOnly;
	/**
	 * Read from "needs-network" at load time. isNetworkRequired reads a different key,
	 * "network-required", on each call.
	 */
	private boolean mNeedsNetwork;
	/**
	 * Never touched by loading; it changes only through setNeedsToUpdate.
	 */
	private boolean mNeedsToUpdate;
	/**
	 * Decides whether loadCatalogData opens a DAO. Nearly every database fallback also tests it
	 * together with mCatalogDAO being non-null.
	 */
	private boolean mUsesDatabase;
	/**
	 * Product identifier to StoreProduct. Filled at load, grown by DAO hits in
	 * getProductForIdentifier and by setProduct; the other entity maps below follow the same
	 * pattern.
	 */
	private HashMap<String,StoreProduct> mProducts;
	private HashMap<String,StoreSeries> mSeries;
	private HashMap<String,StoreItem> mItems;
	private HashMap<String,StoreMembership> mMemberships;
	private HashMap<String,StorePoints> mPoints;
	private HashMap<String,StoreEvent> mEvents;
	private HashMap<String,StoreApp> mApps;
	private HashMap<String,StoreAd> mAds;
	private HashMap<String,StoreNotification> mNotifications;
	/**
	 * Subview identifier to its data dictionary. Display units built from it get type "subview"
	 * and owner "catalog".
	 */
	private HashMap<String,Object> mSubviews;
	/**
	 * Subcatalog identifier to its data dictionary. Display units built from it get type
	 * "subcatalog" and owner "catalog".
	 */
	private HashMap<String,Object> mSubcatalogs;
	/**
	 * Subcatalog name to a list of category dictionaries. Category data given as a plain array is
	 * stored under "__DEFAULT__", the name that getCategoryAtIndex and getNumberOfCategories use.
	 */
	private HashMap<String,Object> mCategories;
	/**
	 * Pane name to an ordered list of unit dictionaries; an index into this list is the index the
	 * pane getters take.
	 */
	private HashMap<String,Object> mPanes;
	/**
	 * Pane name to a map from category to a list. The lists hold the same dictionary objects as
	 * mPanes, so replacing a dictionary's contents in one shows in the other, while adding to or
	 * sorting a list affects only that list.
	 */
	private HashMap<String,Object> mCategorizedPanes;
	/**
	 * Banner name to an ordered list of unit dictionaries; the index getters and range getters
	 * read positions in this list.
	 */
	private HashMap<String,Object> mBanners;
	/**
	 * Banner name to category to list, holding the same dictionary objects as mBanners.
	 */
	private HashMap<String,Object> mCategorizedBanners;
	/**
	 * Showcase name to an ordered list of unit dictionaries. The sort-rule getters reorder these
	 * lists in place.
	 */
	private HashMap<String,Object> mShowcases;
	/**
	 * Showcase name to category to list, holding the same dictionary objects as mShowcases. Its
	 * lists are separate ArrayLists, so sorting one does not reorder mShowcases.
	 */
	private HashMap<String,Object> mCategorizedShowcases;
	/**
	 * Collection name to an ordered list of unit dictionaries. The sort-rule getters reorder these
	 * lists in place.
	 */
	private HashMap<String,Object> mCollections;
	/**
	 * Collection name to category to list, holding the same dictionary objects as mCollections.
	 */
	private HashMap<String,Object> mCategorizedCollections;
	/**
	 * Type key ("items", "memberships", "points", "series") to a map from entity identifier to
	 * purchase dictionary.
	 */
	private HashMap<String,Object> mPurchases;
	/**
	 * Type key to a map from entity identifier to promo dictionary, read by the
	 * getDisplayUnitForPromoOf* methods.
	 */
	private HashMap<String,Object> mPromos;
	/**
	 * Type key to a map from entity identifier to reading dictionary, read by
	 * getDisplayUnitForReadingOfItem and getDisplayUnitForReadingOfSeries.
	 */
	private HashMap<String,Object> mReadings;
	/**
	 * Type key ("items", "products", "series") to a map from entity identifier to extra data, read
	 * by the getDataDictForAuxiliaryOf* methods.
	 */
	private HashMap<String,Object> mAuxiliary;
	/**
	 * Display-unit identifier to DisplayUnit. Filled only by cacheDisplayUnit and read first by
	 * getDisplayUnitForIdentifier. It is cleared at each load and pruned by the remove, set and
	 * reset calls.
	 */
	private HashMap<String,Object> mDisplayUnitCache;
	/**
	 * Guarded by the instance monitor. lock, unlock and isLocked are the only code here that
	 * touches it.
	 */
	private boolean mLocked;
	/**
	 * Created on first call to getHistory and kept for the life of this object.
	 */
	private CatalogHistory mHistory;
	/**
	 * Guarded by the instance monitor. It is null until getResourceLoader makes one and again
	 * after resetResourceLoader.
	 */
	private StoreResourceLoader mResourceLoader;
	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private String mStoragePath;
	/**
	 * Non-null only between loadDatabase and unloadDatabase. Each database path tests it for null
	 * before use, so with no DAO those paths return null, 0 or false.
	 */
	private CatalogDAO mCatalogDAO;

	public StoreCatalog(String catalogName, String defaultStore)
	{
		// Builds the PapyrusCatalog from its name alone and delegates to the main constructor.
		this(new PapyrusCatalog(catalogName), defaultStore);
	}

	public StoreCatalog(String bundlePath, String dataPath, String assetPath, String catalogName, String defaultStore)
	{
		// Builds the PapyrusCatalog from explicit bundle, data and asset paths and delegates to
		// the main constructor.
		this(new PapyrusCatalog(bundlePath,dataPath,assetPath,catalogName), defaultStore);
	}

	/**
	 * Every map is created before loadCatalogData runs, because loading clears each map and locks
	 * on it; a null map would fail there. mDefaultStore is assigned first so that a
	 * "default-store" in the data can override the argument.
	 */
	public StoreCatalog(PapyrusCatalog catalog, String defaultStore)
	{
		super();
		mCatalog = catalog;
		mDefaultStore = defaultStore;

		mProducts = new HashMap<String,StoreProduct>();
		mSeries = new HashMap<String,StoreSeries>();
		mItems = new HashMap<String,StoreItem>();
		mMemberships = new HashMap<String,StoreMembership>();
		mPoints = new HashMap<String,StorePoints>();
		mEvents = new HashMap<String,StoreEvent>();
		mApps = new HashMap<String,StoreApp>();
		mAds = new HashMap<String,StoreAd>();
		mNotifications = new HashMap<String,StoreNotification>();
		mSubviews = new HashMap<String,Object>();
		mSubcatalogs = new HashMap<String,Object>();
		mCategories = new HashMap<String,Object>();
		mPanes = new HashMap<String,Object>();
		mCategorizedPanes = new HashMap<String,Object>();
		mBanners = new HashMap<String,Object>();
		mCategorizedBanners = new HashMap<String,Object>();
		mShowcases = new HashMap<String,Object>();
		mCategorizedShowcases = new HashMap<String,Object>();
		mCollections = new HashMap<String,Object>();
		mCategorizedCollections = new HashMap<String,Object>();
		mPurchases = new HashMap<String,Object>();
		mPromos = new HashMap<String,Object>();
		mReadings = new HashMap<String,Object>();
		mAuxiliary = new HashMap<String,Object>();
		mDisplayUnitCache = new HashMap<String,Object>();
		loadCatalogData();
	}

	/**
	 * The lookup takes the locks of getDisplayUnitForIdentifier's search in its order (showcases,
	 * banners, categories, panes, collections). A caller may hold only a lock that comes before
	 * all of them (a categorized map, subviews, subcatalogs, showcases); the banner, category, pane
	 * and collection lookups call this after releasing theirs.
	 */
	private void appendAuxiliaryForDisplayUnit(DisplayUnit displayUnit)
	{
		String auxIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(),"auxiliary","");
		DisplayUnit auxUnit;
		if (auxIdentifier != null)
			auxUnit = getDisplayUnitForIdentifier(auxIdentifier);
		else
			auxUnit = null;
		if (auxUnit != null)
		{
			String prefix = NSDictionary.getStringForKey(displayUnit.getDataDict(),"auxiliary-prefix","");
			HashMap auxData = NSDictionary.getDictionaryByRemovingObjectsForKeys(auxUnit.getDataDict(),
					NSArray.getArrayWithObjects(new String[]{"id"}));
			// Prefixes every auxiliary key as "<prefix>.<key>" when a prefix is given.
			if (prefix.length() > 0)
			{
				HashMap prefixedData = new HashMap();
				Iterator it = auxData.keySet().iterator();
				while(it.hasNext())
				{
					String auxKey = (String)it.next();
					prefixedData.put(String.format("%s.%s",prefix,auxKey),(String)auxData.get(auxKey));
				}
				auxData = prefixedData;
			}
			displayUnit.appendDataDict(auxData);
		}
	}

	/**
	 * Deletes the writable catalog.sqlite under the data path, if present. The auxiliary database
	 * is left alone. Callers then run loadCatalogData, whose loadDatabase copies a fresh catalog
	 * database into place.
	 */
	private void discardDatabase()
	{
		String dataPath = mCatalog.getDataPathWithName("catalog.sqlite");
		if(BKFileManager.fileExistsAtPath(dataPath))
			BKFileManager.removeItemAtPath(dataPath);
	}

	/**
	 * A null sortType also falls through to "id".
	 */
	public static String getSortKeyForSortType(ShowcaseSortType sortType)
	{
		String sortKey;
		if (sortType == ShowcaseSortType.TITLE)
		{
			sortKey = "title";
		}
		else if (sortType == ShowcaseSortType.AUTHOR)
		{
			sortKey = "author";
		}
		else
		{
			// RECOMMEND and RECENT have no key of their own and sort by identifier.
			sortKey = "id";
		}
		return sortKey;
	}

	/**
	 * NOORDER sorts the same as ASCENDING, and DESCENDING swaps the operands. RANDOM gives each
	 * entry one random key for the comparator's life. Null comes back only when sortOrder is null,
	 * since all four values are handled.
	 */
	public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String sortKey, ShowcaseSortOrder sortOrder)
	{
		Comparator<HashMap<String, Object>> comparator = null;
		if (sortOrder == ShowcaseSortOrder.ASCENDING || sortOrder == ShowcaseSortOrder.NOORDER)
		{
			comparator = new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
					return NSString.compare(NSDictionary.getStringForKey(o1,sortKey),NSDictionary.getStringForKey(o2,sortKey));
				}
			};
		}
		else if (sortOrder == ShowcaseSortOrder.DESCENDING)
		{
			comparator = new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
					return NSString.compare(NSDictionary.getStringForKey(o2,sortKey),NSDictionary.getStringForKey(o1,sortKey));
				}
			};
		}
		else
		{
			if (sortOrder == ShowcaseSortOrder.RANDOM)
			{
				comparator = new Comparator<HashMap<String, Object>>() {
					private final Random random = new Random();
					// IdentityHashMap keys by reference, so two entries with equal contents still
					// get separate random keys. The map keeps every entry it has seen for as long
					// as the comparator lives.
					private final IdentityHashMap<Object, Double> keys = new IdentityHashMap<Object, Double>();

					@Override
					public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
						// Each entry keeps the random key it is first given for the rest of the
						// sort, so the order is random but consistent.
						if (!keys.containsKey(o1)) keys.put(o1, random.nextDouble());
						if (!keys.containsKey(o2)) keys.put(o2, random.nextDouble());
						return Double.compare(keys.get(o1), keys.get(o2));
					}
				};
			}
		}
		return comparator;
	}

	/**
	 * Rebuilds all in-memory state from mCatalog's data dictionary in a fixed order. Scalar
	 * settings come first, then the database is closed and, if flagged, reopened. Next come the
	 * entity maps and the subview, subcatalog and category maps. The four display containers and
	 * their categorized maps follow, then the purchase, promo, reading and auxiliary maps, and the
	 * display-unit cache is cleared last. Callers that reload hold mCatalog's monitor around this.
	 */
	private void loadCatalogData()
	{
		String boolStr;

		// Loads default store.
        String defaultValue = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-store");
		// Only a present key replaces the field, so after a reload with the key removed the
		// earlier value stays.
		if (defaultValue != null)
			mDefaultStore = defaultValue;

		// Loads default points.
		defaultValue = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-points");
		if (defaultValue != null)
			mDefaultPoints = defaultValue;

		// Loads default layout.
		defaultValue = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-layout");
		if (defaultValue != null)
			mDefaultLayout = defaultValue;

		// Loads 'uses-database' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"uses-database");
		// Any value other than exactly "yes", a missing key included, leaves the flag false.
		if (boolStr != null && boolStr.equals("yes"))
			mUsesDatabase = true;
		else
			mUsesDatabase = false;

		// Unloads database, in any case.
		unloadDatabase();

		// Loads database.
		if (mUsesDatabase)
			loadDatabase();

		// Loads 'passcode-required' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"passcode-required");
		// Same "yes"-only rule as "uses-database"; these flags are set after the database step but
		// do not depend on it.
		if (boolStr != null && boolStr.equals("yes"))
			mPasscodeRequired = true;
		else
			mPasscodeRequired = false;
		
		// Loads 'login-required' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"login-required");
		if (boolStr != null && boolStr.equals("yes"))
			mLoginRequired = true;
		else
			mLoginRequired = false;

		// Loads 'adult-only' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"adult-only");
		if (boolStr != null && boolStr.equals("yes"))
			mAdultOnly = true;
		else
			mAdultOnly = false;

		// Loads 'needs-network' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"needs-network");
		if (boolStr != null && boolStr.equals("yes"))
			mNeedsNetwork = true;
		else
			mNeedsNetwork = false;

		// Loads series data.
        HashMap seriesData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"series");
		// Each map is cleared under its own lock and then refilled. A lookup that runs between the
		// clear and the refill sees an empty map and may fall through to the DAO, which was
		// reopened just above.
		synchronized(mSeries)
		{
			mSeries.clear();
		}
		// updateSeriesWithData puts one StoreSeries per key, replacing rather than merging.
		if (seriesData != null)
			updateSeriesWithData(seriesData);

		// Loads items data.
        HashMap itemsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"items");
		synchronized(mItems)
		{
			mItems.clear();
		}
		if (itemsData != null)
			updateItemsWithData(itemsData);

		// Loads products data.
        HashMap productsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"products");
		synchronized(mProducts)
		{
			mProducts.clear();
		}
		if (productsData != null)
			updateProductsWithData(productsData);

		// Loads memberships data.
        HashMap membershipsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"memberships");
		synchronized(mMemberships)
		{
			mMemberships.clear();
		}
		if (membershipsData != null)
			updateMembershipsWithData(membershipsData);

		// Loads points data.
		HashMap pointsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"points");
		synchronized(mPoints)
		{
			mPoints.clear();
		}
		if (pointsData != null)
			updatePointsWithData(pointsData);

		// Loads events data.
		HashMap eventsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"events");
		synchronized(mEvents)
		{
			mEvents.clear();
		}
		if (eventsData != null)
			updateEventsWithData(eventsData);

		// Loads apps data.
		HashMap appsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"apps");
		synchronized(mApps)
		{
			mApps.clear();
		}
		if (appsData != null)
			updateAppsWithData(appsData);

		// Loads ads data.
		HashMap adsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"ads");
		synchronized(mAds)
		{
			mAds.clear();
		}
		if (adsData != null)
			updateAdsWithData(adsData);

		// Loads notifications data.
		HashMap notiData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"notifications");
		synchronized(mNotifications)
		{
			mNotifications.clear();
		}
		if (notiData != null)
			updateNotificationsWithData(notiData);

		// Loads subviews data.
        HashMap subviewsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"subviews");
		synchronized(mSubviews)
		{
			mSubviews.clear();
		}
		if (subviewsData != null)
		{
			// putAll copies references only, so the subview dictionaries stay shared with the
			// catalog data.
			mSubviews.putAll(subviewsData);
		}

		// Loads subcatalogs data.
        HashMap subcatalogsData = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(),"subcatalogs");
		synchronized(mSubcatalogs)
		{
			mSubcatalogs.clear();
		}
		if (subcatalogsData != null)
		{
			synchronized(mSubcatalogs)
			{
				mSubcatalogs.putAll(subcatalogsData);
			}
		}

		// Loads categories data.
        Object categoriesData = NSDictionary.getObjectForKey(mCatalog.getDataDict(),"categories");
		// Categories may be an array or a dictionary, so the raw object is fetched and
		// updateCategoriesWithData picks the shape; any other type leaves mCategories empty.
		synchronized(mCategories)
		{
			mCategories.clear();
		}
		if (categoriesData != null)
			updateCategoriesWithData(categoriesData);

		// Loads panes & categorized panes data.
		HashMap panesData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"panes");
		synchronized(mPanes)
		{
		    mPanes.clear();
		}
		synchronized(mCategorizedPanes)
		{
			mCategorizedPanes.clear();
		}
		Iterator it = panesData.keySet().iterator();
		String key;
		while(it.hasNext())
		{
			key = (String)it.next();
			ArrayList paneWithKey = NSDictionary.getArrayForKey(panesData,key);
			// The list is copied into a new ArrayList so later appends, sorts and clears change
			// this catalog's list and not the one inside the data dictionary; the element
			// dictionaries are still shared.
			ArrayList paneObj = new ArrayList(paneWithKey);
			synchronized(mPanes)
			{
				mPanes.put(key,paneObj);
			}
			// This must follow the put, because updateCategoryForPanesOfName reads the list back
			// from mPanes. It files each dictionary under its categories and strips the
			// "categories" key from it.
			updateCategoryForPanesOfName(key);
		}

		// Loads banners & categorized banners data.
        HashMap bannersData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"banners");
		synchronized(mBanners)
		{
			mBanners.clear();
		}
		synchronized(mCategorizedBanners)
		{
			mCategorizedBanners.clear();
		}
		it = bannersData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			ArrayList bannerWithKey = NSDictionary.getArrayForKey(bannersData,key);
			// Same copy-then-categorize sequence as for panes, so banner lists can be edited
			// without touching the source data.
			ArrayList bannerObj = new ArrayList(bannerWithKey);
			synchronized(mBanners)
			{
				mBanners.put(key,bannerObj);
			}
			// After this call the banner dictionaries no longer carry "categories"; the category
			// membership lives only in mCategorizedBanners.
			updateCategoryForBannerOfName(key);
		}

		// Loads showcases & categorized showcases data.
        HashMap showcasesData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"showcases");
		synchronized(mShowcases)
		{
			mShowcases.clear();
		}
		synchronized(mCategorizedShowcases)
		{
			mCategorizedShowcases.clear();
		}
		it = showcasesData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			ArrayList showcaseWithKey = NSDictionary.getArrayForKey(showcasesData,key);
			// Copying matters here: the showcase sort-rule getters sort these lists in place.
			ArrayList showcaseObj = new ArrayList(showcaseWithKey);
			synchronized(mShowcases)
			{
				mShowcases.put(key,showcaseObj);
			}
			// Categorizing a name rebuilds buckets only from dictionaries that still carry
			// "categories"; here each dictionary is seen for the first time.
			updateCategoryForShowcaseOfName(key);
		}

		// Loads collections & categorized collections data.
		HashMap collectionsData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"collections");
		synchronized(mCollections)
		{
			mCollections.clear();
		}
		synchronized(mCategorizedCollections)
		{
			mCategorizedCollections.clear();
		}
		it = collectionsData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			ArrayList collectionWithKey = NSDictionary.getArrayForKey(collectionsData,key);
			// The collection sort-rule getters also sort this copy in place.
			ArrayList collectionObj = new ArrayList(collectionWithKey);
			synchronized(mCollections)
			{
				mCollections.put(key,collectionObj);
			}
			// After this the collection dictionaries no longer carry "categories"; membership
			// lives in mCategorizedCollections.
			updateCategoryForCollectionOfName(key);
		}

		// Loads purchase data.
		synchronized(mPurchases)
		{
			mPurchases.clear();
		}
        HashMap purchaseWithKey;
        HashMap purchaseData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"purchases");
		it = purchaseData.keySet().iterator();
		while(it.hasNext())
		{
		    key = (String)it.next();
		    purchaseWithKey = NSDictionary.getDictionaryForKey(purchaseData,key);
            // Each value under "purchases" has to be a dictionary, since the lookup result goes
            // straight into the HashMap copy constructor. The copy is of the outer map only, and
            // the update and reset methods later change this copy.
            HashMap purchaseObj = new HashMap(purchaseWithKey);
            synchronized(mPurchases)
            {
            	mPurchases.put(key,purchaseObj);
            }
		}

		// Loads promo data.
		synchronized(mPromos)
		{
			mPromos.clear();
		}
        HashMap promoWithKey;
        HashMap promoData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"promos");
		it = promoData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			promoWithKey = NSDictionary.getDictionaryForKey(promoData,key);
            // Same per-type shallow copy as for purchases; resetPromosForType and
            // updatePromosForTypeWithData change this copy.
            HashMap promoObj = new HashMap(promoWithKey);
            synchronized(mPromos)
            {
            	mPromos.put(key,promoObj);
            }
		}

		// Loads readings data.
		synchronized(mReadings)
		{
			mReadings.clear();
		}
        HashMap readingsWithKey;
        HashMap readingsData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"readings");
		it = readingsData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			readingsWithKey = NSDictionary.getDictionaryForKey(readingsData,key);
            // Same per-type shallow copy, keyed "items" or "series" by the reading getters.
            HashMap readingsObj = new HashMap(readingsWithKey);
            synchronized(mReadings)
            {
            	mReadings.put(key,readingsObj);
            }
		}

		// Loads auxiliary data.
		synchronized(mAuxiliary)
		{
			mAuxiliary.clear();
		}
		HashMap auxWithKey;
		HashMap auxData = NSDictionary.getSafeDictionaryForKey(mCatalog.getDataDict(),"auxiliary");
		it = auxData.keySet().iterator();
		while(it.hasNext())
		{
			key = (String)it.next();
			auxWithKey = NSDictionary.getDictionaryForKey(auxData,key);
            // Same per-type shallow copy; updateAuxiliaryForTypeWithData can only merge into types
            // that exist after this load.
            HashMap auxObj = new HashMap(auxWithKey);
            synchronized(mAuxiliary)
            {
            	mAuxiliary.put(key,auxObj);
            }
		}

		// Clear cache for each display unit.
		synchronized(mDisplayUnitCache)
		{
			// Cleared last, after every map is rebuilt, so no unit cached from the previous data
			// survives the reload.
			mDisplayUnitCache.clear();
		}
	}

	/**
	 * Settles where both database files live, copies missing files into place, and opens the DAO.
	 * The catalog database comes from the resource path, or from the data path when there is none.
	 * The auxiliary database always lives under the data path.
	 */
	private void loadDatabase()
	{
		String dbPath;
        String auxPath;
		dbPath = mCatalog.getResourcePathWithName("catalog.sqlite");
		auxPath = mCatalog.getDataPathWithName("auxiliary.sqlite");

		// sets database path.
		if(dbPath == null)
		{
			// With no bundled catalog database, the writable copy under the data path is used,
			// seeded from the packaged asset the first time.
			dbPath = mCatalog.getDataPathWithName("catalog.sqlite");
			if(!BKFileManager.fileExistsAtPath(dbPath))
			{
				BKAssetManager.copyItemAtPath("Papyrus/auxiliary.sqlite",dbPath);
			}
		}
		// A database inside the assets is copied to the data path before use.
		if(NSString.hasPrefix(dbPath,mCatalog.getAssetPath()))
		{
			// The asset path is kept so it can be copied into the data path on first use only;
			// later loads reuse the existing copy.
			String tmpPath = dbPath;
			dbPath = mCatalog.getDataPathWithName("catalog.sqlite");
			if(!BKFileManager.fileExistsAtPath(dbPath))
			{
				// A path without a leading slash is copied through the asset manager as an asset
				// name; an absolute path is copied as a plain file.
				if(!NSString.hasPrefix(tmpPath,"/"))
				{
					BKAssetManager.copyItemAtPath(tmpPath,dbPath);
				}
				else
				{
					BKFileManager.copyItemAtPath(tmpPath,dbPath);
				}
			}
		}
		// The auxiliary database is created once and then kept across loads, and discardDatabase
		// does not remove it.
		if(!BKFileManager.fileExistsAtPath(auxPath))
		{
			BKAssetManager.copyItemAtPath("Papyrus/auxiliary.sqlite",auxPath);
		}
		// Opens the catalog and auxiliary databases.
		mCatalogDAO = CatalogDAO.initWithResourcePath(dbPath,auxPath,mDefaultStore);
	}

	/**
	 * Drops cached units whose type and owner both match, for example every cached "banner" unit
	 * owned by "top". Units in other containers and non-cached maps are untouched.
	 */
	private void removeCachedDisplayUnitsOfType(String boxType, String boxName)
	{
		synchronized(mDisplayUnitCache)
		{
			// Identifiers are gathered first and removed after the loop, since removing from the
			// map while iterating its values would throw ConcurrentModificationException.
			ArrayList<String> keys = new ArrayList<String>();
            Iterator it = mDisplayUnitCache.values().iterator();
			while(it.hasNext())
			{
				DisplayUnit du = (DisplayUnit)it.next();
				if (du.getType().equals(boxType) && du.getOwner().equals(boxName))
					keys.add(du.getIdentifier());
			}
			NSDictionary.removeObjectsForKeys(mDisplayUnitCache,keys);
		}
	}

	/**
	 * Releasing and nulling the DAO makes every later database fallback skip until loadDatabase
	 * runs again.
	 */
	private void unloadDatabase()
	{
		if(mCatalogDAO != null)
		{
			mCatalogDAO.release();
			mCatalogDAO = null;
		}
	}

	/**
	 * Locates the unit by identifier, trying collections, then showcases, then panes, then
	 * banners, and applies the categories to the first hit only. Each lookup may hit the DAO. The
	 * category change itself happens only in the DAO.
	 */
	public void addCategoriesForIdentifier(ArrayList<String> categories, String identifier)
	{
		// Search in the collection first:
		DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier);
		if(displayUnit != null)
		{
			addCategoriesInCollectionsForDisplayUnit(categories,displayUnit);
			return;
		}
		// Search in the showcase second:
		displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
		if(displayUnit != null)
		{
			addCategoriesInShowcasesForDisplayUnit(categories,displayUnit);
			return;
		}
		// Search in the pane third:
		displayUnit = getDisplayUnitInPanesForIdentifier(identifier);
		if(displayUnit != null)
		{
			addCategoriesInPanesForDisplayUnit(categories,displayUnit);
			return;
		}
		// Search in the banner last:
		displayUnit = getDisplayUnitInBannersForIdentifier(identifier);
		if (displayUnit != null)
		{
			addCategoriesInBannersForDisplayUnit(categories,displayUnit);
		}
	}

	/**
	 * Applies the categories to every unit of the named banner. Without a database,
	 * addCategoriesInBannersForDisplayUnit does nothing, so the call only has an effect when a DAO
	 * is open.
	 */
	public void addCategoriesInBannerOfName(ArrayList<String> categories, String bannerName)
	{
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit displayUnit = (DisplayUnit)it.next();
			addCategoriesInBannersForDisplayUnit(categories,displayUnit);
		}
	}

	/**
	 * Same as addCategoriesInBannerOfName, limited to the units filed under one category of that
	 * banner.
	 */
	public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category)
	{
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName,category);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit displayUnit = (DisplayUnit)it.next();
			addCategoriesInBannersForDisplayUnit(categories,displayUnit);
		}
	}

	/**
	 * The DAO is read into a local once, so the null check and the call use the same object even
	 * if another thread unloads the database in between.
	 */
	public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
	{
		if(mUsesDatabase)
		{
			CatalogDAO catalogDAO = mCatalogDAO;
			if (catalogDAO != null)
			{
				catalogDAO.addCategoriesInBannersForDisplayUnit(categories,displayUnit);
			}
		}
	}

	/**
	 * Counts the collection and then fetches the whole range. For example, a collection of 5
	 * entries gives range (0, 5) and units at indices 0 to 4.
	 */
	public void addCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName)
	{
		int nrDisplayUnit = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		NSRange range = new NSRange(0L,nrDisplayUnit);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(range,collectionName);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit displayUnit = (DisplayUnit)it.next();
			addCategoriesInCollectionsForDisplayUnit(categories,displayUnit);
		}
	}
    
    public PapyrusCatalog getCatalog()
    {
        return mCatalog;
    }
    
    /**
     * Unlike discardCache, this does nothing while no loader exists and never creates one.
     */
    public void clearCaches()
    {
        synchronized (this)
        {
            if (mResourceLoader != null)
            {
                mResourceLoader.clearCaches();
            }
        }
    }
    
    public void discardCache()
    {
        // Uses the existing loader when there is one, otherwise goes through getResourceLoader(),
        // which makes it outside the instance lock (an update holds the catalog's lock while it
        // takes this one). clearCaches, by contrast, does nothing while mResourceLoader is null.
        StoreResourceLoader resourceLoader = getResourceLoader();

        synchronized (this)
        {
            resourceLoader.discardCaches();
        }        
    }
    
    /**
     * Drops the catalog's data, deletes the writable database copy and discards the loader, all
     * under mCatalog's lock. The maps are left as they are; reset runs the same steps and then
     * reloads.
     */
    public void discard()
    {
        synchronized (mCatalog)
        {
            mCatalog.discard();            
            discardDatabase();
            resetResourceLoader();
        }
    }
    
    // Catalog
    
    public String getAppID()
    {
        synchronized (mCatalog)
        {
            return mCatalog.getAppID();
        }
    }
    
    public String getAssetPath()
    {
        synchronized (mCatalog)
        {
            return mCatalog.getAssetPath();
        }        
    }
    
    /**
     * Read without locking; the value changes only inside loadCatalogData.
     */
    public String getDefaultStore()
    {
        return mDefaultStore;
    }
    
    public String getDefaultPoints()
    {
        return mDefaultPoints;
    }
    
    public String getDefaultLayout()
    {
        return mDefaultLayout;
    }
    
    /**
     * Builds a new unit on each call, with identifier "__AUTORUN__", type "catalog" and the
     * catalog identifier as owner. The unit is not cached and no auxiliary data is merged; null
     * when the data has no "autorun" dictionary.
     */
    public DisplayUnit getAutorun()
    {
        synchronized (mCatalog)
        {
            HashMap<String, Object> dataDict = NSDictionary.getDictionaryForKey(mCatalog.getDataDict(), "autorun");
            
            if (dataDict != null)
            {
                return new DisplayUnit("__AUTORUN__", "catalog", mCatalog.getIdentifier(), dataDict);
            }
            
            return null;
        }
    }
    
    public HashMap<String, Object> getDataDict()
    {
        synchronized (mCatalog)
        {
            return mCatalog.getDataDict();
        }
    }
    
    public String getDataPath()
    {
        synchronized (mCatalog)
        {
            return mCatalog.getDataPath();
        }
    }
    
    /**
     * Goes through getResourceLoader, so the first call may create the loader.
     */
    public String getDataPathWithName(String name)
    {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String root)
    {
        return getResourceLoader().getDataPathWithName(name, root);
    }
    
    /**
     * The "bgm" value is resolved as a resource of type "Audios"; null when the key is missing.
     */
    public Uri getBgmURL()
    {
        synchronized (mCatalog)
        {
            String bgm = NSDictionary.getStringForKey(mCatalog.getDataDict(), "bgm");
            
            if (bgm != null)
            {
                return mCatalog.getResourceURLWithName(bgm, "Audios");
            }
            
            return null;
        }
    }
    
    /**
     * A new list made under the lock, so callers can iterate without holding mApps. It holds only
     * what is in memory: loaded apps plus those earlier fetched from the DAO.
     */
    public ArrayList<StoreApp> getAppList()
    {
        synchronized (mApps)
        {
            return new ArrayList<StoreApp>(mApps.values());
        }
    }
    
    /**
     * Snapshot of the in-memory ads only; ads that sit only in the database are absent until
     * looked up once.
     */
    public ArrayList<StoreAd> getAdList()
    {
        synchronized (mAds)
        {
            return new ArrayList<StoreAd>(mAds.values());
        }
    }
    
    /**
     * Matches by identifier, not by object. Memory is checked first, then the DAO when a database
     * is in use.
     */
    public boolean containsItem (StoreItem item)
    {
        synchronized (mItems)
        {
            if (mItems.containsKey(item.getIdentifier()))
            {
                return true;
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            if (mCatalogDAO.containsItem(item))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Same identifier-based check as containsItem, for products.
     */
    public boolean containsProduct(StoreProduct product)
    {
        synchronized (mProducts)
        {
            if (mProducts.containsKey(product.getIdentifier()))
            {
                return true;
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            if (mCatalogDAO.containsProduct(product))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A DAO hit is stored in mApps so the next lookup is served from memory. If two callers miss
     * at once, both query the DAO and the later put wins.
     */
    public StoreApp getAppForIdentifier(String identifier)
    {
        synchronized (mApps)
        {
            StoreApp app = mApps.get(identifier);
            
            if (app != null)
            {
                return app;
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            StoreApp app = mCatalogDAO.getAppForIdentifier(identifier);
            
            if (app != null)
            {
                synchronized (mApps)
                {
                    mApps.put(identifier, app);
                }
                
                return app;
            }
        }        
        
        return null;
    }
    
    /**
     * Same memory-then-DAO lookup as getAppForIdentifier, with DAO hits stored in mAds.
     */
    public StoreAd getAdForIdentifier(String identifier)
    {
        synchronized (mAds)
        {
            StoreAd ad = mAds.get(identifier);
            
            if (ad != null)
            {
                return ad;
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            StoreAd ad = mCatalogDAO.getAdForIdentifier(identifier);
            
            if (ad != null)
            {
                synchronized (mAds)
                {
                    mAds.put(identifier, ad);
                }
                
                return ad;
            }            
        }
        
        return null;
    }
    
    /**
     * Keyed by identifier alone, so two units with the same identifier in different containers
     * overwrite each other here.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit)
    {
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);            
        }
    }
    
    /**
     * Returns only what cacheDisplayUnit stored; no auxiliary data is added and no other map is
     * searched.
     */
    public DisplayUnit getCachedDisplayUnitForIdentifier(String identifier)
    {
        synchronized (mDisplayUnitCache)
        {
            return (DisplayUnit)mDisplayUnitCache.get(identifier);
        }
    }
    
    /* Category Data */

    public DisplayUnit getCategoryAtIndex(int idx)
    {
        // Array-form category data lives under "__DEFAULT__", so this reads the categories loaded
        // without subcatalog names.
        return getCategoryAtIndexInSubcatalog(idx, "__DEFAULT__");
    }
    
    /**
     * Builds a new category unit from the list position, with the subcatalog name as owner. The
     * bounds check guards only the upper end. When the subcatalog is missing or idx is past the
     * end (idx 3 in a list of 3, say), the DAO is asked. Auxiliary data is merged after the map
     * lock is released.
     */
    public DisplayUnit getCategoryAtIndexInSubcatalog(int idx, String subcatalogName)
    {
        DisplayUnit unitInMemory = null;
        synchronized (mCategories)
        {
            ArrayList<Object> categoryArray = (ArrayList<Object>)mCategories.get(subcatalogName);
            
            if (categoryArray != null && idx < categoryArray.size())
            {
                HashMap<String, Object> categoryDict = (HashMap<String, Object>)categoryArray.get(idx);
                String identifier = NSDictionary.getStringForKey(categoryDict, "id");
                unitInMemory = new DisplayUnit(identifier, "category", subcatalogName, categoryDict);
            }
        }
        if (unitInMemory != null)
        {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(idx, subcatalogName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        
        return null;        
    }
    
    /**
     * Searches the "__DEFAULT__" subcatalog by "id".
     */
    public DisplayUnit getCategoryForIdentifier(String categoryName)
    {
        return getCategoryForIdentifierInSubcatalog(categoryName, "__DEFAULT__");
    }
    
    /**
     * Linear scan for the first dictionary whose "id" equals categoryName; categoryName is the
     * receiver of equals, so it must be non-null. The DAO is tried only when memory has no match.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryName, String subcatalogName)
    {
        DisplayUnit unitInMemory = null;
        synchronized (mCategories)
        {
            ArrayList<Object> categoryArray = (ArrayList<Object>)mCategories.get(subcatalogName);
            
            if (categoryArray != null)
            {
                for (Iterator iterator=categoryArray.iterator(); iterator.hasNext();)
                {
                    HashMap<String, Object> categoryDict = (HashMap<String, Object>)iterator.next();
                    String identifier = NSDictionary.getStringForKey(categoryDict, "id");
                    
                    if (categoryName.equals(identifier))
                    {
                        unitInMemory = new DisplayUnit(categoryName, "category", subcatalogName, categoryDict);
                        break;
                    }                    
                }            
            }
        }   
        if (unitInMemory != null)
        {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
    
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(categoryName, subcatalogName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);                                
                return displayUnit;
            }            
        }
        
        return null;        
    }


    /* Collection Data */

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int idx, String collectionName)
    {
        // Reads position idx of the named collection as it is ordered now; a prior sort-rule call
        // may have reordered it. Falls back to the DAO when the name is missing or idx is past the
        // end.
        DisplayUnit unitInMemory = null;
        synchronized (mCollections)
        {
            ArrayList<Object> collectionArray = (ArrayList<Object>)mCollections.get(collectionName);
            
            if (collectionArray != null && idx < collectionArray.size())
            {
                HashMap<String, Object> collectionDict = (HashMap<String, Object>)collectionArray.get(idx);
                String identifier = NSDictionary.getStringForKey(collectionDict, "id");
                unitInMemory = new DisplayUnit(identifier, "collection", collectionName, collectionDict);
            }
        }
        if (unitInMemory != null)
        {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(idx, collectionName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);                                
                return displayUnit;
            }             
        }
        
        return null;
    }    
    
    /**
     * DAO-only: the category filter has no in-memory path here, so without a database this returns
     * null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int idx, String collectionName, String categoryName)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(idx, collectionName, categoryName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);                                                
                return displayUnit;
            }             
        }
        
        return null;        
    }
    
    /**
     * DAO-only, with a list of categories. Unlike its neighbours, the result is returned without
     * auxiliary data merged.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int idx, String collectionName, ArrayList<String> categories)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(idx, collectionName, categories);
        
            if (displayUnit != null)
            {
                return displayUnit;
            }
        }
        
        return null;
    }
    
    /**
     * DAO-only, with categories and a sort rule; the result is returned without auxiliary data
     * merged.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int idx, String collectionName,
                                                                                        ArrayList<String> categories, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(idx, collectionName, categories, sortRule);
            
            if (displayUnit != null)
            {
                return displayUnit;
            }             
        }
        
        return null;        
    }
    
    /* Banner Data */
    
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int idx, String bannerName)
    {
        // Same memory-then-DAO pattern as the collection index getter; the banner name becomes the
        // unit's owner and auxiliary data is merged after the lock is released.
        DisplayUnit unitInMemory = null;
        synchronized (mBanners)
        {
            ArrayList<Object> bannerArray = (ArrayList<Object>)mBanners.get(bannerName);
            
            if (bannerArray != null && idx < bannerArray.size())
            {
                HashMap<String, Object> bannerDict = (HashMap<String, Object>)bannerArray.get(idx);
                String identifier = NSDictionary.getStringForKey(bannerDict, "id");
                unitInMemory = new DisplayUnit(identifier, "banner", bannerName, bannerDict);
            }
        }
        if (unitInMemory != null)
        {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(idx, bannerName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }                
        }
        
        return null;
    }
    
    /**
     * Looks up the banner's category buckets, then position idx in the bucket for categoryName.
     * Auxiliary data is merged while mCategorizedBanners is still held.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int idx, String bannerName, String categoryName)
    {
        synchronized (mCategorizedBanners)
        {
            HashMap<String, Object> buckets = (HashMap<String, Object>)mCategorizedBanners.get(bannerName);
            
            if (buckets != null)
            {
                ArrayList<Object> displayUnitArray = (ArrayList<Object>)buckets.get(categoryName);
            
                if (displayUnitArray != null && idx < displayUnitArray.size())
                {
                    HashMap<String, Object> displayUnitDict = (HashMap<String, Object>)displayUnitArray.get(idx);
                    String identifier = NSDictionary.getStringForKey(displayUnitDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, displayUnitDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);                    
                    return displayUnit;
                }
            }
        }  
            
        if (mUsesDatabase && mCatalogDAO != null)
        {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(idx, bannerName, categoryName);
            
            if (displayUnit != null)
            {
                appendAuxiliaryForDisplayUnit(displayUnit);                
                return displayUnit;
            }                
        }
        
        return null;        
    }
    
    /**
     * Counts the category bucket, then fetches it whole; a bucket of 4 gives range (0, 4). The
     * categories are applied per unit through the DAO.
     */
    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
        NSRange range = new NSRange(0, numberOfDisplayUnits);        
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, categoryName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }        
    }

    /* Auxiliary */

    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item)
    {
        // Reads the "items" auxiliary map by the item's identifier and returns the stored
        // dictionary; the DAO is asked when memory has none.
        synchronized (mAuxiliary)
        {
            HashMap<String, Object> itemsInAuxiliary = NSDictionary.getDictionaryForKey(mAuxiliary, "items");
            
            if (itemsInAuxiliary != null)
            {
                HashMap<String, Object> dataDict = NSDictionary.getDictionaryForKey(itemsInAuxiliary, item.getIdentifier());
                
                if (dataDict != null)
                {
                    return dataDict;
                }
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfItem(item);
            
            if (dataDict != null)
            {
                return dataDict;
            }            
        }
        
        return null;
    }
    
    /**
     * Same lookup under the "products" auxiliary map.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product)
    {
        synchronized (mAuxiliary)
        {
            HashMap<String, Object> productsInAuxiliary = NSDictionary.getDictionaryForKey(mAuxiliary, "products");
            
            if (productsInAuxiliary != null)
            {
                HashMap<String, Object> dataDict = NSDictionary.getDictionaryForKey(productsInAuxiliary, product.getIdentifier());
                
                if (dataDict != null)
                {
                    return dataDict;
                }
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfProduct(product);
            
            if (dataDict != null)
            {
                return dataDict;
            }            
        }
        
        return null;
    }
    
    /**
     * Same lookup under the "series" auxiliary map.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series)
    {
        synchronized (mAuxiliary)
        {
            HashMap<String, Object> seriesInAuxiliary = NSDictionary.getDictionaryForKey(mAuxiliary, "series");
            
            if (seriesInAuxiliary != null)
            {
                HashMap<String, Object> dataDict = NSDictionary.getDictionaryForKey(seriesInAuxiliary, series.getIdentifier());
                
                if (dataDict != null)
                {
                    return dataDict;
                }
            }
        }
        
        if (mUsesDatabase && mCatalogDAO != null)
        {
            HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfSeries(series);
            
            if (dataDict != null)
            {
                return dataDict;
            }            
        }
        
        return null;        
    }
    
    // Category Counters
    
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        // DAO-only. Without a database this returns null rather than an empty list, so callers
        // must handle null.
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
        }
        
        return null;
    }
    
    /**
     * DAO-only; null without a database.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    /**
     * DAO-only; null without a database. scriptCategoriesForKey uses it for the "showcase" and
     * "collection" keys.
     */
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    /**
     * DAO-only; null without a database.
     */
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    /**
     * A no-op without a database; category assignments are stored only through the DAO.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }
    
    /**
     * Applies the categories to each unit of the named pane, one DAO call per unit.
     */
    public void addCategoriesInPanesOfName(ArrayList<String> categories, String paneName)
    {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Same as addCategoriesInPanesOfName, limited to one category bucket of the pane.
     */
    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName)
    {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }        
    }
    
    /**
     * A no-op without a database.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Counts the showcase, then fetches that full range and applies the categories unit by unit.
     */
    public void addCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName)
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        NSRange range = new NSRange(0, numberOfDisplayUnits);        
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Same as addCategoriesInShowcaseOfName, over one category bucket.
     */
    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String categoryName)
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryName);
        NSRange range = new NSRange(0, numberOfDisplayUnits);        
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, categoryName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }
    
    /**
     * A no-op without a database.
     */
    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    /* Util */

    public ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> displayUnits)
    {
        // Keeps the input order. Each element is the unit's data dictionary, which includes any
        // auxiliary data merged into it. The script value methods use this to hand plain
        // dictionaries back.
        ArrayList<Object> dataArray = new ArrayList<Object>(displayUnits.size());
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            dataArray.add(displayUnit.getDataDict());
        }
        
        return dataArray;
    }

    /**
     * The outer categorized-collection map is looked up with categoryName and the inner one with
     * collectionName, and the unit's owner is categoryName. Auxiliary data is merged while
     * mCategorizedCollections is held. A miss falls through to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String categoryName, String collectionName) {
        HashMap collection;
        ArrayList list;
        synchronized (mCategorizedCollections) {
            collection = (HashMap)mCategorizedCollections.get(categoryName);
            if ( collection != null ) {
                list = (ArrayList)collection.get(collectionName);
                if (list != null && index < list.size()) {
                    Object obj = list.get(index);
                    String resourceName = "collection";
                    String identifier = NSDictionary.getStringForKey((HashMap)obj, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, resourceName, categoryName, (HashMap)obj);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, categoryName, collectionName);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: the purchase option is passed to the DAO as given; null without a database.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String categoryName, String collectionName, String purchaseOption) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, categoryName, collectionName, purchaseOption);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, restricted to the allowed item identifiers and the purchase option; a hit gets
     * auxiliary data merged.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, categoryName, collectionName, purchaseOption, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, restricted to the allowed item identifiers with no purchase option.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, categoryName, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: purchase option, item identifier filter and sort rule are all applied by the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, categoryName, collectionName, purchaseOption, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: item identifier filter and sort rule, no purchase option.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, categoryName, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, restricted to the allowed series identifiers and the purchase option.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, categoryName, collectionName, purchaseOption, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, restricted to the allowed series identifiers.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, categoryName, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: purchase option, series filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, purchaseOption, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: series filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: purchase option and sort rule, with no in-memory path.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, categoryName, collectionName, purchaseOption, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Sorts the stored category bucket in place before picking the index, so the new order
     * persists for later unsorted reads of that bucket. Because a fresh comparator is made per
     * call, a RANDOM rule reshuffles on every call. The DAO is asked when the bucket is missing or
     * the index is past the end.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String categoryName, String collectionName, CatalogSortRule sortRule) {
        HashMap collection;
        Comparator sortComparator;
        ArrayList list;
        synchronized (mCategorizedCollections) {
            collection = (HashMap)mCategorizedCollections.get(categoryName);
            if ( collection != null ) {
                sortComparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                list = (ArrayList)collection.get(collectionName);
                if ( list != null && list.size() > 0 ) Collections.sort(list, sortComparator);
                if (list != null && index < list.size()) {
                    Object obj = list.get(index);
                    String resourceName = "collection";
                    String identifier = NSDictionary.getStringForKey((HashMap)obj, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, resourceName, categoryName, (HashMap)obj);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, categoryName, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, with category, collection and an item identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, categoryName, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, with an item identifier filter and no category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, item filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, categoryName, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: item filter and sort rule, no category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, with category, collection and a series identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, categoryName, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only, with a series identifier filter and no category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, series filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: series filter and sort rule, no category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only despite the sort rule; the in-memory sorted path exists only in the overload
     * without a category.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String categoryName, String collectionName, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, categoryName, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Sorts the named collection list in mCollections in place, then reads the index. For example,
     * titles B, A, C with rule ("title", DESCENDING) become C, B, A; index 0 returns C, and the
     * list keeps that order for later reads. Auxiliary data is merged after the lock is released.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        HashMap collection;
        Comparator sortComparator;
        ArrayList displayUnitIds;
        DisplayUnit unitInMemory = null;
        synchronized (mCollections) {
            collection = mCollections;
            sortComparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            displayUnitIds = (ArrayList)collection.get(collectionName);
            if ( displayUnitIds != null && displayUnitIds.size() > 0 ) Collections.sort(displayUnitIds, sortComparator);
            if (displayUnitIds != null && index < displayUnitIds.size()) {
                HashMap unit = (HashMap)displayUnitIds.get(index);
                String resourceName = "collection";
                String identifier = NSDictionary.getStringForKey(unit, "id");
                unitInMemory = new DisplayUnit(identifier, resourceName, collectionName, unit);
            }
        }
        if (unitInMemory != null) {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * The unit type is "panes", the same string removeDisplayUnitsInPanesOfName uses to prune the
     * cache.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String nameKey) {
        DisplayUnit unitInMemory = null;
        synchronized (mPanes) {
            ArrayList<HashMap> panes = (ArrayList<HashMap>)mPanes.get(nameKey);
            if (panes != null && index < panes.size()) {
                HashMap pane = panes.get(index);
                String identifier = NSDictionary.getStringForKey(pane, "id");
                unitInMemory = new DisplayUnit(identifier, "panes", nameKey, pane);
            }
        }
        // Auxiliary data is added on both the memory and database paths, so callers get the same
        // shape of unit from either source; on this path after the map lock is released.
        if (unitInMemory != null) {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, nameKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Reads the pane's category bucket; auxiliary data is merged while mCategorizedPanes is held.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String nameKey, String categoryKey) {
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedPanes.get(nameKey);
            if (categorized != null) {
                ArrayList<HashMap> panes = (ArrayList<HashMap>)categorized.get(categoryKey);
                if (panes != null && index < panes.size()) {
                    HashMap pane = panes.get(index);
                    String identifier = NSDictionary.getStringForKey(pane, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", nameKey, pane);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Reads the showcase in its current order, which an earlier sort-rule call may have changed.
     * Auxiliary data is merged while mShowcases is held.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String nameKey) {
        synchronized (mShowcases) {
            ArrayList<HashMap> showcase = (ArrayList<HashMap>)mShowcases.get(nameKey);
            if (showcase != null && index < showcase.size()) {
                HashMap item = showcase.get(index);
                String identifier = NSDictionary.getStringForKey(item, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, nameKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only overload with a category key; memory is not consulted.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String nameKey, String categoryKey) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Reads the showcase's category bucket by index; a miss goes to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String nameKey, String categoryKey) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedShowcases.get(nameKey);
            if (categorized != null) {
                ArrayList<HashMap> showcase = (ArrayList<HashMap>)categorized.get(categoryKey);
                if (showcase != null && index < showcase.size()) {
                    HashMap item = showcase.get(index);
                    String identifier = NSDictionary.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: a subcategory narrows the category, which the in-memory buckets do not support.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String nameKey, String categoryKey, String subcategoryKey) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, nameKey, categoryKey, subcategoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category plus an item identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, nameKey, categoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory and item identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, nameKey, categoryKey, subcategoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, item filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, nameKey, categoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory, item filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, nameKey, categoryKey, subcategoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category plus a series identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, nameKey, categoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory and series filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, nameKey, categoryKey, subcategoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, series filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, nameKey, categoryKey, seriesIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory, series filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, nameKey, categoryKey, subcategoryKey, seriesIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: subcategory and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, nameKey, categoryKey, subcategoryKey, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String nameKey, String categoryKey, CatalogSortRule sortRule) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedShowcases.get(nameKey);
            if (categorized != null) {
                // The bucket is its own ArrayList, so sorting it leaves the uncategorized
                // mShowcases list in its previous order.
                Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap> showcase = (ArrayList<HashMap>)categorized.get(categoryKey);
                // The cached list is sorted in place before the lookup.
                if (showcase != null && showcase.size() > 0 && comparator != null)
                    Collections.sort(showcase, comparator);
                if (showcase != null && index < showcase.size()) {
                    HashMap item = showcase.get(index);
                    String identifier = NSDictionary.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, nameKey, categoryKey, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category and item identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, nameKey, categoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: item identifier filter without a category.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String nameKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, nameKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, item filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, nameKey, categoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: item filter and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String nameKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, nameKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: category and series identifier filter.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, nameKey, categoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * DAO-only: series identifier filter without a category.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String nameKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, nameKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }


    /**
     * DAO-only: the third argument and the identifier list go to the DAO as given, and a hit gets
     * auxiliary data merged.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index_, String name_, String seriesIdentifier_, ArrayList<String> identifiers_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index_, name_, seriesIdentifier_, identifiers_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * DAO-only: identifier list and sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index_, String name_, ArrayList<String> identifiers_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index_, name_, identifiers_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * DAO-only: the extra name argument and sort rule are passed straight to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index_, String name_, String newName_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index_, name_, newName_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index_, String name_, CatalogSortRule sortRule_) {
        // The whole sort, pick and auxiliary merge run under mShowcases, so no other showcase
        // reader sees the list halfway through sorting.
        synchronized (mShowcases) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule_.sortKey, sortRule_.sortOrder);

            //  the in-memory showcase list is sorted in place before picking the entry at the index
            ArrayList<HashMap<String, Object>> displayUnitList = (ArrayList<HashMap<String, Object>>) mShowcases.get(name_);
            if (displayUnitList != null && displayUnitList.size() > 0 && comparator != null) {
                Collections.sort(displayUnitList, comparator);
            }

            if (displayUnitList != null) {
                if (index_ < displayUnitList.size()) {
                    HashMap<String, Object> displayUnitInfo = displayUnitList.get(index_);
                    DisplayUnit result = new DisplayUnit(NSDictionary.getStringForKey(displayUnitInfo, "id"), "showcase", name_, displayUnitInfo);
                    this.appendAuxiliaryForDisplayUnit(result);
                    return result;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index_, name_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Equivalent to calling the two-argument form with ignoresCache false, so a cached unit wins.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String identifier_) {
        return this.getDisplayUnitForIdentifier(identifier_, false);
    }

    /**
     * Returns the cached unit unless told to skip the cache, then tries showcases, banners,
     * categories, panes and collections, each memory then DAO. The first non-null result wins and
     * is not put into the cache. Subviews, subcatalogs, purchases and readings are not searched
     * either.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String identifier_, boolean ignoresCache_) {
        DisplayUnit result = null;

        if (!ignoresCache_) {
            result = this.getCachedDisplayUnitForIdentifier(identifier_);
        }

        if (result == null)
            result = this.getDisplayUnitInShowcasesForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInBannersForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInCategoriesForIdentifier(identifier_);
        //  mPromos is not searched
        if (result == null)
            result = this.getDisplayUnitInPanesForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInCollectionsForIdentifier(identifier_);

        return result;
    }

    /**
     * DAO-only: the in-memory banner lists are not searched by identifier here.
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * DAO-only lookup within one named collection.
     */
    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * DAO-only lookup within one named pane.
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * DAO-only lookup within one named showcase.
     */
    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Matches on each dictionary's "item" value, not "id", and returns the first match in HashMap
     * order across showcases. The unit takes the item's identifier and gets no auxiliary data.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item_) {
        synchronized (mShowcases) {
            for (String name : mShowcases.keySet()) {
                ArrayList<HashMap<String, Object>> displayUnitList = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
                for (HashMap<String, Object> displayUnitInfo : displayUnitList) {
                    String identifier = NSDictionary.getStringForKey(displayUnitInfo, "item");
                    if (identifier != null && identifier.equals(item_.getIdentifier())) {
                        return new DisplayUnit(identifier, "showcase", name, displayUnitInfo);
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Looks under the "items" promo map by item identifier. The unit gets the item identifier,
     * type "promo" and owner "items", without auxiliary data.
     */
    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "promo", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same promo lookup under "memberships", keyed by the membership identifier.
     */
    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("memberships");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, membership_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(membership_.getIdentifier(), "promo", "memberships", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same promo lookup under "points".
     */
    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("points");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, points_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(points_.getIdentifier(), "promo", "points", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfPoints(points_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same promo lookup under "series".
     */
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "promo", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Looks under the "items" purchase map; the unit gets type "purchase" and owner "items",
     * without auxiliary data.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "purchase", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same purchase lookup under "memberships".
     */
    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("memberships");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, membership_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(membership_.getIdentifier(), "purchase", "memberships", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same purchase lookup under "points".
     */
    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("points");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, points_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(points_.getIdentifier(), "purchase", "points", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same purchase lookup under "series".
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "purchase", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Looks under the "items" reading map; the unit gets type "reading" and owner "items", without
     * auxiliary data.
     */
    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item_) {
        synchronized (mReadings) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mReadings.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "reading", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForReadingOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same reading lookup under "series".
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series_) {
        synchronized (mReadings) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mReadings.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "reading", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForReadingOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Memory first, then the DAO's current lookup, then its deprecated one; any hit gets auxiliary
     * data merged.
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier_) {
        synchronized (mSubviews) {
            HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(mSubviews, identifier_);
            if (displayUnitInfo != null) {
                DisplayUnit result = new DisplayUnit(identifier_, "subview", "catalog", displayUnitInfo);
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForSubView(identifier_);
            //  fall back to the deprecated lookup
            if (result == null) {
                result = mCatalogDAO.getDisplayUnitForSubView_DEPRECATED(identifier_);
            }
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * The unit's owner is always "catalog"; auxiliary data is merged on both paths.
     */
    public DisplayUnit getDisplayUnitForSubcatalog(String identifier_) {
        synchronized (mSubcatalogs) {
            HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(mSubcatalogs, identifier_);
            if (displayUnitInfo != null) {
                DisplayUnit result = new DisplayUnit(identifier_, "subcatalog", "catalog", displayUnitInfo);
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForSubcatalog(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * The labeled break leaves both loops at the first match. Maps iterate in no fixed order, so
     * an id present in two banners returns whichever banner comes up first.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier_) {
        DisplayUnit unitInMemory = null;
        synchronized (mBanners) {
            search:
            for (String name : mBanners.keySet()) {
                ArrayList<HashMap<String, Object>> dictionaryInfoArray = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
                for (HashMap<String, Object> dictionaryInfo : dictionaryInfoArray) {
                    String identifier = NSDictionary.getStringForKey(dictionaryInfo, "id");
                    if (identifier_.equals(identifier)) {
                        unitInMemory = new DisplayUnit(identifier_, "banner", name, dictionaryInfo);
                        break search;
                    }
                }
            }
        }
        if (unitInMemory != null) {
            this.appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Scans every subcatalog's category list; the unit's owner is the subcatalog name.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier_) {
        DisplayUnit unitInMemory = null;
        synchronized (mCategories) {
            search:
            for (String name : mCategories.keySet()) {
                ArrayList<HashMap<String, Object>> dictionaryInfoArray = (ArrayList<HashMap<String, Object>>) mCategories.get(name);
                for (HashMap<String, Object> dictionaryInfo : dictionaryInfoArray) {
                    String identifier = NSDictionary.getStringForKey(dictionaryInfo, "id");
                    if (identifier_.equals(identifier)) {
                        unitInMemory = new DisplayUnit(identifier, "category", name, dictionaryInfo);
                        break search;
                    }
                }
            }
        }
        if (unitInMemory != null) {
            this.appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * A unit found in memory is built under mCollections but gets its auxiliary data only after
     * that lock is released.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        DisplayUnit unitInMemory = null;
        // 在内存中搜索
        synchronized (mCollections) {
            search:
            for (String key : mCollections.keySet()) {
                ArrayList<Object> categorizedItems = (ArrayList<Object>) mCollections.get(key);
                for (Object item : categorizedItems) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        unitInMemory = new DisplayUnit(identifier, "collection", key, itemDict);
                        break search;
                    }
                }
            }
        }
        if (unitInMemory != null) {
            appendAuxiliaryForDisplayUnit(unitInMemory);
            return unitInMemory;
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && this.mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Neither path merges auxiliary data, so pane units reached through
     * getDisplayUnitForIdentifier come back without it.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        // 在内存中搜索
        synchronized (mPanes) {
            for (String key : mPanes.keySet()) {
                ArrayList<Object> items = (ArrayList<Object>) mPanes.get(key);
                for (Object item : items) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        return new DisplayUnit(identifier, "panes", key, itemDict);
                    }
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
        }

        return null;
    }

    /**
     * Auxiliary data is merged while mShowcases is held.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        // 在内存中搜索
        synchronized (mShowcases) {
            for (String key : mShowcases.keySet()) {
                ArrayList<Object> items = (ArrayList<Object>) mShowcases.get(key);
                for (Object item : items) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", key, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        // 如果使用数据库，在内存中找不到即在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Clips the range to the list. With 10 entries, range (8, 5) gives max = min(13, 10) = 10 and
     * returns indices 8 and 9. A location at or past the end returns nothing from memory and goes
     * to the DAO, while a zero length inside the list returns an empty list, not null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String bannerName) {
        ArrayList<DisplayUnit> unitsInMemory = null;
        // 在内存中搜索
        synchronized (mBanners) {
            ArrayList<Object> items = (ArrayList<Object>) mBanners.get(bannerName);
            if (items != null && range.location < items.size()) {
                unitsInMemory = new ArrayList<DisplayUnit>();
                int max = Math.min((int) (range.location + range.length), items.size());
                for (int index = (int) range.location; index < max; index++) {
                    // 构造并保存DisplayUnit对象
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                    String identifier = NSDictionary.getStringForKey(itemDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner",
                            bannerName, itemDict);
                    unitsInMemory.add(displayUnit);
                }
            }
        }
        // The auxiliary step runs after the mBanners lock is released.
        if (unitsInMemory != null) {
            for (DisplayUnit displayUnit : unitsInMemory) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return unitsInMemory;
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Same clipping on the category bucket; auxiliary data is merged while mCategorizedBanners is
     * held.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String bannerName, String category) {
        // 在内存中搜索
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> organizedItems = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
            if (organizedItems != null) {
                ArrayList<Object> items = (ArrayList<Object>) organizedItems.get(category);
                if (items != null && range.location < items.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    int max = Math.min((int) (range.location + range.length), items.size());
                    for (int index = (int) range.location; index < max; index++) {
                        HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                        String identifier = NSDictionary.getStringForKey(itemDict, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner",
                                bannerName, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, bannerName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Same clipping as the banner range; units are built under mCollections and get auxiliary data
     * after it is released.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName) {
        ArrayList<DisplayUnit> unitsInMemory = null;
        // 在内存中搜索
        synchronized (mCollections) {
            ArrayList<Object> items = (ArrayList<Object>) mCollections.get(collectionName);
            if (items != null && range.location < items.size()) {
                unitsInMemory = new ArrayList<DisplayUnit>();
                int max = Math.min((int) (range.location + range.length), items.size());
                for (int index = (int) range.location; index < max; index++) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                    String identifier = NSDictionary.getStringForKey(itemDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "collection",
                            collectionName, itemDict);
                    unitsInMemory.add(displayUnit);
                }
            }
        }
        if (unitsInMemory != null) {
            for (DisplayUnit displayUnit : unitsInMemory) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return unitsInMemory;
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * DAO-only: the category narrows the range and memory is not consulted.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName, String category) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only, with a list of categories.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String collectionName, ArrayList<String> categories) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, collectionName, categories);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only, with a list of categories and a sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String collectionName, ArrayList<String> categories, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categories, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * The outer key is the collection name and the inner key the category, as in the categorized
     * count; the range is clipped to the bucket.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category) {
        // 在内存中搜索
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> organizedItems = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
            if (organizedItems != null) {
                ArrayList<Object> items = (ArrayList<Object>) organizedItems.get(category);
                if (items != null && range.location < items.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    int max = Math.min((int) (range.location + range.length), items.size());
                    for (int index = (int) range.location; index < max; index++) {
                        HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                        String identifier = NSDictionary.getStringForKey(itemDict, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "collection",
                                collectionName, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * DAO-only, with an extra item identifier.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category, String itemIdentifier) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category, itemIdentifier);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory and item identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> itemIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, category, subCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category and item identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String category, ArrayList<String> itemIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, category, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory, item filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> itemIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, category, subCategory, itemIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, item filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String category, ArrayList<String> itemIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, category, itemIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory and series filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> seriesIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, category, subCategory, seriesIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category and series filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, category, seriesIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, subcategory, series filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, category, subCategory, seriesIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: category, series filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, category, seriesIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    // Panes //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String categoryName) {
        // categoryName here is the key into mPanes. The range is clipped as in the banner range:
        // location 2 and length 10 on a list of 5 gives indices 2 to 4.
        ArrayList<DisplayUnit> result = null;
        synchronized (mPanes) {
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mPanes.get(categoryName);
            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "panes", categoryName, dict);
                    result.add(unit);
                }
            }
        }
        // The units get their auxiliary data, and the database path below runs, without holding
        // the lock.
        if (result != null) {
            for (DisplayUnit unit : result) {
                appendAuxiliaryForDisplayUnit(unit);
            }
            return result;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, categoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * categoryName picks the pane and subcategoryName the bucket; auxiliary data is merged while
     * mCategorizedPanes is held.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        synchronized (mCategorizedPanes) {
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedPanes.get(categoryName);
            if (dict != null) {
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        DisplayUnit unit = new DisplayUnit(identifier, "panes", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    // Showcases //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String categoryName) {
        // categoryName is the showcase name. The list is read in its current order, which a
        // sort-rule call may have changed.
        ArrayList<DisplayUnit> result = null;

        // Not categorized
        synchronized (mShowcases) {
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mShowcases.get(categoryName);
            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", categoryName, dict);
                    appendAuxiliaryForDisplayUnit(unit);
                    result.add(unit);
                }
                return result;
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, categoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only with a subcategory; null without a database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * categoryName picks the showcase and subcategoryName the bucket; the range is clipped to the
     * bucket.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        // Categorized
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedShowcases.get(categoryName);
            if (dict != null) {
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        DisplayUnit unit = new DisplayUnit(identifier, "showcase", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only, with a further detail category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String categoryName, String subcategoryName, String detailCategoryName) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, categoryName, subcategoryName, detailCategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: memory is not consulted, and null comes back without a database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String categoryName, String subcategoryName, String detailCategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range,
                    categoryName, subcategoryName, detailCategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    // Collections //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String categoryName, CatalogSortRule sortRule) {
        // Sorts the named collection in mCollections in place and then slices the range. The list
        // keeps the new order afterwards, and a RANDOM rule reshuffles it on each call.
        ArrayList<DisplayUnit> result = null;

        // Not categorized
        synchronized (mCollections) {
            Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mCollections.get(categoryName);
            if (dicts != null && dicts.size() > 0) {
                Collections.sort(dicts, comparator);
            }

            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", categoryName, dict);
                    result.add(unit);
                }
            }
        }
        if (result != null) {
            for (DisplayUnit unit : result) {
                appendAuxiliaryForDisplayUnit(unit);
            }
            return result;
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, categoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: subcategory and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, categoryName, subcategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * Sorts the category bucket in place, then slices it while mCategorizedCollections is held.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // Categorized
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedCollections.get(categoryName);
            if (dict != null) {
                Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && dicts.size() > 0) {
                    Collections.sort(dicts, comparator);
                }

                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        DisplayUnit unit = new DisplayUnit(identifier, "collection", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, categoryName, subcategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: item identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String categoryName, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, categoryName, itemIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: subcategory and item identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String categoryName, String subcategoryName, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, categoryName, subcategoryName, itemIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: subcategory and series identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String categoryName, String subcategoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, categoryName, subcategoryName, seriesIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: series identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String categoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, categoryName, seriesIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: subcategory, series filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String categoryName, String subcategoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, categoryName, subcategoryName, seriesIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: series filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, categoryName, seriesIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: item filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, categoryName, itemIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only: subcategory, item filter and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String categoryName, String subcategoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, categoryName, subcategoryName, itemIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    /**
     * DAO-only; every argument goes to the DAO unchanged, and a hit gets auxiliary data merged.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, showcaseName, categoryName, itemTypeName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only, without the item type name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, showcaseName, categoryName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only, with the item type name and a sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, showcaseName, categoryName, itemTypeName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only, with a sort rule and no item type name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, showcaseName, categoryName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only series variant with the item type name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, categoryName, itemTypeName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only series variant without the item type name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, categoryName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only series variant with item type name and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, categoryName, itemTypeName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only series variant with sort rule only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, categoryName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: item type name and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, categoryName, itemTypeName, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String categoryName, CatalogSortRule sortRule) {
        // In-memory categorized showcases are served first; the database is the fallback.
        synchronized (mCategorizedShowcases) {
            HashMap<String,Object> categorizedShowcase = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
            if (categorizedShowcase != null) {
                // For example, a bucket with titles C, A, B and rule ("title", ASCENDING) is
                // sorted to A, B, C in place, so range (1, 5) returns B and C.
                Comparator cmp = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap<String,Object>> categorizedShowcaseItems = (ArrayList<HashMap<String,Object>>)categorizedShowcase.get(categoryName);
                if (categorizedShowcaseItems != null && categorizedShowcaseItems.size()>0 && cmp != null) {
                    Collections.sort(categorizedShowcaseItems, cmp);
                }
                if (categorizedShowcaseItems != null && range.location < categorizedShowcaseItems.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    int last = Math.min((int)(range.location + range.length), categorizedShowcaseItems.size());
                    for (int j = (int)range.location; j < last; j++) {
                        HashMap<String,Object> showcaseItem = categorizedShowcaseItems.get(j);
                        String identifier = NSDictionary.getStringForKey(showcaseItem,"id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, showcaseItem);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, categoryName, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: item type name and identifier list.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, showcaseName, itemTypeName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only: identifier list.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, showcaseName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: item type name, identifiers and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, showcaseName, itemTypeName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only: identifiers and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, showcaseName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only series variant with item type name.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, itemTypeName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only series variant.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only series variant with item type name and sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, itemTypeName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    /**
     * DAO-only series variant with sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * DAO-only: the item type name and sort rule go to the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, String itemTypeName, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, itemTypeName, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Sorts the showcase list in mShowcases in place, so later index reads of that showcase see
     * the sorted order. Slicing and the auxiliary merge happen under the same lock.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        synchronized (mShowcases) {
            Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String,Object>> array = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
            if (array != null && array.size() > 0) {
                if (comparator != null) {
                    Collections.sort(array, comparator);
                }
            }
            if (array != null && range.location < array.size()) {
                displayUnits = new ArrayList<DisplayUnit>();
                int offset = (int)range.location;
                int end = Math.min((int)(range.location + range.length), array.size());
                for (int i=offset; i<end; i++) {
                    HashMap<String,Object> map = array.get(i);
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "showcase", showcaseName, map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRule);
        if (displayUnits != null) {
            Iterator<DisplayUnit> iterator = displayUnits.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnits;
        }
        return null;
    }

    /**
     * Memory wins outright: as soon as any subview is loaded, the DAO is not asked. Units come
     * back in HashMap order with owner "catalog", and the deprecated DAO query is tried only when
     * the current one returns null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        synchronized (mSubviews) {
            if (mSubviews.size() > 0) {
                ArrayList<DisplayUnit> array = new ArrayList<DisplayUnit>();
                Set<String> keys = mSubviews.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String subview = iterator.next();
                    HashMap<String,Object> map = (HashMap<String,Object>)mSubviews.get(subview);
                    DisplayUnit displayUnit = new DisplayUnit(subview, "subview", "catalog", map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    array.add(displayUnit);
                }
                return array;
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsForAllSubViews();
        if (result == null) {
            result = mCatalogDAO.getDisplayUnitsForAllSubViews_DEPRECATED();
        }
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns every unit of the banner in list order; an empty stored list gives an empty result,
     * not a DAO query.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> unitsInMemory = null;
        synchronized (mBanners) {
            ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)mBanners.get(bannerName);
            if (bannerItems != null) {
                unitsInMemory = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String,Object>> iterator = bannerItems.iterator();
                while (iterator.hasNext()) {
                    HashMap<String,Object> map = iterator.next();
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "banner", bannerName, map);
                    unitsInMemory.add(displayUnit);
                }
            }
        }
        if (unitsInMemory != null) {
            for (DisplayUnit displayUnit : unitsInMemory) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return unitsInMemory;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInBannerOfName(bannerName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns every unit in one category bucket of the banner; an existing empty bucket yields an
     * empty list.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        synchronized (mCategorizedBanners) {
            HashMap<String,Object> bannerMap = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
            if (bannerMap != null) {
                ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)bannerMap.get(categoryName);
                if (bannerItems != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    Iterator<HashMap<String,Object>> iterator = bannerItems.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String,Object> map = iterator.next();
                        String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                        DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "banner", bannerName, map);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns every unit of the pane. Only a missing pane name, not an empty list, leads to the
     * DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String paneName) {
        ArrayList<DisplayUnit> unitsInMemory = null;
        synchronized (mPanes) {
            ArrayList<HashMap<String,Object>> panes = (ArrayList<HashMap<String,Object>>)mPanes.get(paneName);
            if (panes != null) {
                unitsInMemory = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String,Object>> iterator = panes.iterator();
                while (iterator.hasNext()) {
                    HashMap<String,Object> map = iterator.next();
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "panes", paneName, map);
                    unitsInMemory.add(displayUnit);
                }
            }
        }
        if (unitsInMemory != null) {
            for (DisplayUnit displayUnit : unitsInMemory) {
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return unitsInMemory;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInPanesOfName(paneName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns every unit in one category bucket of the pane.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> paneMap = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
            if (paneMap != null) {
                ArrayList<HashMap<String,Object>> paneItems = (ArrayList<HashMap<String,Object>>)paneMap.get(categoryName);
                if (paneItems != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    Iterator<HashMap<String,Object>> iterator = paneItems.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String,Object> map = iterator.next();
                        String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                        DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "panes", paneName, map);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * A DAO hit is stored in mEvents and returned from inside the lock.
     */
    public StoreEvent getEventForIdentifier(String eventIdentifier) {
        synchronized (mEvents) {
            StoreEvent event = mEvents.get(eventIdentifier);
            if (event != null)
                return event;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreEvent event = mCatalogDAO.getEventForIdentifier(eventIdentifier);
        if (event != null) {
            synchronized (mEvents) {
                mEvents.put(eventIdentifier, event);
                return event;
            }
        }
        return null;
    }

    /**
     * Snapshot of the in-memory events.
     */
    public ArrayList<StoreEvent> getEventList() {
        synchronized (mEvents) {
            return new ArrayList<StoreEvent>(mEvents.values());
        }
    }

    public PapyrusFontLoader getFontLoader() {
        return mCatalog.getFontLoader();
    }

    /**
     * Created under the instance lock so only one history is ever made; it keeps a reference back
     * to this catalog.
     */
    public CatalogHistory getHistory() {
        synchronized (this) {
            if (mHistory == null) {
                mHistory = new CatalogHistory(this);
            }
        }
        return mHistory;
    }

    public String getIdentifier() {
        synchronized (mCatalog) {
            return mCatalog.getIdentifier();
        }
    }

    /**
     * DAO hits are stored in mItems, so getItemList later includes them.
     */
    public StoreItem getItemForIdentifier(String itemIdentifier) {
        synchronized (mItems) {
            StoreItem item = mItems.get(itemIdentifier);
            if (item != null)
                return item;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreItem item = mCatalogDAO.getItemForIdentifier(itemIdentifier);
        if (item != null) {
            synchronized (mItems) {
                mItems.put(itemIdentifier, item);
                return item;
            }
        }
        return null;
    }

    public ArrayList<StoreItem> getItemList() {
        synchronized (mItems) {
            return new ArrayList<StoreItem>(mItems.values());
        }
    }

    /**
     * Reads the key "StoreCatalog:<identifier>:LastUpdatedDate" from the "StoreCatalog"
     * preferences suite, with time 0 as the default when nothing was stored. setLastUpdatedDate
     * must build the same key.
     */
    public Date getLastUpdatedDate() {
        synchronized (mCatalog) {
            SharedPreferences defaults = NSUserDefaults.getUserDefaultsWithSuiteName("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
            long timestamp = defaults.getLong(key, new Date(0).getTime());
            return new Date(timestamp);
        }
    }

    /**
     * DAO-only: the string table name selects the table; null without a database or a match.
     */
    public String getLocalizedStringForKey(String key, String stringTableName) {
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        String result = mCatalogDAO.getLocalizedStringForKey(key, stringTableName);
        if (result != null) {
            return result;
        }
        return null;
    }

    public int getMajorVersion() {
        synchronized (mCatalog) {
            return mCatalog.getMajorVersion();
        }
    }

    /**
     * A DAO hit is stored in mMemberships.
     */
    public StoreMembership getMembershipForIdentifier(String planIdentifier) {
        synchronized (mMemberships) {
            StoreMembership membership = mMemberships.get(planIdentifier);
            if (membership != null)
                return membership;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreMembership membership = mCatalogDAO.getMembershipForIdentifier(planIdentifier);
        if (membership != null) {
            synchronized (mMemberships) {
                mMemberships.put(planIdentifier, membership);
                return membership;
            }
        }
        return null;
    }

    public ArrayList<StoreMembership> getMembershipList() {
        synchronized (mMemberships) {
            return new ArrayList<StoreMembership>(mMemberships.values());
        }
    }

    public int getMinorVersion() {
        synchronized (mCatalog) {
            return mCatalog.getMinorVersion();
        }
    }

    public String getName() {
        synchronized (mCatalog) {
            return mCatalog.getName();
        }
    }

    /**
     * A DAO hit is stored in mNotifications.
     */
    public StoreNotification getNotificationForIdentifier(String notificationIdentifier) {
        synchronized (mNotifications) {
            StoreNotification notification = mNotifications.get(notificationIdentifier);
            if (notification != null)
                return notification;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreNotification notification = mCatalogDAO.getNotificationForIdentifier(notificationIdentifier);
        if (notification != null) {
            synchronized (mNotifications) {
                mNotifications.put(notificationIdentifier, notification);
                return notification;
            }
        }
        return null;
    }

    public ArrayList<StoreNotification> getNotificationList() {
        synchronized (mNotifications) {
            return new ArrayList<StoreNotification>(mNotifications.values());
        }
    }

    public int getNumberOfCategories() {
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    /**
     * A loaded list returns its size even when empty. Otherwise the DAO count is used, with any
     * negative result turned into 0.
     */
    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {
        synchronized (mCategories) {
            ArrayList<String> categories = (ArrayList<String>)mCategories.get(subcatalog);
            if (categories != null) {
                return categories.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalog);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    /**
     * Memory size first; a negative DAO count becomes 0.
     */
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        synchronized (mBanners) {
            ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)mBanners.get(bannerName);
            if (bannerItems != null) {
                return bannerItems.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    /**
     * Counts the category bucket of the banner; a missing banner or bucket goes to the DAO.
     */
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        synchronized (mCategorizedBanners) {
            HashMap<String,Object> bannerMap = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
            if (bannerMap != null) {
                ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)bannerMap.get(categoryName);
                if (bannerItems != null) {
                    return bannerItems.size();
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    /**
     * The DAO result is compared with BaseKit.NotFound, which becomes 0; other values are returned
     * as given.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        synchronized (mCollections) {
            ArrayList<HashMap<String,Object>> collectionItems = (ArrayList<HashMap<String,Object>>)mCollections.get(collectionName);
            if (collectionItems != null) {
                return collectionItems.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with a subcategory.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String subcategory) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, subcategory);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count over a list of categories.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * Counts the category bucket, with the collection name as the outer key, matching the
     * categorized range getter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
        synchronized (mCategorizedCollections) {
            HashMap<String,Object> collectionMap = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
            if (collectionMap != null) {
                ArrayList<HashMap<String,Object>> categoryItems = (ArrayList<HashMap<String,Object>>)collectionMap.get(categoryName);
                if (categoryItems != null) {
                    return categoryItems.size();
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with a subcategory; negative results become 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName, String subcategory) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName, subcategory);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with subcategory and item filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, String subcategory, ArrayList<String> items) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, subcategory, items);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with item filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, ArrayList<String> items) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, items);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with subcategory and series filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, String subcategory, ArrayList<String> series) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, subcategory, series);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count with series filter.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> series) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, series);
        if (count != BaseKit.NotFound) {
            return count;
        }
        return 0;
    }

    /**
     * DAO-only count: the second string goes to the DAO as given, along with the item identifiers.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, String URL, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, URL, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with item filter and no category.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count: the second string goes to the DAO as given, along with the series
     * identifiers.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String sortOrder, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, sortOrder, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with series filter and no category.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Memory size first; the DAO is asked only when the pane name is missing.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String panesName) {
        synchronized(mPanes) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList)mPanes.get(panesName);
            if (panes != null) {
                return panes.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(panesName);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Counts one category bucket of the pane.
     */
    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        synchronized(mCategorizedPanes) {
            HashMap<String, ArrayList<HashMap<String, Object>>> categorizedPanes = (HashMap)mCategorizedPanes.get(panesName);
            if (categorizedPanes != null) {
                ArrayList<HashMap<String, Object>> panes = categorizedPanes.get(category);
                if (panes != null) {
                    return panes.size();
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(panesName, category);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Memory size first, then the DAO; negative counts become 0.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        synchronized(mShowcases) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList)mShowcases.get(showcaseName);
            if (showcase != null) {
                return showcase.size();
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with a category.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, category);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Counts one category bucket of the showcase.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        synchronized(mCategorizedShowcases) {
            HashMap<String, ArrayList<HashMap<String, Object>>> categorizedShowcase = (HashMap)mCategorizedShowcases.get(showcaseName);
            if (categorizedShowcase != null) {
                ArrayList<HashMap<String, Object>> showcase = categorizedShowcase.get(category);
                if (showcase != null) {
                    return showcase.size();
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with category and a third string passed through.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String URL) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, URL);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with an item filter and two strings passed through.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String URL, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, URL, category, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with category and item filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, category, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with a series filter and two strings passed through.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String URL, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, URL, category, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with category and series filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with category and item filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, category, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with item filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, itemIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with category and series filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, category, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * DAO-only count with series filter.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, seriesIds);
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Tries getValuesForKey first and falls back to getArrayForKey when that gives null; null when
     * neither finds the key.
     */
    public ArrayList<String> getOrientations() {
        synchronized(mCatalog) {
            ArrayList<String> orientations = NSDictionary.<String>getValuesForKey(mCatalog.getDataDict(), "orientations");
            if (orientations == null) {
                orientations = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "orientations");
            }
            return orientations;
        }
    }

    /**
     * A DAO hit is stored in mPoints.
     */
    public StorePoints getPointsForIdentifier(String identifier) {
        synchronized (mPoints) {
            StorePoints points = mPoints.get(identifier);
            if (points != null) {
                return points;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            StorePoints points = mCatalogDAO.getPointsForIdentifier(identifier);
            if (points != null) {
                synchronized (mPoints) {
                    mPoints.put(identifier, points);
                }
                return points;
            }
        }
        return null;
    }

    /**
     * Snapshot of the in-memory points.
     */
    public ArrayList<StorePoints> getPointsList() {
        synchronized (mPoints) {
            return new ArrayList<StorePoints>(mPoints.values());
        }
    }

    public String getPrivacyVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "privacy-version");
        }
    }

    /**
     * A DAO hit is stored in mProducts.
     */
    public StoreProduct getProductForIdentifier(String identifier) {
        synchronized (mProducts) {
            StoreProduct product = mProducts.get(identifier);
            if (product != null) {
                return product;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            StoreProduct product = mCatalogDAO.getProductForIdentifier(identifier);
            if (product != null) {
                synchronized (mProducts) {
                    mProducts.put(identifier, product);
                }
                return product;
            }
        }
        return null;
    }

    public ArrayList<StoreProduct> getProductList() {
        synchronized (mProducts) {
            return new ArrayList<StoreProduct>(mProducts.values());
        }
    }

    /**
     * Only a two-element list is read: [2, 10] gives location 2 and length 10. Any other size
     * leaves the range as the no-argument NSRange constructor made it.
     */
    public NSRange getRangeFromValues(ArrayList<Object> values) {
        NSRange range = new NSRange();
        if (values.size() == 2) {
            range.location = NSArray.getNumberAtIndex(values, 0).longValue();
            range.length = NSArray.getNumberAtIndex(values, 1).longValue();
        }
        return range;
    }

    public String getRecentAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
        }
    }

    /**
     * Same two-step read as getOrientations, for "related-catalogs".
     */
    public ArrayList<String> getRelatedCatalogs() {
        synchronized(mCatalog) {
            ArrayList<String> relatedCatalogs = NSDictionary.<String>getValuesForKey(mCatalog.getDataDict(), "related-catalogs");
            if (relatedCatalogs == null) {
                relatedCatalogs = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
            }
            return relatedCatalogs;
        }
    }

    public String getRequiredAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "required-app-version");
        }
    }

    /**
     * Loads through the resource loader, creating it on first use.
     */
    public UIImage getResourceImageNamed(String imageName) {
        return getResourceLoader().loadImageNamed(imageName);
    }

    public UIImage getResourceImageNamed(String imageName, boolean shouldCache) {
        return getResourceLoader().loadImageNamed(imageName, shouldCache);
    }

    public StoreResourceLoader getResourceLoader() {
        // Created on first use, outside the instance lock: the new loader asks the catalog (its
        // mCatalog lock), which an update holds while it takes the instance lock to reset the
        // loader. Of two made at once, the first kept is used and the other released.
        synchronized (this) {
            if (mResourceLoader != null) {
                return mResourceLoader;
            }
        }
        StoreResourceLoader resourceLoader = new StoreResourceLoader(this);
        StoreResourceLoader kept;
        synchronized (this) {
            if (mResourceLoader == null) {
                mResourceLoader = resourceLoader;
            }
            kept = mResourceLoader;
        }
        if (kept != resourceLoader) {
            resourceLoader.release();
        }
        return kept;
    }

    public String getResourcePath() {
        synchronized (mCatalog) {
            return mCatalog.getResourcePath();
        }
    }

    /**
     * Resolved through the resource loader, which the first call may create.
     */
    public String getResourcePathWithName(String resourceName) {
        return getResourceLoader().getResourcePathWithName(resourceName);
    }

    public String getResourcePathWithName(String resourceName, String type) {
        return getResourceLoader().getResourcePathWithName(resourceName, type);
    }

    public Uri getResourceURLWithName(String resourceName) {
        return getResourceLoader().getResourceURLWithName(resourceName);
    }

    public Uri getResourceURLWithName(String resourceName, String type) {
        return getResourceLoader().getResourceURLWithName(resourceName, type);
    }

    /**
     * A DAO hit is stored in mSeries.
     */
    public StoreSeries getSeriesForIdentifier(String identifier) {
        synchronized (mSeries) {
            StoreSeries series = mSeries.get(identifier);
            if (series != null) {
                return series;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            StoreSeries series = mCatalogDAO.getSeriesForIdentifier(identifier);
            if (series != null) {
                synchronized (mSeries) {
                    mSeries.put(identifier, series);
                }
                return series;
            }
        }
        return null;
    }

    public ArrayList<StoreSeries> getSeriesList() {
        synchronized (mSeries) {
            return new ArrayList<StoreSeries>(mSeries.values());
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Ascending" or an unknown string gives NOORDER.
     */
    public ShowcaseSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return ShowcaseSortOrder.ASCENDING;
        }
        if (value.equals("descending")) {
            return ShowcaseSortOrder.DESCENDING;
        }
        if (value.equals("random")) {
            return ShowcaseSortOrder.RANDOM;
        }
        return ShowcaseSortOrder.NOORDER;
    }

    /**
     * ["title", "descending"] gives sortKey "title" and DESCENDING. Any list whose size is not 2
     * returns the rule as the no-argument constructor made it.
     */
    public CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();
        if (values.size() == 2) {
            sortRule.sortKey = NSArray.getStringAtIndex(values, 0);
            sortRule.sortOrder = getSortOrderForValue(NSArray.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    /**
     * DAO-only; null without a database.
     */
    public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getStateParamsForIdentifier(identifier);
        }
        return null;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    /**
     * Returns the identifier of the first subview whose "type" equals the argument, in HashMap
     * order. The DAO's current lookup comes next, then its deprecated one.
     */
    public String getSubViewForType(String type) {
        synchronized (mSubviews) {
            for (String viewId : mSubviews.keySet()) {
                HashMap<String, Object> view = NSDictionary.getDictionaryForKey(mSubviews, viewId);
                String viewType = NSDictionary.getStringForKey(view, "type");
                if (viewType != null && viewType.equals(type)) {
                    return viewId;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            String identifier = mCatalogDAO.getSubViewForType(type);
            if (identifier == null) {
                identifier = mCatalogDAO.getSubViewForType_DEPRECATED(type);
            }
            if (identifier != null) {
                return identifier;
            }
        }
        return null;
    }

    /**
     * Returns the name of the first subcatalog whose category list holds the category's
     * identifier.
     */
    public String getSubcatalogContainsCategory(DisplayUnit category) {
        synchronized (mCategories) {
            for (String subcatalogContentID : mCategories.keySet()) {
                ArrayList<HashMap<String, Object>> categories = (ArrayList)mCategories.get(subcatalogContentID);
                for (HashMap<String, Object> item : categories) {
                    String unitId = NSDictionary.getStringForKey(item, "id");
                    if (category.getIdentifier().equals(unitId)) {
                        return subcatalogContentID;
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            String subcatalog = mCatalogDAO.getSubcatalogContainsCategory(category);
            if (subcatalog != null) {
                return subcatalog;
            }
        }
        return null;
    }

    public String getTitle() {
        synchronized(mCatalog) {
            return mCatalog.getTitle();
        }
    }

    /**
     * Falls back to the catalog identifier when "track-code" is absent.
     */
    public String getTrackCode() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
        }
    }

    /**
     * Joins identifier and version with a colon: identifier "a" and version "3" give "a:3".
     */
    public String getUniqueKey() {
        synchronized(mCatalog) {
            return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
        }
    }

    public String getVersion() {
        synchronized(mCatalog) {
            return mCatalog.getVersion();
        }
    }
    
    /**
     * Same search order as addCategoriesForIdentifier. Only the DAO answers the category question,
     * so without a database the result is false even for a unit found in memory.
     */
    public boolean hasCategoriesForIdentifier(ArrayList<String> categoryIds, String identifier) {
        DisplayUnit du = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
                
        du = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }

        du = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }

        du = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (du != null) {
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        
        return false;
    }

    //================================================================================
    // Catalog
    //================================================================================
    
    public boolean hasNewNotices() {
        // True only for the exact string "yes".
        synchronized (mCatalog) {
            String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
            if (value != null && value.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    public boolean isAdultOnly() {
        return mAdultOnly;
    }

    /**
     * True only when "blind-mode" is exactly "yes"; read fresh on each call.
     */
    public boolean isBlindMode() {
        synchronized (mCatalog) {
            String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "blind-mode");
            if (value != null && value.equals("yes")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Delegates under the catalog lock.
     */
    public boolean isEmbedded() {
        synchronized (mCatalog) {
            return mCatalog.isEmbedded();
        }
    }
    
    public boolean isLocked() {
        synchronized (this) {
            return mLocked;
        }
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    /**
     * Reads "network-required" on each call without locking mCatalog, unlike needsNetwork, which
     * returns the "needs-network" value captured at load.
     */
    public boolean isNetworkRequired() {
        String value = NSDictionary.getStringForKey(mCatalog.getDataDict(), "network-required");
        if (value != null && value.equals("yes")) return true;
        return false;
    }

    /**
     * Compares the interval from date to now, divided by 1000, with "newly-days" converted to
     * seconds. The default "7" gives 604800; a null date is never newly.
     */
    public boolean isNewlyDate(java.util.Date date) {
        int newly_days = NSString.integerValue(NSDictionary.getStringForKey(mCatalog.getDataDict(), "newly-days", "7"));
        if ((date != null) && (((NSDate.getTimeIntervalSinceDate(new java.util.Date(), date) / 1000) < (newly_days * 24 * 60 * 60)))) {
            return true;
        }
        return false;
    }

    public boolean isPasscodeRequired() {
        return mPasscodeRequired;
    }

    /**
     * Sets the flag under the instance monitor.
     */
    public void lock() {
        synchronized (this) {
            mLocked = true;
        }
    }

    public boolean needsNetwork() {
        return mNeedsNetwork;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    /**
     * Reloads the catalog's data, deletes the writable database copy, rebuilds every map
     * (reopening the DAO if flagged) and drops the resource loader, all under mCatalog's lock.
     */
    public void reloadData() {
        synchronized (mCatalog) {
            mCatalog.reloadData();
            
            this.discardDatabase();
            this.loadCatalogData();
            this.resetResourceLoader();
        }
    }
    
    //================================================================================
    // DisplayUnit
    //================================================================================
    
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categoryIds, String bannerName) {
        // Only the first unit of the banner is asked; the rest of the banner does not affect the
        // answer.
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInBannerOfName(bannerName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        return false;
    }

    /**
     * Only the first unit of the category bucket is asked.
     */
    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categoryIds, String bannerName, String categoryId) {
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInBannerOfNameForCategory(bannerName,categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
        return false;
    }

    /**
     * DAO-only; false without a database.
     */
    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categoryIds,du);
        }

        return false;
    }
    
    /**
     * Fetches the whole collection but asks only its first unit.
     */
    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryIds,String collectionName) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        NSRange range = new NSRange(0, count);
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInCollectionOfName(range,collectionName);
        
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * Fetches the whole category bucket but asks only its first unit.
     */
    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryIds,String collectionName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryId);
        NSRange range = new NSRange(0, count);
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range,collectionName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * DAO-only; false without a database.
     */
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryIds,du);
        }
        return false;
    }

    /**
     * DAO-only; false without a database.
     */
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categoryIds,du);
        }
        return false;
    }
    
    /**
     * Only the first pane unit is asked.
     */
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categoryIds,String paneName) {
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInPanesOfName(paneName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * Only the first unit of the pane's category bucket is asked.
     */
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categoryIds,String paneName, String categoryId) {
        ArrayList<DisplayUnit> array = this.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * Fetches the whole showcase but asks only its first unit.
     */
    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categoryIds,String showcaseName) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        NSRange range = new NSRange(0, count);
        
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInShowcaseOfName(range,showcaseName);
        Iterator<DisplayUnit> enumerator = array.iterator();
        
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * Fetches the whole category bucket but asks only its first unit.
     */
    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categoryIds,String showcaseName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryId);
        NSRange range = new NSRange(0, count);
        
        ArrayList<DisplayUnit> array = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range,showcaseName, categoryId);
        Iterator<DisplayUnit> enumerator = array.iterator();
        
        if (enumerator.hasNext()) {
            DisplayUnit du = enumerator.next();
            return this.hasCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
        return false;
    }
    
    /**
     * DAO-only; false without a database.
     */
    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categoryIds,du);
        }
        return false;
    }
    
    /**
     * Each check is DAO-only, so without a database this is false even for units held in memory.
     */
    public boolean hasDisplayUnitForIdentifier(String identifier) {
        if (this.hasDisplayUnitForIdentifierInCollections(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInShowcases(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInPanes(identifier)) {
            return true;
        }
        if (this.hasDisplayUnitForIdentifierInBanners(identifier)) {
            return true;
        }
        return false;
    }
    
    /**
     * DAO-only membership test within one named collection.
     */
    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String iden,String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(iden,collectName);
        }
        return false;
    }
    
    /**
     * DAO-only membership test within one named pane.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String iden,String pane_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(iden,pane_name);
        }
        return false;
    }
    
    /**
     * DAO-only membership test within one named banner.
     */
    public boolean hasDisplayUnitForIdentifierInBannerOfName(String iden,String banner_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(iden,banner_name);
        }
        return false;
    }
    
    /**
     * DAO-only membership test within one named showcase.
     */
    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String iden,String showcase_name) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(iden,showcase_name);
        }
        return false;
    }
    
    /**
     * DAO-only: searches all collections in the database.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
        }
        return false;
    }

    /**
     * DAO-only: searches all panes in the database.
     */
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(identifier);
        }
        return false;
    }
    
    /**
     * DAO-only: searches all banners in the database.
     */
    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(identifier);
        }
        return false;
    }
    
    /**
     * DAO-only: searches all showcases in the database.
     */
    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
        }
        return false;
    }
    
    /**
     * Mirrors addCategoriesForIdentifier: first match among collections, showcases, panes and
     * banners, with the change made only through the DAO.
     */
    public void removeCategoriesForIdentifier(ArrayList<String> categoryIds, String identifier) {
        DisplayUnit du =  this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInPanesForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
            return;
        }
        
        du =  this.getDisplayUnitInBannersForIdentifier(identifier);
        if (du != null) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * One DAO call per unit of the banner.
     */
    public void removeCategoriesInBannerOfName(ArrayList<String> categoryIds, String bannerName) {
        for (DisplayUnit du : this.getDisplayUnitsInBannerOfName(bannerName)) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }

    /**
     * One DAO call per unit in the banner's category bucket.
     */
    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categoryIds, String bannerName, String categoryId) {
        for (DisplayUnit du : this.getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryId)) {
            this.removeCategoriesInBannersForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * A no-op without a database.
     */
    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categoryIds,du);
        }
    }
    
    /**
     * Counts the collection, fetches the full range and removes the categories unit by unit.
     */
    public void removeCategoriesInCollectionOfName(ArrayList<String> categoryIds, String collectName) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfName(collectName);
        NSRange range = new NSRange(0, count);
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInCollectionOfName(range,collectName)) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * Same over one category bucket of the collection.
     */
    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryIds, String collectName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectName, categoryId);
        NSRange range = new NSRange(0, count);
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range,collectName, categoryId)) {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryIds, du);
        }
    }

    /**
     * A no-op without a database.
     */
    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> CategoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(CategoryIds,du);
        }
    }

    /**
     * A no-op without a database.
     */
    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categoryIds,du);
        }
    }
    
    /**
     * One DAO call per pane unit.
     */
    public void removeCategoriesInPanesOfName(ArrayList<String> categoryIds, String paneName) {
        for (DisplayUnit du : this.getDisplayUnitsInPanesOfName(paneName)) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
    }

    /**
     * One DAO call per unit in the pane's category bucket.
     */
    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categoryIds, String paneName, String categoryId) {
        for (DisplayUnit du : this.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryId)) {
            this.removeCategoriesInPanesForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * Counts the showcase, fetches it whole and removes the categories unit by unit.
     */
    public void removeCategoriesInShowcaseOfName(ArrayList<String> categoryIds, String showcaseName) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        NSRange range = new NSRange(0, count);
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInShowcaseOfName(range,showcaseName)) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * Same over one category bucket of the showcase.
     */
    public void removeCategoriesInShowcaseOfNameForCategory( ArrayList<String> categoryIds, String showcaseName, String categoryId) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, categoryId);
        NSRange range = new NSRange(0, count);
        for (DisplayUnit du : this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range,showcaseName, categoryId)) {
            this.removeCategoriesInShowcasesForDisplayUnit(categoryIds, du);
        }
    }
    
    /**
     * A no-op without a database.
     */
    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categoryIds, DisplayUnit du) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categoryIds,du);
        }
    }
    
    /**
     * Deletes from the database, then evicts the identifier from the display-unit cache. The
     * in-memory banner list is left as it is; resetBannerOfName clears that.
     */
    public void removeDisplayUnitForIdentifierInBannerOfName(String iden,String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(iden,bannerName);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    } 
    
    public void removeDisplayUnitForIdentifierInCollectionOfName(String iden,String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(iden,collectName);
        }
    }
    
    /**
     * Database delete, then cache eviction by identifier; mPanes is left as it is.
     */
    public void removeDisplayUnitForIdentifierInPanesOfName(String iden,String paneName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(iden,paneName);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    /**
     * Database delete, then cache eviction; mShowcases is left as it is.
     */
    public void removeDisplayUnitForIdentifierInShowcaseOfName(String iden,String showcaseName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(iden,showcaseName);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    /**
     * Database delete of the subview, then cache eviction; mSubviews is left as it is.
     */
    public void removeDisplayUnitForSubView(String iden) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForSubView(iden);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }

    /**
     * Database delete of the subcatalog, then cache eviction; mSubcatalogs is left as it is.
     */
    public void removeDisplayUnitForSubcatalog(String iden) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitForSubcatalog(iden);
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(iden);
        }
    }
    
    /**
     * Deletes the banner's units in the database, then evicts cached units of type "banner" owned
     * by that name. The in-memory list is untouched.
     */
    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
        }
        this.removeCachedDisplayUnitsOfType("banner", bannerName);
    } 
    
    /**
     * DAO-only; the cache is not pruned here.
     */
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryId) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName,categoryId);
        }
    }
    
    /**
     * Database delete, then eviction of cached "collection" units owned by that name.
     */
    public void removeDisplayUnitsInCollectionOfName(String collectName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectName);
        }
        this.removeCachedDisplayUnitsOfType("collection", collectName);
    }
    
    /**
     * DAO-only; the cache is not pruned here.
     */
    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectName, String categoryId) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectName,categoryId);
        }
    }
    
    /**
     * Database delete, then eviction of cached "panes" units owned by that name.
     */
    public void removeDisplayUnitsInPanesOfName(String paneName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.removeDisplayUnitsInPanesOfName(paneName);
        }
        this.removeCachedDisplayUnitsOfType("panes", paneName);
    }

    
    //----------------------------------------------------------------------------------------------
    // Removal
    //----------------------------------------------------------------------------------------------

    public void removeDisplayUnitsInPanesOfNameForCategory(String name, String category)
    {
        // DAO-only; the cache and memory maps are not touched.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(name, category);
    }

    public void removeDisplayUnitsInShowcaseOfName(String name)
    {
        // The cache prune below runs even without a database.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInShowcaseOfName(name);
        removeCachedDisplayUnitsOfType("showcase", name);
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String name, String category)
    {
        // DAO-only; the cache and memory maps are not touched.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(name, category);
    }


    //----------------------------------------------------------------------------------------------
    // Reset
    //----------------------------------------------------------------------------------------------

    public void reset()
    {
        // Same as reloadData but discards the catalog's data before reloading it.
        synchronized (mCatalog) {
            mCatalog.discard();
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }
    
    public void resetAllStateParams()
    {
        // DAO-only; nothing happens without a database.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.resetAllStateParams();
    }
    
    public void resetAuxiliaryForType(String type)
    {
        // Clears the inner map in place and keeps its key, so updateAuxiliaryForTypeWithData,
        // which only merges into an existing map, still has one to fill.
        synchronized (mAuxiliary) {
            HashMap<String, Object> dataDict = (HashMap<String, Object>)mAuxiliary.get(type);
            if (dataDict != null) {
                dataDict.clear();
            }
        }
    }
    
    public void resetBannerOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Banner
        //

        synchronized (mBanners) {
            // The list is cleared in place rather than removed, so the name stays mapped and
            // updateBannerOfNameWithData appends to the same list. Cached units are evicted by
            // each dictionary's "id" first, taking mDisplayUnitCache inside mBanners.
            data = (ArrayList<Object>)mBanners.get(name);
            if (data != null) {
                synchronized (mDisplayUnitCache) {
                    HashMap<String, Object> dataDict;
                    Iterator<Object> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        dataDict = (HashMap<String, Object>)iterator.next();
                        mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                    }
                }
                data.clear();
            }
        }

        //
        // Reset Cache for Categorized Banner
        //

        synchronized (mCategorizedBanners) {
            // Clears every category bucket of the banner; the banner's entry in the categorized
            // map remains as an empty map.
            HashMap<String, Object> categorizedData = (HashMap<String, Object>)mCategorizedBanners.get(name);
            if (categorizedData != null) {
                categorizedData.clear();
            }
        }
    }

    public void resetCategorizedBannerOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

        // Evicts cached units for each dictionary in one bucket, then empties that bucket; the
        // other buckets and the uncategorized list are kept.
        synchronized (mCategorizedBanners) {
            categorizedData = (HashMap<String, Object>)mCategorizedBanners.get(name);
            if (categorizedData != null) {
                data = (ArrayList<Object>)categorizedData.get(category);
                if (data != null) {
                    synchronized (mDisplayUnitCache) {
                        HashMap<String, Object> dataDict;
                        Iterator<Object> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            dataDict = (HashMap<String, Object>)iterator.next();
                            mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                        }
                    }
                    data.clear();
                }
            }
        }
    }

    public void resetCategorizedCollectionOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

        // Same one-bucket reset for collections.
        synchronized (mCategorizedCollections) {
            categorizedData = (HashMap<String, Object>)mCategorizedCollections.get(name);
            if (categorizedData != null) {
                data = (ArrayList<Object>)categorizedData.get(category);
                if (data != null) {
                    synchronized (mDisplayUnitCache) {
                        HashMap<String, Object> dataDict;
                        Iterator<Object> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            dataDict = (HashMap<String, Object>)iterator.next();
                            mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                        }
                    }
                    data.clear();
                }
            }
        }
    }

    public void resetCategorizedPanesOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

        // Same one-bucket reset for panes.
        synchronized (mCategorizedPanes) {
            categorizedData = (HashMap<String, Object>)mCategorizedPanes.get(name);
            if (categorizedData != null) {
                data = (ArrayList<Object>)categorizedData.get(category);
                if (data != null) {
                    synchronized (mDisplayUnitCache) {
                        HashMap<String, Object> dataDict;
                        Iterator<Object> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            dataDict = (HashMap<String, Object>)iterator.next();
                            mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                        }
                    }
                    data.clear();
                }
            }
        }
    }

    public void resetCategorizedShowcaseOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

        // Same one-bucket reset for showcases.
        synchronized (mCategorizedShowcases)
        {
            categorizedData = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (categorizedData != null)
            {
                data = (ArrayList<Object>) categorizedData.get(category);
                if (data != null)
                {
                    synchronized (mDisplayUnitCache)
                    {
                        HashMap<String, Object> dataDict;
                        Iterator<Object> iterator = data.iterator();
                        while (iterator.hasNext())
                        {
                            dataDict = (HashMap<String, Object>) iterator.next();
                            mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                        }
                    }
                    data.clear();
                }
            }
        }
    }

    public void resetCollectionOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Collection
        //

        synchronized (mCollections) {
            // Evicts cached units, empties the list in place and then clears all category buckets
            // of the collection, so later appends reuse both entries.
            data = (ArrayList<Object>)mCollections.get(name);
            if (data != null) {
                synchronized (mDisplayUnitCache) {
                    HashMap<String, Object> dataDict;
                    Iterator<Object> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        dataDict = (HashMap<String, Object>)iterator.next();
                        mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                    }
                }
                data.clear();
            }
        }

        //
        // Reset Cache for Categorized Collection
        //

        synchronized (mCategorizedCollections) {
            HashMap<String, Object> categorizedData = (HashMap<String, Object>)mCategorizedCollections.get(name);
            if (categorizedData != null) {
                categorizedData.clear();
            }
        }
    }

    public void resetPanesOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Panes
        //

        synchronized (mPanes) {
            // Same full reset for panes: cache eviction, in-place clear, then the categorized
            // buckets.
            data = (ArrayList<Object>)mPanes.get(name);
            if (data != null) {
                synchronized (mDisplayUnitCache) {
                    HashMap<String, Object> dataDict;
                    Iterator<Object> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        dataDict = (HashMap<String, Object>)iterator.next();
                        mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                    }
                }
                data.clear();
            }
        }

        //
        // Reset Cache for Categorized Panes
        //

        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorizedData = (HashMap<String, Object>)mCategorizedPanes.get(name);
            if (categorizedData != null) {
                categorizedData.clear();
            }
        }
    }

    public void resetPromosForType(String type)
    {
        // Clears the promo map of one type in place and keeps the key.
        synchronized (mPromos) {
            HashMap<String, Object> dataDict = (HashMap<String, Object>)mPromos.get(type);
            if (dataDict != null) {
                dataDict.clear();
            }
        }
    }
    
    public void resetPurchasesForType(String type)
    {
        // Clears the purchase map of one type in place and keeps the key.
        synchronized (mPurchases) {
            HashMap<String, Object> dataDict = (HashMap<String, Object>)mPurchases.get(type);
            if (dataDict != null) {
                dataDict.clear();
            }
        }
    }
    
    public void resetReadingsForType(String type)
    {
        synchronized (mPurchases) {
            HashMap<String, Object> dataDict = (HashMap<String, Object>)mPurchases.get(type);
            if (dataDict != null) {
                dataDict.clear();
            }
        }
    }
    
    public void resetResourceLoader()
    {
        // Clears the old loader's caches and releases it. The next getResourceLoader call builds a
        // new one.
        synchronized (this) {
            if (mResourceLoader != null) {
                mResourceLoader.clearCaches();
                mResourceLoader.release();
            }
            mResourceLoader = null;
        }
    }

    public void resetShowcaseOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Showcase
        //

        synchronized (mShowcases) {
            // Same full reset for showcases: cache eviction, in-place clear, then the categorized
            // buckets.
            data = (ArrayList<Object>)mShowcases.get(name);
            if (data != null) {
                synchronized (mDisplayUnitCache) {
                    HashMap<String, Object> dataDict;
                    Iterator<Object> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        dataDict = (HashMap<String, Object>)iterator.next();
                        mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                    }
                }
                data.clear();
            }
        }

        //
        // Reset Cache for Categorized Showcase
        //

        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorizedData = (HashMap<String, Object>)mCategorizedShowcases.get(name);
            if (categorizedData != null) {
                categorizedData.clear();
            }
        }
    }

    public void resetStateParamsForIdentifier(String identifier)
    {
        // DAO-only; nothing happens without a database.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.resetStateParamsForIdentifier(identifier);
    }


    //----------------------------------------------------------------------------------------------
    // Scripting
    //----------------------------------------------------------------------------------------------

    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String collection, String identifier)
    {
        // key picks the container kind and collection names the container. Null comes back for an
        // unknown key, an unknown unit or a catalog without a database.
        if (key.equals("showcase")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInShowcaseOfName(identifier, collection);
            if (displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            }
        }

        if (key.equals("collection")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInCollectionOfName(identifier, collection);
            if (displayUnit != null) {
                return getCategoriesInShowcasesForDisplayUnit(displayUnit);
            }
        }

        if (key.equals("panes")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInPanesOfName(identifier, collection);
            if (displayUnit != null) {
                return getCategoriesInPanesForDisplayUnit(displayUnit);
            }
        }

        if (key.equals("banner")) {
            DisplayUnit displayUnit = getDisplayUnitForIdentifierInBannerOfName(identifier, collection);
            if (displayUnit != null) {
                return getCategoriesInBannersForDisplayUnit(displayUnit);
            }
        }

        return null;
    }

    /**
     * With an identifier, the unit is looked up across all collections of that kind and the
     * collection argument is ignored. Without one, the change applies to the whole named
     * collection. Categories in categories are added before those in removedCategories are removed, so a
     * category listed in both ends up removed. An identifier with no matching unit changes
     * nothing.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String key, String collection, String identifier, ArrayList<Object> categories, ArrayList<Object> removedCategories)
    {
        if (key.equals("showcase")) {
            if (identifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
                if (displayUnit != null) {
                    if (categories != null) {
                        // The raw cast passes the script's list on element by element; the DAO
                        // receives whatever values the script supplied.
                        addCategoriesInShowcasesForDisplayUnit((ArrayList)categories, displayUnit);
                    }
                    if (removedCategories != null) {
                        removeCategoriesInShowcasesForDisplayUnit((ArrayList)removedCategories, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInShowcaseOfName((ArrayList)categories, collection);
                }
                if (removedCategories != null) {
                    removeCategoriesInShowcaseOfName((ArrayList)removedCategories, collection);
                }
            }
            return;
        }

        if (key.equals("collection")) {
            if (identifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier);
                if (displayUnit != null) {
                    if (categories != null) {
                        addCategoriesInCollectionsForDisplayUnit((ArrayList)categories, displayUnit);
                    }
                    if (removedCategories != null) {
                        removeCategoriesInCollectionsForDisplayUnit((ArrayList)removedCategories, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInCollectionOfName((ArrayList)categories, collection);
                }
                if (removedCategories != null) {
                    removeCategoriesInCollectionOfName((ArrayList)removedCategories, collection);
                }
            }
            return;
        }

        if (key.equals("panes")) {
            if (identifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInPanesForIdentifier(identifier);
                if (displayUnit != null) {
                    if (categories != null) {
                        addCategoriesInPanesForDisplayUnit((ArrayList)categories, displayUnit);
                    }
                    if (removedCategories != null) {
                        removeCategoriesInPanesForDisplayUnit((ArrayList)removedCategories, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInPanesOfName((ArrayList)categories, collection);
                }
                if (removedCategories != null) {
                    removeCategoriesInPanesOfName((ArrayList)removedCategories, collection);
                }
            }
            return;
        }

        if (key.equals("banner")) {
            if (identifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInBannersForIdentifier(identifier);
                if (displayUnit != null) {
                    if (categories != null) {
                        addCategoriesInBannersForDisplayUnit((ArrayList)categories, displayUnit);
                    }
                    if (removedCategories != null) {
                        removeCategoriesInBannersForDisplayUnit((ArrayList)removedCategories, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInBannerOfName((ArrayList)categories, collection);
                }
                if (removedCategories != null) {
                    removeCategoriesInBannerOfName((ArrayList)removedCategories, collection);
                }
            }
            return;
        }
    }

    @Override
    public boolean scriptContainsForKey(BKScriptContext context, String key, String collection, String identifier)
    {
        // Every branch is DAO-only, so without a database this is false for every key.
        if (key.equals("showcase"))
            return hasDisplayUnitForIdentifierInShowcaseOfName(identifier, collection);
        if (key.equals("collection"))
            return hasDisplayUnitForIdentifierInCollectionOfName(identifier, collection);
        if (key.equals("panes"))
            return hasDisplayUnitForIdentifierInPanesOfName(identifier, collection);
        if (key.equals("banner"))
            return hasDisplayUnitForIdentifierInBannerOfName(identifier, collection);
        return false;
    }

    @Override
    public int scriptCountForKey(BKScriptContext context, String key, String collection, String category, String identifier)
    {
        // identifier is used as the extra string argument of the three-argument counts; for panes
        // and banners it is ignored. For example, key "showcase", category "new" and no identifier
        // call getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collection, "new").
        if (key.equals("showcase")) {
            if (category != null) {
                if (identifier != null) {
                    return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collection, category, identifier);
                }
                else {
                    return getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collection, category);
                }
            }
            else {
                if (identifier != null) {
                    return getNumberOfDisplayUnitsInShowcaseOfName(collection, identifier);
                }
                else {
                    return getNumberOfDisplayUnitsInShowcaseOfName(collection);
                }
            }
        }
        else if (key.equals("collection")) {
            if (category != null) {
                if (identifier != null) {
                    return getNumberOfDisplayUnitsInCollectionOfNameForCategory(collection, category, identifier);
                }
                else {
                    return getNumberOfDisplayUnitsInCollectionOfNameForCategory(collection, category);
                }
            }
            else {
                if (identifier != null) {
                    return getNumberOfDisplayUnitsInCollectionOfName(collection, identifier);
                }
                else {
                    return getNumberOfDisplayUnitsInCollectionOfName(collection);
                }
            }
        }
        else if (key.equals("panes")) {
            if (category != null) {
                return getNumberOfDisplayUnitsInPanesOfNameForCategory(collection, category);
            }
            else {
                return getNumberOfDisplayUnitsInPanesOfName(collection);
            }
        }
        else if (key.equals("banner")) {
            if (category != null) {
                return getNumberOfDisplayUnitsInBannerOfNameForCategory(collection, category);
            }
            else {
                return getNumberOfDisplayUnitsInBannerOfName(collection);
            }
        }

        return 0;
    }

    @Override
    public String scriptLocalizedStringForKey(BKScriptContext context, String key)
    {
        // The device language in lower case names the string table. A missing entry returns the
        // key itself, so key "title" with no translation yields "title".
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String value = getLocalizedStringForKey(key, language);
        return value != null ? value : key;
    }

    @Override
    public void scriptRemoveForKey(BKScriptContext context, String key, String collection, String identifier)
    {
        // Without an identifier, "collection" and "subcatalog" do nothing, while the other keys
        // clear the whole container. Unknown keys are ignored.
        if (key.equals("showcase")) {
            if (identifier != null) {
                removeDisplayUnitForIdentifierInShowcaseOfName(identifier, collection);
            }
            else {
                removeDisplayUnitsInShowcaseOfName(collection);
            }
            return;
        }

        if (key.equals("collection")) {
            if (identifier != null) {
                removeDisplayUnitForIdentifierInCollectionOfName(identifier, collection);
            }
            return;
        }

        if (key.equals("panes")) {
            if (identifier != null) {
                removeDisplayUnitForIdentifierInPanesOfName(identifier, collection);
            }
            else {
                removeDisplayUnitsInPanesOfName(collection);
            }
            return;
        }

        if (key.equals("banner")) {
            if (identifier != null) {
                removeDisplayUnitForIdentifierInBannerOfName(identifier, collection);
            }
            else {
                removeDisplayUnitsInBannerOfName(collection);
            }
            return;
        }

        if (key.equals("subcatalog")) {
            if (identifier != null) {
                removeDisplayUnitForSubcatalog(identifier);
            }
            return;
        }
    }

    @Override
    public void scriptSubmitForKey(BKScriptContext context, String key, String collection, String identifier, HashMap<String, Object> dataDict)
    {
        // collection
        if (key.equals("showcase")) {
            // Container keys only write through the DAO and evict the cache entry; the in-memory
            // lists are not updated here.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", collection, dataDict);
            setDisplayUnitInShowcaseOfName(displayUnit, collection);
            return;
        }
        if (key.equals("collection")) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collection, dataDict);
            setDisplayUnitInCollectionOfName(displayUnit, collection);
            return;
        }
        if (key.equals("panes")) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", collection, dataDict);
            setDisplayUnitInPanesOfName(displayUnit, collection);
            return;
        }
        if (key.equals("banner")) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", collection, dataDict);
            setDisplayUnitInBannerOfName(displayUnit, collection);
            return;
        }
        if (key.equals("subcatalog")) {
            // The identifier is both the unit's identifier and the key the DAO stores it under.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            setDisplayUnitForSubcatalog(displayUnit, identifier);
            return;
        }

        // entity

        if (key.equals("product")) {
            // An empty "stores" array counts as missing. A free product submitted with "stores":
            // [] still ends up with the single store "jalsavo".
            ArrayList<String> storesArray = NSDictionary.getArrayForKey(dataDict, "stores");
            // Entity keys go through the set* methods, which merge into any existing in-memory
            // entity and then write through the DAO.
            boolean isFree = NSDictionary.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> itemsArray = NSDictionary.getArrayForKey(dataDict, "items");

            // Default value for "stores" is the "jalsavo" store (if the product is
            // free of charge) or mDefaultStore.

            if (storesArray == null || storesArray.size() == 0)
                storesArray = NSArray.getArrayWithObjects(new String[] { isFree ? "jalsavo" : mDefaultStore });

            // Add

            StoreProduct storeProduct = new StoreProduct(identifier, storesArray, isFree, itemsArray, dataDict);
            // setProduct merges into an existing product with the same identifier rather than
            // replacing it.
            setProduct(storeProduct);
            return;
        }
        if (key.equals("series")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreSeries storeSeries = new StoreSeries(identifier, title, dataDict);
            setSeries(storeSeries);
            return;
        }
        if (key.equals("item")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            ArrayList<String> seriesArray = NSDictionary.getArrayForKey(dataDict, "series");
            // The item's "series" array is read here and passed to the constructor along with the
            // whole dictionary.
            StoreItem storeItem = new StoreItem(identifier, title, seriesArray, dataDict);
            setItem(storeItem);
            return;
        }
        if (key.equals("membership")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreMembership storeMembership = new StoreMembership(identifier, title, dataDict);
            setMembership(storeMembership);
            return;
        }
        if (key.equals("points")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StorePoints storePoints = new StorePoints(identifier, title, dataDict);
            setPoints(storePoints);
            return;
        }
        if (key.equals("event")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreEvent storeEvent = new StoreEvent(identifier, title, dataDict);
            setEvent(storeEvent);
            return;
        }
        if (key.equals("app")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreApp storeApp = new StoreApp(identifier, title, dataDict);
            setApp(storeApp);
            return;
        }
        if (key.equals("ad")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreAd storeAd = new StoreAd(identifier, title, dataDict);
            setAd(storeAd);
            return;
        }
        if (key.equals("notification")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreNotification storeNotification = new StoreNotification(identifier, title, dataDict);
            setNotification(storeNotification);
            return;
        }
    }

    @Override
    public void scriptUpdateForKey(BKScriptContext context, String key, String collection, Object object)
    {
        // collection
        if (key.equals("showcase")) {
            // A list appends to the showcase and a dictionary replaces the entry with the same
            // "id"; both recategorize afterwards. Already filed entries lost their "categories"
            // key, so only entries that still carry it are filed again. Null resets the showcase,
            // and any other type is ignored.
            if (object instanceof ArrayList)
            {
                updateShowcaseOfNameWithData(collection, (ArrayList<Object>)object);
                updateCategoryForShowcaseOfName(collection);
            }
            else if (object instanceof HashMap)
            {
                updateDataDictForShowcaseOfName(collection, (HashMap<String, Object>)object);
                updateCategoryForShowcaseOfName(collection);
            }
            else if (object == null)
            {
                resetShowcaseOfName(collection);
            }
            return;
        }
        if (key.equals("collection")) {
            if (object instanceof ArrayList)
            {
                // Appends to the collection, then files any new entries that carry categories.
                updateCollectionOfNameWithData(collection, (ArrayList<Object>)object);
                updateCategoryForCollectionOfName(collection);
            }
            else if (object instanceof HashMap)
            {
                updateDataDictForCollectionOfName(collection, (HashMap<String, Object>)object);
                updateCategoryForCollectionOfName(collection);
            }
            else if (object == null)
            {
                resetCollectionOfName(collection);
            }
            return;
        }
        if (key.equals("panes")) {
            if (object instanceof ArrayList)
            {
                // Appends to the pane, then files any new entries that carry categories.
                updatePanesOfNameWithData(collection, (ArrayList<Object>)object);
                updateCategoryForPanesOfName(collection);
            }
            else if (object instanceof HashMap)
            {
                updateDataDictForPanesOfName(collection, (HashMap<String, Object>)object);
                updateCategoryForPanesOfName(collection);
            }
            else if (object == null)
            {
                resetPanesOfName(collection);
            }
            return;
        }
        if (key.equals("banner")) {
            if (object instanceof ArrayList)
            {
                // Appends to the banner, then files any new entries that carry categories.
                updateBannerOfNameWithData(collection, (ArrayList<Object>)object);
                updateCategoryForBannerOfName(collection);
            }
            else if (object instanceof HashMap)
            {
                updateDataDictForBannerOfName(collection, (HashMap<String, Object>)object);
                updateCategoryForBannerOfName(collection);
            }
            else if (object == null)
            {
                resetBannerOfName(collection);
            }
            return;
        }
    }

    @Override
    public HashMap<String, Object> scriptValueForKey(BKScriptContext scriptContext, String collection, String name, String identifier) {
        // collection is the kind and name the container. A null kind searches all containers
        // through getDisplayUnitForIdentifier, the cache included. Entity kinds return the
        // entity's data dictionary and unknown kinds return null.
        if (collection == null) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(identifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("showcase")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("collection")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("panes")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("banner")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("subcatalog")) {
            DisplayUnit displayUnit = this.getDisplayUnitForSubcatalog(identifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("product")) {
            StoreProduct product = this.getProductForIdentifier(identifier);
            return product != null ? product.getDataDict() : null;
        } else if (collection.equals("series")) {
            StoreSeries series = this.getSeriesForIdentifier(identifier);
            return series != null ? series.getDataDict() : null;
        } else if (collection.equals("item")) {
            StoreItem item = this.getItemForIdentifier(identifier);
            return item != null ? item.getDataDict() : null;
        } else if (collection.equals("membership")) {
            StoreMembership membership = this.getMembershipForIdentifier(identifier);
            return membership != null ? membership.getDataDict() : null;
        } else if (collection.equals("points")) {
            StorePoints points = this.getPointsForIdentifier(identifier);
            return points != null ? points.getDataDict() : null;
        } else if (collection.equals("event")) {
            StoreEvent event = this.getEventForIdentifier(identifier);
            return event != null ? event.getDataDict() : null;
        } else if (collection.equals("app")) {
            StoreApp app = this.getAppForIdentifier(identifier);
            return app != null ? app.getDataDict() : null;
        } else if (collection.equals("ad")) {
            StoreAd ad = this.getAdForIdentifier(identifier);
            return ad != null ? ad.getDataDict() : null;
        } else if (collection.equals("notification")) {
            StoreNotification notification = this.getNotificationForIdentifier(identifier);
            return notification != null ? notification.getDataDict() : null;
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext scriptContext, String collection, String name, String filter, String identifier, ArrayList<Object> rangeValues, ArrayList<Object> sortRuleValues) {
        // The branch depends on three things. A filter selects the category variant, an identifier
        // adds a further string argument, and sort values select the sort-rule variant. For
        // example, "showcase" with no filter or identifier, range [0, 20] and sort ["title",
        // "ascending"] calls getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule((0, 20), name,
        // rule).
        if (collection.equals("showcase")) {
            if (filter != null) {
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(this.getRangeFromValues(rangeValues), name, filter, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(this.getRangeFromValues(rangeValues), name, filter, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    NSRange range = this.getRangeFromValues(rangeValues);
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, name, filter, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, name, filter);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            } else {
                NSRange range = this.getRangeFromValues(rangeValues);
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, name, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, name, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, name, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, name);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            }
        } else if (collection.equals("collection")) {
            if (filter != null) {
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(this.getRangeFromValues(rangeValues), name, filter, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(this.getRangeFromValues(rangeValues), name, filter, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    NSRange range = this.getRangeFromValues(rangeValues);
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, name, filter, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, name, filter);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            } else {
                NSRange range = this.getRangeFromValues(rangeValues);
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, name, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(range, name, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, name, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(range, name);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            }
        } else if (collection.equals("panes")) {
            // Panes and banners take only the range and an optional filter; identifier and sort
            // values are ignored.
            NSRange range = this.getRangeFromValues(rangeValues);
            if (filter != null) {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, name, filter);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            } else {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfName(range, name);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            }
        } else if (collection.equals("banner")) {
            NSRange range = this.getRangeFromValues(rangeValues);
            if (filter != null) {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, filter);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            } else {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfName(range, name);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            }
        }

        return null;
    }

    /**
     * An ad already in memory is updated in place, so holders of that object see the change. The
     * DAO always gets the object passed in.
     */
    public void setAd(StoreAd ad) {
        synchronized (mAds) {
            StoreAd existingAd = mAds.get(ad.getIdentifier());
            if (existingAd != null) {
                existingAd.updateWithAd(ad);
            } else {
                mAds.put(ad.getIdentifier(), ad);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setAd(ad);
        }
    }

    /**
     * Same merge-or-insert as setAd, then a DAO write.
     */
    public void setApp(StoreApp app) {
        synchronized (mApps) {
            StoreApp existingApp = mApps.get(app.getIdentifier());
            if (existingApp != null) {
                existingApp.updateWithApp(app);
            } else {
                mApps.put(app.getIdentifier(), app);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setApp(app);
        }
    }

    /**
     * Writes through the DAO and evicts the cached unit; mSubviews is not changed, and without a
     * database only the eviction happens.
     */
    public void setDisplayUnitForSubView(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitForSubView(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * DAO write plus cache eviction; mSubcatalogs is not changed.
     */
    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitForSubcatalog(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * DAO write plus cache eviction; mBanners is not changed.
     */
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * DAO write plus cache eviction; mCollections is not changed.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * DAO write plus cache eviction; mPanes is not changed.
     */
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * DAO write plus cache eviction; mShowcases is not changed.
     */
    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Merge-or-insert into mEvents, then a DAO write.
     */
    public void setEvent(StoreEvent event) {
        synchronized (mEvents) {
            StoreEvent existingEvent = mEvents.get(event.getIdentifier());
            if (existingEvent != null) {
                existingEvent.updateWithEvent(event);
            } else {
                mEvents.put(event.getIdentifier(), event);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setEvent(event);
        }
    }

    /**
     * Merge-or-insert into mItems, then a DAO write.
     */
    public void setItem(StoreItem item) {
        synchronized (mItems) {
            StoreItem existingItem = mItems.get(item.getIdentifier());
            if (existingItem != null) {
                existingItem.updateWithItem(item);
            } else {
                mItems.put(item.getIdentifier(), item);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setItem(item);
        }
    }

    /**
     * Builds the same key getLastUpdatedDate reads. apply() writes in the background, so the value
     * can be read back at once but may not be on disk yet.
     */
    public void setLastUpdatedDate(Date lastUpdatedDate) {
        synchronized (mCatalog) {
            String suiteName = "StoreCatalog";
            String key = String.format("%s:%s:%s", suiteName, mCatalog.getIdentifier(), "LastUpdatedDate");
            SharedPreferences userDefaults = NSUserDefaults.getUserDefaultsWithSuiteName(suiteName);
            SharedPreferences.Editor editor = userDefaults.edit();
            editor.putLong(key, lastUpdatedDate.getTime());
            editor.apply();
        }
    }

    /**
     * Merge-or-insert into mMemberships, then a DAO write.
     */
    public void setMembership(StoreMembership membership) {
        synchronized (mMemberships) {
            StoreMembership existingMembership = mMemberships.get(membership.getIdentifier());
            if (existingMembership != null) {
                existingMembership.updateWithMembership(membership);
            } else {
                mMemberships.put(membership.getIdentifier(), membership);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setMembership(membership);
        }
    }

    /**
     * Plain write without locking.
     */
    public void setNeedsToUpdate(boolean flag) {
        mNeedsToUpdate = flag;
    }

    /**
     * Merge-or-insert into mNotifications, then a DAO write.
     */
    public void setNotification(StoreNotification notification) {
        synchronized (mNotifications) {
            StoreNotification existingNotification = mNotifications.get(notification.getIdentifier());
            if (existingNotification != null) {
                existingNotification.updateWithNotification(notification);
            } else {
                mNotifications.put(notification.getIdentifier(), notification);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setNotification(notification);
        }
    }

    /**
     * Merge-or-insert into mPoints, then a DAO write.
     */
    public void setPoints(StorePoints points) {
        synchronized (mPoints) {
            StorePoints existingPoints = mPoints.get(points.getIdentifier());
            if (existingPoints != null) {
                existingPoints.updateWithPoints(points);
            } else {
                mPoints.put(points.getIdentifier(), points);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setPoints(points);
        }
    }

    /**
     * Merge-or-insert into mProducts, then a DAO write.
     */
    public void setProduct(StoreProduct product) {
        synchronized (mProducts) {
            StoreProduct existingProduct = mProducts.get(product.getIdentifier());
            if (existingProduct != null) {
                existingProduct.updateWithProduct(product);
            } else {
                mProducts.put(product.getIdentifier(), product);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setProduct(product);
        }
    }

    /**
     * Merge-or-insert into mSeries, then a DAO write.
     */
    public void setSeries(StoreSeries series) {
        synchronized (mSeries) {
            StoreSeries existingSeries = mSeries.get(series.getIdentifier());
            if (existingSeries != null) {
                existingSeries.updateWithSeries(series);
            } else {
                mSeries.put(series.getIdentifier(), series);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setSeries(series);
        }
    }

    /**
     * DAO-only; nothing is stored without a database.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> stateParams, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setStateParamsForIdentifier(stateParams, identifier);
        }
    }

    /**
     * The DAO is released before the catalog content changes. Afterwards the old database copy is
     * removed and everything is rebuilt, so the DAO reopened by loadCatalogData reads the updated
     * catalog.
     */
    public void updateWithZippedFile(String zippedCatalog) {
        synchronized (mCatalog) {
            this.unloadDatabase();

            mCatalog.updateWithZippedFile(zippedCatalog);

            this.discardDatabase();
            this.loadCatalogData();
            this.resetResourceLoader();
        }
    }

    /**
     * Plain write; only getStoragePath reads it back.
     */
    public void setStoragePath(String storagePath) {
        mStoragePath = storagePath;
    }

    // Unload the catalog database and reset the resource loader
    public void unloadData() {
        // After this, database fallbacks are skipped because mCatalogDAO is null, even though
        // mUsesDatabase keeps its value until the next load.
        synchronized (mCatalog) {
            this.unloadDatabase();
            this.resetResourceLoader();
        }
    }

    // Unlock the catalog data
    public void unlock() {
        // Clears the flag under the instance monitor.
        synchronized (this) {
            mLocked = false;
        }
    }

    // Whether the catalog uses a database
    public boolean usesDatabase() { return mUsesDatabase; }

    // Update of categories
    public void updateCategoriesWithData(Object data) {
        // An array becomes the "__DEFAULT__" subcatalog. A dictionary adds or replaces one
        // subcatalog per key. Values are stored as given, not copied, and any other type changes
        // nothing.
        synchronized (mCategories) {
            if (data instanceof ArrayList<?>) {
                mCategories.put("__DEFAULT__", data);
            } else if (data instanceof HashMap<?,?>) {
                HashMap<String, Object> map = (HashMap<String, Object>) data;
                for (String key : map.keySet()) {
                    mCategories.put(key, map.get(key));
                }
            }
        }
    }

    // Update of products
    public void updateProductsWithData(HashMap<String, Object> data) {
        // Replaces any product with the same key, unlike setProduct, which merges. A product with
        // no stores gets one default: the fixed free-store name when free of charge, otherwise
        // mDefaultStore.
        synchronized (mProducts) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);

                ArrayList<String> store = NSDictionary.getArrayForKey(info, "stores");
                boolean freeOfCharge = NSDictionary.getBoolForKey(info, "free-of-charge");
                ArrayList<String> items = NSDictionary.getArrayForKey(info, "items");
                if (store == null || store.size() == 0) {
                    store = NSArray.getArrayWithObjects(new String[] { freeOfCharge ? "jalsavo" : mDefaultStore });
                }
                StoreProduct product = new StoreProduct(key, store, freeOfCharge, items, info);
                mProducts.put(key, product);
            }
        }
    }

    // Update of series
    public void updateSeriesWithData(HashMap<String, Object> data) {
        // Replaces any series with the same key; the title comes from "title".
        synchronized (mSeries) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreSeries series = new StoreSeries(key, title, info);
                mSeries.put(key, series);
            }
        }
    }

    // Update of items
    public void updateItemsWithData(HashMap<String, Object> data) {
        // Replaces any item with the same key; title and series list come from the item's
        // dictionary.
        synchronized (mItems) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                ArrayList<String> series = NSDictionary.getArrayForKey(info, "series");
                StoreItem item = new StoreItem(key, title, series, info);
                mItems.put(key, item);
            }
        }
    }

    // Update of memberships
    public void updateMembershipsWithData(HashMap<String, Object> data) {
        // Replaces any membership with the same key.
        synchronized (mMemberships) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreMembership membership = new StoreMembership(key, title, info);
                mMemberships.put(key, membership);
            }
        }
    }

    // Update of points
    public void updatePointsWithData(HashMap<String, Object> data) {
        // Replaces any points entry with the same key.
        synchronized (mPoints) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StorePoints points = new StorePoints(key, title, info);
                mPoints.put(key, points);
            }
        }
    }

    // Update of events
    public void updateEventsWithData(HashMap<String, Object> data) {
        // Replaces any event with the same key.
        synchronized (mEvents) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreEvent event = new StoreEvent(key, title, info);
                mEvents.put(key, event);
            }
        }
    }

    // Update of apps
    public void updateAppsWithData(HashMap<String, Object> data) {
        // Replaces any app with the same key.
        synchronized (mApps) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreApp app = new StoreApp(key, title, info);
                mApps.put(key, app);
            }
        }
    }

    // Update of ads
    public void updateAdsWithData(HashMap<String, Object> data) {
        // Replaces any ad with the same key.
        synchronized (mAds) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreAd ad = new StoreAd(key, title, info);
                mAds.put(key, ad);
            }
        }
    }

    // Update of notifications
    public void updateNotificationsWithData(HashMap<String, Object> data) {
        // Replaces any notification with the same key.
        synchronized (mNotifications) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);
                String title = NSDictionary.getStringForKey(info, "title");
                StoreNotification notification = new StoreNotification(key, title, info);
                mNotifications.put(key, notification);
            }
        }
    }

    // Update of panes of the specified name
    public void updatePanesOfNameWithData(String name, ArrayList<Object> data) {
        // Appends to the pane list, creating it when missing. It does not categorize the new
        // entries; scriptUpdateForKey calls updateCategoryForPanesOfName afterwards.
        synchronized (mPanes) {
            ArrayList<Object> panes = (ArrayList<Object>) mPanes.get(name);
            if (panes == null) {
                panes = new ArrayList<Object>();
                mPanes.put(name, panes);

            }
            panes.addAll(data);
        }
    }

    // Update of banners of the specified name
    public void updateBannerOfNameWithData(String name, ArrayList<Object> data) {
        // Appends to the banner list, creating it when missing; categorizing is a separate call.
        synchronized (mBanners) {
            ArrayList<Object> banners = (ArrayList<Object>) mBanners.get(name);
            if (banners == null) {
                banners = new ArrayList<Object>();
                mBanners.put(name, banners);
            }
            banners.addAll(data);
        }
    }

    // Update of showcases of the specified name
    public void updateShowcaseOfNameWithData(String name, ArrayList<Object> data) {
        // Appends to the showcase list, creating it when missing; categorizing is a separate call.
        synchronized (mShowcases) {
            ArrayList<Object> showcases = (ArrayList<Object>) mShowcases.get(name);
            if (showcases == null) {
                showcases = new ArrayList<Object>();
                mShowcases.put(name, showcases);
            }
            showcases.addAll(data);
        }
    }

    // Update of collections of the specified name
    public void updateCollectionOfNameWithData(String name, ArrayList<Object> data) {
        // Appends to the collection list, creating it when missing; categorizing is a separate
        // call.
        synchronized (mCollections) {
            ArrayList<Object> collections = (ArrayList<Object>) mCollections.get(name);
            if (collections == null) {
                collections = new ArrayList<Object>();
                mCollections.put(name, collections);
            }
            collections.addAll(data);
        }
    }

    // Update of panes of the specified name under the given category
    public void updateCategorizedPanesOfNameWithData(String name, String category, ArrayList<Object> panes) {
        // Appends straight into one category bucket, creating the pane's bucket map and the bucket
        // as needed; mPanes is not changed.
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorizedPanes = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (categorizedPanes == null) {
                categorizedPanes = new HashMap<String, Object>();
                mCategorizedPanes.put(name, categorizedPanes);
            }

            ArrayList<Object> newPanes = (ArrayList<Object>) categorizedPanes.get(category);
            if (newPanes == null) {
                newPanes = new ArrayList<Object>();
                categorizedPanes.put(category, newPanes);
            }
            newPanes.addAll(panes);
        }
    }

    // Update of banners of the specified name under the given category
    public void updateCategorizedBannerOfNameWithData(String name, String category, ArrayList<Object> banners) {
        // Appends straight into one category bucket of the banner; mBanners is not changed.
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> categorizedBanners = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanners == null) {
                categorizedBanners = new HashMap<String, Object>();
                mCategorizedBanners.put(name, categorizedBanners);
            }

            ArrayList<Object> newBanners = (ArrayList<Object>) categorizedBanners.get(category);
            if (newBanners == null) {
                newBanners = new ArrayList<Object>();
                categorizedBanners.put(category, newBanners);
            }
            newBanners.addAll(banners);
        }
    }

    // Update of showcases of the specified name under the given category
    public void updateCategorizedShowcaseOfNameWithData(String name, String category, ArrayList<Object> showcases) {
        // Appends straight into one category bucket of the showcase; mShowcases is not changed.
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorizedShowcases = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (categorizedShowcases == null) {
                categorizedShowcases = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, categorizedShowcases);
            }

            ArrayList<Object> newShowcases = (ArrayList<Object>) categorizedShowcases.get(category);
            if (newShowcases == null) {
                newShowcases = new ArrayList<Object>();
                categorizedShowcases.put(category, newShowcases);
            }
            newShowcases.addAll(showcases);
        }
    }

    // Update of collections of the specified name under the given category
    public void updateCategorizedCollectionOfNameWithData(String name, String category, ArrayList<Object> collections) {
        // Appends straight into one category bucket of the collection; mCollections is not
        // changed.
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> categorizedCollections = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (categorizedCollections == null) {
                categorizedCollections = new HashMap<String, Object>();
                mCategorizedCollections.put(name, categorizedCollections);
            }

            ArrayList<Object> newCollections = (ArrayList<Object>) categorizedCollections.get(category);
            if (newCollections == null) {
                newCollections = new ArrayList<Object>();
                categorizedCollections.put(category, newCollections);
            }
            newCollections.addAll(collections);
        }
    }

    // Categorize panes of the specified name
    public void updateCategoryForPanesOfName(String name) {
        // Files each pane dictionary under every name in its "categories" list, then removes that
        // key. For example, {id: p1, categories: [a, b]} is added to buckets a and b and becomes
        // {id: p1}, so a second run does not file it again. The categorized lock is taken before
        // mPanes.
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorizedPanes = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (categorizedPanes == null) {
                categorizedPanes = new HashMap<String, Object>();
                mCategorizedPanes.put(name, categorizedPanes);
            }

            // Map panes to categories and remove the categories field
            synchronized (mPanes) {
                ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>) mPanes.get(name);
                for (HashMap<String, Object> pane : NSArray.safeArray(panes)) {
                    ArrayList<String> categoryList = NSDictionary.getSafeArrayForKey(pane, "categories");
                    for (String category : categoryList) {
                        ArrayList<Object> categorizedPaneList = (ArrayList<Object>) categorizedPanes.get(category);
                        if (categorizedPaneList == null) {
                            categorizedPaneList = new ArrayList<Object>();
                            categorizedPanes.put(category, categorizedPaneList);
                        }
                        categorizedPaneList.add(pane);
                    }
                    pane.remove("categories");
                }
            }
        }
    }

    // Categorize banners of the specified name
    public void updateCategoryForBannerOfName(String name) {
        // Same filing for banners, locking mCategorizedBanners before mBanners.
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (categorizedBanner == null) {
                categorizedBanner = new HashMap<String, Object>();
                mCategorizedBanners.put(name, categorizedBanner);
            }

            // Map banners to categories and remove the categories field
            synchronized (mBanners) {
                ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
                for (HashMap<String, Object> banner : NSArray.safeArray(banners)) {
                    ArrayList<String> categoryList = NSDictionary.getSafeArrayForKey(banner, "categories");
                    for (String category : categoryList) {
                        ArrayList<Object> categorizedBannerList = (ArrayList<Object>) categorizedBanner.get(category);
                        if (categorizedBannerList == null) {
                            categorizedBannerList = new ArrayList<Object>();
                            categorizedBanner.put(category, categorizedBannerList);
                        }
                        categorizedBannerList.add(banner);
                    }
                    banner.remove("categories");
                }
            }
        }
    }

    // Categorize showcases of the specified name
    public void updateCategoryForShowcaseOfName(String name) {
        // Same filing for showcases, locking mCategorizedShowcases before mShowcases.
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorizedShowcases = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (categorizedShowcases == null) {
                categorizedShowcases = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, categorizedShowcases);
            }

            // Map showcases to categories and remove the categories field
            synchronized (mShowcases) {
                ArrayList<HashMap<String, Object>> showcases = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
                for (HashMap<String, Object> showcase : NSArray.safeArray(showcases)) {
                    ArrayList<String> categoryList = NSDictionary.getSafeArrayForKey(showcase, "categories");
                    for (String category : categoryList) {
                        ArrayList<Object> categorizedShowcaseList = (ArrayList<Object>) categorizedShowcases.get(category);
                        if (categorizedShowcaseList == null) {
                            categorizedShowcaseList = new ArrayList<Object>();
                            categorizedShowcases.put(category, categorizedShowcaseList);
                        }
                        categorizedShowcaseList.add(showcase);
                    }
                    showcase.remove("categories");
                }
            }
        }
    }

    // Categorize collections of the specified name
    public void updateCategoryForCollectionOfName(String name) {
        // Same filing for collections, locking mCategorizedCollections before mCollections.
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> categorizedCollections = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (categorizedCollections == null) {
                categorizedCollections = new HashMap<String, Object>();
                mCategorizedCollections.put(name, categorizedCollections);
            }

            // Map collections to categories and remove the categories field
            synchronized (mCollections) {
                ArrayList<HashMap<String, Object>> collections = (ArrayList<HashMap<String, Object>>) mCollections.get(name);
                for (HashMap<String, Object> collection : NSArray.safeArray(collections)) {
                    ArrayList<String> categoryList = NSDictionary.getSafeArrayForKey(collection, "categories");
                    for (String category : categoryList) {
                        ArrayList<Object> categorizedCollectionList = (ArrayList<Object>) categorizedCollections.get(category);
                        if (categorizedCollectionList == null) {
                            categorizedCollectionList = new ArrayList<Object>();
                            categorizedCollections.put(category, categorizedCollectionList);
                        }
                        categorizedCollectionList.add(collection);
                    }
                    collection.remove("categories");
                }
            }
        }
    }

    // Update info for pane
    public void updateDataDictForPanesOfName(String name, HashMap<String, Object> data) {
        // Replaces the contents of the first pane dictionary whose "id" equals the data's "id".
        // The object stays the same, so any category bucket holding it sees the new contents. Data
        // with no matching id is dropped, not appended.
        synchronized (mPanes) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>) mPanes.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> pane : NSArray.safeArray(panes)) {
                String paneId = NSDictionary.getStringForKey(pane, "id");
                if (NSString.isEqualToString(dataId, paneId)) {
                    NSDictionary.setDictionary(pane, data);
                    break;
                }
            }
        }
    }

    // Update info for banner
    public void updateDataDictForBannerOfName(String name, HashMap<String, Object> data) {
        // Same in-place replacement for banners; unmatched data is dropped.
        synchronized (mBanners) {
            ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> banner : NSArray.safeArray(banners)) {
                String bannerId = NSDictionary.getStringForKey(banner, "id");
                if (NSString.isEqualToString(dataId, bannerId)) {
                    NSDictionary.setDictionary(banner, data);
                    break;
                }
            }
        }
    }

    // Update info for showcase
    public void updateDataDictForShowcaseOfName(String name, HashMap<String, Object> data) {
        // Same in-place replacement for showcases; unmatched data is dropped.
        synchronized (mShowcases) {
            ArrayList<HashMap<String, Object>> showcases = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> showcase : NSArray.safeArray(showcases)) {
                String showcaseId = NSDictionary.getStringForKey(showcase, "id");
                if (NSString.isEqualToString(dataId, showcaseId)) {
                    NSDictionary.setDictionary(showcase, data);
                    break;
                }
            }
        }
    }

    // Update info for collection
    public void updateDataDictForCollectionOfName(String name, HashMap<String, Object> data) {
        // Same in-place replacement for collections; unmatched data is dropped.
        synchronized (mCollections) {
            ArrayList<HashMap<String, Object>> collections = (ArrayList<HashMap<String, Object>>) mCollections.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> collection : NSArray.safeArray(collections)) {
                String collectionId = NSDictionary.getStringForKey(collection, "id");
                if (NSString.isEqualToString(dataId, collectionId)) {
                    NSDictionary.setDictionary(collection, data);
                    break;
                }
            }
        }
    }

    // Uncache a display unit
    public void uncacheDisplayUnit(DisplayUnit unit) {
        // Removes by identifier only, whatever container the cached unit came from.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(unit.getIdentifier());
        }
    }

    public void updateReadingsForTypeWithData(String type, HashMap<String, Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> typedPurchases = (HashMap<String, Object>) mPurchases.get(type);
            if (typedPurchases != null) {
                typedPurchases.putAll(data);
            }
        }
    }

    /**
     * Merges into the purchase map of one type; a type with no map yet is ignored rather than
     * created.
     */
    public void updatePurchasesForTypeWithData(String type, HashMap<String, Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> typedPurchases = (HashMap<String, Object>) mPurchases.get(type);
            if (typedPurchases != null) {
                typedPurchases.putAll(data);
            }
        }
    }

    /**
     * Merges into the promo map of one type; a missing type is ignored.
     */
    public void updatePromosForTypeWithData(String type, HashMap<String, Object> data) {
        synchronized (mPromos) {
            HashMap<String, Object> typedPromos = (HashMap<String, Object>) mPromos.get(type);
            if (typedPromos != null) {
                typedPromos.putAll(data);
            }
        }
    }

    /**
     * Merges into the auxiliary map of one type; a missing type is ignored.
     */
    public void updateAuxiliaryForTypeWithData(String type, HashMap<String, Object> data) {
        synchronized (mAuxiliary) {
            HashMap<String, Object> typedAuxes = (HashMap<String, Object>) mAuxiliary.get(type);
            if (typedAuxes != null) {
                typedAuxes.putAll(data);
            }
        }
    }

    /**
     * Script-facing wrapper: every call takes the BKScriptContext from the JSObject, converts
     * loosely typed arguments, and forwards to the matching script* method of the wrapped catalog.
     */
    public static class Bridge extends JSObject implements StoreCatalogExport {
        /**
         * The StoreCatalog being wrapped; set once by the constructor.
         */
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext context, StoreCatalog catalog) {
            super(context, StoreCatalogExport.class);
            mCatalog = catalog;
        }

        public StoreCatalog getCatalog() {
            return mCatalog;
        }

        @Override
        public void update(String key, String collection, Object data) {
            // The data passes through toNative before dispatch; scriptUpdateForKey then branches
            // on whether it is an ArrayList, a HashMap or null.
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            mCatalog.scriptUpdateForKey(scriptContext, key, collection, this.toNative(data));
        }

        @Override
        public void remove(String key, String collection, Object identifier) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // The identifier is forwarded as a string, whatever value the script passed.
            mCatalog.scriptRemoveForKey(scriptContext, key, collection, this.toString(identifier));
        }

        @Override
        public void submit(String key, String collection, String identifier, HashMap<String, Object> values) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            mCatalog.scriptSubmitForKey(scriptContext, key, collection, identifier, values);
        }

        @Override
        public HashMap<String, Object> value(Object key, String collection, String identifier) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // The bridge's key, turned into a string, becomes the kind argument of
            // scriptValueForKey, and the bridge's collection becomes the container name.
            return mCatalog.scriptValueForKey(scriptContext, this.toString(key), collection, identifier);
        }

        @Override
        public String string(String key) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Answers from the string table named after the device language, or echoes the key.
            return mCatalog.scriptLocalizedStringForKey(scriptContext, key);
        }

        @Override
        public ArrayList<Object> values(String key, String collection, Object category, Object identifier, ArrayList<Object> rangeValues, ArrayList<Object> sortRuleValues) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // category and identifier are converted to strings, while rangeValues and sortRuleValues are
            // forwarded as received.
            return mCatalog.scriptValuesForKey(scriptContext, key, collection, this.toString(category), this.toString(identifier), rangeValues, sortRuleValues);
        }

        @Override
        public boolean contains(String key, String collection, String identifier) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Arguments pass through unchanged; without a database the answer is false.
            return mCatalog.scriptContainsForKey(scriptContext, key, collection, identifier);
        }

        @Override
        public int count(String key, String collection, Object category, Object identifier) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // category and identifier are turned into strings before the count dispatch.
            return mCatalog.scriptCountForKey(scriptContext, key, collection, this.toString(category), this.toString(identifier));
        }

        @Override
        public void categorize(String key, String collection, Object identifier, ArrayList<Object> categories, ArrayList<Object> removedCategories) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Only identifier is converted. categories and removedCategories pass through unchanged.
            mCatalog.scriptCategorizeForKey(scriptContext, key, collection, this.toString(identifier), categories, removedCategories);
        }

        @Override
        public ArrayList<String> categories(String key, String collection, String identifier) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Arguments pass through unchanged; null when nothing matches.
            return mCatalog.scriptCategoriesForKey(scriptContext, key, collection, identifier);
        }
    }
}
