package net.jalsavo.baseapp;
import android.Manifest;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;

/**
 * Main screen controller that observes the store, cloud, tracker, ads, storages, billing and
 * device. It freezes the screen around long operations and runs pending actions and scripts once
 * they finish.
 */
public class MainViewBaseController
    extends BKViewController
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
        BKNetwork.Observer
{
    MainStore mMainStore;
    SubViewController mActionDispatcher;
    private HashMap<String,SubViewController> mActionDispatchers;

    boolean mIgnoresAddingItems;
    private boolean mRestoringPurchases;
    private ArrayList<StoreCatalog> mDownloadingCatalogs;
    private StoreFileStorage mFileStorage;
    private StoreFileStorage.Delegate mLastFileStorageDelegate;
    private StoreFile mDownloadingFile;
    private StoreFile mFileToOpen;
    private String mFormatToOpen;
    private UserSuggestHelper mSuggestHelper;
    private boolean mIsFreezing;
    private boolean mQueryingData;
    private SubViewThrobberView mThrobberView;

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, final StoreCatalog catalog, long current) {
        // Progress is shown only for catalogs in the current chain, and only if a throbber exists.
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int) current);
            }
        }
    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long current) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long current) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, final ArrayList<PaymentInvoice> invoices) {
        // Every freeze here is paired with the unfreeze inside the invoice handler. The screen
        // stays frozen until the invoices have been processed.
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                // The handler's parameter is a Boolean quiet flag. When it is true, My Books and
                // purchases are not reloaded, but the catalog view is always updated.
                boolean isQuiet = (boolean) param;
                String message = BKResources.getLocalizedString(R.string.msg_store_017, "리워드가 지급되었습니다.");

                showMessage(message);
                if (!isQuiet) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                mSuggestHelper.didReceiveRewardForAdWithInvoices(invoices);

                unfreeze();

                // The dispatcher that started the ad is kept under the "ad" key. It is removed
                // only after its pending action and script have run, so the next reward starts
                // clean. If no entry exists, null is passed, as the coupon and event paths do.
                SubViewController controller = mActionDispatchers.get("ad");
                performActionWhenDoneWithResult(null, controller);
                performScriptWhenDoneWithResult(null, controller);
                mActionDispatchers.remove("ad");
            }
        });
    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, final ArrayList<PaymentInvoice> invoices) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                boolean isQuiet = (boolean) param;
                String message = BKResources.getLocalizedString(R.string.msg_store_011, "쿠폰이 등록되었습니다.");

                showMessage(message);
                if (!isQuiet) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                mSuggestHelper.didRegisterCouponWithInvoices(invoices);

                unfreeze();
                performActionWhenDoneWithResult(null, null);
                performScriptWhenDoneWithResult(null, null);
            }
        });
    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String token) {

    }

    @Override
    public void storeDidRestorePurchases(MainStore store, final ArrayList<PaymentInvoice> invoices) {
        // Restore results are handled only while a restore requested here is in progress. The flag
        // is cleared last, after the invoices have been processed.
        if (mRestoringPurchases) {
            // The processing message is shown only if the screen is already frozen, so a restore
            // never freezes the screen on its own.
            if (mIsFreezing) {
                freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));
            }
            didReceiveInvoicesWithHandler(invoices, new RunBlock() {
                @Override
                public void run(Object param) {
                    boolean isQuiet = (boolean) param;
                    String message = BKResources.getLocalizedString(R.string.msg_store_003, "구매 복원이 완료되었습니다.");

                    showMessage(message);
                    if (!isQuiet) {
                        reloadMyBooksView();
                        reloadPurchasesView();
                    }
                    updateCatalogView();

                    mSuggestHelper.DidRestorePurchasesWithInvoices(invoices);

                    unfreeze();
                    performActionWhenDoneWithResult(null, null);
                    performScriptWhenDoneWithResult(null, null);

                    mRestoringPurchases = false;
                }
            });
        }
    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> params, Uri url, HashMap<String, Object> result) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, final StoreEvent event, final ArrayList<PaymentInvoice> invoices) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));
        didReceiveInvoicesWithHandler(invoices, new RunBlock() {
            @Override
            public void run(Object param) {
                boolean isQuiet = (boolean) param;
                String message = event.getSuccessMessage();

                // The event's own quiet mode is separate from the invoice quiet flag. With no
                // success message and quiet mode on, no alert is shown and the suggest helper is
                // not notified.
                if (message != null || !event.isQuietMode()) {
                    if (message == null) {
                        message = BKResources.getLocalizedString(R.string.msg_store_007, "이벤트 참여가 완료되었습니다.");
                    }
                    // The suggest helper is notified only after the alert is dismissed. Unfreezing
                    // and the pending actions below do not wait for it.
                    alertMessageWithHandler(message, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            mSuggestHelper.didSubmitEventWithInvoices(event, invoices);
                        }
                    });
                }
                if (!isQuiet) {
                    reloadMyBooksView();
                    reloadPurchasesView();
                }
                updateCatalogView();

                unfreeze();
                performActionWhenDoneWithResult(null, null);
                performScriptWhenDoneWithResult(null, null);
            }
        });
    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String token) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    /**
     * Drives a chain of catalog downloads. A catalog in mDownloadingCatalogs with a null version
     * counts as a failed load. The screen stays frozen until the whole chain ends in either
     * didLoadCatalog or didFailToLoadCatalog. Only then is the list cleared.
     */
    @Override
    public void storeDidUpdateCatalog(MainStore store, final StoreCatalog catalog) {
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            if (catalog.getVersion() != null) {
                // 관련된 카탈로그를 모두 검사합니다.
                for (StoreCatalog relatedCatalog : mMainStore.getRelatedCatalogs(catalog)) {
                    if (!mDownloadingCatalogs.contains(relatedCatalog)) {
                        mDownloadingCatalogs.add(relatedCatalog);
                    }
                }
                // A minor version of 0 triggers another update of the same catalog and returns
                // while still frozen. The follow-up storeDidUpdateCatalog call continues the
                // chain.
                if (catalog.getMinorVersion() == 0) {
                    mMainStore.updateCatalog(catalog);
                    return;
                } else {
                    // Only one pending catalog is requested per pass. Each finished update calls
                    // back here, so the loop finds the next one until every listed catalog has a
                    // version.
                    for (StoreCatalog iCatalog : mDownloadingCatalogs) {
                        if (iCatalog.getVersion() == null) {
                            // 아직 업데이트되지 않은 카탈로그가 있는 경우, 다운로드합니다
                            mMainStore.updateCatalog(iCatalog);
                            return;
                        }
                    }
                }
                didLoadCatalog(mDownloadingCatalogs.get(0));
            } else {
                didFailToLoadCatalog(mDownloadingCatalogs.get(0));
            }
            unfreeze();
            mDownloadingCatalogs = null;
        } else {
            // Catalogs not being tracked never freeze the screen or touch the list. A minor
            // version of 0 is updated again, and anything else is activated directly.
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            } else {
                didActivateCatalog(catalog);
            }
        }
    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    /**
     * Product data affects displayed prices and states, so only the catalog view is refreshed.
     */
    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productList) {
        updateCatalogView();
    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int error) {
        // Identity, not equality, decides whether this failure belongs to the download this
        // controller started. Other files only refresh the catalog view.
        if (mDownloadingFile == file) {
            // Error 206 is reported as a cancellation with a short message. Every other code
            // raises an alert, and -1001 gets the unstable-network text.
            if (error != 206) {
                String message = BKResources.getLocalizedString(R.string.msg_data_003, "다운로드에 실패했습니다.");
                if (error == -1001) {
                    message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                }
                alertMessageWithError(message, error);
            } else {
                String message = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
                showMessage(message);
            }

            unfreeze();

            if (mFileToOpen== mDownloadingFile) {
                mFileToOpen = null;
                mFormatToOpen = null;
            }

            // Hands the storage back to the delegate that was active before this download. This
            // must happen before mDownloadingFile is cleared, so that later callbacks for other
            // files are not handled here.
            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }

        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file) {
        if (mDownloadingFile == file) {
            unfreeze();

            // A file is opened only when the finished download is the one queued for opening. The
            // pending fields are cleared either way, so a later download never reopens it.
            if (mFileToOpen == mDownloadingFile) {
                if (BaseKit.existsPathInRemovableStorage(mFileToOpen.getPath())) {
                    if (!BaseKit.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The fields are cleared below, so keep what to open for the permission callback.
                        final StoreFile fileToOpen = mFileToOpen;
                        final String formatToOpen = mFormatToOpen;
                        BaseKit.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                openFileWithFormat(fileToOpen, formatToOpen);
                            }
                        });
                    } else {
                        openFileWithFormat(mFileToOpen, mFormatToOpen);
                    }
                } else {
                    openFileWithFormat(mFileToOpen, mFormatToOpen);
                }

                mFileToOpen = null;
                mFormatToOpen = null;
            }

            mFileStorage.setDelegate(mLastFileStorageDelegate);
            mDownloadingFile = null;
        }

        // These run for every finished file, not just the one this controller is downloading.
        performActionWhenDoneForFile(file);
        performScriptWhenDoneForFile(file);

        updateCatalogView();
    }

    @Override
    public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long current) {
        // Progress is applied only to the file this controller is downloading.
        if (mDownloadingFile == file) {
            if (mThrobberView != null) {
                mThrobberView.setProgress((int) current);
            }
        }
    }

    @Override
    public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long total) {
        if (mDownloadingFile == file) {
            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int) total);
            }
        }
    }

    @Override
    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
        // Query callbacks freeze the screen only while mQueryingData is set. Queries started
        // elsewhere run without a blocking message.
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
        if (mQueryingData) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
        }
    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long total) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long total) {

    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long total) {
        // Only catalogs in the tracked chain show download progress. The total size sets the
        // throbber range that storeDidReceivePortionOfCatalog fills in.
        if (mDownloadingCatalogs != null && mDownloadingCatalogs.contains(catalog)) {
            freezeWithProgressMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));
            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int) total);
            }
        }
    }

    /**
     * The freeze set here is released in storeDidSubmitEvent once the invoices are handled.
     */
    public void submitEvent(StoreEvent event) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_submitting_event, "이벤트 참여 중..."));
        mMainStore.submitEvent(event);
    }

    public void submitEventWithParams(final PapyrusActionParams params, String identifier) {
        // Returns before any query is made when there is no network, so nothing is scheduled.
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        queryEventForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                final StoreEvent event = (StoreEvent) param;
                promptEvent(event);

                // The pending action and script are scheduled after the prompt. They run when the
                // event submission completes, through performActionWhenDoneWithResult.
                scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
                // If the params do not set "ignores-adding-items", the current
                // ignoresAddingItems() value is kept.
                mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
            }
        });
    }

    public void switchSubViewWithParams(PapyrusActionParams params, String identifier) {
        // The target defaults to "embed", and any value other than "self" or "popup" also embeds
        // the sub view.
        String target = params.valueForProperty("target", "embed");

        if (target.equals("self")) {
            replaceSubView(identifier);
        } else if (target.equals("popup")) {
            presentSubView(identifier);
        } else {
            setSubView(identifier);
        }
    }

    @Override
    public void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error) {

    }

    @Override
    public void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> trackList, int error) {

    }
}
