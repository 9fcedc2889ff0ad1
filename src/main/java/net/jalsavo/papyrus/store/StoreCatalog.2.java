package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * Catalog facade: each lookup reads the in-memory maps first and falls back to mCatalogDAO only
 * when mUsesDatabase is set and a DAO exists. Each map is guarded by its own monitor, catalog data
 * by mCatalog and the resource loader by this, so no single lock covers the whole object.
 */
public class StoreCatalog implements StoreCatalogExportImpl
{
    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;
    
    private PapyrusCatalog mCatalog;
    private StoreResourceLoader mResourceLoader;
    
    private boolean mUsesDatabase;
    private CatalogDAO mCatalogDAO;
    
    private HashMap<String, StoreProduct> mProducts;
    private HashMap<String, StoreItem> mItems;    
    private HashMap<String, StoreApp> mApps;
    private HashMap<String, StoreAd> mAds;
    private HashMap<String, Object> mCategories;
    private HashMap<String, Object> mBanners;
    private HashMap<String, Object> mCategorizedBanners;
    private HashMap<String, Object> mCollections;
    private HashMap<String, Object> mAuxiliary;
    private HashMap<String, Object> mDisplayUnitCache;
    
    public PapyrusCatalog getCatalog()
    {
        return mCatalog;
    }
    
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
        synchronized (this)
        {
            // Uses the existing loader when there is one, otherwise goes through
            // getResourceLoader(). clearCaches, by contrast, does nothing while mResourceLoader is
            // null.
            StoreResourceLoader resourceLoader = mResourceLoader;
            
            if (resourceLoader == null)
            {
                resourceLoader = getResourceLoader();
            }
            
            resourceLoader.discardCaches();
        }        
    }
    
    /**
     * Holds the mCatalog monitor for all three steps so catalog getters see either the old state
     * or the discarded one. The order is catalog, then database, then resource loader.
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
     * Read without any lock, unlike the catalog getters that synchronize on mCatalog.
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
     * Builds a new DisplayUnit on every call, with a fixed identifier and the catalog identifier
     * as its container. Returns null when the catalog data has no "autorun" dictionary.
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
     * Delegates to the loader without taking the lock that clearCaches and discardCache hold.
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
     * The "bgm" value is a resource name resolved inside the "Audios" resources. Returns null when
     * the key is absent.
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
     * Returns a snapshot list, so later changes to mApps do not affect it. The order follows
     * HashMap iteration and is unspecified.
     */
    public ArrayList<StoreApp> getAppList()
    {
        synchronized (mApps)
        {
            return new ArrayList<StoreApp>(mApps.values());
        }
    }
    
    public ArrayList<StoreAd> getAdList()
    {
        synchronized (mAds)
        {
            return new ArrayList<StoreAd>(mAds.values());
        }
    }
    
    /**
     * item must be non-null. A database hit does not add the item to mItems.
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
        
        // The DAO is queried outside the mApps lock, so two threads can both miss and both fetch.
        // The later put simply replaces the earlier entry under the same identifier.
        if (mUsesDatabase && mCatalogDAO != null)
        {
            StoreApp app = mCatalogDAO.getAppForIdentifier(identifier);
            
            if (app != null)
            {
                // Apps found in the database are kept in mApps, so later calls and getAppList see
                // them. Category, collection, banner and auxiliary lookups keep no such copy and
                // reach the DAO on every miss.
                synchronized (mApps)
                {
                    mApps.put(identifier, app);
                }
                
                return app;
            }
        }        
        
        return null;
    }
    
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
                // Same caching as getAppForIdentifier: an ad fetched from the database stays in
                // mAds and shows up in getAdList afterwards.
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
     * A unit with an identifier that is already cached replaces the earlier entry.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit)
    {
        synchronized (mDisplayUnitCache)
        {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);            
        }
    }
    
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
        // Reads from the "__DEFAULT__" subcatalog, the same name getCategoryForIdentifier uses.
        return getCategoryAtIndexInSubcatalog(idx, "__DEFAULT__");
    }
    
    public DisplayUnit getCategoryAtIndexInSubcatalog(int idx, String subcatalogName)
    {
        synchronized (mCategories)
        {
            ArrayList<Object> categoryArray = (ArrayList<Object>)mCategories.get(subcatalogName);
            
            // Only the upper bound is checked, so idx must be non-negative; ArrayList.get throws
            // for a negative index. An index past the in-memory list falls through to the
            // database.
            if (categoryArray != null && idx < categoryArray.size())
            {
                HashMap<String, Object> categoryDict = (HashMap<String, Object>)categoryArray.get(idx);
                String identifier = NSDictionary.getStringForKey(categoryDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "category", subcatalogName, categoryDict);
                appendAuxiliaryForDisplayUnit(displayUnit);                
                return displayUnit;
            }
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
    
    public DisplayUnit getCategoryForIdentifier(String categoryName)
    {
        return getCategoryForIdentifierInSubcatalog(categoryName, "__DEFAULT__");
    }
    
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryName, String subcatalogName)
    {
        synchronized (mCategories)
        {
            ArrayList<Object> categoryArray = (ArrayList<Object>)mCategories.get(subcatalogName);
            
            if (categoryArray != null)
            {
                // Linear scan where the first entry whose "id" equals categoryName wins. Entries
                // without an "id" never match, and categoryName must not be null because equals is
                // called on it.
                for (Iterator iterator=categoryArray.iterator(); iterator.hasNext();)
                {
                    HashMap<String, Object> categoryDict = (HashMap<String, Object>)iterator.next();
                    String identifier = NSDictionary.getStringForKey(categoryDict, "id");
                    
                    if (categoryName.equals(identifier))
                    {
                        DisplayUnit displayUnit = new DisplayUnit(categoryName, "category", subcatalogName, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);                        
                        return displayUnit;
                    }                    
                }            
            }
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
        synchronized (mCollections)
        {
            ArrayList<Object> collectionArray = (ArrayList<Object>)mCollections.get(collectionName);
            
            if (collectionArray != null && idx < collectionArray.size())
            {
                HashMap<String, Object> collectionDict = (HashMap<String, Object>)collectionArray.get(idx);
                String identifier = NSDictionary.getStringForKey(collectionDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, collectionDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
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
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int idx, String collectionName, String categoryName)
    {
        // No in-memory source exists for category-filtered collections, so without a database this
        // always returns null.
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
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int idx, String collectionName, ArrayList<String> categories)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            // Units from this path and the sort-rule variant below are returned without
            // appendAuxiliaryForDisplayUnit, unlike the other display-unit lookups.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(idx, collectionName, categories);
        
            if (displayUnit != null)
            {
                return displayUnit;
            }
        }
        
        return null;
    }
    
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
        synchronized (mBanners)
        {
            ArrayList<Object> bannerArray = (ArrayList<Object>)mBanners.get(bannerName);
            
            if (bannerArray != null && idx < bannerArray.size())
            {
                HashMap<String, Object> bannerDict = (HashMap<String, Object>)bannerArray.get(idx);
                String identifier = NSDictionary.getStringForKey(bannerDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, bannerDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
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
    
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int idx, String bannerName, String categoryName)
    {
        synchronized (mCategorizedBanners)
        {
            // Categorized banners are nested: banner name maps to category name, which maps to a
            // list of unit dictionaries. A missing level at either step falls through to the
            // database.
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
     * Without a database the per-unit add is a no-op, so the categories list is left unchanged.
     */
    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categories, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
        // Covers every unit in the filtered collection from index 0; for example, a count of 5
        // gives NSRange(0, 5), meaning indexes 0 to 4.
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
     * Same lookup as for items, but under the "products" section, keyed by product identifier.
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
     * Same lookup as for items, but under the "series" section, keyed by series identifier.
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
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
        }
        
        return null;
    }
    
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
        }
        
        return null;
    }

    /**
     * Only the DAO records categories. Without a database this and the other add methods do
     * nothing.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }
    }
    
    public void addCategoriesInPanesOfName(ArrayList<String> categories, String paneName)
    {
        // Each pane unit is passed to addCategoriesInPanesForDisplayUnit in list order.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(paneName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categories, String paneName, String categoryName)
    {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }        
    }
    
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && mCatalogDAO != null)
        {
            mCatalogDAO.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
        }
    }

    public void addCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName)
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        // Spans all units of the showcase from index 0; with a count of 3 the range is NSRange(0,
        // 3).
        NSRange range = new NSRange(0, numberOfDisplayUnits);        
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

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
        ArrayList<Object> dataArray = new ArrayList<Object>(displayUnits.size());
        
        for (DisplayUnit displayUnit: displayUnits)
        {
            dataArray.add(displayUnit.getDataDict());
        }
        
        return dataArray;
    }
}
