package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.ThreadUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.cloud.CloudSession;

/**
 * Singleton store that passes product, series, coupon and ad requests to mAgent. It keeps the
 * catalogs plus the purchase, subscription and points lists, and saves the lists to disk after
 * every change. Catalog access is guarded by this instance's lock, and each list is guarded by its
 * own lock.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    private String mIdentifier;
    private StoreDataHandler mDataHandlers;
    private NSOperationQueue mOperationQueue;
    private HashMap<String, StoreCatalog> mCatalogs;
    HashMap<String, PurchaseInfo> mPurchaseList;
    private HashMap<String, SubscriptionInfo> mSubscriptionList;
    private HashMap<String, PointsInfo> mPointsList;
    private ArrayList<String> mProductsToQuery;
    private ArrayList<String> mSeriesToQuery;
    ArrayList<StoreObserver> mObservers;
    private boolean mAdultVerified;
    private boolean mPasscodeVerified;
    private boolean mRestoringPurchases;
    StoreAgent mAgent;
    private CloudSession mSession;
    private ArrayList<String> mDeviceList;

    /**
     * Returns one product through handler. Concurrent requests are batched into a single agent
     * query, and force skips the cache check.
     */
    public void queryProductForIdentifier(final String identifier, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                StoreProduct product = null;
                if (!force) {
                    product = getProductForIdentifier(identifier);
                }
                // A cached product is enough when it cannot be added or the network is down.
                // Otherwise it is fetched again, even when cached.
                if (product != null && (!product.itemAddable() || !BKNetwork.isNetworkReachable())) {
                    final StoreProduct productToReturn = product;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            handler.run(productToReturn);
                            // The payment update runs after the handler has received the product.
                            if (productToReturn.needsUpdatingForPayment()) {
                                updateProductForPayment(productToReturn);
                            }
                        }
                    });
                    return;
                }
                // Only the first request for an identifier can start a query. Later requests for
                // it just add their handler and get served by the query already under way.
                boolean queryNeeded = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
                mDataHandlers.setProductHandler(handler, identifier);
                if (queryNeeded) {
                    synchronized (mProductsToQuery) {
                        mProductsToQuery.add(identifier);
                        // Only the request that finds the pending list empty starts the query. For
                        // example, if A, B and C arrive within the wait, A sees size 1 and
                        // queries, while B and C see sizes 2 and 3 and do nothing.
                        queryNeeded = (mProductsToQuery.size() > 1) ? false : true;
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                            for (StoreObserver observer : observers)
                                observer.storeWillQueryProductForIdentifier(MainStore.this, identifier);
                        }
                    }
                });
                // The querying request sleeps, then sends every identifier gathered so far to the
                // agent as one call.
                if (queryNeeded) {
                    // Wait briefly so that requests arriving meanwhile are batched into one query.
                    ThreadUtils.sleep(200);
                    synchronized (mProductsToQuery) {
                        // Copying and clearing happen under the same lock, so no identifier can be
                        // added between the two and then dropped.
                        ArrayList<String> productsToQuery = new ArrayList<String>(mProductsToQuery);
                        mAgent.queryProductListForIdentifiers(productsToQuery, new RunBlock() {
                            public void run(Object result) {
                                ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;
                                products = updateCachedProductList(products);
                                for (StoreProduct product : products) {
                                    for (RunBlock handler : mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier())) {
                                        handler.run(product);
                                    }
                                    // Handlers are cleared once served, so the next request for
                                    // this identifier starts a fresh query instead of waiting on a
                                    // finished one.
                                    mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());
                                    if (product.needsUpdatingForPayment()) {
                                        updateProductForPayment(product);
                                    }
                                }
                            }
                        });
                        mProductsToQuery.clear();
                    }
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Returns cached products first, then the fetched ones, in one list. The same cache rule
     * applies as for a single product. There is no batching across calls here.
     */
    public void queryProductListForIdentifiers(final ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                final ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
                ArrayList<String> productsToQuery = new ArrayList<String>();
                for (String identifier : identifiers) {
                    StoreProduct product = null;
                    if (!force) {
                        product = getProductForIdentifier(identifier);
                    }
                    if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable()))
                        productsToQuery.add(identifier);
                    else {
                        products.add(product);
                    }
                }
                if (productsToQuery.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                                for (StoreObserver observer : observers)
                                    observer.storeWillQueryProductListForIdentifiers(MainStore.this, identifiers);
                            }
                        }
                    });
                    mAgent.queryProductListForIdentifiers(productsToQuery, new RunBlock() {
                        public void run(Object result) {
                            ArrayList<StoreProduct> productsToReturn = (ArrayList<StoreProduct>)result;
                            productsToReturn = updateCachedProductList(productsToReturn);
                            products.addAll(productsToReturn);
                            handler.run(products);
                            for (StoreProduct product : products) {
                                if (product.needsUpdatingForPayment()) {
                                    updateProductForPayment(product);
                                }
                            }
                        }
                    });
                } else {
                    // With nothing to fetch, the handler runs directly on the operation's thread.
                    handler.run(products);
                    for (StoreProduct product : products) {
                        if (product.needsUpdatingForPayment()) {
                            updateProductForPayment(product);
                        }
                    }
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Loads products for every purchased identifier, then their items, and only then calls handler
     * with the products.
     */
    public void queryProductListForPurchases(final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                // The lock covers only the copy of the keys and the enqueueing of the nested
                // query. The query runs later on the queue, so the lock is already released by
                // then.
                synchronized (mPurchaseList) {
                    ArrayList<String> productsList = new ArrayList<String>(mPurchaseList.keySet());
                    queryProductListForIdentifiers(productsList, false, new RunBlock() {
                        public void run(Object result) {
                            final ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;
                            queryItemListForProducts(products, new RunBlock() {
                                public void run(Object result) {
                                    handler.run(products);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Same batching scheme as for products, but any cached series is returned as is, with no
     * network check.
     */
    public void querySeriesForIdentifier(final String identifier, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                StoreSeries series = null;
                if (!force) {
                    series = getSeriesForIdentifier(identifier);
                }
                if (series == null) {
                    boolean queryNeeded = !mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
                    mDataHandlers.setSeriesHandler(handler, identifier);
                    if (queryNeeded) {
                        synchronized (mSeriesToQuery) {
                            mSeriesToQuery.add(identifier);
                            queryNeeded = (mSeriesToQuery.size() > 1) ? false : true;
                        }
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                                for (StoreObserver observer : observers)
                                    observer.storeWillQuerySeriesForIdentifier(MainStore.this, identifier);
                            }
                        }
                    });
                    if (queryNeeded) {
                        // Wait briefly so that requests arriving meanwhile are batched into one query.
                        ThreadUtils.sleep(200);
                        synchronized (mSeriesToQuery) {
                            ArrayList<String> seriesToQuery = new ArrayList<String>(mSeriesToQuery);
                            mAgent.querySeriesListForIdentifiers(seriesToQuery, new RunBlock() {
                                public void run(Object result) {
                                    ArrayList<StoreSeries> series = (ArrayList<StoreSeries>)result;
                                    for (StoreSeries s : series) {
                                        for (RunBlock handler : mDataHandlers.getSeriesHandlersForIdentifier(s.getIdentifier())) {
                                            handler.run(s);
                                        }
                                        // Handlers are cleared once served, so a later request
                                        // starts a new query.
                                        mDataHandlers.resetSeriesHandlersForIdentifier(s.getIdentifier());
                                    }
                                }
                            });
                            // Cleared while still holding the lock used for the copy, so nothing
                            // queued in between is lost.
                            mSeriesToQuery.clear();
                        }
                    }
                } else {
                    final StoreSeries seriesToReturn = series;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            handler.run(seriesToReturn);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached series come first in the result, followed by the fetched ones.
     */
    public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                final ArrayList<StoreSeries> series = new ArrayList<StoreSeries>();
                ArrayList<String> seriesToQuery = new ArrayList<String>();
                for (String identifier : identifiers) {
                    StoreSeries s = null;
                    if (!force) {
                        s = getSeriesForIdentifier(identifier);
                    }
                    if (s == null) {
                        seriesToQuery.add(identifier);
                    } else {
                        series.add(s);
                    }
                }
                if (seriesToQuery.size() > 0) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                                for (StoreObserver observer : observers)
                                    observer.storeWillQuerySeriesListForIdentifiers(MainStore.this, identifiers);
                            }
                        }
                    });
                    mAgent.querySeriesListForIdentifiers(seriesToQuery, new RunBlock() {
                        public void run(Object result) {
                            ArrayList<StoreSeries> seriesToReturn = (ArrayList<StoreSeries>)result;
                            series.addAll(seriesToReturn);
                            handler.run(series);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            handler.run(series);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Collects the series of all items. The set removes duplicates, so order is not kept, and
     * safeArray lets items without series contribute nothing.
     */
    public void querySeriesListForItems(final ArrayList<StoreItem> items, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                HashSet<String> identifiers = new HashSet<String>();
                for (StoreItem item : items) {
                    identifiers.addAll(NSArray.safeArray(item.getSeries()));
                }
                querySeriesListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                    public void run(Object result) {
                        ArrayList<StoreSeries> series = (ArrayList<StoreSeries>)result;
                        handler.run(series);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void registerCoupon(StoreCoupon coupon) {
        mAgent.registerCoupon(coupon);
    }

    public void registerDeviceToken(String deviceToken) {
        mAgent.registerDeviceToken(deviceToken);
    }

    /**
     * The delegate is detached first, so the agent no longer points back to this store once it is
     * released.
     */
    public void release() {
        mAgent.setDelegate(null);
        mAgent.release();
    }

    /**
     * Only bundle catalogs already loaded into mCatalogs are reloaded. Missing ones are skipped.
     */
    public void reloadBundleCatalogs() {
        synchronized (this) {
            for (String catalogId : getBundleCatalogIdentifiers()) {
                StoreCatalog catalog = mCatalogs.get(catalogId);
                if (catalog != null) catalog.reloadData();
            }
        }
    }

    /**
     * The list is cleared and saved under the same lock, so the file never lags behind the map.
     */
    public void removeAllPointsInfos() {
        synchronized (mPointsList) {
            mPointsList.clear();
            savePointsList();
        }
    }

    public void removeAllPurchaseInfos() {
        synchronized (mPurchaseList) {
            mPurchaseList.clear();
            savePurchaseList();
        }
    }

    public void removeAllSubscriptionInfos() {
        synchronized (mSubscriptionList) {
            mSubscriptionList.clear();
            saveSubscriptionList();
        }
    }

    public void removeObserver(StoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void removePointsInfoForPoints(StorePoints points) {
        synchronized (mPointsList) {
            mPointsList.remove(points.getIdentifier());
            savePointsList();
        }
    }

    public void removePurchaseInfoForProduct(StoreProduct product) {
        synchronized (mPurchaseList) {
            mPurchaseList.remove(product.getIdentifier());
            savePurchaseList();
        }
    }

    /**
     * Saved once after all removals rather than once per product.
     */
    public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
        synchronized (mPurchaseList) {
            for (StoreProduct product : products) {
                mPurchaseList.remove(product.getIdentifier());
            }
            savePurchaseList();
        }
    }

    public void removeSubscriptionInfoForMembership(StoreMembership membership) {
        synchronized (mSubscriptionList) {
            mSubscriptionList.remove(membership.getIdentifier());
            saveSubscriptionList();
        }
    }

    public void requestRewardForAd(StoreAd ad) {
        mAgent.requestRewardForAd(ad);
    }

    public void resetAdultStatus() {
        mAdultVerified = false;
        saveAdultStatus();
    }

    public void resetAllStateParams() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.resetAllStateParams();
            }
        }
    }

    public void resetCatalogResources() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.resetResourceLoader();
            }
        }
    }

    /**
     * Each catalog is reset before catalogs are reloaded. Both steps run under the instance lock
     * so no reader sees a half-rebuilt map.
     */
    public void resetCatalogs() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.reset();
            }
            loadCatalogs();
        }
    }

    public void restorePurchases() {
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    /**
     * Verification is stored as a signature built from the device identifier and type, not as a
     * flag. Clearing it removes the key. The write is applied asynchronously.
     */
    public void saveAdultStatus() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        if (mAdultVerified) {
            String signature = getAdultSignature(UIDevice.getCurrentDevice().getUniqueIdentifier(),
                    UIDevice.getCurrentDevice().getType());
            editor.putString("MainStore:AdultSignature", signature);
        } else
            editor.remove("MainStore:AdultSignature");
        editor.apply();
    }

    /**
     * Writes the points and a signature over them to one file. Callers in this class hold the
     * mPointsList lock while this runs.
     */
    public void savePointsList() {
        HashMap<String, Object> array = new HashMap<String, Object>();
        HashMap<String, Object> pointsList = new HashMap<String, Object>(mPointsList.size());
        for (String identifier : mPointsList.keySet()) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("activated", pointsInfo.isActivated());
            dict.put("totalAmount", pointsInfo.getTotalAmount());
            dict.put("amountUsed", pointsInfo.getAmountUsed());
            // Optional fields are written only when present, so a reader must allow them to be
            // absent.
            if (pointsInfo.getProduct() != null)
                dict.put("product", pointsInfo.getProduct());
            if (pointsInfo.getRefillDate() != null) dict.put("refillDate", pointsInfo.getRefillDate());
            pointsList.put(identifier, dict);
        }
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceSalt = UIDevice.getCurrentDevice().getType();
        // With a device list, this device is added to it first and the list is saved, if it was
        // not already there. The signature then uses the fingerprint of the whole list with no
        // salt. Without a device list, it uses this device's identifier salted with the device
        // type.
        if (mDeviceList != null) {
            if (!mDeviceList.contains(deviceIdentifier)) {
                mDeviceList.add(deviceIdentifier);
                saveDeviceList();
            }
            deviceIdentifier = getFingerprintForDeviceList(mDeviceList);
            deviceSalt = null;
        }
        array.put("signature", getSignatureForPointsList(pointsList, deviceIdentifier, deviceSalt));
        array.put("points", pointsList);
        // The signature is computed from the same map that is written, so any later change to an
        // entry invalidates it.
        NSDictionary.writeToFile(array, getPathForPointsList(), true);
    }

    /**
     * Same layout as the points file: a signature plus a map of entries, keyed the same way by
     * device list or single device.
     */
    public void saveSubscriptionList() {
        HashMap<String, Object> array = new HashMap<String, Object>();
        HashMap<String, Object> subscriptionList = new HashMap<String, Object>(mSubscriptionList.size());
        for (String identifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(identifier);
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("createdDate", subscriptionInfo.getCreatedDate());
            dict.put("product", subscriptionInfo.getNumber());
            // Expiry date and number are written only when set.
            if (subscriptionInfo.getExpiredDate() != null) dict.put("expiredDate", subscriptionInfo.getExpiredDate());
            if (subscriptionInfo.getNumber() != null) dict.put("number", subscriptionInfo.getNumber());
            subscriptionList.put(identifier, dict);
        }
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceSalt = UIDevice.getCurrentDevice().getType();
        // The device list is updated and saved before the fingerprint is taken, so this device is
        // always part of the fingerprint.
        if (mDeviceList != null) {
            if (!mDeviceList.contains(deviceIdentifier)) {
                mDeviceList.add(deviceIdentifier);
                saveDeviceList();
            }
            deviceIdentifier = getFingerprintForDeviceList(mDeviceList);
            deviceSalt = null;
        }
        array.put("signature", getSignatureForSubscriptionList(subscriptionList, deviceIdentifier, deviceSalt));
        array.put("subscriptions", subscriptionList);
        NSDictionary.writeToFile(array, getPathForSubscriptionList(), true);
    }

    public void searchCollectionOfName(String keyword, String sortKey, String bookGroup, NSRange range,
                                       CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchCollectionOfName(keyword, sortKey, bookGroup, range, sortRule, catalog, handler);
    }

    public void searchShowcaseOfName(String name, String sortKey, String bookGroup, NSRange range,
                                     CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        mAgent.searchShowcaseOfName(name, sortKey, bookGroup, range, sortRule, catalog, handler);
    }

    public void setAdultVerified(boolean adultVerified) {
        mAdultVerified = adultVerified;
        saveAdultStatus();
    }

    public void setBgmDisabled(boolean disabled, StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = userDefaults.getString("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        editor.putBoolean(key, disabled);
        editor.apply();
    }

    /**
     * An identifier that does not yet carry an app ID is qualified with this store's identifier.
     * This way every catalog key is stored in the same form.
     */
    public void setCatalogForIdentifier(String identifier, StoreCatalog catalog) {
        synchronized (this) {
            String catalogId = PapyrusCatalog.getAppIDForIdentifier(identifier);
            if (catalogId == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

            mCatalogs.put(identifier, catalog);
        }
    }

    /**
     * Unlike adult status, passcode verification is kept only in memory and is never saved.
     */
    public void setPasscodeVerified(boolean passcodeVerified) {
        mPasscodeVerified = passcodeVerified;
    }

    /**
     * Replaces any previous entry for these points and saves right away under the list's lock.
     */
    public void setPointsInfoForPoints(PointsInfo pointsInfo, StorePoints points) {
        synchronized (mPointsList) {
            mPointsList.put(points.getIdentifier(), pointsInfo);
            savePointsList();
        }
    }

    /**
     * Replaces any previous entry for this product and saves right away under the list's lock.
     */
    public void setPurchaseInfoForProduct(PurchaseInfo purchaseInfo, StoreProduct product) {
        synchronized (mPurchaseList) {
            mPurchaseList.put(product.getIdentifier(), purchaseInfo);
            savePurchaseList();
        }
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    /**
     * Replaces any previous entry for this membership and saves right away under the list's lock.
     */
    public void setSubscriptionInfoForMembership(SubscriptionInfo subscriptionInfo, StoreMembership membership) {
        synchronized (mSubscriptionList) {
            mSubscriptionList.put(membership.getIdentifier(), subscriptionInfo);
            saveSubscriptionList();
        }
    }

    /**
     * True only when the catalog defines an autorun and that autorun has not been snoozed. A
     * missing preference counts as not snoozed.
     */
    public boolean shouldAutorunForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        String key = userDefaults.getString("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        return (catalog.getAutorun() != null) && !userDefaults.getBoolean(key, false);
    }

    /**
     * True only when the main catalog names a non-empty privacy version that has not been marked
     * as ignored. Each new version therefore prompts again.
     */
    public boolean shouldInformPrivacyNotice() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String version = catalog.getPrivacyVersion();
        if (version != null && version.length() > 0) {
            SharedPreferences userDefaults = getUserDefaults();
            String key = userDefaults.getString("MainStore:IgnorePrivacyNotice:%s", version);
            boolean ignored = userDefaults.getBoolean(key, false);
            if (!ignored) return true;
        }
        return false;
    }

    /**
     * Music plays only when the catalog has a BGM URL and it has not been disabled. A missing
     * preference counts as enabled.
     */
    public boolean shouldPlayBGMForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        String key = userDefaults.getString("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        return (catalog.getBgmURL() != null) && !userDefaults.getBoolean(key, false);
    }

    public void snoozeAutorunForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = userDefaults.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }

    public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = userDefaults.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }
}
