package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.PapyrusCatalog;

public class StoreCatalog implements StoreCatalogExportImpl
{
    private CatalogDAO mCatalogDAO;
    private StoreResourceLoader mResourceLoader;
    private boolean mUsesDatabase;
    private PapyrusCatalog mCatalog;
    private String mDefaultStore;
    private HashMap<String, Object> mPanes;
    private HashMap<String, Object> mCategorizedPanes;
    private HashMap<String, Object> mBanners;
    private HashMap<String, Object> mCategorizedBanners;
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mCategorizedShowcases;
    private HashMap<String, Object> mCollections;
    private HashMap<String, Object> mCategorizedCollections;
    private HashMap<String, Object> mPurchases;
    private HashMap<String, Object> mPromos;
    private HashMap<String, Object> mAuxiliary;
    /**
     * Shared by every kind of collection and keyed by each entry's "id". The reset methods always
     * take this lock inside the lock of the collection map they are resetting, never the other way
     * round. Code that takes these two locks in the opposite order can deadlock against them.
     */
    private HashMap<String, Object> mDisplayUnitCache;

    
    //----------------------------------------------------------------------------------------------
    // Removal
    //----------------------------------------------------------------------------------------------

    public void removeDisplayUnitsInPanesOfNameForCategory(String name, String category)
    {
        // Only database rows are touched and no in-memory cache is cleared. When the database is
        // not in use this does nothing.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(name, category);
    }

    public void removeDisplayUnitsInShowcaseOfName(String name)
    {
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInShowcaseOfName(name);
        // Runs even when the database is off, so the in-memory showcase and its cached units are
        // cleared in every mode.
        removeCachedDisplayUnitsOfType("showcase", name);
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String name, String category)
    {
        // Database only; the in-memory categorized showcase is left as it is.
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(name, category);
    }


    //----------------------------------------------------------------------------------------------
    // Reset
    //----------------------------------------------------------------------------------------------

    public void reset()
    {
        // All five steps run while holding the catalog's lock. Other code that synchronizes on
        // mCatalog therefore never sees the catalog discarded but not yet reloaded. The resource
        // loader is dropped last, after the catalog data has been loaded again.
        synchronized (mCatalog) {
            mCatalog.discard();
            mCatalog.reloadData();
            discardDatabase();
            loadCatalogData();
            resetResourceLoader();
        }
    }
    
    /**
     * Does nothing unless the catalog uses a database and a DAO is present.
     */
    public void resetAllStateParams()
    {
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.resetAllStateParams();
    }
    
    /**
     * Empties the map for the type but keeps it registered under that type. An unknown type is a
     * no-op.
     */
    public void resetAuxiliaryForType(String type)
    {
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
            data = (ArrayList<Object>)mBanners.get(name);
            if (data != null) {
                // Ids are read from the list before it is cleared. Clearing first would leave the
                // cached display units for these ids behind with no way to find them.
                synchronized (mDisplayUnitCache) {
                    HashMap<String, Object> dataDict;
                    Iterator<Object> iterator = data.iterator();
                    while (iterator.hasNext()) {
                        dataDict = (HashMap<String, Object>)iterator.next();
                        mDisplayUnitCache.remove(NSDictionary.getStringForKey(dataDict, "id"));
                    }
                }
                // The list is emptied in place and stays mapped under the name, so anyone holding
                // a reference to it sees it empty.
                data.clear();
            }
        }

        //
        // Reset Cache for Categorized Banner
        //

        synchronized (mCategorizedBanners) {
            // The categorized lists for this name are dropped as a whole, and their ids are not
            // evicted from mDisplayUnitCache. Only the ids found in the plain list above are
            // evicted.
            HashMap<String, Object> categorizedData = (HashMap<String, Object>)mCategorizedBanners.get(name);
            if (categorizedData != null) {
                categorizedData.clear();
            }
        }
    }

    /**
     * Only the list for this one category is cleared. Other categories of the same banner and the
     * plain banner list are kept. The mCategorizedBanners lock is held across the cache eviction.
     */
    public void resetCategorizedBannerOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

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

    /**
     * Same as resetCategorizedBannerOfName, applied to one category of a collection.
     */
    public void resetCategorizedCollectionOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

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

    /**
     * Same as resetCategorizedBannerOfName, applied to one category of a panes set.
     */
    public void resetCategorizedPanesOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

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

    /**
     * Same as resetCategorizedBannerOfName, applied to one category of a showcase.
     */
    public void resetCategorizedShowcaseOfName(String name, String category)
    {
        HashMap<String, Object> categorizedData;
        ArrayList<Object> data;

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

    /**
     * Same two-stage reset as resetBannerOfName. Ids in the plain list are evicted from
     * mDisplayUnitCache, then the list and the categorized map for the name are emptied.
     */
    public void resetCollectionOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Collection
        //

        synchronized (mCollections) {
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

    /**
     * Same two-stage reset as resetBannerOfName, applied to panes.
     */
    public void resetPanesOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Panes
        //

        synchronized (mPanes) {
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

    /**
     * Empties the promo map for the type in place. The map stays registered, and an unknown type
     * is a no-op.
     */
    public void resetPromosForType(String type)
    {
        synchronized (mPromos) {
            HashMap<String, Object> dataDict = (HashMap<String, Object>)mPromos.get(type);
            if (dataDict != null) {
                dataDict.clear();
            }
        }
    }
    
    /**
     * Empties the purchase map for the type in place. An unknown type is a no-op.
     */
    public void resetPurchasesForType(String type)
    {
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
    
    /**
     * Clears the loader's caches, releases it and leaves mResourceLoader null. With no loader
     * present, only the null assignment happens.
     */
    public void resetResourceLoader()
    {
        synchronized (this) {
            if (mResourceLoader != null) {
                mResourceLoader.clearCaches();
                mResourceLoader.release();
            }
            mResourceLoader = null;
        }
    }

    /**
     * Same two-stage reset as resetBannerOfName, applied to a showcase. This is also the path
     * taken when a script updates a showcase with null.
     */
    public void resetShowcaseOfName(String name)
    {
        ArrayList<Object> data;

        //
        // Reset Cache for Showcase
        //

        synchronized (mShowcases) {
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

    /**
     * Database only, with the same guard as resetAllStateParams.
     */
    public void resetStateParamsForIdentifier(String identifier)
    {
        if (mUsesDatabase && mCatalogDAO != null)
            mCatalogDAO.resetStateParamsForIdentifier(identifier);
    }


    //----------------------------------------------------------------------------------------------
    // Scripting
    //----------------------------------------------------------------------------------------------

    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String collection, String identifier)
    {
        // key must not be null. Returns null, not an empty list, when the key is unknown or no
        // display unit with that identifier is in the named collection.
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
     * collection. Categories in categories are added before those in categories2 are removed, so a
     * category listed in both ends up removed. An identifier with no matching unit changes
     * nothing.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String key, String collection, String identifier, ArrayList<Object> categories, ArrayList<Object> categories2)
    {
        if (key.equals("showcase")) {
            if (identifier != null) {
                DisplayUnit displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
                if (displayUnit != null) {
                    if (categories != null) {
                        addCategoriesInShowcasesForDisplayUnit((ArrayList)categories, displayUnit);
                    }
                    if (categories2 != null) {
                        removeCategoriesInShowcasesForDisplayUnit((ArrayList)categories2, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInShowcaseOfName((ArrayList)categories, collection);
                }
                if (categories2 != null) {
                    removeCategoriesInShowcaseOfName((ArrayList)categories2, collection);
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
                    if (categories2 != null) {
                        removeCategoriesInCollectionsForDisplayUnit((ArrayList)categories2, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInCollectionOfName((ArrayList)categories, collection);
                }
                if (categories2 != null) {
                    removeCategoriesInCollectionOfName((ArrayList)categories2, collection);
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
                    if (categories2 != null) {
                        removeCategoriesInPanesForDisplayUnit((ArrayList)categories2, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInPanesOfName((ArrayList)categories, collection);
                }
                if (categories2 != null) {
                    removeCategoriesInPanesOfName((ArrayList)categories2, collection);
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
                    if (categories2 != null) {
                        removeCategoriesInBannersForDisplayUnit((ArrayList)categories2, displayUnit);
                    }
                }
            }
            else {
                if (categories != null) {
                    addCategoriesInBannerOfName((ArrayList)categories, collection);
                }
                if (categories2 != null) {
                    removeCategoriesInBannerOfName((ArrayList)categories2, collection);
                }
            }
            return;
        }
    }

    /**
     * Unknown keys report false rather than failing.
     */
    @Override
    public boolean scriptContainsForKey(BKScriptContext context, String key, String collection, String identifier)
    {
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

    /**
     * The identifier narrows the count only for showcases and collections; panes and banners
     * ignore it. Unknown keys count as 0.
     */
    @Override
    public int scriptCountForKey(BKScriptContext context, String key, String collection, String category, String identifier)
    {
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
        // getLanguage gives the bare language code. A default locale of pt_BR therefore looks up
        // "pt", and the region is never used.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String value = getLocalizedStringForKey(key, language);
        // A missing translation returns the key itself, so scripts always get a string back.
        return value != null ? value : key;
    }

    /**
     * For showcase, panes and banner, a null identifier removes every unit in the named
     * collection. A subcatalog removal needs an identifier.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String key, String collection, String identifier)
    {
        if (key.equals("showcase")) {
            if (identifier != null) {
                removeDisplayUnitForIdentifierInShowcaseOfName(identifier, collection);
            }
            else {
                // Also clears the in-memory showcase, since that method evicts its cache in every
                // mode.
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

    /**
     * Unknown keys are ignored without error. Collection kinds build a DisplayUnit whose type is
     * the key itself. Entity kinds are built from fields of dataDict such as "title".
     */
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String key, String collection, String identifier, HashMap<String, Object> dataDict)
    {
        // collection
        if (key.equals("showcase")) {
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
            // Subcatalog units always go into the fixed collection "catalog", whatever collection
            // was passed, and are stored under their own identifier.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            setDisplayUnitForSubcatalog(displayUnit, identifier);
            return;
        }

        // entity

        if (key.equals("product")) {
            // An empty "stores" array counts as missing. A free product submitted with "stores":
            // [] still ends up with the single store "jalsavo".
            ArrayList<String> storesArray = NSDictionary.getArrayForKey(dataDict, "stores");
            boolean isFree = NSDictionary.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> itemsArray = NSDictionary.getArrayForKey(dataDict, "items");

            // Default value for "stores" is the "jalsavo" store (if the product is
            // free of charge) or mDefaultStore.

            if (storesArray == null || storesArray.size() == 0)
                storesArray = NSArray.getArrayWithObjects(new String[] { isFree ? "jalsavo" : mDefaultStore });

            // Add

            StoreProduct storeProduct = new StoreProduct(identifier, storesArray, isFree, itemsArray, dataDict);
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

    /**
     * An ArrayList replaces the entries of the named collection and a HashMap updates its data
     * dictionary. Either way the categories are rebuilt afterwards. Null clears the in-memory
     * cache for the name, and any other type is ignored.
     */
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String key, String collection, Object object)
    {
        // collection
        if (key.equals("showcase")) {
            if (object instanceof ArrayList)
            {
                updateShowcaseOfNameWithData(collection, (ArrayList<Object>)object);
                // Must follow the data update, or the categories would be built from the old
                // entries.
                updateCategoryForShowcaseOfName(collection);
            }
            else if (object instanceof HashMap)
            {
                updateDataDictForShowcaseOfName(collection, (HashMap<String, Object>)object);
                // Rebuilt for the same reason as above, after the data dictionary has changed.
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
}
