package net.jalsavo.baseapp;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.ConfigurationUtils;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSNotification;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIWindow;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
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
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class MainViewBaseController extends BKViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MainTracker.TrackerObserver,
        ArticleStore.StoreObserver,
        AdsStore.AdsStoreObserver,
        PackageStorage.Delegate,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        UserSuggestHelper.Delegate,
        JalsavoBillingClient.Delegate,
        PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusMarksView.Delegate,
        BKDevice.Observer,
        BKNetwork.Observer
{
    private ArrayList<String> mMembershipProducts;

    private UIView mPopupView;
    private ArrayList<SubViewController> mPopupControllers;
    private HashMap<String,SubViewController> mSubViewControllers;
    private HashMap<String,SubscriptionInfo> mLastSubscriptionList;
    private ArrayList<String> mLastItemList;
    SubViewController mActionDispatcher;
    private HashMap<String, SubViewController> mActionDispatchers;
    private HashMap<String,Object> mRemoteCommands;
    private BKWebProcessPool mWebProcessPool;
    private BKScriptRuntime mScriptRuntime;
    private HashMap<String,ArrayList<StoreBaseView>> mDataBindings;
    private WorkManager mWorkManager;
    private MainAppViewBaseController mMainController;
    MainStore mMainStore;
    private MainAnalytics mMainAnalytics;
    private MainTracker mMainTracker;
    private MainCloud mMainCloud;
    private ArticleStore mArticleStore;
    private PackageStorage mPackageStorage;
    MyBooksStorage mBooksStorage;
    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    private RightsManager mRightsManager;
    private RecentBookList mRecentBooks;
    private ReadingNoteList mReadingNotes;
    private ReadingHistory mReadingHistory;
    private ReadingSeries mReadingSeries;
    private PlaylistStorage mPlaylistStorage;
    private WishList mWishList;
    MyBooksItem mItemToOpen;
    String mEpisodeToOpen;
    boolean mIgnoreLocationWhenOpen;
    private AppSettings mAppSettings;
    private UserSettings mUserSettings;
    private UserSuggestHelper mSuggestHelper;
    private boolean mInitializeDone;
    private ArrayList<RunBlock> mInitialHandlers;
    private MyBooksItem mDownloadingItem;
    private SharedPreferences mUserDefaults;
    private StoreAd mDeferredAd;
    private SubViewController.SubViewOrientation mSubViewOrientation;
    private SubViewThrobberView mThrobberView;
    private MyBooksStorage.Delegate mLastBooksStorageDelegate;
    private ArrayList<SubViewController> mOwnersForKeyEvent;
    private float mKeyboardHeight;
    private BKJobQueue mJobQueue;
    private ArrayList<String> mVpnServices;
    private HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;

    public void importFileWithParams(PapyrusActionParams params, String filePath)
    {
        // A missing format is treated as "bxp". Any value other than "bxp" or "jam" imports
        // nothing and runs no follow-ups.
        String format = params.valueForProperty("format", "bxp");
        if (format.equals("bxp")) {
            importBookForItemWithZippedFile(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // mActionDispatcher is read when the import finishes, not when it was
                    // requested. Each follow-up action is scheduled before it is performed with a
                    // null result, and the script follow-up runs after the action one.
                    scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }
        else if (format.equals("jam")) {
            importPackageWithZippedFile(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }
    }

    public void importPackageWithZippedFile(final String filePath, final RunBlock handler)
    {
        final String freeze_processing = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(freeze_processing);
        // The unzip and install steps run off the main thread. All UI work, including unfreeze, is
        // posted back to the main thread at the end.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final PapyrusPackage pkg = mPackageStorage.getPackageWithZippedFile(filePath);
                Runnable runnable;
                // On an unreadable archive the screen is still unfrozen, but handler is never
                // called.
                if (pkg == null) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            String alert_wrong_file = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                            alertMessage(alert_wrong_file);
                            unfreeze();
                        }
                    };
                }
                else {
                    mPackageStorage.installPackage(pkg, true);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            reloadPackagesView();
                            unfreeze();
                            String alert_finish = BKResources.getLocalizedString(R.string.msg_data_007, "가져오기가 완료되었습니다.");
                            showMessage(alert_finish);
                            // The handler runs last, after the packages view has been reloaded and
                            // the screen unfrozen.
                            handler.run(null);
                        }
                    };
                }
                BaseKit.performBlockOnMainThread(runnable);
            }
        });
    }

    public void informPrivacyNotice()
    {
        if (mMainStore.shouldInformPrivacyNotice()) {
            presentPrivacyView();
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Called before any shared instance is fetched. The method is empty here.
        initBaseBundle();
        mMainStore = MainStore.getMainStore();
        mMainCloud = MainCloud.getMainCloud();
        mMainTracker = MainTracker.getMainTracker();
        mMainAnalytics = MainAnalytics.getMainAnalytics();
        mArticleStore = ArticleStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mBooksStorage = MyBooksStorage.getMainStorage();
        mFileStorage = StoreFileStorage.getMainStorage();
        mBookcaseStorage = BookcaseStorage.getMainStorage();
        mWorkManager = WorkManager.getWorkManager();
        mRightsManager = RightsManager.getMainManager();
        mRecentBooks = RecentBookList.getMainList();
        mReadingNotes = ReadingNoteList.getMainList();
        mReadingHistory = ReadingHistory.getMainHistory();
        mPlaylistStorage = PlaylistStorage.getMainStorage();
        mWishList = WishList.getMainList();
        mScriptRuntime = BKScriptRuntime.getScriptRuntime();
        mWebProcessPool = BKWebProcessPool.getProcessPool();
        mAppSettings = AppSettings.getMainSettings();
        mUserSettings = UserSettings.getMainSettings();
        // Unlike the shared instances above, each controller gets its own ReadingSeries.
        mReadingSeries = new ReadingSeries();
        mUserDefaults = NSUserDefaults.getStandardUserDefaults();

        mJobQueue = new BKJobQueue();
        mSubViewControllers = new HashMap<>();
        mPopupControllers = new ArrayList<>();
        mLastSubscriptionList = new HashMap<>();
        mMembershipProducts = new ArrayList<>();
        mLastItemList = new ArrayList<>();
        mDataBindings = new HashMap<String,ArrayList<StoreBaseView>>();
        mRemoteCommands = new HashMap<String,Object>();
        mMediaRelayServers = new HashMap<>();
        mActionDispatchers = new HashMap<>();
        mOwnersForKeyEvent = new ArrayList<SubViewController>();
        mSuggestHelper = new UserSuggestHelper();
        mSuggestHelper.setDelegate(this);
        mInitialHandlers = new ArrayList<>();
        mInitializeDone = false;
        mVpnServices = new ArrayList<>();

        // Billing callbacks go to this controller from here on, replacing any earlier delegate on
        // the shared client.
        JalsavoBillingClient.getSharedInstance().setDelegate(this);

        // Runs last, after every field above has been assigned.
        if (BaseKit.isTestModeEnabled()) {
            resetDataForTestMode();
        }
    }

    public void initBaseBundle()
    {
    }

    public void initMainApp()
    {
        Class cls = getClassForName("mainview", "MainAppViewController");
        MainAppViewBaseController mainctlr = (MainAppViewBaseController)createSubViewController(cls);
        UIView.setFrame(mainctlr.getView(), UIView.getBounds(getView()));
        // flexible width and height
        UIView.setAutoresizingMask(mainctlr.getView(), 18);
        mainctlr.setOrientation(SubViewController.SubViewOrientation.Unknown);
        getView().addView(mainctlr.getView());
        // "__MAIN__" is the sub view name for the root app controller.
        mainctlr.setSubView("__MAIN__");
        mainctlr.setPopupMode(false);

        // The main app controller is added as a job handler on this controller's queue.
        mJobQueue.addJobHandler(mainctlr);

        // A throbber view is optional, so its delegate is set only if one already exists.
        if (mThrobberView != null) {
            mThrobberView.setDelegate(mainctlr);
        }

        // didLoadMainApp fires through the main controller's loading handler.
        mainctlr.setLoadingHandler(new RunBlock() {
            @Override
            public void run(Object result) {
                didLoadMainApp();
            }
        });

        mMainController = mainctlr;

        configureOrientation();
    }

    public boolean isAppViewControllerPresented()
    {
        return getPresentedViewController() instanceof AppViewBaseController ? true : false;
    }

    public boolean isArticleViewControllerPresented()
    {
        return getPresentedViewController() instanceof PapyrusArticleViewController ? true : false;
    }

    @Override
    public boolean isBlindModeForBookViewController(PapyrusBookViewController pbook)
    {
        return mMainStore.isBlindMode() ? true : false;
    }

    public boolean isBookViewControllerPresented()
    {
        return getPresentedViewController() instanceof PapyrusBookViewController ? true : false;
    }

    public boolean isCloudEnabled()
    {
        // Reads the "cloud-enabled" flag from the "MainApp" catalog and defaults to false when the
        // key is absent.
        return NSDictionary.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(), "cloud-enabled", false);
    }

    @Override
    public boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper helper)
    {
        return isCloudEnabled();
    }

    public boolean isContentsViewPresented()
    {
        return mPopupView instanceof PapyrusContentsView ? true : false;
    }

    /**
     * A missing display unit or an empty "idle-timer-disabled" value gives false. Only a non-empty
     * value is parsed.
     */
    public boolean isIdleTimerDisabledForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "idle-timer-disabled", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    /**
     * A presented controller's orientation takes precedence over this controller's own.
     */
    public boolean isLandscape()
    {
        UIApplication.UIInterfaceOrientation orientation;
        if (getPresentedViewController() != null)
            orientation = getPresentedViewController().getInterfaceOrientation();
        else
            orientation = getInterfaceOrientation();
        return UIApplication.UIInterfaceOrientation.isLandscape(orientation);
    }

    @Override
    public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper)
    {
        return mMainCloud.isLoggedIn();
    }

    public boolean isMarksViewPresented()
    {
        return mPopupView instanceof PapyrusMarksView ? true : false;
    }

    /**
     * Reports whether the subscriptions differ from the last recorded set, either by product IDs
     * or by expiry dates. For example, last {A: d1, B: d2} and new {A: d1} leaves B unmatched and
     * returns true. New {A: d1, C: d3} returns true as soon as C is seen. Two empty maps return
     * false.
     */
    public boolean isMembershipsChanged(HashMap<String,SubscriptionInfo> subList)
    {
        // Works on a copy so that removing matched entries never alters mLastSubscriptionList
        // itself.
        HashMap<String,SubscriptionInfo> temp = new HashMap<>(mLastSubscriptionList);
        for (String prod_id : subList.keySet()) {
            SubscriptionInfo subInfo = temp.get(prod_id);
            Date expiredDate = subList.get(prod_id).getExpiredDate();
            // An entry matches only if the product was already known and its expiry date is the
            // same. A new product or a changed date returns true at once.
            if (subInfo != null && subInfo.isEqualToExpiredDate(expiredDate)) {
                temp.remove(prod_id);
            }
            else {
                return true;
            }
        }
        // Anything left here was in the last list but is absent now, meaning a membership was
        // dropped.
        if (temp.size() > 0)
            return true;
        return false;
    }

    public boolean isPopupControllerForSubViewPresented(String subView)
    {
        SubViewController pctlr = getTopmostPopupController();
        // Only the topmost popup is compared, so a matching popup lower in the stack gives false.
        if (pctlr != null && subView.equals(pctlr.getSubView())) {
            return true;
        }
        return false;
    }

    /**
     * The local store is checked first, then the cloud. Ownership in either one counts as
     * purchased.
     */
    public boolean isProductPurchased(StoreProduct prod)
    {
        if (mMainStore.isProductPurchased(prod)) {
            return true;
        }
        if (mMainCloud.hasProduct(prod)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the sub view is locked to one orientation and both the new configuration and
     * the physical device have turned to the other one. With Unknown orientation this always
     * returns false.
     */
    public boolean isRotatingOrientationForConfiguration(Configuration configuration)
    {
        UIApplication.UIInterfaceOrientation orientation = UIDevice.getCurrentDevice().getDeviceOrientation();
        // The available orientations are a bitmask indexed by enum ordinal. For example, ordinal 3
        // tests bit 1<<3 = 8. A device orientation outside the mask never counts as rotating.
        if ((getAvailableInterfaceOrientations() & (1<<orientation.ordinal())) != 0) {
            if (mSubViewOrientation == SubViewController.SubViewOrientation.Portrait) {
                if (ConfigurationUtils.isLandscape(configuration) && UIApplication.UIInterfaceOrientation.isLandscape(orientation))
                    return true;
            } else if (mSubViewOrientation == SubViewController.SubViewOrientation.Landscape) {
                if (ConfigurationUtils.isPortrait(configuration) && UIApplication.UIInterfaceOrientation.isPortrait(orientation))
                    return true;
            }
        }
        return false;
    }

    /**
     * Same rule as the idle-timer check, using "screen-capture-disabled".
     */
    public boolean isScreenCaptureDisabledForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "screen-capture-disabled", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    /**
     * Same rule, using "statusbar-hidden".
     */
    public boolean isStatusBarHiddenForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-hidden", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    public void keyboardWillHide(NSNotification notification)
    {
        SubViewController ctlr = getTopmostSubViewController();
        if (ctlr == null)
            ctlr = mMainController;
        if (ctlr != null)
            ctlr.keyboardWillHide();
    }

    public void keyboardWillShow(NSNotification notification)
    {
        Rect rcKeyboard = (Rect)notification.getUserInfo().get(UIWindow.UIKeyboardFrameEndUserInfoKey);
        // Falls back to the main app controller when no sub view controller is on top.
        SubViewController ctlr = getTopmostSubViewController();
        if (ctlr == null)
            ctlr = mMainController;
        // The height is cached even when no controller is there to receive it.
        float kb_height = mKeyboardHeight = rcKeyboard.height;
        if (ctlr != null)
            ctlr.keyboardWillShowForHeight(kb_height);
    }

    public void loadAdForIdentifier(String ad_id, final HashMap<String,Object> dataDict, final boolean freezes)
    {
        // Without a network the request is dropped. The user is told only when the call would have
        // frozen the screen.
        if (!BKNetwork.isNetworkReachable()) {
            if (freezes) {
                String alert_network = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(alert_network);
            }
            return;
        }

        queryAdForIdentifier(ad_id, false, new RunBlock() {
            @Override
            public void run(Object result) {
                final StoreAd ad = (StoreAd)result;
                if (dataDict != null)
                    ad.prependDataDict(dataDict);
                if (freezes) {
                    String freeze_requesting = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                    freezeWithMessage(freeze_requesting);
                }
                // The vendor load runs in a separate block after a short delay rather than inside
                // this callback. The freeze above and the mDeferredAd assignment below both happen
                // in this callback.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        AdsStore.getMainStore().loadAdForVendor(ad.getVendor(), ad.getDataDict(), ad.hasReward());
                    }
                });
                // Only a freezing request keeps the ad. A non-freezing load leaves any earlier
                // deferred ad in place.
                if (freezes)
                    mDeferredAd = ad;
            }
        });
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView mview, PapyrusMark mark)
    {
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView mview)
    {
        dismissMarksView();
    }

    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView mview, long location)
    {
        // The book comes from the marks view, so it is opened before that view is dismissed.
        presentBookViewControllerForEpisode(mview.getBook(), null, location, true);
        dismissMarksView();
    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView mview, PapyrusMarksView.PapyrusMarksViewMode markMode)
    {
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage)
    {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error)
    {
        // Compared by identity, so failures for items this controller did not start only refresh
        // the catalog below.
        if (mDownloadingItem == item) {
            String alert_message;
            // 206: the download was cancelled
            if (error != 206) {
                String alert_download_failed = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), mDownloadingItem.getTitle());
                // -1001: unstable network connection
                if (error == -1001) {
                    alert_message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                } else {
                    alert_message = alert_download_failed;
                }
                alertMessageWithError(alert_message, error);
            } else {
                alert_message = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
                showMessage(alert_message);
            }
            mSuggestHelper.didFailToDownloadItem(item);
            unfreeze();
            // Checked before mDownloadingItem is cleared two lines down. Pending open state is
            // dropped only when the failed item was the one queued to open.
            if (mItemToOpen == mDownloadingItem) {
                mItemToOpen = null;
                mEpisodeToOpen = null;
                mIgnoreLocationWhenOpen = false;
            }
            // Gives the storage delegate back to whoever held it before this download began.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }

        // Runs for every failure, including ones for untracked items.
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int error) {
    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int error) {
    }
}
