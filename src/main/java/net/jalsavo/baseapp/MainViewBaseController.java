package net.jalsavo.baseapp;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSNotificationCenter;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIWindow;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Main screen controller. It registers as observer or delegate for the store, cloud, tracker,
 * article and ad stores, storage, billing, payment, adult check, book view, contents, marks,
 * device and network. Its callbacks route those events into UI messages, freezes and scheduled
 * actions.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer
{
    MyBooksStorage mBooksStorage;
    MainStore mMainStore;
    SubViewController mActionDispatcher;
    boolean mIgnoresAddingItems;
    boolean mIgnoreLocationWhenOpen;
    String mEpisodeToOpen;
    MyBooksItem mItemToOpen;

    private boolean mIsFreezing;
    private BKWebProcessPool mWebProcessPool;
    private SubViewThrobberView mThrobberView;
    private HashMap<String, SubViewController> mActionDispatchers;
    private HashMap<String, Object> mActionDictForApp;
    private HashMap<String, Object> mScriptDictForApp;
    private HashMap<String, Object> mNotificationDictForApp;
    private Uri mOpenURLForApp;
    private boolean mViewControllerPresented;

    private ArrayList<RunBlock> mInitialHandlers;
    private boolean mInitializeDone;
    private BKJobQueue mJobQueue;
    private PackageStorage mPackageStorage;
    private StoreFileStorage mFileStorage;
    private BookcaseStorage mBookcaseStorage;
    private RecentBookList mRecentBooks;
    private ReadingHistory mReadingHistory;
    private ReadingSeries mReadingSeries;
    private ReadingNoteList mReadingNotes;
    private PlaylistStorage mPlaylistStorage;

    private String mStoragePath;
    private WishList mWishList;
    private boolean mCompletingPurchases;
    private boolean mRestoringPurchases;
    private boolean mPurchasingProduct;
    private boolean mQueryingData;
    private boolean mInquiringDevice;
    private boolean mIgnoreUpdatingCatalogView;
    private ArrayList<String> mMembershipProducts;
    private HashMap<String, SubscriptionInfo> mLastSubscriptionList;
    private ArrayList<String> mLastItemList;
    private UserSuggestHelper mSuggestHelper;
    private PapyrusPackage mPackageToPrompt;
    private String mPathToPrompt;
    private StoreFileStorage.Delegate mLastFileStorageDelegate;
    private StoreProduct mProductToPrompt;
    private PricingProduct mPricingProductToPrompt;
    private StoreFile mFileToPrompt;
    private MyBooksItem mItemToPrompt;
    private StoreEvent mEventToPrompt;
    private SharedPreferences mUserDefaults;
    private ArrayList<SubViewController> mOwnersForKeyEvent;
    private HashMap<String, Object> mRemoteCommands;
    private float mKeyboardHeight;

    private boolean mViewAppearsFirstTime;
    private ArrayList<SubViewController> mPopupControllers;

    private HashMap<String, ArrayList<StoreBaseView>> mDataBindings;
    private HashMap<String, SubViewController> mSubViewControllers;
    private SubViewController mMinimizedController;
    private SubViewController.SubViewOrientation mSubViewOrientation;
    private MyBooksItem mReadingItem;
    private String mReadingEpisode;
    private UIView mPopupView;
    private SidebarViewBaseController mSidebarController;
    private String mCurrentSubView;
    private MyBooksStorage.Delegate mLastBooksStorageDelegate;

    private AppSettings mAppSettings;
    private ArticleStore mArticleStore;
    private WorkManager mWorkManager;
    private MainCloud mMainCloud;
    private MainTracker mMainTracker;
    private MainAnalytics mMainAnalytics;
    private PapyrusPackage mOpenedPackage;
    private PapyrusPackage mAppPackage;
    private PapyrusArticle mDownloadingArticle;
    private MyBooksItem mDownloadingItem;
    private StoreFile mDownloadingFile;
    private StoreFile mFileToOpen;
    private String mFormatToOpen;
    private ArrayList<StoreCatalog> mDownloadingCatalogs;
    private RunBlock mHandlerForCatalog;
    private RunBlock mHandlerForPayment;
    private PapyrusActionParams mParamsToPrompt;
    private String mIdentifier;
    private boolean mPaymentStoresSetupDone;
    private ArrayList<String> mVpnServices;
    private StoreAd mDeferredAd;
    private StoreEvent mDeferredEvent;
    private UserSettings mUserSettings;
    private RightsManager mRightsManager;
    private BKScriptRuntime mScriptRuntime;
    private String mAppVersionToPrompt;
    private MainAppViewBaseController mMainController;
    private HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
	
    public void addItemToWishListWithParams(PapyrusActionParams params, String identifier)
	{
        queryItemForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreItem item = (StoreItem) object;

				String message;

                // An item already in the wish list is not added again; only the message differs.
                if (mWishList.containsItem(item)) {
					message = BKResources.getLocalizedString(R.string.msg_wishlist_002,"이미 위시리스트에 들어있습니다.");
                } else {
                    mWishList.addItem(item);
					message = BKResources.getLocalizedString(R.string.msg_wishlist_001, "위시리스트에 저장되었습니다.");
                }

                showMessage(message);
            }
        });
    }

    public void addKeyboardNotifications()
	{
        NSNotificationCenter notificationCenter = NSNotificationCenter.getDefaultCenter();
        // Handlers are named by string, so these names must match the handler methods kept on this
        // controller.
        notificationCenter.addObserver(this, "keyboardWillShow", UIWindow.UIKeyboardWillShowNotification, null);
        notificationCenter.addObserver(this, "keyboardWillHide", UIWindow.UIKeyboardWillHideNotification, null);
	}

    public void addOwnerForKeyEvent(SubViewController controller)
	{
        // Owners are inserted at the front, so the most recently added controller is asked first
        // when back is pressed.
        mOwnersForKeyEvent.add(0, controller);
	}

    @Override
    public void adsStoreDidFailToLoadAdForVendor(AdsStore store, String vendorId, HashMap<String, Object> vendorItem)
	{
        // Only the ad that is currently deferred is handled; events from other vendors are
        // ignored. On failure the actions and scripts scheduled on the "ad" dispatcher are
        // cancelled rather than run, and the dispatcher is then dropped.
        if (mDeferredAd != null && mDeferredAd.getVendor().equals(vendorId)) {
            showMessage(BKResources.getLocalizedString(R.string.msg_ad_001, "광고가 준비되지 않았습니다."));

            unfreeze();

            SubViewController dispatcher = mActionDispatchers.get("ad");

            cancelScheduledActionWhenDoneForActionDispatcher(dispatcher);
            cancelScheduledScriptWhenDoneForActionDispatcher(dispatcher);

            mActionDispatchers.remove("ad");

            mDeferredAd = null;
        }
	}

    @Override
    public void adsStoreDidFailToShowAdForVendor(AdsStore store, String vendorId, HashMap<String, Object> vendorItem)
	{
        if (mDeferredAd != null && mDeferredAd.getVendor().equals(vendorId)) {
            showMessage(BKResources.getLocalizedString(R.string.msg_ad_002, "광고 게시에 실패했습니다."));

            unfreeze();

            SubViewController dispatcher = mActionDispatchers.get("ad");

            cancelScheduledActionWhenDoneForActionDispatcher(dispatcher);
            cancelScheduledScriptWhenDoneForActionDispatcher(dispatcher);

            mActionDispatchers.remove("ad");

            mDeferredAd = null;
        }
	}

    @Override
    public void adsStoreDidFinishShowingAdForVendor(AdsStore store, String vendorId, HashMap<String, Object> vendorItem, boolean completed, boolean userDismissed)
	{
        // Reward is requested only when the ad carries a reward and was both completed and
        // dismissed by the user. In that path the freeze and the "ad" dispatcher are left as they
        // are here, and only mDeferredAd is cleared.
        if (mDeferredAd != null && mDeferredAd.getVendor().equals(vendorId)) {
            if (mDeferredAd.hasReward() && completed && userDismissed) {
                requestRewardForAd(mDeferredAd);
                mDeferredAd = null;
            } else {
                unfreeze();

                SubViewController dispatcher = mActionDispatchers.get("ad");

                performActionWhenDoneWithResult(null, dispatcher);
                performScriptWhenDoneWithResult(null, dispatcher);

                mActionDispatchers.remove("ad");
            }
        }
	}

    @Override
    public void adsStoreDidLoadAdForVendor(AdsStore store, String vendorId, HashMap<String, Object> vendorItem)
	{
        // A successful load clears no deferred ad, so the later show and finish callbacks for the
        // same vendor still match it.
        if (mDeferredAd != null && mDeferredAd.getVendor().equals(vendorId)) {
            unfreeze();

            SubViewController dispatcher = mActionDispatchers.get("ad");

            performActionWhenDoneWithResult(null, dispatcher);
            performScriptWhenDoneWithResult(null, dispatcher);

            mActionDispatchers.remove("ad");
        }
	}

    @Override
    public void adultControllerDidVerifyAdult(AdultViewBaseController controller)
	{
        // The verified flag is set before reloading, so the catalog is rebuilt with the adult
        // state already applied.
        mMainStore.setAdultVerified(true);
        reloadCatalogView();
	}

    public void alertToLogin()
	{
        String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
		String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");
		String button = BKResources.getLocalizedString(R.string.label_ok, "확인");
        promptMessageWithNumber(1001, title, message, null, button, null);
	}

    @Override
    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String identifier, int error)
	{
        // Only the article currently being downloaded is handled; failures for other identifiers
        // are ignored.
        if (mDownloadingArticle != null && identifier.equals(mDownloadingArticle.getIdentifier())) {
			String message = BKResources.getLocalizedString(R.string.msg_data_003,"다운로드에 실패했습니다.");
            // -1001: connection timed out
            if (error == -1001) {
				message = BKResources.getLocalizedString(R.string.msg_network_002,"네트워크 연결이 불안정하여 오류가 발생했습니다.");
            }
            alertMessageWithError(message, error);

            unfreeze();

            mDownloadingArticle = null;
        }
	}

    @Override
    public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String identifier, int error)
	{
	}

    @Override
    public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String identifier, int error)
	{
	}

    @Override
    public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String identifier, int error)
	{
	}

    @Override
    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String identifier)
	{
        if (mDownloadingArticle != null && identifier.equals(mDownloadingArticle.getIdentifier())) {
            // The path is taken before discarding resources. The zip is applied before it is
            // removed, since updateWithZippedFile reads from that path.
            String source = getPathForDownloadArticle(mDownloadingArticle);

            mDownloadingArticle.discardResources();
            mDownloadingArticle.updateWithZippedFile(source);
            BKFileManager.removeItemAtPath(source);

			String message = BKResources.getLocalizedString(R.string.info_loading,"불러오는 중...");
            // This freeze is undone by unfreeze in both main-thread branches below.
            freezeWithMessage(message);

            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // reload runs off the main thread. The UI follow-up is posted back to the main
                    // thread whether it succeeds or fails.
                    if (mDownloadingArticle.reload()) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                unfreeze();
                                didLoadArticle(mDownloadingArticle);
                            }
                        });
                    } else {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                unfreeze();
                                didFailToLoadArticle(mDownloadingArticle);
                            }
                        });
                    }
                }
            });
        }
	}

    @Override
    public void articleStoreDidLikeArticle(ArticleStore store, String identifier)
	{
	}

    @Override
    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String identifier, long portion)
	{
        if (mDownloadingArticle != null && identifier.equals(mDownloadingArticle.getIdentifier())) {
            if (mThrobberView != null) {
                // Byte counts are narrowed to int, so values above 2,147,483,647 wrap.
                mThrobberView.setProgress((int) portion);
            }
        }
	}

    @Override
    public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> items, String identifier)
	{
	}

    @Override
    public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> result, String identifier)
	{
	}

    @Override
    public void articleStoreWillStartDownloadArticle(ArticleStore store, String identifier, long totalBytes)
	{
        if (mDownloadingArticle != null && identifier.equals(mDownloadingArticle.getIdentifier())) {
            if (mThrobberView != null) {
                mThrobberView.setTotalSize((int) totalBytes);
            }
        }
	}

    public void attachDataBinding(ArrayList<String> sources, StoreBaseView object)
	{
        // The view is appended once per source name, with no duplicate check. Attaching the same
        // view twice under one name lists it twice.
        for (String name : sources) {
            ArrayList<StoreBaseView> binding = mDataBindings.get(name);
            if (binding == null) {
                binding = new ArrayList<StoreBaseView>();
                mDataBindings.put(name, binding);
            }
            binding.add(object);
        }
	}

    
    @Override
    public void bookViewControllerDidConsumePoints(PapyrusBookViewController controller, long points)
	{
        // Points are consumed only when the book is a known store item, belongs to a purchased
        // product, and that product has points available.
        StoreItem item = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
        if (item != null) {
            StoreProduct product = getPurchasedProductContainsItem(item);
            if (product != null && mMainStore.isPointsAvailableForProduct(product)) {
                mMainStore.consumePointsForProduct(product, points);
            }
        }
    }

    @Override
    public void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController controller, long location)
	{
        String bookId = controller.getBook().getIdentifier();

        MyBooksItem item = mBooksStorage.getItemForIdentifier(bookId);
		
        // The reading book is closed only if one is recorded as open.
        if (mReadingItem != null) {
            closeReadingBook();
        }

        // The close action is recorded only for items allowed to sync to the cloud.
        if (mBooksStorage.canItemSyncToCloud(item)) {
            mBooksStorage.recordActionForItem("close", item);
        }

        reloadReadingsView();

        if (mMainController != null) {
            performScriptWhenCloseForItem(item, location);
        }

        mSuggestHelper.didEndReadingBook(controller.getBook(), location);
    }

    @Override
    public void bookViewControllerDidExhaustPoints(PapyrusBookViewController controller)
	{
        StoreItem item = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
        if (item != null) {
            // Here the product is looked up by its points relation, not by purchase, so promotion
            // can be offered for products not yet bought.
            StoreProduct product = mMainStore.getProductForPointsContainsItem(item);
            if (product != null) {
                promotePointsForProduct(product);
            }
        }
	}

    @Override
    public void bookViewControllerDidFireAction(PapyrusBookViewController controller, String type, PapyrusActionParams params)
	{
        performActionWithParams(type, params, null, null);
    }

    @Override
    public void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController controller, long duration)
	{
		String identifier;
		
        MyBooksItem item = mBooksStorage.getItemForIdentifier(controller.getBook().getIdentifier());
        StoreItem storeItem = mMainStore.getItemForIdentifier(item.getIdentifier());
        StoreProduct pointsProduct = (storeItem != null ? mMainStore.getProductForPointsContainsItem(storeItem) : null);
        StorePoints pointsTrack = (pointsProduct != null ? mMainStore.getPointsForProduct(pointsProduct) : null);
        long location = controller.getCurrentLocation();

        // Missing user, item, product or points are stored as empty strings, never null.
        TrackRecord trackRecord = new TrackRecord();
		
		identifier = (mMainCloud.getSession() != null ? mMainCloud.getSession().getUserID() : "");
		
        trackRecord.setUser(identifier);
        trackRecord.setItem(storeItem != null ? storeItem.getIdentifier() : "");
        trackRecord.setProduct(pointsProduct != null ? pointsProduct.getIdentifier() : "");
        trackRecord.setPoints(pointsTrack != null ? pointsTrack.getIdentifier() : "");
        // The start date is set back by duration from now. The stored duration is duration / 1000
        // with integer truncation, so 90500 becomes 90.
        trackRecord.setDate(NSDate.getDateWithTimeIntervalSinceNow(-duration));
        trackRecord.setDuration(duration / 1000);
        trackRecord.setLocation(location);
        trackRecord.setVolume(item.getVolume());

        mBooksStorage.saveTrackRecord(trackRecord);

        if (mMainController != null) {
            performScriptWhenKeepReadingForItem(item, duration, location);
        }
	}

    @Override
    public void bookViewControllerDidMoveToLocation(PapyrusBookViewController controller, long location)
	{
        mSuggestHelper.didMoveToLocation(controller.getBook(), location);
	}

    @Override
    public void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController controller)
	{
	}

    @Override
    public void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController controller)
	{
        MyBooksItem item = mBooksStorage.getItemForIdentifier(controller.getBook().getIdentifier());

        // Reaching the end of the last page marks the item as read regardless of its recorded
        // progress, and writes that state out at once.
        item.forceReadingDone();
        item.synchronize();
	}

    @Override
    public boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController controller)
	{
        for (SubViewController owner : mOwnersForKeyEvent) {
            // Owners are tried newest first. The first one that handles back ends the search.
            // Returning false leaves the back press to the book controller.
            if (owner.handleBackPressed(true)) {
                return true;
            }
        }
        return false;
	}

}
