package net.jalsavo.papyrus.store;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Forwards requests to its StoreAgent and passes the agent's callbacks on to every registered
 * StoreObserver on the main thread. Catalog and product bookkeeping is kept here, not in the
 * agent.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    // region transient props

    private String mIdentifier;
    /**
     * Loaded catalogs keyed by identifier. Reads and writes happen under synchronized (this).
     */
    private HashMap<String, StoreCatalog> mCatalogs;
    /**
     * Product identifiers waiting for the next batch update. This list is also the lock for
     * mUpdatingProducts, so both collections must only be touched while holding it.
     */
    private ArrayList<String> mProductsToUpdate;
    /**
     * Products whose batch update is in flight, keyed by product identifier. Entries leave only
     * when the agent reports the update for that key.
     */
    private HashMap<String, StoreProduct> mUpdatingProducts;

    /**
     * Requests are passed straight through to the agent, and results come back through the
     * StoreAgent.Delegate methods below.
     */
    StoreAgent mAgent;
    /**
     * Runs the deferred batch product update off the main thread.
     */
    private NSOperationQueue mOperationQueue;
    /**
     * Guarded by its own monitor. Notifications always iterate over a copy.
     */
    ArrayList<StoreObserver> mObservers;

    // endregion

    // region delegate: StoreAgent

    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, final String token) {
        // Agent callbacks may arrive on any thread, so observers are notified on the main thread.
        // Every delegate method below follows this same pattern.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObservers) {
                    // The copy lets an observer add or remove observers from inside its callback
                    // without breaking the loop. The lock is reentrant, so that works from the
                    // same thread.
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

    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, final HashMap<String, StoreProduct> products) {
        // mProductsToUpdate is the shared lock for both product collections, even though only
        // mUpdatingProducts changes here.
        synchronized (mProductsToUpdate) {
            // Clearing the in-flight entries on the calling thread, before observers run, lets
            // these products be requested again right away. Without this, updateProductForPayment
            // would keep ignoring them. Keys that aren't in flight are simply not found.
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

    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, final StoreCatalog catalog, final long fileSize) {
        // Flagged synchronously, before the main-thread notification, so the catalog already
        // reports needing an update when observers see storeWillUpdateCatalog.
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

    public void unloadCatalogForIdentifier(String identifier) {
        synchronized (this) {
            // An identifier with no app ID is treated as local to this store and qualified with
            // mIdentifier, so it matches the key used in mCatalogs.
            if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null) {
                identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
            }

            // A store with its own identifier doesn't unload catalog data itself. It asks the
            // store from getMainStore to do it.
            if (mIdentifier != null) {
                // Every getMainStore here is paired with releaseMainStore. Dropping either side
                // would unbalance the shared instance.
                MainStore mainStore = MainStore.getMainStore();
                mainStore.unloadCatalogForIdentifier(identifier);
                MainStore.releaseMainStore(mainStore);
            } else {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null) {
                    catalog.unloadData();
                }
            }

            // The entry is dropped on both paths, so a later lookup reloads the catalog instead of
            // reusing unloaded data.
            mCatalogs.remove(identifier);
        }
    }

    public void unloadCatalogs() {
        synchronized (this) {
            // Same split as unloadCatalogForIdentifier, but one main-store reference is held for
            // the whole loop.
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

            // Cleared only after the loop, since the loop iterates mCatalogs.values().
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

    public void updateBundleCatalogs() {
        synchronized (this) {
            // Only bundle catalogs that are already loaded get updated. Identifiers missing from
            // mCatalogs are skipped.
            ArrayList<String> identifiers = getBundleCatalogIdentifiers();

            for (String identifier : identifiers) {
                StoreCatalog catalog = mCatalogs.get(identifier);
                if (catalog != null) {
                    updateCatalog(catalog);
                }
            }
        }
    }

    public void updateCatalog(StoreCatalog catalog) {
        // A locked catalog already has a download under way, and a repeat call is dropped without
        // notice. This method doesn't unlock; the catalog stays locked until something else
        // unlocks it.
        if(!catalog.isLocked()) {
            String path = getPathToDownloadForCatalog(catalog);
            mAgent.downloadCatalog(catalog, path);
            // The date records when the download was started, not when it finished.
            catalog.setLastUpdatedDate(new Date());
            catalog.lock();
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
     * Queues a product for a batched price/payment refresh. Duplicate requests for an identifier
     * that is queued or in flight are ignored.
     */
    public void updateProductForPayment(StoreProduct product) {
        synchronized (mProductsToUpdate) {
            // Products are deduplicated by identifier, not by object, so two StoreProduct
            // instances with the same identifier count as one request.
            if (mProductsToUpdate.contains(product.getIdentifier())) {
                return;
            }

            // Still waiting on an earlier batch. storeAgentDidUpdateProductsForPayment removes it
            // once the agent answers.
            if (mUpdatingProducts.get(product.getIdentifier()) != null) {
                return;
            }

            // The size() == 1 check below relies on this list being emptied when a batch runs. If
            // it is never emptied, no later batch is ever scheduled.
            mProductsToUpdate.add(product.getIdentifier());
            // The first queued product schedules one delayed batch update for all queued products.
            if (mProductsToUpdate.size() == 1) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requests that arrive within the 200 ms window join the same batch. For
                        // example, products queued at 0, 50 and 150 ms give one
                        // updateDeferredProducts run at about 200 ms covering all three, and only
                        // the first request schedules anything.
                        BaseKit.performBlockAfterDelay(200L, new Runnable() {
                            @Override
                            public void run() {
                                Runnable operation = new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDeferredProducts();
                                    }
                                };
                                // The batch itself runs on mOperationQueue, so the main thread
                                // only starts the timer.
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
         * Callbacks from MainStore's delegate methods are delivered on the main thread. Failures
         * carry an int error code and success carries the result. There are no default methods, so
         * every implementer must supply all of them.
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
        /**
         * Both purchase failure callbacks pass along the points that were offered for the
         * purchase.
         */
        void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, int error);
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
        /**
         * The second argument is the product identifier, despite being named name.
         */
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
        void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices);
        void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice);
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
         * The "portion" callbacks report download progress. fileSize there is whatever the agent
         * passes for the received portion.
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
        void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices);
        void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> post, Uri url, HashMap<String, Object> reply);
        void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices);
        void storeDidUnregisterDeviceToken(MainStore store, String token);
        void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name);
        void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog);
        void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name);
        void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name);
        /**
         * The map is the one handed over by the agent, keyed by product identifier. Its keys have
         * already been removed from the in-flight set when this is called.
         */
        void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products);
        void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name);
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
         * Sent after the catalog has been flagged setNeedsToUpdate(true). fileSize is the size the
         * agent reported before the download began.
         */
        void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long fileSize);
    }

    // endregion
}
