package net.jalsavo.papyrus.store;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Receives every StoreAgent callback, updates the cache and purchase state on the calling thread,
 * then posts the observer notification to the main thread. Each notification walks a copy of
 * mObservers taken under its lock, so an observer that adds or removes observers from inside a
 * callback changes the live list, not the one being walked.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    StoreAgent mAgent;

    /**
     * Guarded by its own monitor, which every notification holds while copying and calling the
     * observers.
     */
    ArrayList<StoreObserver> mObservers;

    /**
     * Keyed by event identifier, so a later event with the same identifier replaces the earlier
     * one. Guarded by its own monitor, and saving happens under the same lock.
     */
    private
    HashMap<String, StoreEvent> mEventRecords;

    /**
     * Cleared only after the restored invoices have been processed, not when the agent first
     * reports back.
     */
    private
    boolean mRestoringPurchases;

    /**
     * Cleared inside the invoice-processing callback of a purchase, so it stays set while invoices
     * are still being handled.
     */
    private
    boolean mPurchasingProduct;

    private
    StoreCache mCache;

    private
    PricingProduct mPricingProduct;

    private
    StoreProduct mProductToPurchase;

    private
    StoreDataHandler mDataHandlers;

    /**
     * Holds only points info that has a refill date, keyed by identifier, and is guarded by its
     * own monitor.
     */
    private
    HashMap<String, PointsInfo> mScheduledPoints;

    /**
     * Caches the points info, keeps it for scheduling if it has a refill date, runs and then drops
     * the handlers waiting on this identifier, and only then tells observers on the main thread.
     */
    @Override
    public void storeAgentDidInquirePointsForIdentifier(
        StoreAgent    agent,
        String        identifier,
        PointsInvoice invoice
        )
    {
        cachePointsInfo(invoice.getPointsInfo());

        // Info without a refill date is cached but not scheduled, and any entry already scheduled
        // for this identifier is left unchanged.
        if (invoice.getPointsInfo().getRefillDate() != null) {
            synchronized (mScheduledPoints) {
                mScheduledPoints.put(identifier, invoice.getPointsInfo());
            }
        }

        // These handlers run on the agent's calling thread, not the main thread, and before any
        // observer hears of the result.
        for (Iterator iterator = NSArray.safeArray(
            mDataHandlers.getPointsInfoHandlersForIdentifier(identifier)
        ).iterator(); iterator.hasNext();) {
            RunBlock block = (RunBlock)iterator.next();
            block.run(invoice.getPointsInfo());
        }

        // Cleared after running, so a later inquiry for the same identifier does not call these
        // handlers a second time.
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
     * The pending product, pricing product and purchasing flag are cleared only once
     * didReceiveInvoices hands back its result. Observers receive that result rather than the
     * invoices the agent passed in.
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

                // All three are reset before the post, so an observer that checks them from the
                // notification already sees the purchase as finished.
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

    /**
     * Unlike a single-product purchase, only the purchasing flag is cleared here.
     * mProductToPurchase and mPricingProduct keep their values.
     */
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

    @Override
    public void storeAgentDidReceiveAdForIdentifier(
        StoreAgent    agent,
        final StoreAd ad,
        final String  identifier
        )
    {
        // Cached before the post, so an observer reading the cache on the main thread already
        // finds this ad. The other receive callbacks that cache use the same order.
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
        // An empty list caches nothing, but observers are still notified.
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

    /**
     * The date is only forwarded. Nothing is cached or stored.
     */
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
     * Ties the received items to their product, but only when that product is already cached.
     */
    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(
        StoreAgent                 agent,
        final ArrayList<StoreItem> itemList,
        final String               productIdentifier
        )
    {
        StoreProduct product = getProductForIdentifier(productIdentifier);

        // If the product is not cached, neither the items nor the product are cached, yet
        // observers are still told about the list.
        if (product != null) {

            ArrayList<String> identifiers = new ArrayList<>();

            for (StoreItem item : itemList) {
                mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }

            // Replaces the product's item identifiers with those of this list, in list order. The
            // product is then re-cached so the cache holds the updated copy.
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

    /**
     * Progress is only forwarded. Nothing is cached for partial catalog, file or item data.
     */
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

    @Override
    public void storeAgentDidReceiveProductForIdentifier(
        StoreAgent          agent,
        final StoreProduct  product,
        final String        identifier
        )
    {
        // Observers receive what updateCachedProduct returns, not the product argument itself.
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
        // Observers receive the list returned by updateCachedProductList, not the list the agent
        // delivered.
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

    /**
     * Observers receive the invoices returned by didReceiveInvoices, not the ones the agent passed
     * in. Coupon registration follows the same rule.
     */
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

    /**
     * The token is only forwarded to observers and is not kept here.
     */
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
     * Restored invoices go through processProductInvoices rather than didReceiveInvoices. The
     * restoring flag is cleared before the post, so observers already see it as false.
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
                final ArrayList<ProductInvoice> newInvoices = (ArrayList<ProductInvoice>)result;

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
     * When a token comes back, it is exchanged and the event is neither recorded nor reported to
     * observers. Only a submission without a token is recorded and reported.
     */
    @Override
    public void storeAgentDidSubmitEvent(
        StoreAgent          agent,
        final StoreEvent    event,
        final StoreToken    token
        )
    {
        if (token != null) {

            mAgent.exchangeToken(token);

        } else {

            // Adding and saving happen under one lock, so no other thread can change the records
            // between the put and the save.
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
                            // This path always hands observers an empty invoice list.
                            observer.storeDidSubmitEvent(MainStore.this, event, new ArrayList<PaymentInvoice>());
                        }
                    }
                }
            });
        }
    }

}
