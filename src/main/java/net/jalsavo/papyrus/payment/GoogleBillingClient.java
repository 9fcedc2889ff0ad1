/*
 * Adapts the Play Billing client to listener callbacks for looking up products, launching
 * purchases, acknowledging or consuming them, and listing owned purchases split by
 * acknowledgement. Product and purchase queries fan out to one request per product type, "inapp"
 * and "subs", then fan back in to a single listener call. Purchase outcomes arrive in
 * onPurchasesUpdated, which matches them by product id to listeners that purchaseProduct
 * registered. Product lookups can be serialized through a FIFO queue in which each finished query
 * starts the next. Results of setup, purchases, acknowledge, consume, queryProducts and both
 * restore calls are posted to the main thread through BaseKit.
 */
package net.jalsavo.papyrus.payment;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIViewController;


/**
 * Wraps the billing client behind app-level listeners and serves as its PurchasesUpdatedListener,
 * so purchase updates arrive in onPurchasesUpdated. startSetupWithHandler must run before any other method, because it
 * creates the client, the query queue and the purchase listener map. Calling it again replaces all
 * three, dropping queued jobs and pending purchase listeners.
 */
public class GoogleBillingClient implements PurchasesUpdatedListener {
    public static final String TAG = "GoogleBillingClient";
    /**
     * Set inside the DispatchOnce block in getSharedInstance; stays null until that method first
     * runs.
     */
    private static GoogleBillingClient sSharedInstance = null;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    private BillingClient mBillingClient;
    /**
     * FIFO of scheduled product queries, and also the lock for queue handling; a job leaves it
     * only when its results arrive.
     */
    private ArrayList<QueryProductsJob> mQueryQueue;
    /**
     * The job whose query is in flight, or null when idle; scheduleToQueryProducts starts a job at
     * once only while this is null.
     */
    private QueryProductsJob mQueryJob;
    /**
     * Keyed by product id exactly as productDetails.getProductId() spells it; holds at most one
     * listener per id.
     */
    private HashMap<String, PurchaseProductFinishedListener> mPurchaseProductFinishedListeners;

    /**
     * Uses only the first id in purchase.getProducts(); an empty list throws
     * IndexOutOfBoundsException. Ids starting with lowercase "p_" are uppercased whole, so "p_gold" becomes "P_GOLD", the same
     * spelling queryProducts hands back for a caller who asked for "P_GOLD". "P_gold" is left as
     * is, since startsWith is case sensitive.
     */
    private String getIdentifierForPurchase(Purchase purchase) {
        String sku = (String) purchase.getProducts().get(0);

        if (sku.startsWith("p_") == true) {
            sku = sku.toUpperCase();
        }
        return sku;
    }

    /**
     * Builds params for a single product. The offer token comes from the first subscription offer
     * when there is one, otherwise from the one-time purchase offer. If neither yields a token,
     * build() throws a NullPointerException.
     */
    private BillingFlowParams.ProductDetailsParams getProductDetailsParams(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();

        builder.setProductDetails(productDetails);
        if (offers != null && offers.size() > 0) {
            // Products with subscription offers use the token of the first offer.
            builder.setOfferToken(offers.get(0).getOfferToken());
        }
        return builder.build();
    }

    /**
     * Pairs every identifier with the one given type, so queryProductDetailsAsync sends the full
     * identifier list once as "inapp" and once as "subs".
     */
    private ArrayList<QueryProductDetailsParams.Product> getQueryProductList(ArrayList<String> identifiers, String productType) {
        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>(identifiers.size());

        for (String identifier : identifiers) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(identifier)
                    .setProductType(productType)
                    .build());
        }
        return list;
    }

    /**
     * The token is read from "token", falling back to "purchaseToken". When both keys are absent,
     * the token is empty, which the billing client reports to the listener as DEVELOPER_ERROR.
     * The caller's listener always runs on the main thread.
     */
    public void acknowledgePurchase(final Purchase purchase, final AcknowledgePurchaseFinishedListener listener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onAcknowledgePurchaseFinished(billingResult, purchase);
                    }
                });
            }
        });
    }

    /**
     * Uses the same token lookup as acknowledgePurchase. The caller's listener always runs on the
     * main thread.
     */
    public void consumePurchase(final Purchase purchase, final ConsumePurchaseFinishedListener listener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(final BillingResult billingResult, String outToken) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onConsumePurchaseFinished(billingResult, purchase);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Same lock purchaseProduct registers under, so adding and completing listeners never
        // interleave.
        synchronized (mPurchaseProductFinishedListeners) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                     // Only the first id of a purchase that has a listener is used: for a purchase
                     // listing A and B with listeners for both, only A's fires and B's stays
                     // registered.
                     for (String purchasedProductIdentifier : purchase.getProducts()) {
                         String productIdentifier = purchasedProductIdentifier;
                         PurchaseProductFinishedListener listener = mPurchaseProductFinishedListeners.get(productIdentifier);
                         if (listener != null) {
                             listener.onPurchaseProductFinished(billingResult, purchase);
                             // Removal makes each registered listener fire at most once.
                             mPurchaseProductFinishedListeners.remove(productIdentifier);
                             break;
                         }
                     }
                }
            } else {
                // With no purchase list the result can't be tied to a product, so every pending
                // listener gets it with a null purchase and is dropped.
                Iterator<PurchaseProductFinishedListener> iterator = mPurchaseProductFinishedListeners.values().iterator();
                while (iterator.hasNext()) {
                    PurchaseProductFinishedListener listener = iterator.next();
                    if (listener != null) {
                        listener.onPurchaseProductFinished(billingResult, null);
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that map.remove would cause during values() iteration.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Launches the purchase flow for one product. A second purchase of the same id before the
     * first completes replaces the earlier listener, which then never fires. Failures are
     * reported by the billing client through onPurchasesUpdated. The registered listener stays in
     * the map until onPurchasesUpdated completes it.
     */
    public void purchaseProduct(final ProductDetails productDetails,
                                final PurchaseProductFinishedListener listener) {
        // Must be non-null once the flow gets as far as starting the purchase screen.
        Activity activity = UIViewController.getTopmostViewController();

        BillingFlowParams.ProductDetailsParams productDetailsParamsList = getProductDetailsParams(productDetails);
        // The flow takes a list, so the single params object is wrapped in a one-element list.
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsArray = NSArray.getArrayWithObjects(new BillingFlowParams.ProductDetailsParams[]{ productDetailsParamsList });

        // Construct the BillingFlowParams object.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsArray)
                .build();

        // Registered before launchBillingFlow, so an update that arrives as soon as the flow
        // starts already finds its listener.
        synchronized (mPurchaseProductFinishedListeners) {
            // Stores a wrapper rather than the caller's listener, so onPurchasesUpdated can run it
            // under the map lock while the caller's code runs later on the main thread.
            mPurchaseProductFinishedListeners.put(productDetails.getProductId(), new PurchaseProductFinishedListener() {
                public void onPurchaseProductFinished(final BillingResult billingResult, final Purchase purchase) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            listener.onPurchaseProductFinished(billingResult, purchase);
                        }
                    });
                }
            });
        }

        mBillingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Calls listener once, after both type queries answer, on the thread of the later answer. The
     * merged list holds details from each type that succeeded; if either failed, the first
     * recorded error is passed with what the other returned, so inapp OK with 2 products and subs
     * failing gives the subs error plus those 2. With no errors the later OK result is passed
     * through.
     */
    public void queryProductDetailsAsync(ArrayList<String> identifiers,
                                         final ProductDetailsResponseListener listener) {
        // Raw lists holding ProductDetails and BillingResult objects respectively.
        final ArrayList productDetailsList = new ArrayList();
        final ArrayList errorResults = new ArrayList();
        // Product types still awaiting an answer; it is also the lock guarding all three lists,
        // and the listener fires when it empties.
        final ArrayList productTypes = new ArrayList() {{
            add("inapp");
            add("subs");
        }};
        
        // Iterates a copy because the callbacks remove entries from productTypes, and they can run
        // synchronously inside this loop when the client answers at once. Iterating productTypes
        // itself would then throw ConcurrentModificationException.
        for (final String productType : new ArrayList<String>(productTypes)) {
            // Product list for this product type; build() rejects an empty list.
            ArrayList<QueryProductDetailsParams.Product> productList = getQueryProductList(identifiers, productType);
            QueryProductDetailsParams request = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsResults) {
                    // Serializes the two callbacks, which may arrive on different threads, so
                    // exactly one of them sees the list become empty.
                    synchronized (productTypes) {
                        // Response code 0 is OK.
                        if (billingResult.getResponseCode() == 0) {
                            productDetailsList.addAll(productDetailsResults);
                        } else {
                            // Only the result is kept for a failed type; its details list is
                            // ignored.
                            errorResults.add(billingResult);
                        }
                        productTypes.remove(productType);
                        if (productTypes.size() == 0) {
                            // Send callback result.
                            if (errorResults.size() == 0) {
                                listener.onProductDetailsResponse(billingResult, productDetailsList);
                            } else {
                                // Errors are stored in arrival order, so this is the failed type
                                // that answered first.
                                BillingResult firstErrorResult = (BillingResult) errorResults.get(0);
                                listener.onProductDetailsResponse(firstErrorResult, productDetailsList);
                            }
                        }
                    }
                }
            };

            mBillingClient.queryProductDetailsAsync(request, productDetailsResponseListener);
        }
    }

    /**
     * Same fan-out and fan-in as queryProductDetailsAsync, applied to owned purchases of each
     * type; listener runs on the thread of the later answer, with the first error if any type
     * failed.
     */
    public void queryPurchasesAsync(final PurchasesResponseListener listener) {
        final ArrayList purchaseList = new ArrayList();
        final ArrayList errorResults = new ArrayList();
        final ArrayList productTypes = new ArrayList() {{
            add("inapp");
            add("subs");
        }};

        // A copy is iterated for the same reason as in queryProductDetailsAsync.
        for (final String productType : new ArrayList<String>(productTypes)) {
            // Process the result.
            PurchasesResponseListener purchaseResponseListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    synchronized (productTypes) {
                        if (billingResult.getResponseCode() == 0) {
                            purchaseList.addAll(purchases);
                        } else {
                            errorResults.add(billingResult);
                        }
                        productTypes.remove(productType);
                        if (productTypes.size() == 0) {
                            // Send callback result.
                            if (errorResults.size() == 0) {
                                listener.onQueryPurchasesResponse(billingResult, purchaseList);
                            } else {
                                BillingResult firstErrorResult = (BillingResult) errorResults.get(0);
                                listener.onQueryPurchasesResponse(firstErrorResult, purchaseList);
                            }
                        }
                    }
                }
            };

            // The params carry only a type, so each request asks for all owned purchases of that
            // type.
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                    purchaseResponseListener);
        }
    }

    public interface StartSetupFinishedListener {
        void onStartSetupFinished(BillingResult billingResult);
    }

    /**
     * Creates a new client on each call, then connects it. listener runs on the main thread, once
     * the client reports the setup result.
     */
    public void startSetupWithHandler(StartSetupFinishedListener listener) {
        Application application = BaseKit.getApplication();
        // Throwing here happens before any field is replaced, so an earlier client, queue and
        // listener map stay in place.
        if (application == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        // setListener(this) routes every purchase update from this client into onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        mQueryQueue = new ArrayList<>();
        mPurchaseProductFinishedListeners = new HashMap<>();

        mBillingClient.startConnection(new BillingClientStateListener() {
            // Only logs; nothing here reconnects, so a new connection requires calling
            // startSetupWithHandler again.
            @Override
            public void onBillingServiceDisconnected() {
                // The connection has been lost.
                Log.w(GoogleBillingClient.TAG, "The connection has been lost");
            }

            @Override
            public void onBillingSetupFinished(final BillingResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Private, so getSharedInstance is the only source of instances; it does not run setup.
     */
    private GoogleBillingClient() {}

    public static GoogleBillingClient getSharedInstance()
	{
		// Creation happens inside the DispatchOnce block rather than by a plain null check.
		sSharedInstanceOnce.dispatchOnce(new RunBlock() {
			public void run(Object arg) {
				sSharedInstance = new GoogleBillingClient();
			}
		});
		return sSharedInstance;
	}

    /**
     * Inner class, so each job holds a reference to its client; the private constructor leaves
     * scheduleToQueryProducts as the only creator.
     */
    public class QueryProductsJob {
        public ArrayList<String> identifiers;
        public QueryProductsFinishedListener listener;

        private QueryProductsJob() {}
    };

    /**
     * productDetails is keyed by the caller's spelling of each id and is empty when the query
     * failed.
     */
    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(BillingResult billingResult, HashMap<String,ProductDetails> productDetails);
    }

    /**
     * Lowercases ids before querying and keys results by the caller's spelling, so asking for
     * "P_GOLD" queries "p_gold" and details with id "p_gold" come back keyed "P_GOLD". A non-OK
     * result yields an empty map. After posting the listener it finishes the current queued job
     * and starts the next one.
     */
    public void queryProducts(ArrayList<String> identifiers, final QueryProductsFinishedListener listener)
	{
        final HashMap<String,String> identifierMap = new HashMap<String,String>();
        for (String identifier : identifiers) {
            String lowerCaseIdentifier = identifier.toLowerCase();
            // Ids differing only in case share one key, so the spelling listed last is the one
            // reported.
            identifierMap.put(lowerCaseIdentifier, identifier);
        }

        ArrayList<String> extendedIdentifiers = new ArrayList<String>(identifierMap.keySet());
        queryProductDetailsAsync(extendedIdentifiers, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(final BillingResult billingResult, List<ProductDetails> productDetailsResults) {
                final HashMap<String,ProductDetails> productDetailsMap = new HashMap<>();

                // On failure the map stays empty, even though queryProductDetailsAsync may have
                // passed details from the type that succeeded.
                if (billingResult.getResponseCode() == /*OK*/0) {
                    for (ProductDetails it : productDetailsResults) {
                        // The lookup finds the caller's spelling only when getProductId equals a
                        // queried lowercase id exactly.
                        String lowerCaseIdentifier = it.getProductId();
                        String identifier = identifierMap.get(lowerCaseIdentifier);
                        productDetailsMap.put(identifier, it);
                    }
                }

                // Posted rather than called, so the next queued job starts without waiting for the
                // caller's code.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onQueryProductsFinished(billingResult, productDetailsMap);
                    }
                });

                // start next scheduled query job if exists.
                synchronized (mQueryQueue) {
                    // Drops the finished job so the queue head becomes the oldest waiting job.
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }
                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob nextQueryJob = mQueryQueue.get(0);
                        // The next job starts while the queue lock is held and mQueryJob is set
                        // under the same lock, so a completion arriving on another thread waits
                        // and then sees it set.
                        queryProducts(nextQueryJob.identifiers, nextQueryJob.listener);

                        mQueryJob = nextQueryJob;
                    }
                }
            }
        });
    }

    /**
     * Jobs run one at a time in FIFO order: scheduling A then B while idle starts A at once, and B
     * starts from A's completion callback.
     */
    public void scheduleToQueryProducts(ArrayList<String> identifiers, QueryProductsFinishedListener listener)
	{
        QueryProductsJob queryJob = new QueryProductsJob();
        queryJob.identifiers = identifiers;
        queryJob.listener = listener;

        synchronized (mQueryQueue) {
            mQueryQueue.add(queryJob);

            if (mQueryJob == null) {
        		// Started under the queue lock, with mQueryJob assigned before the lock is
        		// released.
        		queryProducts(queryJob.identifiers, queryJob.listener);
                mQueryJob = queryJob;
            }
        }
    }

    /**
     * purchases is keyed by getIdentifierForPurchase, so two purchases with the same first id keep
     * only the later one.
     */
    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(BillingResult billingResult, HashMap<String,Purchase> purchases);
    }

    /**
     * Returns only acknowledged purchases. A purchase without an "acknowledged" field counts as
     * acknowledged, because isAcknowledged() defaults to true. restoreTransactions returns exactly
     * the complement.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener)
	{
        queryPurchasesAsync(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, List<Purchase> purchases) {
                final HashMap<String,Purchase> purchaseMap = new HashMap<String,Purchase>();

                // A failed query yields an empty map, even if one product type answered
                // successfully.
                if (billingResult.getResponseCode() == /*OK*/0) {
                    for (Purchase it : purchases) {
                        // Keyed by first product id, with lowercase "p_" ids uppercased; a later
                        // purchase with the same key overwrites an earlier one.
                        String identifier = getIdentifierForPurchase(it);
                        if (it.isAcknowledged() == true) {
                            purchaseMap.put(identifier, it);
                        }
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestorePurchasesFinished(billingResult, purchaseMap);
                    }
                });
            }
        });
    }

    public interface RestoreTransactionsFinishedListener {
        void onRestoreTransactionsFinished(BillingResult billingResult, HashMap<String,Purchase> transactions);
    }

    /**
     * Collects purchases from both product types that are not acknowledged, keyed like
     * restorePurchases; a failed query yields an empty map and the listener runs on the main
     * thread.
     */
    public void restoreTransactions(final RestoreTransactionsFinishedListener listener)
	{
        queryPurchasesAsync(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, List<Purchase> purchases) {
                final HashMap<String,Purchase> transactions = new HashMap<String,Purchase>();

                if (billingResult.getResponseCode() == /*OK*/0) {
                    for (Purchase it : purchases) {
                        String identifier = getIdentifierForPurchase(it);
                        // The exact opposite test to restorePurchases, so the two maps never share
                        // a purchase.
                        if (it.isAcknowledged() == false) {
                            transactions.put(identifier, it);
                        }
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestoreTransactionsFinished(billingResult, transactions);
                    }
                });
            }
        });
    }

    /**
     * purchase is null when onPurchasesUpdated received no purchase list.
     */
    public interface PurchaseProductFinishedListener {
         void onPurchaseProductFinished(BillingResult billingResult, Purchase purchase);
    }

    public interface AcknowledgePurchaseFinishedListener {
         void onAcknowledgePurchaseFinished(BillingResult billingResult, Purchase purchase);
    }

    public interface ConsumePurchaseFinishedListener {
        void onConsumePurchaseFinished(BillingResult billingResult, Purchase purchase);
    }
}
