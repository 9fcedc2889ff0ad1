package net.jalsavo.baseapp;
import android.content.res.Configuration;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Coordinates opening apps, books, articles and ads, and routes store, storage, download and
 * device events to the presented views and sub-controllers.
 */
public class MainViewBaseController
extends BKViewController
implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver,
           ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate,
           StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate,
           PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate,
           PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate,
           BKDevice.Observer, BKNetwork.Observer
{
    /**
     * States
     */
    MainStore mMainStore;

    private PackageStorage mPackageStorage;
    MyBooksStorage mBooksStorage;
    private RecentBookList mRecentBooks;
    private ReadingHistory mReadingHistory;
    private StoreFileStorage mFileStorage;

    private UserSuggestHelper mSuggestHelper;

    private String mFormatToOpen;
    private StoreFile mFileToOpen;
    private StoreAd mDeferredAd;

    MyBooksItem mItemToOpen;
    private MyBooksItem mReadingItem;
    private MyBooksItem mDownloadingItem;

    String mEpisodeToOpen;
    private String mReadingEpisode;

    boolean mIgnoreLocationWhenOpen;

    private MyBooksStorage.Delegate mLastBooksStorageDelegate;

    private HashMap<String, SubViewController> mSubViewControllers;
    private ArrayList<SubViewController> mPopupControllers;
    private HashMap<String, SubViewController> mActionDispatchers;
    SubViewController mActionDispatcher;

    private PapyrusPackage mOpenedPackage;
    private UIView mPopupView;
    private SubViewThrobberView mThrobberView;

    private MainAppViewBaseController mMainController;
    private SidebarViewBaseController mSidebarController;

    public void openArticleForIdentifier(String identifier) {

        PapyrusArticle article = new PapyrusArticle(identifier);
        // Only "normal" articles load without the network. A null or other type needs a download.
        if (article.getType() != null && article.getType().equals("normal")) {

            if (!article.isLoaded()) {

                String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                freezeWithMessage(message);

                BaseKit.performBlockInBackground(new Runnable() {
                    public void run() {

                        boolean ret = article.reload();
                        Runnable runnable;
                        if (ret) {
                            runnable = new Runnable() {
                                public void run() {
                                    unfreeze();
                                    didLoadArticle(article);
                                }
                            };
                        }
                        else {
                            runnable = new Runnable() {
                                public void run() {
                                    unfreeze();
                                    didFailToLoadArticle(article);
                                }
                            };
                        }
                        // Both outcomes return to the main thread and unfreeze before reporting.
                        BaseKit.performBlockOnMainThread(runnable);
                    }
                });
            }
            else {
                didLoadArticle(article);
            }
            return;
        }

        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
        freezeWithProgressMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            public void run() {
                downloadArticleImmediately(article);
            }
        });
    }

    public void openAppWithParams(PapyrusActionParams params, String identifier, Uri fileURL, StoreCatalog productCatalog) {

        // A null identifier always counts as needing an update. The identifier is only derived
        // from the URL further down.
        boolean updatesApp = identifier == null || shouldUpdateAppForIdentifierWithParams(identifier, params);

        HashMap<String, Object> appParams = params.paramsForProperty("app-params");
        Uri openURL = params.URLForProperty("open-url");

        // With no file to fetch, or no update needed, the installed app opens by identifier and
        // the params are deferred to it.
        if (fileURL == null || !updatesApp) {
            openAppForIdentifier(identifier);
            setDeferredAppParams(appParams, openURL);
            return;
        }

        String filesDirPath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
        // With no identifier, the stored filename is the md5 of the absolute URL string, so the
        // same URL always maps to the same stored file.
        if (identifier == null) identifier = NSString.md5String(NSURL.getAbsoluteString(fileURL));
        StoreFile file = mFileStorage.getFileForFilename(identifier, filesDirPath, productCatalog);
        file.setURL(fileURL);

        String storagePath = params.valueForProperty("storage-path");
        // Only when no package is open yet. If a storage path is given but no package exists at
        // that root, the method returns without opening anything or applying the deferred params.
        if (storagePath != null && mOpenedPackage == null) {
            mOpenedPackage = mPackageStorage.getPackageWithRootPath(storagePath);
            if (mOpenedPackage == null) {
                return;
            }
        }

        // A local file URL or an already valid stored file opens without the network. Only a
        // remote, not yet valid file reaches the download below.
        if (NSURL.isFileURL(fileURL) || file.isValid()) {
            boolean force = params.boolValueForProperty("force", false);
            // A local file is copied into storage only when the stored copy is invalid or "force"
            // is set. A valid copy is otherwise reused as is.
            if (NSURL.isFileURL(fileURL) && (!file.isValid() || force)) {
                // 웹에서 다운로드하지 않고 로컬에서 열기 때문에, pkg 압축해제 전에 이미 저장소에 복사 해 놓습니다.
                BKFileManager.copyItemAtPath(fileURL.getPath(), file.getPath());
            }

            openPackageWithZippedFile(file.getPath(), true);

            setDeferredAppParams(appParams, openURL);
            return;
        }

        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
        freezeWithProgressMessage(message);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                downloadFileImmediately(file);

                setDeferredAppParams(appParams, openURL);
            }
        });

        // These are assigned in this call, before the block scheduled 10 ms later calls
        // downloadFileImmediately.
        mFileToOpen = file;
        mFormatToOpen = "jam";
    }

    public void openAppForFileWithParams(PapyrusActionParams params, String filePath) {
        HashMap<String, Object> appParams = params.paramsForProperty("app-params");
        Uri openURL = params.URLForProperty("open-url");

        // A directory, on disk or in assets, opens as a package root. Any other path is treated as
        // a zipped package.
        if (BKFileManager.directoryExistsAtPath(filePath) || BKAssetManager.directoryExistsAtPath(filePath)) {
            openPackageWithRootPath(filePath);
        }
        else {
            openPackageWithZippedFile(filePath, true);
        }

        setDeferredAppParams(appParams, openURL);
    }

    public void openAppForChannelWithParams(PapyrusActionParams params, String channel) {
        int count = mPackageStorage.getNumberOfPackagesForChannel(channel);

        HashMap<String, Object> appParams = params.paramsForProperty("app-params");
        Uri openURL = params.URLForProperty("open-url");

        // The first package under the channel's sort rule is opened. Nothing happens when the
        // channel has no packages.
        if (count > 0) {
            PackageSortRule sortRule = getPackageSortRuleForChannel(channel, params);
            PapyrusPackage package_ = mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channel, sortRule);
            if (package_ != null) {
                openAppForIdentifier(package_.getIdentifier());

                setDeferredAppParams(appParams, openURL);
            }
        }
    }

    public void openAppForIdentifier(String identifier) {
        // For example, identifier "abc" looks up the catalog "abc.MainApp".
        String catalogIdentifier = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);

        // A catalog without a version has not been downloaded yet.
        if (catalog.getVersion() == null) {
            if (!BKNetwork.isNetworkReachable()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
                return;
            }

            String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(message);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    downloadCatalogImmediately(catalog);
                }
            });
            return;
        }

        // A catalog whose minor version is 0 gets an update request before it is opened.
        if (catalog.getMinorVersion() == 0) {
            mMainStore.updateCatalog(catalog);
        }

        String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
        freezeWithMessage(message);

        // The loading message stays up for 500 ms before didLoadCatalog runs.
        BaseKit.performBlockAfterDelay(500, new Runnable() {
            public void run() {
                unfreeze();
                didLoadCatalog(catalog);
            }
        });
    }

    public void openAdWithParams(PapyrusActionParams params, String adIdentifier) {

        // "loads-only" defaults to false, so an ad is shown. "reloads-when-done" defaults to true
        // and "freezes" to false.
        if (!params.boolValueForProperty("loads-only", false)) {
            boolean reloadsWhenDone = params.boolValueForProperty("reloads-when-done", true);
            openAdForIdentifier(adIdentifier, params.getAllValues(), reloadsWhenDone);
        }
        else {
            boolean freezes = params.boolValueForProperty("freezes", false);
            loadAdForIdentifier(adIdentifier, params.getAllValues(), freezes);
        }

        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);

        // The current dispatcher is registered under "ad" so later ad events are routed back to
        // it.
        mActionDispatchers.put("ad", mActionDispatcher);
    }

    public void openBookForItemWithParams(PapyrusActionParams params, StoreProduct product) {

        StoreItem productItem = mMainStore.getItemForIdentifier(product.getMainItem());
        StoreProduct purchasedProduct = getPurchasedProductContainsItem(productItem);

        MyBooksItem item = mBooksStorage.getItemForIdentifier(productItem.getIdentifier());
        String episode = params.valueForProperty("episode");

        // Instant items and items with a valid local book take the open path. Everything else goes
        // to the download queue.
        if (purchasedProduct.instantItem() || item.hasValidBook()) {
            // Expiry is checked first, so an expired item never opens, even when its book is
            // present locally.
            if (item.isExpired()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다."));
                return;
            }
            if (!item.hasValidBook()) {
                if (!BKNetwork.isNetworkReachable()) {
                    alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
                    return;
                }
                String message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중...");
                freezeWithProgressMessage(message);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    public void run() {
                        downloadItemImmediately(item);
                    }
                });

                // Remembered so myBooksStorageDidFinishDownloadItem can open this item and episode
                // once the download ends. The stored location is honoured.
                mItemToOpen = item;
                mEpisodeToOpen = episode;
                mIgnoreLocationWhenOpen = false;

                return;
            }

            openBookForItem(item, episode, false);
        }
        else {
            // Asking again for an item that is already queued prompts to cancel it rather than
            // queueing it twice.
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                promptToCancelDownloadingItem(item);
            }
            else {
                scheduleDownloadingItem(item);
            }
        }
    }

    public void openAdForIdentifier(String adIdentifier, final HashMap<String, Object> dataDict, final boolean reloadsWhenDone) {

        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        queryAdForIdentifier(adIdentifier, false, new RunBlock() {
            @Override
            public void run(Object param1) {
                final StoreAd ad = (StoreAd)param1;

                if (dataDict != null) {
                    // Caller values are prepended to the ad's own data dictionary before the ad is
                    // shown.
                    ad.prependDataDict(dataDict);
                }

                String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(message);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    public void run() {
                        AdsStore.getMainStore().showAdForVendor(ad.getVendor(), ad.getDataDict(), ad.hasReward(), reloadsWhenDone);
                    }
                });

                // The ad is kept after its show request has been scheduled.
                mDeferredAd = ad;
            }
        });
    }

    public void openBookWithRootPath(final String rootPath, final String seedKey, final String episode, final boolean ignoresLocation) {
        final PapyrusBook book = new PapyrusBook(rootPath, false);
        if (!book.isLoaded()) {

            String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);

            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {

                    // The seed key must be set before reload, which runs off the main thread.
                    book.setSeedKey(seedKey);

                    final boolean ret = book.reload();
                    Runnable runnable;
                    if (ret) {
                        runnable = new Runnable() {
                            public void run() {
                                unfreeze();
                                didLoadBook(book, episode, ignoresLocation);
                            }
                        };
                    }
                    else {
                        runnable = new Runnable() {
                            public void run() {
                                unfreeze();
                                didFailToLoadBook(book, false);
                            }
                        };
                    }
                    BaseKit.performBlockOnMainThread(runnable);
                }
            });
            return;
        }
        didLoadBook(book, episode, ignoresLocation);
    }

    public void openBookForItem(final MyBooksItem item, final String episode, final boolean ignoresLocation) {
        // 최근 책 목록에 추가
        mRecentBooks.addItem(item);
        mRecentBooks.synchronize();

        // 읽은 책 목록 갱신
        mReadingHistory.recordReadingItem(item);
        mReadingHistory.synchronize();

        // 마크, 읽기 단계를 동기화 작업에 추가하여 저장합니다.
        if (mBooksStorage.canItemSyncToCloud(item)) {
            // A location is stored only when an episode was given. The item is still synced and
            // the queue saved without one.
            if (episode != null) {
                mBooksStorage.updateLocationForItem(item, episode);
            }
            mBooksStorage.syncItemImmediately(item);
            mBooksStorage.saveSyncQueue();
        }

        // 책을 엽니다.
        if (!item.isBookLoaded()) {

            String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);

            BaseKit.performBlockInBackground(new Runnable() {
                public void run() {

                    boolean ret = item.loadBook();
                    Runnable runnable;
                    if (ret) {
                        runnable = new Runnable() {
                            public void run() {
                                unfreeze();
                                didLoadBook(item.getBook(), episode, ignoresLocation);
                                // The previous reading book is closed only after the new item
                                // loaded successfully and is a different item. A failed load
                                // leaves the current reading item open.
                                if (mReadingItem != null && mReadingItem != item) {
                                    closeReadingBook();
                                }
                                mReadingItem = item;
                                mReadingEpisode = episode;
                            }
                        };
                    }
                    else {
                        runnable = new Runnable() {
                            public void run() {
                                unfreeze();
                                didFailToLoadBook(item.getBook(), true);
                            }
                        };
                    }
                    BaseKit.performBlockOnMainThread(runnable);
                }
            });
            return;
        }

        didLoadBook(item.getBook(), episode, ignoresLocation);
        mReadingItem = item;
        mReadingEpisode = episode;
    }

    public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {
        // Location updates matter only to a presented reader showing the same book and episode.
        // Two null episodes count as equal.
        if (!isBookViewControllerPresented()) return;

        PapyrusBookViewController bookViewController = getPresentedBookViewController();
        long startOffset = item.getRecentLocationForEpisode(episode);

        if (item.getBook().equals(bookViewController.getBook()) && NSString.isEqualToStringIgnoreNull(episode, bookViewController.getEpisode())) {
            bookViewController.didUpdateLocationForEpisode(startOffset, episode);
        }
    }

    public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookViewController = getPresentedBookViewController();

            if (item.getBook().equals(bookViewController.getBook())) {
                bookViewController.didUpdateMarks(item.getSyncMarks());
            }
        }

        if (isMarksViewPresented()) {
            PapyrusMarksView marksView = (PapyrusMarksView)mPopupView;

            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }

        // Mark scripts run only while a main app controller exists.
        if (mMainController != null) {
            performScriptWhenSaveMarksForItem(item.getSyncMarks(), item);
        }
    }


    public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {
        if (isBookViewControllerPresented()) {
            PapyrusBookViewController bookViewController = getPresentedBookViewController();

            if (item.getBook().equals(bookViewController.getBook())) {
                bookViewController.didUpdateReadingSteps(item.getReadingSteps());
            }
        }

        if (isContentsViewPresented()) {
            PapyrusContentsView contentsView = (PapyrusContentsView)mPopupView;

            if (item.getBook().equals(contentsView.getBook())) {
                contentsView.reloadContents();
                // After the contents view reloads, the storage delegate is handed back to the one
                // saved earlier.
                mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            }
        }

        if (isMarksViewPresented()) {
            PapyrusMarksView marksView = (PapyrusMarksView)mPopupView;

            if (item.getBook().equals(marksView.getBook())) {
                marksView.reloadMarks();
            }
        }
    }

    public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String location) {

    }

    public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long totalSize) {
        // Events for items other than the one being tracked only refresh the catalog view.
        if (mDownloadingItem == item) {
            if (mThrobberView != null) mThrobberView.setTotalSize((int)totalSize);

            mSuggestHelper.willStartDownloadItem(item);
        }
        updateCatalogView();
    }

    public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
        if (mDownloadingItem == item) {
            mSuggestHelper.didFinishDownloadItem(mDownloadingItem);
            unfreeze();

            // The open request recorded by openBookForItemWithParams is consumed only when the
            // finished item is that same item. A book still loaded from before the download is
            // unloaded first, because openBookForItem skips loadBook for a loaded item and would
            // keep showing the old content.
            if (mItemToOpen == mDownloadingItem) {
                if (mItemToOpen.isBookLoaded()) mItemToOpen.unloadBook();

                openBookForItem(mItemToOpen, mEpisodeToOpen, mIgnoreLocationWhenOpen);

                mItemToOpen = null;
                mEpisodeToOpen = null;
                mIgnoreLocationWhenOpen = false;
            }

            // The saved delegate is restored and tracking cleared for any finished tracked item,
            // even when it was not meant to be opened.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }
        updateCatalogView();
    }

    public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long length) {
        if (mDownloadingItem == item) {
            if (mThrobberView != null) mThrobberView.setProgress((int)length);
            // A progress of exactly 1.0 switches the overlay to the processing message while the
            // download is unpacked.
            if (item.getFileProgress() == 1.0f) {

                String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(message);
            }
        }
    }

    public void networkDidChangeRechability() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Rotation is worked out once and passed the same way to the main, sidebar, sub-view and
        // popup controllers.
        boolean rotating = isRotatingOrientationForConfiguration(configuration);

        if (mMainController != null) {
            mMainController.onConfigurationChanged(rotating);
        }
        if (mSidebarController != null) {
            mSidebarController.onConfigurationChanged(rotating);
        }
        for (SubViewController controller : mSubViewControllers.values()) {
            controller.onConfigurationChanged(rotating);
        }
        for (SubViewController controller : mPopupControllers) {
            controller.onConfigurationChanged(rotating);
        }
    }
}
