package net.jalsavo.baseapp;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Main screen controller. It observes the store, cloud, tracker, ads, storage, billing, device and
 * network, and owns the sub-view controllers, the bookcases and the book being read.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer
{
    SubViewController mActionDispatcher;
    private BookcaseStorage mBookcaseStorage;
    MyBooksStorage mBooksStorage;
    private boolean mCompletingPurchases;
    private String mCurrentSubView;
    private boolean mInquiringDevice;
    private BKJobQueue mJobQueue;
    private ArrayList<String> mLastItemList;
    private HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    private MainCloud mMainCloud;
    private MainAppViewBaseController mMainController;
    MainStore mMainStore;
    private ArrayList<String> mMembershipProducts;
    private String mReadingEpisode;
    private MyBooksItem mReadingItem;
    private ReadingNoteList mReadingNotes;
    private RecentBookList mRecentBooks;
    private HashMap<String, SubViewController> mSubViewControllers;

    public void clearCacheWithParams(PapyrusActionParams params) {
        // With a prompt message, its value is shown as the alert text and the cache is not cleared
        // here. Without one, the cache is cleared and the done action and script run from the
        // completion handler.
        String msgid = params.valueForProperty("prompt-message");
        if (msgid != null) {
            String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
            String message = msgid;
            String cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
            String okTitle = BKResources.getLocalizedString(R.string.label_ok, "확인");
            // 1015: alert number of the clear-cache confirmation
            promptMessageWithNumber(1015, title, message, cancelTitle, okTitle, null);
        }
        else {
            clearAllCacheWithHandler(new RunBlock() {
                        @Override
                        public void run(Object result) {
                            performActionWhenDoneWithResult(null, mActionDispatcher);
                            performScriptWhenDoneWithResult(null, mActionDispatcher);
                        }
                    });
        }

        // Scheduled in both branches, after the prompt is shown or the clear is started.
        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
    }

    public void clearCachedSubViews() {
        // Keys are copied so entries can be removed from the map inside the loop without a
        // ConcurrentModificationException.
        ArrayList<String> subviewNames = new ArrayList<String>(mSubViewControllers.keySet());
        for (String name: subviewNames) {
            SubViewController subviewController = mSubViewControllers.get(name);
            // The subview currently shown is always kept.
            if (!name.equals(mCurrentSubView)) {
                UIView.removeFromSuperview(subviewController.getView());
                subviewController.viewDidDisappear();
                subviewController.disappearSubviews();
                // The controller is detached from the view, notified, and unhooked from the job
                // queue before its map entry is dropped.
                mJobQueue.removeJobHandler(subviewController);
                mSubViewControllers.remove(name);
            }
        }
    }

    public void clearRecentSubView() {
        SharedPreferences userDefaults = getUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.remove("MainView:RecentSubView");
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public void closeCurrentApp() {
        UIViewController topViewController = UIViewController.getTopmostViewController();

        // At most one presented controller is dismissed, and only if it is a BKViewController. The
        // topmost controller is then read again.
        if (!(topViewController instanceof MainViewBaseController)) {
            if (topViewController instanceof BKViewController) {
                BKViewController bkViewController = (BKViewController)topViewController;
                bkViewController.dismissViewController(true);
            }
            topViewController = UIViewController.getTopmostViewController();
        }

        if (topViewController instanceof MainViewBaseController) {
            MainViewBaseController mainViewController = (MainViewBaseController)topViewController;
            // A main view with an identifier is dismissed. One without an identifier moves the
            // task to the back instead.
            if (mainViewController.getIdentifier() != null) {
                mainViewController.dismissViewController(true);
            }
            else {
                moveTaskToBack(true);
            }
        }
    }

    public void closeReadingBook() {
        // The stored location is written back unchanged with the current date, which stamps the
        // episode as read now. mReadingItem must be non-null here.
        mReadingItem.setRecentLocationForEpisode(mReadingItem.getRecentLocationForEpisode(mReadingEpisode), mReadingItem.getVolume(), mReadingEpisode, new Date());
        mReadingItem.updateStatus();
        mReadingItem.synchronize();

        // Items that can sync to the cloud save location, marks and reading steps there. Otherwise
        // marks go to the save-marks script, but only when mMainController is set.
        if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
            mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
            mBooksStorage.syncMarksForItem(mReadingItem);
            mBooksStorage.syncReadingStepsForItem(mReadingItem);
        }
        else if (mMainController != null) {
            performScriptWhenSaveMarksForItem(mReadingItem.getMarks(), mReadingItem);
        }

        // Runs while mReadingItem and mReadingEpisode are still set. They are cleared only after
        // the book is unloaded.
        reloadReadingsView();

        mReadingItem.unloadBook();
        mReadingItem = null;
        mReadingEpisode = null;
    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String channel, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int i) {
        // Cleared on failure too, so a later successful answer does not start the follow-up
        // inquiries.
        mInquiringDevice = false;
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int errorCode) {
        // The catalog view is refreshed even when the item list inquiry fails.
        updateCatalogView();
    }

    @Override
    public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String channel, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int i) {
    }

    @Override
    public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem cloudItem, int i) {
    }

    @Override
    public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String episode, int errorCode) {
    }

    @Override
    public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int i) {
    }

    @Override
    public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String tag, int i) {
    }

    @Override
    public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int errorCode) {
    }

    @Override
    public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int i) {
    }

    @Override
    public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem cloudItem, int i) {
    }

    @Override
    public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int i) {
    }

    @Override
    public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseInfo, int i) {
    }

    @Override
    public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int i) {
    }

    @Override
    public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int errorCode) {
    }

    @Override
    public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int errorCode) {
    }

    @Override
    public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, UIImage image, int errorCode) {
    }

    @Override
    public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem cloudItem, String episode, int i) {
    }

    @Override
    public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem cloudItem, int i) {
    }

    @Override
    public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> value, String tag, int errorCode) {
    }

    @Override
    public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo info, int errorCode) {
    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int errorCode) {
    }

    @Override
    public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int i) {
    }

    @Override
    public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int errorCode) {
    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> itemList) {
    }

    @Override
    public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> itemList, String channel) {
    }

    @Override
    public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String status) {
        // Both "unregistered" and "unregister" are accepted, case-insensitively. Either one alerts
        // the user and logs out.
        if (NSString.isEqualToStringIgnoreCase(status, "unregistered") || NSString.isEqualToStringIgnoreCase(status, "unregister")) {
            String content = BKResources.getLocalizedString(R.string.msg_cloud_016, "다른 기기 또는 PC에서 등록 해제되었습니다.");
            alertMessage(content);
            mMainCloud.logout();
        }
        else {
            // The item list, user info and profile image are fetched only when this answer follows
            // an inquiry flagged by mInquiringDevice. The flag is cleared either way.
            if (mInquiringDevice) {
                mMainCloud.inquireItemList();
                mMainCloud.inquireUserInfo();
                mMainCloud.inquireProfileImage();
            }
            mInquiringDevice = false;
        }
    }

    @Override
    public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices) {
    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, final ArrayList<CloudItem> items, final int status) {
        // Snapshot taken before the background block is queued, because mLastItemList is refilled
        // at the end of this method and the block must compare against the previous list.
        final ArrayList<String> lastItemList = new ArrayList<String>(mLastItemList);
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
                // Starts as every previously known identifier; each one seen again in the cloud
                // list is removed, so what is left has disappeared from the cloud. Example: last
                // [A, B, C], cloud [B, D] gives D as new, B kept, and A and C discarded.
                final ArrayList<String> remainingItems = new ArrayList<String>(lastItemList);
                final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<MyBooksItem>();
                boolean ignoresAddingItems = ignoresAddingItems();

                for (CloudItem item: items) {
                    StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
                    StoreProduct product = getPurchasedProductContainsItem(storeItem);
                    Date expiredDate = getExpiredDateForItem(storeItem, product);
                    MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                    myBooksItem.setType("normal");
                    myBooksItem.setProduct(product.getIdentifier());
                    myBooksItem.setTitle(storeItem.getTitle());
                    myBooksItem.setShortTitle(storeItem.getShortTitle());
                    myBooksItem.setAuthor(storeItem.getAuthor());
                    myBooksItem.setPublisher(storeItem.getPublisher());
                    myBooksItem.setPublicationDate(storeItem.getPublicationDate());
                    myBooksItem.setExpiredDate(expiredDate);
                    myBooksItem.synchronize();

                    // Only identifiers absent from the last list count as new. An empty last list,
                    // as after logout, makes every cloud item new.
                    if (!lastItemList.contains(item.getIdentifier())) {
                        StoreProduct storeProduct = mMainStore.getProductForIdentifier(item.getProduct());
                        // New items go into the default bookcase only when adding is not ignored,
                        // globally or for their product. They are always put in the purchases
                        // bookcase if missing.
                        if (!ignoresAddingItems && !ignoresAddingItemsForProduct(storeProduct, "normal")) {
                            if (!mBookcaseStorage.containsItemInBookcase(myBooksItem, bookcase)) {
                                mBookcaseStorage.addItemToBookcase(myBooksItem, bookcase);
                                itemsToAdd.add(myBooksItem);
                            }
                        }
                        if (!mBookcaseStorage.containsItemInPurchasesBookcase(myBooksItem)) {
                            mBookcaseStorage.addItemToPurchasesBookcase(myBooksItem);
                        }
                    }
                    else {
                        remainingItems.remove(item.getIdentifier());
                    }
                }

                // Items no longer listed in the cloud are discarded
                for (String identifier: remainingItems) {
                    MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(identifier);
                    myBooksItem.discard();
                    myBooksItem.discardBook();
                    mBookcaseStorage.removeItemInBookcase(myBooksItem, bookcase);
                    mBookcaseStorage.removeItemInPurchasesBookcase(myBooksItem);
                    mRecentBooks.removeItem(myBooksItem);
                }

                // Storages are synchronized in the background, before the views reload on the main
                // thread.
                mBookcaseStorage.purgeEmptySeries();
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // didAddItems is called only when at least one item was actually added to
                        // the default bookcase.
                        if (itemsToAdd.size() > 0) {
                            didAddItems(itemsToAdd, bookcase);
                        }
                        reloadMyBooksView();
                        updateCatalogView();
                    }
                });
            }
        });

        // Refilled from mMainCloud.getItemIdentifiers(), not from the items argument; the next
        // inquiry diffs against this list.
        mLastItemList.clear();
        mLastItemList.addAll(mMainCloud.getItemIdentifiers());
    }

    @Override
    public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> items, String channel) {
    }

    @Override
    public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> clouldMarks, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidInquireProfileImage(MainCloud cloud, UIImage image) {
    }

    @Override
    public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem cloudItem) {
    }

    @Override
    public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> steps, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long cloudLocation, long cloudLocationY, Date cloudRecentDate, CloudItem cloudItem, String episode) {
    }

    @Override
    public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem) {
    }

    @Override
    public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> value, String tag) {
    }

    @Override
    public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {
    }

    @Override
    public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session) {
        // The session is set before membership, points and adult status are inquired.
        mMainStore.setSession(session);
        mMainStore.inquireMemberships();
        mMainStore.inquirePoints();
        mMainStore.inquireAdult();
    }

    @Override
    public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
        // Logout clears the store's purchase, subscription, points and adult state, the local
        // storages and the cached lists, then the session.
        mMainStore.removeAllPurchaseInfos();
        mMainStore.removeAllSubscriptionInfos();
        mMainStore.removeAllPointsInfos();
        mMainStore.resetAdultStatus();

        mBookcaseStorage.resetItems();
        mRecentBooks.resetItems();
        mReadingNotes.resetItems();
        mBooksStorage.resetItems();

        mLastSubscriptionList.clear();
        mMembershipProducts.clear();
        // An emptied item list makes the next cloud item list treat every item as newly purchased.
        mLastItemList.clear();
        mMainStore.setSession(null);

        reloadCatalogView();
    }

    @Override
    public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem cloudItem) {
    }

    @Override
    public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device) {
    }

    @Override
    public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errorList) {
        // A single alert is shown, for the first 403, however many registrations failed.
        for (Integer errorCode: errorList.values()) {
            if (errorCode == 403) {
                String content = BKResources.getLocalizedString(R.string.msg_cloud_017, "일부 구매한 도서가 이미 다른 사용자에게 등록되어 있습니다.");
                alertMessageWithError(content, errorCode);
                break;
            }
        }
    }

    @Override
    public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> value) {
    }

    @Override
    public void cloudDidRequestToActivate(MainCloud cloud) {
    }

    @Override
    public void cloudDidResetPasswordForEmail(MainCloud cloud, String email) {
    }

    @Override
    public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> clouldMarks, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidSaveProfileImage(MainCloud cloud, UIImage image) {
    }

    @Override
    public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> allSteps, CloudItem cloudItem, int errorCode) {
    }

    @Override
    public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long localLocation, long localLocationY, Date localRecentDate, CloudItem cloudItem, String episode) {
    }

    @Override
    public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem cloudItem) {
    }

    @Override
    public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> value, String tag) {
    }

    @Override
    public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {
    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
    }

    @Override
    public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
    }

    @Override
    public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> value) {
    }

    public void completeProcessingPurchases() {
        // Stores still waiting for their restore to finish, keyed by store name. Agents that share
        // a store share one entry.
        final HashMap<String, PaymentAgent> waitingAgents = new HashMap<String, PaymentAgent>();

        for (final PaymentAgent agent: mMainStore.getPaymentAgents()) {
            agent.restoreProcessingPurchases(new RunBlock() {
                @Override
                public void run(Object result) {
                    waitingAgents.remove(agent.getStore());
                    // Completion runs once, when the last waiting store reports back and purchases
                    // are still being processed.
                    if (waitingAgents.size() == 0 && mMainStore.hasProcessingPurchases()) {
                        String text = BKResources.getLocalizedString(R.string.msg_store_029, "구매 처리를 완료하는 중입니다.");
                        showMessage(text);
                        mMainStore.completeProcessingPurchases();
                    }
                }
            });
            // Each agent's store is recorded as waiting only after its restore call has been
            // issued.
            waitingAgents.put(agent.getStore(), agent);
        }

        // Set whether or not any agent exists. With no agents, no callback runs and nothing is
        // completed.
        mCompletingPurchases = true;
    }
}
