package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;

public class StoreCatalog implements StoreCatalogExportImpl {
    private boolean mLocked;
    private boolean mUsesDatabase;
    private String mStoragePath;
    private PapyrusCatalog mCatalog;
    private String mDefaultStore;

    private HashMap<String, StoreProduct> mProducts;
    private HashMap<String, StoreSeries> mSeries;
    private HashMap<String, StoreItem> mItems;
    private HashMap<String, StoreMembership> mMemberships;
    private HashMap<String, StorePoints> mPoints;
    private HashMap<String, StoreEvent> mEvents;
    private HashMap<String, StoreApp> mApps;
    private HashMap<String, StoreAd> mAds;
    private HashMap<String, StoreNotification> mNotifications;

    private HashMap<String, Object> mCategories;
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

    private HashMap<String, Object> mDisplayUnitCache;

    /**
     * Holds the mCatalog lock for the whole swap, so unloadData cannot run between the steps. The
     * database is unloaded before the zipped update is applied and discarded after it, so
     * loadCatalogData rebuilds from the updated catalog instead of reusing the old database state.
     * The resource loader is reset last, once the new data is loaded.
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

    public void setStoragePath(String storagePath) {
        mStoragePath = storagePath;
    }

    // Unload the catalog database and reset the resource loader
    public void unloadData() {
        // Uses the same mCatalog lock as updateWithZippedFile, so an unload never interleaves with
        // a catalog update.
        synchronized (mCatalog) {
            this.unloadDatabase();
            this.resetResourceLoader();
        }
    }

    // Unlock the catalog data
    public void unlock() {
        // Guarded by this object, not by mCatalog, so unlocking does not wait for a running
        // catalog update.
        synchronized (this) {
            mLocked = false;
        }
    }

    // Whether the catalog uses a database
    public boolean usesDatabase() { return mUsesDatabase; }

    // Update of categories
    public void updateCategoriesWithData(Object data) {
        synchronized (mCategories) {
            // A bare list is stored under "__DEFAULT__". A map is merged key by key, and its
            // entries overwrite existing categories with the same key. Null or any other type is
            // ignored without error.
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
        // Merges into mProducts. A product whose key is in data replaces the old one, and products
        // not in data are kept.
        synchronized (mProducts) {
            for (String key : data.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(data, key);

                ArrayList<String> store = NSDictionary.getArrayForKey(info, "stores");
                boolean freeOfCharge = NSDictionary.getBoolForKey(info, "free-of-charge");
                ArrayList<String> items = NSDictionary.getArrayForKey(info, "items");
                // A missing or empty "stores" list falls back to a single store: the fixed literal
                // when "free-of-charge" is set, otherwise mDefaultStore. Every product therefore
                // gets at least one store entry.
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
        // Entries with the same key are replaced and all others are kept. The item, membership,
        // points, event, app, ad and notification updates below follow the same rule.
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
        // Appends to the list for this name and never replaces it. Sending the same data twice
        // leaves duplicate panes. A null data list makes addAll throw NullPointerException.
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
        // Appends like updatePanesOfNameWithData, so repeated data leaves duplicate banners.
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
        // Two-level map: name, then category, then a list. Both levels are created on first use,
        // and new panes are appended to the existing list.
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
        // Lock order is mCategorizedPanes, then mPanes. Any other code that holds both locks must
        // take them in this order to avoid deadlock.
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorizedPanes = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (categorizedPanes == null) {
                categorizedPanes = new HashMap<String, Object>();
                mCategorizedPanes.put(name, categorizedPanes);
            }

            // Map panes to categories and remove the categories field
            synchronized (mPanes) {
                ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>) mPanes.get(name);
                // A pane listed under several categories is added to each category's list as the
                // same map object, not a copy.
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
                    // After a pane is filed, its "categories" field is dropped. A second call then
                    // files nothing new for these panes, but the lists already built keep their
                    // entries. The same object sits in those lists, so they lose the field too.
                    pane.remove("categories");
                }
            }
        }
    }

    // Categorize banners of the specified name
    public void updateCategoryForBannerOfName(String name) {
        // Same procedure and lock order as updateCategoryForPanesOfName, applied to banners.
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
        // Same procedure and lock order as updateCategoryForPanesOfName, applied to showcases.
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
        // Same procedure and lock order as updateCategoryForPanesOfName, applied to collections.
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
        // Only the first pane whose "id" matches the id in data is updated. A name with no panes,
        // or an id with no match, changes nothing.
        synchronized (mPanes) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>) mPanes.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> pane : NSArray.safeArray(panes)) {
                String paneId = NSDictionary.getStringForKey(pane, "id");
                if (NSString.isEqualToString(dataId, paneId)) {
                    // Writes into the existing pane map rather than replacing the list element.
                    // Categorized lists hold that same object, so they reflect the change.
                    NSDictionary.setDictionary(pane, data);
                    break;
                }
            }
        }
    }

    // Update info for banner
    public void updateDataDictForBannerOfName(String name, HashMap<String, Object> data) {
        synchronized (mBanners) {
            ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> banner : NSArray.safeArray(banners)) {
                String bannerId = NSDictionary.getStringForKey(banner, "id");
                // Only the first matching banner is changed, in place, so categorized lists
                // holding it see the new contents.
                if (NSString.isEqualToString(dataId, bannerId)) {
                    NSDictionary.setDictionary(banner, data);
                    break;
                }
            }
        }
    }

    // Update info for showcase
    public void updateDataDictForShowcaseOfName(String name, HashMap<String, Object> data) {
        synchronized (mShowcases) {
            ArrayList<HashMap<String, Object>> showcases = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> showcase : NSArray.safeArray(showcases)) {
                String showcaseId = NSDictionary.getStringForKey(showcase, "id");
                // Only the first matching showcase is changed, in place, so categorized lists
                // holding it see the new contents.
                if (NSString.isEqualToString(dataId, showcaseId)) {
                    NSDictionary.setDictionary(showcase, data);
                    break;
                }
            }
        }
    }

    // Update info for collection
    public void updateDataDictForCollectionOfName(String name, HashMap<String, Object> data) {
        synchronized (mCollections) {
            ArrayList<HashMap<String, Object>> collections = (ArrayList<HashMap<String, Object>>) mCollections.get(name);
            String dataId = NSDictionary.getStringForKey(data, "id");
            for (HashMap<String, Object> collection : NSArray.safeArray(collections)) {
                String collectionId = NSDictionary.getStringForKey(collection, "id");
                // Only the first matching collection is changed, in place, so categorized lists
                // holding it see the new contents.
                if (NSString.isEqualToString(dataId, collectionId)) {
                    NSDictionary.setDictionary(collection, data);
                    break;
                }
            }
        }
    }

    // Uncache a display unit
    public void uncacheDisplayUnit(DisplayUnit unit) {
        // The cache is keyed by the unit's identifier. A unit that was never cached leaves the map
        // unchanged, and a null unit throws before the lock is used.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(unit.getIdentifier());
        }
    }

    public void updateReadingsForTypeWithData(String type, HashMap<String, Object> data) {
        // Merges only into a type map that already exists. An unknown type is dropped without
        // error and no map is created. Keys in data overwrite existing ones.
        synchronized (mPurchases) {
            HashMap<String, Object> typedPurchases = (HashMap<String, Object>) mPurchases.get(type);
            if (typedPurchases != null) {
                typedPurchases.putAll(data);
            }
        }
    }

    public void updatePurchasesForTypeWithData(String type, HashMap<String, Object> data) {
        // Merges only into an existing type map; an unknown type is silently ignored. For example,
        // existing {a:1, b:2} merged with {b:3} gives {a:1, b:3}.
        synchronized (mPurchases) {
            HashMap<String, Object> typedPurchases = (HashMap<String, Object>) mPurchases.get(type);
            if (typedPurchases != null) {
                typedPurchases.putAll(data);
            }
        }
    }

    public void updatePromosForTypeWithData(String type, HashMap<String, Object> data) {
        // Merges only into an existing promo map for the type. Nothing is created for an unknown
        // type.
        synchronized (mPromos) {
            HashMap<String, Object> typedPromos = (HashMap<String, Object>) mPromos.get(type);
            if (typedPromos != null) {
                typedPromos.putAll(data);
            }
        }
    }

    public void updateAuxiliaryForTypeWithData(String type, HashMap<String, Object> data) {
        // Merges only into an existing auxiliary map for the type. Nothing is created for an
        // unknown type.
        synchronized (mAuxiliary) {
            HashMap<String, Object> typedAuxes = (HashMap<String, Object>) mAuxiliary.get(type);
            if (typedAuxes != null) {
                typedAuxes.putAll(data);
            }
        }
    }

    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }

    public enum ShowcaseSortType {
        RECOMMEND,
        RECENT,
        TITLE,
        AUTHOR
    }

    /**
     * Script-facing wrapper. Every call passes the context this object was created with, and it
     * converts loosely typed script arguments with toNative or toString before forwarding them to
     * the catalog.
     */
    public static class Bridge extends JSObject implements StoreCatalogExport {
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext context, StoreCatalog catalog) {
            super(context, StoreCatalogExport.class);
            mCatalog = catalog;
        }

        public StoreCatalog getCatalog() {
            return mCatalog;
        }

        @Override
        public void update(String type, String command, Object data) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Data arrives as a script value and is converted to native form before the catalog
            // sees it.
            mCatalog.scriptUpdateForKey(scriptContext, type, command, this.toNative(data));
        }

        @Override
        public void remove(String type, String command, Object categories) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Categories are forwarded as a single string, whatever value the script passed.
            mCatalog.scriptRemoveForKey(scriptContext, type, command, this.toString(categories));
        }

        @Override
        public void submit(String type, String command, String key, HashMap<String, Object> values) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            mCatalog.scriptSubmitForKey(scriptContext, type, command, key, values);
        }

        @Override
        public HashMap<String, Object> value(Object key, String type, String command) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // The key is converted to a string, so a script may pass a non-string key.
            return mCatalog.scriptValueForKey(scriptContext, this.toString(key), type, command);
        }

        @Override
        public String string(String key) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            return mCatalog.scriptLocalizedStringForKey(scriptContext, key);
        }

        @Override
        public ArrayList<Object> values(String pivotProductId, String type, Object originName, Object reserved, ArrayList<Object> idList, ArrayList<Object> nameList) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // originName and reserved are converted to strings, while idList and nameList are
            // forwarded as received.
            return mCatalog.scriptValuesForKey(scriptContext, pivotProductId, type, this.toString(originName), this.toString(reserved), idList, nameList);
        }

        @Override
        public boolean contains(String id, String type, String command) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            return mCatalog.scriptContainsForKey(scriptContext, id, type, command);
        }

        @Override
        public int count(String pivotProductId, String type, Object originName, Object reserved) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Takes the same argument conversions as values, so count and values see identical
            // filters.
            return mCatalog.scriptCountForKey(scriptContext, pivotProductId, type, this.toString(originName), this.toString(reserved));
        }

        @Override
        public void categorize(String pivotProductId, String type, Object originName, ArrayList<Object> categoryList, ArrayList<Object> reserved) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            // Only originName is converted. categoryList and reserved pass through unchanged.
            mCatalog.scriptCategorizeForKey(scriptContext, pivotProductId, type, this.toString(originName), categoryList, reserved);
        }

        @Override
        public ArrayList<String> categories(String pivotProductId, String type, String command) {
            BKScriptContext scriptContext = (BKScriptContext)this.getContext();
            return mCatalog.scriptCategoriesForKey(scriptContext, pivotProductId, type, command);
        }
    }
}
