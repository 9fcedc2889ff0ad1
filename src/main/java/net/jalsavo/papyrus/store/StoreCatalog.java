package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * Holds one catalog's store data, loaded from the PapyrusCatalog data dictionary into per-kind
 * maps. Each map is locked on itself while it is cleared or filled.
 */
public class StoreCatalog implements StoreCatalogExportImpl
{

	public enum ShowcaseSortType
	{
		RECOMMEND, RECENT, TITLE, AUTHOR
	}

	public enum ShowcaseSortOrder 
	{
		ASCENDING, DESCENDING, RANDOM, NOORDER
	}

	private PapyrusCatalog mCatalog;
	private String mDefaultStore;
	private String mDefaultPoints;
	private String mDefaultLayout;
	private boolean mPasscodeRequired;
	private boolean mLoginRequired;
	private boolean mAdultOnly;
	private boolean mNeedsNetwork;
	private boolean mNeedsToUpdate;
	private boolean mUsesDatabase;
	private HashMap<String,StoreProduct> mProducts;
	private HashMap<String,StoreSeries> mSeries;
	private HashMap<String,StoreItem> mItems;
	private HashMap<String,StoreMembership> mMemberships;
	private HashMap<String,StorePoints> mPoints;
	private HashMap<String,StoreEvent> mEvents;
	private HashMap<String,StoreApp> mApps;
	private HashMap<String,StoreAd> mAds;
	private HashMap<String,StoreNotification> mNotifications;
	private HashMap<String,Object> mSubviews;
	private HashMap<String,Object> mSubcatalogs;
	private HashMap<String,Object> mCategories;
	private HashMap<String,Object> mPanes;
	private HashMap<String,Object> mCategorizedPanes;
	private HashMap<String,Object> mBanners;
	private HashMap<String,Object> mCategorizedBanners;
	private HashMap<String,Object> mShowcases;
	private HashMap<String,Object> mCategorizedShowcases;
	private HashMap<String,Object> mCollections;
	private HashMap<String,Object> mCategorizedCollections;
	private HashMap<String,Object> mPurchases;
	private HashMap<String,Object> mPromos;
	private HashMap<String,Object> mReadings;
	private HashMap<String,Object> mAuxiliary;
	private HashMap<String,Object> mDisplayUnitCache;
	private boolean mLocked;
	private CatalogHistory mHistory;
	private StoreResourceLoader mResourceLoader;
	private String mStoragePath;
	private CatalogDAO mCatalogDAO;

	public StoreCatalog(String catalogName, String defaultStore)
	{
		this(new PapyrusCatalog(catalogName), defaultStore);
	}

	public StoreCatalog(String bundlePath, String dataPath, String assetPath, String catalogName, String defaultStore)
	{
		this(new PapyrusCatalog(bundlePath,dataPath,assetPath,catalogName), defaultStore);
	}

	/**
	 * The maps must all exist before loadCatalogData runs, because loading clears and fills them.
	 * A "default-store" entry in the catalog data replaces the defaultStore passed here.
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
			// The auxiliary unit's own "id" is dropped before merging, so it is not added to this
			// unit's data.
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
					// Every auxiliary value is cast to String, so a non-string value throws
					// ClassCastException. Example: prefix "aux" with key "title" gives
					// "aux.title".
					prefixedData.put(String.format("%s.%s",prefix,auxKey),(String)auxData.get(auxKey));
				}
				auxData = prefixedData;
			}
			displayUnit.appendDataDict(auxData);
		}
	}

	/**
	 * Only the data-path copy is deleted, so the next loadDatabase copies it again from the
	 * resources or assets.
	 */
	private void discardDatabase()
	{
		String dataPath = mCatalog.getDataPathWithName("catalog.sqlite");
		if(BKFileManager.fileExistsAtPath(dataPath))
			BKFileManager.removeItemAtPath(dataPath);
	}

	/**
	 * RECOMMEND and RECENT both sort by "id"; only TITLE and AUTHOR have keys of their own.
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
			sortKey = "id";
		}
		return sortKey;
	}

	/**
	 * NOORDER sorts the same as ASCENDING, and DESCENDING swaps the operands. RANDOM gives each
	 * comparison a fresh -1 or 1 and never 0. Null comes back only when sortOrder is null, since
	 * all four values are handled.
	 */
	public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String sortKey, ShowcaseSortOrder sortOrder)
	{
		Comparator<HashMap<String, Object>> comparator = null;
		if (sortOrder == ShowcaseSortOrder.ASCENDING || sortOrder == ShowcaseSortOrder.NOORDER)
		{
			comparator = new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
					return NSString.compare((String)NSDictionary.getStringForKey(o1,sortKey),NSDictionary.getStringForKey(o2,sortKey));
				}
			};
		}
		else if (sortOrder == ShowcaseSortOrder.DESCENDING)
		{
			comparator = new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
					return NSString.compare((String)NSDictionary.getStringForKey(o2,sortKey),NSDictionary.getStringForKey(o1,sortKey));
				}
			};
		}
		else
		{
			if (sortOrder == ShowcaseSortOrder.RANDOM)
			{
				comparator = new Comparator<HashMap<String, Object>>() {
					@Override
					public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
						// nextInt(2) + 1 is 1 or 2, so an even result (2) gives -1 and an odd one
						// (1) gives 1.
						int order = (new Random().nextInt(2) + 1);
						if(order % 2 == 0){
							return -1;
						} else {
							return 1;
						}
					}
				};
			}
		}
		return comparator;
	}

	/**
	 * Order matters. The default store is read before loadDatabase, because the DAO is opened with
	 * mDefaultStore. Every flag is true only for the exact, case-sensitive string "yes"; a missing
	 * key or any other value gives false.
	 */
	private void loadCatalogData()
	{
		String boolStr;

		// Loads default store.
        String storeName = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-store");
		// A null here keeps the value that was passed to the constructor.
		if (storeName != null)
			mDefaultStore = storeName;

		// Loads default points.
		storeName = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-points");
		if (storeName != null)
			mDefaultPoints = storeName;

		// Loads default layout.
		storeName = NSDictionary.getStringForKey(mCatalog.getDataDict(),"default-layout");
		if (storeName != null)
			mDefaultLayout = storeName;

		// Loads 'uses-database' flag.
		boolStr = NSDictionary.getStringForKey(mCatalog.getDataDict(),"uses-database");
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
		synchronized(mSeries)
		{
			mSeries.clear();
		}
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
		synchronized(mCategories)
		{
			mCategories.clear();
		}
		// Categories data is passed on as any object, without requiring a dictionary.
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
		// This is iterated without a null check, so it relies on getSafeDictionaryForKey returning
		// a map even when "panes" is absent.
		Iterator it = panesData.keySet().iterator();
		String key;
		while(it.hasNext())
		{
			key = (String)it.next();
			ArrayList paneWithKey = NSDictionary.getArrayForKey(panesData,key);
			// The list is copied so mPanes does not share a list with the catalog data. If
			// getArrayForKey gives null for a key, this constructor throws NullPointerException.
			ArrayList paneObj = new ArrayList(paneWithKey);
			synchronized(mPanes)
			{
				mPanes.put(key,paneObj);
			}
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
			ArrayList bannerObj = new ArrayList(bannerWithKey);
			synchronized(mBanners)
			{
				mBanners.put(key,bannerObj);
			}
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
			ArrayList showcaseObj = new ArrayList(showcaseWithKey);
			synchronized(mShowcases)
			{
				mShowcases.put(key,showcaseObj);
			}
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
			ArrayList collectionObj = new ArrayList(collectionWithKey);
			synchronized(mCollections)
			{
				mCollections.put(key,collectionObj);
			}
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
            // The copy keeps mPurchases apart from the catalog data. A key whose value
            // getDictionaryForKey returns as null makes this throw NullPointerException.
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
            HashMap auxObj = new HashMap(auxWithKey);
            synchronized(mAuxiliary)
            {
            	mAuxiliary.put(key,auxObj);
            }
		}

		// Clear cache for each display unit.
		synchronized(mDisplayUnitCache)
		{
			// This is cleared last because cached display units were built from the data that was
			// just replaced.
			mDisplayUnitCache.clear();
		}
	}

	/**
	 * If the resources hold no catalog.sqlite, the data-path copy is used, and it is seeded from
	 * an asset when missing. A database under the asset path is copied to the data path once, and
	 * an existing copy is never overwritten. A new bundled file is therefore not picked up until
	 * discardDatabase removes the old copy.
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
			dbPath = mCatalog.getDataPathWithName("catalog.sqlite");
			if(!BKFileManager.fileExistsAtPath(dbPath))
			{
				BKAssetManager.copyItemAtPath("Papyrus/auxiliary.sqlite",dbPath);
			}
		}
		// A database inside the assets is copied to the data path before use.
		if(NSString.hasPrefix(dbPath,mCatalog.getAssetPath()))
		{
			String tmpPath = dbPath;
			dbPath = mCatalog.getDataPathWithName("catalog.sqlite");
			if(!BKFileManager.fileExistsAtPath(dbPath))
			{
				// Relative paths are read through the asset manager, and absolute paths through
				// the file system.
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
		// The auxiliary database is seeded once from the asset and then kept across loads.
		if(!BKFileManager.fileExistsAtPath(auxPath))
		{
			BKAssetManager.copyItemAtPath("Papyrus/auxiliary.sqlite",auxPath);
		}
		// Opens the catalog and auxiliary databases.
		mCatalogDAO = CatalogDAO.initWithResourcePath(dbPath,auxPath,mDefaultStore);
	}

	/**
	 * Keys are collected first and removed after the loop, because removing entries while
	 * iterating values() would throw ConcurrentModificationException. Every cache value must be a
	 * DisplayUnit with a non-null type and owner, and it must be cached under its own identifier.
	 */
	private void removeCachedDisplayUnitsOfType(String boxType, String boxName)
	{
		synchronized(mDisplayUnitCache)
		{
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
	 * Does nothing when no DAO is open. The field is nulled so a second call cannot release the
	 * same DAO twice.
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
	 * Groups are searched in this order: collections, showcases, panes, then banners. Only the
	 * first group holding the identifier adds categories. If no group holds it, the list is left
	 * unchanged.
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
	 * Categories are appended to the caller's list, and nothing here removes duplicates.
	 */
	public void addCategoriesInBannerOfName(ArrayList<String> categories, String bannerName)
	{
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit obj = (DisplayUnit)it.next();
			addCategoriesInBannersForDisplayUnit(categories,obj);
		}
	}

	public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category)
	{
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName,category);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit obj = (DisplayUnit)it.next();
			addCategoriesInBannersForDisplayUnit(categories,obj);
		}
	}

	/**
	 * Categories come only from the database. Nothing is added when "uses-database" is off or no
	 * DAO is open. The field is read into a local once, so an unloadDatabase running between the
	 * check and the call cannot cause a NullPointerException.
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

	public void addCategoriesInCollectionOfName(ArrayList<String> categories, String collectionName)
	{
		int nrDisplayUnit = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
		// The range starts at 0 and its length is the unit count, so it covers the whole
		// collection; for example, 5 units give indexes 0 to 4.
		NSRange range = new NSRange(0L,nrDisplayUnit);
		ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInCollectionOfName(range,collectionName);
		Iterator it = displayUnits.iterator();
		while(it.hasNext())
		{
			DisplayUnit obj = (DisplayUnit)it.next();
			addCategoriesInCollectionsForDisplayUnit(categories,obj);
		}
	}

}
