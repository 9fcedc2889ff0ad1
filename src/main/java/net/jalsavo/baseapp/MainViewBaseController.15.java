package net.jalsavo.baseapp;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIWebViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller. It presents popups, the sidebar and web pages, and routes store, cloud,
 * billing, book and device callbacks through the many observer and delegate roles it implements.
 */
public class MainViewBaseController extends BKViewController
        implements MainStore.StoreObserver,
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
        BKNetwork.Observer {
    private BookcaseStorage mBookcaseStorage;
    MyBooksStorage mBooksStorage;
    MainStore mMainStore;
    private MainCloud mMainCloud;
    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;
    SubViewController mActionDispatcher;
    private SubViewController.SubViewOrientation mSubViewOrientation;
    private BKJobQueue mJobQueue;

    private StoreFile mFileToPrompt;
    private MyBooksItem mItemToPrompt;
    private StoreEvent mEventToPrompt;
    /**
     * Holds an event whose URL was opened away from the app, so it can be checked again later
     * through processDeferredEvent.
     */
    private StoreEvent mDeferredEvent;

    boolean mIgnoresAddingItems;

    private boolean mViewControllerPresented = false;


    public void presentPopupViewForIdentifier(String identifier, StoreCatalog catalog, HashMap<String,Object> dataDict) {
        // A "catalog" entry in dataDict overrides the catalog argument.
        String catalogName = (dataDict != null) ? NSDictionary.getStringForKey(dataDict, "catalog") : null;
        if (catalogName != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogName);
        }
        // The catalog must be non-null by this point, either passed in or found through the
        // "catalog" key of dataDict. An identifier with no display unit does nothing.
        DisplayUnit dU = catalog.getDisplayUnitForIdentifier(identifier);
        if (dU != null) {
            if (dataDict != null) {
                dU.appendDataDict(dataDict);
            }
            presentPopupViewForDisplayUnit(dU, catalog);
        }
    }

    public void presentPrivacyView() {
        String privacyView = getSubViewForType("privacy");
        // Nothing happens when no subview is set up for this type, or when its popup is already
        // showing, so repeated taps do not stack copies.
        if ((privacyView != null) && !isPopupControllerForSubViewPresented(privacyView)) {
            SubViewController popupController = getSubViewControllerForSubView(privacyView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentPurchasesView() {
        String purchaseView = getSubViewForType("purchases");
        if ((purchaseView != null) && !isPopupControllerForSubViewPresented(purchaseView)) {
            SubViewController popupController = getSubViewControllerForSubView(purchaseView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentRechargerView() {
        String rechargeView = getSubViewForType("recharger");
        if ((rechargeView != null) && !isPopupControllerForSubViewPresented(rechargeView)) {
            SubViewController popupController = getSubViewControllerForSubView(rechargeView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentSettingsView() {
        String settingsView = getSubViewForType("settings");
        if ((settingsView != null) && !isPopupControllerForSubViewPresented(settingsView)) {
            SubViewController popupController = getSubViewControllerForSubView(settingsView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentSidebarView() {
        final SidebarViewBaseController sidebarController =
                (SidebarViewBaseController) createSubViewController(getClassForName("mainview", "SidebarViewController"));
        // The sidebar starts one full view width to the left, fully off screen, and slides to x =
        // 0 below. For a 400-wide view the frame runs from -400 to 0.
        UIView.setFrame(sidebarController.getView(), new Rect(-UIView.getBounds(getView()).width, 0.0F, UIView.getBounds(getView()).width, UIView.getBounds(getView()).height));
        UIView.setAutoresizingMask(sidebarController.getView(), 18);
        sidebarController.setOrientation(mSubViewOrientation);
        getView().addView(sidebarController.getView());
        // dim view
        UIView.setFrame(mMainController.getDimView(), UIView.getBounds(getView()));
        // The dim view starts transparent and fades to full alpha in the same 200 ms animation as
        // the slide.
        UIView.setAlpha(mMainController.getDimView(), 0.0F);
        UIView.setHidden(mMainController.getDimView(), false);
        // The dim view is inserted at the sidebar's child index, which places it directly beneath
        // the sidebar and above the rest of the content.
        getView().addView(mMainController.getDimView(), getView().indexOfChild(sidebarController.getView()));
        // animation
        BKAnimator.animateWithDuration(200L, new Runnable() {
            @Override
            public void run() {
                float width = UIView.getBounds(getView()).width;
                float height = UIView.getBounds(getView()).height;
                UIView.setFrame(sidebarController.getView(), new Rect(0.0F, 0.0F, width, height));
                UIView.setAlpha(mMainController.getDimView(), 1.0F);
            }
        });
        // bindings
        sidebarController.setSubView("__SIDEBAR__");
        sidebarController.setPopupMode(false);
        mJobQueue.addJobHandler(sidebarController);
        mSidebarController = sidebarController;
        // start
        if (mSidebarController.isStarted()) {
            mSidebarController.viewWillAppear();
        } else {
            mSidebarController.scheduleViewWillAppear();
        }
    }

    public void presentStoreViewForCatalog(StoreCatalog catalog) {
        SubViewController popupController = getSubViewControllerForCatalog(catalog, true);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentSubView(String subView) {
        SubViewController popupController = getSubViewControllerForSubView(subView, true);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentSupportView() {
        String supportView = getSubViewForType("support");
        if ((supportView != null) && !isPopupControllerForSubViewPresented(supportView)) {
            SubViewController popupController = getSubViewControllerForSubView(supportView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    @Override
    public void presentViewController(Intent viewControllerToPresent, boolean animated, Runnable completion) {
        super.presentViewController(viewControllerToPresent, animated, completion);
        // Set only after super returns, so the flag marks that at least one controller has been
        // presented through this path.
        mViewControllerPresented = true;
    }

    public void presentWebViewController(Uri URL) {
        UIWebViewController webViewController = new UIWebViewController(URL);
        // Only one controller is presented here at a time. Any existing one is removed without
        // animation before the web view is shown.
        if (getPresentedViewController() != null) {
            // dismiss the view controller that is already presented
            dismissViewController(false);
        }
        presentViewController(webViewController, true, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentWorksView() {
        String worksView = getSubViewForType("works");
        if ((worksView != null) && !isPopupControllerForSubViewPresented(worksView)) {
            SubViewController popupController = getSubViewControllerForSubView(worksView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void previewItemWithParams(PapyrusActionParams params, String itemIdentifier) {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        String episode = params.valueForProperty("episode");
        boolean ignoresLocation = params.boolValueForProperty("ignores-recent-location", false);
        boolean ignoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        // Embedded books, and valid books that are not managed, open at once. Everything else is
        // queried first.
        if (item.isEmbedded() || (item.hasValidBook() && !item.isManaged())) {
            openBookForItem(item, episode, ignoresLocation);
        } else {
            queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                @Override
                public void run(Object object) {
                    // After the query, the book opens only if the item now has an identifier and
                    // is managed. Otherwise the preview request is dropped silently.
                    if ((item.getIdentifier() != null) && item.isManaged()) {
                        if (ignoresAddingItems) {
                            freezeWithMessage(BKResources.getLocalizedString(R.string.msg_mybooks_026, "잠시 기다렸다가 읽기 시작해 주세요."));
                        }
                        openBookForItem(item, episode, ignoresLocation);
                    }
                }
            });
        }
    }

    public void previewItems(ArrayList<StoreItem> items, boolean ignoresAddingItems, StoreProduct product) {
        MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        ArrayList<MyBooksItem> addedItems = new ArrayList<>();
        // A true argument always wins. A false argument defers to the product's rule for
        // "preview".
        ignoresAddingItems = (!ignoresAddingItems) ? ignoresAddingItemsForProduct(product, "preview") : ignoresAddingItems;
        // iterate through items
        for (StoreItem item : items) {
            // Items already covered by a purchased product are skipped, so their stored type and
            // product are not overwritten with "preview".
            if (!containsItemInPurchasedProducts(item, true)) {
                MyBooksItem bookItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                bookItem.setType("preview");
                // A null product keeps whatever product the item already had.
                bookItem.setProduct((product != null) ? product.getIdentifier() : bookItem.getProduct());
                bookItem.setTitle(item.getTitle());
                bookItem.setShortTitle(item.getShortTitle());
                bookItem.setAuthor(item.getAuthor());
                bookItem.setPublisher(item.getPublisher());
                bookItem.setPublicationDate(item.getPublicationDate());
                bookItem.setExpiredDate(null);
                bookItem.synchronize();
                // An item is added to the default bookcase only once. Items already there are
                // updated but not reported as added.
                if (!ignoresAddingItems && !mBookcaseStorage.containsItemInBookcase(bookItem, bookcase)) {
                    mBookcaseStorage.addItemToBookcase(bookItem, bookcase);
                    addedItems.add(bookItem);
                }
            }
        }
        // Each item is synchronized inside the loop, but the bookcase is synchronized only once,
        // after all additions.
        mBookcaseStorage.synchronize();
        // didAddItems is called only when something was actually added. An empty list is never
        // reported.
        if (addedItems.size() > 0) {
            didAddItems(addedItems, bookcase);
        }
        updateCatalogView();
    }

    public void previewProductWithParams(PapyrusActionParams actionParams, String productIdentifier) {
        queryProductForIdentifier(productIdentifier, false, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreProduct product = (StoreProduct) object;
                // An unknown product does nothing, and no message is shown.
                if (product != null) {
                    previewItems(product.getItems(), actionParams.boolValueForProperty("ignores-adding-items", ignoresAddingItems()), product);
                }
            }
        });
    }

    public void processDeferredEvent(StoreEvent event) {
        // Install events are checked again on return: they are submitted only if the installed
        // app's URL now opens, otherwise the event's fail message is shown.
        if (event.getType().equals("install")) {
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            if (UIApplication.getSharedApplication().canOpenURL(eventURL)) {
                submitEvent(event);
            } else {
                alertMessage(event.getFailMessage());
            }
        } else {
            submitEvent(event);
        }
    }

    public void processEvent(StoreEvent event) {
        if (event.getType().equals("normal")) {
            // follow eventURL
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            // A normal event with an unusable URL is submitted at once instead of being deferred.
            if (eventURL != null) {
                UIApplication.getSharedApplication().openURL(eventURL);
            } else {
                submitEvent(event);
                return;
            }
        } else if (event.getType().equals("install")) {
            // install the new program
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            final Uri installURL = NSURL.getURLWithString(NSDictionary.getStringForKey(event.getDataDict(), "install-url"));
            // If the target app's URL already opens, the event is submitted immediately. Otherwise
            // the install URL is opened and the event waits.
            if (UIApplication.getSharedApplication().canOpenURL(eventURL)) {
                submitEvent(event);
                return;
            } else {
                UIApplication.getSharedApplication().openURL(installURL);
            }
        } else {
            // Unknown event types are ignored and never deferred.
            return;
        }
        // save a deferred event
        mDeferredEvent = event;
    }

    public void processInvoice(PaymentInvoice invoice) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processInvoice(invoice);
    }

    public void processInvoiceWithParams(PapyrusActionParams params, PaymentInvoice invoice) {
        // Freezing is on unless "freezes" is set to false.
        if (params.boolValueForProperty("freezes", true)) {
            String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
            freezeWithMessage(message);
        }
        mMainStore.processInvoice(invoice);
        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
        // The adding rule is stored on the controller, not passed to the store. It falls back to
        // ignoresAddingItems() when the parameter is absent.
        mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
    }

    public void processToken(StoreToken token) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processToken(token);
    }

    public void processTokenWithParams(PapyrusActionParams params, StoreToken token) {
        // Without network, nothing is sent and no follow-up action or script is scheduled. Only an
        // alert is shown. processToken has no such check.
        if (BKNetwork.isNetworkReachable()) {
            if (params.boolValueForProperty("freezes", true)) {
                String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(message);
            }
            mMainStore.processToken(token);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        } else {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        }
    }

    public void promotePointsForProduct(StoreProduct product) {
        // Only the first points identifier of the product is used. A product with no points does
        // nothing.
        String pointsIdentifier = (NSArray.safeArray(product.getPoints()).size() > 0) ?
                (String) product.getPoints().get(0) : null;
        if (pointsIdentifier != null) {
            queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                @Override
                public void run(Object object) {
                    StorePoints points = (StorePoints) object;
                    promoteProductForPoints(points);
                }
            });
        }
    }

    public void promoteProductForPoints(StorePoints pointsToPromote) {
        String productName = null;
        ArrayList<String> pls = null;
        // find a product from catalogs
        Iterator<StoreCatalog> iterator = mMainStore.getCatalogs().values().iterator();
        while (iterator.hasNext()) {
            StoreCatalog catalog = iterator.next();
            // find the display unit that promotes these points
            DisplayUnit dU = getDisplayUnitForPromoOfPoints(pointsToPromote, catalog);
            if (dU != null) {
                String action = NSDictionary.getStringForKey(dU.getDataDict(), "action");
                // A missing action counts as "purchase". Any other action is handed to
                // performActionForDisplayUnit and ends the promotion.
                if ((action == null) || action.equals("purchase")) {
                    productName = NSDictionary.getStringForKey(dU.getDataDict(), "product");
                    pls = getPointsIdentifiersForDisplayUnit(dU);
                    break;
                } else {
                    performActionForDisplayUnit(action, dU, catalog);
                    // stop now
                    return;
                }
            }
        }
        if (productName == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }
        final ArrayList<String> finalPls = pls;
        // query products
        queryProductForIdentifier(productName, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct) object;
                final PricingProduct pp = mMainStore.getDefaultPricingProductForProduct(product);
                // Without points identifiers on the display unit, the product is bought at its
                // default pricing with no points list attached.
                if (finalPls != null) {
                    queryPointsListForIdentifiers(finalPls, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsToAdd = (ArrayList<StorePoints>) object;
                            pp.setPointsList(pointsToAdd);
                            purchaseProduct(product, pp);
                        }
                    });
                } else {
                    purchaseProduct(product, pp);
                }
            }
        });
    }

    public void promptEvent(StoreEvent event) {
        // Events that can be repeated are always offered. Others are offered only until the store
        // records them as done.
        if (event.isDuplicatable() || !mMainStore.isEventDone(event)) {
            if (event.isLoginRequired() && !mMainCloud.isLoggedIn()) {
                alertToLogin();
                return;
            }
            String msg = event.getInfoMessage();
            // Quiet events without an info message skip the prompt and run at once.
            if ((msg == null) && event.isQuietMode()) {
                processEvent(event);
            } else {
                msg = (msg != null) ? msg :
                        String.format(BKResources.getLocalizedString(R.string.msg_store_006, "‘%s’ 이벤트에 참여하시겠습니까?"), event.getTitle());
                promptMessageWithNumber(1003,
                        BKResources.getLocalizedString(R.string.alert_submit_event, "이벤트 참여"), msg,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_submit, "참여하기"),
                        null);
                // Remembered alongside prompt 1003. A later prompt replaces the stored event.
                mEventToPrompt = event;
            }
        } else {
            String msg = event.getDoneMessage();
            // A quiet event without a done message stays silent when already done.
            if ((msg != null) || !event.isQuietMode()) {
                msg = (msg != null) ? msg : BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
                alertMessage(msg);
            }
        }
    }

    public void promptToCancelDownloadingFile(StoreFile file) {
        String msg = BKResources.getLocalizedString(R.string.msg_data_002, "다운로드를 취소하시겠습니까?");
        promptMessageWithNumber(1011,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"), msg,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);
        // Remembered alongside prompt 1011, which is used for files. Item downloads use 1010.
        mFileToPrompt = file;
    }

    public void promptToCancelDownloadingItem(final MyBooksItem item) {
        // While a file is being unzipped, no cancel prompt is offered. The user is only told to
        // wait, and mItemToPrompt is left unchanged.
        if (item.isUnzippingFile()) {
            String msg = BKResources.getLocalizedString(R.string.msg_mybooks_031, "처리 중입니다. 잠시만 기다려 주세요.");
            showMessage(msg);
        } else {
            String msg = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_002, "「%s」의 다운로드를 취소하시겠습니까?"), item.getTitle());
            promptMessageWithNumber(1010,
                    BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"), msg,
                    BKResources.getLocalizedString(R.string.label_no, "아니오"),
                    BKResources.getLocalizedString(R.string.label_yes, "예"),
                    null);
            mItemToPrompt = item;
        }
    }

}
