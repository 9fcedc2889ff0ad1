package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.MPRemoteCommand;
import net.jalsavo.basekit.MPRemoteCommandCenter;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSNotificationCenter;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIWindow;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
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
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller that owns the sub-view and popup controllers, the sidebar and the store,
 * cloud and library storages. It turns UI actions into store and storage calls and handles the
 * "when done" action and script callbacks.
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
                   BKNetwork.Observer {
    private MainAppViewBaseController mMainController;
    private HashMap<String, SubViewController> mSubViewControllers;
    private String mCurrentSubView;
    private ArrayList<SubViewController> mPopupControllers;
    SubViewController mActionDispatcher;
    private boolean mInitializeDone;
    boolean mIgnoresAddingItems;
    private boolean mRestoringPurchases;
    private ArrayList<RunBlock> mInitialHandlers;
    private ArrayList<SubViewController> mOwnersForKeyEvent;
    private BKJobQueue mJobQueue;

    private SidebarViewBaseController mSidebarController;
    private HashMap<String, Object> mRemoteCommands;

    private StoreFileStorage mFileStorage;
    MainStore mMainStore;
    private MainCloud mMainCloud;
    MyBooksStorage mBooksStorage;
    private PackageStorage mPackageStorage;
    private BookcaseStorage mBookcaseStorage;
    private RecentBookList mRecentBooks;
    private ReadingNoteList mReadingNotes;
    private UserSettings mUserSettings;
    private ReadingHistory mReadingHistory;
    private BKScriptRuntime mScriptRuntime;

    /**
     * Removes each file from the download queue, cancelling it first if it is the file being
     * downloaded, then discards it. The queue is saved once after the loop, not per file.
     */
    public void removeFiles(ArrayList<StoreFile> files) {
        for (StoreFile file : files) {
            if (mFileStorage.containsFileInDownloadQueue(file)) {
                if (mFileStorage.isDownloadingFile(file)) {
                    mFileStorage.cancelDownloading();
                }

                mFileStorage.removeFileInDownloadQueue(file);
            }

            file.discard();
        }

        mFileStorage.saveDownloadQueue();

        // Only one count-based message is built. With 3 files it reads as "3 files deleted". An
        // empty list still shows this message, with 0.
        String szMsg = String.format(BKResources.getLocalizedString(R.string.msg_file_004, "%d개의 파일이 삭제되었습니다."), files.size());

        showMessage(files.size() == 1 ? BKResources.getLocalizedString(R.string.msg_file_003, "파일이 삭제되었습니다.") : szMsg);
    }

    /**
     * With "prompts" (default true) the action and script are only scheduled here; nothing in this
     * method performs them. Without a prompt they are scheduled and then performed at once with a
     * null result.
     */
    public void removeItemWithParams(PapyrusActionParams params, String identifier) {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

        if (params.boolValueForProperty("prompts", true)) {
            promptToRemoveItem(item);

            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
        } else {
            removeItemsInBookcase(NSArray.getArrayWithObjects(new MyBooksItem[] {item}), mBookcaseStorage.getDefaultBookcase());

            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            performActionWhenDoneWithResult(null, mActionDispatcher);

            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            performScriptWhenDoneWithResult(null, mActionDispatcher);
        }
    }

    /**
     * Every item leaves both the download and sync queues, cancelling any transfer in progress.
     * The item and its book are discarded, and the item is removed from the bookcase and recent
     * list. Storage is persisted once, after the loop.
     */
    public void removeItemsInBookcase(ArrayList<MyBooksItem> items, MyBooksItemList bookcase) {
        for (MyBooksItem item : items) {
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }

                mBooksStorage.removeItemInDownloadQueue(item);
            }

            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }

                mBooksStorage.removeItemInSyncQueue(item);
            }

            item.discard();
            item.discardBook();

            getBookcaseStorage().removeItemInBookcase(item, bookcase);
            getRecentBooks().removeItem(item);
        }

        // Runs after all removals so series emptied by this batch are purged too.
        mBookcaseStorage.purgeEmptySeries();

        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();

        String szMsg = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_007, "%d권의 도서가 삭제되었습니다."), items.size());

        showMessage(items.size() == 1 ? BKResources.getLocalizedString(R.string.msg_mybooks_006, "도서가 삭제되었습니다.") : szMsg);
    }

    public void removeKeyboardNotifications() {
        NSNotificationCenter nc = NSNotificationCenter.getDefaultCenter();

        nc.removeObserver(this, UIWindow.UIKeyboardWillShowNotification, null);
        nc.removeObserver(this, UIWindow.UIKeyboardWillHideNotification, null);
    }

    public void removeOwnerForKeyEvent(SubViewController controller) {
        mOwnersForKeyEvent.remove(controller);
    }

    /**
     * Tears down the controller under this identifier, if any. The status bar, idle timer,
     * capture, audio and orientation updates run even when no controller was found.
     */
    public void removeSubView(String identifier) {
        SubViewController controller = mSubViewControllers.get(identifier);

        if (controller != null) {
            UIView.removeFromSuperview(controller.getView());
            controller.viewDidDisappear();
            controller.disappearSubviews();
            controller.release();

            mJobQueue.removeJobHandler(controller);
            mSubViewControllers.remove(identifier);
        }

        // Restore system UI visibility for this controller.
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();
        configureOrientation();
    }

    /**
     * Reuses the topmost controller for the new sub view instead of creating one.
     */
    public void replaceSubView(String identifier) {
        SubViewController controller = getTopmostSubViewController();

        if (controller != null) {
            controller.viewDidDisappear();
            controller.setSubView(identifier);
            controller.viewWillAppear();

            // Replace the instance in hash dictionary.
            if (!controller.isPopupMode()) {
                // Popup controllers are not keyed in the map, so only a non-popup controller is
                // re-keyed. The entry for the current sub view moves to the new identifier, and
                // the new identifier becomes current.
                mSubViewControllers.remove(mCurrentSubView);
                mSubViewControllers.put(identifier, controller);
                setCurrentSubView(identifier);
            }

            // Restore system UI visibility for this controller.
            updateStatusBarAppearance();
            updateIdleTimerStatus();
            updateScreenCaptureStatus();
            updateAudioSessionType();
            configureOrientation();
        }
    }

    public void requestRewardForAd(StoreAd ad) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting_reward, "리워드 요청 중..."));
        mMainStore.requestRewardForAd(ad);
    }

    /**
     * Freezes the UI, then runs the full reset 2000 ms later. Handler must be non-null; it runs
     * after unfreeze.
     */
    public void resetAppWithHandler(RunBlock handler) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));

        BaseKit.performBlockAfterDelay(2000L, new Runnable() {
            @Override
            public void run() {
                // Logs out before local purchase, subscription and points data is cleared.
                if (mMainCloud.isLoggedIn())
                    mMainCloud.logout();

                mMainStore.removeAllPurchaseInfos();
                mMainStore.removeAllSubscriptionInfos();
                mMainStore.removeAllPointsInfos();
                mMainStore.resetAdultStatus();
                mMainStore.resetCatalogs();
                mMainStore.updateBundleCatalogs();
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();
                PapyrusBook.discardAllCache();
                PapyrusArticle.discardAllCache();

                // Book files are discarded while the item list is still populated;
                // mBooksStorage.resetItems runs afterwards.
                for (MyBooksItem item : mBooksStorage.getItems()) {
                    item.discardBook();
                }

                mPackageStorage.resetPackages();
                mBookcaseStorage.resetItems();
                mRecentBooks.resetItems();
                mReadingNotes.resetItems();
                mBooksStorage.resetItems();
                mReadingHistory.resetHistory();

                mUserSettings.resetSettings();
                mScriptRuntime.reset();

                clearRecentSubView();
                // Rebuilds the whole UI after all stores are reset.
                resetMainApp();

                String szMsg = BKResources.getLocalizedString(R.string.msg_app_005, "초기화되었습니다.");

                showMessage(szMsg);
                unfreeze();

                handler.run(null);
            }
        });
    }

    /**
     * With "prompt-message" only prompt 1017 is shown and no reset starts here. Otherwise the
     * reset starts and its handler performs the scheduled action and script.
     */
    public void resetAppWithParams(PapyrusActionParams params) {
        String promptMessage = params.valueForProperty("prompt-message");

        if (promptMessage != null) {
            promptMessageWithNumber(1017,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    promptMessage,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_reset, "초기화하기"),
                    null);
        } else {
            resetAppWithHandler(new RunBlock() {
                @Override
                public void run(Object context) {
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }

        // Scheduling after starting the reset still comes before the handler runs, because the
        // reset body runs after the 2000 ms delay.
        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
    }

    /**
     * Same delayed freeze, reset and unfreeze flow as resetAppWithHandler, limited to catalogs and
     * store caches. Handler must be non-null.
     */
    public void resetCatalogsWithHandler(RunBlock handler) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_processing, "처리 중..."));

        BaseKit.performBlockAfterDelay(2000L, new Runnable() {
            @Override
            public void run() {
                mMainStore.resetCatalogs();
                mMainStore.updateBundleCatalogs();
                mMainStore.discardAllCache();
                mMainStore.clearAllCache();

                reloadCatalogView();

                String szMsg = BKResources.getLocalizedString(R.string.msg_app_005, "초기화되었습니다.");

                showMessage(szMsg);
                unfreeze();

                handler.run(null);
            }
        });
    }

    /**
     * Same flow as resetAppWithParams, using prompt number 1016.
     */
    public void resetCatalogsWithParams(PapyrusActionParams params) {
        String promptMessage = params.valueForProperty("prompt-message");

        if (promptMessage != null) {
            promptMessageWithNumber(1016,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    promptMessage,
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_reset, "초기화하기"),
                    null);
        } else {
            resetCatalogsWithHandler(new RunBlock() {
                @Override
                public void run(Object context) {
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }

        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
    }

    /**
     * Only books of items absent from bookcase storage are discarded, so books still in a bookcase
     * keep their files.
     */
    public void resetDataForTestMode() {
        mMainStore.discardAllCache();
        mMainStore.resetCatalogs();

        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();

        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (mBookcaseStorage.getItemForIdentifier(item.getIdentifier()) == null) {
                item.discardBook();
            }
        }
    }

    /**
     * Tears down main, sidebar, sub-view and popup controllers, reloads catalogs and runs
     * initialization again.
     */
    public void resetMainApp() {
        if (mMainController != null) {
            UIView.removeFromSuperview(mMainController.getView());
            mMainController.didResetApp();
            mMainController.viewDidDisappear();
            mMainController.disappearSubviews();
            mJobQueue.removeJobHandler(mMainController);
            mMainController.release();
            mMainController = null;
        }

        if (mSidebarController != null) {
            UIView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.didResetApp();
            mSidebarController.viewDidDisappear();
            mSidebarController.disappearSubviews();
            mJobQueue.removeJobHandler(mSidebarController);
            mSidebarController.release();
            mSidebarController = null;
        }

        // Controllers are released while iterating and the map is cleared after the loop, so
        // entries are not removed mid-iteration.
        for (SubViewController controller : mSubViewControllers.values()) {
            UIView.removeFromSuperview(controller.getView());
            controller.didResetApp();
            controller.viewDidDisappear();
            controller.disappearSubviews();
            controller.release();
            mJobQueue.removeJobHandler(controller);
        }

        mSubViewControllers.clear();

        for (SubViewController controller : mPopupControllers) {
            UIView.removeFromSuperview(controller.getView());
            controller.didResetApp();
            controller.viewDidDisappear();
            controller.disappearSubviews();
            controller.release();
            mJobQueue.removeJobHandler(controller);
        }

        mPopupControllers.clear();

        mMainStore.unloadCatalogs();
        mMainStore.loadCatalogs();

        // Pending initial handlers are dropped and the done flag cleared so initMainApp starts
        // from an uninitialized state.
        mInitialHandlers.clear();
        mInitializeDone = false;

        initMainApp();
        viewWillAppear();
    }

    /**
     * Each key holds the target registered for that remote command. The target is removed and the
     * command re-enabled; keys that were never registered are skipped.
     */
    public void resetRemoteCommands() {
        MPRemoteCommandCenter cc = MPRemoteCommandCenter.getSharedCommandCenter();
        MPRemoteCommand command;

        if (mRemoteCommands.containsKey("play")) {
            command = cc.getPlayCommand();
            command.removeTarget(mRemoteCommands.get("play"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("pause")) {
            command = cc.getPauseCommand();
            command.removeTarget(mRemoteCommands.get("pause"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("prev")) {
            command = cc.getPreviousTrackCommand();
            command.removeTarget(mRemoteCommands.get("prev"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("next")) {
            command = cc.getNextTrackCommand();
            command.removeTarget(mRemoteCommands.get("next"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("forward")) {
            command = cc.getSkipForwardCommand();
            command.removeTarget(mRemoteCommands.get("forward"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("rewind")) {
            command = cc.getSkipBackwardCommand();
            command.removeTarget(mRemoteCommands.get("rewind"));
            command.setEnabled(true);
        }

        if (mRemoteCommands.containsKey("seek")) {
            command = cc.getChangePlaybackPositionCommand();
            command.removeTarget(mRemoteCommands.get("seek"));
            command.setEnabled(true);
        }

        mRemoteCommands.clear();
    }

    /**
     * When product is null, the purchased product is looked up per item. The item's product and
     * its MyBooksItem are used without a null check.
     */
    public void restoreItems(ArrayList<StoreItem> items, boolean ignoresAdding, StoreProduct product) {
        MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        ArrayList<MyBooksItem> itemsAdded = new ArrayList<MyBooksItem>();

        for (StoreItem item : items) {
            StoreProduct _product = (product != null) ? product : getPurchasedProductContainsItem(item);
            Date expiredDate = getExpiredDateForItem(item, _product);
            MyBooksItem mItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());

            mItem.setType("normal");
            mItem.setProduct(_product.getIdentifier());
            mItem.setTitle(item.getTitle());
            mItem.setShortTitle(item.getShortTitle());
            mItem.setAuthor(item.getAuthor());
            mItem.setPublisher(item.getPublisher());
            mItem.setPublicationDate(item.getPublicationDate());
            mItem.setExpiredDate(expiredDate);
            mItem.synchronize();

            // The default bookcase gets the item only when adding is not ignored, either by the
            // argument or for the product. The purchases bookcase always gets it.
            if (!ignoresAdding && !ignoresAddingItemsForProduct(_product, "normal")) {
                if (!mBookcaseStorage.containsItemInBookcase(mItem, bookcase)) {
                    mBookcaseStorage.addItemToBookcase(mItem, bookcase);

                    itemsAdded.add(mItem);
                }
            }

            if (!mBookcaseStorage.containsItemInPurchasesBookcase(mItem)) {
                mBookcaseStorage.addItemToPurchasesBookcase(mItem);
            }
        }

        mBookcaseStorage.synchronize();

        // didAddItems is called only for items newly added to the default bookcase.
        if (itemsAdded.size() > 0) {
            didAddItems(itemsAdded, bookcase);
        }

        updateCatalogView();
    }

    public void restorePurchases() {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_restoring_purchases, "구매 복원중..."));

        mMainStore.restorePurchases();
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mRestoringPurchases = true;
    }

    /**
     * Without a network the method returns before scheduling, so no action or script is performed
     * for this request.
     */
    public void restorePurchasesWithParams(PapyrusActionParams params) {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        // "freezes" defaults to true.
        if (params.boolValueForProperty("freezes", true)) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_restoring_purchases, "구매 복원중..."));
        }

        mMainStore.restorePurchases();
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mRestoringPurchases = true;

        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);

        // When "ignores-adding-items" is absent, the current ignoresAddingItems() value is used.
        mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
    }

}
