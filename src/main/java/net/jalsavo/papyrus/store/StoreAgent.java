/*
 * Each public query or download builds a StoreRequest, stamps it with session key, settings and
 * app ID, and queues an operation that opens an NSURLConnection on that operation's own run loop
 * and blocks there. Connection callbacks find the request through mRequests, route it by its class
 * to one of the result methods, then drop the mapping and stop the loop, which frees the queue
 * slot. Purchases, points, coupons and tokens go to the payment agents instead. The pending
 * product, product list or handler waits in a map or field until the matching paymentAgent…
 * callback takes it out.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.FileHandle;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.BogusPaymentAgent;
import net.jalsavo.papyrus.payment.GooglePaymentAgent;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Sends store requests on a bounded operation queue and maps connection callbacks back to their
 * requests, like CloudAgent. It also owns one PaymentAgent per payment store ("jalsavo" always,
 * plus the default store) and turns their callbacks into storeAgent… callbacks. Each outcome is
 * reported to the delegate; entity queries also hand their result to the handler they were given.
 *
 * Entity answers: a single object (GET) is the entity's data dictionary itself; a list (POST) is
 * the catalog.bon section form, e.g. {"items": {"<id>": {…}, …}}.
 */
public class StoreAgent implements NSURLConnection.Delegate, JalsavoPaymentAgent.Delegate {
    /**
     * Store name used for catalog file requests and, in getProductWithData, for a paid product
     * whose data names no stores. It may be null, in which case the constructor creates only the
     * "jalsavo" agent.
     */
    private String mDefaultStore;
    /**
     * Passed to every payment agent when it is created and stamped on every request by
     * prepareRequest.
     */
    private String mAppID;
    /**
     * Main settings taken in the constructor. getSettings uses them only while no delegate is set,
     * and release() hands them back.
     */
    private AppSettings mAppSettings;
    /**
     * May be null. Without it requests carry no session key and use mAppSettings, and result paths
     * that check it skip their callback.
     */
    private Delegate mDelegate;

    /**
     * Maps each live NSURLConnection to its request. All access is synchronized on this map because
     * callbacks arrive from several queue threads.
     */
    private HashMap<Object, StoreRequest> mRequests;
    /**
     * Runs one Runnable per request, and each Runnable blocks in its run loop for the life of its
     * request. The limit of four set in the constructor is therefore also the number of requests
     * in flight; a fifth waits in the queue until one of them ends.
     */
    private NSOperationQueue mOperationQueue;

    /** Image requests that download a cover or an app icon, with the identifier they are for. */
    private HashMap<StoreImageRequest, String> mCoverRequests;
    /**
     * Both image maps are keyed by the request object itself. An entry is removed by
     * forgetImageRequest when the download finishes, is cancelled, fails, or gets a status other
     * than 200.
     */
    private HashMap<StoreImageRequest, String> mIconRequests;
    /** Showcase and collection requests sent for a keyword search rather than an update. */
    private HashSet<StoreRequest> mSearchRequests;

    /**
     * Filled only by the constructor and keyed by store name. Its monitor also guards
     * mDisabledStores, so every read or write of the disabled set happens while this map is
     * locked.
     */
    private HashMap<String, PaymentAgent> mPaymentAgents;
    /**
     * A store listed here keeps its agent in mPaymentAgents but is hidden from
     * getPaymentAgentForStore and getPaymentAgents, so later purchases, product queries, restores
     * and processing checks skip it.
     */
    private HashSet<String> mDisabledStores;
    /**
     * Pending single purchases keyed by the payment product's identifier. The agent's callback
     * reports only that identifier, and this map turns it back into the StoreProduct; the success
     * or the failure callback removes the entry.
     */
    private HashMap<String, StoreProduct> mProductsToPurchase;
    /**
     * The product list of the latest purchaseProductList call. The list callbacks report only
     * identifiers, so they hand this list to the delegate and then set the field back to null.
     */
    private ArrayList<StoreProduct> mProductListToPurchase;
    /**
     * ProductUpdate records in the order their calls were made. Its monitor also guards each
     * record's waitingStores set.
     */
    private ArrayList<ProductUpdate> mProductUpdates;
    /**
     * Handlers of processPurchase keyed by invoice identifier, the same identifier that
     * exchangePurchaseInfo receives and that its callbacks return.
     */
    private HashMap<String, RunBlock> mPurchaseHandlers;
    /**
     * Handlers of processToken keyed by the token object. exchangeToken stores none, so its result
     * reaches only the delegate.
     */
    private HashMap<StoreToken, RunBlock> mTokenHandlers;

    /**
     * One updateProductsForPayment call: its products and the stores whose answer is still
     * awaited.
     */
    private static class ProductUpdate {
        /**
         * The caller's map, keyed by store product identifier, the same identifiers that are sent
         * to each store. Payment products are written into its StoreProduct values as stores
         * answer.
         */
        HashMap<String, StoreProduct> products;
        /**
         * Names of the stores that have not answered yet. When this set empties, the update is
         * taken out of mProductUpdates and reported.
         */
        HashSet<String> waitingStores = new HashSet<>();
        /**
         * Zero until a store fails. Each failure overwrites it, so the code of the last failing
         * store is the one reported.
         */
        int error;
    }

    /**
     * The payment agents are created here, before any delegate can be set. Each agent gets this
     * object as its delegate and asks it for session and settings through
     * getSessionForPaymentAgent and getSettingsForPaymentAgent.
     */
    public StoreAgent(String defaultStore, String appID) {
        mDefaultStore = defaultStore;
        mAppID = appID;
        // The agent holds these main settings until release() is called. A delegate, when set,
        // supplies the settings instead.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(appID, null);

        mRequests = new HashMap<>();
        mOperationQueue = new NSOperationQueue();
        mOperationQueue.setMaxConcurrentOperationCount(4);

        mCoverRequests = new HashMap<>();
        mIconRequests = new HashMap<>();
        mSearchRequests = new HashSet<>();

        mPaymentAgents = new HashMap<>();
        mDisabledStores = new HashSet<>();
        mProductsToPurchase = new HashMap<>();
        mProductUpdates = new ArrayList<>();
        mPurchaseHandlers = new HashMap<>();
        mTokenHandlers = new HashMap<>();

        // Points, memberships, coupons, tokens, the adult check and the server date always go
        // through the in-house payment server.
        addPaymentAgentForStore("jalsavo");
        // A default store of "jalsavo" finds its agent already present in addPaymentAgentForStore,
        // so no second agent is made.
        if (defaultStore != null) {
            addPaymentAgentForStore(defaultStore);
        }
    }

    /**
     * Maps a store name to its payment agent: "jalsavo" the payment server, "google" Play
     * Billing, "onestore" ONE store, anything else an agent that sells nothing.
     */
    public static PaymentAgent createPaymentAgentForStore(String store, String appID) {
        // Comparisons are written constant-first, so a null store falls through to
        // BogusPaymentAgent instead of throwing.
        if ("jalsavo".equals(store)) {
            return new JalsavoPaymentAgent(store, appID);
        } else if ("google".equals(store)) {
            return new GooglePaymentAgent(store, appID);
        } else if ("onestore".equals(store)) {
            return new OneStorePaymentAgent(store, appID);
        }
        return new BogusPaymentAgent(store, appID);
    }

    private void addPaymentAgentForStore(String store) {
        // Keeps the first agent made for a store; a repeated name changes nothing.
        if (mPaymentAgents.get(store) == null) {
            PaymentAgent agent = createPaymentAgentForStore(store, mAppID);
            agent.setDelegate(this);
            mPaymentAgents.put(store, agent);
        }
    }

    /**
     * Returns null for a null store, a disabled store, or a store that never got an agent, e.g.
     * "google" when the default store is "onestore". Callers treat null as "cannot sell here":
     * product queries skip the store, purchases fail with 404, and completePurchaseForProduct does
     * nothing.
     */
    private PaymentAgent getPaymentAgentForStore(String store) {
        synchronized (mPaymentAgents) {
            if (store == null || mDisabledStores.contains(store)) {
                return null;
            }
            return mPaymentAgents.get(store);
        }
    }

    /**
     * Reads the map directly and ignores mDisabledStores, so points, coupon, token and server-date
     * calls still go out after disablePaymentStore("jalsavo"). The cast holds because the
     * constructor always puts a JalsavoPaymentAgent under this key.
     */
    private JalsavoPaymentAgent getJalsavoAgent() {
        return (JalsavoPaymentAgent) mPaymentAgents.get("jalsavo");
    }

    /**
     * Only returns the main settings taken in the constructor; running requests and the payment
     * agents are left as they are.
     */
    public void release() {
        AppSettings.releaseMainSettings(mAppSettings);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Asked anew for each prepared request, so a delegate can change settings between requests.
     * Payment agents get the same answer through getSettingsForPaymentAgent.
     */
    private AppSettings getSettings() {
        return mDelegate != null ? mDelegate.getSettingsForStoreAgent(this) : mAppSettings;
    }

    /**
     * Null without a delegate, in which case prepareRequest sets no session key.
     */
    private CloudSession getSession() {
        return mDelegate != null ? mDelegate.getSessionForStoreAgent(this) : null;
    }

    // ------------------------------------------------------------------------------------------------
    // Catalogs

    public void downloadCatalog(StoreCatalog catalog, String path) {
        // Catalog file requests carry the default store; item, generic file and image requests are
        // built without one.
        StoreCatalogFileRequest request = new StoreCatalogFileRequest(catalog, mDefaultStore);
        prepareFileRequest(request, path);
        sendRequest(request);
    }

    public void cancelDownloadingCatalog(StoreCatalog catalog) {
        cancelRequests(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                // The catalog is matched by identity, so another StoreCatalog object with the same
                // identifier neither matches nor gets cancelled.
                return request instanceof StoreCatalogFileRequest && ((StoreCatalogFileRequest) request).getCatalog() == catalog;
            }
        });
    }

    public boolean isDownloadingCatalog(StoreCatalog catalog) {
        return hasRequest(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return request instanceof StoreCatalogFileRequest && ((StoreCatalogFileRequest) request).getCatalog() == catalog;
            }
        });
    }

    /**
     * The handler must not be null: it gets a DisplayUnit built from the answer, or null when the
     * answer has no dictionary or the request fails, and both paths call it without a null check.
     */
    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        StoreDisplayUnitRequest request = new StoreDisplayUnitRequest(identifier, catalog, mDefaultStore, handler);
        sendRequest(prepareRequest(request));
    }

    /**
     * The handler may be null here; a plain update then reaches only the delegate. A reply with
     * range.location 0 resets the showcase before adding its page and any other location appends,
     * so pages are placed in the order their replies arrive.
     */
    public void updateShowcaseOfName(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        sendRequest(prepareRequest(new StoreShowcaseRequest(catalog, name, category, range, sortRule, handler)));
    }

    public void updateCollectionOfName(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        sendRequest(prepareRequest(new StoreCollectionRequest(catalog, name, category, range, sortRule, handler)));
    }

    /**
     * Panes and banners take no range: every answer resets them and then fills them with the whole
     * reply.
     */
    public void updatePanesOfName(String name, String category, StoreCatalog catalog, RunBlock handler) {
        sendRequest(prepareRequest(new StorePanesRequest(catalog, name, category, handler)));
    }

    public void updateBannerOfName(String name, String category, StoreCatalog catalog, RunBlock handler) {
        sendRequest(prepareRequest(new StoreBannerRequest(catalog, name, category, handler)));
    }

    /**
     * A search is the showcase request with a "keyword" parameter. The handler receives the found
     * display units; the catalog is left unchanged.
     */
    public void searchShowcaseOfName(String name, String keyword, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        // The request is marked in mSearchRequests before it is sent, so the result methods can
        // tell it from an update even if the reply comes at once. The handler must not be null,
        // since both the success and failure paths of a search run it unconditionally.
        StoreShowcaseRequest request = new StoreShowcaseRequest(catalog, name, category, range, sortRule, handler);
        request.setValueForKey("keyword", keyword);
        synchronized (mSearchRequests) {
            mSearchRequests.add(request);
        }
        sendRequest(prepareRequest(request));
    }

    /**
     * Works as searchShowcaseOfName does, except that the found units are built with the type
     * "collection".
     */
    public void searchCollectionOfName(String name, String keyword, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        StoreCollectionRequest request = new StoreCollectionRequest(catalog, name, category, range, sortRule, handler);
        request.setValueForKey("keyword", keyword);
        synchronized (mSearchRequests) {
            mSearchRequests.add(request);
        }
        sendRequest(prepareRequest(request));
    }

    // ------------------------------------------------------------------------------------------------
    // Entities

    public void queryAdForIdentifier(String identifier, RunBlock handler) {
        // The handler of each single-entity query is run unconditionally on success, so it must
        // not be null. On failure only the delegate hears, and the handler is not run.
        sendRequest(prepareRequest(new StoreAdDataRequest(identifier, handler)));
    }

    public void queryAppForIdentifier(String identifier, RunBlock handler) {
        sendRequest(prepareRequest(new StoreAppDataRequest(identifier, handler)));
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {
        sendRequest(prepareRequest(new StoreEventDataRequest(identifier, handler)));
    }

    public void queryMembershipForIdentifier(String identifier, RunBlock handler) {
        sendRequest(prepareRequest(new StoreMembershipDataRequest(identifier, handler)));
    }

    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {
        sendRequest(prepareRequest(new StoreNotificationDataRequest(identifier, handler)));
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {
        sendRequest(prepareRequest(new StorePointsDataRequest(identifier, handler)));
    }

    /**
     * The answer is read from its "apps" section by getSectionForKey, so a reply without that
     * section gives an empty list rather than a failure.
     */
    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StoreAppListRequest(identifiers, handler)));
    }

    public void queryItemListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StoreItemListRequest(identifiers, handler)));
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StoreMembershipListRequest(identifiers, handler)));
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StorePointsListRequest(identifiers, handler)));
    }

    /**
     * Products built from this list get the same store defaulting as a single product in
     * getProductWithData.
     */
    public void queryProductListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StoreProductListRequest(identifiers, handler)));
    }

    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {
        sendRequest(prepareRequest(new StoreSeriesListRequest(identifiers, handler)));
    }

    /**
     * Lists the items of one product. The reply is read from the "items" section as for
     * queryItemListForIdentifiers, but reported through the ProductIdentifier callbacks.
     */
    public void queryItemListForProductIdentifier(String productIdentifier, RunBlock handler) {
        sendRequest(prepareRequest(new StoreItemQueryRequest(productIdentifier, handler)));
    }

    /**
     * Sends no HTTP request from this class: the in-house payment agent asks its server, and the
     * answer comes back through paymentAgentDidReceiveCurrentDate.
     */
    public void queryCurrentDate() {
        getJalsavoAgent().queryCurrentDate();
    }

    // ------------------------------------------------------------------------------------------------
    // Downloads

    /**
     * The purchased product and its receipt go with the request ("product", "receipt"), so that
     * the server can check the purchase before it sends the book.
     */
    public void downloadItem(StoreItem item, String type, String path, StoreProduct product, PurchaseInfo purchaseInfo) {
        StoreItemFileRequest request = new StoreItemFileRequest(item, type);
        // Both arguments are optional; a null product, purchase info or receipt only leaves its
        // key out of the request. The keys are set before sendRequest, whose operation builds the
        // URL request from the request's values.
        if (product != null) {
            request.setValueForKey("product", product.getIdentifier());
        }
        if (purchaseInfo != null && purchaseInfo.getReceipt() != null) {
            request.setValueForKey("receipt", purchaseInfo.getReceipt());
        }
        prepareFileRequest(request, path);
        sendRequest(request);
    }

    public void downloadFile(StoreFile file, String path) {
        // Generic files finish through storeAgentDidFinishDownloadFile, which also gets the final
        // path so the caller learns where the file landed.
        GenericFileRequest request = new GenericFileRequest(file);
        prepareFileRequest(request, path);
        sendRequest(request);
    }

    /**
     * Downloads a catalog image into the catalog's resource directory under its name.
     */
    public void downloadImageForName(String name, boolean isLandscape, boolean isRetina, StoreCatalog catalog) {
        StoreImageRequest request = new StoreImageRequest(catalog, name, isLandscape, isRetina);
        // The file goes to the catalog's resource path joined with the name, and is first written
        // to that path plus ".tmp".
        prepareFileRequest(request, NSString.getStringByAppendingPathComponent(catalog.getResourcePath(), name));
        sendRequest(request);
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        // e.g. identifier "a1" gives "a1_cover.jpg" in the catalog's resource directory,
        // downloaded without the landscape or retina flags.
        String name = String.format("%s_cover.jpg", identifier);
        StoreImageRequest request = new StoreImageRequest(catalog, name, false, false);
        prepareFileRequest(request, NSString.getStringByAppendingPathComponent(catalog.getResourcePath(), name));
        // Registered before sending, so the result callbacks, which run on a queue thread, already
        // find the identifier for this request.
        synchronized (mCoverRequests) {
            mCoverRequests.put(request, identifier);
        }
        sendRequest(request);
    }

    public void downloadAppIconForIdentifier(String identifier, StoreCatalog catalog) {
        // e.g. identifier "a1" gives "a1_icon.png"; registering in mIconRequests makes the result
        // report an app icon instead of a plain image.
        String name = String.format("%s_icon.png", identifier);
        StoreImageRequest request = new StoreImageRequest(catalog, name, false, false);
        prepareFileRequest(request, NSString.getStringByAppendingPathComponent(catalog.getResourcePath(), name));
        synchronized (mIconRequests) {
            mIconRequests.put(request, identifier);
        }
        sendRequest(request);
    }

    public void cancelDownloadingItem(final StoreItem item) {
        cancelRequests(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return request instanceof StoreItemFileRequest && ((StoreItemFileRequest) request).getItem() == item;
            }
        });
    }

    public boolean isDownloadingItem(final StoreItem item) {
        return hasRequest(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return request instanceof StoreItemFileRequest && ((StoreItemFileRequest) request).getItem() == item;
            }
        });
    }

    public void cancelDownloadingFile(final StoreFile file) {
        cancelRequests(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return request instanceof GenericFileRequest && ((GenericFileRequest) request).getFile() == file;
            }
        });
    }

    public boolean isDownloadingFile(final StoreFile file) {
        return hasRequest(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return request instanceof GenericFileRequest && ((GenericFileRequest) request).getFile() == file;
            }
        });
    }

    public void cancelDownloadingImageForName(final String name, final StoreCatalog catalog) {
        cancelRequests(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return isImageRequestForName(request, name, catalog);
            }
        });
    }

    public boolean isDownloadingImageForName(final String name, final StoreCatalog catalog) {
        return hasRequest(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return isImageRequestForName(request, name, catalog);
            }
        });
    }

    public void cancelDownloadingCoverImageForIdentifier(final String identifier) {
        cancelRequests(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return identifier.equals(getCoverIdentifierForRequest(request));
            }
        });
    }

    public boolean isDownloadingCoverImageForIdentifier(final String identifier) {
        return hasRequest(new RequestFilter() {
            public boolean matches(StoreRequest request) {
                return identifier.equals(getCoverIdentifierForRequest(request));
            }
        });
    }

    /**
     * Matches by name and by catalog identity only; the landscape and retina flags are not
     * compared, so requests for every variant of one name match.
     */
    private boolean isImageRequestForName(StoreRequest request, String name, StoreCatalog catalog) {
        if (request instanceof StoreImageRequest) {
            StoreImageRequest r = (StoreImageRequest) request;
            return r.getName().equals(name) && r.getCatalog() == catalog;
        }
        return false;
    }

    /**
     * Null for any request not registered as a cover download, including requests that are not
     * image requests, so the cover filters' identifier.equals(...) is false for them.
     */
    private String getCoverIdentifierForRequest(StoreRequest request) {
        synchronized (mCoverRequests) {
            return mCoverRequests.get(request);
        }
    }

    private String getIconIdentifierForRequest(StoreRequest request) {
        synchronized (mIconRequests) {
            return mIconRequests.get(request);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Purchases

    public ArrayList<PaymentAgent> getPaymentAgents() {
        // Builds a new list under the lock, so callers can loop over it while another thread
        // disables a store. Its order follows the HashMap and is not fixed.
        synchronized (mPaymentAgents) {
            ArrayList<PaymentAgent> agents = new ArrayList<>();
            for (String store : mPaymentAgents.keySet()) {
                if (!mDisabledStores.contains(store)) {
                    agents.add(mPaymentAgents.get(store));
                }
            }
            return agents;
        }
    }

    /**
     * Affects only calls made afterwards; work already handed to that store's agent still reports
     * back, since the agent callbacks do not look at this set.
     */
    public void disablePaymentStore(String store) {
        synchronized (mPaymentAgents) {
            mDisabledStores.add(store);
        }
    }

    /**
     * False for a disabled store or one without an agent, without asking any agent.
     */
    public boolean canQueryProcessingPurchasesForStore(String store) {
        PaymentAgent agent = getPaymentAgentForStore(store);
        return agent != null && agent.canQueryProcessingPurchases();
    }

    /**
     * Asks only enabled agents and stops at the first that reports processing purchases.
     */
    public boolean hasProcessingPurchases() {
        for (PaymentAgent agent : getPaymentAgents()) {
            if (agent.hasProcessingPurchases()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the processing invoices of every enabled agent into one list; an agent that returns
     * null adds nothing.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> invoices = new ArrayList<>();
        for (PaymentAgent agent : getPaymentAgents()) {
            ArrayList<ProductInvoice> processing = agent.getProcessingPurchases();
            if (processing != null) {
                invoices.addAll(processing);
            }
        }
        return invoices;
    }

    /**
     * Asks every payment store of the products for their payment products. The delegate hears
     * once all those stores have answered.
     */
    public void updateProductsForPayment(HashMap<String, StoreProduct> products) {
        // Each product is asked of every enabled store it lists, so a product sold in two stores
        // appears in both stores' identifier lists.
        ProductUpdate update = new ProductUpdate();
        update.products = products;

        HashMap<String, ArrayList<String>> identifiersByStore = new HashMap<>();
        for (StoreProduct product : products.values()) {
            for (String store : product.getStores()) {
                if (getPaymentAgentForStore(store) != null) {
                    ArrayList<String> identifiers = identifiersByStore.get(store);
                    if (identifiers == null) {
                        identifiers = new ArrayList<>();
                        identifiersByStore.put(store, identifiers);
                    }
                    identifiers.add(product.getIdentifier());
                }
            }
        }

        // Nothing to ask, e.g. an empty map or products whose stores are all disabled or without
        // an agent: success is reported at once, and no payment product is set.
        if (identifiersByStore.size() == 0) {
            if (mDelegate != null)
                mDelegate.storeAgentDidUpdateProductsForPayment(this, products);
            return;
        }

        // The update is registered before any query goes out, so an agent that answers right away
        // finds it waiting.
        synchronized (mProductUpdates) {
            update.waitingStores.addAll(identifiersByStore.keySet());
            mProductUpdates.add(update);
        }

        // One query per store with all of that store's identifiers, e.g. product P1 sold in
        // "google" and P2 sold in "google" and "jalsavo" send [P1, P2] to google and [P2] to
        // jalsavo.
        for (String store : identifiersByStore.keySet()) {
            getPaymentAgentForStore(store).queryProductsForIdentifiers(identifiersByStore.get(store));
        }
    }

    /**
     * The points argument is handed to the agent and comes back unchanged in whichever callback
     * answers.
     */
    public void purchaseProduct(StoreProduct product, String store, StorePoints points) {
        PaymentAgent agent = getPaymentAgentForStore(store);
        PaymentProduct paymentProduct = product.getPaymentProductForStore(store);

        // Error 404 covers a missing or disabled agent, a product with no payment product for this
        // store, and one the store marked invalid during updateProductsForPayment, so that update
        // has to run for this store first.
        if (agent == null || paymentProduct == null || paymentProduct == PaymentProduct.getInvalidProduct()) {
            if (mDelegate != null)
                mDelegate.storeAgentDidFailToPurchaseProductWithError(this, product, points, 404);
            return;
        }

        // Recorded before the purchase starts, so a callback arriving at once finds the product. A
        // second purchase of the same payment product replaces the entry.
        synchronized (mProductsToPurchase) {
            mProductsToPurchase.put(paymentProduct.getIdentifier(), product);
        }
        agent.purchaseProduct(paymentProduct, points);
    }

    public void purchaseProductList(ArrayList<StoreProduct> products, String store, StorePoints points) {
        PaymentAgent agent = getPaymentAgentForStore(store);
        ArrayList<PaymentProduct> paymentProducts = new ArrayList<>();

        for (StoreProduct product : products) {
            PaymentProduct paymentProduct = product.getPaymentProductForStore(store);
            // Unsellable products are left out here; the size check below then turns the call into
            // a failure.
            if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
                paymentProducts.add(paymentProduct);
            }
        }

        // All or nothing: e.g. three products where one has no payment product for this store
        // leave two entries, and the whole list fails with 404 without reaching the agent.
        if (agent == null || paymentProducts.size() != products.size()) {
            if (mDelegate != null)
                mDelegate.storeAgentDidFailToPurchaseProductListWithError(this, products, points, 404);
            return;
        }

        // Stored before the purchase starts, for the list callbacks to hand back.
        mProductListToPurchase = products;
        agent.purchaseProductList(paymentProducts, points);
    }

    /**
     * Confirms a purchase made in an outside store: the receipt is exchanged on the payment server,
     * and the handler receives the invoices the server grants for it. A failed exchange leaves the
     * purchase processing, so the handler is not called.
     */
    public void processPurchase(ProductInvoice invoice, RunBlock handler) {
        // The handler is stored under the invoice identifier before the exchange starts, so an
        // immediate callback already finds it.
        synchronized (mPurchaseHandlers) {
            mPurchaseHandlers.put(invoice.getIdentifier(), handler);
        }
        // The receipt goes to the in-house payment server whichever store the purchase was made
        // in; the result comes back through paymentAgentDidExchangePurchaseInfo, where the handler
        // receives the invoices.
        getJalsavoAgent().exchangePurchaseInfo(invoice.getPurchaseInfo(), invoice.getIdentifier());
    }

    public void completePurchaseForProduct(StoreProduct product, ProductInvoice invoice) {
        // The store named in the invoice's purchase info decides the agent, which may not be the
        // default store. A disabled store, or one with no agent, is skipped without any callback.
        String store = invoice.getPurchaseInfo().getStore();
        PaymentAgent agent = getPaymentAgentForStore(store);

        if (agent != null) {
            agent.completePurchaseForProduct(product.getPaymentProductForStore(store), invoice);
        }
    }

    /**
     * Each enabled agent restores on its own and each answer is forwarded separately, so the
     * delegate may hear storeAgentDidRestorePurchases once per store.
     */
    public void restorePurchases() {
        for (PaymentAgent agent : getPaymentAgents()) {
            agent.restorePurchases();
        }
    }

    /**
     * Exchanges the token like exchangeToken. The handler then receives the StorePoints the token
     * added to, one call for each points invoice of the answer.
     */
    public void processToken(StoreToken token, RunBlock handler) {
        // Keyed by the token object, so the callback must return that same instance for the
        // handler to be found.
        synchronized (mTokenHandlers) {
            mTokenHandlers.put(token, handler);
        }
        getJalsavoAgent().exchangeToken(token);
    }

    /**
     * Stores no handler; a handler stored earlier by processToken for this token still runs when
     * the answer comes.
     */
    public void exchangeToken(StoreToken token) {
        getJalsavoAgent().exchangeToken(token);
    }

    // ------------------------------------------------------------------------------------------------
    // Points, memberships, coupons, events

    public void consumePoints(StorePoints points, long amount) {
        // Goes to the in-house payment agent; success or failure comes back through
        // paymentAgentDidConsumePoints or paymentAgentDidFailToConsumePointsWithError.
        getJalsavoAgent().consumePoints(points, amount);
    }

    public void inquirePoints() {
        getJalsavoAgent().inquirePoints();
    }

    public void inquirePointsForIdentifier(String identifier) {
        getJalsavoAgent().inquirePointsForIdentifier(identifier);
    }

    public void inquireMemberships() {
        getJalsavoAgent().inquireMemberships();
    }

    public void inquireMembershipForIdentifier(String identifier) {
        getJalsavoAgent().inquireMembershipForIdentifier(identifier);
    }

    public void inquireAdult() {
        getJalsavoAgent().inquireAdult();
    }

    public void registerCoupon(StoreCoupon coupon) {
        getJalsavoAgent().registerCoupon(coupon);
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        getJalsavoAgent().exchangeCoupon(coupon);
    }

    public void requestRewardForAd(StoreAd ad) {
        getJalsavoAgent().requestRewardForAd(ad);
    }

    public void submitEvent(StoreEvent event) {
        // An answer that carries a "token" value gives the delegate a StoreToken; see the
        // StoreEventSubmitRequest branch of didFinishToRequest.
        sendRequest(prepareRequest(new StoreEventSubmitRequest(event)));
    }

    public void submitDataToURL(HashMap<String, Object> dictionary, Uri url) {
        // Posts the dictionary to the given URL through the same queue; the delegate receives the
        // answer's data dictionary along with the posted data and URL.
        sendRequest(prepareRequest(new GenericDataRequest(url, dictionary)));
    }

    public void registerDeviceToken(String token) {
        // true marks registration and false removal; the result methods read it back through
        // isRegistering to choose the callback.
        sendRequest(prepareRequest(new StoreDeviceTokenRequest(token, true)));
    }

    public void unregisterDeviceToken(String token) {
        sendRequest(prepareRequest(new StoreDeviceTokenRequest(token, false)));
    }

    // ------------------------------------------------------------------------------------------------
    // Results

    private void didFailToRequestWithError(StoreRequest request, int error) {
        // Without a delegate only display-unit and search requests are reported, since their
        // result goes to the handler rather than the delegate.
        if (mDelegate == null && !(request instanceof StoreDisplayUnitRequest) && !isSearchRequest(request)) {
            return;
        }

        // The failure counterpart of didFinishToRequest and didFinishDownloadForRequest. The error
        // is the HTTP status when it is not 200, 501 when buildData fails, BaseKit.NetworkError
        // for a file request whose connection failed, or the connection's own code otherwise.
        if (request instanceof StoreCatalogFileRequest) {
            mDelegate.storeAgentDidFailToDownloadCatalogWithError(this, ((StoreCatalogFileRequest) request).getCatalog(), error);
        } else if (request instanceof StoreItemFileRequest) {
            mDelegate.storeAgentDidFailToDownloadItemWithError(this, ((StoreItemFileRequest) request).getItem(), error);
        } else if (request instanceof GenericFileRequest) {
            mDelegate.storeAgentDidFailToDownloadFileWithError(this, ((GenericFileRequest) request).getFile(), error);
        } else if (request instanceof StoreImageRequest) {
            StoreImageRequest r = (StoreImageRequest) request;
            // The map entries are only read here; the calling connection method forgets them after
            // this report. A cover is checked before an icon, and a request found in neither map
            // is reported as a plain named image.
            String cover = getCoverIdentifierForRequest(r);
            String icon = getIconIdentifierForRequest(r);
            if (cover != null) {
                mDelegate.storeAgentDidFailToDownloadCoverImageForIdentifierWithError(this, cover, error);
            } else if (icon != null) {
                mDelegate.storeAgentDidFailToDownloadAppIconForIdentifierWithError(this, icon, error);
            } else {
                mDelegate.storeAgentDidFailToDownloadImageForNameWithError(this, r.getCatalog(), r.getName(), error);
            }
        } else if (request instanceof StoreDisplayUnitRequest) {
            // The extension goes on without the server's part.
            ((StoreDisplayUnitRequest) request).getHandler().run(null);
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest r = (StoreShowcaseRequest) request;
            // A failed search gives its handler null rather than an empty list, and the delegate
            // is not told.
            if (isSearchRequest(r)) {
                r.getHandler().run(null);
            } else {
                mDelegate.storeAgentDidFailToUpdateShowcaseOfNameWithError(this, r.getCatalog(), r.getName(), error);
            }
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest r = (StoreCollectionRequest) request;
            if (isSearchRequest(r)) {
                r.getHandler().run(null);
            } else {
                mDelegate.storeAgentDidFailToUpdateCollectionOfNameWithError(this, r.getCatalog(), r.getName(), error);
            }
        } else if (request instanceof StorePanesRequest) {
            StorePanesRequest r = (StorePanesRequest) request;
            mDelegate.storeAgentDidFailToUpdatePanesOfNameWithError(this, r.getCatalog(), r.getName(), error);
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest r = (StoreBannerRequest) request;
            mDelegate.storeAgentDidFailToUpdateBannerOfNameWithError(this, r.getCatalog(), r.getName(), error);
        } else if (request instanceof StoreAdDataRequest) {
            mDelegate.storeAgentDidFailToReceiveAdForIdentifierWithError(this, ((StoreAdDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreAppDataRequest) {
            mDelegate.storeAgentDidFailToReceiveAppForIdentifierWithError(this, ((StoreAppDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreEventDataRequest) {
            mDelegate.storeAgentDidFailToReceiveEventForIdentifierWithError(this, ((StoreEventDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreItemDataRequest) {
            mDelegate.storeAgentDidFailToReceiveItemForIdentifierWithError(this, ((StoreItemDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreMembershipDataRequest) {
            mDelegate.storeAgentDidFailToReceiveMembershipForIdentifierWithError(this, ((StoreMembershipDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreNotificationDataRequest) {
            mDelegate.storeAgentDidFailToReceiveNotificationForIdentifierWithError(this, ((StoreNotificationDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StorePointsDataRequest) {
            mDelegate.storeAgentDidFailToReceivePointsForIdentifierWithError(this, ((StorePointsDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreProductDataRequest) {
            mDelegate.storeAgentDidFailToReceiveProductForIdentifierWithError(this, ((StoreProductDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreSeriesDataRequest) {
            mDelegate.storeAgentDidFailToReceiveSeriesForIdentifierWithError(this, ((StoreSeriesDataRequest) request).getIdentifier(), error);
        } else if (request instanceof StoreAppListRequest) {
            mDelegate.storeAgentDidFailToReceiveAppListForIdentifiersWithError(this, ((StoreAppListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StoreItemListRequest) {
            mDelegate.storeAgentDidFailToReceiveItemListForIdentifiersWithError(this, ((StoreItemListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StoreItemQueryRequest) {
            mDelegate.storeAgentDidFailToReceiveItemListForProductIdentifierWithError(this, ((StoreItemQueryRequest) request).getProductIdentifier(), error);
        } else if (request instanceof StoreMembershipListRequest) {
            mDelegate.storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(this, ((StoreMembershipListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StorePointsListRequest) {
            mDelegate.storeAgentDidFailToReceivePointsListForIdentifiersWithError(this, ((StorePointsListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StoreProductListRequest) {
            mDelegate.storeAgentDidFailToReceiveProductListForIdentifiersWithError(this, ((StoreProductListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StoreSeriesListRequest) {
            mDelegate.storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(this, ((StoreSeriesListRequest) request).getIdentifiers(), error);
        } else if (request instanceof StoreEventSubmitRequest) {
            mDelegate.storeAgentDidFailToSubmitEventWithError(this, ((StoreEventSubmitRequest) request).getEvent(), error);
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest r = (GenericDataRequest) request;
            mDelegate.storeAgentDidFailToSubmitDataToURL(this, r.getPostData(), r.getURL(), error);
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest r = (StoreDeviceTokenRequest) request;
            if (r.isRegistering()) {
                mDelegate.storeAgentDidFailToRegisterDeviceTokenWithError(this, r.getToken(), error);
            } else {
                mDelegate.storeAgentDidFailToUnregisterDeviceTokenWithError(this, r.getToken(), error);
            }
        }
    }

    /**
     * Runs only after buildData succeeded. dataDict holds the dictionary of entity and list
     * answers and dataArray the array of catalog pages; either may be null.
     */
    private void didFinishToRequest(StoreDataRequest request) {
        HashMap<String, Object> dataDict = request.getDataDict();
        ArrayList<Object> dataArray = request.getDataArray();

        if (request instanceof StoreDisplayUnitRequest) {
            StoreDisplayUnitRequest r = (StoreDisplayUnitRequest) request;
            DisplayUnit displayUnit = null;
            // An answer without a dictionary gives the handler null, just as a failure does.
            if (dataDict != null) {
                displayUnit = new DisplayUnit(r.getIdentifier(), "showcase", r.getCatalog().getIdentifier(), dataDict);
            }
            r.getHandler().run(displayUnit);
        } else if (request instanceof StoreShowcaseRequest) {
            StoreShowcaseRequest r = (StoreShowcaseRequest) request;
            // A missing array becomes empty, so a page with no array still resets the showcase
            // when its location is 0 and leaves it empty.
            ArrayList<Object> data = NSArraySafe(dataArray);
            if (isSearchRequest(r)) {
                // Search results go only to the handler, as DisplayUnits named after the showcase;
                // the catalog and the delegate are not touched.
                r.getHandler().run(getDisplayUnitsWithData(data, "showcase", r.getName()));
            } else {
                StoreCatalog catalog = r.getCatalog();
                // The first page replaces what the catalog holds; later pages are appended.
                if (r.getCategory() != null) {
                    if (r.getRange().location == 0)
                        catalog.resetCategorizedShowcaseOfName(r.getName(), r.getCategory());
                    catalog.updateCategorizedShowcaseOfNameWithData(r.getName(), r.getCategory(), data);
                } else {
                    if (r.getRange().location == 0)
                        catalog.resetShowcaseOfName(r.getName());
                    catalog.updateShowcaseOfNameWithData(r.getName(), data);
                }
                // The handler, when given, gets the raw page array after the catalog was updated.
                if (mDelegate != null)
                    mDelegate.storeAgentDidUpdateShowcaseOfName(this, catalog, r.getName());
                if (r.getHandler() != null)
                    r.getHandler().run(data);
            }
        } else if (request instanceof StoreCollectionRequest) {
            StoreCollectionRequest r = (StoreCollectionRequest) request;
            ArrayList<Object> data = NSArraySafe(dataArray);
            if (isSearchRequest(r)) {
                r.getHandler().run(getDisplayUnitsWithData(data, "collection", r.getName()));
            } else {
                StoreCatalog catalog = r.getCatalog();
                if (r.getCategory() != null) {
                    if (r.getRange().location == 0)
                        catalog.resetCategorizedCollectionOfName(r.getName(), r.getCategory());
                    catalog.updateCategorizedCollectionOfNameWithData(r.getName(), r.getCategory(), data);
                } else {
                    if (r.getRange().location == 0)
                        catalog.resetCollectionOfName(r.getName());
                    catalog.updateCollectionOfNameWithData(r.getName(), data);
                }
                if (mDelegate != null)
                    mDelegate.storeAgentDidUpdateCollectionOfName(this, catalog, r.getName());
                if (r.getHandler() != null)
                    r.getHandler().run(data);
            }
        } else if (request instanceof StorePanesRequest) {
            StorePanesRequest r = (StorePanesRequest) request;
            ArrayList<Object> data = NSArraySafe(dataArray);
            StoreCatalog catalog = r.getCatalog();
            if (r.getCategory() != null) {
                // Panes are reset on every answer, so each reply replaces all panes of this name
                // and category.
                catalog.resetCategorizedPanesOfName(r.getName(), r.getCategory());
                catalog.updateCategorizedPanesOfNameWithData(r.getName(), r.getCategory(), data);
            } else {
                catalog.resetPanesOfName(r.getName());
                catalog.updatePanesOfNameWithData(r.getName(), data);
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidUpdatePanesOfName(this, catalog, r.getName());
            if (r.getHandler() != null)
                r.getHandler().run(data);
        } else if (request instanceof StoreBannerRequest) {
            StoreBannerRequest r = (StoreBannerRequest) request;
            ArrayList<Object> data = NSArraySafe(dataArray);
            StoreCatalog catalog = r.getCatalog();
            if (r.getCategory() != null) {
                // Banners follow the panes rule: reset on every answer, then filled from the
                // reply's array.
                catalog.resetCategorizedBannerOfName(r.getName(), r.getCategory());
                catalog.updateCategorizedBannerOfNameWithData(r.getName(), r.getCategory(), data);
            } else {
                catalog.resetBannerOfName(r.getName());
                catalog.updateBannerOfNameWithData(r.getName(), data);
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidUpdateBannerOfName(this, catalog, r.getName());
            if (r.getHandler() != null)
                r.getHandler().run(data);
        } else if (request instanceof StoreAdDataRequest) {
            StoreAdDataRequest r = (StoreAdDataRequest) request;
            // Single entities take their title from the top-level "title" key of the answer
            // dictionary and keep the whole dictionary with it.
            StoreAd ad = new StoreAd(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveAdForIdentifier(this, ad, r.getIdentifier());
            r.getHandler().run(ad);
        } else if (request instanceof StoreAppDataRequest) {
            StoreAppDataRequest r = (StoreAppDataRequest) request;
            StoreApp app = new StoreApp(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveAppForIdentifier(this, app, r.getIdentifier());
            r.getHandler().run(app);
        } else if (request instanceof StoreEventDataRequest) {
            StoreEventDataRequest r = (StoreEventDataRequest) request;
            StoreEvent event = new StoreEvent(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveEventForIdentifier(this, event, r.getIdentifier());
            r.getHandler().run(event);
        } else if (request instanceof StoreItemDataRequest) {
            StoreItemDataRequest r = (StoreItemDataRequest) request;
            // Items are built by getItemWithData, the same builder the item list answers use.
            StoreItem item = getItemWithData(r.getIdentifier(), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveItemForIdentifier(this, item, r.getIdentifier());
            r.getHandler().run(item);
        } else if (request instanceof StoreMembershipDataRequest) {
            StoreMembershipDataRequest r = (StoreMembershipDataRequest) request;
            StoreMembership membership = new StoreMembership(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveMembershipForIdentifier(this, membership, r.getIdentifier());
            r.getHandler().run(membership);
        } else if (request instanceof StoreNotificationDataRequest) {
            StoreNotificationDataRequest r = (StoreNotificationDataRequest) request;
            StoreNotification notification = new StoreNotification(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveNotificationForIdentifier(this, notification, r.getIdentifier());
            r.getHandler().run(notification);
        } else if (request instanceof StorePointsDataRequest) {
            StorePointsDataRequest r = (StorePointsDataRequest) request;
            StorePoints points = new StorePoints(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceivePointsForIdentifier(this, points, r.getIdentifier());
            r.getHandler().run(points);
        } else if (request instanceof StoreProductDataRequest) {
            StoreProductDataRequest r = (StoreProductDataRequest) request;
            // Built by getProductWithData, so a product whose data names no stores gets "jalsavo"
            // or the default store.
            StoreProduct product = getProductWithData(r.getIdentifier(), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveProductForIdentifier(this, product, r.getIdentifier());
            r.getHandler().run(product);
        } else if (request instanceof StoreSeriesDataRequest) {
            StoreSeriesDataRequest r = (StoreSeriesDataRequest) request;
            StoreSeries series = new StoreSeries(r.getIdentifier(), NSDictionary.getStringForKey(dataDict, "title"), dataDict);
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveSeriesForIdentifier(this, series, r.getIdentifier());
            r.getHandler().run(series);
        } else if (request instanceof StoreAppListRequest) {
            StoreAppListRequest r = (StoreAppListRequest) request;
            ArrayList<StoreApp> apps = new ArrayList<>();
            // Each key of the section is an entity identifier. The order follows the HashMap, not
            // the requested identifiers, and identifiers the reply left out are simply absent.
            HashMap<String, Object> section = getSectionForKey(dataDict, "apps");
            for (String key : section.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(section, key);
                apps.add(new StoreApp(key, NSDictionary.getStringForKey(info, "title"), info));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveAppListForIdentifiers(this, apps, r.getIdentifiers());
            r.getHandler().run(apps);
        } else if (request instanceof StoreItemListRequest) {
            StoreItemListRequest r = (StoreItemListRequest) request;
            ArrayList<StoreItem> items = getItemsWithSection(getSectionForKey(dataDict, "items"));
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveItemListForIdentifiers(this, items, r.getIdentifiers());
            r.getHandler().run(items);
        } else if (request instanceof StoreItemQueryRequest) {
            StoreItemQueryRequest r = (StoreItemQueryRequest) request;
            ArrayList<StoreItem> items = getItemsWithSection(getSectionForKey(dataDict, "items"));
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveItemListForProductIdentifier(this, items, r.getProductIdentifier());
            r.getHandler().run(items);
        } else if (request instanceof StoreMembershipListRequest) {
            StoreMembershipListRequest r = (StoreMembershipListRequest) request;
            ArrayList<StoreMembership> memberships = new ArrayList<>();
            HashMap<String, Object> section = getSectionForKey(dataDict, "memberships");
            for (String key : section.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(section, key);
                memberships.add(new StoreMembership(key, NSDictionary.getStringForKey(info, "title"), info));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveMembershipListForIdentifiers(this, memberships, r.getIdentifiers());
            r.getHandler().run(memberships);
        } else if (request instanceof StorePointsListRequest) {
            StorePointsListRequest r = (StorePointsListRequest) request;
            ArrayList<StorePoints> pointsList = new ArrayList<>();
            HashMap<String, Object> section = getSectionForKey(dataDict, "points");
            for (String key : section.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(section, key);
                pointsList.add(new StorePoints(key, NSDictionary.getStringForKey(info, "title"), info));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidReceivePointsListForIdentifiers(this, pointsList, r.getIdentifiers());
            r.getHandler().run(pointsList);
        } else if (request instanceof StoreProductListRequest) {
            StoreProductListRequest r = (StoreProductListRequest) request;
            ArrayList<StoreProduct> products = new ArrayList<>();
            HashMap<String, Object> section = getSectionForKey(dataDict, "products");
            for (String key : section.keySet()) {
                // Each product in the list goes through the same store defaulting as a single
                // product.
                products.add(getProductWithData(key, NSDictionary.getDictionaryForKey(section, key)));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveProductListForIdentifiers(this, products, r.getIdentifiers());
            r.getHandler().run(products);
        } else if (request instanceof StoreSeriesListRequest) {
            StoreSeriesListRequest r = (StoreSeriesListRequest) request;
            ArrayList<StoreSeries> seriesList = new ArrayList<>();
            HashMap<String, Object> section = getSectionForKey(dataDict, "series");
            for (String key : section.keySet()) {
                HashMap<String, Object> info = NSDictionary.getDictionaryForKey(section, key);
                seriesList.add(new StoreSeries(key, NSDictionary.getStringForKey(info, "title"), info));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidReceiveSeriesListForIdentifiers(this, seriesList, r.getIdentifiers());
            r.getHandler().run(seriesList);
        } else if (request instanceof StoreEventSubmitRequest) {
            StoreEventSubmitRequest r = (StoreEventSubmitRequest) request;
            // A "token" value in the answer becomes a StoreToken tied to the submitted event, with
            // its total amount read from "total_amount" as a long; without one the delegate gets a
            // null token.
            StoreToken token = null;
            String value = NSDictionary.getStringForKey(dataDict, "token");
            if (value != null) {
                token = new StoreToken(value, "event", r.getEvent());
                token.setTotalAmount(NSString.longValue(NSDictionary.getStringForKey(dataDict, "total_amount")));
            }
            if (mDelegate != null)
                mDelegate.storeAgentDidSubmitEvent(this, r.getEvent(), token);
        } else if (request instanceof GenericDataRequest) {
            GenericDataRequest r = (GenericDataRequest) request;
            if (mDelegate != null)
                mDelegate.storeAgentDidSubmitDataToURL(this, r.getPostData(), r.getURL(), dataDict);
        } else if (request instanceof StoreDeviceTokenRequest) {
            StoreDeviceTokenRequest r = (StoreDeviceTokenRequest) request;
            if (mDelegate != null) {
                if (r.isRegistering()) {
                    mDelegate.storeAgentDidRegisterDeviceToken(this, r.getToken());
                } else {
                    mDelegate.storeAgentDidUnregisterDeviceToken(this, r.getToken());
                }
            }
        }
    }

    /**
     * Only catalog, item and generic file downloads report a start; image downloads get no start
     * or progress callback.
     */
    private void willStartDownloadForRequest(StoreFileRequest request) {
        if (mDelegate == null) {
            return;
        }
        if (request instanceof StoreCatalogFileRequest) {
            // The size passed is the total file size, including bytes already in the temp file
            // from an earlier attempt.
            mDelegate.storeAgentWillStartDownloadCatalog(this, ((StoreCatalogFileRequest) request).getCatalog(), request.getFileSize());
        } else if (request instanceof StoreItemFileRequest) {
            mDelegate.storeAgentWillStartDownloadItem(this, ((StoreItemFileRequest) request).getItem(), request.getFileSize());
        } else if (request instanceof GenericFileRequest) {
            mDelegate.storeAgentWillStartDownloadFile(this, ((GenericFileRequest) request).getFile(), request.getFileSize());
        }
    }

    private void didReceiveDataForRequest(StoreFileRequest request) {
        if (mDelegate == null) {
            return;
        }
        if (request instanceof StoreCatalogFileRequest) {
            // The size passed is the running total received, counted from the temp file's size,
            // not the size of this chunk.
            mDelegate.storeAgentDidReceivePortionOfCatalog(this, ((StoreCatalogFileRequest) request).getCatalog(), request.getReceivedSize());
        } else if (request instanceof StoreItemFileRequest) {
            mDelegate.storeAgentDidReceivePortionOfItem(this, ((StoreItemFileRequest) request).getItem(), request.getReceivedSize());
        } else if (request instanceof GenericFileRequest) {
            mDelegate.storeAgentDidReceivePortionOfFile(this, ((GenericFileRequest) request).getFile(), request.getReceivedSize());
        }
    }

    /**
     * Image entries are read and forgotten before the delegate check, so both maps are cleared
     * even when no delegate is set.
     */
    private void didFinishDownloadForRequest(StoreFileRequest request) {
        if (request instanceof StoreImageRequest) {
            StoreImageRequest r = (StoreImageRequest) request;
            String cover = getCoverIdentifierForRequest(r);
            String icon = getIconIdentifierForRequest(r);
            forgetImageRequest(r);
            if (mDelegate == null) {
                return;
            }
            if (cover != null) {
                mDelegate.storeAgentDidDownloadCoverImageForIdentifier(this, cover);
            } else if (icon != null) {
                mDelegate.storeAgentDidDownloadAppIconForIdentifier(this, icon);
            } else {
                mDelegate.storeAgentDidDownloadImageForName(this, r.getCatalog(), r.getName());
            }
            return;
        }
        if (mDelegate == null) {
            return;
        }
        if (request instanceof StoreCatalogFileRequest) {
            mDelegate.storeAgentDidFinishDownloadCatalog(this, ((StoreCatalogFileRequest) request).getCatalog());
        } else if (request instanceof StoreItemFileRequest) {
            mDelegate.storeAgentDidFinishDownloadItem(this, ((StoreItemFileRequest) request).getItem());
        } else if (request instanceof GenericFileRequest) {
            // Generic files also report the final path, which holds the file after the temp file
            // was moved onto it.
            mDelegate.storeAgentDidFinishDownloadFile(this, ((GenericFileRequest) request).getFile(), request.getPath());
        }
    }

    /**
     * Can be called for any request; removing a key that is not in a map changes nothing.
     */
    private void forgetImageRequest(StoreRequest request) {
        synchronized (mCoverRequests) {
            mCoverRequests.remove(request);
        }
        synchronized (mIconRequests) {
            mIconRequests.remove(request);
        }
    }

    private boolean isSearchRequest(StoreRequest request) {
        synchronized (mSearchRequests) {
            return mSearchRequests.contains(request);
        }
    }

    /**
     * Turns a null page array into an empty one, so the catalog updates and handlers always
     * receive a list.
     */
    private static ArrayList<Object> NSArraySafe(ArrayList<Object> array) {
        return array != null ? array : new ArrayList<Object>();
    }

    /**
     * The section of a list answer, e.g. {"items": {"<id>": {…}}} for "items". An answer without
     * it gives an empty section.
     */
    private static HashMap<String, Object> getSectionForKey(HashMap<String, Object> dataDict, String key) {
        HashMap<String, Object> section = NSDictionary.getDictionaryForKey(dataDict, key);
        return section != null ? section : new HashMap<String, Object>();
    }

    /**
     * Non-dictionary elements are skipped, and each unit takes its identifier from the element's
     * "id" key, e.g. [{"id": "u1", …}, "x"] gives one unit "u1" of the given type and name.
     */
    private static ArrayList<DisplayUnit> getDisplayUnitsWithData(ArrayList<Object> data, String type, String name) {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        for (Object object : data) {
            if (object instanceof HashMap) {
                HashMap<String, Object> dict = (HashMap<String, Object>) object;
                displayUnits.add(new DisplayUnit(NSDictionary.getStringForKey(dict, "id"), type, name, dict));
            }
        }
        return displayUnits;
    }

    /**
     * Built as StoreCatalog builds items from its catalog section.
     */
    private static StoreItem getItemWithData(String identifier, HashMap<String, Object> info) {
        // The "series" array and the whole dictionary are handed to StoreItem along with the
        // title.
        return new StoreItem(identifier, NSDictionary.getStringForKey(info, "title"), NSDictionary.getArrayForKey(info, "series"), info);
    }

    private static ArrayList<StoreItem> getItemsWithSection(HashMap<String, Object> section) {
        ArrayList<StoreItem> items = new ArrayList<>();
        for (String key : section.keySet()) {
            items.add(getItemWithData(key, NSDictionary.getDictionaryForKey(section, key)));
        }
        return items;
    }

    /**
     * Built as StoreCatalog builds products: a product without stores is sold in "jalsavo" when
     * free of charge, otherwise in the default store.
     */
    private StoreProduct getProductWithData(String identifier, HashMap<String, Object> info) {
        // e.g. {"free-of-charge": true} with no "stores" gives ["jalsavo"], while {"stores": []}
        // for a paid product gives [mDefaultStore], which is [null] when the agent has no default
        // store.
        ArrayList<String> stores = NSDictionary.getArrayForKey(info, "stores");
        boolean freeOfCharge = NSDictionary.getBoolForKey(info, "free-of-charge");
        if (stores == null || stores.size() == 0) {
            stores = new ArrayList<>();
            stores.add(freeOfCharge ? "jalsavo" : mDefaultStore);
        }
        return new StoreProduct(identifier, stores, freeOfCharge, NSDictionary.getArrayForKey(info, "items"), info);
    }

    // ------------------------------------------------------------------------------------------------
    // Sending

    private StoreRequest prepareRequest(StoreRequest request) {
        // Session, settings and app ID are read when the request is prepared, not when it runs;
        // the same request is returned so the call can be nested in sendRequest.
        CloudSession session = getSession();
        if (session != null) {
            request.setSessionKey(session.getSessionKey());
        }
        request.setSettings(getSettings());
        request.setAppID(mAppID);
        return request;
    }

    /**
     * The body is written to "<path>.tmp" and moved onto the path when complete. A temp file left
     * by an earlier attempt is kept, and its bytes are counted as already received.
     */
    private void prepareFileRequest(StoreFileRequest request, String path) {
        // e.g. the path ".../b1.epub" is downloaded into ".../b1.epub.tmp".
        String tempPath = path + ".tmp";

        // Only a missing temp file is created, after its parent directory; an existing one is left
        // for connectionDidReceiveResponse to open.
        if (!BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        // Called for its effect on the request; the returned reference is not needed here.
        prepareRequest(request);
    }

    private void sendRequest(final StoreRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Created with false and started explicitly below, after it is mapped and
                // scheduled, so no callback can arrive before its request can be found.
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), StoreAgent.this, false);

                // The request keeps this thread's run loop, so callbacks and cancellation on other
                // threads can stop it through stopRunLoopForRequest.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());

                // Mapped before start, so the first callback already finds its request.
                synchronized (mRequests) {
                    mRequests.put(connection, request);
                }

                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Blocks this queue thread until stopRunLoopForRequest stops the loop.
                NSRunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    /**
     * Null for a connection that was cancelled or has already ended; every callback then does
     * nothing for it.
     */
    private StoreRequest getRequestForConnection(NSURLConnection conn) {
        synchronized (mRequests) {
            return mRequests.get(conn);
        }
    }

    /**
     * Also drops the request from mSearchRequests, which is where search marks are cleared; image
     * marks are cleared separately by forgetImageRequest.
     */
    private void removeRequestForConnection(NSURLConnection conn) {
        StoreRequest request;
        synchronized (mRequests) {
            request = mRequests.remove(conn);
        }
        if (request != null) {
            synchronized (mSearchRequests) {
                mSearchRequests.remove(request);
            }
        }
    }

    private void stopRunLoopForRequest(StoreRequest request) {
        // Makes NSRunLoop.run return in the request's queue operation, freeing that thread for the
        // next queued request; every path that ends a request calls this.
        request.getRunLoop().stop();
    }

    private interface RequestFilter {
        boolean matches(StoreRequest request);
    }

    /**
     * The filter runs while mRequests is locked, and the cover filters take mCoverRequests inside
     * it; the image maps are always locked inside mRequests, never the other way round.
     */
    private boolean hasRequest(RequestFilter filter) {
        synchronized (mRequests) {
            for (StoreRequest request : mRequests.values()) {
                if (filter.matches(request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A cancelled request gets no delegate callback. Its temp file is deleted, so the next attempt
     * starts from zero bytes.
     */
    private void cancelRequests(RequestFilter filter) {
        synchronized (mRequests) {
            // Keys are copied first because matching entries are removed from mRequests during the
            // loop.
            ArrayList<Object> keys = new ArrayList<Object>(mRequests.keySet());

            for (Object key : keys) {
                StoreRequest request = mRequests.get(key);

                if (filter.matches(request)) {
                    NSURLConnection connection = (NSURLConnection) key;
                    // All of this happens while mRequests is locked, so a callback that still
                    // arrives waits for the lock and then finds no request for its connection.
                    connection.unscheduleFromRunLoop(request.getRunLoop());
                    connection.cancel();

                    if (request instanceof StoreFileRequest) {
                        StoreFileRequest fileRequest = (StoreFileRequest) request;
                        if (fileRequest.getFileHandle() != null)
                            FileHandle.closeFile(fileRequest.getFileHandle());
                        BKFileManager.removeItemAtPath(fileRequest.getTempPath());
                    }
                    forgetImageRequest(request);

                    stopRunLoopForRequest(request);
                    mRequests.remove(key);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // NSURLConnection.Delegate

    @Override
    public void connectionDidFailWithError(NSURLConnection conn, int error) {
        // File requests report BaseKit.NetworkError instead of the connection's own code; other
        // requests pass the code through.
        StoreRequest request = getRequestForConnection(conn);

        if (request instanceof StoreFileRequest) {
            StoreFileRequest r = (StoreFileRequest) request;
            // The temp file stays, so a later attempt resumes from it.
            FileHandle.closeFile(r.getFileHandle());
            didFailToRequestWithError(r, BaseKit.NetworkError);
            // Image entries are forgotten only after the report, because the report looks up the
            // cover or icon identifier.
            forgetImageRequest(r);
        } else if (request != null) {
            didFailToRequestWithError(request, error);
        }

        if (request != null) {
            // Reporting comes before removal, since removal clears the search mark that the
            // failure report reads.
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection conn) {
        StoreRequest request = getRequestForConnection(conn);

        if (request instanceof StoreFileRequest) {
            StoreFileRequest r = (StoreFileRequest) request;

            // The handle is closed before the move so every written byte is in the temp file, and
            // any old file at the final path is removed so the move can take its place.
            FileHandle.closeFile(r.getFileHandle());
            BKFileManager.removeItemAtPath(r.getPath());
            BKFileManager.moveItemAtPath(r.getTempPath(), r.getPath());

            didFinishDownloadForRequest(r);
        } else if (request instanceof StoreDataRequest) {
            StoreDataRequest r = (StoreDataRequest) request;

            // buildData turns the collected bytes into the data dictionary or array; when it fails
            // the request is reported with error 501.
            if (r.buildData() == false) {
                didFailToRequestWithError(r, 501);
            } else {
                didFinishToRequest(r);
            }
        }

        if (request != null) {
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection conn, byte[] data, int length) {
        StoreRequest request = getRequestForConnection(conn);

        if (request instanceof StoreFileRequest) {
            StoreFileRequest r = (StoreFileRequest) request;
            FileHandle.writeData(r.getFileHandle(), data, 0, length);
            // The received size is cumulative, e.g. a temp file of 1000 bytes and a 500-byte chunk
            // give 1500.
            r.setReceivedSize(r.getReceivedSize() + (long) length);

            didReceiveDataForRequest(r);
        } else if (request instanceof StoreDataRequest) {
            // Empty chunks are not appended to a data request.
            if (length > 0)
                ((StoreDataRequest) request).appendData(data, length);
        }
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection conn, NSURLResponse response) {
        StoreRequest request = getRequestForConnection(conn);
        final int statusCode = response.getStatusCode();

        // Logs the status and request path only in debuggable builds.
        if (BaseKit.isDebuggable() && request != null) {
            Log.d("StoreAgent", String.format("statusCode: %d (%s)", statusCode, request.getPathForURL()));
        }

        // Only status 200 counts as success. Any other code is reported as the error value.
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                // Image entries are forgotten after the report so it can still name the cover or
                // icon; the temp file is left in place.
                if (request instanceof StoreFileRequest)
                    forgetImageRequest(request);

                removeRequestForConnection(conn);
                stopRunLoopForRequest(request);
            }
            return;
        }

        if (request instanceof StoreFileRequest) {
            StoreFileRequest r = (StoreFileRequest) request;
            HashMap<String, String> headerFields = response.getAllHeaderFields();

            // Stores the Content-Transfer-Type header, which is null when the response does not
            // send it.
            r.setTransferType(headerFields.get("Content-Transfer-Type"));
            r.setFileHandle(FileHandle.getFileHandleForUpdatingAtPath(r.getTempPath()));
            // Bytes left in the temp file count as received, e.g. 1000 leftover bytes with
            // Content-Length 500 give a file size of 1500.
            r.setReceivedSize(BKFileManager.getFileSizeAtPath(r.getTempPath()));
            // Existing bytes plus this response's length.
            r.setFileSize(r.getReceivedSize() + NSString.longValue(headerFields.get("Content-Length")));

            final String contentDisposition = headerFields.get("Content-Disposition");
            if (contentDisposition != null) {
                // Everything after "filename=" becomes the name, e.g. "attachment;
                // filename=book.epub" gives "book.epub"; quotes, if sent, stay part of it.
                String filename = NSString.searchStringWithPattern(contentDisposition, "attachment;[ \\t]*filename=(.+)", 1);
                if (filename != null) {
                    r.setFilename(filename);
                }
            }

            // Called after the sizes and filename are set, so the delegate sees the total size.
            willStartDownloadForRequest(r);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // JalsavoPaymentAgent.Delegate

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        // Payment agents use the same session and settings as the agent's own requests.
        return getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        return getSettings();
    }

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, HashMap<String, PaymentProduct> products, ArrayList<String> invalidIdentifiers) {
        // Callbacks carry no update identity, so an answer is matched to the oldest update still
        // waiting on this store; two overlapping calls for one store are paired with answers in
        // call order.
        ProductUpdate update = takeProductUpdateForStore(agent.getStore());
        if (update == null) {
            return;
        }

        // Identifiers not in this update's map, e.g. from an overlapping call, are ignored.
        for (String identifier : products.keySet()) {
            StoreProduct product = update.products.get(identifier);
            if (product != null) {
                product.setPaymentProduct(products.get(identifier), agent.getStore());
            }
        }
        if (invalidIdentifiers != null) {
            for (String identifier : invalidIdentifiers) {
                StoreProduct product = update.products.get(identifier);
                if (product != null) {
                    // Invalid identifiers get the shared invalid marker, which purchaseProduct and
                    // purchaseProductList treat as not for sale.
                    product.setPaymentProduct(PaymentProduct.getInvalidProduct(), agent.getStore());
                }
            }
        }

        // Zero marks this store as having answered without error.
        finishProductUpdateForStore(update, agent.getStore(), 0);
    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIdentifiers, int error) {
        ProductUpdate update = takeProductUpdateForStore(agent.getStore());
        if (update != null) {
            finishProductUpdateForStore(update, agent.getStore(), error);
        }
    }

    /** The oldest update still waiting for this store's answer. */
    private ProductUpdate takeProductUpdateForStore(String store) {
        synchronized (mProductUpdates) {
            for (ProductUpdate update : mProductUpdates) {
                if (update.waitingStores.contains(store)) {
                    return update;
                }
            }
        }
        return null;
    }

    /**
     * The delegate hears when the last store has answered: a success when none failed, otherwise
     * the last failure.
     */
    private void finishProductUpdateForStore(ProductUpdate update, String store, int error) {
        boolean done;
        // The store is removed and the emptiness checked under one lock, so only the thread whose
        // answer empties the set sees done.
        synchronized (mProductUpdates) {
            update.waitingStores.remove(store);
            done = update.waitingStores.size() == 0;
            if (done) {
                mProductUpdates.remove(update);
            }
        }
        if (error != 0) {
            update.error = error;
        }
        // e.g. waiting on {"google", "jalsavo"}: google fails with 500 and jalsavo succeeds; the
        // second answer empties the set and the delegate gets the failure with 500 and the same
        // products map.
        if (done && mDelegate != null) {
            if (update.error != 0) {
                mDelegate.storeAgentDidFailToUpdateProductsForPaymentWithError(this, update.products, update.error);
            } else {
                mDelegate.storeAgentDidUpdateProductsForPayment(this, update.products);
            }
        }
    }

    @Override
    public void paymentAgentDidRestorePurchases(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidRestorePurchases(this, invoices);
    }

    @Override
    public void paymentAgentDidFailToRestorePurchasesWithError(PaymentAgent agent, int error) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToRestorePurchasesWithError(this, error);
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String productID, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // product is null when no purchaseProduct call recorded this identifier, and the delegate
        // then receives that null.
        StoreProduct product;
        synchronized (mProductsToPurchase) {
            product = mProductsToPurchase.remove(productID);
        }
        if (mDelegate != null)
            mDelegate.storeAgentDidPurchaseProduct(this, product, points, invoices);
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String productID, StorePoints points, int error) {
        StoreProduct product;
        synchronized (mProductsToPurchase) {
            product = mProductsToPurchase.remove(productID);
        }
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToPurchaseProductWithError(this, product, points, error);
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> productIDs, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // The reported productIDs are not used; the delegate gets the list stored by
        // purchaseProductList.
        ArrayList<StoreProduct> products = mProductListToPurchase;
        mProductListToPurchase = null;
        if (mDelegate != null)
            mDelegate.storeAgentDidPurchaseProductList(this, products, points, invoices);
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIDs, StorePoints points, int error) {
        ArrayList<StoreProduct> products = mProductListToPurchase;
        mProductListToPurchase = null;
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToPurchaseProductListWithError(this, products, points, error);
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice pointsInvoice) {
        if (mDelegate != null)
            mDelegate.storeAgentDidConsumePoints(this, points, pointsInvoice);
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToConsumePointsForAmountWithError(this, points, amount, errCode);
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidExchangeCoupon(this, coupon, invoices);
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToExchangeCouponWithError(this, coupon, errCode);
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidRegisterCoupon(this, coupon, invoices);
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToRegisterCouponWithError(this, coupon, errCode);
    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> invoices) {
        // No handler is found when the identifier was never recorded by processPurchase; the
        // delegate is not told either way.
        RunBlock handler;
        synchronized (mPurchaseHandlers) {
            handler = mPurchaseHandlers.remove(identifier);
        }
        if (handler != null) {
            handler.run(invoices);
        }
    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int errCode) {
        // The purchase stays processing and is completed on a later attempt.
        synchronized (mPurchaseHandlers) {
            // Only the handler is dropped; neither it nor the delegate hears of the failure.
            mPurchaseHandlers.remove(identifier);
        }
    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        RunBlock handler;
        synchronized (mTokenHandlers) {
            handler = mTokenHandlers.remove(token);
        }

        // The delegate is told of every exchange, including those from exchangeToken, which have
        // no handler.
        if (mDelegate != null)
            mDelegate.storeAgentDidExchangeToken(this, token, invoices);

        if (handler != null) {
            // Each points invoice starts a new points query, so a token that credits two kinds of
            // points runs the handler twice, once with each StorePoints. Other invoice kinds are
            // skipped, and a failed points query never runs the handler.
            for (PaymentInvoice invoice : invoices) {
                if (invoice instanceof PointsInvoice) {
                    queryPointsForIdentifier(invoice.getIdentifier(), handler);
                }
            }
        }
    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int errCode) {
        // The handler is dropped without being run; only the delegate hears the failure.
        synchronized (mTokenHandlers) {
            mTokenHandlers.remove(token);
        }
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToExchangeTokenWithError(this, token, errCode);
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult) {
        if (mDelegate != null)
            mDelegate.storeAgentDidInquireAdult(this, adult);
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToInquireAdultWithError(this, errCode);
    }

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> couponInfos) {
    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int errCode) {
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice membershipInvoice) {
        // Membership, points, date and ad-reward results are forwarded unchanged from the payment
        // agent to the delegate.
        if (mDelegate != null)
            mDelegate.storeAgentDidInquireMembershipForIdentifier(this, identifier, membershipInvoice);
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToInquireMembershipForIdentifierWithError(this, identifier, errCode);
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> membershipInvoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidInquireMemberships(this, membershipInvoices);
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToInquireMembershipsWithError(this, errCode);
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> pointsInvoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidInquirePoints(this, pointsInvoices);
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToInquirePointsWithError(this, errCode);
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice pointsInvoice) {
        if (mDelegate != null)
            mDelegate.storeAgentDidInquirePointsForIdentifier(this, identifier, pointsInvoice);
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToInquirePointsForIdentifierWithError(this, identifier, errCode);
    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, NSRange range, ArrayList<ProductInvoice> productInvoices) {
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, NSRange range, int errCode) {
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date) {
        if (mDelegate != null)
            mDelegate.storeAgentDidReceiveCurrentDate(this, date);
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToReceiveCurrentDateWithError(this, errCode);
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        if (mDelegate != null)
            mDelegate.storeAgentDidReceiveRewardForAd(this, ad, invoices);
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int errCode) {
        if (mDelegate != null)
            mDelegate.storeAgentDidFailToReceiveRewardForAdWithError(this, ad, errCode);
    }

    /**
     * Results of the agent. Callbacks arrive on the agent's queue threads (or the payment agents'
     * threads); implementers move to the main thread themselves. Entity queries also hand their
     * result to the handler they were given, after the matching callback here.
     */
    public interface Delegate {
        /**
         * Returning null from getSessionForStoreAgent sends requests without a session key; both
         * methods are asked for every prepared request and by the payment agents.
         */
        CloudSession getSessionForStoreAgent(StoreAgent agent);
        AppSettings getSettingsForStoreAgent(StoreAgent agent);

        /**
         * In the start callbacks byteSize is the total file size including resumed bytes; in the
         * portion callbacks it is the running received total.
         */
        void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long byteSize);
        void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long byteSize);
        void storeAgentDidFinishDownloadCatalog(StoreAgent agent, StoreCatalog catalog);
        void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog, int errorCode);

        void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long byteSize);
        void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long byteSize);
        void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item);
        void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int errorCode);

        void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile storeFile, long byteSize);
        void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile storeFile, long byteSize);
        /**
         * filePath is the final path, after the temp file was moved onto it.
         */
        void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile storeFile, String filePath);
        void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile storeFile, int errorCode);

        void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String fileName);
        void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode);
        void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier);
        void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier);
        void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);

        /**
         * fileName carries the showcase, collection, panes or banner name given to the update
         * call.
         */
        void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String fileName);
        void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode);
        void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String fileName);
        void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode);
        void storeAgentDidUpdatePanesOfName(StoreAgent agent, StoreCatalog catalog, String fileName);
        void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode);
        void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String fileName);
        void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode);

        void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier);
        void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier);
        void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event, String identifier);
        void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier);
        void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier);
        void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier);
        void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier);
        void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier);
        void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier);
        void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);

        /**
         * identifiers are the ones requested; the list holds what the reply contained, in no fixed
         * order.
         */
        void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);
        void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> items, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);
        void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> items, String productIdentifier);
        void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String productIdentifier, int errorCode);
        void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);
        void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers);
        void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);
        void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> requestedIdentifiers);
        void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);
        void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers);
        void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode);

        void storeAgentDidReceiveCurrentDate(StoreAgent agent, Date date);
        void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int errorCode);

        /**
         * Both product callbacks return the map passed to updateProductsForPayment, its
         * StoreProducts now holding the payment products that arrived.
         */
        void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products);
        void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> productByIdentifiers, int errorCode);
        /**
         * consumedPoints is the points object passed to purchaseProduct or purchaseProductList.
         */
        void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints consumedPoints, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int errorCode);
        void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints consumedPoints, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int errorCode);
        void storeAgentDidRestorePurchases(StoreAgent agent, ArrayList<ProductInvoice> productInvoices);
        void storeAgentDidFailToRestorePurchasesWithError(StoreAgent agent, int errorCode);

        void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice pointsInvoice);
        void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int errorCode);
        void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> pointsInvoices);
        void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int errorCode);
        void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice pointsInvoice);
        void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices);
        void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int errorCode);
        void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice);
        void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int errorCode);
        void storeAgentDidInquireAdult(StoreAgent agent, boolean isAdult);
        void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int errorCode);

        void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int errorCode);
        void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int errorCode);
        void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int errorCode);
        void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices);
        void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int errorCode);
        /**
         * token is null when the reply carried no "token" value.
         */
        void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token);
        void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int errorCode);
        /**
         * response is the answer's data dictionary.
         */
        void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> dictionary, Uri url, HashMap<String, Object> response);
        void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> dictionary, Uri url, int errorCode);
        void storeAgentDidRegisterDeviceToken(StoreAgent agent, String token);
        void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String token, int errorCode);
        void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String token);
        void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String token, int errorCode);
    }
}
