/*
 * Shows one store widget picked through a catalog and keeps that catalog fresh. reloadData reads
 * the object's channel or app property and resolves a catalog on a background thread. It then
 * creates a StoreAgent, snapshots catalog versions and starts any downloads that are due. Back on
 * the main thread it asks the owner, acting as DataSource, for the widget view and attaches it.
 * Container lifecycle, keyboard, status and cache events are passed to that single widget.
 * Downloads are tracked as a list of locked catalogs, and the widget reloads when that list
 * empties or when didResume finds changed versions.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Registers itself as the delegate of every agent it creates, so download results for its catalogs
 * come back to the callbacks at the end of this class.
 */
public class WidgetObjectView extends ContainerObjectView implements StoreAgent.Delegate
{
    /* Data Source */
    
    public interface DataSource {
        /**
         * In this file it is called only from loadWidgetForCatalog, inside a main-thread block,
         * and its result becomes the new mWidget.
         */
        public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widget, StoreCatalog catalog);
    }
    
    /**
     * The owner serves as the data source and must be a StoreBaseView, or the cast throws
     * ClassCastException.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }
    
    /**
     * Fetched from the owner in setOwner and read from background threads by both load methods and
     * by the version and update helpers.
     */
    private MainStore mMainStore;
    private PackageStorage mPackageStorage;
    
    /**
     * Catalog behind the current widget, set by the load methods before the widget is attached;
     * didResume skips refreshing while it is null.
     */
    private StoreCatalog mCatalog;
    /**
     * Catalogs locked for a download in progress. updateCatalog adds them, the finish or failure
     * callback removes them, and didDeactivate empties the list. When the list becomes empty, the
     * widget is reloaded.
     */
    private ArrayList<StoreCatalog> mUpdatingCatalogs;
    
    /**
     * Catalog name to version, as recorded by saveVersions; compared on resume to detect catalogs
     * updated while the view was away.
     */
    private HashMap<String, String> mLastVersions;

    /**
     * Replaced by a fresh agent on every load; updateCatalog sends its downloads through whichever
     * agent is current.
     */
    private StoreAgent mAgent;
    /**
     * Null until the first loadWidgetForCatalog, which is why every forward below checks it.
     */
    private StoreWidgetView mWidget;
    
    /**
     * Decides whether reloadData runs once from didLoadObject (true) or on every didActivate
     * (false).
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    
    public WidgetObjectView(Context context, Rect frame) {
        super(context, frame);
    }
    
    /**
     * Returns a 0 by 0 size for any helper and frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0.0F, 0.0F);
    }

    /**
     * Creates the pending-download list once; afterwards the list is only added to, removed from
     * or cleared, never replaced.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        /* Private */
        
        mUpdatingCatalogs = new ArrayList<StoreCatalog>();
    }
    
    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        
        // A null owner keeps the storage and store fetched earlier instead of clearing them.
        mPackageStorage = (owner != null ? getPackageStorage() : mPackageStorage);
        mMainStore = (owner != null ? getMainStore() : mMainStore);
    }
    
    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }
    
    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    /**
     * Reads the two custom properties after the superclass has stored the object, because
     * boolValueForProperty reads from that object.
     */
    @Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectFactory) {
		super.setObject(object, objectFactory);
		
        /* Custom Properties */
        
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        // Off by default; when true it makes needsBackgroundLoading report true whatever the
        // superclass says.
        mBackgroundLoading = boolValueForProperty("background-loading", false);
    }
    
    /**
     * Builds <cache directory>/Downloads/<catalog identifier>. updateCatalog downloads to this
     * path and the finish callback unzips from it and then deletes it, so both must derive the
     * same path from the same catalog.
     */
    public String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String pathToBase = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        return NSString.getStringByAppendingPathComponent(pathToBase, catalog.getIdentifier());
    }
    
    /* Public Interface */
    
    public void loadWidgetForCatalog(StoreCatalog catalog) {
        // The view replaces the one loaded before. It is attached and told it appeared before it
        // is stored, and the later lifecycle forwards all go through mWidget.
        StoreWidgetView widgetView = getDataSource().widgetViewGetWidgetForCatalog(this, catalog);
        // The old widget is only detached from the view tree; once mWidget moves on, it gets no
        // further forwarded events.
        if (mWidget != null) mWidget.removeFromSuperview();
        addView(widgetView);
        widgetView.didAppear();
        mWidget = widgetView;
    }
    
    /**
     * Precedence is channel, then app, then neither. If both properties are set, the app value is
     * ignored. With neither, loadWidgetForAppIdentifier(null) looks up the catalog with a null
     * identifier.
     */
    @Override
    public void reloadData() {
        String channel = valueForProperty("channel", null);
        if (channel != null) {
            loadWidgetForChannelIdentifier(channel);
            return;
        }
        
        String appID = valueForProperty("app", null);
        if (appID != null) {
            loadWidgetForAppIdentifier(appID);
            return;
        }
        
        loadWidgetForAppIdentifier(null);
    }
    
    @Override
    public void didDeactivate() {
        super.didDeactivate();
        
        // Releases every lock taken in updateCatalog, since no finish or failure callback will
        // remove these catalogs from the list after the delegate is cleared.
        for (StoreCatalog catalog : mUpdatingCatalogs) {
            catalog.unlock();
        }
        mUpdatingCatalogs.clear();
        
        // Detaches this view from the current agent; the next reload creates a new agent with the
        // delegate set again.
        if (mAgent != null) {
            mAgent.setDelegate(null);
        }
    }
    
    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper objectFactory) {
        super.didLoadObject(object, objectFactory);
        // Immediate loading happens once, when the object is loaded; lazy views wait for
        // activation instead.
        if (mLoadsImmediately) reloadData();
    }
    
    @Override
    public void didActivate() {
        super.didActivate();
        // Lazy views reload on every activation. The load is asynchronous, so the didAppear on the
        // next line reaches the previous widget, if any. The new one gets its own didAppear in
        // loadWidgetForCatalog.
        if (!mLoadsImmediately) reloadData();
        if (mWidget != null) mWidget.didAppear();
    }
    
    /**
     * These forwards skip the superclass implementation and pass the event only to the widget,
     * unlike updateStatus and the keyboard hooks.
     */
    @Override
    public void suspendSubviews() {
        if (mWidget != null) mWidget.didSuspend();
    }
    
    @Override
    public void resumeSubviews() {
        if (mWidget != null) mWidget.didResume();
    }
    
    @Override
    public void updateStatus() {
        // Runs the container's own status update first, then the widget's.
        super.updateStatus();
        if (mWidget != null) mWidget.updateStatus();
    }
    
    @Override
    public void disappearSubviews() {
        // Pairs with the didAppear calls from loadWidgetForCatalog and didActivate.
        if (mWidget != null) mWidget.didDisappear();
    }
    
    @Override
    public void discardCachesForSubViews() {
        // Only the widget's caches are discarded; the catalogs and the version snapshot stay.
        if (mWidget != null) mWidget.discardCaches();
    }
    
    @Override
    public boolean needsBackgroundLoading() {
        // The property can force background loading on but cannot turn off what the superclass
        // asks for.
        if (mBackgroundLoading) return true;
        return super.needsBackgroundLoading();
    }
    
    @Override
    public void keyboardWillShowForHeight(float height) {
        // The superclass handles the keyboard first, then the widget gets the same height.
        super.keyboardWillShowForHeight(height);
        if (mWidget != null) {
            mWidget.keyboardWillShowForHeight(height);
        }
    }
    
    @Override
    public void keyboardWillHide() {
        super.keyboardWillHide();
        if (mWidget != null) {
            mWidget.keyboardWillHide();
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        // mWidget is checked first because isVersionsChanged reads mCatalog and mLastVersions. The
        // load methods set both before they post the block that stores the widget, so a non-null
        // widget means both exist. After a reload the snapshot is retaken, so the next resume
        // compares against the versions just shown.
        if (mWidget != null && isVersionsChanged()) {
            mWidget.reloadData();
            saveVersions();
        }
        // A refresh is attempted on every resume once a catalog is loaded, and the hourly threshold
        // in updateCatalog limits how often one really starts.
        if (mCatalog != null) updateCatalogs();
    }
    
    public void updateCatalog(StoreCatalog catalog) {
        Date currentDate = new Date();
        long interval = NSDate.getTimeIntervalSinceDate(currentDate, catalog.getLastUpdatedDate());
        // Skips catalogs that are already downloading (locked) and those updated within the last
        // 3,600,000 ms. For example, a catalog updated 30 minutes ago gives 1,800,000, which is
        // not greater, so nothing starts. After 61 minutes it gives 3,660,000, so a download
        // begins.
        if (!catalog.isLocked() && interval > (1000 * 60 * 60)) {
            String path = getPathToDownloadForCatalog(catalog);
            // Each catalog in mUpdatingCatalogs holds a lock taken here, before the download
            // starts: its end unlocks it on the agent's thread, and a quick answer (a 304) can
            // come before downloadCatalog returns. The lock is released in the finish or failure
            // callback, or in didDeactivate.
            catalog.lock();
            mUpdatingCatalogs.add(catalog);
            mAgent.downloadCatalog(catalog, path);
            // The date is stamped when the attempt starts, not when it succeeds. The failure
            // callback leaves it unchanged, so a failed catalog also waits an hour before the next
            // try.
            catalog.setLastUpdatedDate(currentDate);
        }
    }
    
    public void updateCatalogs() {
        // Related catalogs are requested first and the main catalog last. A catalog listed twice
        // is fetched only once, because after the first call it is locked or stamped with the
        // current date.
        for (StoreCatalog catalog : mMainStore.getRelatedCatalogs(mCatalog)) {
            updateCatalog(catalog);
        }
        updateCatalog(mCatalog);
    }
    
    /* Status */
    
    public void saveVersions() {
        // A new map is built each time, so names that have left the related list don't linger. The
        // main catalog is written last, so its version wins if a related catalog shares its name.
        mLastVersions = new HashMap<>();
        for (StoreCatalog catalog : mMainStore.getRelatedCatalogs(mCatalog)) {
            mLastVersions.put(catalog.getName(), catalog.getVersion());
        }
        mLastVersions.put(mCatalog.getName(), mCatalog.getVersion());
    }
    
    /**
     * Checks related catalogs, then the main one, and returns true at the first difference. A name
     * missing from the snapshot is compared against null. Catalogs that have left the related list
     * since the snapshot are not considered.
     */
    public boolean isVersionsChanged() {
        for (StoreCatalog catalog : mMainStore.getRelatedCatalogs(mCatalog)) {
            if (!NSString.isEqualToString(catalog.getVersion(), mLastVersions.get(catalog.getName()))) {
                return true;
            }
        }
        if (!NSString.isEqualToString(mCatalog.getVersion(), mLastVersions.get(mCatalog.getName()))) {
            return true;
        }
        return false;
    }
    
    /* Load Widget */
    
    public void loadWidgetForChannelIdentifier(final String identifier) {
        // Resolution, agent creation and update checks all run off the main thread; only attaching
        // the widget is posted back to it.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // An empty channel, or a null first package, changes nothing, so any widget
                // already shown stays.
                if (mPackageStorage.getNumberOfPackagesForChannel(identifier) > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(identifier);
                    // Index 0 is the first package under this view's sort rule, so the sortkey and
                    // sortorder properties decide which package's app is shown.
                    PapyrusPackage firstPackage = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, identifier, sortRule);
                    if (firstPackage != null) {
                        // The catalog identifier is the package identifier followed by ".MainApp";
                        // a package x.y maps to catalog x.y.MainApp.
                        String catalogIdentifier = String.format("%s.MainApp", firstPackage.getIdentifier());
                        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                        // Order matters: updateCatalog downloads through mAgent, and saveVersions
                        // and updateCatalogs both read mCatalog, so both must be assigned first.
                        mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                        mCatalog = catalog;
                        saveVersions();
                        updateCatalogs();
                        
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadWidgetForCatalog(catalog);
                            }
                        });
                    }
                }
            }
        });
    }
    
    public void loadWidgetForAppIdentifier(final String appID) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // A null app ID passes a null identifier to the store rather than building
                // x.MainApp.
                String catalogIdentifier = (appID != null ? String.format("%s.MainApp", appID) : null);
                StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
                // Same order as the channel path: agent and catalog first, then the snapshot, then
                // the update check, then the widget on the main thread.
                mAgent = getStoreAgentForIdentifier(catalog.getAppID());
                mCatalog = catalog;
                saveVersions();
                updateCatalogs();
                
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadWidgetForCatalog(catalog);
                    }
                });
            }
        });
    }
    
    /* Sort Rule */
    
    public PackageSortRule getSortRuleForChannel(String channel) {
        // The rule comes from this view's sortkey and sortorder properties; the channel argument
        // does not change it.
        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = sortTypeForValue(valueForProperty("sortkey"));
        sortRule.sortOrder = sortOrderForValue(valueForProperty("sortorder"));
        return sortRule;
    }
    
    public PackageSortRule.PackageSortType sortTypeForValue(String sortType) {
        // Exact, case-sensitive match: "install" gives INSTALL, "running" gives RUNNING, and
        // anything else, including "Install", gives TITLE.
        if (sortType.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        } else if (sortType.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        } else {
            return PackageSortRule.PackageSortType.TITLE;
        }
    }
    
    public PackageSortRule.PackageSortOrder sortOrderForValue(String sortOrder) {
        // "ascending", "descending" and "random" map to their orders; any other text gives
        // NOORDER.
        if (sortOrder.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        } else if (sortOrder.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        } else if (sortOrder.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        } else {
            return PackageSortRule.PackageSortOrder.NOORDER;
        }
    }
    
    /* StoreAgent */
    
    public StoreAgent getStoreAgentForIdentifier(String identifier) {
        // Each call makes a new agent on the main store's default store, bound to the given app
        // ID, with this view as its delegate.
        StoreAgent agent = new StoreAgent(mMainStore.getDefaultStore(), identifier);
        agent.setDelegate(this);
        return agent;
    }
    
    /* StoreAgent: Implementation */
    
    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        // Supplies no cloud session to the agent.
        return null;
    }
    
    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        // Hands the agent the same app settings this view uses.
        return getAppSettings();
    }
    
    /* StoreAgent Delegate */
    
    @Override
    public void storeAgentDidInquireMembershipForIdentifier(StoreAgent agent, String identifier, MembershipInvoice invoice) {
        
    }
    
    /**
     * Of the delegate callbacks that follow, only the two catalog-download outcomes have bodies;
     * this and the rest are empty because the Delegate interface requires them.
     */
    @Override
    public void storeAgentDidInquirePoints(StoreAgent agent, ArrayList<PointsInvoice> pointsInvoices) {
        
    }
    
    @Override
    public void storeAgentDidFailToUpdateCollectionOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode) {
    }
    
    /**
     * Nothing is recorded here; the catalog was already locked and listed in updateCatalog before
     * the download was requested.
     */
    @Override
    public void storeAgentWillStartDownloadCatalog(StoreAgent agent, StoreCatalog catalog, long byteSize) {
        
    }
    
    @Override
    public void storeAgentDidConsumePoints(StoreAgent agent, StorePoints points, PointsInvoice pointsInvoice) {
        
    }
    
    @Override
    public void storeAgentDidExchangeCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, String identifier) {
        
    }
    
    @Override
    public void storeAgentDidInquireMemberships(StoreAgent agent, ArrayList<MembershipInvoice> invoices) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveNotificationForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, String identifier) {
        
    }
    
    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidExchangeToken(StoreAgent agent, StoreToken token, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToUpdateShowcaseOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode) {
    }
    
    /**
     * Does nothing. In this file the widget is reloaded only by the catalog download callbacks and
     * by didResume when versions change.
     */
    @Override
    public void storeAgentDidUpdateShowcaseOfName(StoreAgent agent, StoreCatalog catalog, String fileName) {
        
    }
    
    @Override
    public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, StoreCoupon coupon, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentWillStartDownloadItem(StoreAgent agent, StoreItem item, long byteSize) {
        
    }
    
    /**
     * Purchases, points, coupons and tokens are not handled by this view; their callbacks are
     * empty.
     */
    @Override
    public void storeAgentDidPurchaseProduct(StoreAgent agent, StoreProduct product, StorePoints consumedPoints, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent agent, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
    }
    
    @Override
    public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, StorePoints points, long amount, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToUpdatePanesOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidInquireAdult(StoreAgent agent, boolean isAdult) {
        
    }
    
    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent agent, StoreEvent event, String identifier) {
    }
    
    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent agent, StorePoints points, String identifier) {
    }
    
    @Override
    public void storeAgentDidReceiveRewardForAd(StoreAgent agent, StoreAd ad, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidFailToSubmitEventWithError(StoreAgent agent, StoreEvent event, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFinishDownloadCatalog(StoreAgent agent, final StoreCatalog catalog) {
        // Unpack the downloaded catalog off the main thread, then refresh the widget once no updates are pending.
        addOperation(new Runnable() {
            @Override
            public void run() {
                // Unzips into the catalog from the same path the download used, then deletes the
                // archive. The catalog stays locked throughout, so updateCatalog can't start
                // another download into that path.
                String path = getPathToDownloadForCatalog(catalog);
                catalog.updateWithZippedFile(path);
                BKFileManager.removeItemAtPath(path);
                
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlocking and removal happen on the main thread, after unpacking. With
                        // the main catalog and two related ones pending, the list goes 3, 2, 1, 0,
                        // and the widget reloads only at 0.
                        catalog.unlock();
                        mUpdatingCatalogs.remove(catalog);
                        // The widget can still be null, because updateCatalogs runs before the
                        // widget is attached and a download may finish first.
                        if (mUpdatingCatalogs.size() == 0 && mWidget != null) {
                            mWidget.reloadData();
                        }
                    }
                });
            }
        });
    }
    
    @Override
    public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, StoreCatalog catalog, int errorCode) {
        // Unlike the finish path, the lock and list entry are released on the calling thread, and
        // only the widget reload is posted to the main thread.
        catalog.unlock();
        mUpdatingCatalogs.remove(catalog);
        
        // The size is checked before posting, so only the failure that empties the list triggers a
        // reload. The widget then reloads with whatever the other catalogs finished with.
        if (mUpdatingCatalogs.size() == 0) {
            performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mWidget != null) {
                        mWidget.reloadData();
                    }
                }
            });
        }
    }
    
    @Override
    public void storeAgentDidSubmitEvent(StoreAgent agent, StoreEvent event, StoreToken token) {
        
    }
    
    @Override
    public void storeAgentDidUpdateBannerOfName(StoreAgent agent, StoreCatalog catalog, String fileName) {
    }
    
    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent agent, ArrayList<StoreProduct> products, ArrayList<String> requestedIdentifiers) {
    }
    
    /**
     * Pane, banner, showcase and collection updates don't reload the widget from here; those
     * callbacks are empty.
     */
    @Override
    public void storeAgentDidUpdatePanesOfName(StoreAgent agent, StoreCatalog catalog, String fileName) {
    }
    
    @Override
    public void storeAgentDidUpdateProductsForPayment(StoreAgent agent, HashMap<String, StoreProduct> products) {
    }
    
    @Override
    public void storeAgentDidRestorePurchases(StoreAgent agent, ArrayList<ProductInvoice> productInvoices) {
        
    }
    
    /**
     * Progress is not shown; the widget changes only after the whole catalog is unpacked.
     */
    @Override
    public void storeAgentDidReceivePortionOfCatalog(StoreAgent agent, StoreCatalog catalog, long byteSize) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidUpdateCollectionOfName(StoreAgent agent, StoreCatalog catalog, String fileName) {
        
    }
    
    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent agent, StoreItem item, String identifier) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToUpdateProductsForPaymentWithError(StoreAgent agent, HashMap<String, StoreProduct> productByIdentifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, String productIdentifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent agent, StoreMembership membership, String identifier) {
    }
    
    @Override
    public void storeAgentDidFinishDownloadItem(StoreAgent agent, StoreItem item) {
        
    }
    
    @Override
    public void storeAgentDidPurchaseProductList(StoreAgent agent, ArrayList<StoreProduct> products, StorePoints consumedPoints, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidReceivePortionOfItem(StoreAgent agent, StoreItem item, long byteSize) {
    }
    
    /**
     * File downloads are not started by this view, so their callbacks do nothing.
     */
    @Override
    public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, StoreFile storeFile, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFinishDownloadFile(StoreAgent agent, StoreFile storeFile, String filePath) {
    }
    
    @Override
    public void storeAgentDidSubmitDataToURL(StoreAgent agent, HashMap<String, Object> dictionary, Uri url, HashMap<String, Object> response) {
        
    }
    
    @Override
    public void storeAgentDidRegisterDeviceToken(StoreAgent agent, String token) {
        
    }
    
    @Override
    public void storeAgentDidUnregisterDeviceToken(StoreAgent agent, String token) {
        
    }
    
    @Override
    public void storeAgentDidReceiveCurrentDate(StoreAgent agent, java.util.Date date) {
        
    }
    
    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent agent, String identifier, PointsInvoice pointsInvoice) {
        
    }
    
    @Override
    public void storeAgentWillStartDownloadFile(StoreAgent agent, StoreFile storeFile, long byteSize) {
    }
    
    @Override
    public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToRegisterDeviceTokenWithError(StoreAgent agent, String token, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceivePortionOfFile(StoreAgent agent, StoreFile storeFile, long byteSize) {
    }
    
    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent agent, StoreAd ad, String identifier) {
    }
    
    @Override
    public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToUpdateBannerOfNameWithError(StoreAgent agent, StoreCatalog catalog, String fileName, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent agent, StoreSeries series, String identifier) {
    }
    
    @Override
    public void storeAgentDidRegisterCoupon(StoreAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> paymentInvoices) {
        
    }
    
    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveRewardForAdWithError(StoreAgent agent, StoreAd ad, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent agent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
    }
    
    @Override
    public void storeAgentDidFailToRestorePurchasesWithError(StoreAgent agent, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent agent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
    }
    
    @Override
    public void storeAgentDidFailToRegisterCouponWithError(StoreAgent agent, StoreCoupon coupon, int errorCode) {
    }
    
    /**
     * Image downloads for the catalog don't reload the widget from here.
     */
    @Override
    public void storeAgentDidDownloadImageForName(StoreAgent agent, StoreCatalog catalog, String fileName) {
    }
    
    @Override
    public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, StoreItem item, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent agent, StoreApp app, String identifier) {
    }
    
    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, String identifier, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent agent, ArrayList<String> identifiers, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToSubmitDataToURL(StoreAgent agent, HashMap<String, Object> dictionary, Uri url, int errorCode) {
    }
    
    @Override
    public void storeAgentDidFailToUnregisterDeviceTokenWithError(StoreAgent agent, String token, int errorCode) {
    }
    
    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent agent, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {
    }
    
    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent agent, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
    }
    
    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent agent, ArrayList<StoreItem> items, String productIdentifier) {
    }
    
    @Override
    public void storeAgentDidReceiveNotificationForIdentifier(StoreAgent agent, StoreNotification notification, String identifier) {
    }
    
    /**
     * Product lookups are not used by this view; the body is empty.
     */
    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent agent, StoreProduct product, String identifier) {
    }
    
}
