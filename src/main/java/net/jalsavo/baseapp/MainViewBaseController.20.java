package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Base controller that receives store, cloud, tracker, storage, billing and device callbacks. It
 * keeps purchase-state flags and the item or episode queued to open after a purchase.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver,
        MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver,
        PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate,
        JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer,
        BKNetwork.Observer {
    // ---- FIELDS ----
    String mEpisodeToOpen;
    MyBooksItem mItemToOpen;
    boolean mIgnoreLocationWhenOpen;
    private boolean mRestoringPurchases;
    private boolean mPaymentStoresSetupDone;
    private boolean mCompletingPurchases;
    private boolean mPurchasingProduct;
    private boolean mQueryingData;
    MainStore mMainStore;
    private String mIdentifier;
    private WorkManager mWorkManager;
    private UserSuggestHelper mSuggestHelper;
    private HashMap<String, SubViewController> mActionDispatchers;
    SubViewController mActionDispatcher;

    // ---- PROPERTIES ----
    private ReadingSeries mReadingSeries;

    // ---- METHODS ----
    public boolean shouldCompleteProcessingPurchases() {
        // Allows completing purchases only when the payment stores are set up and no completion,
        // single purchase or restore is in progress. mCompletingPurchases is cleared only at the
        // end of the invoice handler below.
        if ( !mPaymentStoresSetupDone ) return false;
        if ( mCompletingPurchases ) return false;
        if ( mPurchasingProduct || mRestoringPurchases ) return false;
        return true;
    }

    // ---- STORE DELEGATE: PAYMENT ----
    @Override
    public void storeDidCompleteProcessingPurchases(MainStore mainStore, ArrayList<PaymentInvoice> invoices) {
        didReceiveInvoicesWithHandler(invoices,new RunBlock() {
            public void run(Object userInfo) {
                // The handler's userInfo is unboxed to a primitive, so a null there throws
                // NullPointerException.
                boolean hasMembership = (boolean)userInfo;
                // My-books and purchases views reload only when the handler reports no membership.
                // The catalog is updated in both cases.
                if ( !hasMembership ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

                // Cleared last, after the views and the suggest helper have seen the invoices, so
                // shouldCompleteProcessingPurchases stays false until then.
                mCompletingPurchases = false;
            }
        });
    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore mainStore, int errorCode) {
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore mainStore, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
        // The error-code checks are separate ifs, not a chain. The cleanup below runs for every
        // code, including those with no special handling.
        if ( errorCode == 401 ) {
            presentCloudView();
        }
        if ( errorCode == 493 ) {
            if ( points != null ) {
                purchaseProductForPoints(points);
            }
        }
        unfreeze();
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);

        // Clearing this lets shouldCompleteProcessingPurchases return true again.
        mPurchasingProduct = false;
    }

    @Override
    public void storeDidExchangeCoupon(MainStore mainStore, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // The view stays frozen until the invoice handler runs. It is unfrozen there before the
        // scheduled action and script are performed.
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));

        didReceiveInvoicesWithHandler(invoices,new RunBlock() {
            public void run(Object userInfo) {
                boolean hasMembership = (boolean)userInfo;
                String message;

                message = BKResources.getLocalizedString(R.string.msg_store_014, "쿠폰이 교환되었습니다.");
                showMessage(message);

                if ( !hasMembership ) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();
                mSuggestHelper.didExchangeCouponWithInvoices(invoices);

                // Unfreeze comes before performing the scheduled action and script, so whatever
                // they trigger runs on an unfrozen view.
                unfreeze();
                performActionWhenDoneWithResult(null,null);
                performScriptWhenDoneWithResult(null,null);
            }
        });
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore mainStore, StoreCoupon coupon, int errorCode) {
        String message;
        // Code 450 gets its own message. Every other code falls back to the generic one.
        if ( errorCode == 450 ) {
            message = BKResources.getLocalizedString(R.string.msg_store_016, "이미 쿠폰을 교환하셨습니다.");
        } else {
            message = BKResources.getLocalizedString(R.string.msg_store_014, "쿠폰 교환에 실패했습니다.");
        }
        alertMessage(message);
        unfreeze();
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);
    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore mainStore, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore mainStore, StorePoints points, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidConsumePoints(MainStore mainStore, StorePoints points, PointsInvoice invoice) {
        updateCatalogView();
    }

    // ---- MAIN STORE DELEGATE ----
    @Override
    public void storeDidFailToInquireAdultWithError(MainStore mainStore, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore mainStore, String identifier, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore mainStore, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String appID, int errorCode) {
        // An alert is shown only while mQueryingData is set. The flag is then cleared, so one
        // query produces at most one alert. Code -1001 swaps in the network message. unfreeze runs
        // even when no alert is shown. The other receive-failure handlers below follow the same
        // rule.
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message =  BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore mainStore, String appID, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String eventIdentifier, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if ( errorCode == -1001 ) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message,errorCode);
            mQueryingData = false;
        }

        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String itemID, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String itemID, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if ( errorCode == -1001 ) {
                message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }

        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> appIDs, int errorCode) {
        if ( mQueryingData ) {
            String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");

            if (errorCode == -1001) {
                message =  BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }

            alertMessageWithError(message, errorCode);
            mQueryingData = false;
        }
        unfreeze();
    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
        // N/A
    }

    // ---- STORE DELEGATE: DOWNLOAD ----
    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore storeRunner, String appID) {
        // N/A
    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore storeRunner, String appID, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore storeRunner, String itemID) {
        // N/A
    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore storeRunner, String itemID, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidDownloadImageForName(MainStore storeRunner, StoreCatalog catalog, String imageName) {
        // N/A
    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore storeRunner, StoreCatalog catalog, String imageName, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore storeRunner, StoreFile file, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore storeRunner, StoreItem item, int errorCode) {
        // N/A
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
        // With code 493, a null points argument leads to buying points for the product. Otherwise
        // the product is bought with the given points.
        if ( errorCode == 401 ) {
            presentCloudView();
        }
        if ( errorCode == 493 ) {
            if ( points == null ) {
                purchasePointsForProduct(product);
            } else {
                purchaseProductForPoints(points);
            }
        }
        // Codes 409 and 7 share the already-purchased message. restorePurchases runs from the
        // alert's handler, not directly.
        if ( errorCode == 409 || errorCode == 7) {
            alertMessageWithHandler(
                BKResources.getLocalizedString(R.string.msg_store_020, "이미 구매한 항목입니다."),
                new RunBlock() {
                    public void run(Object sender) {
                        restorePurchases();
                    }
                }
            );
        }
        unfreeze();
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);

        // The queued open state is reset so no item or episode stays pending after a failed
        // purchase.
        mItemToOpen = null;
        mEpisodeToOpen = null;
        mIgnoreLocationWhenOpen = false;

        // Cleared last so shouldCompleteProcessingPurchases sees no purchase in progress.
        mPurchasingProduct = false;

    }

    // ---- BOOK VIEW CONTROLLER DELEGATE ----
    @Override
    public boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController bookViewController) {
        // mReadingSeries is dereferenced without a null check, so it must be set before the book
        // view asks.
        if ( !mReadingSeries.shouldPromptNextTrack() ) return false;
        return true;
    }

    @Override
    public boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController bookViewController) {
        if ( !mReadingSeries.shouldPromptPrevTrack() ) return false;
        return true;
    }

    public boolean shouldUpdateAppForIdentifierWithParams(String catalogIdentifier, PapyrusActionParams taskParams) {
        // The catalog key appends ".MainApp" to the identifier, e.g. "abc" becomes "abc.MainApp".
        String storeKey = String.format("%s.MainApp",catalogIdentifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeKey);
        // The catalog is assumed to exist for that key. A catalog with no version always counts as
        // needing an update.
        if ( catalog.getVersion() == null ) return true;
        // A missing "version" property defaults to "0.0".
        String latestVersion = taskParams.valueForProperty("version","0.0");
        // 현재 버전 vs 최신 버전;
        if ( NSString.compareVersion(catalog.getVersion(),latestVersion) < 0 ) return true;
        return false;
    }

    public boolean shouldUpdateItemForIdentifierWithParams(String catalogIdentifier, PapyrusActionParams taskParams) {
        // Items are always treated as needing an update, whatever the params.
        return true;
    }

    public void startFloatingForSubView(final String subView) {
        final BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();

        // The permission result is unboxed to a Boolean. When permission is denied, nothing is
        // started and nothing is reported.
        requestOverlayPermission(new RunBlock() {
            @Override
            public void run(Object result) {
                boolean canDrawOverlay = (Boolean) result;

                if (canDrawOverlay) {
                    appDelegate.startFloatingForAppIdentifier(mIdentifier, subView);
                }
            }
        });
    }

    public void startVpnServiceForName(String name) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        // The request is forwarded to the main controller only when mIdentifier is non-null. With
        // a null identifier this call does nothing.
        if ( mIdentifier != null ) {
            MainViewBaseController mainController = appDelegate.getMainController();
            mainController.startVpnServiceForName(name);
        }
    }

    public void startVpnServiceWithParams(PapyrusActionParams actionParams) {
        // The VPN name defaults to "local" when the params give none.
        String name = actionParams.valueForProperty("name","local");
        startVpnServiceForName(name);
        // The action and script are scheduled against the current dispatcher. That dispatcher is
        // then stored under "vpn-start" so the completion can be routed back to it.
        scheduleActionWhenDoneWithParams(actionParams, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(actionParams, mActionDispatcher);
        // To make callback...
        mActionDispatchers.put("vpn-start", mActionDispatcher);
    }

    public void startWorkServiceForSubView(String subView, HashMap<String, Object> workParams) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();

        // The work manager is updated before the service starts, so the reloaded works views
        // already include the new work.
        mWorkManager.addWorkForSubView(subView, workParams);
        appDelegate.startWorkServiceForAppIdentifier(mIdentifier, subView, workParams);
        // The main controller's works view is reloaded only when this controller has an
        // identifier. This controller's own view is reloaded in every case.
        if (mIdentifier != null) {
            MainViewBaseController mainViewController = appDelegate.getMainController();
            mainViewController.reloadWorksView();
        }

        reloadWorksView();

        String message = BKResources.getLocalizedString(R.string.msg_work_006, "작업이 시작되었습니다.");
        showMessage(message);
    }

    public void stopAllFloatingsForPackage(PapyrusPackage mbi) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        // mbi must be non-null, since its identifier selects which floatings are stopped.
        appDelegate.stopAllFloatingsForAppIdentifier(mbi.getIdentifier());
    }

    public void stopAllWorkServicesForPackage(PapyrusPackage mbi) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();

        // Works are removed from the manager before the services stop and the views reload, so the
        // reloaded lists no longer show them.
        mWorkManager.removeAllWorksForAppIdentifier(mbi.getIdentifier());
        appDelegate.stopAllWorkServicesForAppIdentifier(mbi.getIdentifier());

        if (mIdentifier != null) {
            MainViewBaseController mainViewController = appDelegate.getMainController();
            mainViewController.reloadWorksView();
        }
        reloadWorksView();
    }

    public void stopFloatingForSubView(String subView) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        appDelegate.stopFloatingForAppIdentifier(mIdentifier, subView);
    }

    public void stopVpnServiceForName(String name) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        if ( mIdentifier != null ) {
            MainViewBaseController mainController = appDelegate.getMainController();
            mainController.stopVpnServiceForName(name);
        }
    }

    public void stopVpnServiceWithParams(PapyrusActionParams actionParams) {
        String name = actionParams.valueForProperty("name","local");
        // The name defaults to "local". The dispatcher is stored under "vpn-stop", separately from
        // "vpn-start", so both callbacks can be pending at once.
        stopVpnServiceForName(name);
        scheduleActionWhenDoneWithParams(actionParams, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(actionParams, mActionDispatcher);
        // To make callback...
        mActionDispatchers.put("vpn-stop", mActionDispatcher);
    }

    public void stopWorkServiceForSubView(String subView) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();

        // The work is removed from the manager before the service stops, so the reloaded works
        // views no longer list it.
        mWorkManager.removeWorkForSubView(subView);
        appDelegate.stopWorkServiceForAppIdentifier(mIdentifier, subView);
        if (mIdentifier != null) {
            MainViewBaseController mainController = appDelegate.getMainController();
            mainController.reloadWorksView();
        }
        reloadWorksView();

        String message = BKResources.getLocalizedString(R.string.msg_work_007, "작업이 중지되었습니다.");
        showMessage(message);
    }
}
