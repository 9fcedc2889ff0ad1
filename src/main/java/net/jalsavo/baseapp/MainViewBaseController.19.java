package net.jalsavo.baseapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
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
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

//=====================================================================================================
// MainViewBaseController
//
public class MainViewBaseController extends BKViewController
        implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver,
                    AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate,
                    UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
                    PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer {

    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;
    private HashMap<String, SubViewController> mSubViewControllers;
    private SubViewThrobberView mThrobberView;
    private ArrayList<SubViewController> mPopupControllers;
    private SubViewController.SubViewOrientation mSubViewOrientation;
    private SharedPreferences mUserDefaults;
    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    MyBooksStorage mBooksStorage;
    private AppSettings mAppSettings;
    private UserSettings mUserSettings;
    private BKScriptRuntime mScriptRuntime;
    private BKWebProcessPool mWebProcessPool;
    private ReadingSeries mReadingSeries;
    private ReadingHistory mReadingHistory;
    private ReadingNoteList mReadingNotes;
    private RecentBookList mRecentBooks;
    private WishList mWishList;
    private WorkManager mWorkManager;
    private PlaylistStorage mPlaylistStorage;
    private RightsManager mRightsManager;
    MainStore mMainStore;
    private MainCloud mMainCloud;
    private MainTracker mMainTracker;
    private MainAnalytics mMainAnalytics;
    private ArticleStore mArticleStore;
    private PackageStorage mPackageStorage;

    private String mCurrentSubView;
    private ArrayList<RunBlock> mInitialHandlers;
    private boolean mInitializeDone;
    private boolean mViewAppearsFirstTime;
    private String mIdentifier;
    private String mStoragePath;
    private PapyrusPackage mAppPackage;
    private HashMap<String, Object> mActionDictForApp;
    private HashMap<String, Object> mScriptDictForApp;
    private HashMap<String, Object> mNotificationDictForApp;
    private Uri mOpenURLForApp;

    private boolean mPaymentStoresSetupDone;


    // MARK: - Start and Terminate

    public void restoreRecentSubView() {
        String subView = getUserDefaults().getString("MainView:RecentSubView", null);
        String target;

        if (!restoresRecentSubView()) {
            subView = getDefaultSubView();
            target = getTargetForDefaultSubView();
        } else {
            target = "embed";
        }
        // A saved name with no display unit falls back to the default, the same as when nothing
        // was saved. If there is no default either, nothing is shown.
        if (subView == null || getDisplayUnitForSubView(subView) == null) {
            subView = getDefaultSubView();
            target = getTargetForDefaultSubView();
        }
        if (subView != null) {
            // Only the "popup" target presents the view. A null or any other target embeds it.
            if (target != null && target.equals("popup")) {
                presentSubView(subView);
            } else {
                setSubView(subView);
            }
        }
    }

    public boolean restoresRecentSubView() {
        // An app catalog without the "restores-recent-subview" key counts as true. The "MainApp"
        // catalog must exist.
        if (NSDictionary.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(),
                "restores-recent-subview", true)) {
            return true;
        }
        return false;
    }

    public void rotateToSubViewOrientation(SubViewController.SubViewOrientation orientation) {
        if (mMainController.getOrientation() != orientation) {
            if (mMainController.supportsOrientation(orientation)) {
                mMainController.setOrientation(orientation);
            }
        }
        if (mSidebarController != null && mSidebarController.getOrientation() != orientation) {
            if (mSidebarController.supportsOrientation(orientation)) {
                mSidebarController.setOrientation(orientation);
            }
        }
        for (SubViewController controller : mSubViewControllers.values()) {
            if (controller.getOrientation() != orientation) {
                if (controller.supportsOrientation(orientation)) {
                    controller.setOrientation(orientation);
                }
            }
        }
        for (SubViewController controller : mPopupControllers) {
            if (controller.getOrientation() != orientation) {
                if (controller.supportsOrientation(orientation)) {
                    controller.setOrientation(orientation);
                }
            }
        }
        // The orientation is recorded even when no controller supports it, because setSubView uses
        // it for controllers shown later.
        mSubViewOrientation = orientation;
    }

    // MARK: - Preconditions

    public boolean satisfiesPreconditionsForProduct(StoreProduct product) {
        ArrayList<String> requiredProducts = product.getRequiredProducts();
        ArrayList<String> requiredEvents = product.getRequiredEvents();
        ArrayList<String> requiredMemberships = product.getRequiredMemberships();
        ArrayList<String> requiredPoints = product.getRequiredPoints();

        if (requiredProducts != null && requiredProducts.size() > 0) {
            // A required product counts as owned if it was bought through the store or is held in
            // the cloud.
            if (!mMainStore.hasAnyPurchasedProduct(requiredProducts) && !mMainCloud.hasAnyProduct(requiredProducts)) {
                return false;
            }
        }
        if (requiredEvents != null && requiredEvents.size() > 0) {
            if (!mMainStore.hasAnyDoneEvent(requiredEvents)) {
                return false;
            }
        }
        if (requiredMemberships != null && requiredMemberships.size() > 0) {
            if (!mMainStore.hasAnyValidMembership(requiredMemberships)) {
                return false;
            }
        }
        if (requiredPoints != null && requiredPoints.size() > 0) {
            if (!mMainStore.hasAnyUsablePoints(requiredPoints)) {
                return false;
            }
        }
        return true;
    }

    // MARK: - State

    public void saveRecentSubView() {
        SharedPreferences ud = getUserDefaults();
        SharedPreferences.Editor editor = ud.edit();

        // With no current sub view, the previously saved name stays. apply() writes in the
        // background.
        if (mCurrentSubView != null) {
            editor.putString("MainView:RecentSubView", mCurrentSubView);
            editor.apply();
        }
    }

    // MARK: - Schedules

    public void scheduleActionForDataDictWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForDataDict(mainDict);
                return;
            }
        }
        if (!NSDictionary.getBoolForKey(mainDict, "prevents-open-app")) {
            this.openAppForIdentifier(identifier);
            mActionDictForApp = mainDict;
        }
    }

    /**
     * Unlike the action and script variants, notifications always open the target app, because
     * "prevents-open-app" is not checked.
     */
    public void scheduleActionForNotificationWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForNotification(mainDict);
                return;
            }
        }
        openAppForIdentifier(identifier);
        mNotificationDictForApp = mainDict;
    }

    public void scheduleActionWhenDoneWithParams(final PapyrusActionParams params, SubViewController controller) {
        // A null controller falls back to the topmost sub view. Only store views can hold a
        // deferred action; any other controller ignores it.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).scheduleActionWhenDoneWithParams(params);
        }
    }

    public void scheduleDownloadingFile(StoreFile file) {
        // The queue is saved right after the add so the reservation is kept on disk.
        mFileStorage.addFileToDownloadQueue(file);
        mFileStorage.saveDownloadQueue();

        updateCatalogView();

        String msg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(msg);
    }

    public void scheduleDownloadingItem(MyBooksItem item) {
        // Only book items are checked for storage space; store files are queued without this
        // check.
        if (!hasEnoughStorage()) {
            String msg = BKResources.getLocalizedString(R.string.msg_mybooks_029, "허용된 저장 용량을 초과하였습니다.");
            alertMessage(msg);
            return;
        }

        mBooksStorage.addItemToDownloadQueue(item);
        mBooksStorage.saveDownloadQueue();

        updateCatalogView();

        String msg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(msg);
    }

    /**
     * Handlers added before initialization are queued. Once mInitializeDone is set, they run
     * immediately and synchronously with a null parameter.
     */
    public void scheduleInitialHandler(RunBlock handler) {
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * This method is empty in this class, so the notification is not scheduled here unless a
     * subclass overrides it.
     */
    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {}

    public void scheduleNotificationWithParams(final PapyrusActionParams params, final String identifier) {
        queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreNotification notification = (StoreNotification)param;
                ArrayList<NotificationDate> dates = getNotificationDatesForParams(params);

                if (dates != null) {
                    scheduleNotificationWithDates(notification, dates);
                }

                // The confirmation is shown even when no dates were derived from the params.
                String msg = BKResources.getLocalizedString(R.string.msg_notification_001, "로컬 알림이 등록되었습니다.");
                showMessage(msg);
            }
        });
    }

    public void scheduleScriptForDataDictWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performScriptForDataDict(mainDict);
                return;
            }
        }
        if (!NSDictionary.getBoolForKey(mainDict, "prevents-open-app")) {
            this.openAppForIdentifier(identifier);
            mScriptDictForApp = mainDict;
        }
    }

    public void scheduleScriptWhenDoneWithParams(final PapyrusActionParams params, SubViewController controller) {
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).scheduleScriptWhenDoneWithParams(params);
        }
    }

    // MARK: - Accessors

    public void setCurrentSubView(String subViewName) {
        mCurrentSubView = subViewName;
    }

    public void setDeferredAppParams(HashMap<String, Object> mainDict, Uri url) {
        // An action takes precedence over a script. If the dict has neither, both stored dicts
        // stay as they were. The URL is replaced every time, even with null.
        if (NSDictionary.getStringForKey(mainDict, "action") != null) {
            mActionDictForApp = mainDict;
        } else if (NSDictionary.getStringForKey(mainDict, "script") != null) {
            mScriptDictForApp = mainDict;
        }
        mOpenURLForApp = url;
    }

    /**
     * Each shared per-app object is released before the one for the new identifier and storage
     * path is fetched, so the old app's instances are not kept alive.
     */
    public void setIdentifier(String identifier, String storagePath, PapyrusPackage appPackage) {
        mIdentifier = identifier;
        mStoragePath = storagePath;
        mAppPackage = appPackage;

        // Observers are removed from the old instances before they are released and added to the
        // new ones at the end. This controller then only gets callbacks from the current app's
        // store, cloud, tracker and article store.
        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        mArticleStore.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, storagePath);

        MainCloud.releaseMainCloud(mMainCloud);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, storagePath);

        MainTracker.releaseMainTracker(mMainTracker);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier, storagePath);

        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        mMainAnalytics = MainAnalytics.getMainAnalyticsForIdentifier(identifier, storagePath);

        ArticleStore.releaseMainStore(mArticleStore);
        mArticleStore = ArticleStore.getMainStoreForIdentifier(identifier, storagePath);

        PackageStorage.releaseMainStorage(mPackageStorage);
        mPackageStorage = PackageStorage.getMainStorageForIdentifier(identifier, storagePath);

        MyBooksStorage.releaseMainStorage(mBooksStorage);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, storagePath);

        StoreFileStorage.releaseMainStorage(mFileStorage);
        mFileStorage = StoreFileStorage.getMainStorageForIdentifier(identifier, storagePath);

        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        mBookcaseStorage = BookcaseStorage.getMainStorageForIdentifier(identifier, storagePath);

        WorkManager.releaseWorkManager(mWorkManager);
        mWorkManager = WorkManager.getWorkManagerForIdentifier(identifier, storagePath);

        RightsManager.releaseMainManager(mRightsManager);
        mRightsManager = RightsManager.getMainManagerForIdentifier(identifier, storagePath);

        RecentBookList.releaseMainList(mRecentBooks);
        mRecentBooks  = RecentBookList.getMainListForIdentifier(identifier, storagePath);

        ReadingNoteList.releaseMainList(mReadingNotes);
        mReadingNotes = ReadingNoteList.getMainListForIdentifier(identifier, storagePath);

        ReadingHistory.releaseMainHistory(mReadingHistory);
        mReadingHistory = ReadingHistory.getMainHistoryForIdentifier(identifier, storagePath);

        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        mPlaylistStorage  = PlaylistStorage.getMainStorageForIdentifier(identifier, storagePath);

        WishList.releaseMainList(mWishList);
        mWishList = WishList.getMainListForIdentifier(identifier, storagePath);

        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
        mScriptRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier(identifier, storagePath);

        BKWebProcessPool.releaseProcessPool(mWebProcessPool);
        mWebProcessPool = BKWebProcessPool.getProcessPoolForIdentifier(identifier, storagePath);

        AppSettings.releaseMainSettings(mAppSettings);
        mAppSettings =  AppSettings.getMainSettingsForIdentifier(identifier, storagePath);

        UserSettings.releaseMainSettings(mUserSettings);
        mUserSettings = UserSettings.getMainSettingsForIdentifier(identifier, storagePath);

        // ReadingSeries is created fresh on every call rather than shared per identifier.
        mReadingSeries = new ReadingSeries();

        mUserDefaults = NSUserDefaults.getUserDefaultsWithSuiteName(identifier);

        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        mArticleStore.addObserver(this);

        mPackageStorage.setDelegate(this);

        // Ads are loaded only after mAppSettings points at the new app's settings.
        AdsStore mainStore = AdsStore.getMainStore();
        mainStore.loadAdsWithSettings(mAppSettings);
    }

    public void setSubView(String name) {
        SubViewController oldController = getCurrentSubViewController();
        SubViewController newController = getSubViewControllerForSubView(name,false);

        // When the requested view is unknown or already current, no switch happens, but the
        // sidebar below is still dismissed.
        if (newController != null && oldController != newController) {

            if (newController.isLoginRequired()) {
                if (!mMainCloud.isLoggedIn()) {
                    alertToLogin();
                    return ;
                }
            }

            // 접근가능한 멤버십이 있는지 여부를 검사한다.
            ArrayList<String> memberships = newController.getRequiredMemberships();

            if (memberships != null && memberships.size() > 0) {
                if (!mMainStore.hasAnyValidMembership(memberships)) {
                    String msg = BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다.");
                    alertMessage(msg);
                    return;
                }
            }

            // 새 컨트롤러의 화면 방향을 설정한다.
            SubViewController.SubViewOrientation orientation = mSubViewOrientation;
            // The current orientation is kept if the new view supports it. Otherwise the view's
            // preferred orientation is used.
            if (!newController.supportsOrientation(orientation)) {
                orientation = newController.getPreferredOrientation();
            }

            final SubViewController fnewController = newController;
            final SubViewController foldController = oldController;

            // The new view starts fully transparent and is added on top, so it fades in over the
            // old one.
            UIView.setAlpha(newController.getView(), 0);

            UIView.setFrame(newController.getView(), UIView.getBounds(mMainController.getContainerView()));

            // 서브뷰의 경우 자동 크기 조절 모드를 전체 다로 한다
            UIView.setAutoresizingMask(fnewController.getView(), 18);

            newController.setOrientation(orientation);
            mMainController.getContainerView().addView(fnewController.getView());

            // The two views cross-fade over 400 ms. The old view gets viewDidDisappear only after
            // the animation ends. Its presented views are dismissed before the fade starts.
            if (foldController != null) {
                foldController.dismissPresentedViews();
                BKAnimator.animateWithDuration(400, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setAlpha(fnewController.getView(), 1);
                        UIView.setAlpha(foldController.getView(), 0);
                    }
                }, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        foldController.viewDidDisappear();
                    }
                });
            } else {
                // With no previous view, the new view is shown at once without animation.
                UIView.setAlpha(newController.getView(), 1);
            }

            // viewWillAppear를 실행한다.
            if (!mViewAppearsFirstTime) {
                // viewWillAppear is skipped while the main view is appearing for the first time. A
                // controller that has not started yet gets the call deferred instead.
                if (newController.isStarted()) {
                    newController.viewWillAppear();
                } else {
                    newController.scheduleViewWillAppear();
                }
            }

            // The throbber is detached and reattached so it follows the new sub view.
            if (mThrobberView != null) {
                mThrobberView.didDisappear();
                mThrobberView.setSubView(name, null);
                mThrobberView.didAppear();
            }

            // This must come before saveRecentSubView, which reads mCurrentSubView.
            setCurrentSubView(name);

            // 상태바를 업데이트한다.
            updateStatusBarAppearance();

            // 화면 자동 꺼짐을 업데이트한다.
            updateIdleTimerStatus();

            // 화면 캡쳐 상태를 업데이트한다.
            updateScreenCaptureStatus();

            // 오디오 세션의 타입을 업데이트한다.
            updateAudioSessionType();

            // 화면 방향을 결정한다.
            configureOrientation();

            // 현재 뷰의 ID를 저장한다.
            saveRecentSubView();

            // 화면 전환이 완료되었음을 알린다.
            didSwitchSubView(name);
        }
        // 사이드바가 있다면 닫아준다.
        if (mSidebarController != null) {
            dismissSidebarView();
        }
    }

    public void setThrobberView(SubViewThrobberView throbberView) {
        mThrobberView = throbberView;
    }

    /**
     * Payment setup finishes when the last agent's handler fires. Agents are tracked by their
     * store key, so the run ends when that map becomes empty. With no agents at all, no handler
     * ever runs, so completeProcessingPurchases is not called and mPaymentStoresSetupDone stays
     * false.
     */
    public void setupPaymentStores() {
        final HashMap<Object, PaymentAgent> waitingAgents = new HashMap<Object, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.startSetupWithHandler(new RunBlock() {
                @Override
                public void run(Object param) {
                    // The handler parameter must be a Boolean. A failed setup only disables that
                    // agent's store and still counts toward completion.
                    boolean success = (Boolean)param;

                    if (!success) {
                        mMainStore.disablePaymentStore(agent.getStore());
                    }
                    waitingAgents.remove(agent.getStore());

                    if (waitingAgents.size() == 0) {
                        completeProcessingPurchases();
                        mPaymentStoresSetupDone = true;
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
    }

    public void shareText(String text) {
        Intent it = new Intent();

        it.setAction("android.intent.action.SEND");
        it.putExtra("android.intent.extra.TEXT", text);
        it.setType("text/plain");

        // The chooser is created with a null title.
        Intent intent = Intent.createChooser(it, null);
        startActivity(intent);
    }

    public void shareURL(Uri url) {
        Intent it = new Intent();

        it.setAction("android.intent.action.SEND");
        it.putExtra("android.intent.extra.TEXT", url.toString());
        it.setType("text/plain");

        Intent intent = Intent.createChooser(it, null);
        startActivity(intent);
    }

    @Override
    public boolean shouldAutorotate() {
        // The topmost sub view, or the main controller if there is none, can veto rotation.
        // Otherwise the decision falls to the superclass.
        SubViewController subViewController = getTopmostSubViewController();

        if (subViewController == null) {
            subViewController = mMainController;
        }
        if (subViewController != null) {
            if (!subViewController.shouldAutorotate())
                return false;
        }
        return super.shouldAutorotate();
    }

}
