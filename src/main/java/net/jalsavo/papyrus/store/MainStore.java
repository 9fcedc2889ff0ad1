package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    private static DispatchOnce sMainStoresOnce = new DispatchOnce();
    private static HashMap<String, MainStore> sMainStores = null;

    private String mBasePath;
    private String mStoragePath;
    private String mIdentifier;
    private HashMap<String, StoreCatalog> mCatalogs;
    private AppSettings mAppSettings;

    ArrayList<StoreObserver> mObservers;
    StoreAgent mAgent;
    private StoreCache mCache;
    private StoreDataHandler mDataHandlers;
    private NSOperationQueue mOperationQueue;

    private ArrayList<String> mProductsToQuery;
    private ArrayList<String> mSeriesToQuery;
    private ArrayList<String> mItemsToQuery;
    private ArrayList<String> mProductsToUpdate;
    private HashMap<String, StoreProduct> mUpdatingProducts;

    private PricingProduct mPricingProduct;
    private StoreProduct mProductToPurchase;
    private boolean mPurchasingProduct;

    HashMap<String, PurchaseInfo> mPurchaseList;
    ArrayList<ProductInvoice> mProcessingPurchases;
    private boolean mRestoringPurchases;
    private boolean mInquiringMemberships;
    private HashMap<String, SubscriptionInfo> mSubscriptionList;
    private HashMap<String, SubscriptionInfo> mSubscriptionCache;
    private HashMap<String, PointsInfo> mPointsList;
    private HashMap<String, PointsInfo> mPointsCache;
    private HashMap<String, PointsInfo> mScheduledPoints;
    private ArrayList<PointsUsage> mDeferredPoints;
    private boolean mInquiringPoints;
    private Timer mPointsTimer;
    private HashMap<String, StoreEvent> mEventRecords;
    private HashMap<String, ArrayList<String>> mEventTickets;
    private boolean mPasscodeVerified;
    private boolean mAdultVerified;

    private ArrayList<String> mDeviceList;
    private CloudSession mSession;

    public MainStore(String basePath, String storagePath, String identifier) {
        mBasePath = basePath;
        mStoragePath = storagePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mAppSettings = AppSettings.getMainSettingsForIdentifier(mIdentifier, mStoragePath);
        mObservers = new ArrayList<StoreObserver>();
        mAgent = new StoreAgent(getDefaultStore(), mIdentifier);
        mAgent.setDelegate(this);
        mCache = new StoreCache(mBasePath, getDefaultStore());
        mDataHandlers = new StoreDataHandler();
        mOperationQueue = new NSOperationQueue();

        mProductsToQuery = new ArrayList<String>();
        mSeriesToQuery = new ArrayList<String>();
        mItemsToQuery = new ArrayList<String>();
        mProductsToUpdate = new ArrayList<String>();
        mUpdatingProducts = new HashMap<String, StoreProduct>();

        if (mStoragePath != null) {
            loadDeviceList();
        }

        loadCatalogs();
        loadPurchaseList();
        loadProcessingPurchases();
        loadSubscriptionList();
        loadPointsList();
        loadEventRecords();
        loadEventTickets();
        loadAdultStatus();

        startPointsTimer();
    }

    private void cachePointsInfo(PointsInfo pi) {
        synchronized (mPointsList) {
            if (mPointsList.containsKey(pi.getIdentifier())) {
                mPointsList.put(pi.getIdentifier(), pi);
            } else {
                mPointsCache.put(pi.getIdentifier(), pi);
            }
        }
    }

    private void cacheSubscriptionInfo(SubscriptionInfo si) {
        synchronized (mSubscriptionList) {
            if (mSubscriptionList.containsKey(si.getIdentifier())) {
                mSubscriptionList.put(si.getIdentifier(), si);
            } else {
                mSubscriptionCache.put(si.getIdentifier(), si);
            }
        }
    }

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

    final void didReceiveInvoices(final ArrayList<PaymentInvoice> invoices, final RunBlock handler) {
        final ArrayList<PaymentInvoice> workingInvoices = new ArrayList<PaymentInvoice>(invoices);
        final ArrayList<PaymentInvoice> deliverInvoices = new ArrayList<PaymentInvoice>();

        for (PaymentInvoice inv: invoices) {
            if (inv instanceof ProductInvoice) {
                final ProductInvoice invoice = (ProductInvoice)inv;

                queryProductForIdentifier(invoice.getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object value) {
                        deliverInvoices.add(invoice);
                        workingInvoices.remove(invoice);

                        if (workingInvoices.size() == 0) {
                            handler.run(deliverInvoices);
                        }
                    }
                });
            } else if (inv instanceof MembershipInvoice) {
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

        if (workingInvoices.size() == 0) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    handler.run(deliverInvoices);
                }
            });
        }
    }

    private String discountRateForProduct(StoreProduct product) {
        float regular = ((product.getRegularPrice() != null) ? NSString.floatValue(product.getRegularPrice()) : 0.0f);
        float sale = ((product.getSalePrice() != null) ? NSString.floatValue(product.getSalePrice()) : 0.0f);
        float rate = ((regular > 0.0f && sale > 0.0f) ? ((regular - sale) / regular) : 0.0f);

        return String.valueOf(Math.round(rate * 100.0f));
    }

    private String getAdultSignature(String keySeed, String deviceType) {
        StringBuilder sb = new StringBuilder();
        sb.append("ADULT-");
        sb.append(keySeed);
        if (deviceType != null) {
            sb.append(deviceType);
        }
        return NSString.md5String(sb.toString());
    }

    private ArrayList<String> getBundleCatalogIdentifiers() {
        String bundlePath = getBundlePathForIdentifier(mIdentifier);
        // Without an identifier, bundled catalogs are read from the app assets.
        boolean useAssets = (mIdentifier == null);
        if (!useAssets && BKFileManager.directoryExistsAtPath(bundlePath) == false) {
            return new ArrayList<String>();
        }
        return getIdentifiersAtBundlePath(bundlePath, mIdentifier, useAssets);
    }

    private String getBundlePathForIdentifier(String identifier) {
        String bundlePath = "catalogs";
        if (identifier != null) {
            String basePath = BaseKit.getPathForLibraryDirectory();
            basePath = NSString.getStringByAppendingPathComponent(basePath, "Catalogs");
            bundlePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
        }
        return bundlePath;
    }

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

    private String getFingerprintForDeviceList(ArrayList<String> deviceList) {
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        for (String s: deviceList) {
            hash.updateString(s);
        }
        return NSData.base64String(hash.digest());
    }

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

    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> invoices) {
        HashMap<String, ProductInvoice> map = new HashMap<String, ProductInvoice>();
        for (ProductInvoice invoice: invoices) {
            map.put(invoice.getIdentifier(), invoice);
        }
        return new ArrayList<String>(map.keySet());
    }

    public static MainStore getMainStore() {
        return getMainStoreForIdentifier(null, null);
    }

    public static MainStore getMainStoreForIdentifier(String identitifer, String storagePath) {
        sMainStoresOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sMainStores = new HashMap<String, MainStore>();
            }
        });

        synchronized(sMainStores){
            String key = (identitifer != null) ? identitifer : "__MAIN__";
            MainStore store = sMainStores.get(key);
            if (store == null) {
                String basePath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Store");
                if (identitifer != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identitifer);
                }
                store = new MainStore(basePath, storagePath, identitifer);
                sMainStores.put(key, store);
            }
            store.lockRef();
            return store;
        }
    }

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

    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String basePath = BaseKit.getPathForCacheDirectory();
        basePath = NSString.getStringByAppendingPathComponent(basePath, "Downloads");
        return NSString.getStringByAppendingPathComponent(basePath, catalog.getIdentifier());
    }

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

    private SharedPreferences getUserDefaults() {
        if (mIdentifier != null) {
            return NSUserDefaults.getUserDefaultsWithSuiteName(this.mIdentifier);
        }
        return NSUserDefaults.getStandardUserDefaults();
    }

    private void handlePointsTimer() {
        if (BKNetwork.isNetworkReachable()) {
            processDeferredPoints();
            processScheduledPoints();
        }
    }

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

    private void loadDeviceList() {
        ArrayList<Object> deviceRecords;

        deviceRecords = NSArray.getArrayWithContentsOfFile(getPathForDeviceList());
        mDeviceList = new ArrayList<String>();
        for (Object obj : deviceRecords) {
            mDeviceList.add((String) obj);
        }
    }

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

        expectedSignature = getSignatureForEventRecords(events, deviceID, deviceType);
        if (expectedSignature.equals(signature) == false) return;
        for (String identifier : events) {
            event = getEventForIdentifier(identifier);
            if (event != null) {
                mEventRecords.put(identifier, event);
            }
        }
    }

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
}
