/*
 * Keeps nine kinds of store records (products, series, items, memberships, points, events, apps,
 * ads and notifications) in one in-memory map per kind, keyed by identifier, and backs each record
 * with one XML file in a per-kind subdirectory of the base path. Lookups check the map first, then
 * read the file, and keep what they load in the map. The cache calls put a record into the map and
 * can also write its data dictionary back to that file. Each map is locked on itself, so calls on
 * different kinds never wait for each other. Emptying the maps and deleting the files are separate
 * calls, so a full reset needs both.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreCache
{
    /**
     * Root directory of the cache; each kind appends its own subdirectory name to it.
     */
    private String mBasePath;
    /**
     * Read only by the product loader's fallback and by getDefaultStore.
     */
    private String mDefaultStore;

    /**
     * Each map is also the lock for its kind. Lookups never store misses, so a missing key means
     * either the record is not loaded yet or no file exists for it.
     */
    private HashMap<String,StoreProduct> mProductCache;
    private HashMap<String,StoreSeries> mSeriesCache;
    private HashMap<String,StoreItem> mItemCache;
    private HashMap<String,StoreMembership> mMembershipCache;
    private HashMap<String,StorePoints> mPointsCache;
    private HashMap<String,StoreEvent> mEventCache;
    private HashMap<String,StoreApp> mAppCache;
    private HashMap<String,StoreAd> mAdCache;
    private HashMap<String,StoreNotification> mNotificationCache;

    public StoreCache(String basePath, String defaultStore)
    {
        mBasePath = basePath;
        mDefaultStore = defaultStore;

        // Only the base directory is created here; the per-kind subdirectories are created later,
        // on demand, by the path helpers.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mProductCache = new HashMap<String,StoreProduct>();
        mSeriesCache = new HashMap<String,StoreSeries>();
        mItemCache = new HashMap<String,StoreItem>();
        mMembershipCache = new HashMap<String,StoreMembership>();
        mPointsCache = new HashMap<String,StorePoints>();
        mEventCache = new HashMap<String,StoreEvent>();
        mAppCache = new HashMap<String,StoreApp>();
        mAdCache = new HashMap<String,StoreAd>();
        mNotificationCache = new HashMap<String,StoreNotification>();
    }

    //////////////////////////////////////////////////////////////////////////////

    private void clearAdCache()
    {
        // Takes the map's own lock, so a clear cannot run in the middle of a get or cache call for
        // the same kind. Files on disk are not touched.
        synchronized(mAdCache) {
            mAdCache.clear();
        }
    }

    private void clearAppCache()
    {
        synchronized(mAppCache) {
            mAppCache.clear();
        }
    }

    private void clearEventCache()
    {
        synchronized(mEventCache) {
            mEventCache.clear();
        }
    }

    private void clearItemCache()
    {
        synchronized(mItemCache) {
            mItemCache.clear();
        }
    }

    private void clearMembershipCache()
    {
        synchronized(mMembershipCache) {
            mMembershipCache.clear();
        }
    }

    private void clearNotificationCache()
    {
        synchronized(mNotificationCache) {
            mNotificationCache.clear();
        }
    }

    private void clearPointsCache()
    {
        synchronized(mPointsCache) {
            mPointsCache.clear();
        }
    }

    private void clearProductCache()
    {
        synchronized(mProductCache) {
            mProductCache.clear();
        }
    }

    private void clearSeriesCache()
    {
        synchronized(mSeriesCache) {
            mSeriesCache.clear();
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private String getPathForAdWithIdentifier(String identifier)
    {
        // Resolves to <base>/ads/<identifier>.xml; for example, identifier "a1" gives
        // base/ads/a1.xml. The other eight path helpers follow the same pattern with their own
        // subdirectory names.
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "ads");
        String fileName = String.format("%s.xml", identifier);

        // The directory is created on every call, not only once, which puts it back after
        // discardAllCache has removed it. As a result, even a lookup for a record that has no file
        // leaves an empty directory behind.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForAppWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "apps");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForEventWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "events");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForItemWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "items");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForMembershipWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "memberships");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForNotificationWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "notifications");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForPointsWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "points");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForProductWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "products");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    private String getPathForSeriesWithIdentifier(String identifier)
    {
        String basePath = NSString.getStringByAppendingPathComponent(mBasePath, "series");
        String fileName = String.format("%s.xml", identifier);

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        return NSString.getStringByAppendingPathComponent(basePath, fileName);
    }

    //////////////////////////////////////////////////////////////////////////////

    private StoreAd loadAdForIdentifier(String identifier)
    {
        String path = getPathForAdWithIdentifier(identifier);

        // With no file, null is returned, and the caller leaves the map unchanged; a later lookup
        // for the same identifier therefore reads the disk again.
        if (BKFileManager.fileExistsAtPath(path)) {
            // The title is taken from the dictionary without checks and is null if the file has no
            // "title" entry. The whole dictionary is also passed on, so the record keeps every
            // stored field.
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreAd(identifier, title, dict);
        }

        return null;
    }

    private StoreApp loadAppForIdentifier(String identifier)
    {
        String path = getPathForAppWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreApp(identifier, title, dict);
        }

        return null;
    }

    private StoreEvent loadEventForIdentifier(String identifier)
    {
        String path = getPathForEventWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreEvent(identifier, title, dict);
        }

        return null;
    }

    private StoreItem loadItemForIdentifier(String identifier)
    {
        String path = getPathForItemWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            // The "series" value is cast directly, so a missing entry gives null and a value of
            // any other type throws ClassCastException.
            ArrayList series = (ArrayList)dict.get("series");
            return new StoreItem(identifier, title, series, dict);
        }

        return null;
    }

    private StoreMembership loadMembershipForIdentifier(String identifier)
    {
        String path = getPathForMembershipWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreMembership(identifier, title, dict);
        }

        return null;
    }

    private StoreNotification loadNotificationForIdentifier(String identifier)
    {
        String path = getPathForNotificationWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreNotification(identifier, title, dict);
        }

        return null;
    }

    private StorePoints loadPointsForIdentifier(String identifier)
    {
        String path = getPathForPointsWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StorePoints(identifier, title, dict);
        }

        return null;
    }

    private StoreProduct loadProductForIdentifier(String identifier)
    {
        String path = getPathForProductWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            // Unlike the other kinds, a product is built from stores, free-of-charge and items
            // rather than from a title, read through the NSDictionary helpers.
            ArrayList stores = NSDictionary.getArrayForKey(dict, "stores");
            boolean freeOfCharge = NSDictionary.getBoolForKey(dict, "free-of-charge");
            ArrayList<String> items = NSDictionary.getArrayForKey(dict, "items");

            // Without listed stores, free products go to "jalsavo" and others to the default store
            if (stores == null || stores.size() == 0)
                stores = NSArray.getArrayWithObjects(new String[] { freeOfCharge ? "jalsavo" : mDefaultStore });

            // For example, a paid product file with no stores entry and default store "shop" gives
            // stores ["shop"]. A non-empty stores list from the file is kept exactly as read.
            return new StoreProduct(identifier, stores, freeOfCharge, items, dict);
        }

        return null;
    }

    private StoreSeries loadSeriesForIdentifier(String identifier)
    {
        String path = getPathForSeriesWithIdentifier(identifier);

        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap dict = NSDictionary.getDictionaryWithContentsOfFile(path);
            String title = (String)dict.get("title");
            return new StoreSeries(identifier, title, dict);
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////////////

    private void saveAd(StoreAd ad)
    {
        String path = getPathForAdWithIdentifier(ad.getIdentifier());
        // Passes the record's getDataDict() to the writer returned by
        // BKAsyncWriter.getSharedWriter(), using the same path the loader reads, so a later load
        // finds the saved record.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, ad.getDataDict());
    }

    private void saveApp(StoreApp app)
    {
        String path = getPathForAppWithIdentifier(app.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, app.getDataDict());
    }

    private void saveEvent(StoreEvent event)
    {
        String path = getPathForEventWithIdentifier(event.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, event.getDataDict());
    }

    private void saveItem(StoreItem item)
    {
        String path = getPathForItemWithIdentifier(item.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, item.getDataDict());
    }

    private void saveMembership(StoreMembership membership)
    {
        String path = getPathForMembershipWithIdentifier(membership.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, membership.getDataDict());
    }

    private void saveNotification(StoreNotification notification)
    {
        String path = getPathForNotificationWithIdentifier(notification.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, notification.getDataDict());
    }

    private void savePoints(StorePoints points)
    {
        String path = getPathForPointsWithIdentifier(points.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, points.getDataDict());
    }

    private void saveProduct(StoreProduct product)
    {
        String path = getPathForProductWithIdentifier(product.getIdentifier());
        // Writes only what getDataDict() holds, so any payment products set on the product in
        // memory are saved only if that dictionary includes them.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, product.getDataDict());
    }

    private void saveSeries(StoreSeries series)
    {
        String path = getPathForSeriesWithIdentifier(series.getIdentifier());
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(path, series.getDataDict());
    }

    //////////////////////////////////////////////////////////////////////////////

    public void cacheAd(StoreAd ad, boolean save)
    {
        // The map update and the optional save both happen under the ad lock, so a concurrent ad
        // lookup waits until the save call returns. A record whose identifier is already cached
        // replaces the old one.
        synchronized(mAdCache) {
            mAdCache.put(ad.getIdentifier(), ad);
            if (save)
                saveAd(ad);
        }
    }

    public void cacheApp(StoreApp app, boolean save)
    {
        synchronized(mAppCache) {
            mAppCache.put(app.getIdentifier(), app);
            if (save)
                saveApp(app);
        }
    }

    public void cacheEvent(StoreEvent event, boolean save)
    {
        synchronized(mEventCache) {
            mEventCache.put(event.getIdentifier(), event);
            if (save)
                saveEvent(event);
        }
    }

    public void cacheItem(StoreItem item, boolean save)
    {
        synchronized(mItemCache) {
            mItemCache.put(item.getIdentifier(), item);
            if (save)
                saveItem(item);
        }
    }

    public void cacheMembership(StoreMembership membership, boolean save)
    {
        synchronized(mMembershipCache) {
            mMembershipCache.put(membership.getIdentifier(), membership);
            if (save)
                saveMembership(membership);
        }
    }

    public void cacheNotification(StoreNotification notification, boolean save)
    {
        synchronized(mNotificationCache) {
            mNotificationCache.put(notification.getIdentifier(), notification);
            if (save)
                saveNotification(notification);
        }
    }

    public void cachePoints(StorePoints points, boolean save)
    {
        synchronized(mPointsCache) {
            mPointsCache.put(points.getIdentifier(), points);
            if (save)
                savePoints(points);
        }
    }

    public void cacheProduct(StoreProduct product, boolean save)
    {
        synchronized(mProductCache) {
            // Carry over payment products already known for the replaced product
            StoreProduct oldProduct = mProductCache.get(product.getIdentifier());
            // Only a product that is already in memory is checked; an earlier version that exists
            // only on disk passes nothing on.
            if (oldProduct != null) {
                // The loop runs over the old product's stores, not the new one's. For example, if
                // the old stores are [a, b] and only a has a payment product, the new product gets
                // that payment product for store a, and b is skipped because its lookup returns
                // null.
                for (String store : oldProduct.getStores()) {
                    PaymentProduct paymentProduct = oldProduct.getPaymentProductForStore(store);
                    if (paymentProduct != null)
                        product.setPaymentProduct(paymentProduct, store);
                }
            }

            // The put comes after the copy because it replaces the old product, which would
            // otherwise no longer be reachable.
            mProductCache.put(product.getIdentifier(), product);
            if (save)
                saveProduct(product);
        }
    }

    public void cacheSeries(StoreSeries series, boolean save)
    {
        synchronized(mSeriesCache) {
            mSeriesCache.put(series.getIdentifier(), series);
            if (save)
                saveSeries(series);
        }
    }

    public void clearAllCache()
    {
        // Empties memory only and leaves the files in place, so later lookups with skipLoading
        // false load them again. The kinds are cleared one lock at a time, so the nine clears do
        // not happen as one atomic step.
        clearProductCache();
        clearSeriesCache();
        clearItemCache();
        clearMembershipCache();
        clearPointsCache();
        clearEventCache();
        clearAppCache();
        clearAdCache();
        clearNotificationCache();
    }

    public void discardAllCache()
    {
        // These names match the subdirectories used by the path helpers. Removing them deletes
        // every saved record but leaves the maps as they are, so records in memory are still
        // returned until clearAllCache runs. No map lock is taken here.
        String[] paths = new String[] { "products", "series", "items", "memberships", "points", "events", "apps", "ads", "notifications" };

        for (String path : paths)
            BKFileManager.removeItemAtPath(NSString.getStringByAppendingPathComponent(mBasePath, path));
    }

    public StoreAd getAdForIdentifier(String identifier, boolean skipLoading)
    {
        // On a miss, skipLoading true returns null without touching the disk. With skipLoading
        // false, the file is read and a non-null result is kept in the map, so the next call is
        // answered from memory.
        synchronized(mAdCache) {
            StoreAd ad = mAdCache.get(identifier);
            if (ad != null)
                return ad;

            if (!skipLoading) {
                StoreAd savedAd = loadAdForIdentifier(identifier);
                if (savedAd != null)
                    mAdCache.put(identifier, savedAd);

                return savedAd;
            }

            return null;
        }
    }

    public StoreApp getAppForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mAppCache) {
            StoreApp app = mAppCache.get(identifier);
            if (app != null)
                return app;

            if (!skipLoading) {
                StoreApp savedApp = loadAppForIdentifier(identifier);
                if (savedApp != null)
                    mAppCache.put(identifier, savedApp);

                return savedApp;
            }

            return null;
        }
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    public String getDefaultStore()
    {
        return mDefaultStore;
    }

    public StoreEvent getEventForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mEventCache) {
            StoreEvent event = mEventCache.get(identifier);
            if (event != null)
                return event;

            // Because the file is loaded while the lock is held, two threads that ask for the same
            // uncached identifier read an existing file only once; the second thread finds the
            // first thread's result in the map.
            if (!skipLoading) {
                StoreEvent savedEvent = loadEventForIdentifier(identifier);
                if (savedEvent != null)
                    mEventCache.put(identifier, savedEvent);

                return savedEvent;
            }

            return null;
        }
    }

    public StoreItem getItemForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mItemCache) {
            StoreItem item = mItemCache.get(identifier);
            if (item != null)
                return item;

            if (!skipLoading) {
                StoreItem savedItem = loadItemForIdentifier(identifier);
                if (savedItem != null)
                    mItemCache.put(identifier, savedItem);

                return savedItem;
            }

            return null;
        }
    }

    public StoreMembership getMembershipForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mMembershipCache) {
            StoreMembership membership = mMembershipCache.get(identifier);
            if (membership != null)
                return membership;

            if (!skipLoading) {
                StoreMembership savedMembership = loadMembershipForIdentifier(identifier);
                if (savedMembership != null)
                    mMembershipCache.put(identifier, savedMembership);

                return savedMembership;
            }

            return null;
        }
    }

    public StoreNotification getNotificationForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mNotificationCache) {
            StoreNotification notification = mNotificationCache.get(identifier);
            if (notification != null)
                return notification;

            if (!skipLoading) {
                StoreNotification savedNotification = loadNotificationForIdentifier(identifier);
                if (savedNotification != null)
                    mNotificationCache.put(identifier, savedNotification);

                return savedNotification;
            }

            return null;
        }
    }

    public StorePoints getPointsForIdentifier(String identifier, boolean skipLoading)
    {
        // Every get method holds its lock during the disk read, so a slow load delays all other
        // points calls, including cachePoints, until it finishes.
        synchronized(mPointsCache) {
            StorePoints points = mPointsCache.get(identifier);
            if (points != null)
                return points;

            if (!skipLoading) {
                StorePoints savedPoints = loadPointsForIdentifier(identifier);
                if (savedPoints != null)
                    mPointsCache.put(identifier, savedPoints);

                return savedPoints;
            }

            return null;
        }
    }

    public StoreProduct getProductForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mProductCache) {
            // A product loaded from disk here has no payment products copied onto it; in this
            // class only cacheProduct copies them from a previously cached version.
            StoreProduct product = mProductCache.get(identifier);
            if (product != null)
                return product;

            if (!skipLoading) {
                StoreProduct savedProduct = loadProductForIdentifier(identifier);
                if (savedProduct != null)
                    mProductCache.put(identifier, savedProduct);

                return savedProduct;
            }

            return null;
        }
    }

    public StoreSeries getSeriesForIdentifier(String identifier, boolean skipLoading)
    {
        synchronized(mSeriesCache) {
            // With skipLoading true, this method sees only series that were put in by cacheSeries
            // or by an earlier lookup that loaded them.
            StoreSeries series = mSeriesCache.get(identifier);
            if (series != null)
                return series;

            if (!skipLoading) {
                StoreSeries savedSeries = loadSeriesForIdentifier(identifier);
                if (savedSeries != null)
                    mSeriesCache.put(identifier, savedSeries);

                return savedSeries;
            }

            return null;
        }
    }
}
