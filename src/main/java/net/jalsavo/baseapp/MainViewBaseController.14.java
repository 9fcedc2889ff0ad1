package net.jalsavo.baseapp;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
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
        JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate, PapyrusMarksView.Delegate,
        BKDevice.Observer, BKNetwork.Observer
{
    private WorkManager mWorkManager;

    private BKJobQueue mJobQueue;
    /**
     * Payloads kept for the next app view controller; they are consumed and cleared in the
     * callback of presentAppViewController.
     */
    private HashMap<String, Object> mScriptDictForApp;
    private HashMap<String, Object> mNotificationDictForApp;
    private HashMap<String, Object> mActionDictForApp;
    private Uri mOpenURLForApp;

    private AppSettings mAppSettings;
    MainStore mMainStore;
    private MainCloud mMainCloud;
    MyBooksStorage mBooksStorage;
    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;
    private SubViewController mMinimizedController;
    /**
     * Stack of presented popups; the last element is the most recently presented.
     */
    private ArrayList<SubViewController> mPopupControllers;
    private String mIdentifier;
    private String mCurrentSubView;
    private UIView mPopupView;

    private SubViewController.SubViewOrientation mSubViewOrientation;

    /**
     * The "data" key is present only when a URL is given.
     */
    public void performScriptWhenReceiveForEventAction(String action, Uri url) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("action", action);
        if (url != null) {
            data.put("data", url.toString());
        }
        appView.performScriptWhenReceiveForEventAction(action, data);
    }

    public void performScriptWhenRegisterNotificationsWithDeviceToken(String deviceToken) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("device-token", deviceToken);
        appView.performScriptWhenRegisterNotificationsWithParams(params);
    }

    public void performScriptWhenSaveMarksForItem(ArrayList<PapyrusMark> marks, MyBooksItem item) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<Object> items = new ArrayList<Object>();
        // Each mark becomes a plain map for the script; an empty list sends an empty "marks"
        // array.
        for (PapyrusMark mark : marks) {
            HashMap<String,Object> m = new HashMap<String,Object>();
            m.put("location", mark.getLocation());
            m.put("length", mark.getLength());
            m.put("volume", mark.getVolume());
            m.put("markedTime", mark.getMarkedTime());
            m.put("previewText", mark.getPreviewText());
            m.put("source", mark.getSource());
            items.add(m);
        }
        data.put("action", "save-marks");
        data.put("item", item.getIdentifier());
        data.put("marks", items);
        appView.performScriptWhenReadForAction("save-marks", data);
    }

    public void performScriptWhenStartWorkForAppIdentifier(String identifier, String subViewName) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("app", identifier);
        args.put("subview", subViewName);
        args.put("work-count", NSString.getStringWithInteger(mWorkManager.getNumberOfWorks()));
        // The "work-all-count" total is added only when mIdentifier is null.
        if (mIdentifier == null) {
            args.put("work-all-count", NSString.getStringWithInteger(mWorkManager.getNumberOfAllWorks()));
        }
        appView.performScriptWhenStartForType("work", args);
    }

    public void performScriptWhenStopWorkForAppIdentifier(String identifier, String subViewName) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("app", identifier);
        args.put("subview", subViewName);
        args.put("work-count", NSString.getStringWithInteger(mWorkManager.getNumberOfWorks()));
        if (mIdentifier == null) {
            args.put("work-all-count", NSString.getStringWithInteger(mWorkManager.getNumberOfAllWorks()));
        }
        appView.performScriptWhenStopForType("work", args);
    }

    public void performScriptWhenUninstallForPackage(PapyrusPackage pkg) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("app", pkg.getIdentifier());
        params.put("type", pkg.getType());
        params.put("version", pkg.getVersion());
        appView.performScriptWhenUninstallForType("app", params);
    }

    @Override
    public boolean prefersIdleTimerDisabled() {
        // The topmost popup takes precedence over the current sub-view, and the main controller is
        // the fallback. With none of these, the answer is false. The two methods below follow the
        // same rule.
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersIdleTimerDisabled() : false;
    }

    @Override
    public boolean prefersScreenCaptureDisabled() {
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersScreenCaptureDisabled() : false;
    }

    @Override
    public boolean prefersStatusBarHidden() {
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersStatusBarHidden() : false;
    }

    /**
     * Does nothing when no sub-view is configured for "about", when it is already shown as a
     * popup, or when no controller can be made for it. The other present...View methods of this
     * form follow the same rule.
     */
    public void presentAboutView() {
        String subView = getSubViewForType("about");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentAdultView() {
        String subView = getSubViewForType("adult");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    /**
     * The app view controller is built from an Intent, so its arguments go through the static
     * setInitialParams before it starts.
     */
    public void presentAppViewController(String identifier, String slug, PapyrusPackage pkg) {
        // get AppViewController class
        Class appViewControllerClass = getClassForName("appview", "AppViewController");

        // set initial params
        AppViewBaseController.setInitialParams(identifier, slug, pkg);

        // present AppViewController
        Intent intent = new Intent(getApplicationContext(), appViewControllerClass);
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
                // The presented controller must be a MainViewBaseController, or this cast throws.
                // Each pending payload is delivered at most once and is then reset to null, so a
                // later presentation does not replay it.
                MainViewBaseController appViewController = (MainViewBaseController) getPresentedViewController();
                appViewController.didEnterForeground();
                if (mNotificationDictForApp != null) {
                    appViewController.performActionForNotification(mNotificationDictForApp);
                }
                mNotificationDictForApp = null;
                if (mActionDictForApp != null) {
                    appViewController.performActionForDataDict(mActionDictForApp);
                }
                mActionDictForApp = null;
                if (mScriptDictForApp != null) {
                    appViewController.performScriptForDataDict(mScriptDictForApp);
                }
                mScriptDictForApp = null;
                if (mOpenURLForApp != null) {
                    appViewController.handleOpenURL(mOpenURLForApp);
                }
                mOpenURLForApp = null;
            }
        });
    }

    /**
     * Articles always open as static, at the recent location for the null episode.
     */
    public void presentArticleViewController(final PapyrusArticle book) {
        // get ArticleViewController class
        Class bookViewControllerClass = getClassForName("bookview", "ArticleViewController");

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, null,
                book.getRecentLocationForEpisode(null),
                true, /*asStatic*/
                this);

        // present ArticleViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        // Any already presented controller is dismissed without animation first, so the new reader
        // replaces it instead of stacking.
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episodeIdentifier) {
        // get BookViewController class
        Class bookViewControllerClass = getClassForName("bookview", getBookViewControllerNameForBook(book));

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, episodeIdentifier,
                book.getRecentLocationForEpisode(episodeIdentifier),
                false, /*asStatic*/
                this);

        // present BookViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        // Set before presenting, so storage callbacks during the reading session reach this
        // controller.
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episodeIdentifier, long location, boolean asStatic) {
        // get BookViewController class
        Class bookViewControllerClass = getClassForName("bookview", getBookViewControllerNameForBook(book));

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, episodeIdentifier,
                location,
                asStatic,
                this);

        // present BookViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        // Unlike the other overload, this presents without animation and opens at the given
        // location rather than the recent one.
        presentViewController(intent, false, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentCloudView() {
        String subView = getSubViewForType("cloud");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentContentsView(PapyrusBook book) {
        // Contents and marks views are always themed "White".
        String theme = "White";
        PapyrusContentsView popupView = PapyrusContentsView.loadFromXml();
        popupView.setBook(book);
        popupView.setDelegate(this);
        popupView.setTheme(theme);
        presentPopupView(popupView);
    }

    public void presentContentsViewForItem(final MyBooksItem item)
    {
        // Reading steps are synced here only while logged in to the cloud.
        if (item.hasReadingTracks() && mMainCloud.isLoggedIn()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        // Loading is deferred behind a frozen screen with a loading message. unfreeze runs whether
        // or not loadBook succeeds; on failure nothing is presented and no message is shown.
        if (!item.isBookLoaded()) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentContentsView(item.getBook());
                    }
                    unfreeze();
                }
            });
            return;
        }

        presentContentsView(item.getBook());
    }

    public void presentContentsViewForItemWithParams(PapyrusActionParams actionParams, String itemIdentifier)
    {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        // Stops with an alert when the item has no valid book, so the download is asked for first.
        if (!item.hasValidBook()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
            return;
        }
        presentContentsViewForItem(item);
    }

    public void presentCouponForm()
    {
        // The coupon form opens only when the setting yields a URL.
        Uri url = NSURL.getURLWithString(mAppSettings.getStringAtPath("Store/Coupon/URL"));
        if (url != null) {
            presentWebViewController(url);
        }
    }

    public void presentCouponsView()
    {
        String subView = getSubViewForType("coupons");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentMarksView(PapyrusBook book) {
        String theme = "White";
        PapyrusMarksView popupView = PapyrusMarksView.loadFromXml();
        popupView.setBook(book);
        popupView.setDelegate(this);
        popupView.setTheme(theme);

        presentPopupView(popupView);
    }

    public void presentMarksViewForItem(final MyBooksItem item)
    {
        // Unlike the contents view, this syncs whenever the item has reading tracks, with no login
        // check.
        if (item.hasReadingTracks()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (!item.isBookLoaded()) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentMarksView(item.getBook());
                    }
                    unfreeze();
                }
            });
            return;
        }

        presentMarksView(item.getBook());
    }

    public void presentMarksViewForItemWithParams(PapyrusActionParams actionParams, String itemIdentifier)
    {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        if (!item.hasValidBook()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
            return;
        }
        presentMarksViewForItem(item);
    }

    public void presentNoticeView() {
        String subView = getSubViewForType("notice");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPasscodeView() {
        String subView = getSubViewForType("passcode");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPaymentViewForProductIdentifier(String productIdentifier) {
        String subView = getSubViewForType("payment");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        // The product identifier is set only on payment controllers, and before presentation, so
        // it is in place when the view appears.
        if (popupController instanceof PaymentViewBaseController) {
            ((PaymentViewBaseController) popupController).setProductIdentifier(productIdentifier);
        }
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPopupView(final UIView popupView) {
        // The view covers the full root bounds and fades in from alpha 0.
        popupView.setFrame(getRootView().getBounds());
        popupView.setAlpha(0);
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1);
            }
        });
        // Only the last popup view is tracked; presenting another replaces this reference while
        // the earlier view stays in the root view.
        mPopupView = popupView;
    }

    /**
     * Pushes a sub-view controller as a popup over the root view. It does nothing if login is
     * required and the user is not logged in, or if required memberships are listed and none is
     * held. A null or empty membership list means no membership is needed.
     */
    public void presentPopupViewController(final SubViewController popupController) {
        if (popupController.isLoginRequired() && !mMainCloud.isLoggedIn()) {
            alertToLogin();
            return;
        }

        ArrayList<String> requiredMemberships = popupController.getRequiredMemberships();
        if (requiredMemberships != null && requiredMemberships.size() > 0
                && !mMainStore.hasAnyValidMembership(requiredMemberships)) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다."));
            return;
        }

        // adjust orientation if needed:
        SubViewController.SubViewOrientation orientation = mSubViewOrientation;
        // The current sub-view orientation is kept when the popup supports it; otherwise the
        // popup's own preferred orientation is used.
        if (!popupController.supportsOrientation(orientation)) {
            orientation = popupController.getPreferredOrientation();
        }

        // add ViewController's view to RootView first:
        UIView.setFrame(popupController.getView(), getRootView().getBounds());
        // The view starts transparent and is added to the root before the fade, so it appears at
        // once at full size and fades in over 300.
        UIView.setAlpha(popupController.getView(), 0);
        popupController.setOrientation(orientation);
        getRootView().addView(popupController.getView());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(popupController.getView(), 1);
            }
        });

        // if there is no presentedViewController:
        if (getPresentedViewController() == null) {
            SubViewController activeViewController = getCurrentSubViewController();
            if (mPopupControllers.size() > 0) {
                SubViewController topmostController = getTopmostPopupController();
                if (topmostController != null) {
                    activeViewController = topmostController;
                }
            }
            // A controller that has started gets viewDidDisappear; one that has not yet started
            // has its pending viewWillAppear cancelled instead, so it never sees an appear without
            // a disappear.
            if (activeViewController != null) {
                if (activeViewController.isStarted()) {
                    activeViewController.viewDidDisappear();
                } else {
                    activeViewController.cancelViewWillAppear();
                }
            }
            updateStatusBarAppearance();
        }

        // hide minimized controller
        if (mMinimizedController != null) {
            mMinimizedController.viewDidDisappear();
        }

        // dismiss sidebar controller
        if (mSidebarController != null) {
            dismissSidebarView();
        }

        // add it to popupControllers
        mPopupControllers.add(popupController);

        // if controller is started:
        if (popupController.isStarted()) {
            popupController.viewWillAppear();
        } else {
            // A popup that has not started yet gets viewWillAppear later, when it starts, rather
            // than now.
            popupController.scheduleViewWillAppear();
        }

        // update preferences
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        // configure
        configureOrientation();
    }

    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        String subViewName = getSubViewForDisplayUnit(displayUnit);
        // The default is false, so a display unit without "switch-subview" never queues a switch.
        boolean switchSubView = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        // The display unit's whole data dict is passed as the fallback when it has no "params"
        // entry.
        HashMap<String,Object> paramsDict = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusActionParams params = new PapyrusDataActionParams(paramsDict);
        if (catalog != null) {
            params.setValueForProperty("catalog", catalog.getIdentifier());
        }
        params.setValueForProperty("display-unit", displayUnit.getIdentifier());
        // The popup action is told to run on the sub-view that is current when it executes.
        params.setValueForProperty("subview", "__CURRENT__");
        final HashMap<String,Object> request = new HashMap<String,Object>();
        request.put("subview", subViewName);
        request.put("action", "popup");
        request.put("params", params);

        // A switch job is queued only when switch-subview is set and the target differs from the
        // current sub-view, from "__MAIN__" and from the topmost popup's sub-view. A null name
        // never switches.
        if (subViewName != null && !subViewName.equals(mCurrentSubView) && !subViewName.equals("__MAIN__")) {
            // launch SubViewController before presenting popup view.
            SubViewController popupController = (SubViewController) NSArray.getLastObject(mPopupControllers);
            if (popupController == null || !subViewName.equals(popupController.getSubView())) {
                if (switchSubView) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subViewName);
                }
            }
        }

        // The perform job is queued after a delay, so any switch job queued above is already ahead
        // of it. "__MAIN__" goes to the main-view job; any other name, null included, goes to the
        // store-view job.
        BaseKit.performBlockAfterDelay(10, "__MAIN__".equals(subViewName)
                ? new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("MainView:PerformAction", request);
            }
        }
                : new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", request);
            }
        });
    }

}
