package net.jalsavo.baseapp;
import android.Manifest;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Routes open and perform requests for books, packages, catalogs, files, URLs and notifications.
 * Requests that arrive before initialization finishes are queued in mInitialHandlers.
 */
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
        JalsavoBillingClient.Delegate,
        PaymentViewBaseController.Delegate,
        AdultViewBaseController.Delegate,
        PapyrusBookViewController.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusMarksView.Delegate,
        BKDevice.Observer,
        BKNetwork.Observer {

    MyBooksStorage mBooksStorage;
    private BookcaseStorage mBookcaseStorage;
    private StoreFileStorage mFileStorage;
    private PackageStorage mPackageStorage;
    MainStore mMainStore;

    private MainAppViewBaseController mMainController;
    private ArrayList<RunBlock> mInitialHandlers;
    private BKJobQueue mJobQueue;

    private ArrayList<SubViewController> mPopupControllers;

    private boolean mInitializeDone;
    private StoreFile mFileToOpen;
    private String mFormatToOpen;
    private PapyrusPackage mOpenedPackage;
    private RunBlock mHandlerForPayment;
    private PapyrusActionParams mParamsToPrompt;
    private String mCurrentSubView;
    String mEpisodeToOpen;
    boolean mIgnoreLocationWhenOpen;

    /**
     * Parses the zip off the main thread while the screen is frozen. Storage updates and opening
     * run back on the main thread. A book with a null version is treated as invalid: an alert is
     * shown and the screen unfreezes.
     */
    public void openBookWithZippedFile(String resPath, String seedKey, boolean ignoresAdding, boolean discardsZippedFile) {
        String loadingMessage = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(loadingMessage);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final PapyrusBook book = PapyrusBook.getBookWithZippedFile(resPath);
                if (book.getVersion() != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            MyBooksItemList defaultBookcase = mBookcaseStorage.getDefaultBookcase();
                            MyBooksItem item = mBooksStorage.getItemForIdentifier(book.getIdentifier());
                            // Books from zips are stored as "private" with the seed key and no
                            // expiry, and synchronized before being added to the bookcase.
                            item.setType("private");
                            item.setSeedKey(seedKey);
                            item.setTitle(book.getTitle());
                            item.setAuthor(book.getAuthor());
                            item.setPublisher(book.getPublisher());
                            item.setExpiredDate(null);
                            item.synchronize();

                            if (!ignoresAdding && !mBookcaseStorage.containsItemInBookcase(item, defaultBookcase)) {
                                mBookcaseStorage.addItemToBookcase(item, defaultBookcase);
                                mBookcaseStorage.synchronize();
                            }

                            openBookForItem(item, mEpisodeToOpen, mIgnoreLocationWhenOpen);

                            // Consumed once and reset so a later open does not inherit the episode
                            // or the ignore flag.
                            mEpisodeToOpen = null;
                            mIgnoreLocationWhenOpen = false;
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String invalidMessage = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                            alertMessage(invalidMessage);

                            unfreeze();
                        }
                    });
                }

                // Removal runs on both the valid and invalid paths, from the background thread
                // after the main-thread work has been scheduled.
                if (discardsZippedFile) {
                    BKFileManager.removeItemAtPath(resPath);
                }
            }
        });
    }

    /**
     * A non-null version means the catalog exists locally; a minor version of 0 also requests an
     * update. The 500 ms delay keeps the loading message up before didLoadCatalog runs.
     */
    public void openCatalogForIdentifier(String identifier) {
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
        if (catalog.getVersion() != null) {
            if (catalog.getMinorVersion() == 0) {
                mMainStore.updateCatalog(catalog);
            }

            String loadingMessage = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(loadingMessage);

            final MainViewBaseController self = this;
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                    unfreeze();

                    self.didLoadCatalog(catalog);
                }
            });
        } else {
            // Missing catalogs need the network; offline, only an alert is shown.
            if (BKNetwork.isNetworkReachable()) {
                String requestingMessage = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                freezeWithMessage(requestingMessage);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        downloadCatalogImmediately(catalog);
                    }
                });
            } else {
                String networkMessage = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(networkMessage);
            }
        }
    }

    /**
     * Only "bxp" and "jam" are handled; any other format does nothing. A path that is a directory
     * on disk or in assets opens in place; anything else is treated as a zipped file.
     */
    public void openFileWithFormat(StoreFile file, String format) {
        if (format.equals("bxp")) {
            String seedKey = NSDictionary.getStringForKey(file.getParams(), "seed-key");
            String episode = NSDictionary.getStringForKey(file.getParams(), "episode");
            boolean ignoresRecentLocation = NSDictionary.getBoolForKey(file.getParams(), "ignores-recent-location", false);
            boolean ignoresAdding = NSDictionary.getBoolForKey(file.getParams(), "ignores-adding-items", ignoresAddingItems());

            if (BKFileManager.directoryExistsAtPath(file.getPath()) || BKAssetManager.directoryExistsAtPath(file.getPath())) {
                openBookWithRootPath(file.getPath(), seedKey, episode, ignoresRecentLocation);
            } else {
                String identifier = PapyrusBook.getIdentifierForFilePath(file.getPath());
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                // Only items without a valid book are unpacked, and the zip is discarded
                // afterwards. Episode and location go through fields because
                // openBookWithZippedFile takes no such arguments.
                if (!item.hasValidBook()) {
                    mEpisodeToOpen = episode;
                    mIgnoreLocationWhenOpen = ignoresRecentLocation;
                    openBookWithZippedFile(file.getPath(), seedKey, ignoresAdding, true);
                } else {
                    openBookForItem(item, episode, ignoresRecentLocation);
                }
            }
        } else if (format.equals("jam")) {
            if (BKFileManager.directoryExistsAtPath(file.getPath()) || BKAssetManager.directoryExistsAtPath(file.getPath())) {
                openPackageWithRootPath(file.getPath());
            } else {
                openPackageWithZippedFile(file.getPath(), true);
            }
        }
    }

    /**
     * "format" defaults to "bxp". The params dictionary is stored on the file, so
     * openFileWithFormat reads seed key, episode and flags from it.
     */
    public void openFileWithParams(final PapyrusActionParams params, String filename, StoreCatalog catalog) {
        String path = getBasePathForCatalogWithParams(catalog, params);
        final StoreFile file = mFileStorage.getFileForFilename(filename, path, catalog);
        final String format = params.valueForProperty("format", "bxp");
        final Uri url = params.URLForProperty("url");
        file.setURL(url);
        file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
        file.setParams(params.getAllValues());

        String storagePath = params.valueForProperty("storage-path");
        // An already opened package is kept. Otherwise the package at "storage-path" is loaded,
        // and if it is null the call returns without any alert or unfreeze.
        if (storagePath != null && mOpenedPackage == null) {
            mOpenedPackage = mPackageStorage.getPackageWithRootPath(storagePath);
            if (mOpenedPackage == null) {
                return;
            }
        }

        // Only a remote URL with an invalid local file triggers a download. File and format are
        // remembered as pending for that download.
        if (url != null && !NSURL.isFileURL(url) && !file.isValid()) {
            if (BKNetwork.isNetworkReachable()) {
                String downloadingMessage = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                freezeWithProgressMessage(downloadingMessage);

                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        downloadFileImmediately(file);
                    }
                });

                mFileToOpen = file;
                mFormatToOpen = format;
            } else {
                String networkMessage = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(networkMessage);
            }
        } else {
            boolean force = params.boolValueForProperty("force", false);
            // A file URL is copied in when the local file is invalid or "force" is true. An
            // existing directory at the destination is removed first so the copy starts from an
            // empty path.
            if (url != null && NSURL.isFileURL(url) && (!file.isValid() || force)) {
                if (BKFileManager.directoryExistsAtPath(file.getPath())) {
                    BKFileManager.removeItemAtPath(file.getPath());
                }
                BKFileManager.copyItemAtPath(url.getPath(), file.getPath());
            }

            // Files on removable storage need the write permission before Android 10
            boolean existsInRemovableStorage = BaseKit.existsPathInRemovableStorage(file.getPath());
            // If the permission is denied, the callback opens nothing and shows no message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && existsInRemovableStorage) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (!BaseKit.checkPermission(permission)) {
                    String[] permissions = {permission};
                    BaseKit.requestPermissions(permissions, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            ArrayList<String> grantedPermissions = (ArrayList<String>) obj;
                            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                            if (grantedPermissions.contains(permission)) {
                                openFileWithFormat(file, format);
                            }
                        }
                    });
                } else {
                    openFileWithFormat(file, format);
                }
            } else {
                openFileWithFormat(file, format);
            }
        }
    }

    /**
     * Embedded items, and valid unmanaged ones, open immediately. Others are queried first and
     * then handled by FetchItemCompleteHandler.
     */
    public void openItemWithParams(PapyrusActionParams params, String identifier, StoreCatalog catalog) {
        final MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
        String episode = params.valueForProperty("episode");
        boolean ignoresRecentLocation = params.boolValueForProperty("ignores-recent-location", false);
        boolean ignoresAdding = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        if (!item.isEmbedded() && (!item.hasValidBook() || item.isManaged())) {
            queryItemForIdentifier(identifier, false, new FetchItemCompleteHandler(params, catalog, ignoresAdding, item, episode, ignoresRecentLocation));
        } else {
            openBookForItem(item, episode, ignoresRecentLocation);
        }
    }

    /**
     * Catalogs load in the background. Only the failure path unfreezes here.
     */
    public void openPackageWithRootPath(final String rootPath) {
        String loadingMessage = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
        freezeWithMessage(loadingMessage);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final PapyrusPackage pkg = mPackageStorage.getPackageWithRootPath(rootPath);
                if (pkg != null) {
                    mPackageStorage.loadCatalogsForPackage(pkg);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            openAppForIdentifier(pkg.getIdentifier());
                        }
                    });

                    // Assigned on the background thread after openAppForIdentifier has been
                    // posted.
                    mOpenedPackage = pkg;
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String invalidMessage = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                            alertMessage(invalidMessage);

                            unfreeze();
                        }
                    });
                }
            }
        });
    }

    /**
     * A zip carrying the identifier of the opened package is copied over that package's root, then
     * reloaded and its catalogs reloaded. Any other package is installed. The zip is removed on
     * both paths.
     */
    public void openPackageWithZippedFile(final String resPath, final boolean discardsZippedFile) {
        String loadingMessage = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(loadingMessage);

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final PapyrusPackage pkg = mPackageStorage.getPackageWithZippedFile(resPath);
                if (pkg != null) {
                    if (mOpenedPackage != null && pkg.getIdentifier().equals(mOpenedPackage.getIdentifier())) {
                        BKFileManager.copyItemAtPath(pkg.getRootPath(), mOpenedPackage.getRootPath());
                        mOpenedPackage = mPackageStorage.getPackageWithRootPath(mOpenedPackage.getRootPath());
                        mPackageStorage.loadCatalogsForPackage(mOpenedPackage);
                    } else {
                        mPackageStorage.installPackage(pkg, true);
                    }

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            openAppForIdentifier(pkg.getIdentifier());
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String invalidMessage = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                            alertMessage(invalidMessage);

                            unfreeze();
                        }
                    });
                }
                if (discardsZippedFile) {
                    BKFileManager.removeItemAtPath(resPath);
                }
            }
        });
    }

    /**
     * With "prompt-message", prompt 1009 is shown and only params are kept in mParamsToPrompt; the
     * url is not stored. Otherwise "target" defaults to "embed".
     */
    public void openURLWithParams(PapyrusActionParams params, Uri url) {
        String promptMessage = params.valueForProperty("prompt-message");
        if (promptMessage != null) {
            String alertTitle = BKResources.getLocalizedString(R.string.alert_notify, "알림");
            String cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
            String okTitle = BKResources.getLocalizedString(R.string.label_ok, "확인");
            promptMessageWithNumber(1009, alertTitle, promptMessage, cancelTitle, okTitle, null);
            mParamsToPrompt = params;
        } else {
            String target = params.valueForProperty("target", "embed");
            openURLWithTarget(url, target);
        }
    }

    public void openURLWithTarget(Uri url, String target) {
        BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        // Only "browser" leaves the app; every other target goes to the app delegate.
        if (target.equals("browser")) {
            UIApplication.getSharedApplication().openURL(url);
        } else {
            appDelegate.openURL(url);
        }
    }

    @Override
    public void packageStorageDidInstallPackage(PackageStorage packageStorage, PapyrusPackage pkg) {
        // Shortcuts change even when no main controller exists; scripts run only when one does.
        enableShortcutForPackage(pkg);

        if (mMainController != null) {
            performScriptWhenInstallForPackage(pkg);
        }
    }

    @Override
    public void packageStorageDidUninstallPackage(PackageStorage packageStorage, PapyrusPackage pkg) {
        // Work services and floatings are stopped before the shortcut is disabled.
        stopAllWorkServicesForPackage(pkg);
        stopAllFloatingsForPackage(pkg);
        disableShortcutForPackage(pkg);

        if (mMainController != null) {
            performScriptWhenUninstallForPackage(pkg);
        }
    }

    /**
     * The freeze stays on for the payment handler, which runs once and is cleared.
     */
    @Override
    public void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentController, HashMap<String, Object> dataDict) {
        String exchangingMessage = BKResources.getLocalizedString(R.string.info_exchanging, "구매 처리 중...");
        freezeWithMessage(exchangingMessage);

        mHandlerForPayment.run(dataDict);
        mHandlerForPayment = null;
    }

    /**
     * Before initialization the block is queued and later run with null; afterwards it runs at
     * once. The catalog is always "MainApp", and "action" defaults to "".
     */
    public void performActionForDataDict(final HashMap<String, Object> dataDict) {
        final String action = NSDictionary.getStringForKey(dataDict, "action", "");

        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");

        final DisplayUnit displayUnit = new DisplayUnit("__ACTION__", "catalog", catalog.getIdentifier(), dataDict);

        RunBlock block = new RunBlock() {
            @Override
            public void run(Object obj) {
                // Defaults to true, so the catalog is downloaded before the action unless the
                // payload opts out.
                boolean needsUpdatingCatalog = NSDictionary.getBoolForKey(dataDict, "needs-updating-catalog", true);
                if (needsUpdatingCatalog) {
                    downloadCatalogWithHandler(catalog, new RunBlock(){
                        @Override
                        public void run(Object obj) {
                            performActionForDisplayUnit(action, displayUnit, catalog);
                        }
                    });
                } else {
                    performActionForDisplayUnit(action, displayUnit, catalog);
                }
            }
        };
        if (!mInitializeDone) {
            mInitialHandlers.add(block);
        } else {
            block.run(null);
        }
    }

    /**
     * Chooses a delay and a job queue for the action. Unless the action is "subview", params
     * target "__CURRENT__".
     */
    public void performActionForDisplayUnit(String action, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String, Object> userInfo = new HashMap<String, Object>();

        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchesSubView = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closesBook = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "close-book");
        HashMap<String,Object> dataParams = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        final PapyrusActionParams params = new PapyrusDataActionParams(dataParams);
        if (catalog != null)
            params.setValueForProperty("catalog", catalog.getIdentifier());
        if (!action.equals("subview"))
            params.setValueForProperty("subview", "__CURRENT__");
        userInfo.put("subview", subView);
        userInfo.put("action", action);
        userInfo.put("params", params);

        // A 10 ms delay normally; 300 ms when a presented book is dismissed first.
        long delay = 10;
        if (closesBook && this.isBookViewControllerPresented()) {
            this.dismissViewController(false);
            delay = 300;
        }

        // Switches only when the target differs from the current subview and from the top popup,
        // is not "__MAIN__", and "switch-subview" is set.
        if (subView != null && !subView.equals(mCurrentSubView) && !subView.equals("__MAIN__")) {
            SubViewController lastController = (SubViewController) NSArray.getLastObject(mPopupControllers);
            if (lastController == null || !subView.equals(lastController.getSubView())) {
                if (switchesSubView) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }

        // Actions for a non-main subview go to the store view; "subview" actions and main ones go
        // to the main view.
        if (!subView.equals("__MAIN__") && !action.equals("subview")) {
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("StoreView:PerformAction", userInfo);
                }
            });
        } else {
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    mJobQueue.addJobNamed("MainView:PerformAction", userInfo);
                }
            });
        }
    }

    /**
     * The notification id comes from key "n". The stored notification's data is copied first and
     * notificationDict second, so incoming keys win. For example, stored {"action":"a"} plus
     * incoming {"action":"b","n":"7"} yields action "b". Without "n", only the script runs and no
     * action is performed.
     */
    public void performActionForNotification(final HashMap<String, Object> notificationDict) {
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object obj) {
                String noticeId = NSDictionary.getStringForKey(notificationDict, "n");
                if (noticeId != null) {
                    queryNotificationForIdentifier(noticeId, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            StoreNotification notification = (StoreNotification)obj;
                            HashMap<String, Object> dataDict = new HashMap<String, Object>();
                            dataDict.putAll(notification.getDataDict());
                            // Must come after the stored data so payload values override stored
                            // ones.
                            dataDict.putAll(notificationDict);

                            performActionForDataDict(dataDict);

                            if (mMainController != null) {
                                performScriptWhenNotifyForDataDict(dataDict);
                            }
                        }
                    });
                } else {
                    if (mMainController != null) {
                        performScriptWhenNotifyForDataDict(notificationDict);
                    }
                }
            }
        };
        if (!mInitializeDone) {
            mInitialHandlers.add(block);
        } else {
            block.run(null);
        }
    }

    /**
     * Called with a Boolean once the item query ends. On false nothing happens and no alert is
     * shown.
     */
    private class FetchItemCompleteHandler implements RunBlock {
        private PapyrusActionParams mParams;
        private StoreCatalog mCatalog;
        private MyBooksItem mItem;
        private boolean mIgnoresAdding;
        private String mEpisode;
        private boolean mIgnoresRecentLocation;

        public FetchItemCompleteHandler(PapyrusActionParams params, StoreCatalog catalog, boolean ignoresAdding, MyBooksItem item, String episode, boolean ignoresRecentLocation) {
            mParams = params;
            mCatalog = catalog;
            mIgnoresAdding = ignoresAdding;
            mItem = item;
            mEpisode = episode;
            mIgnoresRecentLocation = ignoresRecentLocation;
        }

        @Override
        public void run(Object obj) {
            boolean success = (Boolean)obj;
            if (success) {
                MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();

                String title = mItem.getTitle();

                // Title precedence is the params "title", then the item's own title, then the app
                // delegate's default title.
                if (title == null) {
                    PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
                    title = appDelegate.getDefaultTitle();
                }

                if (mParams.hasValueForProperty("title"))
                    title = mParams.valueForProperty("title");

                if (title != null) {
                    mItem.setType("managed");
                    mItem.setTitle(title);
                    mItem.setAuthor(mParams.valueForProperty("author"));
                    mItem.setPublisher(mParams.valueForProperty("publisher"));
                    mItem.setExpiredDate(null);

                    mItem.synchronize();

                    if (!mIgnoresAdding && !mBookcaseStorage.containsItemInBookcase(mItem, bookcase)) {
                        mBookcaseStorage.addItemToBookcase(mItem, bookcase);
                        mBookcaseStorage.synchronize();
                    }

                    DisplayUnit displayUnit = new DisplayUnit(mItem.getIdentifier(), "item", mCatalog.getIdentifier());
                    didSelectDisplayUnit(displayUnit, mEpisode, mIgnoresRecentLocation);
                } else {
                    DisplayUnit displayUnit = (DisplayUnit) NSArray.getFirstObject(mCatalog.getUnits());
                    didSelectDisplayUnit(displayUnit, mEpisode, mIgnoresRecentLocation);
                }
            }
        }
    }
}
