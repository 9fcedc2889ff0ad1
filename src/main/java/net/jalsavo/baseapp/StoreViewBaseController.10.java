package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Base controller for store screens. It observes the store, the cloud, file storage, media and its
 * store views. Most view requests are forwarded to the main view controller, and most store
 * callbacks do nothing here.
 */
public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl,
        MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate,
        StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate,
        UIImagePickerController.Delegate {
    /**
     * The catalog this controller shows. Store callbacks compare catalog identifiers against it,
     * and URL form responses are merged into it.
     */
    private StoreCatalog mCatalog = null;
    private StoreBottomSheetBaseView mBottomSheetView = null;
    private StorePopupBaseView mPopupView = null;
    private BKAudioPlayer mAudioPlayer = null;
    private BKAudioRecorder mAudioRecorder = null;
    /**
     * Set when a guide popup is presented for a store view.
     */
    private boolean mPresentingGuidePopup = false;

    // 액션이 폼 데이터를 URL로 전송한 다음에 작업하기 위한 변수
    private boolean mSubmittingToURL = false;
    /**
     * Action params kept from the start of a URL submission until its response arrives in
     * storeDidSubmitDataToURL.
     */
    private PapyrusActionParams mParamsForSubmitting = null;

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String panesName, int error) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> paymentMethods, int error) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile storeFile, String filePath) {
        // A finished store download changes how items are drawn, so the catalog view is refreshed.
        updateCatalogView();
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> balances) {
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> balances) {
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints rewardPoints, ArrayList<PaymentInvoice> invoices) {
        // A purchase may change the point balance, so the balance is queried again when
        // needsInquiringPoints allows it.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints rewardPoints, ArrayList<PaymentInvoice> invoices) {
        // Same rule as for a single product.
        if (needsInquiringPoints()) {
            getMainStore().inquirePoints();
        }
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String productIdentifier) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long fileSize) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile storeFile, long fileSize) {

    }


    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long fileSize) {
    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    /**
     * Runs only while a form submission started by this controller is pending, and ignores
     * responses that arrive at any other time. The view is unfrozen first. The response is then
     * merged into the catalog form using the params saved at submission time. Finally the done
     * action and the done script run with no result.
     */
    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> params, Uri url, HashMap<String, Object> responseData) {
        if (mSubmittingToURL) {
            unfreeze();

            submitFormDataForCatalogWithParams(responseData, mCatalog, mParamsForSubmitting);
            performActionWhenDoneWithResult((HashMap<String, Object>) null);
            performScriptWhenDoneWithResult((HashMap<String, Object>) null);

            // Cleared only after the follow-up steps, so the flag stays set while they run. The
            // saved params are released together with it.
            mSubmittingToURL = false;
            mParamsForSubmitting = null;
        }
    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    /**
     * Updates for other catalogs are ignored. Only a change to the catalog this controller shows
     * triggers didUpdateCatalog.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
            didUpdateCatalog();
        }
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String panesName) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> paymentMethods) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile storeFile, int error) {
        // Error 206 skips the alert entirely. The catalog view is still refreshed below, so the
        // download state shown is always updated.
        if (error != 206) {
            String format = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
            String message = String.format(format, storeFile.getFilename());
            // Error -1001 replaces the filename message with the generic network message. Every
            // other code shows the message naming the file.
            if (error == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, error);
        }

        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile storeFile) {
        // The main controller's per-file action and script run before the catalog view is
        // refreshed.
        getMainViewController().performActionWhenDoneForFile(storeFile);
        getMainViewController().performScriptWhenDoneForFile(storeFile);

        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile storeFile, long fileSize) {
    }

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile storeFile, long expectedSize) {
        // Refreshed when a download starts so that the view can reflect the file in progress.
        updateCatalogView();
    }

    @Override
    public void storeViewAddOperation(StoreBaseView view, Runnable operation) {
        addOperation(operation);
    }

    /**
     * Only audio can be played here. Remote URLs are always allowed. A local file must exist and
     * must not be the file the recorder is still writing, so a recording cannot be played back
     * before it has finished.
     */
    @Override
    public boolean storeViewCanPlayWithURLForMedia(Uri url, String mediaType) {
        if (mediaType.equals("audio")) {
            if (NSURL.isFileURL(url)) {
                String filePath = url.getPath();
                if (BKFileManager.fileExistsAtPath(filePath)) {
                    // For example, while recording to a.m4a, a.m4a answers false and b.m4a answers
                    // true. Once the recording finishes, both answer true.
                    return mAudioRecorder.isFinished() || !url.equals(mAudioRecorder.getURL());
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView view, StoreItem item, boolean checksExpireTime) {
        MainViewController mainViewController = getMainViewController();
        return mainViewController.containsItemInPurchasedProducts(item, checksExpireTime);
    }

    @Override
    public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView view, StoreProduct product, boolean checksExpireTime) {
        MainViewController mainViewController = getMainViewController();
        return mainViewController.containsItemsForProductInPurchasedProducts(product, checksExpireTime);
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView view, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        return null;
    }

    @Override
    public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView view, int index, PanesObjectView panesView) {
        // There may be no pane view at this index, and screen tracking is skipped in that case.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            trackScreenForStoreView(paneView);
        }
    }

    @Override
    public void storeViewDidCancelReloadingView(StoreBaseView view, ContainerObjectView containerView) {
        // Cancelling goes to the topmost navigation view, not to the view that asked.
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.cancelReloadingView(containerView);
    }

    @Override
    public void storeViewDidFireAction(StoreBaseView view, String actionNamespace, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        didFireAction(actionNamespace, dispatcher, params);
    }

    @Override
    public void storeViewDidRequestToAttachDataBinding(StoreBaseView view, ArrayList<String> identifiers) {
        // The requesting view is passed along with the identifiers. Detaching below passes the
        // view the same way.
        MainViewController mainViewController = getMainViewController();
        mainViewController.attachDataBinding(identifiers, view);
    }

    @Override
    public void storeViewDidRequestToDetachDataBinding(StoreBaseView view, ArrayList<String> identifiers) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.detachDataBinding(identifiers, view);
    }

    @Override
    public void storeViewDidRequestToDismissBottomSheetView(StoreBaseView view) {
        // Dismisses only when a bottom sheet is showing, so repeated requests do nothing.
        if (mBottomSheetView != null) {
            dismissBottomSheetView();
        }
    }

    @Override
    public void storeViewDidRequestToDismissPopupView(StoreBaseView view) {
        // Dismisses only when a popup is showing, so repeated requests do nothing.
        if (mPopupView != null) {
            dismissPopupView();
        }
    }

    @Override
    public void storeViewDidRequestToFreezeWithMessage(StoreBaseView view, String message) {
        freezeWithMessage(message);
    }

    /**
     * The guide is looked up in the catalog showcases first. When none exists, a placeholder
     * showcase unit is built from the identifier alone and marked as carrying its own SBML.
     */
    @Override
    public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView view, String identifier) {
        StoreCatalog catalog = view.getCatalog();

        DisplayUnit displayUnit = catalog.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};

            displayUnit = new DisplayUnit(identifier, "showcase", "__GUIDE__", dataDict);
        }

        // A unit with snooze set is not shown, and mPresentingGuidePopup keeps its previous value
        // in that case.
        if (!NSDictionary.getBoolForKey(displayUnit.getDataDict(), "snooze")) {
            presentPopupViewForDisplayUnit(displayUnit, view.getCatalog(), view);
            // Set only after presenting, so the flag reflects a guide popup that was actually
            // shown.
            mPresentingGuidePopup = true;
        }
    }

    @Override
    public void storeViewDidRequestToReloadMyBooksView(StoreBaseView view) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.reloadMyBooksView();
    }

    @Override
    public void storeViewDidRequestToReloadPackagesView(StoreBaseView view) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.reloadPackagesView();
    }

    @Override
    public void storeViewDidRequestToReloadPurchasesView(StoreBaseView view) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.reloadPurchasesView();
    }

    @Override
    public void storeViewDidRequestToReloadReadingsView(StoreBaseView view) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.reloadReadingsView();
    }

    @Override
    public void storeViewDidRequestToReloadWorksView(StoreBaseView view) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.reloadWorksView();
    }

    @Override
    public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView view) {
        unfreeze();
    }

    @Override
    public void storeViewDidRequestToUpdateCatalogView(StoreBaseView view) {
        updateCatalogView();
    }

    @Override
    public void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView view, PapyrusPackage papyrusPackage) {
        MainViewController mainViewController = getMainViewController();
        mainViewController.updatePackagesViewForPackage(papyrusPackage);
    }

    @Override
    public void storeViewDidScheduleToReloadView(StoreBaseView view, ContainerObjectView containerView) {
        // Scheduling goes to the topmost navigation view, matching the cancel path above.
        StoreNavigationView navigationView = getTopmostNavigationView();
        navigationView.scheduleToReloadView(containerView);
    }

    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView view, String timeSource) {
        return 0;
    }

    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView view, String timeSource) {
        return 0;
    }

    @Override
    public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView view, String basePath) {
        return getMediaRelayServerForBasePath(basePath);
    }

    @Override
    public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView view, StoreItem item) {
        MainViewController mainViewController = getMainViewController();
        return mainViewController.getPurchasedProductContainsItem(item);
    }

    @Override
    public Number storeViewGetSoundWithURL(StoreBaseView view, Uri url) {
        return getSoundWithURL(url);
    }

    @Override
    public boolean storeViewIsFloating(StoreBaseView view) {
        return isFloating();
    }

    @Override
    public boolean storeViewIsLandscape(StoreBaseView view) {
        return isLandscape();
    }

    @Override
    public boolean storeViewIsMinimized(StoreBaseView view) {
        return isViewMinimized();
    }

    @Override
    public boolean storeViewIsPlayingURLForMedia(Uri url, String mediaType) {
        // A null URL asks whether any audio is playing. Otherwise the URL must match the one
        // loaded in the player. Non-audio media always answer false.
        return mediaType.equals("audio") && mAudioPlayer.isPlaying() && (url == null || url.equals(mAudioPlayer.getURL()));
    }

    @Override
    public boolean storeViewIsProductPurchased(StoreBaseView view, StoreProduct product) {
        MainViewController mainViewController = getMainViewController();
        return mainViewController.isProductPurchased(product);
    }

    @Override
    public boolean storeViewIsRecordingURLForMedia(Uri url, String mediaType) {
        // Same rule as for playback. A null URL means any recording, and any other URL must match
        // the recorder's URL.
        return mediaType.equals("audio") && mAudioRecorder.isRecording() && (url == null || url.equals(mAudioRecorder.getURL()));
    }

    @Override
    public boolean storeViewIsRotatingOrientation(StoreBaseView view) {
        return isRotatingOrientation();
    }

    @Override
    public void storeViewPlaySound(StoreBaseView view, Number identifier) {
        playSound(identifier);
    }

    @Override
    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile storeFile, long expectedSize) {
    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long expectedSize) {
        // Refreshed when an item download starts, the same as for file downloads.
        updateCatalogView();
    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long expectedSize) {
        if (catalog.getIdentifier().equals(mCatalog.getIdentifier())) {
        }
    }
}
