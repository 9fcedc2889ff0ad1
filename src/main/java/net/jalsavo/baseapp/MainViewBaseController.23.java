package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.work.WorkManager;

public class MainViewBaseController
        extends BKViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer {

    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;
    private HashMap<String, SubViewController> mSubViewControllers;
    private ArrayList<SubViewController> mPopupControllers;
    private SubViewController mMinimizedController;

    private PapyrusPackage mOpenedPackage;
    private HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    private ArrayList<String> mVpnServices;

    private UserSuggestHelper mSuggestHelper;
    private boolean mIgnoreUpdatingCatalogView;
    
    private StoreFile mFileToOpen;
    private String mFormatToOpen;

    MainStore mMainStore;
    MyBooksStorage mBooksStorage;
    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    private WorkManager mWorkManager;
    private PackageStorage mPackageStorage;
    private RightsManager mRightsManager;
    private RecentBookList mRecentBooks;
    private ReadingNoteList mReadingNotes;
    private ReadingHistory mReadingHistory;
    private PlaylistStorage mPlaylistStorage;
    private WishList mWishList;
    private BKScriptRuntime mScriptRuntime;
    private AppSettings mAppSettings;
    private UserSettings mUserSettings;

    private MainCloud mMainCloud;
    private MainTracker mMainTracker;
    private MainAnalytics mMainAnalytics;
    private ArticleStore mArticleStore;

    private boolean mIsFreezing;
    private SubViewThrobberView mThrobberView;

    private BKJobQueue mJobQueue;
    private boolean mViewAppearsFirstTime;
    private SubViewController.SubViewOrientation mSubViewOrientation;
    private HashMap<String, ArrayList<StoreBaseView>> mDataBindings;
    private boolean mPaymentStoresSetupDone;

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String identifier) {
    }

    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> records) {
    }

    // Retries every 300 ms until the product becomes purchasable or the timeout passes.
    public void tryToPurchaseProductUntilTimeout(final StoreProduct product, final PricingProduct pricingProduct, final Date timeout) {
        // The product is polled instead of purchased right away; only the timeout path unfreezes
        // here, so the success path leaves the freeze for whatever handles the purchase result.
        if (!pricingProduct.canPurchase()) {
            Date currentDate = new Date();
            if (currentDate.after(timeout)) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_store_001, "구매 서버에 연결할 수 없습니다."));
                unfreeze();
                return;
            } else {
                // Re-entering through a delayed block keeps the stack flat, however many 300 ms
                // retries run before the timeout.
                BaseKit.performBlockAfterDelay(300L, new Runnable() {
                    @Override
                    public void run() {
                        tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
                    }
                });
                return;
            }
        } else {
            mMainStore.purchaseProduct(product, pricingProduct);
        }
    }

    /**
     * The flag and the suggest helper are reset at once, but the throbber is removed 100 ms later,
     * and only if no new freeze started in the meantime.
     */
    public void unfreeze() {
        if (mThrobberView != null) {
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                @Override
                public void run() {
                    AppViewBaseController viewController = null;
                    if (isAppViewControllerPresented()) {
                        viewController = getPresentedAppViewController();
                    }
                    // mIsFreezing is read again inside the block: if a freeze happened within the
                    // 100 ms, the throbber stays up and the app view controller stays frozen.
                    if (!mIsFreezing) {
                        if (viewController != null) {
                            viewController.unfreezeForOwner(MainViewBaseController.this);
                        }
                        mThrobberView.didSuspend();
                        mThrobberView.removeFromSuperview();
                    }
                }
            });
        }
        mIsFreezing = false;
        mSuggestHelper.didUnfreeze();
    }

    /**
     * The store link comes from General/AppURL in the shared app info, not from the identifier;
     * the identifier only marks that update as handled for the suggest helper.
     */
    public void updateApp(String identifier) {
        final PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        final String urlString = appInfo.getStringAtPath("General/AppURL");
        UIApplication.getSharedApplication().openURL(NSURL.getURLWithString(urlString));
        mSuggestHelper.ignoreUpdatingApp(identifier);
    }

    /**
     * An identifier with no bound views is a no-op.
     */
    public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> itemInfo, HashMap<String, Object> fileInfo) {
        ArrayList<StoreBaseView> views = mDataBindings.get(identifier);
        if (views != null) {
            for (StoreBaseView view : views) {
                view.updateBindingDataForIdentifier(identifier, itemInfo, fileInfo);
            }
        }
    }

    /**
     * Only the topmost sub view is refreshed, not hidden store views; mIgnoreUpdatingCatalogView
     * suppresses every refresh here.
     */
    public void updateCatalogView() {
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostSubViewController;
            if (storeViewController.isStarted() && !mIgnoreUpdatingCatalogView) {
                storeViewController.updateCatalogView();
            }
        }
        if ((mMainController != null) && mMainController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mMainController.updateCatalogView();
        }
        if ((mSidebarController != null) && mSidebarController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mSidebarController.updateCatalogView();
        }
    }

    /**
     * Opens the file directly when it has no URL, a file URL, or is already valid on disk;
     * otherwise it is downloaded first and opened later.
     */
    public void updateFileWithParams(PapyrusActionParams params, String filename, StoreCatalog catalog) {
        String basePath = getBasePathForCatalogWithParams(catalog, params);
        final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
        // The format defaults to "bxp" when the params give none.
        final String format = params.valueForProperty("format", "bxp");
        final Uri url = params.URLForProperty("url");
        file.setURL(url);
        file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
        file.setParams(params.getAllValues());

        String storageRootName = params.valueForProperty("storage-path");
        // A package is looked up by storage root only when none is open yet; if the lookup fails,
        // the method returns without opening, downloading or alerting.
        if (storageRootName != null) {
            if (mOpenedPackage == null) {
                mOpenedPackage = mPackageStorage.getPackageWithRootPath(storageRootName);
                if (mOpenedPackage == null) {
                    return;
                }
            }
        }

        if ((url == null) || NSURL.isFileURL(url) || file.isValid()) {
            final boolean force = params.boolValueForProperty("force", false);
            // For a file URL the source is copied into the store path when the local copy is
            // invalid or "force" is set, and an existing directory there is removed first so the
            // copy replaces it.
            if ((url != null) && NSURL.isFileURL(url)) {
                if (!file.isValid() || force) {
                    if (BKFileManager.directoryExistsAtPath(file.getPath())) {
                        BKFileManager.removeItemAtPath(file.getPath());
                    }
                    BKFileManager.copyItemAtPath(url.getPath(), file.getPath());
                }
            }
            // Paths on removable storage need write permission first; the file is opened from the
            // permission callback, which runs whatever the result.
            if (BaseKit.existsPathInRemovableStorage(file.getPath()) && !BaseKit.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                BaseKit.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        openFileWithFormat(file, format);
                    }
                });
            } else {
                openFileWithFormat(file, format);
            }
        } else {
            // No network means an alert and nothing else, so no freeze is left on screen.
            if (!BKNetwork.isNetworkReachable()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
                return;
            }
            freezeWithProgressMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중"));

            // The download starts 10 ms later, after this method has stored mFileToOpen and
            // mFormatToOpen below, so those fields are set before the download runs.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    downloadFileImmediately(file);
                }
            });

            mFileToOpen = file;
            mFormatToOpen = format;
        }
    }

    /**
     * The books item is fetched before the queries run; the item and its series are queried in
     * turn and the series result is not used, so the download step always waits for both.
     */
    public void updateItemWithParams(PapyrusActionParams params, String identifier) {
        final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
        this.queryItemForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreItem item = (StoreItem)param;
                querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // A second request for an item already queued asks to cancel instead of
                        // queueing it twice.
                        if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                            promptToCancelDownloadingItem(booksItem);
                        } else {
                            scheduleDownloadingItem(booksItem);
                        }
                    }
                });
            }
        });
    }

    /**
     * Both registered sub views and popups are updated, but only store controllers that have
     * started.
     */
    public void updatePackagesViewForPackage(PapyrusPackage pp) {
        Collection<SubViewController> subViewControllers = mSubViewControllers.values();
        for (SubViewController subViewController : subViewControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController)subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.updatePackagesViewForPackage(pp);
                }
            }
        }
        // Popups are kept apart from mSubViewControllers, so they need their own pass.
        Collection<SubViewController> popupControllers = mPopupControllers;
        for (SubViewController popupController : popupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController)popupController;
                if (storeViewController.isStarted()) {
                    storeViewController.updatePackagesViewForPackage(pp);
                }
            }
        }
    }

    @Override
    public void updateStatusBarAppearance() {
        super.updateStatusBarAppearance();
        // The throbber always covers the whole view, so its frame follows every layout or status
        // bar change.
        if (mThrobberView != null) {
            mThrobberView.setFrame(UIView.getBounds(getView()));
        }
    }

    @Override
    public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper suggestHelper, String message) {
        promptToLoginWithMessage(message);
    }

    @Override
    public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) {
        promptToRateApp();
    }

    @Override
    public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper suggestHelper, String identifier) {
        return mMainStore.getProductForIdentifier(identifier);
    }

    /**
     * Only controllers that are the current sub view are told; one that has not started yet gets
     * its scheduled appearance cancelled instead.
     */
    public void viewDidDisappear() {
        if (mMainController != null) {
            if (mMainController.isCurrentSubView()) {
                if (mMainController.isStarted()) {
                    mMainController.viewDidDisappear();
                } else {
                    mMainController.cancelViewWillAppear();
                }
            }
        }
        if (mSidebarController != null) {
            if (mSidebarController.isCurrentSubView()) {
                if (mSidebarController.isStarted()) {
                    mSidebarController.viewDidDisappear();
                } else {
                    mSidebarController.cancelViewWillAppear();
                }
            }
        }
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController != null) {
            if (topmostSubViewController.isCurrentSubView()) {
                if (topmostSubViewController.isStarted()) {
                    topmostSubViewController.viewDidDisappear();
                } else {
                    topmostSubViewController.cancelViewWillAppear();
                }
            }
        }
        // The minimized controller is always notified, whatever its current state.
        if (mMinimizedController != null) {
            mMinimizedController.viewDidDisappear();
        }
        removeKeyboardNotifications();
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // Runs after the base class so the subclass hooks see the finished base state.
        this.viewDidDisappear();
    }

    @Override
    public void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();
        if (mThrobberView != null) {
            mThrobberView.setFrame(UIView.getBounds(getView()));
        }
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        mArticleStore.addObserver(this);
        AdsStore.getMainStore().addObserver(this);
        BKAppDelegate.getSharedDelegate().addDeviceObserver(this);
        BKAppDelegate.getSharedDelegate().addNetworkObserver(this);
        mPackageStorage.setDelegate(this);
        mJobQueue.addJobHandler(this);

        // The shared cloud session is copied into this controller's cloud here; viewDidUnload
        // copies it back the other way.
        if (this.mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            this.mMainCloud.syncSession(MainCloud.getMainCloud());
        }

        // The store session and device registration depend on a logged-in cloud, so they follow
        // the sync above.
        if (this.mMainCloud.isLoggedIn()) {
            mMainStore.setSession(this.mMainCloud.getSession());
            this.mMainCloud.registerDevice(this.mMainCloud.getCurrentDevice());
        }

        // The flag keeps payment stores from being set up again on a later load.
        if (!mPaymentStoresSetupDone) {
            setupPaymentStores();
        }

        // Unknown never equals Portrait or Landscape, so the first allowed rotation always reaches
        // rotateToSubViewOrientation.
        mSubViewOrientation = SubViewController.SubViewOrientation.Unknown;
        mViewAppearsFirstTime = true;

        initMainApp();
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();

        // Child controllers are torn down before the shared stores below are released, while the
        // stores they use are still alive.
        if (mMainController != null) {
            UIView.removeFromSuperview(mMainController.getView());
            mMainController.viewDidDisappear();
            mMainController.disappearSubviews();
            mJobQueue.removeJobHandler(mMainController);
            mMainController.release();
            mMainController = null;
        }

        if (mSidebarController != null) {
            UIView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.viewDidDisappear();
            mSidebarController.disappearSubviews();
            mJobQueue.removeJobHandler(mSidebarController);
            mSidebarController.release();
            mSidebarController = null;
        }

        Collection<SubViewController> subViewControllers = mSubViewControllers.values();
        for (SubViewController subViewController : subViewControllers) {
            UIView.removeFromSuperview(subViewController.getView());
            subViewController.viewDidDisappear();
            subViewController.disappearSubviews();
            subViewController.release();
            mJobQueue.removeJobHandler(subViewController);
        }
        // The map and popup list are emptied so a later load starts with no stale controllers.
        mSubViewControllers.clear();

        Collection<SubViewController> popupControllers = mPopupControllers;
        for (SubViewController popupController : popupControllers) {
            UIView.removeFromSuperview(popupController.getView());
            popupController.viewDidDisappear();
            popupController.disappearSubviews();
            popupController.release();
            mJobQueue.removeJobHandler(popupController);
        }
        mPopupControllers.clear();

        Collection<PapyrusMediaRelayServer> mediaRelayServers = mMediaRelayServers.values();
        for (PapyrusMediaRelayServer mediaRelayServer : mediaRelayServers) {
            mediaRelayServer.stop();
        }
        mMediaRelayServers.clear();

        // Every VPN service started by name is stopped before the list is cleared.
        for (String identifier : mVpnServices) {
            stopVpnServiceForName(identifier);
        }
        mVpnServices.clear();

        if (this.mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            MainCloud.getMainCloud().syncSession(mMainCloud);
        }

        // Observers and delegates are removed before the stores are released, so no callback
        // reaches this controller afterwards.
        mMainStore.unloadCatalogs();
        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        mArticleStore.removeObserver(this);
        mPackageStorage.setDelegate(null);
        mJobQueue.removeJobHandler(this);

        AdsStore.getMainStore().removeObserver(this);
        AdsStore.getMainStore().unloadAdsWithSettings(mAppSettings);
        BKAppDelegate.getSharedDelegate().removeDeviceObserver(this);
        BKAppDelegate.getSharedDelegate().removeNetworkObserver(this);
        resetRemoteCommands();

        // Each shared object is handed back with its own release call, the pair of what this
        // controller took at setup.
        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);
        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        ArticleStore.releaseMainStore(mArticleStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        StoreFileStorage.releaseMainStorage(mFileStorage);
        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        WorkManager.releaseWorkManager(mWorkManager);
        RightsManager.releaseMainManager(mRightsManager);
        RecentBookList.releaseMainList(mRecentBooks);
        ReadingNoteList.releaseMainList(mReadingNotes);
        ReadingHistory.releaseMainHistory(mReadingHistory);
        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        WishList.releaseMainList(mWishList);
        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
        AppSettings.releaseMainSettings(mAppSettings);
        UserSettings.releaseMainSettings(mUserSettings);
    }

    /**
     * The mirror of viewDidDisappear: controllers not yet current either appear now or, if not
     * started, have their appearance scheduled.
     */
    public void viewWillAppear() {
        if (mMainController != null) {
            if (!mMainController.isCurrentSubView()) {
                if (mMainController.isStarted()) {
                    mMainController.viewWillAppear();
                } else {
                    mMainController.scheduleViewWillAppear();
                }
            }
        }
        if (mSidebarController != null) {
            if (!mSidebarController.isCurrentSubView()) {
                if (mSidebarController.isStarted()) {
                    mSidebarController.viewWillAppear();
                } else {
                    mSidebarController.scheduleViewWillAppear();
                }
            }
        }
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController != null) {
            if (!topmostSubViewController.isCurrentSubView()) {
                if (topmostSubViewController.isStarted()) {
                    topmostSubViewController.viewWillAppear();
                } else {
                    topmostSubViewController.scheduleViewWillAppear();
                }
            }
        }
        if (mMinimizedController != null) {
            mMinimizedController.viewWillAppear();
        }
        // Cleared after every appearance, so it holds true only until the first one.
        mViewAppearsFirstTime = false;
        addKeyboardNotifications();
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        // Sub views are not notified while another view controller is presented over this one.
        if (this.getPresentedViewController() == null) {
            this.viewWillAppear();
        }
    }

    @Override
    public void willRotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
        int availableOrientations = getAvailableInterfaceOrientations();
        // Each orientation is one bit chosen by its ordinal; ordinal 3 gives mask 1 << 3 = 8.
        int orientationMask = 1 << toInterfaceOrientation.ordinal();
        // Orientations outside the available mask are ignored.
        if ((availableOrientations & orientationMask) != 0) {
            SubViewController.SubViewOrientation subViewOrientation = SubViewController.SubViewOrientation.Portrait;
            if (UIApplication.UIInterfaceOrientation.isLandscape(toInterfaceOrientation)) {
                subViewOrientation = SubViewController.SubViewOrientation.Landscape;
            }
            // Sub views are rotated only when the portrait/landscape class changes, so turning
            // between the two landscape sides does nothing here.
            if (subViewOrientation != mSubViewOrientation) {
                this.rotateToSubViewOrientation(subViewOrientation);
            }
        }
    }
    
}
