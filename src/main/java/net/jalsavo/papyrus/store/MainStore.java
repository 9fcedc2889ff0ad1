/*
 * Keeps one store instance per identifier in a static map. On construction it loads the device
 * list, the bundled catalogs, the signed local records (purchases, processing purchases,
 * subscriptions, points, events), the tickets and the adult flag from files under its base path.
 * Lookups search the object cache, then the loaded catalogs, then the cache again. Asynchronous
 * queries run as operations on a queue, reuse known objects, and coalesce concurrent requests for
 * one identifier through handler lists in StoreDataHandler; product, series and item requests are
 * also batched after a 200 ms wait. Network work goes to a StoreAgent, whose delegate this class
 * is: its callbacks update the records or cache where needed and then notify each registered
 * StoreObserver on the main thread. Saved record files carry an MD5 signature over their content
 * and the device identity, and a file whose signature does not match is ignored on load.
 */
package net.jalsavo.papyrus.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKHash;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.ThreadUtils;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Each instance is shared. getMainStoreForIdentifier hands out the one stored under its key and
 * calls lockRef on it; releaseMainStore calls unlockRef. didRelease takes the instance out of the
 * static map, so a later get builds a fresh one that reloads every file from disk.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    /**
     * Creates sMainStores once; the map must exist before getMainStoreForIdentifier can
     * synchronize on it.
     */
    private static DispatchOnce sMainStoresOnce = new DispatchOnce();
    /**
     * Instances by key: the identifier, or "__MAIN__" for the main store. Every read and write,
     * including the removal in didRelease, holds this map's own lock.
     */
    private static HashMap<String, MainStore> sMainStores = null;

    /**
     * Directory for the record files (purchases, points, subscriptions, events, tickets, devices,
     * processing purchases) and for the object cache. The constructor creates it when it is
     * absent.
     */
    private String mBasePath;
    /**
     * Non-null only when the caller passed a storage path. The device list is then loaded, which
     * switches every record signature to the device-list fingerprint, and loadAdultStatus reports
     * adult verified without checking a signature.
     */
    private String mStoragePath;
    /**
     * Null for the main store. When it is set, four things change: catalog identifiers without an
     * app id are qualified with it, catalogs missing here are taken from the main store, user
     * defaults come from a suite of this name, and getDefaultStore returns its fixed name instead
     * of the setting.
     */
    private String mIdentifier;
    /**
     * Loaded catalogs keyed by qualified catalog identifier. Methods that read or change it
     * synchronize on this instance; getCatalogs hands out the live map without that lock.
     */
    private HashMap<String, StoreCatalog> mCatalogs;
    /**
     * Settings for mIdentifier. getDefaultStore reads them, the agent receives them through
     * getSettingsForStoreAgent, and didRelease releases them.
     */
    private AppSettings mAppSettings;

    /**
     * Registered observers, guarded by their own lock. Notifications copy the list inside that
     * lock before calling out. Because the lock is reentrant, an observer on the main thread may
     * add or remove observers during a callback without disturbing the loop.
     */
    ArrayList<StoreObserver> mObservers;
    /**
     * Receives the network requests this class makes. It is created with the default store name
     * and answers through the StoreAgent.Delegate methods below.
     */
    StoreAgent mAgent;
    /**
     * Object cache under mBasePath. Lookups ask it with the flag true first and with false last.
     * Objects from the agent are stored with true, catalog hits with false.
     */
    private StoreCache mCache;
    /**
     * Pending callbacks per identifier and kind of object. A non-empty list means a request for
     * that identifier is already out, so new callers only add their handler. On success the
     * handlers are run and cleared; the failure callbacks clear them without calling them.
     */
    private StoreDataHandler mDataHandlers;
    /**
     * Query and loading work is added here as operations instead of being run by the caller; the
     * 200 ms batching waits sleep inside these operations.
     */
    private NSOperationQueue mOperationQueue;

    /**
     * Batch buffers for product, series and item identifiers. The request that finds its buffer
     * empty pauses 200 ms, sends one query for everything gathered by then and clears the buffer.
     * Requests arriving during the pause only join.
     */
    private ArrayList<String> mProductsToQuery;
    private ArrayList<String> mSeriesToQuery;
    private ArrayList<String> mItemsToQuery;
    /**
     * Products waiting for the next batched payment update; updateDeferredProducts drains it.
     * Holding this list's lock also guards mUpdatingProducts.
     */
    private ArrayList<String> mProductsToUpdate;
    /**
     * Products whose payment update was sent and not yet answered. updateProductForPayment skips
     * them, and both payment-update callbacks remove their keys.
     */
    private HashMap<String, StoreProduct> mUpdatingProducts;

    /**
     * State of the single-product purchase started by purchaseProduct. mPricingProduct lets an
     * agent error code 493 trigger a retry with the next points. The fields are cleared when the
     * purchase succeeds or finally fails.
     */
    private PricingProduct mPricingProduct;
    private StoreProduct mProductToPurchase;
    /**
     * While true, hasProcessingPurchases answers false. Both purchase methods set it, and their
     * success and failure callbacks clear it.
     */
    private boolean mPurchasingProduct;

    /**
     * Completed purchases keyed by product identifier, mirrored to purchases.xml. Readers and
     * writers synchronize on the map.
     */
    HashMap<String, PurchaseInfo> mPurchaseList;
    /**
     * Purchases read from processing-purchases.xml that still need processing;
     * completeProcessingPurchases merges them with the agent's own list.
     */
    ArrayList<ProductInvoice> mProcessingPurchases;
    /**
     * Set by restorePurchases; cleared when restoration succeeds or fails.
     */
    private boolean mRestoringPurchases;
    /**
     * True from inquireMemberships until either membership-inquiry callback runs. It is read and
     * written under the mSubscriptionList lock.
     */
    private boolean mInquiringMemberships;
    /**
     * Saved membership states keyed by membership identifier, mirrored to subscriptions.xml.
     * mSubscriptionCache holds states received for identifiers not in the list, and lookups by
     * membership or by product check the cache first. Both maps are guarded by the
     * mSubscriptionList lock.
     */
    private HashMap<String, SubscriptionInfo> mSubscriptionList;
    private HashMap<String, SubscriptionInfo> mSubscriptionCache;
    /**
     * Points states keyed by points identifier, mirrored to points.xml. mPointsCache holds states
     * for identifiers not in the list. Both maps are guarded by the mPointsList lock, and
     * getPointsInfoForPoints reads the cache first.
     */
    private HashMap<String, PointsInfo> mPointsList;
    private HashMap<String, PointsInfo> mPointsCache;
    /**
     * Points states that have a refill date, keyed by identifier. processScheduledPoints asks the
     * agent again for each one once its date has passed.
     */
    private HashMap<String, PointsInfo> mScheduledPoints;
    /**
     * Points usage to resend. It is filled on load from every entry with a used amount and by
     * failed consumptions, and drained by processDeferredPoints on the timer.
     */
    private ArrayList<PointsUsage> mDeferredPoints;
    private boolean mInquiringPoints;
    /**
     * Repeating timer driving handlePointsTimer. stopPointsTimer sets it to null, and the tick
     * handler checks for that.
     */
    private Timer mPointsTimer;
    /**
     * Completed events keyed by event identifier, mirrored to the signed events.xml and guarded by
     * the map's own lock.
     */
    private HashMap<String, StoreEvent> mEventRecords;
    /**
     * Tickets issued per event identifier, stored unsigned in tickets.xml.
     */
    private HashMap<String, ArrayList<String>> mEventTickets;
    /**
     * Held only in memory; this class never reads it from or writes it to storage.
     */
    private boolean mPasscodeVerified;
    /**
     * Whether adult content may be shown. loadAdultStatus restores it, and saveAdultStatus
     * persists it as a device-bound signature.
     */
    private boolean mAdultVerified;

    /**
     * Device identifiers read from devices.xml; null unless a storage path was given. When it is
     * non-null, every save adds the current device if it is absent, and every signature uses the
     * list's fingerprint in place of the device identifier and type.
     */
    private ArrayList<String> mDeviceList;
    /**
     * Set by setSession and handed to the agent through getSessionForStoreAgent.
     */
    private CloudSession mSession;

    /**
     * Builds the store and loads its state in a fixed order. Settings come before the agent, since
     * getDefaultStore reads them. The device list comes before the signed lists, whose
     * verification depends on it. Catalogs and cache come before the event records, which resolve
     * events through them. The points list comes before the timer, whose ticks use the deferred
     * and scheduled points.
     */
    public MainStore(String basePath, String storagePath, String identifier) {
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;

        // The record files are written straight into this directory, so it must exist before any
        // save.
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, mStoragePath);
        mObservers = new ArrayList<StoreObserver>();
        // The agent learns the default store name here; for an identified store that is always the
        // fixed name.
        mAgent = new StoreAgent(getDefaultStore(), mIdentifier);
        // From here on, agent callbacks reach this instance until release clears the delegate.
        mAgent.setDelegate(this);
        mCache = new StoreCache(mBasePath, getDefaultStore());
        mDataHandlers = new StoreDataHandler();
        mOperationQueue = new NSOperationQueue();

        mProductsToQuery = new ArrayList<String>();
        mSeriesToQuery = new ArrayList<String>();
        mItemsToQuery = new ArrayList<String>();
        mProductsToUpdate = new ArrayList<String>();
        mUpdatingProducts = new HashMap<String, StoreProduct>();

        // Without a storage path mDeviceList stays null, and signatures use this device's
        // identifier and type.
        if (mStoragePath != null) {
            loadDeviceList();
        }

        // Each loader below leaves an empty collection instead of null when its file is missing,
        // unsigned or fails verification.
        loadCatalogs();
        loadPurchaseList();
        loadProcessingPurchases();
        loadSubscriptionList();
        loadPointsList();
        loadEventRecords();
        loadEventTickets();
        // Adult state comes from user defaults, not from a file under the base path.
        loadAdultStatus();

        // Started last, because each tick reads mDeferredPoints and mScheduledPoints, which
        // loadPointsList creates.
        startPointsTimer();
    }

    /**
     * Replaces the entry in mPointsList when the identifier is already listed; otherwise it puts
     * the state in mPointsCache, so unlisted identifiers do not enter the saved list. Nothing is
     * written to disk here; callers save when they need to.
     */
    private void cachePointsInfo(PointsInfo pointsInfo) {
        synchronized (mPointsList) {
            if (mPointsList.containsKey(pointsInfo.getIdentifier())) {
                mPointsList.put(pointsInfo.getIdentifier(), pointsInfo);
            } else {
                mPointsCache.put(pointsInfo.getIdentifier(), pointsInfo);
            }
        }
    }

    /**
     * Same rule as cachePointsInfo, for memberships. Listed identifiers are replaced in
     * mSubscriptionList, others go to mSubscriptionCache, and nothing is saved.
     */
    private void cacheSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        synchronized (mSubscriptionList) {
            if (mSubscriptionList.containsKey(subscriptionInfo.getIdentifier())) {
                mSubscriptionList.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
            } else {
                mSubscriptionCache.put(subscriptionInfo.getIdentifier(), subscriptionInfo);
            }
        }
    }

    /**
     * Reports the result of completeProcessingPurchases to observers on the main thread.
     */
    private void didCompleteProcessingPurchases(final ArrayList<PaymentInvoice> invoices) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver obsx: observers) {
                        obsx.storeDidCompleteProcessingPurchases(MainStore.this, invoices);
                    }
                }
            }
        });
    }

    /**
     * Clears the update flag and unlocks the catalog before observers hear of it. An observer that
     * calls updateCatalog from storeDidUpdateCatalog therefore finds it unlocked and can start a
     * new download.
     */
    private void didFinishDownloadCatalog(final StoreCatalog catalog) {
        catalog.setNeedsToUpdate(false);
        catalog.unlock();
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(mObservers);
                    for (StoreObserver obsx: observers) {
                        obsx.storeDidUpdateCatalog(MainStore.this, catalog);
                    }
                }
            }
        });
    }

    /**
     * Looks up the product, membership or points behind each invoice, records it, and then passes
     * the list of delivered invoices to handler. workingInvoices holds the invoices still waiting
     * for their lookup. Each lookup callback moves its invoice to deliverInvoices, and the
     * callback that empties workingInvoices runs handler, on the thread where that last lookup
     * finished.
     */
    final void didReceiveInvoices(final ArrayList<PaymentInvoice> invoices, final RunBlock handler) {
        // Both lists are shared with every lookup callback below; the input list itself is not
        // changed.
        final ArrayList<PaymentInvoice> workingInvoices = new ArrayList<PaymentInvoice>(invoices);
        final ArrayList<PaymentInvoice> deliverInvoices = new ArrayList<PaymentInvoice>();

        for (PaymentInvoice inv: invoices) {
            if (inv instanceof ProductInvoice) {
                final ProductInvoice invoice = (ProductInvoice)inv;

                // The block records the purchase, then completes it or has the agent process it.
                queryProductForIdentifier(invoice.getIdentifier(), false,
                        new ProcessProductInvoiceBlock(this, invoice, deliverInvoices, workingInvoices, handler));
            } else if (inv instanceof MembershipInvoice) {
                // Membership invoice: once the membership is known, the invoice's subscription
                // state replaces any saved one and the list is saved at once.
                final MembershipInvoice invoice = (MembershipInvoice)inv;

                queryMembershipForIdentifier(invoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object value) {
                        synchronized (mSubscriptionList) {
                            mSubscriptionList.put(invoice.getIdentifier(), invoice.getSubscriptionInfo());
                            saveSubscriptionList();
                        }

                        deliverInvoices.add(invoice);
                        workingInvoices.remove(invoice);

                        if (workingInvoices.size() == 0) {
                            handler.run(deliverInvoices);
                        }
                    }
                });
            } else if (inv instanceof PointsInvoice) {
                // Points invoice: the invoice's state replaces the saved one but keeps the locally
                // counted used amount. Example: a saved entry with 30 used and an invoice state
                // with 0 used ends with 30 used, so usage still waiting for
                // storeAgentDidConsumePoints is kept.
                final PointsInvoice invoice = (PointsInvoice)inv;

                queryPointsForIdentifier(invoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object value) {
                        StorePoints sp = (StorePoints)value;
                        synchronized (mPointsList) {
                            PointsInfo oldInfo = mPointsList.get(sp.getIdentifier());
                            if (oldInfo != null) {
                                invoice.getPointsInfo().setAmountUsed(oldInfo.getAmountUsed());
                            }
                            cachePointsInfo(invoice.getPointsInfo());
                            savePointsList();
                        }

                        // A refill date puts the points on the schedule, so the timer asks the
                        // agent again once that date has passed.
                        if (invoice.getPointsInfo().getRefillDate() != null) {
                            synchronized (mScheduledPoints) {
                                mScheduledPoints.put(sp.getIdentifier(), invoice.getPointsInfo());
                            }
                        }

                        deliverInvoices.add(invoice);
                        workingInvoices.remove(invoice);

                        if (workingInvoices.size() == 0) {
                            handler.run(deliverInvoices);
                        }
                    }
                });
            }
        }

        // With an empty input no lookup runs. Handler then gets its empty list here, after a 10 ms
        // delay instead of synchronously.
        if (workingInvoices.size() == 0) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(deliverInvoices);
                }
            });
        }
    }

    /**
     * Percentage saved against the regular price, rounded to a whole number and returned as text.
     * Example: regular "3000" and sale "2000" give (3000 − 2000) / 3000 ≈ 0.333; times 100 that is
     * 33.3, rounded to "33". A missing price, or either price at zero or below, gives "0".
     */
    private String discountRateForProduct(StoreProduct product) {
        float regular = ((product.getRegularPrice() != null) ? NSString.floatValue(product.getRegularPrice()) : 0.0f);
        float sale = ((product.getSalePrice() != null) ? NSString.floatValue(product.getSalePrice()) : 0.0f);
        float rate = ((regular > 0.0f && sale > 0.0f) ? ((regular - sale) / regular) : 0.0f);

        return String.valueOf(Math.round(rate * 100.0f));
    }

    /**
     * MD5 text of the fixed prefix, the key seed and, when present, the device type.
     * loadAdultStatus and saveAdultStatus both build it from this device's identifier and type, so
     * a stored signature matches only when both are unchanged.
     */
    private String getAdultSignature(String keySeed, String deviceType) {
        StringBuilder sb = new StringBuilder();
        sb.append("ADULT-");
        sb.append(keySeed);
        if (deviceType != null) {
            sb.append(deviceType);
        }
        return NSString.md5String(sb.toString());
    }

    /**
     * Lists the identifiers of catalogs bundled with the app. The main store scans the asset
     * folder. An identified store scans its folder under the library directory and finds nothing
     * when that folder is missing.
     */
    private ArrayList<String> getBundleCatalogIdentifiers() {
        String bundlePath = getBundlePathForIdentifier(mIdentifier);
        // Without an identifier, bundled catalogs are read from the app assets.
        boolean useAssets = (mIdentifier == null);
        if (!useAssets && BKFileManager.directoryExistsAtPath(bundlePath) == false) {
            return new ArrayList<String>();
        }
        return getIdentifiersAtBundlePath(bundlePath, mIdentifier, useAssets);
    }

    /**
     * For a null identifier, returns the relative asset folder "catalogs"; otherwise returns
     * <library>/Catalogs/<identifier> on disk.
     */
    private String getBundlePathForIdentifier(String identifier) {
        String bundlePath = "catalogs";
        if (identifier != null) {
            String basePath = BaseKit.getPathForLibraryDirectory();
            basePath = NSString.getStringByAppendingPathComponent(basePath, "Catalogs");
            bundlePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
        }
        return bundlePath;
    }

    /**
     * Names of the subfolders of bundlePath. On disk, each entry is checked to be a directory. In
     * the assets, every listed name is returned without that check, and a null listing yields no
     * names.
     */
    private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean useAssets) {
        ArrayList<String> outputs = new ArrayList<String>();

        if (!useAssets) {
            String[] contents = BKFileManager.getContentsOfDirectoryAtPath(bundlePath);
            for (String name: contents) {
                String filePath = NSString.getStringByAppendingPathComponent(bundlePath, name);
                if (BKFileManager.directoryExistsAtPath(filePath) == true) {
                    outputs.add(name);
                }
            }
        } else {
            String[] contents = ArrayUtils.safeArray(BKAssetManager.getContentsOfDirectoryAtPath(bundlePath), new String[]{});
            for (String name: contents) {
                outputs.add(name);
            }
        }

        return outputs;
    }

    /**
     * Base64 of an MD5 over the identifiers in list order, so the same identifiers in another
     * order give a different fingerprint. The save methods append a new device at the end and keep
     * earlier entries in place.
     */
    private String getFingerprintForDeviceList(ArrayList<String> deviceList) {
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        for (String s: deviceList) {
            hash.updateString(s);
        }
        return NSData.base64String(hash.digest());
    }

    /**
     * Walks bundlePath recursively. A subfolder holding catalog.bon is a catalog; any other
     * subfolder is searched with its own name as the parent id. A catalog's identifier is its
     * folder name, combined with parentID through PapyrusCatalog.getIdentifierForAppID when one is
     * given. Example in the assets: catalogs/A/catalog.bon gives "A", while
     * catalogs/P/B/catalog.bon gives the identifier for app "P" and name "B".
     */
    private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String parentID, boolean useAssets) {
        ArrayList<String> outputs = new ArrayList<String>();
        ArrayList<String> names = getDirectoriesAtBundlePath(bundlePath, useAssets);

        for (String name: names) {
            String filePath = NSString.getStringByAppendingPathComponent(bundlePath, name);
            String catalogPath = NSString.getStringByAppendingPathComponent(filePath, "catalog.bon");

            if ((useAssets && BKAssetManager.fileExistsAtPath(catalogPath) == true)
                    || (!useAssets && BKFileManager.fileExistsAtPath(catalogPath) == true)) {
                String identifier = ((parentID != null) ? PapyrusCatalog.getIdentifierForAppID(parentID, name) : name);
                outputs.add(identifier);
            } else {
                // Only the folder's own name becomes the parent, not its path from the root, so a
                // catalog three levels down is qualified by its immediate parent folder.
                String nextID = name;
                ArrayList<String> deepIDs;
                deepIDs = getIdentifiersAtBundlePath(filePath, nextID, useAssets);
                if (deepIDs.size() > 0) {
                    outputs.addAll(deepIDs);
                }
            }
        }

        return outputs;
    }

    /**
     * Distinct product identifiers among the invoices. A repeated identifier appears once, and the
     * order follows the HashMap, not the input.
     */
    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> invoices) {
        HashMap<String, ProductInvoice> map = new HashMap<String, ProductInvoice>();
        for (ProductInvoice invoice: invoices) {
            map.put(invoice.getIdentifier(), invoice);
        }
        return new ArrayList<String>(map.keySet());
    }

    /**
     * The main store: no identifier and the default storage location. Pair each call with
     * releaseMainStore.
     */
    public static MainStore getMainStore() {
        return getMainStoreForIdentifier(null, null);
    }

    /**
     * Returns the shared store for identifier, creating it on first use. Its base path is
     * <storagePath or library>/Store, with the identifier appended only when no storage path is
     * given. Example: identifier "X" without a path gives <library>/Store/X; identifier "X" with
     * path "/data" gives /data/Store. A later call with the same identifier gets the existing
     * store, whatever storagePath it passes.
     */
    public static MainStore getMainStoreForIdentifier(String identifier, String storagePath) {
        // Creates the map through DispatchOnce, so the synchronized block below has a map to lock
        // on.
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sMainStores = new HashMap<String, MainStore>();
            }
        });

        synchronized(sMainStores){
            // A null identifier maps to the main store's key.
            String key = (identifier != null) ? identifier : "__MAIN__";
            MainStore store = sMainStores.get(key);
            if (store == null) {
                String basePath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Store");
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                store = new MainStore(basePath, storagePath, identifier);
                sMainStores.put(key, store);
            }
            // Each call takes a reference, including the call that created the store;
            // releaseMainStore gives it back.
            store.lockRef();
            return store;
        }
    }

    /**
     * Each record file sits directly in mBasePath under a fixed name.
     */
    private String getPathForDeviceList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "devices.xml");
    }

    private String getPathForEventRecords() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "events.xml");
    }

    private String getPathForEventTickets() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "tickets.xml");
    }

    private String getPathForPointsList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "points.xml");
    }

    private String getPathForProcessingPurchases() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "processing-purchases.xml");
    }

    private String getPathForPurchaseList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
    }

    private String getPathForSubscriptionList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "subscriptions.xml");
    }

    /**
     * Zip target for a catalog download: <cache>/Downloads/<catalog id>.
     * storeAgentDidFinishDownloadCatalog unpacks it into the catalog and then deletes it.
     */
    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String basePath = BaseKit.getPathForCacheDirectory();
        basePath = NSString.getStringByAppendingPathComponent(basePath, "Downloads");
        return NSString.getStringByAppendingPathComponent(basePath, catalog.getIdentifier());
    }

    /**
     * MD5 over the event identifiers in sorted order, followed by the device part. Sorting keeps
     * the signature independent of the HashMap order in which saveEventRecords collects them.
     * Example: events ["b", "a"], device "D" and type "T" sign the text "abDT".
     */
    private String getSignatureForEventRecords(ArrayList<String> events, String deviceID, String deviceType) {
        ArrayList<String> sortedEvents = NSArray.getSortedArray(events);
        StringBuilder sb = new StringBuilder();

        for (String s: sortedEvents) {
            sb.append(s);
        }
        sb.append(deviceID);
        if (deviceType != null) {
            sb.append(deviceType);
        }

        return NSString.md5String(sb.toString());
    }

    /**
     * MD5 over each points entry in sorted key order, written as its key followed by the total and
     * the used amount in decimal, then the device part. Example: key "p1" with total 100 and used
     * 20 adds "p110020". Only these two numbers per entry take part, so the activated flag,
     * product and refill date can change without affecting the signature.
     */
    private String getSignatureForPointsList(HashMap<String, Object> serialized, String deviceID, String deviceType) {
        ArrayList<String> subpaths = NSArray.getSortedArray(serialized.keySet());
        StringBuilder sb = new StringBuilder();
        Number totalAmount, amountUsed;

        for (String subpath: subpaths) {
            HashMap<String, Object> object = (HashMap<String, Object>)serialized.get(subpath);
            totalAmount = NSDictionary.getNumberForKey(object, "totalAmount");
            amountUsed = NSDictionary.getNumberForKey(object, "amountUsed");
            sb.append(subpath);
            sb.append(String.format("%d", totalAmount.longValue()));
            sb.append(String.format("%d", amountUsed.longValue()));
        }
        sb.append(deviceID);
        if (deviceType != null) {
            sb.append(deviceType);
        }

        return NSString.md5String(sb.toString());
    }

    /**
     * MD5 over each purchase in sorted key order: its receipt, then the expiry time in
     * milliseconds when set, then a fixed marker when it was bought with points, and finally the
     * device part. The product identifiers set the order but are not appended. A null receipt is
     * appended as the text "null".
     */
    private String getSignatureForPurchaseList(HashMap<String, Object> serialized, String deviceID, String deviceType) {
        ArrayList<String> subpaths = NSArray.getSortedArray(serialized.keySet());
        StringBuilder sb = new StringBuilder();
        HashMap<String, Object> object;
        String receipt;
        Date expiredDate;
        boolean usesPoints;

        for (String subpath: subpaths) {
            object = NSDictionary.getDictionaryForKey(serialized, subpath);
            receipt = NSDictionary.getStringForKey(object, "receipt");
            expiredDate = NSDictionary.getDateForKey(object, "expiredDate");
            usesPoints = NSDictionary.getBoolForKey(object, "usesPoints");
            sb.append(receipt);
            if (expiredDate != null) {
                sb.append(expiredDate.getTime());
            }
            if (usesPoints) {
                sb.append("__USES_POINTS__");
            }
        }
        sb.append(deviceID);
        if (deviceType != null) {
            sb.append(deviceType);
        }

        return NSString.md5String(sb.toString());
    }

    /**
     * MD5 over each membership in sorted key order, written as its key followed by the expiry time
     * in milliseconds when set, then the device part.
     */
    private String getSignatureForSubscriptionList(HashMap<String, Object> serialized, String deviceID, String deviceType) {
        ArrayList<String> subpaths = NSArray.getSortedArray(serialized.keySet());
        StringBuilder sb = new StringBuilder();
        Date expiredDate;

        for (String subpath: subpaths) {
            HashMap<String, Object> object = NSDictionary.getDictionaryForKey(serialized, subpath);
            expiredDate = NSDictionary.getDateForKey(object, "expiredDate");
            sb.append(subpath);
            if (expiredDate != null) {
                sb.append(expiredDate.getTime());
            }
        }
        sb.append(deviceID);
        if (deviceType != null) {
            sb.append(deviceType);
        }

        return NSString.md5String(sb.toString());
    }

    /**
     * An identified store keeps its preferences in a suite named after its identifier; the main
     * store uses the standard defaults.
     */
    private SharedPreferences getUserDefaults() {
        if (mIdentifier != null) {
            return NSUserDefaults.getUserDefaultsWithSuiteName(this.mIdentifier);
        }
        return NSUserDefaults.getStandardUserDefaults();
    }

    /**
     * Timer tick. Without network nothing happens, and the deferred and scheduled points stay
     * queued for a later tick.
     */
    private void handlePointsTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

    /**
     * With a storage path the flag is simply true. Otherwise it is true only when the stored
     * signature equals the one recomputed for this device; with no stored value, equals(null) is
     * false.
     */
    private void loadAdultStatus() {
        SharedPreferences userDefaults = getUserDefaults();
        String adultSignature = userDefaults.getString("MainStore:AdultSignature", null);
        String adultSeed = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String generatedSignature = getAdultSignature(adultSeed, deviceType);

        if (mStoragePath != null) {
            mAdultVerified = true;
        } else {
            mAdultVerified = generatedSignature.equals(adultSignature);
        }
    }

    /**
     * Reads devices.xml as a list of strings. mDeviceList is assigned before the loop, so once
     * this returns it is non-null and every later signature uses the fingerprint form.
     */
    private void loadDeviceList() {
        ArrayList<Object> deviceRecords;

        deviceRecords = NSArray.getArrayWithContentsOfFile(getPathForDeviceList());
        mDeviceList = new ArrayList<String>();
        for (Object obj : deviceRecords) {
            mDeviceList.add((String) obj);
        }
    }

    /**
     * Restores completed events from events.xml. The map is created before any check, so a missing
     * signature or a mismatch leaves it empty. Identifiers that getEventForIdentifier cannot
     * resolve through the cache or catalogs are dropped.
     */
    private void loadEventRecords() {
        HashMap<String, Object> cache;
        String signature;
        ArrayList<String> events;
        String deviceID;
        String deviceType;
        String expectedSignature;
        StoreEvent event;

        cache = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventRecords());
        events = NSDictionary.getSafeArrayForKey(cache, "events");
        mEventRecords = new HashMap<String, StoreEvent>(events.size());

        signature = NSDictionary.getStringForKey(cache, "signature");
        if (signature == null) return;
        deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        deviceType = UIDevice.getCurrentDevice().getType();
        // Records shared across registered devices are signed with the device list fingerprint.
        if (mDeviceList != null && mDeviceList.contains(deviceID)) {
            deviceID = getFingerprintForDeviceList(mDeviceList);
            deviceType = null;
        }

        // Recomputed from the file's own event list. Any change to that list, or a different
        // device identity, gives a different signature.
        expectedSignature = getSignatureForEventRecords(events, deviceID, deviceType);
        if (expectedSignature.equals(signature) == false) return;
        for (String identifier : events) {
            event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

    /**
     * Reads tickets.xml as identifier → list of ticket strings. The file carries no signature, so
     * every entry is taken as read.
     */
    private void loadEventTickets() {
        HashMap<String, Object> cache;
        HashMap<String, ArrayList<String>> output;

        cache = NSDictionary.getDictionaryWithContentsOfFile(getPathForEventTickets());
        output = new HashMap<String, ArrayList<String>>();
        for (String identifier : cache.keySet()) {
            output.put(identifier, (ArrayList<String>) cache.get(identifier));
        }

        mEventTickets = output;
    }

    /**
     * Gives back the reference taken by getMainStoreForIdentifier. It holds the map lock, so a
     * release cannot interleave with a get that is handing out the same instance.
     */
    public static void releaseMainStore(MainStore mainStore) {
        synchronized (sMainStores) {
            mainStore.unlockRef();
        }
    }

    /**
     * Restores points from points.xml. All four collections are created first, so a missing or
     * mismatched signature leaves them empty. Every entry with a used amount above zero also goes
     * to mDeferredPoints, so the next timer tick resends that usage. Example: an entry with 30
     * used queues a usage of 30 for its identifier.
     */
    private void loadPointsList() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String,Object> points = NSDictionary.getSafeDictionaryForKey(dict, "points");
        mPointsList = new HashMap<String,PointsInfo>(points.size());
        mPointsCache = new HashMap<String,PointsInfo>();
        mDeferredPoints = new ArrayList<PointsUsage>();
        mScheduledPoints = new HashMap<String,PointsInfo>();

        String signature = NSDictionary.getStringForKey(dict, "signature");
        if ( signature == null ) {
            return ;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        // A device in the list checks the fingerprint form that the saves write; a device not in
        // it checks its own identifier and type. The other loaders apply the same rule.
        if ( mDeviceList != null && mDeviceList.contains(uid) ) {
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String comparativeSignature = getSignatureForPointsList(points, uid, based);
        if ( !comparativeSignature.equals(signature) ) {
            return ;
        }
        // Reached only for a verified file; each entry becomes a PointsInfo keyed by its
        // identifier.
        for ( String ident : points.keySet() ) {
            HashMap<String,Object> pointsInfoDict = NSDictionary.getDictionaryForKey(points, ident);

            boolean activated = NSDictionary.getBoolForKey(pointsInfoDict, "activated");
            Number totalAmount = NSDictionary.getNumberForKey(pointsInfoDict, "totalAmount");
            Number amountUsed = NSDictionary.getNumberForKey(pointsInfoDict, "amountUsed");
            String product = NSDictionary.getStringForKey(pointsInfoDict, "product"); // may null
            Date refillDate = NSDictionary.getDateForKey(pointsInfoDict, "refillDate"); // may null

            PointsInfo pointsInfo = new PointsInfo(ident);
            pointsInfo.setActivated(activated);
            pointsInfo.setTotalAmount(totalAmount.longValue());
            pointsInfo.setAmountUsed(amountUsed.longValue());
            pointsInfo.setProduct(product);
            pointsInfo.setRefillDate(refillDate);
            mPointsList.put(ident, pointsInfo);

            if ( pointsInfo.getAmountUsed() > 0 ) {
                PointsUsage deferredPoints = new PointsUsage(ident);
                deferredPoints.setAmount(pointsInfo.getAmountUsed());
                mDeferredPoints.add(deferredPoints);
            }
        }
    }

    /**
     * Restores purchases still being processed from processing-purchases.xml. The file has the
     * same format and signature as purchases.xml, and each entry becomes a ProductInvoice for its
     * product identifier.
     */
    private void loadProcessingPurchases() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForProcessingPurchases());
        HashMap<String,Object> purchases = NSDictionary.getSafeDictionaryForKey(dict, "purchases");
        mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

        String signature = NSDictionary.getStringForKey(dict, "signature");
        if ( signature == null ) {
            return ;
        }
        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null && mDeviceList.contains(uid) ) {
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String comparativeSignature = getSignatureForPurchaseList(purchases, uid, based);
        if ( !comparativeSignature.equals(signature) ) {
            return ;
        }

        for ( String identifier : purchases.keySet() ) {
            HashMap<String,Object> purchaseInfo = NSDictionary.getDictionaryForKey(purchases, identifier);
            String receipt = NSDictionary.getStringForKey(purchaseInfo, "receipt");
            String type = NSDictionary.getStringForKey(purchaseInfo, "type");
            String store = NSDictionary.getStringForKey(purchaseInfo, "store");
            // Entries written without a source read back as "local".
            String source = NSDictionary.getStringForKey(purchaseInfo, "source", "local");
            Date purchaseDate = NSDictionary.getDateForKey(purchaseInfo, "purchaseDate");
            Date expiredDate = NSDictionary.getDateForKey(purchaseInfo, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(purchaseInfo, "usesPoints");

            PurchaseInfo purchaseObj = new PurchaseInfo(receipt, type, store, source);
            // Absent dates and a false points flag leave PurchaseInfo's own defaults in place.
            if ( purchaseDate != null )
                purchaseObj.setPurchaseDate(purchaseDate);
            if ( expiredDate != null )
                purchaseObj.setExpiredDate(expiredDate);
            if ( usesPoints )
                purchaseObj.setUsesPoints(usesPoints);

            ProductInvoice productInvoice = new ProductInvoice(identifier, purchaseObj);
            mProcessingPurchases.add(productInvoice);
        }
    }

    /**
     * Restores completed purchases from purchases.xml, keyed by product identifier; a missing or
     * mismatched signature leaves the map empty.
     */
    private void loadPurchaseList() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForPurchaseList());
        HashMap<String,Object> purchases = NSDictionary.getSafeDictionaryForKey(dict, "purchases");
        mPurchaseList = new HashMap<String,PurchaseInfo>();

        String signature = NSDictionary.getStringForKey(dict, "signature");
        if ( signature == null ) {
            return ;
        }
        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null && mDeviceList.contains(uid) ) {
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String comparativeSignature = getSignatureForPurchaseList(purchases, uid, based);
        if ( !comparativeSignature.equals(signature) ) {
            return ;
        }

        for ( String identifier : purchases.keySet() ) {
            HashMap<String,Object> purchaseInfo = NSDictionary.getDictionaryForKey(purchases, identifier);
            String receipt = NSDictionary.getStringForKey(purchaseInfo, "receipt");
            String type = NSDictionary.getStringForKey(purchaseInfo, "type");
            String store = NSDictionary.getStringForKey(purchaseInfo, "store");
            String source = NSDictionary.getStringForKey(purchaseInfo, "source", "local");
            Date purchaseDate = NSDictionary.getDateForKey(purchaseInfo, "purchaseDate");
            Date expiredDate = NSDictionary.getDateForKey(purchaseInfo, "expiredDate");
            boolean usesPoints = NSDictionary.getBoolForKey(purchaseInfo, "usesPoints");

            PurchaseInfo purchaseObj = new PurchaseInfo(receipt, type, store, source);
            if ( purchaseDate != null )
                purchaseObj.setPurchaseDate(purchaseDate);
            if ( expiredDate != null )
                purchaseObj.setExpiredDate(expiredDate);
            if ( usesPoints )
                purchaseObj.setUsesPoints(usesPoints);

            mPurchaseList.put(identifier, purchaseObj);
        }
    }

    /**
     * Restores memberships from subscriptions.xml. Only the list is loaded; mSubscriptionCache
     * starts empty.
     */
    private void loadSubscriptionList() {
        HashMap<String,Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForSubscriptionList());
        HashMap<String,Object> subscriptions = NSDictionary.getSafeDictionaryForKey(dict, "subscriptions");
        mSubscriptionList = new HashMap<String,SubscriptionInfo>(subscriptions.size());
        mSubscriptionCache = new HashMap<String,SubscriptionInfo>();

        String signature = NSDictionary.getStringForKey(dict, "signature");
        if ( signature == null ) {
            return ;
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null && mDeviceList.contains(uid) ) {
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String comparativeSignature = getSignatureForSubscriptionList(subscriptions, uid, based);
        if ( !comparativeSignature.equals(signature) ) {
            return ;
        }
        for ( String ident : subscriptions.keySet() ) {
            HashMap<String,Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(subscriptions, ident);

            Date createdDate = NSDictionary.getDateForKey(subscriptionInfoDict, "createdDate");
            Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expiredDate");
            // Defaults to an empty string, so every loaded entry has a non-null product for the
            // equals comparisons in getSubscriptionInfoForProduct.
            String product = NSDictionary.getStringForKey(subscriptionInfoDict, "product", "");
            String number = NSDictionary.getStringForKey(subscriptionInfoDict, "number"); // may nil

            SubscriptionInfo subscriptionInfo = new SubscriptionInfo(ident);
            subscriptionInfo.setCreatedDate(createdDate);
            subscriptionInfo.setExpiredDate(expiredDate);
            subscriptionInfo.setProduct(product);
            subscriptionInfo.setNumber(number);
            mSubscriptionList.put(ident, subscriptionInfo);
        }
    }

    /**
     * Adding the same observer twice has no effect.
     */
    public void addObserver(StoreObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer) == false) {
                mObservers.add(observer);
            }
        }
    }

    /**
     * Merges a received product into the instance already known, so holders of that instance see
     * the new fields, or caches it when it is unknown. Returns what the cache then holds for the
     * identifier.
     */
    private StoreProduct updateCachedProduct(StoreProduct product) {
        StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
        if ( cachedProduct != null ) {
            cachedProduct.updateWithProduct(product);
        }
        else {
            mCache.cacheProduct(product, true);
        }
        return mCache.getProductForIdentifier(product.getIdentifier(), true);
    }

    /**
     * List form of updateCachedProduct; the result keeps the input order.
     */
    private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> productList) {
        ArrayList<StoreProduct> result = new ArrayList<StoreProduct>(productList.size());
        for ( StoreProduct product : productList ) {
            StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
            if ( cachedProduct != null ) {
                cachedProduct.updateWithProduct(product);
            }
            else {
                mCache.cacheProduct(product, true);
            }
            result.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
        }
        return result;
    }

    /**
     * Whether any purchased product contains item. Points purchases count only when active is true
     * and the product still has points. Purchases with an expiry date, other than subscriptions,
     * count only when active is true and they are not expired. Subscriptions and purchases without
     * expiry always count. Example: with active false, an unexpired purchase with an expiry date
     * is ignored.
     */
    public boolean containsItemInPurchasedProducts(final StoreItem item, final boolean active) {
        synchronized (mPurchaseList) {
            for ( String ident : mPurchaseList.keySet() ) {
                StoreProduct product = getProductForIdentifier(ident);
                PurchaseInfo purchase = mPurchaseList.get(ident);

                if ( product != null && product.containsItem(item) ) {
                    if ( purchase.usesPoints() ) {
                        if ( active && isPointsAvailableForProduct(product) ) {
                            return true;
                        }
                        continue;
                    }
                    if ( !product.isSubscription() && purchase.getExpiredDate() != null ) {
                        if ( active ) {
                            if ( !purchase.isExpired() ) {
                                return true;
                            }
                        }
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The caching methods below store objects with the cache flag true, the same flag used for
     * objects received from the agent.
     */
    public void cachePoints(StorePoints points) {
        mCache.cachePoints(points, true);
    }

    public void cacheProduct(StoreProduct product) {
        mCache.cacheProduct(product, true);
    }

    public void cacheMembership(StoreMembership membership) {
        mCache.cacheMembership(membership, true);
    }

    public void cacheSeries(StoreSeries series) {
        mCache.cacheSeries(series, true);
    }

    public void cacheItem(StoreItem item) {
        mCache.cacheItem(item, true);
    }

    public void cacheEvent(StoreEvent event) {
        mCache.cacheEvent(event, true);
    }

    /**
     * The cancel methods below only forward to the agent.
     */
    public void cancelDownloadingImageForName(String imageName, StoreCatalog catalog) {
        mAgent.cancelDownloadingImageForName(imageName, catalog);
    }

    public void cancelDownloadingCoverImageForIdentifier(String coverImageName) {
        mAgent.cancelDownloadingCoverImageForIdentifier(coverImageName);
    }

    public void cancelDownloadingFile(StoreFile storeFile) {
        mAgent.cancelDownloadingFile(storeFile);
    }

    public void cancelDownloadingItem(StoreItem item) {
        mAgent.cancelDownloadingItem(item);
    }

    public void cancelUpdatingCatalog(StoreCatalog catalog) {
        mAgent.cancelDownloadingCatalog(catalog);
    }

    /**
     * Clears each catalog's caches and the object cache under the same lock as the catalog
     * lookups, so no lookup runs halfway through.
     */
    public void clearAllCache() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.clearCaches();
            }
            mCache.clearAllCache();
        }
    }

    /**
     * Processes both the agent's outstanding purchases and those restored from disk, then reports
     * the delivered invoices. The in-memory list is emptied before processing starts, so a second
     * call does not resubmit the restored ones. processing-purchases.xml is rewritten only by
     * saveProcessingPurchases.
     */
    public void completeProcessingPurchases() {
        ArrayList<ProductInvoice> processing = new ArrayList<ProductInvoice>(mAgent.getProcessingPurchases());
        processing.addAll(mProcessingPurchases);

        mProcessingPurchases.clear();
        processProductInvoices(processing, new RunBlock() {
            @Override
            public void run(Object o) {
                ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)o;
                didCompleteProcessingPurchases(invoices);
            }
        });
    }

    /**
     * Sends one consumption to the agent. Success arrives in storeAgentDidConsumePoints. Failure
     * arrives in storeAgentDidFailToConsumePointsForAmountWithError, which queues the amount for
     * the timer.
     */
    public void consumePoints(StorePoints points, final long amount) {
        mAgent.consumePoints(points, amount);
    }

    /**
     * Spends amountToUse across the product's points in listed order, taking at most each one's
     * total amount. Example: 150 to use with A (total 100) and B (total 80) takes 100 from A and
     * 50 from B. Each share is added to amountUsed before it is sent, and
     * storeAgentDidConsumePoints subtracts the confirmed amount, so amountUsed counts usage still
     * in flight.
     */
    public void consumePointsForProduct(StoreProduct product, long amountToUse) {
        synchronized (mPointsList) {
            for ( String pid : NSArray.safeArray(product.getPoints()) ) {
                PointsInfo pointsInfo = mPointsList.get(pid);
                // Points without a saved state are skipped.
                if ( pointsInfo == null ) continue;

                StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());
                if ( amountToUse > 0 ) {
                    long amount = Math.min(amountToUse, pointsInfo.getTotalAmount());
                    if ( amount != 0 ) {
                        pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + amount);
                        amountToUse -= amount;
                        consumePoints(points, amount);
                    }
                }
            }
            // Saved once after all shares are counted, still under the lock.
            savePointsList();
        }
    }

    public boolean containsDeviceInValidDeviceList(String uid) {
        return mDeviceList != null && mDeviceList.contains(uid);
    }

    /**
     * Writes the list to devices.xml as an array of strings.
     */
    private void saveDeviceList() {
        ArrayList<String> decodedUIDs = new ArrayList<String>();
        for ( String uid : mDeviceList ) {
            decodedUIDs.add(uid);
        }
        NSArray.writeToFile(decodedUIDs, getPathForDeviceList(), true);
    }

    /**
     * Writes the completed event identifiers with their signature. With a device list, the current
     * device is added and saved first and the fingerprint is taken afterwards. That way the
     * fingerprint covers this device, and loadEventRecords, which uses the fingerprint only for
     * listed devices, accepts the file.
     */
    private void saveEventRecords() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        ArrayList<String> events = new ArrayList<String>(mEventRecords.size());
        for ( String identifier : mEventRecords.keySet() ) {
            events.add(identifier);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null ) {
            if ( !mDeviceList.contains(uid) ) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String signature = getSignatureForEventRecords(events, uid, based);
        dict.put("signature", signature);
        dict.put("events", events);

        NSDictionary.writeToFile(dict, getPathForEventRecords(), true);

        events.clear();
        dict.clear();
    }

    /**
     * Saved without a signature; loadEventTickets reads it back as is.
     */
    private void saveEventTickets() {
        HashMap<String,Object> dict = new HashMap<String,Object>(mEventTickets);
        NSDictionary.writeToFile(dict, getPathForEventTickets(), true);
    }

    /**
     * Writes mProcessingPurchases in the purchases.xml layout, keyed by invoice identifier, so two
     * invoices for one product keep only the later one. Device handling and signature are the same
     * as in savePurchaseList.
     */
    final void saveProcessingPurchases() {
        HashMap<String,Object> dict = new HashMap<String,Object>();

        HashMap<String,Object> purchases = new HashMap<String,Object>(mProcessingPurchases.size());
        for ( ProductInvoice invoice : mProcessingPurchases ) {
            PurchaseInfo purchase = invoice.getPurchaseInfo();

            HashMap<String,Object> purchaseInfo = new HashMap<String,Object>();
            purchaseInfo.put("receipt", purchase.getReceipt());
            purchaseInfo.put("type", purchase.getType());
            purchaseInfo.put("store", purchase.getStore());
            purchaseInfo.put("source", purchase.getSource());
            if ( purchase.getPurchaseDate() != null ) {
                purchaseInfo.put("purchaseDate", purchase.getPurchaseDate());
            }
            if ( purchase.getExpiredDate() != null ) {
                purchaseInfo.put("expiredDate", purchase.getExpiredDate());
            }
            // The points flag is written only when it is set.
            if ( purchase.usesPoints() ) {
                purchaseInfo.put("usesPoints", true);
            }
            purchases.put(invoice.getIdentifier(), purchaseInfo);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null ) {
            if ( !mDeviceList.contains(uid) ) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String signature = getSignatureForPurchaseList(purchases, uid, based);
        dict.put("signature", signature);
        dict.put("purchases", purchases);

        NSDictionary.writeToFile(dict, getPathForProcessingPurchases(), true);

        purchases.clear();
        dict.clear();
    }

    /**
     * Writes mPurchaseList with the signature loadPurchaseList expects. With a device list, this
     * device is added and saved before the fingerprint is computed. Callers in this class hold the
     * mPurchaseList lock.
     */
    final void savePurchaseList() {
        HashMap<String,Object> dict = new HashMap<String,Object>();

        HashMap<String,Object> purchases = new HashMap<String,Object>();
        for ( String productIdentifier : mPurchaseList.keySet() ) {
            PurchaseInfo purchase = mPurchaseList.get(productIdentifier);

            HashMap<String,Object> purchaseInfo = new HashMap<String,Object>();
            purchaseInfo.put("receipt", purchase.getReceipt());
            purchaseInfo.put("type", purchase.getType());
            purchaseInfo.put("store", purchase.getStore());
            purchaseInfo.put("source", purchase.getSource());
            if ( purchase.getPurchaseDate() != null ) {
                purchaseInfo.put("purchaseDate", purchase.getPurchaseDate());
            }
            if ( purchase.getExpiredDate() != null ) {
                purchaseInfo.put("expiredDate", purchase.getExpiredDate());
            }
            if ( purchase.usesPoints() ) {
                purchaseInfo.put("usesPoints", true);
            }
            purchases.put(productIdentifier, purchaseInfo);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null ) {
            if ( !mDeviceList.contains(uid) ) {
                mDeviceList.add(uid);
                saveDeviceList();
            }
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String signature = getSignatureForPurchaseList(purchases, uid, based);
        dict.put("signature", signature);
        dict.put("purchases", purchases);

        NSDictionary.writeToFile(dict, getPathForPurchaseList(), true);

        purchases.clear();
        dict.clear();
    }

    /**
     * The tick handler is bound to the main looper, so handlePointsTimer runs on the main thread.
     * It does nothing once stopPointsTimer has cleared mPointsTimer.
     */
    private void startPointsTimer() {
        mPointsTimer = TimerUtils.createScheduledTimer(1000L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mPointsTimer != null) {
                    handlePointsTimer();
                }
            }
        });
    }

    /**
     * Clearing the field makes ticks already posted to the handler return without doing any work.
     */
    private void stopPointsTimer() {
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    /**
     * Queries the products for all invoices, then records each purchase and completes it, or has
     * the agent process it first (ProcessInvoicesBlock). The handler receives the valid payment
     * invoices once no invoice is waiting any more.
     */
    private void processProductInvoices(ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
        // Distinct product identifiers, so a product with several invoices is queried once.
        ArrayList<String> identifiers = getIdentifiersForProductInvoices(productInvoices);
        // Copy of the input, so removing processed invoices does not change the list being
        // iterated.
        final ArrayList<ProductInvoice> pending = new ArrayList<ProductInvoice>(productInvoices);
        final ArrayList<PaymentInvoice> result = new ArrayList<PaymentInvoice>();

        // Covers an empty invoice list, where no invoice is left to process and the block would
        // never call handler.
        if ( pending.size() == 0 ) {
            handler.run(result);
            return;
        }

        queryProductListForIdentifiers(identifiers, false,
                new ProcessInvoicesBlock(this, productInvoices, result, pending, handler));
    }

    /**
     * Hands every due entry back to the agent and keeps the rest. Example: an entry due a minute
     * ago triggers inquirePointsForIdentifier and leaves the schedule, while one due in a minute
     * stays. The answer arrives in storeAgentDidInquirePointsForIdentifier, which schedules the
     * entry again when it still has a refill date.
     */
    private void processScheduledPoints() {
        synchronized (mScheduledPoints) {
            HashMap<String, PointsInfo> enumerated = new HashMap<String, PointsInfo>();
            Date now = new Date();
            for (PointsInfo pointsInfo : mScheduledPoints.values()) {
                if (NSDate.isLaterThanDate(now, pointsInfo.getRefillDate())) {
                    mAgent.inquirePointsForIdentifier(pointsInfo.getIdentifier());
                } else {
                    enumerated.put(pointsInfo.getIdentifier(), pointsInfo);
                }
            }
            // Replaces the schedule's contents in place with the entries not yet due, so the map
            // object stays the one other methods lock on.
            NSDictionary.setDictionary(mScheduledPoints, enumerated);
        }
    }

    /**
     * Resends every queued usage and empties the queue. A send that fails is queued again by
     * storeAgentDidFailToConsumePointsForAmountWithError under the same lock, ready for a later
     * tick.
     */
    private void processDeferredPoints() {
        synchronized (mDeferredPoints) {
            for (PointsUsage points : mDeferredPoints) {
                StorePoints storePoints = getPointsForIdentifier(points.getIdentifier());
                consumePoints(storePoints, points.getAmount());
            }
            mDeferredPoints.clear();
        }
    }

    /**
     * Moves the queued identifiers into one payment update. Products that cannot be found are
     * dropped; the others are marked in mUpdatingProducts and sent to the agent together.
     */
    private void updateDeferredProducts() {
        synchronized (mProductsToUpdate) {
            HashMap<String, StoreProduct> diff = new HashMap<String,StoreProduct>();
            for (String identifier : mProductsToUpdate) {
                StoreProduct product = getProductForIdentifier(identifier);
                if (product != null) {
                    diff.put(identifier, product);
                }
            }
            mProductsToUpdate.clear();
            mUpdatingProducts.putAll(diff);

            mAgent.updateProductsForPayment(diff);
        }
    }

    /**
     * Whether purchases together cover every item of product. Items are struck off purchase by
     * purchase, and the method returns true as soon as none remain. Example: items [a, b], with
     * one purchase covering [a] and another covering [b, c], give true after the second. With
     * includesLimited false, points purchases and expiring non-subscription purchases cover
     * nothing. An empty purchase list gives false.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includesLimited)
    {
        synchronized (mPurchaseList)
        {
            ArrayList<Object> remainingItems = new ArrayList<Object>(NSArray.safeArray(product.getItems()));

            for (String identifier : mPurchaseList.keySet())
            {
                StoreProduct purchasedProduct = getProductForIdentifier(identifier);
                PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);

                if (purchasedProduct != null)
                {
                    if (purchaseInfo.usesPoints())
                    {
                        // Purchases made with points only count while the points are still available.
                        if (includesLimited && isPointsAvailableForProduct(purchasedProduct))
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                    }
                    else
                    {
                        // Subscriptions and purchases without expiry always cover their items.
                        if (purchasedProduct.isSubscription() || purchaseInfo.getExpiredDate() == null)
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                        // With includesLimited, an unexpired purchase covers its items too;
                        // removing the same items twice changes nothing.
                        if (includesLimited && !purchaseInfo.isExpired())
                        {
                            remainingItems.removeAll(NSArray.safeArray(purchasedProduct.getItems()));
                        }
                    }
                }

                // Checked after each purchase, so the loop can stop early.
                if (remainingItems.isEmpty())
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Clears the purchase state, then reports the failure. Observers receive mProductToPurchase as
     * the product.
     */
    public void didFailToPurchaseProduct(final StoreProduct product, final StorePoints points, final int error)
    {
        // Captured before the reset below, because the notification runs later on the main thread.
        final StoreProduct productToPurchase = mProductToPurchase;

        mProductToPurchase = null;
        mPricingProduct = null;
        mPurchasingProduct = false;

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers)
                {
                    for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers))
                    {
                        observer.storeDidFailToPurchaseProductWithError(MainStore.this, productToPurchase, points, error);
                    }
                }
            }
        });
    }

    /**
     * Teardown: the timer stops, caches clear, settings are released, the store leaves the static
     * map, and the agent is detached and released.
     */
    @Override
    public void didRelease()
    {
        super.didRelease();

        stopPointsTimer();
        clearAllCache();

        AppSettings.releaseMainSettings(mAppSettings);

        // Removal takes the same lock as getMainStoreForIdentifier, so a concurrent get either
        // finds this instance before removal or builds a new one after it.
        synchronized(sMainStores)
        {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(key);
        }
        release();
    }

    public void disablePaymentStore(String name)
    {
        mAgent.disablePaymentStore(name);
    }

    public void discardAllCache()
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                catalog.discardCache();
            }
            mCache.discardAllCache();
        }
    }

    /**
     * Fetches the icon through the default catalog's resource loader and reports whether that
     * worked; loadAppIconForIdentifier calls it from a queued operation.
     */
    public boolean downloadAppIconForIdentifier(String identifier)
    {
        if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
        {
            return true;
        }
        return false;
    }

    /**
     * This overload sends the download to the agent, whose result comes back through
     * storeAgentDidDownloadCoverImageForIdentifier or its failure callback. The one-argument
     * overload uses the default catalog's resource loader and returns its result.
     */
    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog)
    {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public boolean downloadCoverImageForIdentifier(String identifier)
    {
        if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier))
        {
            return true;
        }
        return false;
    }

    public void downloadFile(StoreFile file, String destinationPath)
    {
        mAgent.downloadFile(file, destinationPath);
    }

    public void downloadImageForName(String imageName, boolean isCover, boolean ignoreExistingImage, StoreCatalog catalog)
    {
        mAgent.downloadImageForName(imageName, isCover, ignoreExistingImage, catalog);
    }

    public void downloadItem(StoreItem item, String destinationPath, String destinationName, StoreProduct relatedProduct, PurchaseInfo purchaseInfo)
    {
        mAgent.downloadItem(item, destinationPath, destinationName, relatedProduct, purchaseInfo);
    }

    public void exchangeCoupon(StoreCoupon coupon)
    {
        mAgent.exchangeCoupon(coupon);
    }

    /**
     * Fills a display unit's data with details of the products, series and items it names, then
     * runs handler. Each data key ending in "product", "series" or "item" is read as an
     * identifier, and the text before that suffix becomes a modifier. Example: key "main-product"
     * with value "P1" queries P1 and prepends its data under "main-product.". A unit that is
     * already extended gets handler at once.
     */
    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // Auxiliary data comes from the given catalog when it is named "MainApp",
                // otherwise from the default catalog.
                final StoreCatalog catalogToExtend = (catalog.getName().equals("MainApp")) ? catalog : getDefaultCatalog();
                // Keys still waiting for their query; the callback that removes the last one
                // finishes the unit.
                final HashMap<String,String> identifierDict = new HashMap<String,String>();

                ArrayList<String> keys;
                ArrayList<Runnable> tasks;

                tasks = new ArrayList<Runnable>();

                if (displayUnit != null)
                {
                    keys = new ArrayList<String>(displayUnit.getDataDict().keySet());
                }
                else
                {
                    keys = new ArrayList<String>();
                }

                for (final String key : keys)
                {
                    // Group 1 is everything before the trailing "product": "product" gives "" and
                    // "main-product" gives "main-". A key that does not end this way gives null
                    // and is skipped.
                    final String productModifier = NSString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
                    // The value is looked up only for a matching key.
                    String productIdentifier = (productModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    // Empty identifiers are not queried.
                    if (productIdentifier != null && productIdentifier.length() > 0)
                    {
                        final String productIdentifierToQuery = productIdentifier;
                        // Built now but run only after every key is registered, so no callback can
                        // empty identifierDict while keys are still being added.
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                queryProductForIdentifier(productIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreProduct product = (StoreProduct) object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> productDict = catalogToExtend.getDataDictForAuxiliaryOfProduct(product);
                                        // Example: the modifier "main-" gives the prefix
                                        // "main-product.".
                                        String prefix = String.format("%sproduct.", productModifier);

                                        // Product data and its discount rate are added only when
                                        // the product has a data dictionary; auxiliary catalog
                                        // data is added either way.
                                        if (product.getDataDict() != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(product.getDataDict()), prefix);
                                            NSDictionary.setValueForKey(replacementDict, discountRateForProduct(product), "discount-rate", prefix);
                                        }
                                        if (productDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, productDict, prefix);
                                        }
                                        // Locked because callbacks for different keys may prepend
                                        // to the same unit.
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }

                                        // The removal and the size check happen under one lock, so
                                        // the callback that sees zero is the one that marks the
                                        // unit extended and calls handler.
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        identifierDict.put(key, productIdentifier);
                        tasks.add(task);
                    }

                    // Same scheme for series, with the prefix "<modifier>series.".
                    final String seriesModifier = NSString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
                    String seriesIdentifier = (seriesModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    if (seriesIdentifier != null && seriesIdentifier.length() > 0)
                    {
                        final String seriesIdentifierToQuery = seriesIdentifier;
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                querySeriesForIdentifier(seriesIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreSeries series = (StoreSeries)object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> seriesDict = catalogToExtend.getDataDictForAuxiliaryOfSeries(series);
                                        String prefix = String.format("%sseries.", seriesModifier);

                                        // Series data is added unconditionally, through
                                        // safeDictionary.
                                        NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(series.getDataDict()), prefix);
                                        if (seriesDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, seriesDict, prefix);
                                        }
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        identifierDict.put(key, seriesIdentifier);
                        tasks.add(task);
                    }

                    // Same scheme for items, with the prefix "<modifier>item.".
                    final String itemModifier = NSString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
                    String itemIdentifier = (itemModifier != null) ? NSDictionary.getStringForKey(displayUnit.getDataDict(), key) : null;

                    if (itemIdentifier != null && itemIdentifier.length() > 0)
                    {
                        final String itemIdentifierToQuery = itemIdentifier;
                        Runnable task = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                queryItemForIdentifier(itemIdentifierToQuery, false, new RunBlock() {

                                    @Override
                                    public void run(Object object)
                                    {
                                        StoreItem item = (StoreItem) object;
                                        HashMap<String,Object> replacementDict = new HashMap<String,Object>();
                                        HashMap<String,Object> itemDict = catalogToExtend.getDataDictForAuxiliaryOfItem(item);
                                        String prefix = String.format("%sitem.", itemModifier);

                                        if (item.getDataDict() != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, NSDictionary.safeDictionary(item.getDataDict()), prefix);
                                        }
                                        if (itemDict != null)
                                        {
                                            NSDictionary.addEntriesFromDictionaryWithPrefix(replacementDict, itemDict, prefix);
                                        }
                                        // Adds "<prefix>valid" = "yes" when an active purchase
                                        // contains the item; otherwise no valid key is added.
                                        if (containsItemInPurchasedProducts(item, true))
                                        {
                                            replacementDict.put(String.format("%svalid", prefix), "yes");
                                        }
                                        synchronized (displayUnit)
                                        {
                                            displayUnit.prependDataDict(replacementDict);
                                        }
                                        synchronized (identifierDict)
                                        {
                                            identifierDict.remove(key);
                                            if (identifierDict.size() == 0)
                                            {
                                                displayUnit.setExtended(true);
                                                handler.run(null);
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        identifierDict.put(key, itemIdentifier);
                        tasks.add(task);
                    }
                }

                // Runs the queries only after identifierDict holds all keys.
                for (Runnable task : tasks)
                {
                    task.run();
                }

                // No key named anything to query, so no callback would finish the unit; it is
                // finished here.
                if (identifierDict.size() == 0)
                {
                    displayUnit.setExtended(true);
                    handler.run(null);
                }
            }
        };

        // The work runs as a queued operation unless the unit is already extended, in which case
        // handler runs on the calling thread.
        if (!displayUnit.isExtended())
        {
            mOperationQueue.addOperation(task);
        }
        else
        {
            handler.run(null);
        }
    }

    /**
     * Lookup order shared by the getters below: the cache with flag true, then every loaded
     * catalog (a hit is cached with flag false), then the cache with flag false. Catalogs are
     * visited in HashMap order, so when two hold the same identifier either may win.
     */
    public StoreAd getAdForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreAd ad = mCache.getAdForIdentifier(identifier, true);
            if (ad != null)
            {
                return ad;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                ad = catalog.getAdForIdentifier(identifier);
                if (ad != null)
                {
                    mCache.cacheAd(ad, false);
                    return ad;
                }
            }
            return mCache.getAdForIdentifier(identifier, false);
        }
    }

    /**
     * Sum of the total amounts of the product's points that have a saved state. Example: A with
     * 100, B with 50 and an unknown C give 150.
     */
    public long getAmountOfPointsForProduct(StoreProduct product)
    {
        synchronized (mPointsList)
        {
            long amount = 0;

            for (String identifier : NSArray.safeArray(product.getPoints()))
            {
                PointsInfo pointsInfo = mPointsList.get(identifier);
                if (pointsInfo != null)
                {
                    amount += pointsInfo.getTotalAmount();
                }

            }
            return amount;
        }
    }

    /**
     * Same lookup order as getAdForIdentifier.
     */
    public StoreApp getAppForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreApp app = mCache.getAppForIdentifier(identifier, true);
            if (app != null)
            {
                return app;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                app = catalog.getAppForIdentifier(identifier);
                if (app != null)
                {
                    mCache.cacheApp(app, false);
                    return app;
                }
            }
            return mCache.getAppForIdentifier(identifier, false);
        }
    }

    /**
     * First catalog holding the resource "<identifier>_icon.png", in HashMap order; null when no
     * catalog has it.
     */
    public UIImage getAppIconForIdentifier(String identifier)
    {
        synchronized (this)
        {
            String name = String.format("%s_icon.png", identifier);
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(name);
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    public String getBasePath()
    {
        return mBasePath;
    }

    /**
     * Identifiers without an app id are first qualified with mIdentifier. A catalog that is
     * missing here, or present without a version, is replaced: an identified store takes the main
     * store's catalog, and the main store creates a new one. Example: on a store with identifier
     * "X", an unqualified "news" is looked up as the identifier for app "X" and name "news".
     */
    public StoreCatalog getCatalogForIdentifier(String identifier)
    {
        synchronized (this)
        {
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
            {
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
            }

            StoreCatalog catalog = mCatalogs.get(identifier);
            if (catalog == null || catalog.getVersion() == null)
            {
                if (mIdentifier != null)
                {
                    // The main store is borrowed and released around the call, keeping its
                    // reference count balanced.
                    MainStore mainStore = MainStore.getMainStore();
                    catalog = mainStore.getCatalogForIdentifier(identifier);
                    MainStore.releaseMainStore(mainStore);
                }
                else
                {
                    catalog = new StoreCatalog(identifier, getDefaultStore());
                }
                mCatalogs.put(identifier, catalog);
            }
            return catalog;
        }
    }

    /**
     * Returns the live map without taking the instance lock.
     */
    public HashMap<String, StoreCatalog> getCatalogs()
    {
        return mCatalogs;
    }

    /**
     * Catalogs whose app id equals appIdentifier; appIdentifier must not be null.
     */
    public ArrayList<StoreCatalog> getCatalogsForAppIdentifier(String appIdentifier)
    {
        synchronized (this)
        {
            ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();

            for (StoreCatalog catalog : mCatalogs.values())
            {
                if (appIdentifier.equals(catalog.getAppID()))
                {
                    catalogs.add(catalog);
                }
            }
            return catalogs;
        }
    }

    /**
     * Placeholder cover from the MainApp catalog's resources, shown in place of adult-only items.
     */
    public UIImage getCoverImageForAdult()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String name = "adult_cover.jpg";

        return catalog.getResourceImageNamed(name);
    }

    /**
     * First catalog resource named by the unit's cover, or null.
     */
    public UIImage getCoverImageForDisplayUnit(DisplayUnit displayUnit)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(displayUnit.getCover());
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    /**
     * First catalog holding "<identifier>_cover.jpg", or null.
     */
    public UIImage getCoverImageForIdentifier(String identifier)
    {
        synchronized (this)
        {
            String name = String.format("%s_cover.jpg", identifier);
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(name);
                if (image != null)
                {
                    return image;
                }
            }
            return null;
        }
    }

    /**
     * For a known item, an adult-only cover is replaced by the placeholder unless ignoreAdultFlag
     * is set or adult status is verified. Identifiers that are not known items fall back to the
     * "<identifier>_cover.jpg" lookup.
     */
    public UIImage getCoverImageForIdentifier(String identifier, boolean ignoreAdultFlag)
    {
        StoreItem item = getItemForIdentifier(identifier);

        if (item != null)
        {
            if (!item.isAdultOnly() || ignoreAdultFlag || mAdultVerified)
            {
                return getCoverImageForItem(item, "normal");
            }
            return getCoverImageForAdult();
        }
        return getCoverImageForIdentifier(identifier);
    }

    /**
     * Finds the item's cover in the catalogs. The style "preview" blends in the preview mask when
     * MainApp has one; any other style returns the plain image. coverStyle must not be null.
     */
    public UIImage getCoverImageForItem(StoreItem item, String coverStyle)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(item.getCover());
                if (image != null)
                {
                    if (coverStyle.equals("preview"))
                    {
                        UIImage previewMask = getPreviewMask();
                        if (previewMask != null)
                        {
                            image = image.getBlendedImage(previewMask);
                        }
                    }
                    return image;
                }
            }
            return null;
        }
    }

    /**
     * Tries the product's own cover first, then the cover of its main item when that item is
     * known.
     */
    public UIImage getCoverImageForProduct(StoreProduct product)
    {
        synchronized (this)
        {
            for (StoreCatalog catalog : mCatalogs.values())
            {
                UIImage image = catalog.getResourceImageNamed(product.getCover());
                if (image != null)
                {
                    return image;
                }
            }

            if (product.getMainItem() != null)
            {
                StoreItem mainItem = getItemForIdentifier(product.getMainItem());
                if (mainItem != null)
                {
                    return getCoverImageForItem(mainItem, "normal");
                }
            }
            return null;
        }
    }

    /**
     * The first related catalog of MainApp, or MainApp itself when it lists none.
     */
    public StoreCatalog getDefaultCatalog()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        ArrayList<StoreCatalog> relatedCatalogs = getRelatedCatalogs(catalog);
        return (relatedCatalogs.size() > 0) ? relatedCatalogs.get(0) : catalog;
    }

    /**
     * The points MainApp names as its default, or null when it names none.
     */
    public StorePoints getDefaultPoints()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        if (catalog.getDefaultPoints() != null)
        {
            return getPointsForIdentifier(catalog.getDefaultPoints());
        }
        return null;
    }

    /**
     * Prices the product named by getPricingProduct when one is set, otherwise the product itself,
     * in that reference product's default store.
     */
    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product)
    {
        StoreProduct reference = (product.getPricingProduct() != null) ? getProductForIdentifier(product.getPricingProduct()) : product;

        return getPricingProductForProduct(reference, reference.getDefaultStore());
    }

    public String getDefaultStore()
    {
        String storeName = mAppSettings.getStringAtPath("Store/DefaultStore");

        if (storeName == null)
        {
            storeName = "google";
        }

        // A store with an identifier always reports "jalsavo". Only the main store uses the
        // setting, with "google" when the setting is unset.
        return (mIdentifier != null) ? "jalsavo" : storeName;
    }

    /**
     * Same lookup order as getAdForIdentifier; loadEventRecords relies on it to resolve saved
     * event identifiers.
     */
    public StoreEvent getEventForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreEvent event = mCache.getEventForIdentifier(identifier, true);
            if (event != null)
            {
                return event;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                event = catalog.getEventForIdentifier(identifier);
                if (event != null)
                {
                    mCache.cacheEvent(event, false);
                    return event;
                }
            }
            return mCache.getEventForIdentifier(identifier, false);
        }
    }

    /**
     * Reads the field once, then fingerprints that list; returns null without a storage path.
     */
    public String getFingerprintForValidDeviceList()
    {
        ArrayList<String> deviceList = mDeviceList;

        if (deviceList != null)
        {
            return getFingerprintForDeviceList(deviceList);
        }
        return null;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Cache, then catalogs, then cache again, as in getAdForIdentifier.
     */
    public StoreItem getItemForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreItem item = mCache.getItemForIdentifier(identifier, true);
            if (item != null)
            {
                return item;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                item = catalog.getItemForIdentifier(identifier);
                if (item != null)
                {
                    mCache.cacheItem(item, false);
                    return item;
                }
            }
            return mCache.getItemForIdentifier(identifier, false);
        }
    }

    /**
     * Cache, then catalogs, then cache again, as in getAdForIdentifier.
     */
    public StoreMembership getMembershipForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreMembership membership = mCache.getMembershipForIdentifier(identifier, true);
            if (membership != null)
            {
                return membership;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                membership = catalog.getMembershipForIdentifier(identifier);
                if (membership != null)
                {
                    mCache.cacheMembership(membership, false);
                    return membership;
                }
            }
            return mCache.getMembershipForIdentifier(identifier, false);
        }
    }

    /**
     * Cache, then catalogs, then cache again, as in getAdForIdentifier.
     */
    public StoreNotification getNotificationForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StoreNotification notification = mCache.getNotificationForIdentifier(identifier, true);
            if (notification != null)
            {
                return notification;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                notification = catalog.getNotificationForIdentifier(identifier);
                if (notification != null)
                {
                    mCache.cacheNotification(notification, false);
                    return notification;
                }
            }
            return mCache.getNotificationForIdentifier(identifier, false);
        }
    }

    public ArrayList<PaymentAgent> getPaymentAgents()
    {
        return mAgent.getPaymentAgents();
    }

    /**
     * Cache, then catalogs, then cache again, as in getAdForIdentifier.
     */
    public StorePoints getPointsForIdentifier(String identifier)
    {
        synchronized (this)
        {
            StorePoints points = mCache.getPointsForIdentifier(identifier, true);
            if (points != null)
            {
                return points;
            }
            for (StoreCatalog catalog : mCatalogs.values())
            {
                points = catalog.getPointsForIdentifier(identifier);
                if (points != null)
                {
                    mCache.cachePoints(points, false);
                    return points;
                }
            }
            return mCache.getPointsForIdentifier(identifier, false);
        }
    }

    /**
     * The first of the product's points that has a saved state with a positive total, or null.
     */
    public StorePoints getPointsForProduct(StoreProduct product)
    {
        synchronized (mPointsList)
        {
            for (String identifier : NSArray.safeArray(product.getPoints()))
            {
                PointsInfo pointsInfo = mPointsList.get(identifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0)
                {
                    return getPointsForIdentifier(pointsInfo.getIdentifier());
                }
            }
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // 구매 및 상태값 조회

    public PointsInfo getPointsInfoForPoints(final StorePoints points)
    {
        synchronized (mPointsList) {
            PointsInfo pointsInfo;

            // 캐시에 백업된 포인트 정보가 있는지 조회
            if ((pointsInfo = mPointsCache.get(points.getIdentifier())) != null) {
                return pointsInfo;
            }

            // 캐시에 없으면 기존 메모리에 로딩된 포인트 정보를 반환
            return mPointsList.get(points.getIdentifier());
        }
    }

    /**
     * Live map; this class reads and writes it while holding its lock.
     */
    public HashMap<String, PointsInfo> getPointsList() {
        return mPointsList;
    }

    /**
     * Mask from MainApp that preview covers are blended with.
     */
    public UIImage getPreviewMask()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("item_preview_mask.png");
    }

    /**
     * Builds a new PricingProduct on every call; nothing is cached.
     */
    public PricingProduct getPricingProductForProduct(final StoreProduct product, final String store)
    {
        return new PricingProduct(product, store);
    }

    /**
     * Parses "product@store". Example: "P1@web" prices P1 in store "web", and "P1" prices it in
     * its default store. "a@b@c" splits into three parts, so the whole string is used as the
     * product identifier. Unknown products give null.
     */
    public PricingProduct getPricingProductForQualifiedIdentifier(final String qualifiedIdentifier)
    {
        String[] productIdentifiers = qualifiedIdentifier.split("@");

        String productIdentifier = (productIdentifiers.length == 2) ? productIdentifiers[0] : qualifiedIdentifier;
        StoreProduct product = getProductForIdentifier(productIdentifier);

        if (product != null) {
            String defaultStore = product.getDefaultStore();
            String store = (productIdentifiers.length == 2) ? productIdentifiers[1] : defaultStore;
            return getPricingProductForProduct(product, store);
        }

        return null;
    }

    public StoreProduct getProductForIdentifier(final String identifier)
    {
        synchronized (this) {
            StoreProduct product;

            // 캐시를 통해 상품 검색
            if ((product = mCache.getProductForIdentifier(identifier, true)) != null) return product;

            // 출판사 카탈로그를 통해 상품 검색
            for (StoreCatalog catalog : mCatalogs.values()) {
                if ((product = catalog.getProductForIdentifier(identifier)) != null) {
                    mCache.cacheProduct(product, false);
                    return product;
                }
            }

            // 캐시를 통해 상품 검색
            if ((product = mCache.getProductForIdentifier(identifier, false)) != null) return product;
            return null;
        }
    }

    /**
     * The first product, linked from a saved points state, that contains item; the order follows
     * the points map.
     */
    public StoreProduct getProductForPointsContainsItem(final StoreItem item)
    {
        synchronized (mPointsList) {
            StoreProduct product;
            for (PointsInfo pointsInfo : mPointsList.values()) {
                if (pointsInfo.getProduct() != null &&
                    (product = getProductForIdentifier(pointsInfo.getProduct())) != null &&
                    (product.containsItem(item))) return product;
            }
            return null;
        }
    }

    /**
     * Identifiers carried by the saved subscription states.
     */
    public ArrayList<String> getProductIdentifiersForMemberships()
    {
        synchronized (mSubscriptionList) {
            ArrayList<String> productIdentifiers = new ArrayList<String>();
            for (SubscriptionInfo info : mSubscriptionList.values()) {
                productIdentifiers.add(info.getIdentifier());
            }
            return productIdentifiers;
        }
    }

    public PurchaseInfo getPurchaseInfoForProduct(final StoreProduct product)
    {
        synchronized (mPurchaseList) {
            return mPurchaseList.get(product.getIdentifier());
        }
    }

    /**
     * Live map; guarded by synchronizing on it.
     */
    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }

    /**
     * Picks the purchased product through which item is usable. latestExpiredDate starts at the
     * current time, so an expiring purchase is chosen only when it ends later than now and later
     * than any purchase chosen before. Example: if purchases ending in two days and in five days
     * both contain the item, the five-day one is returned.
     */
    public StoreProduct getPurchasedProductContainsItem(final StoreItem item)
    {
        synchronized (mPurchaseList) {
            Date latestExpiredDate = new Date();
            StoreProduct product = null;

            for (String identifier : mPurchaseList.keySet()) {
                StoreProduct purchasedProduct = getProductForIdentifier(identifier);
                PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);

                if (purchasedProduct != null && purchasedProduct.containsItem(item)) {
                    if (purchaseInfo.usesPoints()) {
                        // 포인트 구매는 다른 상품이 없고 포인트가 남아 있을 때만 사용
                        if (product != null || isPointsAvailableForProduct(purchasedProduct) == false) continue;
                    }
                    else {
                        // 만료일이 없거나 구독 상품이면 바로 반환
                        if (purchaseInfo.getExpiredDate() == null || purchasedProduct.isSubscription()) return purchasedProduct;

                        // 만료되지 않은 상품 중 가장 늦게 만료되는 상품을 선택
                        if (purchaseInfo.isExpired() || purchaseInfo.getExpiredDate().after(latestExpiredDate) == false) continue;
                        latestExpiredDate = purchaseInfo.getExpiredDate();
                    }
                    product = purchasedProduct;
                }
            }
            return product;
        }
    }

    /**
     * Resolves the catalog's related identifiers, qualified with its app id when it has one. Each
     * goes through getCatalogForIdentifier, so missing catalogs are created or borrowed on the
     * way.
     */
    public ArrayList<StoreCatalog> getRelatedCatalogs(final StoreCatalog catalog)
    {
        synchronized (this) {
            ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
            for (String catalogIdentifier : NSArray.safeArray(catalog.getRelatedCatalogs())) {
                if (catalog.getAppID() != null) {
                    catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), catalogIdentifier);
                }
                catalogs.add(getCatalogForIdentifier(catalogIdentifier));
            }
            return catalogs;
        }
    }

    public StoreSeries getSeriesForIdentifier(final String identifier)
    {
        synchronized (this) {
            StoreSeries series;

            // 캐시를 통해 시리즈 검색
            if ((series = mCache.getSeriesForIdentifier(identifier, true)) != null) return series;

            // 출판사 카탈로그를 통해 시리즈 검색
            for (StoreCatalog catalog : mCatalogs.values()) {
                if ((series = catalog.getSeriesForIdentifier(identifier)) != null) {
                    mCache.cacheSeries(series, false);
                    return series;
                }
            }

            // 캐시를 통해 시리즈 검색
            if ((series = mCache.getSeriesForIdentifier(identifier, false)) != null) return series;
            return null;
        }
    }

    public CloudSession getSession() {
        return mSession;
    }

    public SubscriptionInfo getSubscriptionInfoForMembership(final StoreMembership membership)
    {
        synchronized (mSubscriptionList) {
            SubscriptionInfo subscriptionInfo;

            // 캐시에 백업된 멤버십 정보가 있는지 조회
            if ((subscriptionInfo = mSubscriptionCache.get(membership.getIdentifier())) != null) {
                return subscriptionInfo;
            }

            // 캐시에 없으면 기존 메모리에 로딩된 멤버십 정보를 반환
            return mSubscriptionList.get(membership.getIdentifier());
        }
    }

    /**
     * The first state, cache before list, whose product equals the product's identifier.
     */
    public SubscriptionInfo getSubscriptionInfoForProduct(final StoreProduct product)
    {
        synchronized (mSubscriptionList) {
            for (SubscriptionInfo subscriptionInfo : mSubscriptionCache.values()) {
                if (subscriptionInfo.getProduct().equals(product.getIdentifier())) {
                    return subscriptionInfo;
                }
            }

            for (SubscriptionInfo subscriptionInfo : mSubscriptionList.values()) {
                if (subscriptionInfo.getProduct().equals(product.getIdentifier())) {
                    return subscriptionInfo;
                }
            }

            return null;
        }
    }

    public HashMap<String, SubscriptionInfo> getSubscriptionList() {
        return mSubscriptionList;
    }

    public ArrayList<String> getValidDeviceList() {
        return mDeviceList;
    }

    /**
     * True when any of the identifiers has a recorded event.
     */
    public boolean hasAnyDoneEvent(final ArrayList<String> eventIdentifiers)
    {
        synchronized (mEventRecords) {
            for (String eventIdentifier : eventIdentifiers) {
                if (mEventRecords.containsKey(eventIdentifier)) return true;
            }
            return false;
        }
    }

    /**
     * True when any identifier has a purchase that is not expired.
     */
    public boolean hasAnyPurchasedProduct(final ArrayList<String> productIdentifiers)
    {
        synchronized (mPurchaseList) {
            for (String productIdentifier : productIdentifiers) {
                PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
                if (purchaseInfo != null && purchaseInfo.isExpired() == false) return true;
            }
            return false;
        }
    }

    /**
     * Each identifier is looked up in the points list; true when one has a positive total.
     */
    public boolean hasAnyUsablePoints(final ArrayList<String> productIdentifiers)
    {
        synchronized (mPointsList) {
            for (String productIdentifier : productIdentifiers) {
                PointsInfo pointsInfo = mPointsList.get(productIdentifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) return true;
            }
            return false;
        }
    }

    /**
     * True when any identifier has a valid saved membership.
     */
    public boolean hasAnyValidMembership(final ArrayList<String> membershipIdentifiers)
    {
        synchronized (mSubscriptionList) {
            for (String membershipIdentifier : membershipIdentifiers) {
                SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membershipIdentifier);
                if (subscriptionInfo != null && subscriptionInfo.isValid()) return true;
            }
            return false;
        }
    }

    /**
     * True when some purchase has an expiry date and has not yet expired.
     */
    public boolean hasExpiryPurchases()
    {
        synchronized (mPurchaseList) {
            for (PurchaseInfo info : mPurchaseList.values()) {
                if (info.getExpiredDate() != null && info.isExpired() == false) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasMemberships()
    {
        synchronized (mSubscriptionList) {
            return (mSubscriptionList.size() > 0) ? true : false;
        }
    }

    /**
     * New notices count unless snoozeNewNoticesForCatalog stored a flag under the catalog's unique
     * key.
     */
    public boolean hasNewNoticesForCatalog(final StoreCatalog catalog)
    {
        SharedPreferences preferences = getUserDefaults();
        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        return catalog.hasNewNotices() && preferences.getBoolean(key, false) == false;
    }

    public boolean hasPoints()
    {
        synchronized (mPointsList) {
            return (mPointsList.size() > 0) ? true : false;
        }
    }

    /**
     * False while a purchase is running; otherwise true when either the restored list or the agent
     * has purchases awaiting processing.
     */
    public boolean hasProcessingPurchases()
    {
        return (!mPurchasingProduct && (mProcessingPurchases.size() > 0 || mAgent.hasProcessingPurchases()));
    }

    /**
     * True when a purchased product, found through the usual lookup, is a subscription.
     */
    public boolean hasSubscriptionInPurchasedProducts()
    {
        StoreProduct product;
        synchronized (mPurchaseList) {
            for (String identifier : mPurchaseList.keySet()) {
                product = getProductForIdentifier(identifier);
                if (product != null && product.isSubscription()) return true;
            }
            return false;
        }
    }

    /**
     * Records an acknowledgement of MainApp's current privacy version. A new version uses a new
     * key, so shouldInformPrivacyNotice asks again. Nothing is stored when there is no version.
     */
    public void ignorePrivacyNotice()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String version = catalog.getPrivacyVersion();
        if (version != null && version.length() > 0) {
            SharedPreferences preferences = getUserDefaults();
            SharedPreferences.Editor editor = preferences.edit();
            String key = String.format("MainStore:IgnorePrivacyNotice:%s", version);
            editor.putBoolean(key, true);
            editor.apply();
        }
    }

    /**
     * The result arrives in storeAgentDidInquireAdult or its failure callback.
     */
    public void inquireAdult() {
        mAgent.inquireAdult();
    }

    /**
     * Queues a request for a membership's state. The first caller for an identifier sends it;
     * later callers only add their handler. storeAgentDidInquireMembershipForIdentifier runs and
     * clears the handlers, and the failure callback clears them without calling them.
     */
    public void inquireMembershipForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // 이미 요청 중인지 확인
                boolean inquire = mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier) == false;

                // 핸들러 추가
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);

                // 구독 정보 조회
                if (inquire) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Asks the agent for all memberships. The flag stays set until storeAgentDidInquireMemberships
     * or its failure callback clears it.
     */
    public void inquireMemberships()
    {
        synchronized (mSubscriptionList) {
            // 멤버십 조회
            mAgent.inquireMemberships();
            mInquiringMemberships = true;
        }
    }

    /**
     * Same as inquireMemberships, for points.
     */
    public void inquirePoints()
    {
        synchronized (mPointsList) {
            // 포인트 조회
            mAgent.inquirePoints();
            mInquiringPoints = true;
        }
    }

    /**
     * Same coalescing as inquireMembershipForIdentifier, for a points state; the handlers run from
     * storeAgentDidInquirePointsForIdentifier.
     */
    public void inquirePointsForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // 이미 요청 중인지 확인
                boolean inquire = mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier) == false;

                // 핸들러 추가
                mDataHandlers.setPointsInfoHandler(handler, identifier);

                // 포인트 정보 조회
                if (inquire) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public boolean isAdultVerified() {
        return mAdultVerified;
    }

    public boolean isBlindMode() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        if (catalog.isBlindMode()) return true;
        return false;
    }

    public boolean isDownloadingCoverImageForIdentifier(final String identifier) {
        return mAgent.isDownloadingCoverImageForIdentifier(identifier);
    }

    public boolean isDownloadingFile(final StoreFile file) {
        return mAgent.isDownloadingFile(file);
    }

    public boolean isDownloadingImageForName(final String imageName, final StoreCatalog catalog) {
        return mAgent.isDownloadingImageForName(imageName, catalog);
    }

    public boolean isDownloadingItem(final StoreItem item) {
        return mAgent.isDownloadingItem(item);
    }

    /**
     * True once the event has been recorded, either by an exchanged token or by a submission
     * without one.
     */
    public boolean isEventDone(final StoreEvent event)
    {
        synchronized (mEventRecords) {
            return (mEventRecords.get(event.getIdentifier()) != null);
        }
    }

    public boolean isInquiringMemberships()
    {
        synchronized (mSubscriptionList) {
            return mInquiringMemberships;
        }
    }

    public boolean isInquiringPoints()
    {
        synchronized (mPointsList) {
            return mInquiringPoints;
        }
    }

    /**
     * Looks only at the saved list, not the cache.
     */
    public boolean isMembershipValid(final StoreMembership membership)
    {
        synchronized (mSubscriptionList) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membership.getIdentifier());
            if (subscriptionInfo != null && subscriptionInfo.isValid()) return true;
            return false;
        }
    }

    public boolean isPasscodeVerified() {
        return mPasscodeVerified;
    }

    public boolean isPointsActivated(final StorePoints points)
    {
        synchronized (mPointsList) {
            PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
            if (pointsInfo != null && pointsInfo.isActivated()) return true;
            return false;
        }
    }

    /**
     * True when any of the product's points has a saved positive total.
     */
    public boolean isPointsAvailableForProduct(final StoreProduct product)
    {
        synchronized (mPointsList) {
            for (String pointsIdentifier : NSArray.safeArray(product.getPoints())) {
                PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) return true;
            }
            return false;
        }
    }

    /**
     * Purchased means a saved purchase that is not expired.
     */
    public boolean isProductPurchased(StoreProduct product)
    {
        PurchaseInfo purchaseInfo = getPurchaseInfoForProduct(product);
        return (purchaseInfo != null && purchaseInfo.isExpired() == false);
    }

    /**
     * True when ticket was issued for the event by issueTicketForEvent.
     */
    public boolean isTicketValid(final StoreEvent event, final String ticket)
    {
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            if (tickets != null && tickets.contains(ticket)) return true;
            return false;
        }
    }

    public boolean isUpdatingCatalog(final StoreCatalog catalog) {
        return mAgent.isDownloadingCatalog(catalog);
    }

    /**
     * Issues a ticket as the MD5 of the current time in milliseconds, adds it to the event's list
     * and saves the tickets file.
     */
    public String issueTicketForEvent(final StoreEvent event)
    {
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            if (tickets == null) {
                tickets = new ArrayList<String>();
                mEventTickets.put(event.getIdentifier(), tickets);
            }

            String ticket = NSString.md5String(String.valueOf(System.currentTimeMillis()));
            tickets.add(ticket);
            saveEventTickets();
            return ticket;
        }
    }

    /**
     * True when any purchased product allows adding items.
     */
    public boolean itemAddableInPurchasedProducts()
    {
        StoreProduct product;
        synchronized (mPurchaseList) {
            for (String productIdentifier : mPurchaseList.keySet()) {
                product = getProductForIdentifier(productIdentifier);
                if (product != null && product.itemAddable()) return true;
            }
            return false;
        }
    }

    /**
     * On the queue, uses a bundled icon, or else downloads it and looks again. handler is called
     * only when an image was found, on the operation's thread.
     */
    public void loadAppIconForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                UIImage image;

                if ((image = getAppIconForIdentifier(identifier)) == null) {
                    if (downloadAppIconForIdentifier(identifier)) {
                        image = getAppIconForIdentifier(identifier);
                    }
                }

                if (image != null) {
                    handler.run(image);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Like getCatalogForIdentifier, but a new catalog is built with the given thumbnail, timestamp
     * and version and stored at bundlePath when one is given. An identified store passes the
     * qualified identifier to the main store, which builds the catalog.
     */
    public StoreCatalog loadCatalogForIdentifier(final String identifier, final String thumbnail, final String timestamp, final String version, final String bundlePath)
    {
        synchronized (this) {
            String catalogIdentifier = identifier;
            StoreCatalog catalog;

            // 앱 ID가 없는 식별자인 경우 출판사 ID로 카탈로그 식별자 생성
            if (PapyrusCatalog.getAppIDForIdentifier(catalogIdentifier) == null) {
                catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, catalogIdentifier);
            }

            // 해당 출판사 앱 카탈로그 조회
            if ((catalog = mCatalogs.get(catalogIdentifier)) == null || catalog.getVersion() == null) {
                // Catalog 생성
                if (mIdentifier != null) {
                    MainStore mainStore = getMainStore();

                    // 메인 스토어를 통해 카탈로그 로딩
                    catalog = mainStore.loadCatalogForIdentifier(catalogIdentifier, thumbnail, timestamp, version, bundlePath);

                    releaseMainStore(mainStore);
                }
                else {
                    catalog = new StoreCatalog(catalogIdentifier, thumbnail, timestamp, version, getDefaultStore());
                    // 저장 경로
                    if (bundlePath != null) {
                        catalog.setStoragePath(bundlePath);
                    }
                }

                mCatalogs.put(catalogIdentifier, catalog);
            }

            return catalog;
        }
    }

    /**
     * Rebuilds mCatalogs from the bundled identifiers. The map is new and empty, so
     * getCatalogForIdentifier creates each catalog, and the put below stores it again under the
     * catalog's own identifier.
     */
    public void loadCatalogs()
    {
        synchronized (this) {
            StoreCatalog catalog;
            mCatalogs = new HashMap<String, StoreCatalog>();

            for (String identifier : getBundleCatalogIdentifiers()) {
                catalog = getCatalogForIdentifier(identifier);
                Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
                mCatalogs.put(catalog.getIdentifier(), catalog);
            }
        }
    }

    /**
     * Item identifiers first query the item so its cover can be found. Then, as for other
     * identifiers, a queued operation looks up the cover, downloads it when missing, and calls
     * handler only with an image.
     */
    public void loadCoverImageForIdentifier(final String identifier, final boolean ignoresAdult, final RunBlock handler)
    {
        final Runnable operation = new Runnable() {
            @Override
            public void run() {
                UIImage image;

                if ((image = getCoverImageForIdentifier(identifier, ignoresAdult)) == null) {
                    if (downloadCoverImageForIdentifier(identifier)) {
                        image = getCoverImageForIdentifier(identifier, ignoresAdult);
                    }
                }

                if (image != null) handler.run(image);
            }
        };

        // 아이템 식별자 여부 판단
        if (StoreItem.isItemIdentifier(identifier)) {
            // 스토어에서 아이템을 우선 조회하고 나서 커버 이미지 조회
            queryItemForIdentifier(identifier, false, new RunBlock() {
                @Override
                public void run(Object param) {
                    mOperationQueue.addOperation(operation);
                }
            });
        }
        else {
            mOperationQueue.addOperation(operation);
        }
    }

    /**
     * Processes a single invoice and reports the delivered invoices together with the original.
     */
    public void processInvoice(final PaymentInvoice invoice)
    {
        ArrayList<PaymentInvoice> invoices = NSArray.getArrayWithObjects(new PaymentInvoice[] { invoice });

        // 구매 내역 처리
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object param) {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)param;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Exchanges a token through the agent. When the resulting points belong to a known product,
     * the library notice with message id 2 is filled in and shown on the main thread. Its title
     * takes the percentage; its content takes the percentage, the token's total amount and the
     * product title.
     */
    public void processToken(final StoreToken token)
    {
        mAgent.processToken(token, new RunBlock() {
            @Override
            public void run(final Object param) {
                StorePoints points = (StorePoints)param;

                if (points.getProduct() != null) {
                    StoreProduct product = getProductForIdentifier(points.getProduct());

                    if (product != null) {
                        final LibraryStoreNotice notice = LibraryStoreNotice.getLibraryNoticeWithMessageId(2);

                        if (notice != null) {
                            // The cast cuts the percentage to a whole number before formatting.
                            notice.setTitle(String.format(notice.getTitle(), (int)points.getPercentage()));
                            notice.setContent(String.format(notice.getContent(), (int)points.getPercentage(), token.getTotalAmount(), product.getTitle()));

                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUserMessage(notice);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the notice as an alert over the topmost view controller. Must run on the main thread.
     */
    public void showUserMessage(LibraryStoreNotice notice)
    {
        UIViewController topmostViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(notice.getTitle());
        builder.setMessage(notice.getContent());
        builder.setPositiveButton(net.jalsavo.basekit.R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts a purchase of the pricing product's product in its store with its points, and
     * remembers the original product and the pricing for the retry and failure paths.
     */
    public void purchaseProduct(final StoreProduct product, final PricingProduct pricingProduct)
    {
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());

        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        mPurchasingProduct = true;
    }

    /**
     * List purchases keep no product or pricing state; only the running flag is set.
     */
    public void purchaseProductList(final ArrayList<StoreProduct> products, final String storeName, final StorePoints points)
    {
        mAgent.purchaseProductList(products, storeName, points);
        mPurchasingProduct = true;
    }

    /**
     * Queued lookup of an ad; reload skips the cache and catalogs. A known ad reaches handler on
     * the main thread. Otherwise handlers are coalesced per identifier, observers hear that a
     * query will start, and only the first caller sends it. The queried ad is passed to every
     * waiting handler on the agent's callback thread before the list is cleared.
     */
    public void queryAdForIdentifier(final String identifier, final boolean reload, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreAd ad = reload ? null : getAdForIdentifier(identifier);

                if (ad == null) {
                    boolean inquire = mDataHandlers.hasAdHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAdHandler(handler, identifier);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                    observer.storeWillQueryAdForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    if (inquire) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(final Object param) {
                                StoreAd queriedAd = (StoreAd)param;

                                // 예약된 블록 실행
                                for (RunBlock block : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    block.run(queriedAd);
                                }

                                // 예약된 블록 초기화
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(ad);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    // ------------------------------------------------------------------------------------------------
    // StoreAgent.Delegate

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return mAppSettings;
    }

    /**
     * Queued lookup of an app, coalesced like queryAdForIdentifier. A known app reaches handler on
     * the main thread; otherwise all callers for the identifier wait for one agent query. A
     * failure clears the handlers without calling them.
     */
    public void queryAppForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryAppForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreApp app = getAppForIdentifier(identifier);
                if (app == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasAppHandlersForIdentifier(identifier);
                    mDataHandlers.setAppHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryAppForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreApp app = (StoreApp) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getAppHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryAppForIdentifier);
    }

    /**
     * Returns known apps at once and queries the rest in one request, without coalescing. The
     * result lists known apps first, then the received ones. When a query was needed, handler runs
     * on the agent's callback thread; otherwise it runs on the main thread.
     */
    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryAppListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreApp> appList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if (app == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        appList.add(app);
                    }
                }

                // Observers hear about the full identifier list, known apps included.
                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryAppListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryAppListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreApp> newAppList = (ArrayList<StoreApp>) object;
                            // Received apps are appended after the known ones.
                            appList.addAll(newAppList);
                            handler.run(appList);
                        }
                    });
                }
                else {
                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryAppListForIdentifiers);
    }

    public void queryCurrentDate()
    {
        mAgent.queryCurrentDate();
    }

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler)
    {
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }

    /**
     * Queued lookup of an event, coalesced per identifier like queryAppForIdentifier.
     */
    public void queryEventForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryEventForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreEvent event = getEventForIdentifier(identifier);
                if (event == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasEventHandlersForIdentifier(identifier);
                    mDataHandlers.setEventHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryEventForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreEvent event = (StoreEvent) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getEventHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryEventForIdentifier);
    }

    /**
     * Queued lookup of an item; force skips the cache and catalogs. Missing items are batched: the
     * caller that finds mItemsToQuery empty sleeps 200 ms, then sends one query for everything
     * gathered and clears the buffer. Example: A arrives and waits, B arrives during the pause and
     * only joins, and one request for [A, B] follows. Each returned item runs and clears its own
     * handlers.
     */
    public void queryItemForIdentifier(String identifier, boolean force, RunBlock handler)
    {
        Runnable task_queryItemForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreItem item = (force) ? null : getItemForIdentifier(identifier);
                if (item == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasItemHandlersForIdentifier(identifier);
                    mDataHandlers.setItemHandler(handler, identifier);

                    // Only the first queued identifier triggers the batched query
                    if (needsQuery) {
                        synchronized (mItemsToQuery) {
                            mItemsToQuery.add(identifier);
                            // Not the first entry, so another caller is already waiting to send
                            // this batch.
                            if (mItemsToQuery.size() > 1) {
                                needsQuery = false;
                            }
                        }
                    }

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryItemForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        ThreadUtils.sleep(200L); // Delayed 200ms to query at once
                        synchronized (mItemsToQuery) {
                            final ArrayList<String> itemsList = new ArrayList<>(mItemsToQuery);
                            mAgent.queryItemListForIdentifiers(itemsList, new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                                    for (StoreItem newItem : newItems) {
                                        ArrayList<RunBlock> handlers = mDataHandlers.getItemHandlersForIdentifier(newItem.getIdentifier());
                                        for (RunBlock handler : handlers) {
                                            handler.run(newItem);
                                        }
                                        mDataHandlers.resetItemHandlersForIdentifier(newItem.getIdentifier());
                                    }
                                }
                            });
                            // Cleared under the same lock as the copy, so an identifier added
                            // after this point starts a new batch.
                            mItemsToQuery.clear();
                        }
                    }
                }
                else {

                    // Call handler
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(item);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemForIdentifier);
    }

    /**
     * Returns known items and queries the rest in one request; force queries all of them. Known
     * items come first, then the received ones. handler runs on the agent's callback thread when a
     * query was made, otherwise on the main thread.
     */
    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean force, RunBlock handler)
    {
        Runnable task_queryItemListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreItem> itemList = new ArrayList<>();
                ArrayList<String> subItemsList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreItem item = (force) ? null : getItemForIdentifier(identifier);
                    if (item == null) {
                        subItemsList.add(identifier);
                    }
                    else {
                        itemList.add(item);
                    }
                }

                if (subItemsList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryItemListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryItemListForIdentifiers(subItemsList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                            itemList.addAll(newItems);
                            handler.run(itemList);
                        }
                    });
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(itemList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForIdentifiers);
    }

    /**
     * Asks the agent for a product's item list, with no cache check and no coalescing. Observers
     * are told immediately, before the operation runs. The failure callback does not call this
     * handler.
     */
    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler)
    {
        Runnable task_queryItemListForProductIdentifier = new Runnable() {
            @Override
            public void run() {
                mAgent.queryItemListForProductIdentifier(productIdentifier, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                        handler.run(newItems);
                    }
                });
            }
        };

        // Call this in main thread
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeWillQueryItemListForProductIdentifier(MainStore.this, productIdentifier);
                    }
                }
            }
        });

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProductIdentifier);
    }

    /**
     * Collects the known products behind the invoices, dropping repeated product objects, and
     * returns their items through queryItemListForProducts. Invoices for unknown products are
     * skipped.
     */
    public void queryItemListForProductInvoices(ArrayList<ProductInvoice> invoices, RunBlock handler)
    {
        Runnable task_queryItemListForProductInvoices = new Runnable() {
            @Override
            public void run() {
                HashSet<StoreProduct> products = new HashSet<>();
                for (ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if (product != null) {
                        products.add(product);
                    }
                }
                ArrayList<StoreProduct> productList = new ArrayList<>(products);
                queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                        handler.run(newItems);
                    }
                });
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProductInvoices);
    }

    /**
     * Gathers the items, and then their series, for a set of products. Purchased subscriptions
     * first fetch their current item list from the agent; every other product uses the items it
     * already lists. After all fetches, the items are queried together, then their series, and
     * handler gets the items. An empty product list ends with an empty item list.
     */
    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock handler)
    {
        Runnable task_queryItemListForProducts = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreProduct> subProducts = new ArrayList<>();
                HashSet<String> identifiers = new HashSet<>();
                for (StoreProduct product : products) {
                    // A subscription takes this path only when a purchase is saved for it.
                    if (product.isSubscription() && getPurchaseInfoForProduct(product) != null) {
                        subProducts.add(product);
                    }
                    else {
                        identifiers.addAll(NSArray.safeArray(product.getItems()));
                    }
                }
                if (subProducts.size() > 0) {
                    final ArrayList<StoreProduct> waitingProducts = new ArrayList<>(subProducts);
                    for (final StoreProduct product : subProducts) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object object) {
                                // getItems() is read after the fetch returns, not before it.
                                identifiers.addAll(NSArray.safeArray(product.getItems()));
                                // The callback that empties waitingProducts continues with the
                                // combined identifiers.
                                waitingProducts.remove(product);
                                if (waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object object) {
                                            final ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                                            querySeriesListForItems(newItems, new RunBlock() {
                                                @Override
                                                public void run(Object object) {
                                                    handler.run(newItems);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                else {
                    // Without purchased subscriptions, the listed items are queried right away.
                    queryItemListForIdentifiers(new ArrayList<>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            final ArrayList<StoreItem> newItems = (ArrayList<StoreItem>) object;
                            querySeriesListForItems(newItems, new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    handler.run(newItems);
                                }
                            });
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryItemListForProducts);
    }

    /**
     * Queued lookup of a membership, coalesced per identifier; didReceiveInvoices waits for its
     * callback before recording membership invoices.
     */
    public void queryMembershipForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryMembershipForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreMembership membership = getMembershipForIdentifier(identifier);
                if (membership == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    mDataHandlers.setMembershipHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreMembership membership = (StoreMembership) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getMembershipHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(membership);
                                }
                                mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipForIdentifier);
    }

    /**
     * Returns known memberships at once and the rest through one agent request;
     * storeAgentDidInquireMemberships uses it to keep only the memberships the agent returns.
     */
    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryMembershipListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreMembership> membershipList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if (membership == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        membershipList.add(membership);
                    }
                }

                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryMembershipListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryMembershipListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreMembership> newMembershipList = (ArrayList<StoreMembership>) object;
                            membershipList.addAll(newMembershipList);
                            handler.run(membershipList);
                        }
                    });
                }
                else {
                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipListForIdentifiers);
    }

    /**
     * Fetches the memberships for every saved subscription identifier.
     */
    public void queryMembershipListForSubscriptions(RunBlock handler)
    {
        Runnable task_queryMembershipListForSubscriptions = new Runnable() {
            @Override
            public void run() {
                synchronized (mSubscriptionList) {
                    // The identifiers are copied under the lock; the query itself runs later as
                    // its own operation.
                    final ArrayList<String> identifiers = new ArrayList<>(mSubscriptionList.keySet());
                    queryMembershipListForIdentifiers(identifiers, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) object;
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryMembershipListForSubscriptions);
    }

    /**
     * Queued lookup of a notification, coalesced per identifier.
     */
    public void queryNotificationForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryNotificationForIdentifier = new Runnable() {
            @Override
            public void run() {

                StoreNotification notification = getNotificationForIdentifier(identifier);
                if (notification == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasNotificationHandlersForIdentifier(identifier);
                    mDataHandlers.setNotificationHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryNotificationForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StoreNotification notification = (StoreNotification) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getNotificationHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryNotificationForIdentifier);
    }

    /**
     * Queued lookup of points, coalesced per identifier; didReceiveInvoices waits for it before
     * recording points invoices.
     */
    public void queryPointsForIdentifier(String identifier, RunBlock handler)
    {
        Runnable task_queryPointsForIdentifier = new Runnable() {
            @Override
            public void run() {

                StorePoints point = getPointsForIdentifier(identifier);
                if (point == null) {

                    // Query only if no handler is pending for this identifier.
                    boolean needsQuery = !mDataHandlers.hasPointsHandlersForIdentifier(identifier);
                    mDataHandlers.setPointsHandler(handler, identifier);

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    // Query to server
                    if (needsQuery) {
                        mAgent.queryPointsForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                StorePoints points = (StorePoints) object;
                                ArrayList<RunBlock> handlers = mDataHandlers.getPointsHandlersForIdentifier(identifier);
                                for (RunBlock handler : handlers) {
                                    handler.run(points);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(point);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryPointsForIdentifier);
    }

    /**
     * Returns known points at once and the rest through one request; storeAgentDidInquirePoints
     * uses it.
     */
    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler)
    {
        Runnable task_queryPointsListForIdentifiers = new Runnable() {
            @Override
            public void run() {
                ArrayList<StorePoints> pointsList = new ArrayList<>();
                ArrayList<String> noCacheList = new ArrayList<>();
                for (String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if (points == null) {
                        noCacheList.add(identifier);
                    }
                    else {
                        pointsList.add(points);
                    }
                }

                if (noCacheList.size() > 0) {

                    // Call this in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                                for (StoreObserver observer : observers) {
                                    observer.storeWillQueryPointsListForIdentifiers(MainStore.this, identifiers);
                                }
                            }
                        }
                    });

                    // Query to server
                    mAgent.queryPointsListForIdentifiers(noCacheList, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> newPointsList = (ArrayList<StorePoints>) object;
                            pointsList.addAll(newPointsList);
                            handler.run(pointsList);
                        }
                    });
                }
                else {

                    // Call handler in main thread
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };

        // Add to task queue
        mOperationQueue.addOperation(task_queryPointsListForIdentifiers);
    }

    /**
     * Queued lookup of a product; force skips the cache and catalogs. A known product is reused as
     * it is in some cases and fetched again in others, batched through mProductsToQuery like
     * items. Received products are merged into the cache before their handlers run, and each
     * product that needs a payment update is queued for one.
     */
    public void queryProductForIdentifier(final String identifier, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                StoreProduct product = null;
                if (!force) {
                    product = getProductForIdentifier(identifier);
                }
                // A known product is reused when itemAddable() is false or the network is
                // unreachable.
                if (product != null && (!product.itemAddable() || !BKNetwork.isNetworkReachable())) {
                    final StoreProduct productToReturn = product;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            handler.run(productToReturn);
                            // handler sees the product before any payment update is queued.
                            if (productToReturn.needsUpdatingForPayment()) {
                                updateProductForPayment(productToReturn);
                            }
                        }
                    });
                    return;
                }
                // A waiting handler list means a query for this identifier is already under way,
                // so this caller only joins it.
                boolean queryNeeded = !mDataHandlers.hasProductHandlersForIdentifier(identifier);
                mDataHandlers.setProductHandler(handler, identifier);
                if (queryNeeded) {
                    synchronized (mProductsToQuery) {
                        mProductsToQuery.add(identifier);
                        // Only the entry that finds the buffer empty sends the batch.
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
                if (queryNeeded) {
                    // Wait briefly so that requests arriving meanwhile are batched into one query.
                    ThreadUtils.sleep(200);
                    synchronized (mProductsToQuery) {
                        // Copied and later cleared under one lock, so later arrivals form a new
                        // batch.
                        ArrayList<String> productsToQuery = new ArrayList<String>(mProductsToQuery);
                        mAgent.queryProductListForIdentifiers(productsToQuery, new RunBlock() {
                            public void run(Object result) {
                                ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)result;
                                products = updateCachedProductList(products);
                                for (StoreProduct product : products) {
                                    for (RunBlock handler : mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier())) {
                                        handler.run(product);
                                    }
                                    mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());
                                    // The payment update is requested after the product's handlers
                                    // have run.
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
     * Known products that need no refresh are returned as they are; the rest go to the agent in
     * one request. The result lists known products first, then the received ones merged into the
     * cache. handler is called before any payment update is queued.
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
                    // Same refresh rule as queryProductForIdentifier: the product is unknown, or
                    // it allows adding items and the network is reachable.
                    if (product == null || (product.itemAddable() && BKNetwork.isNetworkReachable()))
                        productsToQuery.add(identifier);
                    else {
                        products.add(product);
                    }
                }
                // Observers hear about the whole identifier list, including products that were
                // already known.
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
                    // Here handler runs directly on the operation thread and is not posted to the
                    // main thread.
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
     * Queries the products of every saved purchase, then their items and series, and hands handler
     * the products once the items are in.
     */
    public void queryProductListForPurchases(final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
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
     * Queued lookup of a series, batched through mSeriesToQuery like items. There is no refresh
     * rule, so a known series reaches handler on the main thread.
     */
    public void querySeriesForIdentifier(final String identifier, boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            public void run() {
                StoreSeries series = null;
                if (!force) {
                    series = getSeriesForIdentifier(identifier);
                }
                if (series == null) {
                    // A waiting handler list means this identifier is already being queried, so
                    // the caller only joins.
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
                                        mDataHandlers.resetSeriesHandlersForIdentifier(s.getIdentifier());
                                    }
                                }
                            });
                            // Cleared under the same lock as the copy.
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
     * Returns known series at once and the rest through one request; force queries all of them.
     * handler runs on the agent's callback thread after a query, otherwise on the main thread.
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
     * Series of all given items, each identifier once, fetched through
     * querySeriesListForIdentifiers.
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
     * Detaches this store from the agent before releasing it, so later agent callbacks no longer
     * reach it.
     */
    public void release() {
        mAgent.setDelegate(null);
        mAgent.release();
    }

    /**
     * Reloads the bundled catalogs that are already loaded and leaves the others alone.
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
     * Each remove method below changes its record and saves the file at once, under the record's
     * lock.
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

    /**
     * Forgets adult verification and removes the stored signature.
     */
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
     * Resets every catalog, then builds a new map from the bundled identifiers, so catalogs that
     * are not bundled drop out.
     */
    public void resetCatalogs() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.reset();
            }
            loadCatalogs();
        }
    }

    /**
     * mRestoringPurchases stays set until storeAgentDidRestorePurchases or its failure callback
     * clears it.
     */
    public void restorePurchases() {
        mAgent.restorePurchases();
        mRestoringPurchases = true;
    }

    /**
     * Stores this device's signature when verified and removes it otherwise; apply writes the
     * change in the background.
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
     * Writes mPointsList with the signature loadPointsList checks; the product and the refill date
     * are written only when set. Callers in this class hold the mPointsList lock.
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
            if (pointsInfo.getProduct() != null)
                dict.put("product", pointsInfo.getProduct());
            if (pointsInfo.getRefillDate() != null) dict.put("refillDate", pointsInfo.getRefillDate());
            pointsList.put(identifier, dict);
        }
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceSalt = UIDevice.getCurrentDevice().getType();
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
        NSDictionary.writeToFile(array, getPathForPointsList(), true);
    }

    /**
     * Writes mSubscriptionList with the signature loadSubscriptionList checks. Callers in this
     * class hold the mSubscriptionList lock.
     */
    public void saveSubscriptionList() {
        HashMap<String, Object> array = new HashMap<String, Object>();
        HashMap<String, Object> subscriptionList = new HashMap<String, Object>(mSubscriptionList.size());
        for (String identifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(identifier);
            HashMap<String, Object> dict = new HashMap<String, Object>();
            dict.put("createdDate", subscriptionInfo.getCreatedDate());
            dict.put("product", subscriptionInfo.getProduct());
            if (subscriptionInfo.getExpiredDate() != null) dict.put("expiredDate", subscriptionInfo.getExpiredDate());
            if (subscriptionInfo.getNumber() != null) dict.put("number", subscriptionInfo.getNumber());
            subscriptionList.put(identifier, dict);
        }
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceSalt = UIDevice.getCurrentDevice().getType();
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

    /**
     * Stored per catalog unique key; shouldPlayBGMForCatalog reads it.
     */
    public void setBgmDisabled(boolean disabled, StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        editor.putBoolean(key, disabled);
        editor.apply();
    }

    /**
     * Stores catalog under the qualified identifier, replacing any entry.
     */
    public void setCatalogForIdentifier(String identifier, StoreCatalog catalog) {
        synchronized (this) {
            String catalogId = PapyrusCatalog.getAppIDForIdentifier(identifier);
            if (catalogId == null)
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);

            mCatalogs.put(identifier, catalog);
        }
    }

    public void setPasscodeVerified(boolean passcodeVerified) {
        mPasscodeVerified = passcodeVerified;
    }

    public void setPointsInfoForPoints(PointsInfo pointsInfo, StorePoints points) {
        synchronized (mPointsList) {
            mPointsList.put(points.getIdentifier(), pointsInfo);
            savePointsList();
        }
    }

    public void setPurchaseInfoForProduct(PurchaseInfo purchaseInfo, StoreProduct product) {
        synchronized (mPurchaseList) {
            mPurchaseList.put(product.getIdentifier(), purchaseInfo);
            savePurchaseList();
        }
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    public void setSubscriptionInfoForMembership(SubscriptionInfo subscriptionInfo, StoreMembership membership) {
        synchronized (mSubscriptionList) {
            mSubscriptionList.put(membership.getIdentifier(), subscriptionInfo);
            saveSubscriptionList();
        }
    }

    /**
     * Autorun applies when the catalog has one and snoozeAutorunForCatalog has not been called for
     * it.
     */
    public boolean shouldAutorunForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        return (catalog.getAutorun() != null) && !userDefaults.getBoolean(key, false);
    }

    /**
     * True when MainApp has a privacy version that ignorePrivacyNotice has not acknowledged.
     */
    public boolean shouldInformPrivacyNotice() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String version = catalog.getPrivacyVersion();
        if (version != null && version.length() > 0) {
            SharedPreferences userDefaults = getUserDefaults();
            String key = String.format("MainStore:IgnorePrivacyNotice:%s", version);
            boolean ignored = userDefaults.getBoolean(key, false);
            if (!ignored) return true;
        }
        return false;
    }

    /**
     * Music plays when the catalog has a URL and setBgmDisabled has not disabled it.
     */
    public boolean shouldPlayBGMForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        String key = String.format("MainStore:BgmDisabled:%s", catalog.getUniqueKey());
        return (catalog.getBgmURL() != null) && !userDefaults.getBoolean(key, false);
    }

    /**
     * The snooze flag stays set; this class never removes it.
     */
    public void snoozeAutorunForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:SnoozeAutorun:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }

    public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        String key = String.format("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        editor.putBoolean(key, true);
        editor.apply();
    }

	/**
	 * No action. loadAppIconForIdentifier downloads icons through the catalog's resource loader
	 * and does not wait for this callback.
	 */
	@Override
	public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, final String identifier) {
	}

	@Override
	public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
	}

	/**
	 * The forwarders below post to the main thread and call each observer on a copy of the list
	 * taken inside its lock.
	 */
	@Override
	public void storeAgentDidDownloadImageForName(StoreAgent agent, final StoreCatalog catalog, final String name) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidDownloadImageForName(MainStore.this, catalog, name);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, final StoreCatalog catalog, final String name, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadImageForNameWithError(MainStore.this, catalog, name, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, final String identifier) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidDownloadCoverImageForIdentifier(MainStore.this, identifier);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore.this, identifier, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Reads the update flag before clearing it. If storeAgentWillStartDownloadCatalog had set the
	 * flag, observers are told of the failure and updateCatalog runs again 100 ms later. A failure
	 * before the download started is only reported.
	 */
	@Override
	public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, final StoreCatalog catalog, final int errorCode) {
		boolean needsToUpdate = catalog.needsToUpdate();
		catalog.setNeedsToUpdate(false);
		// Unlocked before the retry, because updateCatalog does nothing for a locked catalog.
		catalog.unlock();

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToUpdateCatalogWithError(MainStore.this, catalog, errorCode);
					}
				}
			}
		});

		// Run the pending catalog update again
		if (needsToUpdate) {
			BaseKit.performBlockAfterDelay(100L, new Runnable() {
				@Override
				public void run() {
					MainStore.this.updateCatalog(catalog);
				}
			});

		}
	}

	@Override
	public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, final StoreFile file, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadFileWithError(MainStore.this, file, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, final StoreItem item, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadItemWithError(MainStore.this, item, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Coupon invoices go through didReceiveInvoices before observers are told.
	 */
	@Override
	public void storeAgentDidExchangeCoupon(StoreAgent agent, final StoreCoupon coupon, final ArrayList<PaymentInvoice> invoices) {
		didReceiveInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object parameter) {
				final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>) parameter;

				// Notify observers
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mObservers) {
							for(StoreObserver observer : new ArrayList<>(mObservers)) {
								observer.storeDidExchangeCoupon(MainStore.this, coupon, newInvoices);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToExchangeCouponWithError(MainStore.this, coupon, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidExchangeToken(StoreAgent agent, final StoreToken token, final ArrayList<PaymentInvoice> invoices) {
		// A token of an action (processToken) is processed and told to the observers, who wait for it.
		if (!token.getType().equals("event")) {
			new TokenInvoicesBlock(this, token).run(invoices);
			return;
		}
		didReceiveInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object parameter) {
				final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>) parameter;

				// An event's token records the event. getType() must not return null.
				if (token.getType().equals("event")) {
					final StoreEvent event = (StoreEvent) token.getOwner();

					// Record the event under its identifier
					synchronized (mEventRecords) {
						// Recorded only after the token's invoices are delivered; saveEventRecords
						// writes the signed file while the lock is held.
						mEventRecords.put(event.getIdentifier(), event);
						saveEventRecords();
					}

					// Notify observers
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for(StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeDidSubmitEvent(MainStore.this, event, newInvoices);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, final StoreToken token, final int errorCode) {
		// An event's token fails as its event; a token of an action (processToken) as a token.
		final boolean isEventToken = token.getType().equals("event");

		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						if (isEventToken) {
							observer.storeDidFailToSubmitEvent(MainStore.this, (StoreEvent) token.getOwner(), errorCode);
						} else {
							observer.storeDidFailToProcessTokenWithError(MainStore.this, token, errorCode);
						}
					}
				}
			}
		});
	}

	/**
	 * Applies a confirmed consumption: the total becomes the agent's figure, and the confirmed
	 * amount leaves amountUsed. Example: 50 used locally and a confirmation for 30 leave 20 still
	 * awaiting confirmation.
	 */
	@Override
	public void storeAgentDidConsumePoints(StoreAgent agent, final StorePoints points, final PointsInvoice invoice) {
		synchronized (mPointsList) {
			PointsInfo info = mPointsList.get(points.getIdentifier());
			info.setTotalAmount(invoice.getPointsInfo().getTotalAmount());
			info.setAmountUsed(info.getAmountUsed() - invoice.getAmount());

			// Save the points list
			savePointsList();
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidConsumePoints(MainStore.this, points, invoice);
					}
				}
			}
		});
	}

	/**
	 * Queues the failed amount under the deferred-points lock, so the next timer tick with network
	 * resends it.
	 */
	@Override
	public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, final StorePoints points, long numberOfPoints, final int errorCode) {
		synchronized (mDeferredPoints) {
			PointsUsage record = new PointsUsage(points.getIdentifier());
			record.setAmount(numberOfPoints);
			mDeferredPoints.add(record);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToConsumePointsWithError(MainStore.this, points, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Clears the waiting handlers without calling them, so the next inquiry for this identifier
	 * sends a new request.
	 */
	@Override
	public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetPointsInfoHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquirePointsForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, final int errorCode) {
		// Mark that there is no "Remaining Points" request running.
		synchronized (mPointsList) {
			mInquiringPoints = false;
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquirePointsWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Clears the waiting membership handlers without calling them, so a later inquiry sends again.
	 */
	@Override
	public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireMembershipForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, final int errorCode) {
		// Mark that there is no membership request running.
		synchronized (mSubscriptionList) {
			mInquiringMemberships = false;
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireMembershipsWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireAdultWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveCurrentDateWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Clears the handlers of every identifier in the failed request, so each one can be queried
	 * again.
	 */
	@Override
	public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		for(String identifier : identifiers) {
			mDataHandlers.resetAppHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveAppListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetAppHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveAppForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
		mDataHandlers.resetAdHandlersForIdentifier(identifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveAdForIdentifierWithError(MainStore.this, identifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetEventHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		for(String identifier : identifiers) {
			mDataHandlers.resetItemHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetItemHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	/**
	 * queryItemListForProductIdentifier registers no handlers, so there is nothing to clear, and
	 * its handler is not called.
	 */
	@Override
	public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		for(String identifier : identifiers) {
			mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetMembershipHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveMembershipForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	/**
	 * Only the running flag is cleared; list purchases keep no other state.
	 */
	@Override
	public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, final ArrayList<StoreProduct> productList, final StorePoints points, final int errorCode) {
		mPurchasingProduct = false;

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToPurchaseProductListWithError(MainStore.this, productList, points, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int errorCode) {
		// On error 493, retry the purchase with the next points if there are any
		if (errorCode == 493 && mPricingProduct.hasNextPoints()) {
			mPricingProduct.useNextPoints();
			// The retry keeps mProductToPurchase and mPurchasingProduct set, so its outcome is
			// reported as the same purchase; observers hear nothing of this attempt.
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
				}
			});
			return;
		}

		// With no further points, or with another code, the purchase ends with a failure report.
		didFailToPurchaseProduct(product, points, errorCode);
	}

    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent,
            final String identifier, final int error) {
        mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveNotificationForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceivePointsForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceivePointsListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        // Clears the handlers of a single-product query, so the next call sends again.
        mDataHandlers.resetProductHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveProductForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveProductListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, final StoreAd ad, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveRewardForAdWithError(MainStore.this, ad, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, final String identifier, final int error) {
        mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveSeriesForIdentifierWithError(MainStore.this, identifier, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int error) {
        for (String identifier : identifiers) {
            mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore.this, identifiers, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRegisterCouponWithError(MainStore.this, coupon, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRegisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToRestorePurchasesWithError(StoreAgent agent, final int error) {
        mRestoringPurchases = false;
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToRestorePurchasesWithError(MainStore.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, final HashMap<String, Object> postData, final Uri URL, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToSubmitDataToURL(MainStore.this, postData, URL, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, final StoreEvent event, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToSubmitEvent(MainStore.this, event, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, final String deviceToken, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUnregisterDeviceTokenWithError(MainStore.this, deviceToken, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String bannerName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateBannerOfNameWithError(MainStore.this, catalog, bannerName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String collectionName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);
                    
                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateCollectionOfNameWithError(MainStore.this, catalog, collectionName, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String panesName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdatePanesOfNameWithError(MainStore.this, catalog, panesName, error);
                    }
                }
            }
        });
    }

    /**
     * Removing the keys lets updateProductForPayment queue these products again.
     */
    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, final HashMap<String, StoreProduct> products, final int error) {
        synchronized (mProductsToUpdate) {
            NSDictionary.removeObjectsForKeys(mUpdatingProducts, products.keySet());
        }
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateProductsForPaymentWithError(MainStore.this, products, error);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, final StoreCatalog catalog, final String showcaseName, final int error) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFailToUpdateShowcaseOfNameWithError(MainStore.this, catalog, showcaseName, error);
                    }
                }
            }
        });
    }

    /**
     * Unpacks the downloaded zip into the catalog and deletes it. An identified store then has the
     * main store reload its own copy of the catalog, before the catalog is unlocked and observers
     * are told.
     */
    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog) {
        String zippedPath = getPathToDownloadForCatalog(catalog);
        catalog.updateWithZippedFile(zippedPath);
        BKFileManager.removeItemAtPath(zippedPath);
        
        if (mIdentifier != null) {
            // reload the main store's copy of this catalog
            MainStore mainStore = MainStore.getMainStore();
            
            StoreCatalog newCatalog = mainStore.getCatalogForIdentifier(catalog.getIdentifier());
            // A copy without a version is not reloaded.
            if (newCatalog.getVersion() != null) {
                newCatalog.reloadData();
            }
            
            MainStore.releaseMainStore(mainStore);
        }
        didFinishDownloadCatalog(catalog);
    }

    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, final StoreFile file, final String path) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFinishDownloadFile(MainStore.this, file, path);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, final StoreItem item) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidFinishDownloadItem(MainStore.this, item);
                    }
                }
            }
        });
    }

    /**
     * Stores the agent's answer and persists or removes the signature to match.
     */
    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, final boolean adult) {
        mAdultVerified = adult;
        saveAdultStatus();
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidInquireAdult(MainStore.this, adult);
                    }
                }
            }
        });
    }

    /**
     * Caches the state (in the list or in the cache; see cacheSubscriptionInfo), runs every
     * waiting handler on this callback thread, clears them, and notifies observers.
     */
    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, final String identifier, final MembershipInvoice invoice) {
        cacheSubscriptionInfo(invoice.getSubscriptionInfo());
        for (RunBlock block : mDataHandlers.getSubscriptionInfoHandlersForIdentifier(identifier)) {
            block.run(invoice.getSubscriptionInfo());
        }
        mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);
        
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                    for (StoreObserver observer : observers) {
                        observer.storeDidInquireMembershipForIdentifier(MainStore.this, identifier, invoice);
                    }
                }
            }
        });
    }

    /**
     * Replaces the saved memberships with those in the invoices; repeated identifiers keep the
     * last invoice. The memberships are fetched first, and only those returned enter the list.
     * Example: invoices for M1 and M2 with only M1 returned leave the list as {M1}. No invoices
     * clears the list. Observers receive all invoices either way.
     */
    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, final ArrayList<MembershipInvoice> invoices) {
        final HashMap<String, MembershipInvoice> invoiceTable = new HashMap<String, MembershipInvoice>();
        for (MembershipInvoice invoice : invoices) {
            invoiceTable.put(invoice.getIdentifier(), invoice);
        }
        if (invoiceTable.size() > 0) {
            queryMembershipListForIdentifiers(new ArrayList<String>(invoiceTable.keySet()), new RunBlock() {
                @Override
                public void run(Object data) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>)data;
                    HashMap<String, SubscriptionInfo> hash = new HashMap<String, SubscriptionInfo>();
                    for (StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = invoiceTable.get(membership.getIdentifier());
                        hash.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }
                    synchronized (mSubscriptionList) {
                        // Cache entries under the old list's identifiers are dropped before the
                        // list is replaced.
                        NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                        NSDictionary.setDictionary(mSubscriptionList, hash);
                        saveSubscriptionList();
                        mInquiringMemberships = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                                for (StoreObserver observer : observers) {
                                    observer.storeDidInquireMemberships(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            synchronized (mSubscriptionList) {
                NSDictionary.removeObjectsForKeys(mSubscriptionCache, mSubscriptionList.keySet());
                NSDictionary.removeAllObjects(mSubscriptionList);
                saveSubscriptionList();
                mInquiringMemberships = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                        for (StoreObserver observer : observers) {
                            observer.storeDidInquireMemberships(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same as storeAgentDidInquireMemberships, for points: the saved list becomes the states of
     * the points the agent returned, and no invoices clears it. The invoice states replace the
     * saved ones whole, used amounts included.
     */
    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, final ArrayList<PointsInvoice> invoices) {
        final HashMap<String, PointsInvoice> invoiceTable = new HashMap<String, PointsInvoice>();
        for (PointsInvoice invoice : invoices) {
            invoiceTable.put(invoice.getIdentifier(), invoice);
        }
        if (invoiceTable.size() > 0) {
            queryPointsListForIdentifiers(new ArrayList<String>(invoiceTable.keySet()), new RunBlock() {
                @Override
                public void run(Object data) {
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>)data;
                    HashMap<String, PointsInfo> hash = new HashMap<String, PointsInfo>();
                    for (StorePoints points : pointsList) {
                        PointsInvoice invoice = invoiceTable.get(points.getIdentifier());
                        hash.put(points.getIdentifier(), invoice.getPointsInfo());
                    }
                    synchronized (mPointsList) {
                        NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                        NSDictionary.setDictionary(mPointsList, hash);
                        savePointsList();
                        mInquiringPoints = false;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                                for (StoreObserver observer : observers) {
                                    observer.storeDidInquirePoints(MainStore.this, invoices);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            synchronized (mPointsList) {
                NSDictionary.removeObjectsForKeys(mPointsCache, mPointsList.keySet());
                NSDictionary.removeAllObjects(mPointsList);
                savePointsList();
                mInquiringPoints = false;
            }
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<StoreObserver>(MainStore.this.mObservers);

                        for (StoreObserver observer : observers) {
                            observer.storeDidInquirePoints(MainStore.this, invoices);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(
        StoreAgent    agent,
        String        identifier,
        PointsInvoice invoice
        )
    {
        // Goes into the list when the identifier is already listed, otherwise into the cache.
        cachePointsInfo(invoice.getPointsInfo());

        if (invoice.getPointsInfo().getRefillDate() != null) {
            synchronized (mScheduledPoints) {
                mScheduledPoints.put(identifier, invoice.getPointsInfo());
            }
        }

        // Each handler added by inquirePointsForIdentifier gets the state on this callback thread.
        for (Iterator iterator = NSArray.safeArray(
            mDataHandlers.getPointsInfoHandlersForIdentifier(identifier)
        ).iterator(); iterator.hasNext();) {
            RunBlock block = (RunBlock)iterator.next();
            block.run(invoice.getPointsInfo());
        }

        mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidInquirePointsForIdentifier(MainStore.this, identifier, invoice);
                    }
                }
            }
        });
    }

    /**
     * The purchase state is cleared only after the invoices are delivered, so
     * hasProcessingPurchases stays false until then.
     */
    @Override
    public void storeAgentDidPurchaseProduct(
        StoreAgent                      agent,
        final StoreProduct              product,
        final StorePoints               points,
        final ArrayList<PaymentInvoice> invoices
        )
    {
        didReceiveInvoices(invoices, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)result;

                mProductToPurchase = null;
                mPricingProduct = null;
                mPurchasingProduct = false;

                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                            for (StoreObserver observer : observers) {
                                observer.storeDidPurchaseProduct(MainStore.this, product, points, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidPurchaseProductList(
        StoreAgent                      agent,
        final ArrayList<StoreProduct>   productList,
        final StorePoints               points,
        final ArrayList<PaymentInvoice> invoices
        )
    {
        didReceiveInvoices(invoices, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)result;

                mPurchasingProduct = false;

                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                            for (StoreObserver observer : observers) {
                                observer.storeDidPurchaseProductList(MainStore.this, productList, points, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The receive callbacks below store the object in the cache with flag true before notifying,
     * so later lookups find it.
     */
    @Override
    public void storeAgentDidReceiveAdForIdentifier(
        StoreAgent    agent,
        final StoreAd ad,
        final String  identifier
        )
    {
        mCache.cacheAd(ad, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveAdForIdentifier(MainStore.this, ad, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(
        StoreAgent      agent,
        final StoreApp  app,
        final String    identifier
        )
    {
        mCache.cacheApp(app, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveAppForIdentifier(MainStore.this, app, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(
        StoreAgent                 agent,
        final ArrayList<StoreApp>  appList,
        final ArrayList<String>    identifiers
        )
    {
        for (StoreApp app : appList) {
            mCache.cacheApp(app, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveAppListForIdentifiers(MainStore.this, appList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveCurrentDate(
        StoreAgent      agent,
        final Date      currentDate
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveCurrentDate(MainStore.this, currentDate);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(
        StoreAgent        agent,
        final StoreEvent  event,
        final String      identifier
        )
    {
        mCache.cacheEvent(event, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveEventForIdentifier(MainStore.this, event, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(
        StoreAgent      agent,
        final StoreItem item,
        final String    identifier
        )
    {
        mCache.cacheItem(item, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveItemForIdentifier(MainStore.this, item, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(
        StoreAgent                 agent,
        final ArrayList<StoreItem> itemList,
        final ArrayList<String>    identifiers
        )
    {
        for (StoreItem item : itemList) {
            mCache.cacheItem(item, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveItemListForIdentifiers(MainStore.this, itemList, identifiers);
                    }
                }
            }
        });
    }

    /**
     * Replaces a known product's item list with the received items' identifiers, in received
     * order, and caches both the items and the product. For an unknown product nothing is cached,
     * but observers are still told.
     */
    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(
        StoreAgent                 agent,
        final ArrayList<StoreItem> itemList,
        final String               productIdentifier
        )
    {
        StoreProduct product = getProductForIdentifier(productIdentifier);

        if (product != null) {

            ArrayList<String> identifiers = new ArrayList<>();

            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }

            // The product's item list now follows the agent's answer.
            product.setItems(identifiers);
            mCache.cacheProduct(product, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveItemListForProductIdentifier(MainStore.this, itemList, productIdentifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(
        StoreAgent              agent,
        final StoreMembership   membership,
        final String            identifier
        )
    {
        mCache.cacheMembership(membership, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveMembershipForIdentifier(MainStore.this, membership, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(
        StoreAgent                        agent,
        final ArrayList<StoreMembership>  membershipList,
        final ArrayList<String>           identifiers
        )
    {
        for (StoreMembership membership : membershipList) {
            mCache.cacheMembership(membership, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveMembershipListForIdentifiers(MainStore.this, membershipList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(
        StoreAgent                  agent,
        final StoreNotification     notification,
        final String                identifier
        )
    {
        mCache.cacheNotification(notification, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveNotificationForIdentifier(MainStore.this, notification, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(
        StoreAgent              agent,
        final StorePoints       points,
        final String            identifier
        )
    {
        mCache.cachePoints(points, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePointsForIdentifier(MainStore.this, points, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(
        StoreAgent                    agent,
        final ArrayList<StorePoints>  pointsList,
        final ArrayList<String>       identifiers
        )
    {
        for (StorePoints points : pointsList) {
            mCache.cachePoints(points, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePointsListForIdentifiers(MainStore.this, pointsList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfCatalog(
        StoreAgent           agent,
        final StoreCatalog   catalog,
        final long           progress
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePortionOfCatalog(MainStore.this, catalog, progress);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfFile(
        StoreAgent         agent,
        final StoreFile    file,
        final long         progress
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePortionOfFile(MainStore.this, file, progress);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceivePortionOfItem(
        StoreAgent              agent,
        final StoreItem         item,
        final long              progress
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceivePortionOfItem(MainStore.this, item, progress);
                    }
                }
            }
        });
    }

    /**
     * Observers get the cached instance into which the received product was merged.
     */
    @Override
    public void storeAgentDidReceiveProductForIdentifier(
        StoreAgent          agent,
        final StoreProduct  product,
        final String        identifier
        )
    {
        final StoreProduct cachedProduct = updateCachedProduct(product);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveProductForIdentifier(MainStore.this, cachedProduct, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(
        StoreAgent                      agent,
        final ArrayList<StoreProduct>   productList,
        final ArrayList<String>         identifiers
        )
    {
        final ArrayList<StoreProduct> cachedProductList = updateCachedProductList(productList);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveProductListForIdentifiers(MainStore.this, cachedProductList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveRewardForAd(
        StoreAgent                      agent,
        final StoreAd                   ad,
        final ArrayList<PaymentInvoice> invoices
        )
    {
        didReceiveInvoices(invoices, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)result;

                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                            for (StoreObserver observer : observers) {
                                observer.storeDidReceiveRewardForAd(MainStore.this, ad, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(
        StoreAgent            agent,
        final StoreSeries     series,
        final String          identifier
        )
    {
        mCache.cacheSeries(series, true);

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveSeriesForIdentifier(MainStore.this, series, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(
        StoreAgent                      agent,
        final ArrayList<StoreSeries>    seriesList,
        final ArrayList<String>         identifiers
        )
    {
        for (StoreSeries series : seriesList) {
            mCache.cacheSeries(series, true);
        }

        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidReceiveSeriesListForIdentifiers(MainStore.this, seriesList, identifiers);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidRegisterCoupon(
        StoreAgent                      agent,
        final StoreCoupon               coupon,
        final ArrayList<PaymentInvoice> invoices
        )
    {
        didReceiveInvoices(invoices, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)result;

                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                            for (StoreObserver observer : observers) {
                                observer.storeDidRegisterCoupon(MainStore.this, coupon, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidRegisterDeviceToken(
        StoreAgent              agent,
        final String            deviceToken
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidRegisterDeviceToken(MainStore.this, deviceToken);
                    }
                }
            }
        });
    }

    /**
     * Restored invoices go through processProductInvoices; the restoring flag is cleared before
     * observers are told.
     */
    @Override
    public void storeAgentDidRestorePurchases(
        StoreAgent                      agent,
        final ArrayList<ProductInvoice> invoices
        )
    {
        processProductInvoices(invoices, new RunBlock()
        {
            @Override
            public void run(Object result)
            {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)result;

                mRestoringPurchases = false;

                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mObservers) {
                            ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                            for (StoreObserver observer : observers) {
                                observer.storeDidRestorePurchases(MainStore.this, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void storeAgentDidSubmitDataToURL(
        StoreAgent                      agent,
        final HashMap<String, Object>   data,
        final Uri                       url,
        final HashMap<String, Object>   result
        )
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for (StoreObserver observer : observers) {
                        observer.storeDidSubmitDataToURL(MainStore.this, data, url, result);
                    }
                }
            }
        });
    }

    /**
     * An event with a token exchanges the token, and storeAgentDidExchangeToken records the event
     * later. An event without a token is recorded now and reported with no invoices.
     */
    @Override
    public void storeAgentDidSubmitEvent(
        StoreAgent          agent,
        final StoreEvent    event,
        final StoreToken    token
        )
    {
        if (token != null) {

            // The exchange's result arrives in storeAgentDidExchangeToken or in its failure
            // callback.
            mAgent.exchangeToken(token);

        } else {

            synchronized (mEventRecords) {
                mEventRecords.put(event.getIdentifier(), event);
                saveEventRecords();
            }

            BaseKit.performBlockOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (mObservers) {
                        ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                        for (StoreObserver observer : observers) {
                            observer.storeDidSubmitEvent(MainStore.this, event, new ArrayList<PaymentInvoice>());
                        }
                    }
                }
            });
        }
    }

    // endregion

    // region delegate: StoreAgent

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, final String token) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUnregisterDeviceToken(MainStore.this, token);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, final StoreCatalog catalog, final String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUpdateBannerOfName(MainStore.this, catalog, name);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, final StoreCatalog catalog, final String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUpdateCollectionOfName(MainStore.this, catalog, name);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUpdatePanesOfName(StoreAgent agent, final StoreCatalog catalog, final String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUpdatePanesOfName(MainStore.this, catalog, name);
                    }
                }
            }
        });
    }

    /**
     * The products leave mUpdatingProducts, so later changes can queue them again.
     */
    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, final HashMap<String, StoreProduct> products) {
        synchronized (mProductsToUpdate) {
            NSDictionary.removeObjectsForKeys(mUpdatingProducts, products.keySet());
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUpdateProductsForPayment(MainStore.this, products);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, final StoreCatalog catalog, final String name) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeDidUpdateShowcaseOfName(MainStore.this, catalog, name);
                    }
                }
            }
        });
    }

    /**
     * Sets the flag that a failed download reads to decide on a retry; a finished download clears
     * it.
     */
    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, final StoreCatalog catalog, final long fileSize) {
        catalog.setNeedsToUpdate(true);
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeWillUpdateCatalog(MainStore.this, catalog, fileSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, final StoreFile file, final long fileSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeWillStartDownloadFile(MainStore.this, file, fileSize);
                    }
                }
            }
        });
    }

    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, final StoreItem item, final long fileSize) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    ArrayList<StoreObserver> observers = new ArrayList<>(mObservers);
                    for(StoreObserver observer: observers) {
                        observer.storeWillStartDownloadItem(MainStore.this, item, fileSize);
                    }
                }
            }
        });
    }

    // endregion

    // region public

    public void submitDataToURL(HashMap<String, Object> post, Uri url) {
        mAgent.submitDataToURL(post, url);
    }

    public void submitEvent(StoreEvent event) {
        mAgent.submitEvent(event);
    }

    /**
     * Qualifies the identifier and unloads the catalog's data, or has the main store do that for
     * an identified store, then removes the entry from this store's map.
     */
    public void unloadCatalogForIdentifier(String identifier) {
        synchronized (this) {
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
            }

            // The main store unloads the data in its own call with the already qualified
            // identifier.
            if (mIdentifier != null) {
                MainStore mainStore = MainStore.getMainStore();
                mainStore.unloadCatalogForIdentifier(identifier);
                MainStore.releaseMainStore(mainStore);
            } else {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null) {
                    catalog.unloadData();
                }
            }

            // Removed here in both cases.
            mCatalogs.remove(identifier);
        }
    }

    /**
     * Unloads all catalogs, through the main store for an identified store, then empties the map.
     */
    public void unloadCatalogs() {
        synchronized (this) {
            if (mIdentifier != null) {
                MainStore mainStore = MainStore.getMainStore();
                for (StoreCatalog catalog : mCatalogs.values()) {
                    mainStore.unloadCatalogForIdentifier(catalog.getIdentifier());
                }
                MainStore.releaseMainStore(mainStore);
            } else {
                for (StoreCatalog catalog : mCatalogs.values()) {
                    catalog.unloadData();
                }
            }

            mCatalogs.clear();
        }
    }

    public void unregisterDeviceToken(String token) {
        mAgent.unregisterDeviceToken(token);
    }

    public void updateBannerOfName(String identifier,
                                   String name,
                                   StoreCatalog catalog,
                                   RunBlock completion)
    {
        mAgent.updateBannerOfName(identifier, name, catalog, completion);
    }

    /**
     * Starts a download for each bundled catalog that is already loaded.
     */
    public void updateBundleCatalogs() {
        synchronized (this) {
            ArrayList<String> identifiers = getBundleCatalogIdentifiers();

            for (String identifier : identifiers) {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null) {
                    updateCatalog(catalog);
                }
            }
        }
    }

    /**
     * Does nothing while the catalog is locked by a download in progress.
     */
    public void updateCatalog(StoreCatalog catalog) {
        if(!catalog.isLocked()) {
            String path = getPathToDownloadForCatalog(catalog);
            // Locked before the download starts: its end unlocks it on the agent's thread, and a
            // quick answer (a 304) can come before downloadCatalog returns.
            catalog.lock();
            mAgent.downloadCatalog(catalog, path);
            // Stamped when the download is requested, not when it ends.
            catalog.setLastUpdatedDate(new Date());
        }
    }

    public void updateCollectionOfName(String identifier,
                                       String snippet,
                                       NSRange range,
                                       CatalogSortRule sortOrder,
                                       StoreCatalog catalog,
                                       RunBlock completion)
    {
        mAgent.updateCollectionOfName(identifier, snippet, range, sortOrder, catalog, completion);
    }

    public void updatePanesOfName(String identifier,
                                  String snippet,
                                  StoreCatalog catalog,
                                  RunBlock completion)
    {
        mAgent.updatePanesOfName(identifier, snippet, catalog, completion);
    }

    /**
     * Queues a product for the next batched payment update, ignoring products already queued or in
     * flight. The first product queued schedules, through the main thread, a 200 ms delay followed
     * by one queued operation that runs updateDeferredProducts. Example: queuing P1 starts the
     * delay, P2 queued during it only joins, and one update for both follows.
     */
    public void updateProductForPayment(StoreProduct product) {
        synchronized (mProductsToUpdate) {
            if (mProductsToUpdate.contains(product.getIdentifier())) {
                return;
            }

            if (mUpdatingProducts.get(product.getIdentifier()) != null) {
                return;
            }

            mProductsToUpdate.add(product.getIdentifier());
            // The first queued product schedules one delayed batch update for all queued products.
            if (mProductsToUpdate.size() == 1) {
                // The delay is scheduled from the main thread, and the update itself then moves to
                // the operation queue.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseKit.performBlockAfterDelay(200L, new Runnable() {
                            @Override
                            public void run() {
                                Runnable operation = new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDeferredProducts();
                                    }
                                };
                                mOperationQueue.addOperation(operation);
                            }
                        });
                    }
                });
            }
        }
    }

    public void updateShowcaseOfName(String identifier,
                                     String snippet,
                                     NSRange range,
                                     CatalogSortRule sortOrder,
                                     StoreCatalog catalog,
                                     RunBlock completion)
    {
        mAgent.updateShowcaseOfName(identifier, snippet, range, sortOrder, catalog, completion);
    }

    // endregion

    // region StoreObserver

    public interface StoreObserver {
        /**
         * Every call this class makes on an observer runs on the main thread through
         * performBlockOnMainThread, over a copy of the observer list.
         */
        void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices);
        void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice);
        void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier);
        void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier);
        void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name);
        void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error);
        void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error);
        void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error);
        void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int error);
        void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error);
        void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error);
        void storeDidFailToInquireAdultWithError(MainStore store, int error);
        void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToInquireMembershipsWithError(MainStore store, int error);
        void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToInquirePointsWithError(MainStore store, int error);
        void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int error);
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error);
        /**
         * product is the one given to purchaseProduct.
         */
        void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error);
        void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error);
        void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String name, int error);
        void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error);
        void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error);
        void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error);
        void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error);
        void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error);
        void storeDidFailToRestorePurchasesWithError(MainStore store, int error);
        void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> post, Uri url, int error);
        void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error);
        void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error);
        void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error);
        /**
         * Called after the catalog is unlocked; a retry may follow 100 ms later.
         */
        void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error);
        void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error);
        void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error);
        void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error);
        void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int error);
        void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path);
        void storeDidFinishDownloadItem(MainStore store, StoreItem item);
        void storeDidInquireAdult(MainStore store, boolean adult);
        void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice);
        void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices);
        /**
         * invoices are all those the agent sent, including any whose points were not returned and
         * so were left out of the saved list.
         */
        void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices);
        void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice);
        /**
         * invoice is the one given to processInvoice; invoices are those delivered for it.
         */
        void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices);
        void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices);
        void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints cost, ArrayList<PaymentInvoice> invoices);
        void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints cost, ArrayList<PaymentInvoice> invoices);
        void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier);
        void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier);
        void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers);
        void storeDidReceiveCurrentDate(MainStore store, Date date);
        void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier);
        void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier);
        void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers);
        void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier);
        void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier);
        void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers);
        void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier);
        void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier);
        void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers);
        /**
         * The long argument carries the progress the agent reported, under the name fileSize; the
         * two methods below do the same.
         */
        void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long fileSize);
        void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long fileSize);
        void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long fileSize);
        void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier);
        void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> product, ArrayList<String> identifiers);
        void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier);
        void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> series, ArrayList<String> identifiers);
        void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
        void storeDidRegisterDeviceToken(MainStore store, String token);
        /**
         * invoices are those delivered by processProductInvoices for the restored purchases.
         */
        void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices);
        void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> post, Uri url, HashMap<String, Object> reply);
        /**
         * invoices is empty when the event was submitted without a token.
         */
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices);
        void storeDidUnregisterDeviceToken(MainStore store, String token);
        void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name);
        /**
         * Called after the catalog's update flag is cleared and the catalog is unlocked.
         */
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name);
        void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name);
        /**
         * products is the map that was sent to the agent; its keys have already left
         * mUpdatingProducts.
         */
        void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products);
        void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name);
        /**
         * For single-identifier queries, the will-query callbacks fire on every call that misses
         * the cache, including callers that only join a pending request.
         */
        void storeWillQueryAdForIdentifier(MainStore store, String Identifier);
        void storeWillQueryAppForIdentifier(MainStore store, String Identifier);
        void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillQueryEventForIdentifier(MainStore store, String identifier);
        void storeWillQueryItemForIdentifier(MainStore store, String name);
        void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillQueryItemListForProductIdentifier(MainStore store, String name);
        void storeWillQueryMembershipForIdentifier(MainStore store, String identifier);
        void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillQueryNotificationForIdentifier(MainStore store, String identifier);
        void storeWillQueryPointsForIdentifier(MainStore store, String identifier);
        void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillQueryProductForIdentifier(MainStore store, String Identifier);
        void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillQuerySeriesForIdentifier(MainStore store, String identifier);
        void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers);
        void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize);
        void storeWillStartDownloadItem(MainStore store, StoreItem item, long fileSize);
        /**
         * Called after the catalog is marked as needing an update, with the size the agent
         * reported.
         */
        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize);
    }
}
