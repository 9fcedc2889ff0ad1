package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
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
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller that receives store, cloud, tracker, storage, payment, device and network
 * callbacks. The store callbacks turn failures into alerts, release any freeze and settle pending
 * "when done" actions and scripts.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer {
    private UserSuggestHelper mSuggestHelper;
    MainStore mMainStore;
    MyBooksItem mItemToOpen;
    String mEpisodeToOpen;
    boolean mIgnoreLocationWhenOpen;
    private HashMap<String, SubViewController> mActionDispatchers;
    private ArrayList<StoreCatalog> mDownloadingCatalogs;
    private boolean mQueryingData;
    private boolean mRestoringPurchases;
    private boolean mIsFreezing;
    private boolean mPurchasingProduct;

    // Implements MainStore.StoreObserver

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {
    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String token) {
    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {
        // mQueryingData decides whether the user sees an alert. The flag is reset after one alert,
        // so only the first failure is reported. unfreeze is called in every case.
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            // Error -1001 gets the network-instability message in place of the generic one. The
            // same mapping recurs in the other failure callbacks below.
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int error) {
    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean isAdult) {
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {
        // Error 450 means the coupon was already registered. That alert omits the error code,
        // while other errors show it.
        if ( error == 450 )
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_013,"이미 쿠폰을 등록하셨습니다."));
        else
            alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_012,"쿠폰 등록에 실패했습니다."),error);
        unfreeze();
        // Passes null as the dispatcher. The ad reward failure instead cancels only the "ad"
        // dispatcher.
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);
    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> memberships) {
        didUpdateMemberships();
    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> pointsList) {
        didUpdatePoints();
    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        String msg = BKResources.getLocalizedString(R.string.info_processing,"처리 중...");
        // The freeze set here is released inside the handler. This holds for both the download
        // path and the normal path.
        freezeWithMessage(msg);
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object result) {
                // The handler's result is cast to Boolean, so it must be a non-null Boolean. When
                // it is false, the books and purchases views are reloaded.
                if ( !(Boolean)result ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                // mSuggestHelper must be set before any purchase callback arrives, since it is
                // used here without a null check.
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                unfreeze();
                performActionWhenDoneWithResult(null,null);
                performScriptWhenDoneWithResult(null,null);
                // A purchase may have been started in order to open an item. It is opened here
                // once the invoices are processed.
                if ( mItemToOpen != null ) {
                    // If the item has no valid book yet, the returning branch shows download
                    // progress and downloads it first.
                    if ( mItemToOpen.hasValidBook() == false) {
                        String msg = BKResources.getLocalizedString(R.string.info_downloading,"다운로드 중...");
                        freezeWithProgressMessage(msg);
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            @Override
                            public void run() {
                                // mItemToOpen is read when the delayed block runs, not when it is
                                // scheduled. A change in between is picked up.
                                downloadItemImmediately(mItemToOpen);
                            }
                        });
                        // This return leaves mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen
                        // and mPurchasingProduct as they are. The line that clears
                        // mPurchasingProduct is skipped.
                        return;
                    }
                    else {
                        openBookForItem(mItemToOpen,mEpisodeToOpen,mIgnoreLocationWhenOpen);
                        // Cleared after opening so a later purchase callback does not open the
                        // same item again.
                        mItemToOpen = null;
                        mEpisodeToOpen = null;
                        mIgnoreLocationWhenOpen = false;
                    }
                }
                // Cleared only after the whole handler finishes, including opening the item.
                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Unlike the single-product callback, this one does not freeze first, yet it still calls
        // unfreeze when done.
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object result) {
                if ( !(Boolean)result ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                unfreeze();
                performActionWhenDoneWithResult(null,null);
                performScriptWhenDoneWithResult(null,null);
                mPurchasingProduct = false;
            }
        });
    }

    @Override
    public void storeDidFailToRestorePurchasesWithError(MainStore store, int error) {
        // Acts only while a restore started by this controller is pending. Otherwise the failure
        // is ignored and nothing is unfrozen.
        if ( mRestoringPurchases ) {
            unfreeze();
            cancelScheduledActionWhenDoneForActionDispatcher(null);
            cancelScheduledScriptWhenDoneForActionDispatcher(null);
            // Reset last, so a repeated failure callback does nothing.
            mRestoringPurchases = false;
        }
    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String tag) {
    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String token) {
    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String token) {
    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String token) {
    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> memberships, ArrayList<String> tokens) {
    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> tokens) {
    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String token) {
    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> tokens) {
    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {
    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String token, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> tokens, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String token) {
    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> tokens) {
    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String token) {
    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String token, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> tokens, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date date) {
    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String token, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> tokens, int error) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999,"요청을 완료할 수 없습니다.");
            if ( error == -1001 )
                message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            alertMessageWithError(message,error);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int error) {
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {
        String message;
        // For 409, the event's own done message is preferred, with a generic fallback when it is
        // null.
        if ( error == 409 ) {
            message = event.getDoneMessage();
            if ( message == null )
                message = BKResources.getLocalizedString(R.string.msg_store_008,"이미 이벤트에 참여하셨습니다.");
            alertMessageWithError(message,error);
        }
        else if ( error == 406 ) {
            message = BKResources.getLocalizedString(R.string.msg_store_010,"이벤트 기간이 아니거나 마감된 이벤트입니다.");
            alertMessage(message);
        }
        else {
            // For any other error, the event's own fail message is preferred, with a generic
            // fallback when it is null.
            message = event.getFailMessage();
            if ( message == null )
                message = BKResources.getLocalizedString(R.string.msg_store_009,"이벤트 참여 중 오류가 발생했습니다.");
            alertMessageWithError(message,error);
        }
        unfreeze();
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {
        alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_018,"리워드 지급에 실패했습니다."),error);
        unfreeze();
        // get returns null when no "ad" dispatcher is registered, and that null is what is passed
        // to the cancel calls.
        SubViewController dispatcher = mActionDispatchers.get("ad");
        cancelScheduledActionWhenDoneForActionDispatcher(dispatcher);
        cancelScheduledScriptWhenDoneForActionDispatcher(dispatcher);
        // Removed after cancelling, so a later ad reward starts with no stale dispatcher.
        mActionDispatchers.remove("ad");
    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String productIdentifier, MembershipInvoice invoice) {
        updateCatalogView();
    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String pointsIdentifier, PointsInvoice invoice) {
        updateCatalogView();
    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // Calls freezeWithMessage only when a freeze is already in effect, showing the processing
        // message. unfreeze in the handler runs either way.
        if ( mIsFreezing ) {
            String msg = BKResources.getLocalizedString(R.string.info_processing,"처리 중...");
            freezeWithMessage(msg);
        }
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object result) {
                if ( !(Boolean)result ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                unfreeze();
                performActionWhenDoneWithResult(null,null);
                performScriptWhenDoneWithResult(null,null);
            }
        });
    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
        if ( mIsFreezing ) {
            String msg = BKResources.getLocalizedString(R.string.info_processing,"처리 중...");
            freezeWithMessage(msg);
        }
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object result) {
                if ( !(Boolean)result ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);
                unfreeze();
                performActionWhenDoneWithResult(null,null);
                performScriptWhenDoneWithResult(null,null);
            }
        });
    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> products, int error) {
    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {
        // Only failures for a catalog in the current batch are handled here. Any other failure
        // goes to didActivateCatalog instead.
        if ( mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog) ) {
            // A catalog with a version already has data, so its failure does not stop the batch. A
            // catalog without one has never been fetched, so the failure is reported.
            if ( catalog.getVersion() != null ) {
                // Continue with the next catalog that has not been downloaded yet
                for ( StoreCatalog downloadingCatalog : mDownloadingCatalogs ) {
                    if ( downloadingCatalog.getVersion() == null ) {
                        mMainStore.updateCatalog(downloadingCatalog);
                        // Returning here leaves the freeze and mDownloadingCatalogs in place, so
                        // the batch goes on with the next catalog.
                        return;
                    }
                }
                // Reached only when every catalog in the batch has a version. The first entry is
                // then loaded.
                didLoadCatalog(mDownloadingCatalogs.get(0));
            }
            else {
                String message = BKResources.getLocalizedString(R.string.msg_data_003,"다운로드에 실패했습니다.");
                if ( error == -1001 )
                    message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
                alertMessageWithError(message,error);
            }
            unfreeze();
            // Clearing the list ends the batch. Later failures for these catalogs fall through to
            // didActivateCatalog.
            mDownloadingCatalogs = null;
            return;
        }
        didActivateCatalog(catalog);
    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {
    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {
    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {
    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String panesName, int error) {
    }

}
