package net.jalsavo.baseapp;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Central controller that maps action names from store pages, files and scripts onto handlers, and
 * routes scripts either to itself ("__MAIN__") or to the store sub-view through the job queue.
 */
public class MainViewBaseController extends BKViewController
    implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
        ArticleStore.StoreObserver, AdsStore.AdsStoreObserver,
        PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate,
        JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate,
        BKDevice.Observer, BKNetwork.Observer
{
    private SidebarViewBaseController mSidebarController;
    private MainAppViewBaseController mMainController;
    SubViewController mActionDispatcher;
    MainStore mMainStore;
    private String mCurrentSubView;
    private ArrayList<SubViewController> mPopupControllers;

    //------------------------------------------------------------------------------------------------------------
    // Actions
    //------------------------------------------------------------------------------------------------------------

    public void performActionWhenDoneForFile(StoreFile file) {
        // Nothing happens unless the file has an action to run when done.
        if (file.getActionWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("action", file.getActionWhenDone());
            dataDict.put("url", NSURL.getAbsoluteString(file.getURL()));
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());

            if (file.getParamsWhenDone() != null) {
                // Merged after the fixed keys, so params from the file override "action", "url",
                // "filename" and "path" when they share a name.
                dataDict.putAll(file.getParamsWhenDone());
            }

            SubViewController controller = getTopmostSubViewController();
            // A store view on top handles the action itself; any other top controller leaves it to
            // performActionForDataDict here.
            if (controller instanceof StoreViewBaseController) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
                ((StoreViewBaseController)controller).performActionForParams(params, null);
            }
            else {
                performActionForDataDict(dataDict);
            }
        }
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> dataDict, SubViewController controller) {
        // A null controller falls back to the topmost one; if that is not a store view, the result
        // is dropped.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).performActionWhenDoneWithResult(dataDict);
        }
    }

    public void performActionWithParams(String action, PapyrusActionParams params, StoreCatalog catalog, SubViewController controller) {
        // Recorded before any branch, so it is replaced even when the action name matches nothing
        // below.
        mActionDispatcher = controller;

        // Names are matched exactly and case-sensitively; an unknown action, or a known one
        // missing its required property, does nothing.
        if (action.equals("subview")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                switchSubViewWithParams(params, subView);

                // Cached sub-views are cleared only after the switch, so the switch runs while the
                // cache is still intact.
                if (params.boolValueForProperty("clear-cached-subviews", false)) {
                    clearCachedSubViews();
                }
            }
        }
        else if (action.equals("remove-subview")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                removeSubView(subView);
            }
        }
        else if (action.equals("subview-back")) {
            // With no popup open, "subview-back" is ignored rather than going back in the main
            // view.
            if (mPopupControllers.size() > 0) {
                if (params.boolValueForProperty("all-subviews", false)) {
                    dismissAllPopupViewControllers();
                }
                else {
                    dismissPopupViewController();
                }
            }
        }
        else if (action.equals("purchase")) {
            // A single "product" wins over a "products" list when both are given.
            String product = params.valueForProperty("product");
            if (product != null) {
                purchaseProductWithParams(params, product, catalog);
            }
            else {
                ArrayList<String> products = params.valuesForProperty("products");
                if (products != null) {
                    purchaseProductListWithParams(params, products, catalog);
                }
            }
        }
        else if (action.equals("preview")) {
            String product = params.valueForProperty("product");
            if (product != null) {
                previewProductWithParams(params, product);
            }
            else {
                String item = params.valueForProperty("item");
                if (item != null) {
                    previewItemWithParams(params, item);
                }
            }
        }
        else if (action.equals("open")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                openItemWithParams(params, item, catalog);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    openFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("update")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                updateItemWithParams(params, item);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    updateFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("download")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                downloadItemWithParams(params, item, catalog);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    downloadFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("import")) {
            // Import and export take a path resolved through the catalog rather than a raw
            // "filename" property, and do nothing if it resolves to null.
            String filename = getFilePathForCatalogWithParams(catalog, params);
            if (filename != null) {
                importFileWithParams(params, filename);
            }
        }
        else if (action.equals("export")) {
            String filename = getFilePathForCatalogWithParams(catalog, params);
            if (filename != null) {
                exportFileWithParams(params, filename);
            }
        }
        else if (action.equals("remove")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                removeItemWithParams(params, item);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    removeFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("discard-book")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                discardBookForItemWithParams(params, item);
            }
        }
        else if (action.equals("cancel")) {
            cancelCurrentDownloading();
        }
        else if (action.equals("restore")) {
            restorePurchasesWithParams(params);
        }
        else if (action.equals("event")) {
            String event = params.valueForProperty("event");
            if (event != null) {
                submitEventWithParams(params, event);
            }
        }
        else if (action.equals("coupon")) {
            // If the params yield no coupon, the coupon entry form is shown instead.
            StoreCoupon coupon = getCouponForParams(params);
            if (coupon != null) {
                registerCouponWithParams(params, coupon);
            }
            else {
                presentCouponForm();
            }
        }
        else if (action.equals("token")) {
            StoreToken token = getTokenForParams(params);
            if (token != null) {
                processTokenWithParams(params, token);
            }
        }
        else if (action.equals("invoice")) {
            PaymentInvoice invoice = getInvoiceForParams(params);
            if (invoice != null) {
                processInvoiceWithParams(params, invoice);
            }
        }
        else if (action.equals("wishlist")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                addItemToWishListWithParams(params, item);
            }
        }
        else if (action.equals("notification")) {
            String notification = params.valueForProperty("notification");
            if (notification != null) {
                scheduleNotificationWithParams(params, notification);
            }
        }
        else if (action.equals("notification-cancel")) {
            String notification = params.valueForProperty("notification");
            if (notification != null) {
                cancelNotificationWithParams(params, notification);
            }
            else {
                // With no "notification" name, every scheduled notification is cancelled.
                cancelAllNotificationsWithParams(params);
            }
        }
        else if (action.equals("enable-remote-notification")) {
            enableRemoteNotificationWithParams(params);
        }
        else if (action.equals("disable-remote-notification")) {
            disableRemoteNotificationWithParams(params);
        }
        else if (action.equals("enable-biometric")) {
            enableBiometricWithParams(params);
        }
        else if (action.equals("disable-biometric")) {
            disableBiometricWithParams(params);
        }
        else if (action.equals("contents")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                presentContentsViewForItemWithParams(params, item);
            }
        }
        else if (action.equals("marks")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                presentMarksViewForItemWithParams(params, item);
            }
        }
        else if (action.equals("app")) {
            String app = params.valueForProperty("app");
            Uri url = params.URLForProperty("url");
            // Precedence is "app" or "url" first, then "channel", then a catalog file path; only
            // the first match is used.
            if (app != null || url != null) {
                openAppWithParams(params, app, url, catalog);
            }
            else {
                String channel = params.valueForProperty("channel");
                if (channel != null) {
                    openAppForChannelWithParams(params, channel);
                }
                else {
                    String filename = getFilePathForCatalogWithParams(catalog, params);
                    if (filename != null) {
                        openAppForFileWithParams(params, filename);
                    }
                }
            }
        }
        else if (action.equals("app-close")) {
            closeCurrentApp();
        }
        else if (action.equals("article")) {
            String identifier = params.valueForProperty("article");
            if (identifier != null) {
                openArticleForIdentifier(identifier);
            }
        }
        else if (action.equals("ad")) {
            String identifier = params.valueForProperty("ad");
            if (identifier != null) {
                openAdWithParams(params, identifier);
            }
        }
        else if (action.equals("link")) {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                openURLWithParams(params, url);
            }
        }
        else if (action.equals("sidebar")) {
            // Present and close are guarded so a repeated "sidebar" action cannot stack a second
            // sidebar, and a stray close is ignored.
            if (mSidebarController == null) {
                presentSidebarView();
            }
        }
        else if (action.equals("sidebar-close")) {
            if (mSidebarController != null) {
                dismissSidebarView();
            }
        }
        else if (action.equals("purchases")) {
            presentPurchasesView();
        }
        else if (action.equals("coupons")) {
            presentCouponsView();
        }
        else if (action.equals("recharger")) {
            presentRechargerView();
        }
        else if (action.equals("cloud") || action.equals("login")) {
            presentCloudView();
        }
        else if (action.equals("privacy")) {
            presentPrivacyView();
        }
        else if (action.equals("adult")) {
            presentAdultView();
        }
        else if (action.equals("passcode")) {
            presentPasscodeView();
        }
        else if (action.equals("notice")) {
            presentNoticeView();
        }
        else if (action.equals("support") || action.equals("help")) {
            presentSupportView();
        }
        else if (action.equals("works")) {
            presentWorksView();
        }
        else if (action.equals("settings")) {
            presentSettingsView();
        }
        else if (action.equals("about")) {
            presentAboutView();
        }
        else if (action.equals("clear-cache")) {
            clearCacheWithParams(params);
        }
        else if (action.equals("reset-catalogs")) {
            resetCatalogsWithParams(params);
        }
        else if (action.equals("reset-app")) {
            resetAppWithParams(params);
        }
        else if (action.equals("work-start")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                startWorkServiceForSubView(subView, getWorkInfoForParams(params, subView));
            }
        }
        else if (action.equals("work-stop")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                stopWorkServiceForSubView(subView);
            }
        }
        else if (action.equals("floating-start")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                startFloatingForSubView(subView);
            }
        }
        else if (action.equals("floating-stop")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                stopFloatingForSubView(subView);
            }
        }
        else if (action.equals("vpn-start")) {
            startVpnServiceWithParams(params);
        }
        else if (action.equals("vpn-stop")) {
            stopVpnServiceWithParams(params);
        }
        else if (action.equals("shortcut")) {
            String app = params.valueForProperty("app");
            if (app != null) {
                createShortcutForAppWithParams(params, app);
            }
        }
        else if (action.equals("intent")) {
            String intentAction = params.intentForProperty("intent");
            if (intentAction != null) {
                Intent intent = new Intent(intentAction);

                String packageName;
                // "includes-package" overrides any explicit "package" property.
                // Uri.fromParts("package", name, null) yields an opaque URI of the form "package:"
                // followed by the name.
                if (params.boolValueForProperty("includes-package", false)) {
                    packageName = getPackageName();
                    intent.setData(Uri.fromParts("package", packageName, null));
                }
                else {
                    packageName = params.valueForProperty("package");
                    if (packageName != null) {
                        intent.setData(Uri.fromParts("package", packageName, null));
                    }
                }

                String intentCategory = params.intentCategoryForProperty("category");
                if (intentCategory != null) {
                    intent.addCategory(intentCategory);
                }
                // Added only when asked for; a caller launching from a non-activity context needs
                // this flag.
                if (params.boolValueForProperty("new-task", false)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                startActivity(intent);
            }
        }
        else if (action.equals("back")) {
            // The flag passed here is false; callers of handleBackPressed elsewhere may pass true.
            handleBackPressed(false);
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Scripts
    //------------------------------------------------------------------------------------------------------------

    private boolean mInitializeDone;
    private ArrayList<RunBlock> mInitialHandlers;
    private BKJobQueue mJobQueue;

    public void performScriptForDataDict(HashMap<String,Object> dataDict) {
        // A missing "script" becomes an empty script rather than null.
        final String script = NSDictionary.getStringForKey(dataDict, "script", "");
        // Scripts from a data dict always run against the "MainApp" catalog, wrapped in a display
        // unit named "__SCRIPT__".
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__SCRIPT__", "catalog", catalog.getIdentifier(), dataDict);
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object object) {
                // With "needs-updating-catalog", the catalog is downloaded first and the script
                // runs only from the download handler.
                if (NSDictionary.getBoolForKey(dataDict, "needs-updating-catalog", false)) {
                    downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            performScriptForDisplayUnit(script, displayUnit, catalog);
                        }
                    });
                }
                else {
                    performScriptForDisplayUnit(script, displayUnit, catalog);
                }
            }
        };

        // Defer until initialization has finished
        if (!mInitializeDone) {
            // Blocks are appended in call order; this method never runs them itself once they are
            // queued here.
            mInitialHandlers.add(block);
        }
        else {
            block.run(null);
        }
    }

    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String,Object> params = new HashMap<>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubView = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "close-book");
        // Default 10 ms before queuing the script; raised to 300 ms below when an open book view
        // is dismissed first.
        long delay = 10L;

        params.put("subview", subView);
        params.put("script", script);
        // The unit's whole data dict travels with the script as "formData".
        params.put("formData", displayUnit.getDataDict());

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            delay = 300L;
        }

        // Switch to store subview if the script is running on other sub-view
        if (subView != null && !subView.equals(mCurrentSubView) && !subView.equals("__MAIN__")) {
            // The last popup controller is the topmost one; if it already shows the target
            // sub-view, no switch is queued.
            SubViewController controller = (SubViewController)NSArray.getLastObject(mPopupControllers);
            if (controller == null || !subView.equals(controller.getSubView())) {
                // Without "switch-subview" the script still runs but the visible sub-view stays as
                // it is.
                if (switchSubView) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }

        // "__MAIN__" scripts go to the main view's job; every other sub-view, including null, goes
        // to the store view's job. The switch job above is added at once and the script job only
        // after the delay, so the switch is always added to the queue first.
        BaseKit.performBlockAfterDelay(delay, "__MAIN__".equals(subView) ?
                new Runnable() {
                    @Override
                    public void run() {
                        mJobQueue.addJobNamed("MainView:PerformScript", params);
                    }
                } :
                new Runnable() {
                    @Override
                    public void run() {
                        mJobQueue.addJobNamed("StoreView:PerformScript", params);
                    }
                });
    }

    public void performScriptWhenCloseForItem(MyBooksItem item, long location) {
        // The catalog view must be a MainAppCatalogView; any other type makes this cast throw. The
        // same holds for every script hook below.
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "close");
        dataDict.put("item", item.getIdentifier());
        // "location" and "reading-done" let the close script tell where reading stopped and
        // whether the book was finished.
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        dataDict.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("close", dataDict);
    }

    public void performScriptWhenCloseForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        // Package hooks pass identifier, type and version under "app", "type" and "version"; the
        // install and open hooks use the same keys.
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenCloseForType("app", dataDict);
    }

    public void performScriptWhenControlForAction(String action) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", action);
        catalogView.performScriptWhenControlForAction(action, dataDict);
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        // Nothing happens unless the file carries a script to run when done.
        if (file.getScriptWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("script", file.getScriptWhenDone());
            dataDict.put("url", NSURL.getAbsoluteString(file.getURL()));
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // "subview" is added only when the file names one, so the key is absent rather than
            // null otherwise.
            if (file.getSubViewWhenDone() != null) {
                dataDict.put("subview", file.getSubViewWhenDone());
            }

            SubViewController controller = getTopmostSubViewController();
            // A store view on top runs the script itself; otherwise it goes through
            // performScriptForDataDict and may wait for initialization.
            if (controller instanceof StoreViewBaseController) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
                ((StoreViewBaseController)controller).performScriptForParams(params);
            }
            else {
                performScriptForDataDict(dataDict);
            }
        }
    }

    public void performScriptWhenDoneWithResult(HashMap<String,Object> dataDict, SubViewController controller) {
        // A null controller falls back to the topmost one; a result for a non-store controller is
        // dropped.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).performScriptWhenDoneWithResult(dataDict);
        }
    }

    public void performScriptWhenFirstOpenWithReferrer(String referrer) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        // A null referrer leaves the dict empty instead of holding a null value.
        if (referrer != null) {
            dataDict.put("referrer", referrer);
        }
        catalogView.performScriptWhenFirstOpenWithParams(dataDict);
    }

    public void performScriptWhenInstallForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenInstallForType("app", dataDict);
    }

    public void performScriptWhenKeepReadingForItem(MyBooksItem item, long duration, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "keep-reading");
        dataDict.put("item", item.getIdentifier());
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        // Duration arrives in milliseconds and is passed in seconds as a float, e.g. 2500 becomes
        // 2.5.
        dataDict.put("duration", duration / 1000.0f);
        catalogView.performScriptWhenReadForAction("keep-reading", dataDict);
    }

    public void performScriptWhenLinkForDataDict(HashMap<String,Object> dataDict) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<>();
        // The catalog view gets its own shallow copy, so key changes there do not touch the
        // caller's map.
        params.putAll(dataDict);
        catalogView.performScriptWhenLinkWithParams(params);
    }

    public void performScriptWhenNotifyForDataDict(HashMap<String,Object> dataDict) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<>();
        params.putAll(dataDict);
        catalogView.performScriptWhenNotifyWithParams(params);
    }

    public void performScriptWhenOpenForItem(MyBooksItem item, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "open");
        dataDict.put("item", item.getIdentifier());
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        dataDict.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("open", dataDict);
    }

    public void performScriptWhenOpenForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenOpenForType("app", dataDict);
    }

}
