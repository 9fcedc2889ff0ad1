package net.jalsavo.papyrus.store;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Singleton store that keeps the catalogs, the product cache and the signed on-disk lists
 * (purchases, processing purchases, subscriptions, points). As the StoreAgent delegate it turns
 * agent results into local state.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

    private HashMap<String,StoreCatalog> mCatalogs;
    private StoreCache mCache;
    ArrayList<StoreObserver> mObservers;
    private ArrayList<String> mProductsToUpdate;
    StoreAgent mAgent;
    /**
     * Process list
     */
    ArrayList<ProductInvoice> mProcessingPurchases;
    /**
     * Purchase list
     */
    HashMap<String, PurchaseInfo> mPurchaseList; // identifier:PurchaseInfo

    private ArrayList<String> mDeviceList; // not signed.
    private HashMap<String, StoreEvent> mEventRecords; // signed.
    private HashMap<String, ArrayList<String>> mEventTickets;
    private HashMap<String, SubscriptionInfo> mSubscriptionCache;
    private HashMap<String, SubscriptionInfo> mSubscriptionList; // signed.
    private HashMap<String, PointsInfo> mPointsList; // signed.
    private HashMap<String, PointsInfo> mPointsCache;
    private ArrayList<PointsUsage> mDeferredPoints;
    private HashMap<String, PointsInfo> mScheduledPoints;
    private Timer mPointsTimer;
    private HashMap<String, StoreProduct> mUpdatingProducts;

    public static void releaseMainStore(MainStore mainStore) {
        mainStore.unlockRef();
    }

    /**
     * Rebuilds the points state from disk. All four collections are recreated first, so a missing
     * or mismatched signature leaves them empty rather than null or stale.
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

        // The signing key must match what the save methods use. Once this device is in the device
        // list, files are signed with the list fingerprint and no device type. Otherwise they use
        // this device's id and type.
        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        if ( mDeviceList != null && mDeviceList.contains(uid) ) {
            uid = getFingerprintForDeviceList(mDeviceList);
            based = null;
        }
        String comparativeSignature = getSignatureForPointsList(points, uid, based);
        if ( !comparativeSignature.equals(signature) ) {
            return ;
        }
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

            // Points already used on disk are queued for replay, so processDeferredPoints reports
            // them again through consumePoints.
            if ( pointsInfo.getAmountUsed() > 0 ) {
                PointsUsage deferredPoints = new PointsUsage(ident);
                deferredPoints.setAmount(pointsInfo.getAmountUsed());
                mDeferredPoints.add(deferredPoints);
            }
        }
    }

    /**
     * Loads purchases that were not finished. An unsigned or tampered file gives an empty list.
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
            // Entries written without a source are read back as "local".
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

            ProductInvoice productInvoice = new ProductInvoice(identifier, purchaseObj);
            mProcessingPurchases.add(productInvoice);
        }
    }

    /**
     * Same file layout and signature rule as the processing list, but keyed into a map by product
     * identifier. An identifier seen again replaces the earlier entry.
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
            // Product falls back to an empty string, while number stays null when absent.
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
     * Duplicates are ignored, so adding the same observer twice does not make it notified twice.
     */
    public void addObserver(StoreObserver observer) {
        synchronized (mObservers) {
            if (mObservers.contains(observer) == false) {
                mObservers.add(observer);
            }
        }
    }

    /**
     * An already cached product is updated in place to keep its identity for existing holders. The
     * return value is always the instance from the cache, not the argument.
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
     * Rules for each purchase whose product contains the item. Points-based purchases count only
     * when active is set and the product still has points available. Non-subscription purchases
     * with an expiry date count only when active is set and they have not expired. Every other
     * match counts at once. With active false, points-based and expiring purchases never count.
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

    public void clearAllCache() {
        synchronized (this) {
            for (StoreCatalog catalog : mCatalogs.values()) {
                catalog.clearCaches();
            }
            mCache.clearAllCache();
        }
    }

    /**
     * Merges the agent's pending purchases with the ones loaded from disk. The in-memory list is
     * emptied before processing starts.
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

    public void consumePoints(StorePoints points, final long amount) {
        mAgent.consumePoints(points, amount);
    }

    /**
     * Spreads amountToUse over the product's points in order, taking at most each entry's total.
     * Example: 150 to use, A total 100, B total 200: A gets 100 and B gets 50. Entries with a zero
     * total are skipped. The list is saved once after the loop.
     */
    public void consumePointsForProduct(StoreProduct product, long amountToUse) {
        synchronized (mPointsList) {
            for ( String pid : NSArray.safeArray(product.getPoints()) ) {
                PointsInfo pointsInfo = mPointsList.get(pid);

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
            savePointsList();
        }
    }

    public boolean containsDeviceInValidDeviceList(String uid) {
        return mDeviceList != null && mDeviceList.contains(uid);
    }

    /**
     * Writes a copy of the device list, not the live list.
     */
    private void saveDeviceList() {
        ArrayList<String> decodedUIDs = new ArrayList<String>();
        for ( String uid : mDeviceList ) {
            decodedUIDs.add(uid);
        }
        NSArray.writeToFile(decodedUIDs, getPathForDeviceList(), true);
    }

    private void saveEventRecords() {
        HashMap<String,Object> dict = new HashMap<String,Object>();
        ArrayList<String> events = new ArrayList<String>(mEventRecords.size());
        for ( String identifier : mEventRecords.keySet() ) {
            events.add(identifier);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        // If a device list exists and this device is missing, it is added and persisted before the
        // fingerprint is taken. A later load on this device then takes the fingerprint branch and
        // computes the same signature.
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

        // dict and events are local to this method and are cleared once written.
        events.clear();
        dict.clear();
    }

    /**
     * Tickets are written unsigned, as a copy of the map.
     */
    private void saveEventTickets() {
        HashMap<String,Object> dict = new HashMap<String,Object>(mEventTickets);
        NSDictionary.writeToFile(dict, getPathForEventTickets(), true);
    }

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
            if ( purchase.usesPoints() ) {
                purchaseInfo.put("usesPoints", true);
            }
            purchases.put(invoice.getIdentifier(), purchaseInfo);
        }

        String uid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String based = UIDevice.getCurrentDevice().getType();
        // Same device-list step as saveEventRecords. The fingerprint must be taken after this
        // device is added, or loadProcessingPurchases would compute a different signature.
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
        // Same device-list step as saveProcessingPurchases. The signing key must match what
        // loadPurchaseList recomputes.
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
     * Fires every 1000 ms on the main looper.
     */
    private void startPointsTimer() {
        mPointsTimer = TimerUtils.createScheduledTimer(1000L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message already queued can still arrive after stopPointsTimer, so a null timer
                // means the tick is ignored.
                if (mPointsTimer != null) {
                    handlePointsTimer();
                }
            }
        });
    }

    /**
     * Expects a running timer, because mPointsTimer is dereferenced without a check.
     */
    private void stopPointsTimer() {
        mPointsTimer.cancel();
        mPointsTimer = null;
    }

    /**
     * Queries the products for all invoices and calls handler with the payment invoices once every
     * invoice's product is known. Invoices whose product never resolves keep the handler from
     * being called from the query callback.
     */
    private void processProductInvoices(ArrayList<ProductInvoice> productInvoices, final RunBlock handler) {
        final ArrayList<ProductInvoice> invoices = productInvoices;
        ArrayList<String> identifiers = getIdentifiersForProductInvoices(productInvoices);
        // Copy of the input, so removing resolved invoices does not change the list being
        // iterated.
        final ArrayList<ProductInvoice> pending = new ArrayList<ProductInvoice>(productInvoices);
        final ArrayList<PaymentInvoice> result = new ArrayList<PaymentInvoice>();

        queryProductListForIdentifiers(identifiers, false, new RunBlock() {
            @Override
            public void run(Object o) {
                // Turn every invoice whose product is known into a payment invoice
                for ( ProductInvoice pi : invoices ) {
                    StoreProduct product = getProductForIdentifier(pi.getIdentifier());
                    if ( product != null ) {
                        pending.remove(pi);

                        PaymentInvoice invoice = new PaymentInvoice(product, pi.getPurchaseInfo(), false);
                        result.add(invoice);

                        if ( pending.size() == 0 ) {
                            handler.run(result);
                            break;
                        }
                    }
                }
            }
        });
        // Covers an empty invoice list, where the callback loop has nothing to resolve and never
        // calls handler.
        if ( pending.size() == 0 ) {
            handler.run(result);
        }
    }

    /**
     * Entries whose refill date has passed trigger a points inquiry and are dropped. The rest are
     * collected in enumerated and written back into mScheduledPoints.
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
            NSDictionary.setDictionary(mScheduledPoints, enumerated);
        }
    }

    /**
     * Replays every usage queued at load, then empties the queue so a second call sends nothing.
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
     * Identifiers without a known product are dropped, yet the whole to-update list is cleared.
     * The resolved products are marked as updating before they are handed to the agent.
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
}
