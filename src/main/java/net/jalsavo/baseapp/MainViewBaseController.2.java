package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main controller base. It observes the stores, cloud, tracker, device and network, and serves as
 * the delegate for storage, billing, payment, adult, book and contents views. The mItemToOpen,
 * mEpisodeToOpen, mIgnoreLocationWhenOpen and mIgnoresAddingItems fields hold one pending open
 * request, and each new request overwrites them.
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
    MyBooksItem mItemToOpen;
    String mEpisodeToOpen;
    boolean mIgnoreLocationWhenOpen;
    boolean mIgnoresAddingItems;
    private ReadingSeries mReadingSeries;

    private boolean mIgnoreUpdatingCatalogView;
    private MyBooksItem mDownloadingItem;
    private StoreFile mDownloadingFile;
    private ArrayList<StoreCatalog> mDownloadingCatalogs;
    private PapyrusArticle mDownloadingArticle;

    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    MyBooksStorage mBooksStorage;
    MainStore mMainStore;

    private MainAppViewBaseController mMainController;

    private ArticleStore mArticleStore;
    private MyBooksStorage.Delegate mLastBooksStorageDelegate;
    private StoreFileStorage.Delegate mLastFileStorageDelegate;

    private UserSuggestHelper mSuggestHelper;

    private RunBlock mHandlerForPayment;

    //---------------------------------------------------------------------------------

    @Override
    public void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController bookViewController,
                                                                    String identifier,
                                                                    String episodeIdentifier) {
        // Open flow: fetch the store item, then its series list, and only then look up the shelf
        // item and the purchased product that contains it.
        queryItemForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object object1) {

                final StoreItem item = (StoreItem)object1;

                MainViewBaseController.this.querySeriesListForIdentifiers(NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object object2) {
                        final MyBooksItem itemInShelf = MainViewBaseController.this.mBooksStorage.getItemForIdentifier(item.getIdentifier());
                        // 구매 상품을 가져온다.
                        StoreProduct purchasedProduct = MainViewBaseController.this.getPurchasedProductContainsItem(item);

                        // Read once here and passed to restoreItems for the purchased case.
                        boolean ignoresAddingItems = MainViewBaseController.this.ignoresAddingItems();

                        if (purchasedProduct == null) {
                            // 구매 상품이 없다.
                            if (itemInShelf.getType().equals("preview")) {
                                // 미리보기 책일 경우 등록한다.
                                MainViewBaseController.this.previewItems(NSArray.getArrayWithObjects(item), false, null);
                                // 책이 설치되어 있는지 확인한다.
                                if (itemInShelf.hasValidBook() == false) {
                                    // Without a network connection, the user gets an alert and no
                                    // pending open is recorded.
                                    if (BKNetwork.isNetworkReachable() == false) {
                                        String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                        MainViewBaseController.this.alertMessage(msg);
                                    }
                                    else {
                                        String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                                        MainViewBaseController.this.freezeWithProgressMessage(msg);
                                        // The download starts from a delayed block, after the
                                        // progress message is shown. The pending-open fields below
                                        // are assigned before that block runs.
                                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                                            @Override
                                            public void run() {
                                                MainViewBaseController.this.downloadItemImmediately(itemInShelf);
                                            }
                                        });
                                        // Remember the request so it can be opened once the
                                        // download completes. These three fields are overwritten
                                        // by every request, so only the latest one survives.
                                        MainViewBaseController.this.mItemToOpen = itemInShelf;
                                        MainViewBaseController.this.mEpisodeToOpen = episodeIdentifier;
                                        MainViewBaseController.this.mIgnoreLocationWhenOpen = true;
                                    }
                                }
                                else {
                                    // 책을 연다.
                                    MainViewBaseController.this.openBookForItem(itemInShelf, episodeIdentifier, true);
                                }
                            }
                            else {
                                // 구매 안한 책이다. 구매를 할 수 있는지 확인한다.
                                if (BKNetwork.isNetworkReachable() == false) {
                                    String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                    MainViewBaseController.this.alertMessage(msg);
                                }
                                else {
                                    // 구매 결제 UI를 표시한다.
                                    MainViewBaseController.this.purchaseProductForItem(item);
                                    MainViewBaseController.this.mItemToOpen = itemInShelf;
                                    MainViewBaseController.this.mEpisodeToOpen = episodeIdentifier;
                                    // This asks ignoresAddingItems() again instead of reusing the
                                    // value read at 105, so the stored flag reflects the state
                                    // when the payment UI is presented.
                                    MainViewBaseController.this.mIgnoresAddingItems = MainViewBaseController.this.ignoresAddingItems();
                                    MainViewBaseController.this.mIgnoreLocationWhenOpen = true;
                                }
                            }
                        }
                        else {
                            // 구매 상품이 있다. 모두 등록되어있는지 확인한다.
                            MainViewBaseController.this.restoreItems(NSArray.getArrayWithObjects(item), ignoresAddingItems, purchasedProduct);

                            // 책에 접근할 수 있는지 확인한다.
                            if (itemInShelf.isExpired()) {
                                String msg = BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                                MainViewBaseController.this.alertMessage(msg);
                                // An expired item is neither downloaded nor opened, and the
                                // pending-open fields keep their previous values.
                                return;
                            }
                            // 책이 설치되어 있는지 확인한다.
                            if (itemInShelf.hasValidBook() == false) {
                                if (BKNetwork.isNetworkReachable() == false) {
                                    String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                                    MainViewBaseController.this.alertMessage(msg);
                                }
                                else {
                                    String msg = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                                    MainViewBaseController.this.freezeWithProgressMessage(msg);
                                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                                        @Override
                                        public void run() {
                                            MainViewBaseController.this.downloadItemImmediately(itemInShelf);
                                        }
                                    });
                                    MainViewBaseController.this.mItemToOpen = itemInShelf;
                                    MainViewBaseController.this.mEpisodeToOpen = episodeIdentifier;
                                    MainViewBaseController.this.mIgnoreLocationWhenOpen = true;
                                }
                            }
                            else {
                                // 책을 연다.
                                MainViewBaseController.this.openBookForItem(itemInShelf, episodeIdentifier, true);
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController bookViewController) {
        final ReadingTrack track = this.mReadingSeries.next();
        if (track != null) {
            // Preview tracks and "normal" items go through the full open flow, which checks
            // purchase, expiry, network and download. Any other type skips those checks and goes
            // straight to the payment UI.
            if (track.isPreview() || track.getItem().getType().equals("normal")) {
                this.bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
            }
            else {
                // Fetch the item and its series before showing payment, so the shelf item stored
                // as pending refers to the current data.
                this.queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object object1) {

                        final StoreItem item = (StoreItem)object1;

                        MainViewBaseController.this.querySeriesListForIdentifiers(NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                            @Override
                            public void run(Object object2) {

                                MyBooksItem bookItem = MainViewBaseController.this.mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                MainViewBaseController.this.purchaseProductForItem(item);

                                MainViewBaseController.this.mIgnoresAddingItems = MainViewBaseController.this.ignoresAddingItems();

                                MainViewBaseController.this.mItemToOpen = bookItem;
                                MainViewBaseController.this.mEpisodeToOpen = track.getEpisode();
                                MainViewBaseController.this.mIgnoreLocationWhenOpen = true;
                            }
                        });
                    }
                });
            }
            // Stop here whenever the reading series yields a track. The store's next-item link
            // below is used only when the series has no next track.
            return;
        }
        // Fallback when the series has no next track: use the store item's next identifier, with
        // no episode. Nothing happens if the book is not in the store or has no next item.
        StoreItem storeItem = this.mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (storeItem != null) {
            if (storeItem.getNextItem() != null) {
                this.bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, storeItem.getNextItem(), null);
            }
        }
    }

    @Override
    public void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController bookViewController) {
        final ReadingTrack track = this.mReadingSeries.prev();
        if (track != null) {
            if (track.isPreview() || track.getItem().getType().equals("normal")) {
                this.bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, track.getItem().getIdentifier(), track.getEpisode());
            }
            else {
                this.queryItemForIdentifier(track.getItem().getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object object1) {

                        final StoreItem item = (StoreItem)object1;

                        MainViewBaseController.this.querySeriesListForIdentifiers(NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                            @Override
                            public void run(Object object2) {

                                MyBooksItem bookItem = MainViewBaseController.this.mBooksStorage.getItemForIdentifier(item.getIdentifier());
                                MainViewBaseController.this.purchaseProductForItem(item);

                                MainViewBaseController.this.mIgnoresAddingItems = MainViewBaseController.this.ignoresAddingItems();

                                MainViewBaseController.this.mItemToOpen = bookItem;
                                MainViewBaseController.this.mEpisodeToOpen = track.getEpisode();
                                MainViewBaseController.this.mIgnoreLocationWhenOpen = true;
                            }
                        });
                    }
                });
            }
            return;
        }
        // Same fallback as in the next-item case, using the previous identifier.
        StoreItem storeItem = this.mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (storeItem != null) {
            if (storeItem.getPrevItem() != null) {
                this.bookViewControllerDidRequestToOpenItemForIdentifier(bookViewController, storeItem.getPrevItem(), null);
            }
        }
    }

    @Override
    public void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController bookViewController, String identifier) {
        this.queryItemForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object object1) {

                final StoreItem item = (StoreItem)object1;

                MainViewBaseController.this.querySeriesListForIdentifiers(NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object object2) {
                        MyBooksItem bookItem = MainViewBaseController.this.mBooksStorage.getItemForIdentifier(item.getIdentifier());
                        MainViewBaseController.this.purchaseProductForItem(item);
                        // A direct purchase request clears the episode and sets
                        // mIgnoreLocationWhenOpen to false, unlike the open flows, which set it to
                        // true.
                        MainViewBaseController.this.mIgnoresAddingItems = false;
                        MainViewBaseController.this.mItemToOpen = bookItem;
                        MainViewBaseController.this.mEpisodeToOpen = null;
                        MainViewBaseController.this.mIgnoreLocationWhenOpen = false;
                    }
                });
            }
        });
    }

    @Override
    public void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController bookViewController) {
        // The points purchase is offered only when both the store item and a points product that
        // contains it exist.
        StoreItem storeItem = this.mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (storeItem != null) {
            StoreProduct storeProduct = this.mMainStore.getProductForPointsContainsItem(storeItem);
            if (storeProduct != null) {
                this.purchasePointsForProduct(storeProduct);
            }
        }
    }

    @Override
    public void bookViewControllerDidSaveMark(PapyrusBookViewController bookViewController, PapyrusMark papyrusMark) {
        this.mSuggestHelper.didSaveMark(bookViewController.getBook(), papyrusMark);
    }

    @Override
    public void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController bookViewController, long currentLocation) {
        // 열람 기록을 남긴다.
        MyBooksItem item = this.mBooksStorage.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        // An open action is recorded only for items that are allowed to sync to the cloud.
        if (this.mBooksStorage.canItemSyncToCloud(item)) {
            this.mBooksStorage.recordActionForItem("open", item);
        }
        // The query result is discarded, so the empty callback is intentional. Only the query's
        // side effects matter here.
        this.mMainStore.queryItemForIdentifier(item.getIdentifier(), true, new RunBlock() {
            @Override
            public void run(Object object) {}
        });

        // The open script runs only once a main app controller has been set.
        if (this.mMainController != null) {
            this.performScriptWhenOpenForItem(item, currentLocation);
        }

        mSuggestHelper.didStartReadingBook(bookViewController.getBook(), currentLocation);
    }

    @Override
    public HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController bookViewController, long currentLocation) {
        // Returns the series' open-action data, or null when it has none.
        HashMap<String, Object> object = this.mReadingSeries.getDataDictForActionWhenOpen();
        if (object != null) {
            return object;
        }
        return null;
    }

    //---------------------------------------------------------------------------------

    @Override
    public void jalsavoBillingClientDidRequestToPurchaseProduct(JalsavoBillingClient billingClient, String productId, RunBlock handler) {
        this.presentPaymentViewForProductIdentifier(productId);
        unfreeze();
        // The handler is kept until the payment view reports back, and a later request replaces
        // it. The view is presented and the screen is unfrozen before the handler is stored.
        this.mHandlerForPayment = handler;
    }

    //---------------------------------------------------------------------------------

    public void cancelAllNotifications() {
    }

    /**
     * cancelAllNotifications() is empty in this class, so the confirmation message is shown even
     * though nothing is cancelled here unless a subclass overrides it.
     */
    public void cancelAllNotificationsWithParams(PapyrusActionParams actionParams) {
        this.cancelAllNotifications();

        String msg = BKResources.getLocalizedString(R.string.msg_notification_003, "모든 로컬 알림이 취소되었습니다.");
        this.showMessage(msg);
    }

    /**
     * Only one kind of download is cancelled per call, checked in this order: item, file,
     * catalogs, article. When none is pending, the method returns without refreshing the catalog
     * view or unfreezing.
     */
    public void cancelCurrentDownloading() {
        if (this.mDownloadingItem != null) {
            if (this.mBooksStorage.isDownloadingItem(this.mDownloadingItem)) {
                this.mBooksStorage.cancelDownloading();
            }
            this.mBooksStorage.removeItemInDownloadQueue(this.mDownloadingItem);
            this.mBooksStorage.saveDownloadQueue();
            // Hand the storage delegate back to the one saved in mLastBooksStorageDelegate, so
            // later storage callbacks no longer reach this controller.
            this.mBooksStorage.setDelegate(this.mLastBooksStorageDelegate);
            this.mDownloadingItem = null;
        }
        else if (this.mDownloadingFile != null) {
            if (this.mFileStorage.isDownloadingFile(this.mDownloadingFile)) {
                this.mFileStorage.cancelDownloading();
            }
            this.mFileStorage.removeFileInDownloadQueue(this.mDownloadingFile);
            this.mFileStorage.saveDownloadQueue();
            // Restore the file storage delegate saved earlier, as is done for item downloads.
            this.mFileStorage.setDelegate(this.mLastFileStorageDelegate);
            this.mDownloadingFile = null;
        }
        else if (this.mDownloadingCatalogs != null) {
            // Every catalog in the batch is cancelled, and then the whole list is dropped.
            for (StoreCatalog c : this.mDownloadingCatalogs) {
                this.mMainStore.cancelUpdatingCatalog(c);
            }
            this.mDownloadingCatalogs = null;
        }
        else if (this.mDownloadingArticle != null) {
            this.mArticleStore.cancelDownloadingArticle(this.mDownloadingArticle.getIdentifier());
            this.mDownloadingArticle = null;
        }
        else {
            return;
        }

        this.updateCatalogView();
        unfreeze();
    }

    public void cancelDownloadingFile(StoreFile file) {
        // The queue is changed only if the file is in it, but the view refresh and the "cancelled"
        // message happen regardless.
        if (this.mFileStorage.containsFileInDownloadQueue(file)) {
            if (this.mFileStorage.isDownloadingFile(file)) {
                this.mFileStorage.cancelDownloading();
            }
            this.mFileStorage.removeFileInDownloadQueue(file);
            this.mFileStorage.saveDownloadQueue();
        }
        this.updateCatalogView();
        this.showMessage(BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다."));
    }

    public void cancelDownloadingItem(MyBooksItem item) {
        // The queue is changed only if the item is in it. The refresh and message are always
        // shown.
        if (this.mBooksStorage.containsItemInDownloadQueue(item)) {
            if (this.mBooksStorage.isDownloadingItem(item)) {
                this.mBooksStorage.cancelDownloading();
            }
            this.mBooksStorage.removeItemInDownloadQueue(item);
            this.mBooksStorage.saveDownloadQueue();
        }
        this.updateCatalogView();
        this.showMessage(BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다."));
    }

    /**
     * Empty here. Subclasses may override it to cancel the notification.
     */
    public void cancelNotification(StoreNotification notification) {
    }

    public void cancelNotificationWithParams(PapyrusActionParams actionParams, String identifier) {
        // The notification is looked up by identifier first, and the message is shown from the
        // callback.
        this.queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object object) {

                StoreNotification notification = (StoreNotification)object;
                MainViewBaseController.this.cancelNotification(notification);

                String msg = BKResources.getLocalizedString(R.string.msg_notification_002, "로컬 알림이 취소되었습니다.");
                MainViewBaseController.this.showMessage(msg);
            }
        });
    }

    /**
     * A null controller means the topmost sub-view controller. Only a StoreViewBaseController has
     * scheduled actions, and any other controller is ignored.
     */
    public void cancelScheduledActionWhenDoneForActionDispatcher(SubViewController viewController) {
        if (viewController == null) {
            viewController = this.getTopmostSubViewController();
        }
        if ((viewController instanceof StoreViewBaseController)) {
            ((StoreViewBaseController)viewController).cancelScheduledActionWhenDone();
        }
    }

    /**
     * Same resolution and type rule as for scheduled actions, applied to scheduled scripts.
     */
    public void cancelScheduledScriptWhenDoneForActionDispatcher(SubViewController viewController) {
        if (viewController == null) {
            viewController = this.getTopmostSubViewController();
        }
        if ((viewController instanceof StoreViewBaseController)) {
            ((StoreViewBaseController)viewController).cancelScheduledScriptWhenDone();
        }
    }

    /**
     * The topmost sub-view's own screenshot is preferred, and its handler runs on a background
     * thread. The fallback captures the whole view. If that capture yields null, the handler is
     * never called.
     */
    public void captureScreenshotWithHandler(final RunBlock handler) {
        SubViewController svc = this.getTopmostSubViewController();
        if (svc != null) {
            final UIImage screenshot = svc.getScreenshot();
            if (screenshot != null) {
                // Call back the handler.
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(screenshot);
                    }
                });
                // Return so the handler is not called a second time by the fallback capture.
                return;
            }
        }
        UIImage.captureScreenshotForView(this.getView(), new RunBlock() {
            public void run(Object object) {
                UIImage finalScreenshot = (UIImage) object;
                if (finalScreenshot != null) {
                    handler.run(finalScreenshot);
                }
            }
        });
    }

    /**
     * Freeze with a message, then clear from a delayed block so the message can appear first. The
     * steps are: store caches, book and article caches, unshelved book files, downloads, and
     * finally a fresh query of purchases and memberships.
     */
    public void clearAllCacheWithHandler(final RunBlock handler) {
        this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {

                // 스토어 캐시 제거
                MainViewBaseController.this.mMainStore.discardAllCache();

                MainViewBaseController.this.mMainStore.clearAllCache();

                // 책, 아티클 캐시 제거
                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                // A book is discarded only when it is not in the bookcase storage. Books kept
                // there keep their files.
                for (MyBooksItem item : MainViewBaseController.this.mBooksStorage.getItems()) {
                    if (MainViewBaseController.this.mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                        item.discardBook();
                    }
                }

                // 다운로드중, 대기열 파일 제거
                MainViewBaseController.this.discardDownloads();

                // Memberships are queried only after the product list has returned, and the
                // catalog is reloaded only after both.
                MainViewBaseController.this.mMainStore.queryProductListForPurchases(new RunBlock() {
                    @Override
                    public void run(Object object1) {
                        MainViewBaseController.this.mMainStore.queryMembershipListForSubscriptions(new RunBlock() {
                            @Override
                            public void run(Object object2) {
                                // The UI reload, flag reset, unfreeze and the handler call all
                                // happen on the main thread. The handler always receives null.
                                BaseKit.performBlockOnMainThread(new Runnable() {
                                    public void run() {
                                        MainViewBaseController.this.reloadCatalogView();
                                        MainViewBaseController.this.mIgnoreUpdatingCatalogView = false;
                                        String msg = BKResources.getLocalizedString(R.string.msg_app_007, "임시 데이터가 삭제되었습니다.");
                                        MainViewBaseController.this.showMessage(msg);
                                        MainViewBaseController.this.unfreeze();
                                        handler.run(null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        // This runs right after the delayed block is scheduled, not after it finishes. The flag
        // therefore stays true for the whole clear-and-requery sequence, and only the main-thread
        // completion at 520 sets it back to false. If a query callback never fires, the flag stays
        // true.
        this.mIgnoreUpdatingCatalogView = true;
    }

}
