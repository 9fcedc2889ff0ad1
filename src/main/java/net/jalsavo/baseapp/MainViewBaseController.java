package net.jalsavo.baseapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Build;
import android.view.KeyEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBiometricManager;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKJob;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.ConfigurationUtils;
import net.jalsavo.basekit.MPRemoteCommand;
import net.jalsavo.basekit.MPRemoteCommandCenter;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSNotification;
import net.jalsavo.basekit.NSNotificationCenter;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.UIWebViewController;
import net.jalsavo.basekit.UIWindow;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageSortRule;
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
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.ReadingTrack;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.NotificationDate;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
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
import net.jalsavo.basekit.UNNotificationContent;
import net.jalsavo.basekit.UNNotificationRequest;
import net.jalsavo.basekit.UNTimeIntervalNotificationTrigger;
import net.jalsavo.basekit.UNUserNotificationCenter;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.work.WorkManager;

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
            if (error == BaseKit.NetworkError) {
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

                MainViewBaseController.this.querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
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

                        MainViewBaseController.this.querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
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

                        MainViewBaseController.this.querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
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

                MainViewBaseController.this.querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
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

    /**
     * Removes every pending local notification, those of the store views included.
     */
    public void cancelAllNotifications() {
        UNUserNotificationCenter.getCurrentCenter().removeAllPendingNotificationRequest();
    }

    public void cancelAllNotificationsWithParams(PapyrusActionParams actionParams) {
        this.cancelAllNotifications();

        String msg = BKResources.getLocalizedString(R.string.msg_notification_003, "모든 로컬 알림이 취소되었습니다.");
        this.showMessage(msg);
    }

    /**
     * Only one kind of download is cancelled per call, checked in this order: item, file,
     * catalogs, article. The item waiting to be opened is dropped, also while its download is
     * not yet started, and the view is refreshed and unfrozen.
     */
    public void cancelCurrentDownloading() {
        this.mItemToOpen = null;
        this.mEpisodeToOpen = null;
        this.mIgnoreLocationWhenOpen = false;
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
     * Removes the pending requests that scheduleNotificationWithDates made for this notification
     * (identifiers "<id>:<index>").
     */
    public void cancelNotification(StoreNotification notification) {
        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
        ArrayList<String> identifiers = new ArrayList<>();
        for (String identifier : center.getPendingNotificationRequestIdentifiers()) {
            if (identifier.startsWith(notification.getIdentifier() + ":")) {
                identifiers.add(identifier);
            }
        }
        center.removePendingNotificationRequestsWithIdentifiers(identifiers);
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

    /**
     * Registers a remote-control handler only for actions that have a "when control" script. Each
     * target is kept in mRemoteCommands under its action name so resetRemoteCommands can remove it
     * later. Calling this twice without a reset would register duplicate handlers.
     */
    public void configureRemoteCommands()
    {
        MPRemoteCommandCenter commandCenter = MPRemoteCommandCenter.getSharedCommandCenter();

        if (hasScriptWhenControlForAction("play")) {
            Object theTarget = commandCenter.getPlayCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("play");
                    // Reports Success whatever the script does, so the remote command is never
                    // seen as failed.
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("play", theTarget);
        }

        if (hasScriptWhenControlForAction("pause")) {
            Object theTarget = commandCenter.getPauseCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("pause");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("pause", theTarget);
        }

        if (hasScriptWhenControlForAction("prev")) {
            Object theTarget = commandCenter.getPreviousTrackCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("prev");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("prev", theTarget);
        }

        if (hasScriptWhenControlForAction("next")) {
            Object theTarget = commandCenter.getNextTrackCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("next");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("next", theTarget);
        }

        if (hasScriptWhenControlForAction("forward")) {
            Object theTarget = commandCenter.getSkipForwardCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("forward");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("forward", theTarget);
        }

        if (hasScriptWhenControlForAction("rewind")) {
            Object theTarget = commandCenter.getSkipBackwardCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("rewind");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("rewind", theTarget);
        }

        if (hasScriptWhenControlForAction("seek")) {
            Object theTarget = commandCenter.getChangePlaybackPositionCommand().addTargetWithHandler(new MPRemoteCommand.MPRemoteCommandHandler() {

                @Override
                public MPRemoteCommand.MPRemoteCommandHandlerStatus run(Object command) {
                    performScriptWhenControlForAction("seek");
                    return MPRemoteCommand.MPRemoteCommandHandlerStatus.Success;
                }

            });
            mRemoteCommands.put("seek", theTarget);
        }
    }

    /**
     * A purchase counts if the store knows it. Failing that, the cloud entry with the same
     * identifier decides. With no such cloud entry the answer is false.
     */
    public boolean containsItemInPurchasedProducts(StoreItem item, boolean includeHidden) {
        if (mMainStore.containsItemInPurchasedProducts(item, includeHidden)) {
            return true;
        } else {
            CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
            if (cloudItem != null) {
                return mMainCloud.containsItem(cloudItem, includeHidden);
            } else {
                return false;
            }
        }
    }

    /**
     * The store is checked before the cloud, and a match in either is enough.
     */
    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean includeHidden) {
        if (mMainStore.containsItemsForProductInPurchasedProducts(product, includeHidden)) {
            return true;
        } else if (mMainCloud.containsItemsForProduct(product, includeHidden)) {
            return true;
        } else {
            return false;
        }
    }

    // PapyrusContentsView.Delegate
    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView view) {
        dismissContentsView();
    }

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView view, long location) {
        // A null episode is passed with the selected location, and the contents view is closed
        // after the book is presented.
        presentBookViewControllerForEpisode(view.getBook(), null, location, true);
        dismissContentsView();
    }

    // Helpers for shortcuts
    public void createShortcutForAppWithParams(PapyrusActionParams params, String identifier) {
        PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(identifier);
        if (pkg != null) {
            UIImage icon = mPackageStorage.getImageForIdentifier(identifier, "icon", false);
            createShortcutForPackage(pkg, icon);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            performActionWhenDoneWithResult(null, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            performScriptWhenDoneWithResult(null, mActionDispatcher);
        }
    }

    /**
     * Forwarded to the app delegate's main controller only when this controller has an identifier.
     * Otherwise the call does nothing.
     */
    public void createShortcutForPackage(PapyrusPackage pkg, UIImage icon) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        if (mIdentifier != null) {
            appDelegate.getMainController().createShortcutForPackage(pkg, icon);
        }
    }

    /**
     * The class must declare a constructor taking a MainViewBaseController, the shape of a
     * non-static inner class of this controller. Any reflection failure is printed and yields
     * null, so callers must handle a null result.
     */
    public SubViewController createSubViewController(Class viewControllerClass) {
        SubViewController controller = null;
        try {
            Constructor<?> ctor = viewControllerClass.getDeclaredConstructor(MainViewBaseController.class);
            controller = (SubViewController) ctor.newInstance(MainViewBaseController.this);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return controller;
    }

    /**
     * Keys without a binding list are skipped. Lists left empty stay in mDataBindings.
     */
    public void detachDataBinding(ArrayList<String> keys, StoreBaseView view) {
        for (String key : keys) {
            ArrayList<StoreBaseView> views = mDataBindings.get(key);
            if (views != null) {
                views.remove(view);
            }
        }
    }

    // BKDevice.Observer methods

    @Override
    public void deviceDidChangeOrientation(UIApplication.UIInterfaceOrientation orientation) {}

    /**
     * The update check runs only on the controller without an identifier, and only for the catalog
     * identified "MainApp". A forced update needs both a newer recent version and a required
     * version above the current one. For example, with app 1.2, recent 1.5 and required 1.3, the
     * update is forced; with required 1.0, the user is prompted only if the suggest helper still
     * wants it.
     */
    public void didActivateCatalog(final StoreCatalog catalog) {
        if (mIdentifier == null) {
            if (catalog.getIdentifier().equals("MainApp")) {
                // Check the version of app
                String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
                String recentAppVersion = catalog.getRecentAppVersion();
                String requiredAppVersion = catalog.getRequiredAppVersion();
                if (recentAppVersion != null && NSString.compareVersion(appVersion, recentAppVersion) < 0) {
                    if (requiredAppVersion != null && NSString.compareVersion(appVersion, requiredAppVersion) < 0) {
                        this.forceToUpdateApp(recentAppVersion);
                    } else if (mSuggestHelper.needsUpdatingApp(recentAppVersion)) {
                        this.promptToUpdateApp(recentAppVersion);
                    }
                }
            }
        }

        // Perform autorun
        if (mMainStore.shouldAutorunForCatalog(catalog)) {
            final DisplayUnit displayUnit = catalog.getAutorun();
            final String action = NSDictionary.getStringForKey(displayUnit.getDataDict(), "action", "");
            final boolean runOnce = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "run-once");
            if (action.length() > 0) {
                BaseKit.performBlockAfterDelay(100, new Runnable() {
                    @Override
                    public void run() {
                        performActionForDisplayUnit(action, displayUnit, catalog);
                        if (runOnce) {
                            mMainStore.snoozeAutorunForCatalog(catalog);
                        }
                    }
                });
            }
        }

        // This test uses the catalog name, while the update check above uses the identifier.
        // Existing remote-command targets are removed first so handlers do not pile up across
        // activations. New ones are added only while a main controller exists.
        if (catalog.getName().equals("MainApp")) {
            if (mRemoteCommands.size() > 0) {
                resetRemoteCommands();
            }
            if (mMainController != null) {
                configureRemoteCommands();
            }
        }
    }

    public void didAddItems(ArrayList<MyBooksItem> change, MyBooksItemList cause) {
        showMessage(String.format(BKResources.getLocalizedString(R.string.msg_mybooks_023, "\u2018%s\u2019에 도서가 추가되었습니다."), cause.getTitle()));
        // The list is flagged as having a recent expiry only when the added items include expiring
        // ones. The flag is never cleared here.
        if (hasExpiryItems(change)) {
            cause.setObjectForKey("hasRecentExpiry", true);
        }
    }

    // Alert buttons: the tag identifies the alert, the index the pressed button
    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        if (tag == 1001) {
            presentCloudView();
        } else if (tag == 1002) {
            if (index == 1) {
                presentCloudView();
            }
        } else if (tag == 1003) {
            if (index == 1) {
                processEvent(mEventToPrompt);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mEventToPrompt = null;
        } else if (tag == 1004) {
            if (index == 1) {
                restorePurchases();
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1005) {
            if (index == 1) {
                updateApp(mAppVersionToPrompt);
            }
            // For the optional update, index 2 snoozes and index 0 ignores this version for good.
            if (index == 2) {
                mSuggestHelper.snoozeUpdatingApp(mAppVersionToPrompt);
            }
            if (index == 0) {
                mSuggestHelper.ignoreUpdatingApp(mAppVersionToPrompt);
            }
            mAppVersionToPrompt = null;
        } else if (tag == 1006) {
            if (index == 1) {
                updateApp(mAppVersionToPrompt);
            }
            // For the forced update, declining closes the controller rather than letting the app
            // continue on an older version.
            if (index == 0) {
                finish();
            }
            mAppVersionToPrompt = null;
        } else if (tag == 1007) {
            if (index == 1) {
                rateApp();
            }
            if (index == 2) {
                mSuggestHelper.snoozeRatingApp();
            }
            if (index == 0) {
                mSuggestHelper.ignoreRatingApp();
            }
        } else if (tag == 1008) {
            if (index == 1) {
                purchaseProduct(mProductToPrompt, mPricingProductToPrompt);
            }
            mProductToPrompt = null;
            mPricingProductToPrompt = null;
        } else if (tag == 1009) {
            if (index == 1) {
                final Uri url = mParamsToPrompt.URLForProperty("url");
                final String target = mParamsToPrompt.valueForProperty("target", "embed");
                if (url != null) {
                    // Opening is delayed 500 ms. The URL and target are captured first because
                    // mParamsToPrompt is cleared right after. A missing "target" defaults to
                    // "embed", and a missing URL opens nothing.
                    BaseKit.performBlockAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            openURLWithTarget(url, target);
                        }
                    });
                }
            }
            mParamsToPrompt = null;
        } else if (tag == 1010) {
            if (index == 1) {
                cancelDownloadingItem(mItemToPrompt);
            }
            mItemToPrompt = null;
        } else if (tag == 1011) {
            if (index == 1) {
                cancelDownloadingFile(mFileToPrompt);
            }
            mFileToPrompt = null;
        } else if (tag == 1012) {
            if (index == 1) {
                removeItemsInBookcase(NSArray.getArrayWithObjects(mItemToPrompt), mBookcaseStorage.getDefaultBookcase());
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mItemToPrompt = null;
        } else if (tag == 1013) {
            if (index == 1) {
                removeFiles(NSArray.getArrayWithObjects(mFileToPrompt));
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mFileToPrompt = null;
        } else if (tag == 1014) {
            if (index == 1) {
                discardBookForItems(NSArray.getArrayWithObjects(mItemToPrompt));
                performActionWhenDoneWithResult(null, mActionDispatcher);
                performScriptWhenDoneWithResult(null, mActionDispatcher);
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
            mItemToPrompt = null;
        } else if (tag == 1015) {
            if (index == 1) {
                // For cache clearing and both resets, the when-done action and script run only
                // from the completion handler, after the asynchronous work ends.
                clearAllCacheWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1016) {
            if (index == 1) {
                resetCatalogsWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        } else if (tag == 1017) {
            if (index == 1) {
                resetAppWithHandler(new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWhenDoneWithResult(null, mActionDispatcher);
                        performScriptWhenDoneWithResult(null, mActionDispatcher);
                    }
                });
            } else {
                cancelScheduledActionWhenDoneForActionDispatcher(mActionDispatcher);
                cancelScheduledScriptWhenDoneForActionDispatcher(mActionDispatcher);
            }
        }
    }

    // Papyrus - internal events

    public void didCloseAppForIdentifier(final String identifier) {
        if (mOpenedPackage != null && mOpenedPackage.getIdentifier().equals(identifier)) {
            if (mMainController != null) {
                performScriptWhenCloseForPackage(mOpenedPackage);
            }
            mOpenedPackage = null;
        } else {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPackage pkg = mPackageStorage.getPackageForIdentifier(identifier);
                    if (pkg != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMainController != null) {
                                    performScriptWhenCloseForPackage(pkg);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    // BKViewController methods

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();

        if (!isViewControllerPresented()) {
            if (mReadingItem != null) {
                // The item's status is updated and synchronized before the storage saves location,
                // marks and reading steps from it. Items that cannot sync to the cloud hand their
                // marks to the save-marks script instead.
                mReadingItem.updateStatus();
                mReadingItem.synchronize();
                if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
                    mBooksStorage.saveLocationForItem(mReadingItem, mReadingEpisode);
                    mBooksStorage.syncMarksForItem(mReadingItem);
                    mBooksStorage.syncReadingStepsForItem(mReadingItem);
                } else {
                    if (mMainController != null) {
                        performScriptWhenSaveMarksForItem(mReadingItem.getMarks(), mReadingItem);
                    }
                }
            }
            // These saves do not depend on an open book, so they run even when mReadingItem is
            // null.
            mBooksStorage.saveDownloadQueue();
            mBooksStorage.saveSyncQueue();
            mBooksStorage.recordLastWorkingDate();
            mFileStorage.saveDownloadQueue();
            mBookcaseStorage.synchronize();
            mScriptRuntime.synchronize();

            if (mMainController != null) {
                mMainController.didEnterBackground();
            }
            if (mSidebarController != null) {
                mSidebarController.didEnterBackground();
            }

            SubViewController topmostController = getTopmostSubViewController();
            if (topmostController != null) {
                topmostController.didEnterBackground();
            }

            mSuggestHelper.didEnterBackground();
        } else {
            UIViewController presentedController = getPresentedViewController();
            if (presentedController instanceof BKViewController) {
                BKViewController presentedView = (BKViewController) presentedController;
                presentedView.didEnterBackground();
            }
        }
    }

    @Override
    public void didEnterForeground()
    {
        super.didEnterForeground();
        
        BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        
        // With another controller presented on top, only that controller is forwarded the event
        // and the passcode is checked. All refresh work below runs only when nothing is presented.
        if (!isViewControllerPresented()) {
            
            if (!mInquiringDevice) {
                
                if (mMainCloud.isLoggedIn()) {
                    // A null identifier means the device is not yet known, so the device is
                    // inquired first instead of the item list and user info.
                    if (mIdentifier != null) {
                        // 클라우드의 아이템 목록과 사용자 정보를 조회한다.
                        mMainCloud.inquireItemList();
                        mMainCloud.inquireUserInfo();
                        mMainCloud.inquireProfileImage();
                    }
                    else {
                        // 기기 정보를 조회한다.
                        mMainCloud.inquireDevice(mMainCloud.getCurrentDevice());
                        mInquiringDevice = true;
                    }
                }
            }
            
            if (shouldCompleteProcessingPurchases())
                completeProcessingPurchases();
            
            // Before initialization finishes, didLoadMainApp updates the bundle catalogs instead.
            if (mInitializeDone)
                mMainStore.updateBundleCatalogs();
            
            mBooksStorage.purgeExpiredItems();
            mBooksStorage.verifyWorkingDate();
            
            mLastSubscriptionList.clear();
            mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
            
            mMembershipProducts.clear();
            mMembershipProducts.addAll(mMainStore.getProductIdentifiersForMemberships());
            
            mLastItemList.clear();
            mLastItemList.addAll(mMainCloud.getItemIdentifiers());
            
            mMainStore.inquireMemberships();
            mMainStore.inquirePoints();
            mMainStore.inquireAdult();

            // The callback may arrive off the main thread, so the catalog view is updated on the
            // main thread. It is skipped while the main app controller does not exist yet.
            mMainStore.queryProductListForPurchases(
                new RunBlock() {
                    @Override
                    public void run(Object inData) {
                        // 메인 스레드로 처리한다.
                        
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                              if (mMainController != null)
                                  updateCatalogView();
                            }
                        });
                    }
                }
            );
            
            mMainCloud.queryProductListForItems(
                new RunBlock() {
                    @Override
                    public void run(Object inData) {
                        // 메인 스레드로 처리한다.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMainController != null)
                                  updateCatalogView();
                            }
                        });
                    }
                }
            );
            
            // Cleared after processing so the event runs only once.
            if (mDeferredEvent != null) {
                processDeferredEvent(mDeferredEvent);
                mDeferredEvent = null;
            }
            
            if (mReadingItem != null) {
                if (mBooksStorage.canItemSyncToCloud(mReadingItem)) {
                    mBooksStorage.syncItemImmediately(mReadingItem);
                    mBooksStorage.saveSyncQueue();
                }
            }
            
            if (mMainController != null)
                mMainController.didEnterForeground();

            if (mSidebarController != null)
                mSidebarController.didEnterForeground();

            SubViewController topmostController = getTopmostSubViewController();

            if (topmostController != null)
                topmostController.didEnterForeground();
            
            mSuggestHelper.didEnterForeground();
            
            // The flag suppresses the passcode prompt for exactly one foreground return.
            if (!mViewControllerPresented) {

                if (mUserSettings.isScreenLockEnabled() && mUserSettings.isPasscodeEnabled()) {
                    presentPasscodeView();
                    delegate.didPromptPasscodeForForeground();
                }
                
            }
            else {
                
                mViewControllerPresented = false;
                
            }
            
            // 상태 표시줄 모양을 업데이트한다.
            updateStatusBarAppearance();
            
        }
        else {
            
            UIViewController presentedViewController = getPresentedViewController();

            if (presentedViewController instanceof BKViewController)
                ((BKViewController)presentedViewController).didEnterForeground();
            
            if (mUserSettings.isScreenLockEnabled() && mUserSettings.isPasscodeEnabled()) {
                presentPasscodeView();
                delegate.didPromptPasscodeForForeground();
            }
            
        }
    }
    
    public void didFailToLoadArticle(PapyrusArticle article) {
        alertMessage(BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다."));
        article.discard();
    }
    
    public void didFailToLoadBook(PapyrusBook book, boolean latestVersionAvailable) {
      
      // Only when a newer version exists is the book discarded. Otherwise the data is kept and
      // only the error is shown.
      if (latestVersionAvailable) {
          
          alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_001, "도서 데이터의 업데이트가 필요합니다."));
          book.discard();
          
      }
      else {
          
          alertMessage(BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다."));
          
      }
    }
    
    public void didFailToLoadCatalog(StoreCatalog catalog) {
        
        alertMessage(BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다."));
        catalog.discard();
        
    }
    
    public void didFailToStartVpnServiceForName(String networkType) {
        
        // A dispatcher is registered under "vpn-start" while a start is pending. On failure its
        // scheduled action and script are cancelled and it is unregistered. Without one, the
        // failure is passed to a presented nested main controller.
        SubViewController dispatcher = mActionDispatchers.get("vpn-start");
        
        if (dispatcher != null) {
            cancelScheduledActionWhenDoneForActionDispatcher(dispatcher);
            cancelScheduledScriptWhenDoneForActionDispatcher(dispatcher);
            mActionDispatchers.remove("vpn-start");
        }
        else {
            if (getPresentedViewController() instanceof MainViewBaseController) {
                MainViewBaseController mainViewController = (MainViewBaseController)getPresentedViewController();
                mainViewController.didFailToStartVpnServiceForName(networkType);
            }
        }
    }
    
    public void didFailToStopVpnServiceForName(String networkType) {

        // Same handling as the start failure, keyed by "vpn-stop".
        SubViewController dispatcher = mActionDispatchers.get("vpn-stop");
        
        if (dispatcher != null) {
            cancelScheduledActionWhenDoneForActionDispatcher(dispatcher);
            cancelScheduledScriptWhenDoneForActionDispatcher(dispatcher);
            mActionDispatchers.remove("vpn-stop");
        }
        else {
            if (getPresentedViewController() instanceof MainViewBaseController) {
                MainViewBaseController mainViewController = (MainViewBaseController)getPresentedViewController();
                mainViewController.didFailToStopVpnServiceForName(networkType);
            }
        }
    }
    
    @Override
    public void didFinishLaunching()
    {
        super.didFinishLaunching();
        
        // 앱 초기화가 완료될 때 실행되어야 하니 핸들러로 동작을 정의한다.
        mInitialHandlers.add(
            new RunBlock() {
                @Override
                public void run(Object inData) {
                    // Deferred because mMainController can be used only after the main app has
                    // initialized.
                    mMainController.didFinishLaunching();
                }
            }
        );
    }
    
    public void didInitMainApp()
    {
        for (RunBlock block : mInitialHandlers)
            block.run(null);
            
        mInitialHandlers.clear();
        // Set only after all queued handlers have run.
        mInitializeDone = true;
    }
    
    public void didInstallAppWithReferrer(String inviteCode)
    {
        final String referrer = inviteCode;
        
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object inData) {
                if (mMainController != null)
                    performScriptWhenFirstOpenWithReferrer(referrer);
            }
        };
        
        // Before initialization the block is queued; afterwards it runs immediately.
        if (!mInitializeDone)
            mInitialHandlers.add(block);
        else
            block.run(null);
    }

    public void didLoadArticle(PapyrusArticle article) {
        
        if (isArticleViewControllerPresented()) {

            PapyrusBookViewController bookViewController = getPresentedArticleViewController();

            long location = article.getRecentLocationForEpisode(null);
            
            if (bookViewController != null)
                bookViewController.setBook(article, null, location, false);
            
        }
        else {
            
            presentArticleViewController(article);
            
        }
        
    }
    
    public void didLoadBook(PapyrusBook book, String episode, boolean resetPosition)
    {
        // With resetPosition set, the default location replaces the recently read one.
        long location = book.getRecentLocationForEpisode(episode);

        if (resetPosition)
            location = book.getDefaultLocationForEpisode(episode);
        
        // An open contents view takes priority. Only its contents are reloaded, and the book view
        // is left untouched.
        if (isContentsViewPresented()) {

            // 목차 뷰가 표시 중이면 목차만 다시 읽어들인다.

            PapyrusContentsView contentsView = (PapyrusContentsView)mPopupView;

            contentsView.reloadContents();
            
        }
        else if (isBookViewControllerPresented()) {

            PapyrusBookViewController bookViewController = getPresentedBookViewController();

            bookViewController.setBook(book, episode, location, resetPosition);
            
        }
        else {
            
            presentBookViewControllerForEpisode(book, episode, location, resetPosition);
            
        }
        
    }

    public void didLoadCatalog(final StoreCatalog catalog) {
        
        RunBlock block = null;
        // The one-shot handler, if one is set, replaces the default. The default opens the app
        // view for a "MainApp" catalog with an app ID and shows the store view for any other
        // catalog.
        block = mHandlerForCatalog;
        
        if (block == null) {
            block = new RunBlock() {
                @Override
                public void run(Object inData) {
                    
                    if (catalog.getAppID() != null && catalog.getName().equals("MainApp")) {
                        
                        String appID = catalog.getAppID();
                        
                        // The already opened package is reused when its identifier matches;
                        // otherwise the package is looked up in storage.
                        if (mOpenedPackage != null && mOpenedPackage.getIdentifier().equals(appID)) {
                            presentAppViewController(appID, catalog.getStoragePath(), mOpenedPackage);
                        }
                        else {
                            PapyrusPackage app = mPackageStorage.getPackageForIdentifier(appID);
                            presentAppViewController(appID, catalog.getStoragePath(), app);
                        }
                        
                        didOpenAppForIdentifier(appID);
                        
                    }
                    else {
                        
                        presentStoreViewForCatalog(catalog);
                        
                    }
                    
                    didActivateCatalog(catalog);
                }
            };
        }
        
        if (!mInitializeDone)
            mInitialHandlers.add(block);
        else
            block.run(null);
        
        // Cleared even when the block was only queued, since the block itself has already been
        // captured.
        mHandlerForCatalog = null;
    }

    public void didLoadMainApp()
    {
        // With a screen lock set, the passcode view comes first and the recent subview is not
        // restored here.
        if (mUserSettings.isScreenLockEnabled() && mUserSettings.isPasscodeEnabled()) {
            presentPasscodeView();
        }
        else {
            restoreRecentSubView();
            informPrivacyNotice();
        }
        
        mMainStore.updateBundleCatalogs();
        // Runs last, so queued handlers see bundle catalogs already updated.
        didInitMainApp();
    }
    
    public void didMaximizeViewForSubViewController(SubViewController subViewController) {
        SubViewController topmostController = getTopmostSubViewController();
        
        if (topmostController != null) {
            // The controller being maximized is not told it disappeared, even when it is the
            // topmost one.
            if (topmostController != subViewController)
                topmostController.viewDidDisappear();
        }

        mMinimizedController = null;
    }
    
    public void didMinimizeViewForSubViewController(SubViewController subViewController) {
        SubViewController topmostController = getTopmostSubViewController();

        if (topmostController != null)
            topmostController.viewWillAppear();

        // Remembered so other code can tell which subview is currently minimized.
        mMinimizedController = subViewController;
    }

    public void didOpenAppForIdentifier(String identifier)
    {
        if (mOpenedPackage != null && mOpenedPackage.getIdentifier().equals(identifier)) {
            
            if (mMainController != null)
                performScriptWhenOpenForPackage(mOpenedPackage);
            
        }
        else {
            
            // The storage lookup and date updates run in the background. View updates and scripts
            // are sent back to the main thread.
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final PapyrusPackage app = mPackageStorage.getPackageForIdentifier(identifier);
                    
                    if (app != null) {

                        // 채널과 패키지에 같은 시각을 기록한다.
                        Date openedDate = new Date();

                        // 채널의 정보를 갱신한다.

                        if (app.getChannel() != null)
                            mPackageStorage.updateOpenedDateForPackage(app.getChannel(), openedDate);

                        // The channel and the package share one Date instance, so both record the
                        // same opening time.
                        mPackageStorage.updateOpenedDateForPackage(app, openedDate);

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePackagesViewForPackage(app);

                                if (app.getChannel() != null) {
                                    // 채널의 정보를 갱신한다.
                                    updatePackagesViewForPackage(app.getChannel());
                                }

                                if (mMainController != null)
                                    performScriptWhenOpenForPackage(app);
                            }
                        });
                    }
                }
            });
                
        }
    }

    /**
     * @brief 외부에서 요청된 이벤트 동작을 처리한다.
     * @detail 초기화가 끝나지 않았으면 초기화가 끝난 뒤에 이벤트 스크립트를 실행한다.
     * @param eventName 이벤트 이름
     * @param parameters 이벤트 파라미터들
     */
    public void didReceiveEventAction(String eventName, Uri parameters)
    {
        final String action = eventName;
        final Uri data = parameters;
        
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object inData) {
                
                if (mMainController != null)
                    performScriptWhenReceiveForEventAction(action, data);
                
            }
        };
        
        if (!mInitializeDone)
            mInitialHandlers.add(block);
        else
            block.run(null);
    }
  
    /**
     * Runs handler once with a Boolean telling whether memberships were updated. waitingInvoices
     * works as a flag shared by this method's tail and the product-invoice callback: whichever
     * reaches its empty check second finds it cleared and runs handler; the one that arrives first
     * only clears it.
     */
    public void didReceiveInvoicesWithHandler(ArrayList<PaymentInvoice> invoices, final RunBlock handler)
    {
        // 인보이스 중에서 상품을 추출한다.
        final ArrayList<ProductInvoice> productInvoices = NSArray.getArrayKindOfClass(invoices, ProductInvoice.class);
        
        // 핸들러에서 사용할 인보이스 리스트 - 상품 인보이스만
        final ArrayList<ProductInvoice> waitingInvoices = new ArrayList<ProductInvoice>();
        
        boolean membershipUpdated = false;

        if (productInvoices.size() > 0) {

            // 핸들러에서 필요한 상품 인보이스 목록을 저장해둔다.

            waitingInvoices.addAll(productInvoices);
            
            mMainStore.queryItemListForProductInvoices(
                productInvoices,
                new RunBlock() {
                    @Override
                    public void run(Object inData) {
                        didReceiveProductInvoices(
                            productInvoices,
                            new RunBlock() {
                                @Override
                                public void run(Object inData) {
                                    
                                    // Non-empty means this method's tail has not run yet and will
                                    // call handler itself; clearing below hands that job over.
                                    if (waitingInvoices.size() == 0) {
                                        
                                        // memberships이 있으면 업데이트가 되었다는 의미
                                        boolean membershipUpdated = NSArray.hasKindOfClass(invoices, MembershipInvoice.class)
                                                || mLastSubscriptionList.size() > 0;
                                        
                                        if (membershipUpdated) {
                                            // 멤버십 정보가 업데이트되었음을 알린다.
                                            didUpdateMemberships();
                                        }
                                        
                                        handler.run(membershipUpdated);
                                    }
                                    
                                    waitingInvoices.clear();
                                }
                            }
                        );
                        
                    }
                }
           );
         
        }
        else {
            
            // memberships이 있으면 업데이트가 되었다는 의미
            membershipUpdated = NSArray.hasKindOfClass(invoices, MembershipInvoice.class)
                                    || mLastSubscriptionList.size() > 0;
            
            if (membershipUpdated) {
                // 멤버십 정보가 업데이트되었음을 알린다.
                didUpdateMemberships();
            }
          
        }
        
        // Points are refreshed regardless of whether product invoices were present.
        if (NSArray.hasKindOfClass(invoices, PointsInvoice.class)) {
            
          didUpdatePoints();
          
        }
        
        // Empty here either because there were no product invoices, or because the product
        // callback already ran and cleared the list. A non-empty list means the callback is still
        // pending and will run handler itself.
        if (waitingInvoices.size() == 0)
            handler.run(membershipUpdated);

        waitingInvoices.clear();
    }
    
    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        
        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop.
        for (String key : new ArrayList<String>(mSubViewControllers.keySet())) {
            SubViewController subViewController = mSubViewControllers.get(key);
            
            // Only the current subview survives. The others lose their view, their job handler and
            // their map entry, so they are rebuilt on the next use.
            if (!key.equals(mCurrentSubView)) {

                // 현재 화면이 아닌 서브뷰 컨트롤러의 뷰는 삭제한다.

                UIView.removeFromSuperview(subViewController.getView());

                subViewController.viewDidDisappear();
                subViewController.disappearSubviews();
                mJobQueue.removeJobHandler(subViewController);
                mSubViewControllers.remove(key);

            }
            else {
                subViewController.didReceiveMemoryWarning();
            }
        }
        
        // The store cache is cleared whichever subviews remain.
        mMainStore.clearAllCache();
    }
    
    /**
     * For each purchased item, refreshes its My Books record. It adds the item to the default
     * bookcase unless adding is ignored or the item is already there, and adds it to the purchases
     * bookcase whenever it is missing. Callbacks and UI work run on the main thread.
     */
    public void didReceiveProductInvoices(ArrayList<ProductInvoice> invoices, final RunBlock handler)
    {
        // 기본 서재와 새로 추가된 아이템 목록
        final MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        final ArrayList<MyBooksItem> itemsToAdd = new ArrayList<MyBooksItem>();

        for (ProductInvoice invoice : invoices) {

            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            
            // 구매 항목을 서재에 추가하지 않을지 확인한다.
            boolean ignoreAddingItems = mIgnoresAddingItems || ignoresAddingItemsForProduct(product, "normal");
            
            for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
                
                StoreItem item = mMainStore.getItemForIdentifier(itemIdentifier);
                
                StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
                Date expiredDate = getExpiredDateForItem(item, purchasedProduct);
                
                // 내 서재 아이템 정보를 갱신한다.
                MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                
                myBooksItem.setType("normal");
                myBooksItem.setProduct(purchasedProduct.getIdentifier());
                myBooksItem.setTitle(item.getTitle());
                myBooksItem.setShortTitle(item.getShortTitle());
                myBooksItem.setAuthor(item.getAuthor());
                myBooksItem.setPublisher(item.getPublisher());
                myBooksItem.setPublicationDate(item.getPublicationDate());
                myBooksItem.setExpiredDate(expiredDate);
                myBooksItem.synchronize();
                
                // 기본 서재에 없는 아이템만 추가하고 나중에 알려줄 목록에 넣는다.
                
                if (!ignoreAddingItems && mBookcaseStorage.containsItemInBookcase(myBooksItem, bookcase) == false) {
                    mBookcaseStorage.addItemToBookcase(myBooksItem, bookcase);
                    itemsToAdd.add(myBooksItem);
                }
                
                // This check does not depend on ignoreAddingItems, so purchases are always
                // recorded.
                if (mBookcaseStorage.containsItemInPurchasesBookcase(myBooksItem) == false)
                    mBookcaseStorage.addItemToPurchasesBookcase(myBooksItem);

            }
            
        }
        
        // Saved once, after every invoice has been applied.
        mBookcaseStorage.synchronize();
        
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {

                // didAddItems is called only for items newly placed in the default bookcase.
                if (itemsToAdd.size() > 0)
                    didAddItems(itemsToAdd, bookcase);

                downloadMainItemForInvoices(invoices);
                updateCatalogView();

                // Runs after the catalog view has been updated.
                handler.run(null);
            }
        });
        
    }

    public void didRegisterNotificationsWithDeviceToken(final String deviceToken)
    {
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object inData) {

                if (mMainController != null)
                    performScriptWhenRegisterNotificationsWithDeviceToken(deviceToken);

            }
        };
        
        // Before initialization the token script is queued; afterwards it runs immediately.
        if (!mInitializeDone)
            mInitialHandlers.add(block);
        else
            block.run(null);
    }

	/**
	 * The "vpn-start" dispatcher is one-shot: it gets the result and is then removed, so a later
	 * start notification with no new request goes to the presented MainViewBaseController instead.
	 * mVpnServices never holds the same name twice.
	 */
	public void didStartVpnServiceForName(String name)
	{
		SubViewController subController = mActionDispatchers.get("vpn-start");
		if (subController != null)
		{
			HashMap<String,Object> result = new HashMap<String,Object>()
			{{
				put("name", name);
			}};
			performActionWhenDoneWithResult(result, subController);
			performScriptWhenDoneWithResult(result, subController);
			mActionDispatchers.remove("vpn-start");

			if (mVpnServices.contains(name) == false)
				mVpnServices.add(name);
		}
		else if (getPresentedViewController() instanceof MainViewBaseController)
			((MainViewBaseController)getPresentedViewController()).didStartVpnServiceForName(name);
	}

	/**
	 * Work notifications that arrive before initialization finishes are queued in mInitialHandlers
	 * instead of run. The handler checks mMainController when it runs, not when it is queued, so a
	 * queued call is dropped if there is still no main controller by then.
	 */
	public void didStartWorkForAppIdentifier(final String appIdentifier, final String subView)
	{
		RunBlock handler = new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				if (mMainController != null)
					performScriptWhenStartWorkForAppIdentifier(appIdentifier, subView);
			}
		};
		if (mInitializeDone == false)
			mInitialHandlers.add(handler);
		else
			handler.run(null);
	}

	/**
	 * Mirrors didStartVpnServiceForName with the "vpn-stop" dispatcher; the name is dropped from
	 * mVpnServices only when a dispatcher was waiting.
	 */
	public void didStopVpnServiceForName(String name)
	{
		SubViewController subController = mActionDispatchers.get("vpn-stop");
		if (subController != null)
		{
			HashMap<String,Object> result = new HashMap<String,Object>()
			{{
				put("name", name);
			}};
			performActionWhenDoneWithResult(result, subController);
			performScriptWhenDoneWithResult(result, subController);
			mActionDispatchers.remove("vpn-stop");

			if (mVpnServices.contains(name))
				mVpnServices.remove(name);
		}
		else if (getPresentedViewController() instanceof MainViewBaseController)
			((MainViewBaseController)getPresentedViewController()).didStopVpnServiceForName(name);
	}

	public void didStopWorkForAppIdentifier(final String appIdentifier, final String subView)
	{
		RunBlock handler = new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				if (mMainController != null)
					performScriptWhenStopWorkForAppIdentifier(appIdentifier, subView);
			}
		};
		if (mInitializeDone == false)
			mInitialHandlers.add(handler);
		else
			handler.run(null);
	}

	public void didSwitchSubView(String subViewName)
	{
		((MainAppCatalogView)mMainController.getCatalogView()).didSwitchSubView(subViewName);
	}

	/**
	 * Memberships that disappeared have their products purged before the catalog reloads. For
	 * example, old products [A, B] and new [B, C] purge [A], then mMembershipProducts becomes [B,
	 * C]. With nothing to purge, the reload runs at once.
	 */
	public void didUpdateMemberships()
	{
		if (isMembershipsChanged(mMainStore.getSubscriptionList()))
		{
			ArrayList<String> productsToPurge = new ArrayList<String>(mMembershipProducts);
			ArrayList<String> productIdentifiers = mMainStore.getProductIdentifiersForMemberships();
			productsToPurge.removeAll(productIdentifiers);
			if (productsToPurge.size() > 0)
			{
				purgeProductListForIdentifiers(productsToPurge, new RunBlock()
				{
					@Override
					public void run(Object data)
					{
						reloadCatalogView();
					}
				});
			}
			else
				reloadCatalogView();
			mMembershipProducts.clear();
			mMembershipProducts.addAll(productIdentifiers);
		}
		else
			updateCatalogView();

		// The subscription snapshot is replaced on every call, whether or not memberships changed.
		mLastSubscriptionList.clear();
		mLastSubscriptionList.putAll(mMainStore.getSubscriptionList());
	}

	public void didUpdatePoints()
	{
		if (isBookViewControllerPresented())
			getPresentedBookViewController().didUpdatePoints();
		updateCatalogView();
	}

	public void didVerifyPasscode()
	{
		BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		delegate.didVerifyPasscode();
	}

	public void disableBiometric()
	{
		mUserSettings.setBiometricEnabled(false);
	}

	public void disableBiometricWithParams(PapyrusActionParams params)
	{
		disableBiometric();

		// The action and script are scheduled and then performed immediately with no result, since
		// disabling completes synchronously.
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		performActionWhenDoneWithResult(null, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		performScriptWhenDoneWithResult(null, mActionDispatcher);
	}

	public void disableRemoteNotificationWithParams(PapyrusActionParams params)
	{
		disableRemoteNotifications();

		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		performActionWhenDoneWithResult(null, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		performScriptWhenDoneWithResult(null, mActionDispatcher);
	}

	public void disableRemoteNotifications()
	{
		BKAppDelegate.getSharedDelegate().unregisterRemoteNotifications();

		mUserSettings.setRemoteNotificationEnabled(false);
	}

	public void disableShortcutForPackage(PapyrusPackage pp)
	{
		BaseAppDelegate delegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		// Only a controller with an identifier forwards this to the app's main controller.
		// Otherwise the call does nothing.
		if (mIdentifier != null)
		{
			MainViewBaseController parent = delegate.getMainController();
			parent.disableShortcutForPackage(pp);
		}
	}

	public void discardBookForItemWithParams(PapyrusActionParams params, String identifier)
	{
		MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
		// Prompting is the default. When prompting, the action and script are only scheduled here
		// and not performed.
		boolean prompts = params.boolValueForProperty("prompts", true);
		if (prompts)
		{
			promptToDiscardBookForItem(item);

			scheduleActionWhenDoneWithParams(params, mActionDispatcher);
			scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
		}
		else
		{
			discardBookForItems(NSArray.getArrayWithObjects(new MyBooksItem[]{ item }));

			scheduleActionWhenDoneWithParams(params, mActionDispatcher);
			performActionWhenDoneWithResult(null, mActionDispatcher);
			scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
			performScriptWhenDoneWithResult(null, mActionDispatcher);
		}
	}

	public void discardBookForItems(ArrayList<MyBooksItem> items)
	{
		for (MyBooksItem item : items)
			item.discardBook();

		String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다."), items.size());
		// One item gets the singular message. Any other count, including zero, uses the formatted
		// count, e.g. "3".
		showMessage((items.size() == 1) ? BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.") : message);
	}

	public void discardDownloads()
	{
		// Clears the Downloads folder under the cache directory, if present.
		String path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads");
		if (BKFileManager.directoryExistsAtPath(path))
			BKFileManager.removeItemsAtPath(path);
	}

	public void dismissAllPopupViewControllers()
	{
		// Popups are torn down at once without animation, and each is unregistered from the job
		// queue. The controller underneath is then re-shown, or scheduled to be shown if it has
		// not started yet.
		for (SubViewController controller : mPopupControllers)
		{
			controller.disappearSubviews();
			controller.dismissPresentedViews();
			UIView.removeFromSuperview(controller.getView());

			controller.viewDidDisappear();
			controller.release();
			mJobQueue.removeJobHandler(controller);
		}
		mPopupControllers.clear();

		if (getPresentedViewController() == null)
		{
			SubViewController controller = getTopmostSubViewController();
			if (controller != null)
			{
				if (controller.isStarted())
					controller.viewWillAppear();
				else
					controller.scheduleViewWillAppear();
			}
			else
			{
				restoreRecentSubView();
				informPrivacyNotice();
			}
		}

		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		configureOrientation();
	}

	public void dismissContentsView()
	{
		if (mPopupView instanceof PapyrusContentsView)
			dismissPopupView();
	}

	public void dismissMarksView()
	{
		if (mPopupView instanceof PapyrusMarksView)
			dismissPopupView();
	}

	public void dismissPopupView()
	{
		// mPopupView is cleared right away, so the fade and removal act on this captured view; a
		// popup set during the 300 ms fade is not touched.
		final UIView popupView = mPopupView;
		BKAnimator.animateWithDuration(300, new Runnable()
		{
			@Override
			public void run()
			{
				popupView.setAlpha(0.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				popupView.removeFromSuperview();
			}
		});
		mPopupView = null;
	}

	public void dismissPopupViewController()
	{
		// The popup leaves mPopupControllers before its fade ends, so getTopmostSubViewController
		// below already sees the controller beneath it. Its view is torn down and released only
		// when the 300 ms animation completes.
		final SubViewController popupController = (SubViewController) NSArray.getLastObject(mPopupControllers);
		BKAnimator.animateWithDuration(300, new Runnable()
		{
			@Override
			public void run()
			{
				UIView.setAlpha(popupController.getView(), 0.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				UIView.removeFromSuperview(popupController.getView());

				popupController.viewDidDisappear();
				popupController.disappearSubviews();
				popupController.release();
				mJobQueue.removeJobHandler(popupController);
			}
		});
		popupController.dismissPresentedViews();
		NSArray.removeLastObject(mPopupControllers);

		if (getPresentedViewController() == null)
		{
			SubViewController controller = getTopmostSubViewController();
			if (controller != null)
			{
				if (controller.isStarted())
					controller.viewWillAppear();
				else
					controller.scheduleViewWillAppear();
			}
			else
			{
				restoreRecentSubView();
				informPrivacyNotice();
			}
		}

		// A minimized controller is told to reappear unless it is the popup being dismissed.
		if (mMinimizedController != null && mMinimizedController != popupController)
			mMinimizedController.viewWillAppear();

		updateStatusBarAppearance();
		updateIdleTimerStatus();
		updateScreenCaptureStatus();
		updateAudioSessionType();
		configureOrientation();
	}

	public void dismissSidebarView()
	{
		// The captured controller is used in the completion block because mSidebarController is
		// cleared before the 200 ms animation ends.
		final SidebarViewBaseController sidebarController = mSidebarController;
		BKAnimator.animateWithDuration(200, new Runnable()
		{
			@Override
			public void run()
			{
				// Slides the sidebar fully off the left edge: with 360-wide bounds the frame
				// becomes (-360, 0, 360, height).
				float x = -UIView.getBounds(getView()).width;
				float y = 0.0f;
				float width = UIView.getBounds(getView()).width;
				float height = UIView.getBounds(getView()).height;
				UIView.setFrame(mSidebarController.getView(), new Rect(x, y, width, height));
				UIView.setAlpha(mMainController.getDimView(), 1.0f);
			}
		}, new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				UIView.setHidden(mMainController.getDimView(), true);
				UIView.removeFromSuperview(sidebarController.getView());

				sidebarController.viewDidDisappear();
				UIView.removeFromSuperview(mMainController.getDimView());
			}
		});
		mJobQueue.removeJobHandler(sidebarController);
		mSidebarController = null;
	}

	public void downloadArticleImmediately(PapyrusArticle article)
	{
		String path = getPathForDownloadArticle(article);
		mArticleStore.downloadArticle(article.getIdentifier(), path);
		mDownloadingArticle = article;
	}

	public void downloadCatalogImmediately(StoreCatalog catalog)
	{
		// Tracks the catalog together with its related catalogs, with the requested one first.
		ArrayList<StoreCatalog> downloadingCatalogs = new ArrayList<StoreCatalog>();
		downloadingCatalogs.add(catalog);
		downloadingCatalogs.addAll(mMainStore.getRelatedCatalogs(catalog));
		mMainStore.updateCatalog(catalog);

		mDownloadingCatalogs = downloadingCatalogs;
	}

	public void downloadCatalogWithHandler(final StoreCatalog catalog, RunBlock handler)
	{
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		freezeWithMessage(message);

		// The 10 ms delay lets the freeze message appear before the download starts. The handler
		// is stored before the delayed block runs.
		BaseKit.performBlockAfterDelay(10, new Runnable()
		{
			@Override
			public void run()
			{
				downloadCatalogImmediately(catalog);
			}
		});

		mHandlerForCatalog = handler;
	}

	public void downloadFileImmediately(StoreFile file)
	{
		// A download already in progress is not restarted. The storage's current delegate is saved
		// before this controller takes over, so it can be handed back later.
		if (mFileStorage.isDownloadingFile(file) == false)
			mFileStorage.downloadFileImmediately(file);
		mLastFileStorageDelegate = mFileStorage.getDelegate();
		mFileStorage.setDelegate(this);

		mDownloadingFile = file;
	}

	public void downloadFileWithParams(PapyrusActionParams params, String filename, StoreCatalog catalog)
	{
		String path = getBasePathForCatalogWithParams(catalog, params);
		final StoreFile file = getFileStorage().getFileForFilename(filename, path, catalog);

		file.setURL(params.URLForProperty("url"));
		file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
		file.setActionWhenDone(params.valueForProperty("action-when-done"));
		file.setParamsWhenDone(params.paramsForProperty("params-when-done"));
		file.setScriptWhenDone(params.valueForProperty("script-when-done"));
		file.setSubViewWhenDone(params.valueForProperty("subview-when-done"));

		boolean freezes = params.boolValueForProperty("freezes", false);

		// Without "freezes" the file is only queued. If it is already queued, the user is asked
		// whether to cancel it instead.
		if (freezes == false)
		{
			if (mFileStorage.containsFileInDownloadQueue(file))
				promptToCancelDownloadingFile(file);
			else
				scheduleDownloadingFile(file);
			return;
		}

		String message;
		// The network check comes before freezing, so an unreachable network never leaves the UI
		// frozen.
		if (BKNetwork.isNetworkReachable() == false)
		{
			message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
			alertMessage(message);
			return;
		}

		message = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
		freezeWithProgressMessage(message);

		BaseKit.performBlockAfterDelay(10, new Runnable()
		{
			@Override
			public void run()
			{
				downloadFileImmediately(file);
			}
		});
	}

	public void downloadItemImmediately(MyBooksItem item)
	{
		// Same delegate handover as downloadFileImmediately, for book storage.
		if (mBooksStorage.isDownloadingItem(item) == false)
			mBooksStorage.downloadItemImmediately(item);
		mLastBooksStorageDelegate = mBooksStorage.getDelegate();
		mBooksStorage.setDelegate(this);

		mDownloadingItem = item;
	}

	public void downloadItemWithParams(final PapyrusActionParams params, final String identifier, final StoreCatalog catalog)
	{
		final MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

		queryItemForIdentifier(identifier, false, new SeriesItemHandler(this, params, item, catalog));
	}

	public void downloadMainItemForInvoices(ArrayList<ProductInvoice> invoices)
	{
		StoreItem item = getMainItemForInvoices(invoices);
		if (item != null && item.isDownloadable())
		{
			// Nothing is queued for the item already waiting to be opened. For any other
			// downloadable main item, the pending open state is cleared.
			if (mItemToOpen == null || !item.getIdentifier().equals(mItemToOpen.getIdentifier()))
			{
				MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
				// Queued only when there is no valid book and the item is not already in the
				// download queue.
				if (booksItem.hasValidBook() == false)
				{
					if (mBooksStorage.containsItemInDownloadQueue(booksItem) == false)
						scheduleDownloadingItem(booksItem);
				}

				mItemToOpen = null;
				mEpisodeToOpen = null;
				mIgnoreLocationWhenOpen = false;
			}
		}
	}

	public void enableBiometricWithHandler(final RunBlock handler)
	{
		BKBiometricManager biometricManager = BKBiometricManager.getSharedInstance();
		if (biometricManager.canAuthenticate())
		{
			String message = BKResources.getLocalizedString(R.string.msg_biometric_001, "편리하고 안전한 인증을 위해 생체 인증을 활성화하세요.");
			biometricManager.authenticateForReasonWithHandler(message, new RunBlock()
			{
				@Override
				public void run(Object data)
				{
					boolean result = ((Boolean)data).booleanValue();
					if (result)
						mUserSettings.setBiometricEnabled(true);
					handler.run(result);
				}
			});
		}
		else
		{
			// Without biometrics, the handler still runs asynchronously with false, as on the
			// authenticate path. Callers can rely on their schedule calls having run first.
			BaseKit.performBlockAfterDelay(10, new Runnable()
			{
				@Override
				public void run()
				{
					handler.run(Boolean.valueOf(false));
				}
			});
		}
	}

	public void enableBiometricWithParams(PapyrusActionParams params)
	{
		enableBiometricWithHandler(new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				boolean result = ((Boolean)data).booleanValue();
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("result", result ? "enabled" : "failed");

				performActionWhenDoneWithResult(map, mActionDispatcher);
				performScriptWhenDoneWithResult(map, mActionDispatcher);
			}
		});

		// Scheduling here runs before the handler fires, because the handler is always invoked
		// later. The result is then reported as "enabled" or "failed".
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
	}

	public void enableRemoteNotificationWithParams(PapyrusActionParams params)
	{
		// Scheduled first: with notifications already allowed, the handler runs before
		// enableRemoteNotificationsWithHandler returns.
		scheduleActionWhenDoneWithParams(params, mActionDispatcher);
		scheduleScriptWhenDoneWithParams(params, mActionDispatcher);

		enableRemoteNotificationsWithHandler(new RunBlock()
		{
			@Override
			public void run(Object data)
			{
				boolean result = ((Boolean)data).booleanValue();
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("result", result ? "enabled" : "failed");

				performActionWhenDoneWithResult(map, mActionDispatcher);
				performScriptWhenDoneWithResult(map, mActionDispatcher);
			}
		});
	}

	/**
	 * Only a successful registration is stored in the user settings. A refusal leaves the setting
	 * unchanged. The handler always receives the result.
	 */
	public void enableRemoteNotificationsWithHandler(final RunBlock handler) {
		BKAppDelegate.getSharedDelegate().registerRemoteNotificationsWithHandler(new RunBlock() {
			@Override
			public void run(Object object) {
				boolean enabled = (Boolean)object;
				if (enabled)
					mUserSettings.setRemoteNotificationEnabled(true);
				handler.run(enabled);
			}
		});
	}

	public void enableShortcutForPackage(PapyrusPackage pkg) {
		BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
		// Does nothing unless this controller has an identifier. The work is delegated to the
		// app's main controller.
		if (mIdentifier != null)
			appDelegate.getMainController().enableShortcutForPackage(pkg);
	}

	/**
	 * Freezes before the request. This method never unfreezes, so the screen stays frozen until
	 * something else calls unfreeze.
	 */
	public void exchangeCoupon(StoreCoupon coupon) {
		String message = BKResources.getLocalizedString(R.string.info_exchanging_coupon, "쿠폰 교환 중...");
		freezeWithMessage(message);
		mMainStore.exchangeCoupon(coupon);
	}

	/**
	 * The "target" defaults to "url" and "freezes" defaults to true. Any other target, or an "app"
	 * whose identifier is missing or unknown, does nothing and runs no done-actions or scripts.
	 */
	public void exportFileWithParams(final PapyrusActionParams params, final String filePath) {
		String target = params.valueForProperty("target", "url");
		final boolean freezes = params.boolValueForProperty("freezes", true);

		if (target.equals("url")) {
			exportURLAtPath(filePath, freezes, new RunBlock() {
				@Override
				public void run(Object object) {
					Uri uri = (Uri)object;
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("url", NSURL.getAbsoluteString(uri));

					// Each done-action and done-script is scheduled from the params before it is
					// performed with the result.
					scheduleActionWhenDoneWithParams(params, mActionDispatcher);
					performActionWhenDoneWithResult(result, mActionDispatcher);
					scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
					performScriptWhenDoneWithResult(result, mActionDispatcher);
				}
			});
		}
		else if (target.equals("app")) {
			String identifier = params.valueForProperty("app");
			PapyrusPackage pkg = null;
			if (identifier != null)
				pkg = mPackageStorage.getPackageForIdentifier(identifier);
			if (pkg != null) {
				exportPackageToPath(pkg, filePath, freezes, new RunBlock() {
					@Override
					public void run(Object object) {
						scheduleActionWhenDoneWithParams(params, mActionDispatcher);
						performActionWhenDoneWithResult(null, mActionDispatcher);
						scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
						performScriptWhenDoneWithResult(null, mActionDispatcher);
					}
				});
			}
		}
	}

	/**
	 * Writes the zip in the background. The unfreeze, the completion message and the handler
	 * always run on the main thread. The message is shown only when this call froze the screen.
	 */
	public void exportPackageToPath(final PapyrusPackage pkg, final String filePath, final boolean freezes, final RunBlock handler) {
		if (freezes) {
			String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
			freezeWithMessage(message);
		}
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				mPackageStorage.writePackageToZippedFile(pkg, filePath);

				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (freezes) {
							unfreeze();

							String message = BKResources.getLocalizedString(R.string.msg_data_008, "내보내기가 완료되었습니다.");
							showMessage(message);
						}
						handler.run(null);
					}
				});
			}
		});
	}

	public void exportURLAtPath(final String filePath, final boolean freezes, final RunBlock handler) {
		if (freezes) {
			String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
			freezeWithMessage(message);
		}
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				// For "/a/b/c.zip" the relay server is based at "/a/b" and the URL names "c.zip".
				// The URL is passed to the handler, null when the relay server could not start.
				String basePath = NSString.getStringByDeletingLastPathComponent(filePath);
				PapyrusMediaRelayServer relayServer = getMediaRelayServerForBasePath(basePath);
				final Uri uri = (relayServer != null) ? relayServer
						.getURLWithFilename(NSString.getLastPathComponent(filePath)) : null;

				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (freezes) {
							unfreeze();

							String message = BKResources.getLocalizedString(R.string.msg_data_008, "내보내기가 완료되었습니다.");
							if (uri != null)
								showMessage(message);
						}
						handler.run(uri);
					}
				});
			}
		});
	}

	public void forceToUpdateApp(String newVersion) {
		String message;
		String labelClose = BKResources.getLocalizedString(R.string.label_close, "닫기");
		String labelUpdate = BKResources.getLocalizedString(R.string.label_update, "업데이트");

		message = BKResources.getLocalizedString(R.string.msg_app_004, "업데이트해야 계속 이용하실 수 있습니다.");
		// Alert number 1006 offers close and update. The version is kept in mAppVersionToPrompt
		// after the prompt is shown.
		promptMessageWithNumber(1006,
				BKResources.getLocalizedString(R.string.alert_notify, "알림"), message,
				labelClose, labelUpdate, null);

		mAppVersionToPrompt = newVersion;
	}

	/**
	 * Shows the throbber with a text message and blocks input. The flag is set right away, but the
	 * view is attached 10 ms later. The delayed block checks the flag again, so an unfreeze within
	 * that window means the throbber never appears.
	 */
	public void freezeWithMessage(final String message) {
		if (mThrobberView != null) {
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					AppViewBaseController subViewController = null;
					// While an app view controller is presented, the throbber goes on that
					// controller's root view and the controller is frozen for this owner.
					// Otherwise it goes on this controller's root view.
					if (isAppViewControllerPresented())
						subViewController = getPresentedAppViewController();
					UIView rootView = (subViewController != null) ?
						subViewController.getRootView() : getRootView();
					if (mIsFreezing) {
						if (subViewController != null)
							subViewController.freezeForOwner(MainViewBaseController.this);
						mThrobberView.setProgressMode(false);
						mThrobberView.setMessage(message);
						// Repeated freezes reuse the one throbber. It is only added when it has no
						// parent and only resumed when suspended, so it is never added twice.
						if (mThrobberView.getParent() == null)
							rootView.addView(mThrobberView);
						if (mThrobberView.isSuspended())
							mThrobberView.didResume();
					}
				}
			});
		}
		mIsFreezing = true;
		// This runs even when there is no throbber view, so the suggest helper always learns of
		// the freeze.
		mSuggestHelper.didFreeze();
	}

	/**
	 * Same as freezeWithMessage, but in progress mode. Total size and progress are reset to 0 on
	 * every call, so progress from an earlier task never carries over.
	 */
	public void freezeWithProgressMessage(final String message) {
		if (mThrobberView != null) {
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					AppViewBaseController subViewController = null;
					if (isAppViewControllerPresented())
						subViewController = getPresentedAppViewController();
					UIView rootView = (subViewController != null) ?
						subViewController.getRootView() : getRootView();
					if (mIsFreezing) {
						if (subViewController != null)
							subViewController.freezeForOwner(MainViewBaseController.this);
						mThrobberView.setProgressMode(true);
						mThrobberView.setMessage(message);
						mThrobberView.setTotalSize(0L);
						mThrobberView.setProgress(0L);
						if (mThrobberView.getParent() == null)
							rootView.addView(mThrobberView);
						if (mThrobberView.isSuspended())
							mThrobberView.didResume();
					}
				}
			});
		}
		mIsFreezing = true;
		mSuggestHelper.didFreeze();
	}

	public PapyrusPackage getAppPackage() {
		return mAppPackage;
	}

	public AppSettings getAppSettings() {
		return mAppSettings;
	}

	public String getAppVersion() {
		if (mAppPackage != null)
			return mAppPackage.getVersion();
		return null;
	}

	public ArticleStore getArticleStore() {
		return mArticleStore;
	}

	public BKAudioSession.BKAudioSessionType getAudioSessionTypeForSubView(String identifier) {
		DisplayUnit displayUnit = getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			// A missing or empty "audio-session-type" gives None.
			String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "audio-session-type", "");
			if (value.length() > 0)
				return PapyrusObject.audioSessionTypeForValue(value);
		}
		return BKAudioSession.BKAudioSessionType.None;
	}

	/**
	 * Uses the topmost sub view controller, falling back to the main controller. Portrait support
	 * enables both portrait and upside-down. Landscape support enables all landscape orientations.
	 */
	@Override
	public int getAvailableInterfaceOrientations() {
		int mask = 0;
		SubViewController subViewController = getTopmostSubViewController();
		if (subViewController == null)
			subViewController = mMainController;
		if (subViewController != null) {
			int supportedOrientations = subViewController.getSupportedOrientations();
			if ((supportedOrientations & SubViewController.SubViewOrientationMaskPortrait) != 0) {
				mask |= BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskPortraitUpsideDown;
			}
			if ((supportedOrientations & SubViewController.SubViewOrientationMaskLandscape) != 0) {
				mask |= BKInterfaceOrientationMaskLandscapeAll;
				if ((supportedOrientations & SubViewController.SubViewOrientationMaskPortrait) != 0)
					mask |= BKInterfaceOrientationMaskPortraitUpsideDown;
			}
			// The result can only narrow what the superclass allows, never widen it.
			mask &= super.getAvailableInterfaceOrientations();
		}
		else {
			mask = super.getAvailableInterfaceOrientations();
		}
		return mask;
	}

	public String getBasePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
		// The root path defaults to "catalog", and an empty "dir-path" is treated as absent.
		String rootPath = params.valueForProperty("root-path", "catalog");
		String dirPath = params.valueForProperty("dir-path");
		if (dirPath != null && dirPath.length() > 0)
			return getPathForRootPath(rootPath, dirPath, catalog);
		else
			return getPathForRootPath(rootPath, null, catalog);
	}

	public String getBookViewControllerNameForBook(PapyrusBook book) {
		// Checks run in order, so a book matching several kinds gets the first match.
		if (book.isComic())
			return "ComicViewController";
		if (book.isWebtoon())
			return "WebtoonViewController";
		if (book.isStory())
			return "StoryViewController";
		if (book.isAudio())
			return "AudioBookViewController";
		return "BookViewController";
	}

	public BookcaseStorage getBookcaseStorage() {
		return mBookcaseStorage;
	}

	public MyBooksStorage getBooksStorage() {
		return mBooksStorage;
	}

	/**
	 * Unlike getDisplayUnitForSubView, "__MAIN__" without a catalog redirect falls back to the
	 * "MainApp" catalog itself.
	 */
	public StoreCatalog getCatalogForSubView(String identifier) {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			final String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog");
			if (catalogIdentifier != null && catalogIdentifier.length() > 0)
				return mMainStore.getCatalogForIdentifier(catalogIdentifier);
		}
		if (identifier.equals("__MAIN__"))
			return catalog;
		return null;
	}

	public Class getClassForCatalog(StoreCatalog catalog) {
		String controllerName = null;
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
		if (displayUnit != null)
			controllerName = getControllerNameForDisplayUnit(displayUnit);
		if (controllerName != null) {
			// A controller name "Foo" looks up namespace "foo" and class "FooController".
			return getClassForName(controllerName.toLowerCase(), String.format("%sController", controllerName));
		}
		return null;
	}

	public Class getClassForName(String ns, String className) {
		return BaseKit.getClassFromString(getPackageName(), ns, className);
	}

	public Class getClassForSubView(String identifier) {
		String controllerName = null;
		DisplayUnit displayUnit = null;
		if (identifier != null)
			displayUnit = getDisplayUnitForSubView(identifier);
		if (displayUnit != null)
			controllerName = getControllerNameForDisplayUnit(displayUnit);
		if (controllerName != null) {
			return getClassForName(controllerName.toLowerCase(), String.format("%sController", controllerName));
		}
		return null;
	}

	public String getControllerNameForDisplayUnit(DisplayUnit displayUnit) {
		String controllerName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "controller");
		// An empty "controller" value counts as no controller.
		if (controllerName != null && controllerName.length() > 0)
			return controllerName;
		return null;
	}

	public StoreCoupon getCouponForParams(PapyrusActionParams params) {
		String couponId = params.valueForProperty("coupon");
		// Any non-null id, even an empty one, yields a coupon. No lookup is done here.
		if (couponId != null)
			return new StoreCoupon(couponId);
		return null;
	}

	public String getCurrentSubView() {
		return mCurrentSubView;
	}

	public SubViewController getCurrentSubViewController() {
		if (mCurrentSubView != null)
			return mSubViewControllers.get(mCurrentSubView);
		return null;
	}

	public String getDefaultSubView() {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		String identifier = NSDictionary.getStringForKey(catalog.getDataDict(), "default-subview");
		// An empty "default-subview" value is treated as unset.
		if (identifier != null && identifier.length() > 0)
			return identifier;
		return null;
	}

	public DisplayUnit getDisplayUnitForParams(PapyrusActionParams params) {
		String catalogIdentifier = params.valueForProperty("catalog");
		String displayUnitIdentifier = params.valueForProperty("display-unit");

		StoreCatalog catalog = mMainStore.getDefaultCatalog();
		// Without a "catalog" param the default catalog is used. Without "display-unit" the result
		// is null.
		if (catalogIdentifier != null)
			catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);

		if (displayUnitIdentifier != null)
			return catalog.getDisplayUnitForIdentifier(displayUnitIdentifier);
		return null;
	}

	public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points, StoreCatalog catalog) {
		DisplayUnit displayUnit = catalog.getDisplayUnitForPromoOfPoints(points);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	/**
	 * Purchase units for the item's series take precedence over the unit for the item. Series are
	 * tried in listed order, the first match wins, and unknown series are skipped.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item, StoreCatalog catalog) {
		for (String seriesIdentifier : NSArray.safeArray(item.getSeries())) {
			StoreSeries series = mMainStore.getSeriesForIdentifier(seriesIdentifier);
			if (series != null) {
				DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfSeries(series);
				if (displayUnit != null)
					return displayUnit;
			}
		}
		DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfItem(item);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points, StoreCatalog catalog) {
		DisplayUnit displayUnit = catalog.getDisplayUnitForPurchaseOfPoints(points);
		if (displayUnit != null)
			return displayUnit;
		return null;
	}

	/**
	 * Resolves a sub view of the "MainApp" catalog through its "catalog" redirect. The result is
	 * that catalog's "subcatalog" unit, or its "__MAIN__" unit when none is named. A unit without
	 * a "catalog" value yields null here, even though the unit exists.
	 */
	public DisplayUnit getDisplayUnitForSubView(String identifier) {
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(identifier);
		if (displayUnit != null) {
			final String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
			if (catalogIdentifier.length() > 0) {
				catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
				final String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
				if (subcatalogIdentifier.length() > 0)
					return catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier);
				else
					return catalog.getDisplayUnitForSubcatalog("__MAIN__");
			}
		}
		return null;
	}

    /**
     * Resolves an item's expiry from the local purchase and the cloud record. A subscription or a
     * local purchase without an expiry gives null, meaning no expiry. With no local purchase the
     * cloud expiry is returned as is, and it may be null. With neither record it returns
     * NSDate.earliestDate(), so "not purchased" is a non-null date and is not confused with "never
     * expires".
     */
    public Date getExpiredDateForItem(StoreItem item, StoreProduct product) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        if (purchaseInfo != null) {
            if (product.isSubscription()) {
                return null;
            }
            else {
                if (purchaseInfo.getExpiredDate() == null) {
                    return null;
                }
                else if (cloudItem != null && cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().after(purchaseInfo.getExpiredDate())) {
                    return cloudItem.getExpiredDate();
                }
                else {
                    return purchaseInfo.getExpiredDate();
                }
            }
        }
        else {
            if (cloudItem != null) {
                return cloudItem.getExpiredDate();
            }
        }
        return NSDate.earliestDate();
    }

    /**
     * An explicit "path" wins over "filename", and a filename is joined to the catalog's base
     * path. Null when neither is given.
     */
    public String getFilePathForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String path = params.valueForProperty("path");
        if (path != null) {
            return path;
        }
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            String basePath = getBasePathForCatalogWithParams(catalog, params);
            return NSString.getStringByAppendingPathComponent(basePath, filename);
        }
        return null;
    }

    public StoreFileStorage getFileStorage() {
        return mFileStorage;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Builds an invoice from action params. "points" needs a points identifier and "product" needs
     * a product identifier; any other type, or a missing identifier, gives null. For points,
     * "amount" is the reward and "total-amount" the total, both defaulting to 0, and the used
     * amount starts at 0.
     */
    public PaymentInvoice getInvoiceForParams(PapyrusActionParams params) {
        String invoiceType = params.valueForProperty("invoice-type", "");
        if (invoiceType.equals("points")) {
            String pointsIdentifier = params.valueForProperty("points");
            if (pointsIdentifier != null) {
                int totalPoints = params.intValueForProperty("total-amount", 0);
                int rewardPoints = params.intValueForProperty("amount", 0);
                String rewardProduct = params.valueForProperty("product");
                Date refillDate = params.dateForProperty("refill-date");
                PointsInfo pointsInfo = new PointsInfo(pointsIdentifier);
                pointsInfo.setTotalAmount(totalPoints);
                pointsInfo.setAmountUsed(0L);
                pointsInfo.setProduct(rewardProduct);
                pointsInfo.setRefillDate(refillDate);
                return new PointsInvoice(pointsIdentifier, rewardPoints, pointsInfo);
            }
        }
        else if (invoiceType.equals("product")) {
            String productIdentifier = params.valueForProperty("product");
            if (productIdentifier != null) {
                // The receipt, purchase type and store fall back to the literal defaults here. The
                // purchase date falls back to the current time, while the expired date stays null
                // when absent.
                String receipt = params.valueForProperty("receipt", "__NO_RECEIPT__");
                String purchaseType = params.valueForProperty("purchase-type", "normal");
                String purchaseStore = params.valueForProperty("store", "jalsavo");
                Date purchaseDate = params.dateForProperty("purchase-date");
                Date expiredDate = params.dateForProperty("expired-date");
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, purchaseType, purchaseStore, "local");
                purchaseInfo.setPurchaseDate(purchaseDate != null ? purchaseDate : new Date());
                purchaseInfo.setExpiredDate(expiredDate);
                return new ProductInvoice(productIdentifier, purchaseInfo);
            }
        }
        return null;
    }

    @Override
    public float getKeyboardHeight() {
        return mKeyboardHeight;
    }

    public MainAnalytics getMainAnalytics() {
        return mMainAnalytics;
    }

    public MainCloud getMainCloud() {
        return mMainCloud;
    }

    /**
     * Returns an item only when exactly one main-item identifier is collected. Products without a
     * main item are ignored. Two invoices whose products share the same main item still count as
     * two and give null.
     */
    public StoreItem getMainItemForInvoices(ArrayList<ProductInvoice> invoices) {
        ArrayList<String> itemIdentifiers = new ArrayList<>();
        for (ProductInvoice invoice : invoices) {
            StoreProduct product = mMainStore.getProductForIdentifier(invoice.getIdentifier());
            if (product != null && product.hasMainItem()) {
                itemIdentifiers.add(product.getMainItem());
            }
        }
        if (itemIdentifiers.size() == 1) {
            return mMainStore.getItemForIdentifier(itemIdentifiers.get(0));
        }
        return null;
    }

    public MainStore getMainStore() {
        return mMainStore;
    }

    public MainTracker getMainTracker() {
        return mMainTracker;
    }

    /**
     * Relay servers are cached per base path, and only after start() succeeds. On failure this
     * returns null and caches nothing, so the next call tries again.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        PapyrusMediaRelayServer relayServer = mMediaRelayServers.get(basePath);
        if (relayServer == null) {
            relayServer = new PapyrusMediaRelayServer(basePath, null);
            if (relayServer.start()) {
                mMediaRelayServers.put(basePath, relayServer);
            }
            else {
                relayServer = null;
            }
        }
        return relayServer;
    }

    /**
     * An empty or missing "navibar-title" falls back to "title"; with no display unit the result
     * is null.
     */
    public String getNavibarTitleForSubView(String subViewName) {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subViewName);
        if (displayUnit != null) {
            String navibarTitle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            if (navibarTitle == null || navibarTitle.length() == 0) {
                navibarTitle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "title");
            }
            return navibarTitle;
        }
        return null;
    }

    /**
     * The first moment from now on that falls on the weekday (an English name or its first three
     * letters, any case) at origin's time of day. An unknown weekday gives null.
     */
    public Date getNextWeekday(String weekday, Calendar origin) {
        Calendar date = (Calendar)origin.clone();
        for (int days = 0; days <= 7; days++) {
            String name = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toLowerCase(Locale.US);
            if (weekday.length() >= 3 && name.startsWith(weekday.toLowerCase(Locale.US)) && date.getTimeInMillis() > System.currentTimeMillis()) {
                return date.getTime();
            }
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    public ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {
        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays == null || times == null) {
            return null;
        }
        ArrayList<NotificationDate> notificationDates = new ArrayList<>();
        // Every weekday is combined with every time ("HH:mm").
        for (String weekday : weekdays) {
            for (String time : times) {
                String[] parts = time.split(":");
                Calendar origin = Calendar.getInstance();
                origin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
                origin.set(Calendar.MINUTE, (parts.length > 1) ? Integer.parseInt(parts[1].trim()) : 0);
                origin.set(Calendar.SECOND, 0);
                origin.set(Calendar.MILLISECOND, 0);
                Date date = getNextWeekday(weekday.trim(), origin);
                if (date != null) {
                    notificationDates.add(new NotificationDate(date));
                }
            }
        }
        return notificationDates;
    }

    /**
     * The plain value list is tried first, then the array form. A missing or empty result falls
     * back to the "MainApp" catalog's orientations.
     */
    public ArrayList<String> getOrientationsForSubView(String subViewName) {
        StoreCatalog mainCatalog = mMainStore.getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = getDisplayUnitForSubView(subViewName);
        if (displayUnit != null) {
            ArrayList<String> orientations = NSDictionary.getValuesForKey(displayUnit.getDataDict(), "orientations");
            if (orientations == null) {
                orientations = NSDictionary.getArrayForKey(displayUnit.getDataDict(), "orientations");
            }
            if (orientations != null && orientations.size() > 0) {
                return orientations;
            }
        }
        return mainCatalog.getOrientations();
    }

    /**
     * Matching is exact and case-sensitive; null or unknown values give NOORDER.
     */
    public PackageSortRule.PackageSortOrder getPackageSortOrderForValue(String value) {
        if (value != null && value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        else if (value != null && value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        else if (value != null && value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }
        return PackageSortRule.PackageSortOrder.NOORDER;
    }

    public PackageSortRule getPackageSortRuleForChannel(String channelPath, PapyrusActionParams params) {
        PackageSortRule sortRule = new PackageSortRule();
        sortRule.sortType = getPackageSortTypeForValue(params.valueForProperty("sortkey"));
        sortRule.sortOrder = getPackageSortOrderForValue(params.valueForProperty("sortorder"));
        return sortRule;
    }

    /**
     * Null or unknown values give TITLE.
     */
    public PackageSortRule.PackageSortType getPackageSortTypeForValue(String value) {
        if (value != null && value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        else if (value != null && value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }
        return PackageSortRule.PackageSortType.TITLE;
    }

    public PackageStorage getPackageStorage() {
        return mPackageStorage;
    }

    /**
     * Downloads go to "Downloads" in the cache directory as "<identifier>.bxp".
     */
    public String getPathForDownloadArticle(PapyrusArticle article) {
        String cachePath = BaseKit.getPathForCacheDirectory();
        String downloadsPath = NSString.getStringByAppendingPathComponent(cachePath, "Downloads");
        String articlePath = String.format("%s.bxp", article.getIdentifier());
        return NSString.getStringByAppendingPathComponent(downloadsPath, articlePath);
    }

    /**
     * rootPath must be non-null. A null or empty filePath returns the root directory itself rather
     * than a file inside it.
     */
    public String getPathForRootPath(String rootPath, String filePath, StoreCatalog mainCatalog) {
        String path = null;
        if (rootPath.startsWith("catalog")) {
            String catalogIdentifier = null;
            String pathName = null;
            // The '@' part is optional. "catalog.books@data" gives identifier "books" and path
            // name "data", "catalog@data" keeps mainCatalog, and a root without '@' resolves
            // against its catalog's resources.
            Matcher matcher = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            if (matcher != null) {
                if (matcher.group(2) != null) {
                    catalogIdentifier = matcher.group(2);
                }
                if (matcher.group(4) != null) {
                    pathName = matcher.group(4);
                }
            }
            StoreCatalog catalog = mainCatalog;
            if (catalogIdentifier != null && catalogIdentifier.length() > 0) {
                catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            }
            if (pathName != null && pathName.equals("data")) {
                if (filePath != null && filePath.length() > 0) {
                    path = catalog.getDataPathWithName(filePath);
                }
                else {
                    path = catalog.getDataPath();
                }
            }
            else {
                if (filePath != null && filePath.length() > 0) {
                    path = catalog.getResourcePathWithName(filePath);
                }
                else {
                    // With no file name, an embedded catalog answers with its asset path instead
                    // of its resource path.
                    if (catalog.isEmbedded()) {
                        path = catalog.getAssetPath();
                    }
                    else {
                        path = catalog.getResourcePath();
                    }
                }
            }
        }
        else if (rootPath.equals("books")) {
            if (filePath != null && filePath.length() > 0) {
                path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), filePath);
            }
            else {
                path = BaseKit.getPathForBooksDirectory();
            }
        }
        else if (rootPath.equals("library")) {
            if (filePath != null && filePath.length() > 0) {
                path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), filePath);
            }
            else {
                path = BaseKit.getPathForLibraryDirectory();
            }
        }
        else if (rootPath.equals("document")) {
            if (filePath != null && filePath.length() > 0) {
                path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), filePath);
            }
            else {
                path = BaseKit.getPathForDocumentDirectory();
            }
        }
        else if (rootPath.equals("cache")) {
            if (filePath != null && filePath.length() > 0) {
                path = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), filePath);
            }
            else {
                path = BaseKit.getPathForCacheDirectory();
            }
        }
        else {
            if (filePath != null && filePath.length() > 0) {
                path = NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), filePath);
            }
            else {
                path = NSString.safeString(rootPath);
            }
        }
        return path;
    }

    public PlaylistStorage getPlaylistStorage() {
        return mPlaylistStorage;
    }

    /**
     * A missing or unknown "points" identifier falls back to the store's default points.
     */
    public StorePoints getPointsForParams(PapyrusActionParams params) {
        StorePoints points = null;
        String pointsIdentifier = params.valueForProperty("points");
        if (pointsIdentifier != null) {
            points = mMainStore.getPointsForIdentifier(pointsIdentifier);
        }
        if (points == null) {
            points = mMainStore.getDefaultPoints();
        }
        return points;
    }

    /**
     * Splits a comma-separated list, trims each entry and drops empty ones: " a, ,b" gives [a, b].
     * Returns null only when the "points" key is missing.
     */
    public ArrayList<String> getPointsIdentifiersForDisplayUnit(DisplayUnit displayUnit) {
        String pointsListString = NSDictionary.getStringForKey(displayUnit.getDataDict(), "points");
        if (pointsListString != null) {
            ArrayList<String> pointsIdentifiers = new ArrayList<>();
            for (String identifier : NSString.getComponentsSeparatedByString(pointsListString, ",")) {
                identifier = NSString.getStringByTrimmingWhitespaces(identifier);
                if (identifier.length() > 0) {
                    pointsIdentifiers.add(identifier);
                }
            }
            return pointsIdentifiers;
        }
        return null;
    }

    /**
     * Listed identifiers the store does not know are skipped, so the list may be empty. Without a
     * "points" param the result is a one-element list of the default points, or null when there is
     * none.
     */
    public ArrayList<StorePoints> getPointsListForParams(PapyrusActionParams params) {
        ArrayList<StorePoints> pointsList = null;
        ArrayList<String> pointsIdentifiers = params.valuesForProperty("points");
        if (pointsIdentifiers != null) {
            pointsList = new ArrayList<>();
            for (String pointsIdentifier : pointsIdentifiers) {
                StorePoints points = mMainStore.getPointsForIdentifier(pointsIdentifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
        }
        else if (mMainStore.getDefaultPoints() != null) {
            pointsList = NSArray.getArrayWithObjects(new StorePoints[]{mMainStore.getDefaultPoints()});
        }
        return pointsList;
    }

    /**
     * A points type is returned only when the book is a store item whose points product exists and
     * has points available.
     */
    @Override
    public String getPointsTypeForBookViewController(PapyrusBookViewController bookViewController) {
        StoreItem item = mMainStore.getItemForIdentifier(bookViewController.getBook().getIdentifier());
        if (item != null) {
            StoreProduct pointsProduct = mMainStore.getProductForPointsContainsItem(item);
            if (pointsProduct != null && mMainStore.isPointsAvailableForProduct(pointsProduct)) {
                return pointsProduct.getPointsType();
            }
        }
        return null;
    }

    /**
     * Precedence is topmost popup, then the current sub-view, then mMainController; None is
     * returned when all are null.
     */
    @Override
    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        SubViewController topicViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupViewController = getTopmostPopupController();
            if (popupViewController != null) {
                topicViewController = popupViewController;
            }
        }
        if (topicViewController == null) {
            topicViewController = mMainController;
        }
        if (topicViewController != null) {
            return topicViewController.getPreferredAudioSessionType();
        }
        return BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * Same precedence as the audio session type, falling back to Default.
     */
    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        SubViewController topicViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupViewController = getTopmostPopupController();
            if (popupViewController != null) {
                topicViewController = popupViewController;
            }
        }
        if (topicViewController == null) {
            topicViewController = mMainController;
        }
        if (topicViewController != null) {
            return topicViewController.getPreferredStatusBarStyle();
        }
        return UIApplication.UIStatusBarStyle.Default;
    }

    /**
     * These casts suit only callers that know what is presented. Another controller type throws
     * ClassCastException, and null passes through as null.
     */
    public AppViewBaseController getPresentedAppViewController() {
        return (AppViewBaseController)getPresentedViewController();
    }

    public PapyrusArticleViewController getPresentedArticleViewController() {
        return (PapyrusArticleViewController)getPresentedViewController();
    }

    public PapyrusBookViewController getPresentedBookViewController() {
        return (PapyrusBookViewController)getPresentedViewController();
    }

    /**
     * "pricing-product" takes precedence over "product". The points list and the display unit's
     * data are attached to the returned pricing product.
     */
    public PricingProduct getPricingProductForParams(PapyrusActionParams params) {
        String pricingProductIdentifier = params.valueForProperty("pricing-product");
        if (pricingProductIdentifier == null) {
            pricingProductIdentifier = params.valueForProperty("product");
        }
        if (pricingProductIdentifier != null) {
            PricingProduct pricingProduct = mMainStore.getPricingProductForQualifiedIdentifier(pricingProductIdentifier);
            ArrayList<StorePoints> pointsList = getPointsListForParams(params);
            DisplayUnit displayUnit = getDisplayUnitForParams(params);
            if (pricingProduct != null) {
                pricingProduct.setPointsList(pointsList);
            }
            if (pricingProduct != null && displayUnit != null) {
                pricingProduct.setAdditional(displayUnit.getDataDict());
            }
            return pricingProduct;
        }
        return null;
    }

    /**
     * Returns the later of the local and cloud purchase dates, and the local one on a tie. With no
     * local purchase it returns the cloud date, and with neither record it returns null.
     */
    public Date getPurchaseDateForItem(StoreItem item, StoreProduct mainProduct) {
        PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(mainProduct);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        if (purchaseInfo != null) {
            if (cloudItem != null && cloudItem.getPurchaseDate() != null && cloudItem.getPurchaseDate().after(purchaseInfo.getPurchaseDate())) {
                return cloudItem.getPurchaseDate();
            }
            else {
                return purchaseInfo.getPurchaseDate();
            }
        }
        else if (cloudItem != null) {
            return cloudItem.getPurchaseDate();
        }
        return null;
    }

    /**
     * While a cloud item exists and is not expired, the local product is kept only if it was
     * bought without points and either has no expiry or expires after the cloud item. Otherwise
     * the cloud item's product is returned. For example, local expiring in 10 days and cloud in 20
     * days picks the cloud product. A cloud item with a null expiry also picks the cloud product.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        StoreProduct product = mMainStore.getPurchasedProductContainsItem(item);
        CloudItem cloudItem = mMainCloud.getItemForIdentifier(item.getIdentifier());
        if (cloudItem != null && !cloudItem.isExpired()) {
            if (product != null) {
                PurchaseInfo purchaseInfo = mMainStore.getPurchaseInfoForProduct(product);
                if (!purchaseInfo.usesPoints()) {
                    if (purchaseInfo.getExpiredDate() == null) {
                        return product;
                    }
                    if (cloudItem.getExpiredDate() != null && cloudItem.getExpiredDate().before(purchaseInfo.getExpiredDate())) {
                        return product;
                    }
                }
            }
            return mMainStore.getProductForIdentifier(cloudItem.getProduct());
        }
        return product;
    }

    public ReadingHistory getReadingHistory() {
        return mReadingHistory;
    }

    public ReadingNoteList getReadingNotes() {
        return mReadingNotes;
    }

    public ReadingSeries getReadingSeries() {
        return mReadingSeries;
    }

    public RecentBookList getRecentBooks() {
        return mRecentBooks;
    }

    /**
     * An empty identifier is treated like a missing one.
     */
    public StoreProduct getRewardProductForParams(PapyrusActionParams params) {
        String rewardProductIdentifier = params.valueForProperty("reward-product");
        if (rewardProductIdentifier != null && rewardProductIdentifier.length() > 0) {
            return mMainStore.getProductForIdentifier(rewardProductIdentifier);
        }
        return null;
    }

    public RightsManager getRightsManager() {
        return mRightsManager;
    }

    /**
     * While the presented controller is being dismissed, its own root view is used. A presented
     * BKViewController is asked for its root view, so nested presentations resolve to the
     * innermost one.
     */
    @Override
    public UIView getRootView() {
        UIViewController presentedViewController = getPresentedViewController();
        if (presentedViewController == null || presentedViewController.isBeingDismissed()) {
            return super.getRootView();
        }
        if (presentedViewController instanceof BKViewController) {
            BKViewController presentedBaseViewController = (BKViewController)presentedViewController;
            return presentedBaseViewController.getRootView();
        }
        return presentedViewController.getView();
    }

    public BKScriptRuntime getScriptRuntime() {
        return mScriptRuntime;
    }

    /**
     * A missing or empty "statusbar-style" gives Default.
     */
    public UIApplication.UIStatusBarStyle getStatusBarStyleForSubView(String subViewName) {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subViewName);
        if (displayUnit != null) {
            String statusBarStyle = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-style", "");
            if (statusBarStyle.length() > 0) {
                return PapyrusObject.statusBarStyleForValue(statusBarStyle);
            }
        }
        return UIApplication.UIStatusBarStyle.Default;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

	public ArrayList<PapyrusTabBarItem> getTabBarItems()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		ArrayList<DisplayUnit> displayUnits = catalog.getDisplayUnitsForAllSubViews();
		String language = Locale.getDefault().getLanguage().toLowerCase();
		ArrayList<PapyrusTabBarItem> tabBarItems = new ArrayList<>();
		for (DisplayUnit displayUnit : NSArray.safeArray(displayUnits)) {
			if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "is-tabbar-item")) {
				PapyrusTabBarItem tabBarItem = new PapyrusTabBarItem();
				tabBarItem.setIdentifier(displayUnit.getIdentifier());
				tabBarItem.setTitle(NSDictionary.getLocalizedStringForKey(displayUnit.getDataDict(), "title", language));
				tabBarItem.setImage(NSDictionary.getStringForKey(displayUnit.getDataDict(), "icon"));
				tabBarItem.setSelectedImage(NSDictionary.getStringForKey(displayUnit.getDataDict(), "selected-icon"));
				tabBarItems.add(tabBarItem);
			}
		}

		// Returns null rather than an empty list when no display unit is flagged "is-tabbar-item",
		// so callers must check for null.
		return (tabBarItems.size() > 0) ? tabBarItems : null;
	}

	public String getTargetForDefaultSubView()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		String target = NSDictionary.getStringForKey(catalog.getDataDict(), "default-subview-target");
		// An empty target counts as unset.
		return ((target != null) && (target.length() > 0)) ? target : null;
	}

	public SubViewController getSubViewControllerForCatalog(StoreCatalog catalog, boolean popupMode)
	{
		SubViewController subViewController = null;

		// Each call creates a new controller and never caches it, unlike the sub-view lookup
		// below.
		Class clazz = getClassForCatalog(catalog);
		if (clazz != null) {
			subViewController = createSubViewController(clazz);
			if (subViewController instanceof StoreViewBaseController) {
				((StoreViewBaseController)subViewController).setCatalog(catalog);
			}
			subViewController.setPopupMode(popupMode);
			mJobQueue.addJobHandler(subViewController);
		}

		return subViewController;
	}

	public SubViewController getSubViewControllerForSubView(String subView)
	{
		// A popup showing the same sub-view hides the cached non-popup controller.
		for (SubViewController subViewController: mPopupControllers) {
			if (subViewController.getSubView().equals(subView)) {
				return subViewController;
			}
		}
		return mSubViewControllers.get(subView);
	}

	public SubViewController getSubViewControllerForSubView(String subView, boolean popupMode)
	{
		SubViewController subViewController = null;
		// Popup controllers are always new instances, so one sub-view can be open as a popup more
		// than once. Non-popup controllers are created once and then reused from the cache.
		if (!popupMode) {
			subViewController = mSubViewControllers.get(subView);
		}
		if (subViewController == null) {
			Class clazz = getClassForSubView(subView);
			if (clazz != null) {
				subViewController = createSubViewController(clazz);
				subViewController.setSubView(subView);
				subViewController.setPopupMode(popupMode);
				mJobQueue.addJobHandler(subViewController);
				if (!popupMode) {
					mSubViewControllers.put(subView, subViewController);
				}
			}
		}
		return subViewController;
	}

	public SubViewController getTopmostSubViewController()
	{
		SubViewController subViewController = getCurrentSubViewController();

		// If every popup is minimized, this falls back to the current sub-view.
		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				subViewController = popupSubViewController;
			}
		}

		return subViewController;
	}

	public SubViewController getTopmostPopupController()
	{
		// Walks from the newest popup down, skipping minimized ones. Returns null when none is
		// visible.
		for (int i = mPopupControllers.size(); i > 0; i--) {
			SubViewController subViewController = mPopupControllers.get(i - 1);
			if (!subViewController.isViewMinimized()) {
				return subViewController;
			}
		}
		return null;
	}

	public SharedPreferences getUserDefaults()
	{
		return mUserDefaults;
	}

	public UserSettings getUserSettings()
	{
		return mUserSettings;
	}

	public BKWebProcessPool getWebProcessPool()
	{
		return mWebProcessPool;
	}

	public HashMap<String, SubViewController> getSubViewControllers()
	{
		return mSubViewControllers;
	}

	public String getSubViewForType(String type)
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		String subView = catalog.getSubViewForType(type);
		return ((subView != null) && (subView.length() > 0)) ? subView : null;
	}

	/**
	 * The params' "subview"; "__CURRENT__" names the subview of the controller that fired the
	 * action, as it does for the store views.
	 */
	public String getSubViewForParams(PapyrusActionParams params, SubViewController controller)
	{
		String subView = params.valueForProperty("subview");
		return "__CURRENT__".equals(subView) ? controller.getSubView() : subView;
	}

	public String getSubViewForDisplayUnit(DisplayUnit displayUnit)
	{
		String subView = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview");
		if (subView == null) {
			// Falls back first to the newest popup (even a minimized one), then to the current
			// sub-view. The result can still be null.
			SubViewController subViewController = (SubViewController)NSArray.getLastObject(mPopupControllers);
			if (subViewController != null) {
				subView = subViewController.getSubView();
			}
		}
		if (subView == null) {
			subView = mCurrentSubView;
		}
		return subView;
	}

	public String getSubcatalogForSubView(String subView)
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(subView);
		if (displayUnit != null) {
			String subcatalog = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
			if (subcatalog.length() > 0) {
				return subcatalog;
			}
		}
		return null;
	}

	public SubViewController.SubViewOrientation getSubViewOrientation()
	{
		SubViewController.SubViewOrientation orientation = mSubViewOrientation;
		// Unknown is resolved from the live interface orientation on every call and is never
		// stored.
		if (orientation == SubViewController.SubViewOrientation.Unknown) {
			orientation = SubViewController.SubViewOrientation.Portrait;
			if (UIApplication.UIInterfaceOrientation.isLandscape(getInterfaceOrientation())) {
				orientation = SubViewController.SubViewOrientation.Landscape;
			}
		}

		return orientation;
	}

	public WishList getWishList()
	{
		return mWishList;
	}

	public WorkManager getWorkManager()
	{
		return mWorkManager;
	}

	public boolean ignoresAddingItems()
	{
		String storeIdentifier = "MainApp";
		StoreCatalog catalog = mMainStore.getCatalogForIdentifier(storeIdentifier);
		return NSDictionary.getBoolForKey(catalog.getDataDict(), "ignores-adding-items");
	}

	public boolean ignoresAddingItemsForProduct(StoreProduct product, String usage)
	{
		if (product != null) {
			// Because of short-circuit evaluation, usage is read only for instant-preview products
			// and may be null otherwise. Instant preview skips adding only for the "preview"
			// usage, while an instant item always skips.
			boolean instantPreview = product.instantPreview() && usage.equals("preview");
			if (instantPreview) {
				return true;
			}
			boolean instantItem = product.instantItem();
			if (instantItem) {
				return true;
			}
		}
		return false;
	}

	public void guideToSatisfyPreconditionsForProduct(StoreProduct product, PapyrusActionParams actionParams)
	{
		// Precedence: a precondition action runs first, then a precondition script (no action
		// here), and only otherwise a message alert with a localized default.
		String precondition_action = actionParams.valueForProperty("precondition-action");
		if (precondition_action != null) {
			HashMap<String, Object> precondition_params = actionParams.paramsForProperty("precondition-params");
			PapyrusActionParams params = new PapyrusDataActionParams(precondition_params);
			performActionWithParams(precondition_action, params, null, null);
		} else if (actionParams.valueForProperty("precondition-script") != null) {
			// Nothing is done when a precondition script is given
		} else {
			String message = actionParams.valueForProperty("precondition-message");
			if (message == null) {
				message = BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다.");
			}
			alertMessage(message);
		}
	}

	public StoreToken getTokenForParams(PapyrusActionParams params)
	{
		StoreToken storeToken = null;

		String tokenValue = params.valueForProperty("token");
		if (tokenValue != null) {
			storeToken = new StoreToken(tokenValue, "action", null);
		}

		return storeToken;
	}

	public SubViewThrobberView getThrobberView()
	{
		return mThrobberView;
	}

	public HashMap<String, Object> getWorkInfoForParams(PapyrusActionParams params, String subView)
	{
		HashMap<String, Object> workInfo = new HashMap<>();

		DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
		String controlSubView = params.valueForProperty("control-subview");
		// An explicit "control-subview" param overrides the display unit's value. The key is left
		// out when neither is set.
		if ((controlSubView == null) && (displayUnit != null)) {
			controlSubView = NSDictionary.getStringForKey(displayUnit.getDataDict(), "control-subview");
		}
		if (controlSubView != null) {
			workInfo.put("control-subview", controlSubView);
		}

		return workInfo;
	}

	public boolean hasEnoughStorage()
	{
		boolean hasEnoughStorage = true;

		int maximumStorageSize = mUserSettings.getMaximumStorageSize();
		// A limit of zero or less means unlimited.
		if (maximumStorageSize > 0) {
			// Bytes are converted to whole megabytes by truncating integer division. For example,
			// 157286400 bytes is 150 MB, which fails a limit of 100. Anything up to just under 101
			// MB still counts as 100 and passes.
			long storageSize = mBooksStorage.getStorageSize() / (1024 * 1024);
			if (maximumStorageSize < storageSize) {
				hasEnoughStorage = false;
			}
		}

		return hasEnoughStorage;
	}

	public boolean hasScriptWhenControlForAction(String action)
	{
		boolean hasScriptWhenControl = false;

		// Assumes the main controller is set and its catalog view is a MainAppCatalogView;
		// otherwise the cast throws.
		hasScriptWhenControl = ((MainAppCatalogView)(mMainController.getCatalogView())).hasScriptWhenControlForAction(action);

		return hasScriptWhenControl;
	}

	public void importBookForItemWithZippedFile(final String filePath, final RunBlock handler)
	{
		String info_processing = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
		// The freeze covers the background work, and each result branch unfreezes on the main
		// thread.
		freezeWithMessage(info_processing);

		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				Runnable runnable;

				final PapyrusBook importingBook = PapyrusBook.getBookWithZippedFile(filePath);
				if (importingBook.getVersion() == null) {
					runnable = new Runnable() {
						@Override
						public void run() {
							String msg_data_001 = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
							alertMessage(msg_data_001);
							unfreeze();
						}
					};
				} else {
					MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();

					MyBooksItem item = mBooksStorage.getItemForIdentifier(importingBook.getIdentifier());
					item.setType("private");
					item.setTitle(importingBook.getTitle());
					item.setAuthor(importingBook.getAuthor());
					item.setPublisher(importingBook.getPublisher());
					item.setExpiredDate(null);
					item.synchronize();

					// Prevents a duplicate bookcase entry when a book with the same identifier is
					// imported again. The bookcase is only synchronized when it changes.
					if (!mBookcaseStorage.containsItemInBookcase(item, bookcase)) {
						mBookcaseStorage.addItemToBookcase(item, bookcase);
						mBookcaseStorage.synchronize();
					}

					runnable = new Runnable() {
						@Override
						public void run() {
							reloadMyBooksView();
							unfreeze();

							String msg_data_007 = BKResources.getLocalizedString(R.string.msg_data_007, "가져오기가 완료되었습니다.");
							showMessage(msg_data_007);

							handler.run(null);
						}
					};
				}
				// Alerts, view reloads and unfreezing must run on the main thread, not on this
				// background thread.
				BaseKit.performBlockOnMainThread(runnable);
			}
		});
	}

	public boolean hasExpiryItems(ArrayList<MyBooksItem> items)
	{
		for (MyBooksItem item: items) {
			if (item.getExpiredDate() != null) {
				return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// PapyrusBookViewController.Delegate

	@Override
	public long getTotalPointsForBookViewController(PapyrusBookViewController controller)
	{
		// Yields 0 when the book is not in the store, has no points product, or points are
		// unavailable for it.
		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			StoreProduct pointsProduct = mMainStore.getProductForPointsContainsItem(storeItem);
			if ((pointsProduct != null) && mMainStore.isPointsAvailableForProduct(pointsProduct)) {
				return mMainStore.getAmountOfPointsForProduct(pointsProduct);
			}
		}
		return 0L;
	}

	@Override
	public boolean hasNextItemForBookViewController(PapyrusBookViewController controller)
	{
		// The reading series is checked before the store item's own series.
		if (mReadingSeries.hasNextTrack()) {
			return true;
		}

		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			storeItem.getSeries();
			if (storeItem.getNextItem() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasPrevItemForBookViewController(PapyrusBookViewController controller)
	{
		if (mReadingSeries.hasPrevTrack()) {
			return true;
		}

		StoreItem storeItem = mMainStore.getItemForIdentifier(controller.getBook().getIdentifier());
		if (storeItem != null) {
			storeItem.getSeries();
			if (storeItem.getPrevItem() != null) {
				return true;
			}
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder

	@Override
	public boolean handleBackPressed(boolean backKeyPressed)
	{
		// While frozen, back never reaches the UI underneath. In progress mode it cancels the
		// download; otherwise the task is sent to the background.
		if (mIsFreezing) {
			if ((mThrobberView == null) || !mThrobberView.getProgressMode()) {
				moveTaskToBack(true);
			} else {
				// Cancel current downloading
				cancelCurrentDownloading();
			}
			return true;
		}

		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleBackPressed(backKeyPressed)) {
				return true;
			}
		}

		if (mPopupView != null) {
			// The popup view gets the first chance at back, and is dismissed only if it does not
			// consume the event. Either way the event stops here.
			if (!mPopupView.handleBackPressed(backKeyPressed)) {
				// Dismiss popup view
				dismissPopupView();
			}
			return true;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				// Likewise, a popup controller that ignores back is dismissed.
				if (!popupSubViewController.handleBackPressed(backKeyPressed)) {
					// Dismiss popup sub-view
					dismissPopupViewController();
				}
				return true;
			}
		}

		if (mSidebarController != null) {
			// Dismiss sidebar view
			dismissSidebarView();
			return true;
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleBackPressed(backKeyPressed)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleBackPressed(backKeyPressed)) {
				return true;
			}
		}

		// Back always ends here as consumed, so it never falls through to default handling. A
		// controller with an identifier dismisses itself; otherwise the task moves to the
		// background.
		if (mIdentifier != null) {
			dismissViewController(true);
			return true;
		} else {
			moveTaskToBack(true);
			return true;
		}
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder
	// Basic implementation

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (mPopupView != null) {
			if (mPopupView.handleKeyDown(keyCode, event)) {
				return true;
			}
			// An open popup view takes the key exclusively, and an unhandled key is not passed to
			// views beneath it.
			return false;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				if (popupSubViewController.handleKeyDown(keyCode, event)) {
					return true;
				}
				// A visible popup controller also blocks keys from reaching the current sub-view
				// and the main controller.
				return false;
			}
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKResponder
	// Basic implementation

	@Override
	public boolean handleKeyUp(int keyCode, KeyEvent event)
	{
		for (SubViewController subViewController: mOwnersForKeyEvent) {
			if (subViewController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		if (mPopupView != null) {
			if (mPopupView.handleKeyUp(keyCode, event)) {
				return true;
			}
			// Same exclusivity as key-down, so down and up events reach the same receiver.
			return false;
		}

		if (mPopupControllers.size() > 0) {
			SubViewController popupSubViewController = getTopmostPopupController();
			if (popupSubViewController != null) {
				if (popupSubViewController.handleKeyUp(keyCode, event)) {
					return true;
				}
				return false;
			}
		}

		SubViewController subViewController = getCurrentSubViewController();
		if (subViewController != null) {
			if (subViewController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		MainAppViewBaseController mainController = mMainController;
		if (mainController != null) {
			if (mainController.handleKeyUp(keyCode, event)) {
				return true;
			}
		}

		return false;
	}

	//---------------------------------------------------------------------------------------------
	// BKJobHandler
	//---------------------------------------------------------------------------------------------

	@Override
	public boolean handleJob(final BKJob job)
	{
		if (job.getName().equals("MainView:SwitchToSubView")) {
			String subView = (String)job.getContext();
			if (subView != null) {
				setSubView(subView);
			}
			// Finish the job after a short delay (0.3 sec).
			BaseKit.performBlockAfterDelay(300L, new Runnable() {
				@Override
				public void run() {
					job.finish();
				}
			});
			return true;
		}
		return super.handleJob(job);
	}

	//---------------------------------------------------------------------------------------------
	// Opening tags and URLs

	public boolean handleOpenTag(Tag tag)
	{
		// NFC tags are never handled here.
		return false;
	}

	public boolean handleOpenURL(final Uri url)
	{
		// Only URLs with a host are handled; the rest return false.
		if (url.getHost() != null) {
			RunBlock runBlock = new RunBlock() {
				@Override
				public void run(Object object) {
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					// Query params go in first, so the "host" and "path" entries overwrite any
					// query params with those names.
					dataDict.putAll(NSURL.parseParams(NSURL.getQuery(url)));
					dataDict.put("host", url.getHost());
					if (url.getPath() != null) {
						dataDict.put("path", url.getPath());
					}
					performScriptWhenLinkForDataDict(dataDict);
				}
			};
			// Before initialization the URL is queued, but it still reports as handled.
			if (! mInitializeDone) {
				mInitialHandlers.add(runBlock);
			} else {
				runBlock.run(null);
			}
			return true;
		}
		return false;
	}

    public void importFileWithParams(PapyrusActionParams params, String filePath)
    {
        // A missing format is treated as "bxp". Any value other than "bxp" or "jam" imports
        // nothing and runs no follow-ups.
        String format = params.valueForProperty("format", "bxp");
        if (format.equals("bxp")) {
            importBookForItemWithZippedFile(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    // mActionDispatcher is read when the import finishes, not when it was
                    // requested. Each follow-up action is scheduled before it is performed with a
                    // null result, and the script follow-up runs after the action one.
                    scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }
        else if (format.equals("jam")) {
            importPackageWithZippedFile(filePath, new RunBlock() {
                @Override
                public void run(Object result) {
                    scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                    performActionWhenDoneWithResult(null, mActionDispatcher);
                    scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
                    performScriptWhenDoneWithResult(null, mActionDispatcher);
                }
            });
        }
    }

    public void importPackageWithZippedFile(final String filePath, final RunBlock handler)
    {
        final String freeze_processing = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(freeze_processing);
        // The unzip and install steps run off the main thread. All UI work, including unfreeze, is
        // posted back to the main thread at the end.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final PapyrusPackage pkg = mPackageStorage.getPackageWithZippedFile(filePath);
                Runnable runnable;
                // On an unreadable archive the screen is still unfrozen, but handler is never
                // called.
                if (pkg == null) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            String alert_wrong_file = BKResources.getLocalizedString(R.string.msg_data_001, "잘못된 파일입니다.");
                            alertMessage(alert_wrong_file);
                            unfreeze();
                        }
                    };
                }
                else {
                    mPackageStorage.installPackage(pkg, true);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            reloadPackagesView();
                            unfreeze();
                            String alert_finish = BKResources.getLocalizedString(R.string.msg_data_007, "가져오기가 완료되었습니다.");
                            showMessage(alert_finish);
                            // The handler runs last, after the packages view has been reloaded and
                            // the screen unfrozen.
                            handler.run(null);
                        }
                    };
                }
                BaseKit.performBlockOnMainThread(runnable);
            }
        });
    }

    public void informPrivacyNotice()
    {
        if (mMainStore.shouldInformPrivacyNotice()) {
            presentPrivacyView();
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Called before any shared instance is fetched. The method is empty here.
        initBaseBundle();
        mMainStore = MainStore.getMainStore();
        mMainCloud = MainCloud.getMainCloud();
        mMainTracker = MainTracker.getMainTracker();
        mMainAnalytics = MainAnalytics.getMainAnalytics();
        mArticleStore = ArticleStore.getMainStore();
        mPackageStorage = PackageStorage.getMainStorage();
        mBooksStorage = MyBooksStorage.getMainStorage();
        mFileStorage = StoreFileStorage.getMainStorage();
        mBookcaseStorage = BookcaseStorage.getMainStorage();
        mWorkManager = WorkManager.getWorkManager();
        mRightsManager = RightsManager.getMainManager();
        mRecentBooks = RecentBookList.getMainList();
        mReadingNotes = ReadingNoteList.getMainList();
        mReadingHistory = ReadingHistory.getMainHistory();
        mPlaylistStorage = PlaylistStorage.getMainStorage();
        mWishList = WishList.getMainList();
        mScriptRuntime = BKScriptRuntime.getScriptRuntime();
        mWebProcessPool = BKWebProcessPool.getProcessPool();
        mAppSettings = AppSettings.getMainSettings();
        mUserSettings = UserSettings.getMainSettings();
        // Unlike the shared instances above, each controller gets its own ReadingSeries.
        mReadingSeries = new ReadingSeries();
        mUserDefaults = NSUserDefaults.getStandardUserDefaults();

        mJobQueue = new BKJobQueue();
        mSubViewControllers = new HashMap<>();
        mPopupControllers = new ArrayList<>();
        mLastSubscriptionList = new HashMap<>();
        mMembershipProducts = new ArrayList<>();
        mLastItemList = new ArrayList<>();
        mDataBindings = new HashMap<String,ArrayList<StoreBaseView>>();
        mRemoteCommands = new HashMap<String,Object>();
        mMediaRelayServers = new HashMap<>();
        mActionDispatchers = new HashMap<>();
        mOwnersForKeyEvent = new ArrayList<SubViewController>();
        mSuggestHelper = new UserSuggestHelper();
        mSuggestHelper.setDelegate(this);
        mInitialHandlers = new ArrayList<>();
        mInitializeDone = false;
        mVpnServices = new ArrayList<>();

        // Runs last, after every field above has been assigned.
        if (BaseKit.isTestModeEnabled()) {
            resetDataForTestMode();
        }
    }

    public void initBaseBundle()
    {
    }

    public void initMainApp()
    {
        Class cls = getClassForName("mainview", "MainAppViewController");
        MainAppViewBaseController mainctlr = (MainAppViewBaseController)createSubViewController(cls);
        UIView.setFrame(mainctlr.getView(), UIView.getBounds(getView()));
        // flexible width and height
        UIView.setAutoresizingMask(mainctlr.getView(), UIView.UIViewAutoresizingFlexibleSize);
        mainctlr.setOrientation(SubViewController.SubViewOrientation.Unknown);
        getView().addView(mainctlr.getView());
        // "__MAIN__" is the sub view name for the root app controller.
        mainctlr.setSubView("__MAIN__");
        mainctlr.setPopupMode(false);

        // The main app controller is added as a job handler on this controller's queue.
        mJobQueue.addJobHandler(mainctlr);

        // A throbber view is optional, so its delegate is set only if one already exists.
        if (mThrobberView != null) {
            mThrobberView.setDelegate(mainctlr);
        }

        // didLoadMainApp fires through the main controller's loading handler.
        mainctlr.setLoadingHandler(new RunBlock() {
            @Override
            public void run(Object result) {
                didLoadMainApp();
            }
        });

        mMainController = mainctlr;

        configureOrientation();
    }

    public boolean isAppViewControllerPresented()
    {
        return getPresentedViewController() instanceof AppViewBaseController ? true : false;
    }

    public boolean isArticleViewControllerPresented()
    {
        return getPresentedViewController() instanceof PapyrusArticleViewController ? true : false;
    }

    @Override
    public boolean isBlindModeForBookViewController(PapyrusBookViewController pbook)
    {
        return mMainStore.isBlindMode() ? true : false;
    }

    public boolean isBookViewControllerPresented()
    {
        return getPresentedViewController() instanceof PapyrusBookViewController ? true : false;
    }

    public boolean isCloudEnabled()
    {
        // Reads the "cloud-enabled" flag from the "MainApp" catalog and defaults to false when the
        // key is absent.
        return NSDictionary.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(), "cloud-enabled", false);
    }

    @Override
    public boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper helper)
    {
        return isCloudEnabled();
    }

    public boolean isContentsViewPresented()
    {
        return mPopupView instanceof PapyrusContentsView ? true : false;
    }

    /**
     * A missing display unit or an empty "idle-timer-disabled" value gives false. Only a non-empty
     * value is parsed.
     */
    public boolean isIdleTimerDisabledForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "idle-timer-disabled", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    /**
     * A presented controller's orientation takes precedence over this controller's own.
     */
    public boolean isLandscape()
    {
        UIApplication.UIInterfaceOrientation orientation;
        if (getPresentedViewController() != null)
            orientation = getPresentedViewController().getInterfaceOrientation();
        else
            orientation = getInterfaceOrientation();
        return UIApplication.UIInterfaceOrientation.isLandscape(orientation);
    }

    @Override
    public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper)
    {
        return mMainCloud.isLoggedIn();
    }

    public boolean isMarksViewPresented()
    {
        return mPopupView instanceof PapyrusMarksView ? true : false;
    }

    /**
     * Reports whether the subscriptions differ from the last recorded set, either by product IDs
     * or by expiry dates. For example, last {A: d1, B: d2} and new {A: d1} leaves B unmatched and
     * returns true. New {A: d1, C: d3} returns true as soon as C is seen. Two empty maps return
     * false.
     */
    public boolean isMembershipsChanged(HashMap<String,SubscriptionInfo> subList)
    {
        // Works on a copy so that removing matched entries never alters mLastSubscriptionList
        // itself.
        HashMap<String,SubscriptionInfo> temp = new HashMap<>(mLastSubscriptionList);
        for (String prod_id : subList.keySet()) {
            SubscriptionInfo subInfo = temp.get(prod_id);
            Date expiredDate = subList.get(prod_id).getExpiredDate();
            // An entry matches only if the product was already known and its expiry date is the
            // same. A new product or a changed date returns true at once.
            if (subInfo != null && subInfo.isEqualToExpiredDate(expiredDate)) {
                temp.remove(prod_id);
            }
            else {
                return true;
            }
        }
        // Anything left here was in the last list but is absent now, meaning a membership was
        // dropped.
        if (temp.size() > 0)
            return true;
        return false;
    }

    public boolean isPopupControllerForSubViewPresented(String subView)
    {
        SubViewController pctlr = getTopmostPopupController();
        // Only the topmost popup is compared, so a matching popup lower in the stack gives false.
        if (pctlr != null && subView.equals(pctlr.getSubView())) {
            return true;
        }
        return false;
    }

    /**
     * The local store is checked first, then the cloud. Ownership in either one counts as
     * purchased.
     */
    public boolean isProductPurchased(StoreProduct prod)
    {
        if (mMainStore.isProductPurchased(prod)) {
            return true;
        }
        if (mMainCloud.hasProduct(prod)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the sub view is locked to one orientation and both the new configuration and
     * the physical device have turned to the other one. With Unknown orientation this always
     * returns false.
     */
    public boolean isRotatingOrientationForConfiguration(Configuration configuration)
    {
        UIApplication.UIInterfaceOrientation orientation = UIDevice.getCurrentDevice().getDeviceOrientation();
        // The available orientations are a bitmask indexed by enum ordinal. For example, ordinal 3
        // tests bit 1<<3 = 8. A device orientation outside the mask never counts as rotating.
        if ((getAvailableInterfaceOrientations() & (1<<orientation.ordinal())) != 0) {
            if (mSubViewOrientation == SubViewController.SubViewOrientation.Portrait) {
                if (ConfigurationUtils.isLandscape(configuration) && UIApplication.UIInterfaceOrientation.isLandscape(orientation))
                    return true;
            } else if (mSubViewOrientation == SubViewController.SubViewOrientation.Landscape) {
                if (ConfigurationUtils.isPortrait(configuration) && UIApplication.UIInterfaceOrientation.isPortrait(orientation))
                    return true;
            }
        }
        return false;
    }

    /**
     * Same rule as the idle-timer check, using "screen-capture-disabled".
     */
    public boolean isScreenCaptureDisabledForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "screen-capture-disabled", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    /**
     * Same rule, using "statusbar-hidden".
     */
    public boolean isStatusBarHiddenForSubView(String subView)
    {
        DisplayUnit displayUnit = getDisplayUnitForSubView(subView);
        if (displayUnit != null) {
            String value = NSDictionary.getStringForKey(displayUnit.getDataDict(), "statusbar-hidden", "");
            if (value.length() > 0) {
                return PapyrusObject.boolForValue(value);
            }
        }
        return false;
    }

    public void keyboardWillHide(NSNotification notification)
    {
        SubViewController ctlr = getTopmostSubViewController();
        if (ctlr == null)
            ctlr = mMainController;
        if (ctlr != null)
            ctlr.keyboardWillHide();
    }

    public void keyboardWillShow(NSNotification notification)
    {
        Rect rcKeyboard = (Rect)notification.getUserInfo().get(UIWindow.UIKeyboardFrameEndUserInfoKey);
        // Falls back to the main app controller when no sub view controller is on top.
        SubViewController ctlr = getTopmostSubViewController();
        if (ctlr == null)
            ctlr = mMainController;
        // The height is cached even when no controller is there to receive it.
        float kb_height = mKeyboardHeight = rcKeyboard.height;
        if (ctlr != null)
            ctlr.keyboardWillShowForHeight(kb_height);
    }

    public void loadAdForIdentifier(String ad_id, final HashMap<String,Object> dataDict, final boolean freezes)
    {
        // Without a network the request is dropped. The user is told only when the call would have
        // frozen the screen.
        if (!BKNetwork.isNetworkReachable()) {
            if (freezes) {
                String alert_network = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                alertMessage(alert_network);
            }
            return;
        }

        queryAdForIdentifier(ad_id, false, new RunBlock() {
            @Override
            public void run(Object result) {
                final StoreAd ad = (StoreAd)result;
                if (dataDict != null)
                    ad.prependDataDict(dataDict);
                if (freezes) {
                    String freeze_requesting = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
                    freezeWithMessage(freeze_requesting);
                }
                // The vendor load runs in a separate block after a short delay rather than inside
                // this callback. The freeze above and the mDeferredAd assignment below both happen
                // in this callback.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        AdsStore.getMainStore().loadAdForVendor(ad.getVendor(), ad.getDataDict(), ad.hasReward());
                    }
                });
                // Only a freezing request keeps the ad. A non-freezing load leaves any earlier
                // deferred ad in place.
                if (freezes)
                    mDeferredAd = ad;
            }
        });
    }

    @Override
    public void marksViewDidDeleteMark(PapyrusMarksView mview, PapyrusMark mark)
    {
    }

    @Override
    public void marksViewDidRequestToClose(PapyrusMarksView mview)
    {
        dismissMarksView();
    }

    @Override
    public void marksViewDidSelectItemOfLocation(PapyrusMarksView mview, long location)
    {
        // The book comes from the marks view, so it is opened before that view is dismissed.
        presentBookViewControllerForEpisode(mview.getBook(), null, location, true);
        dismissMarksView();
    }

    @Override
    public void marksViewDidSwitchToMode(PapyrusMarksView mview, PapyrusMarksView.PapyrusMarksViewMode markMode)
    {
    }

    @Override
    public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage)
    {
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error)
    {
        // Compared by identity, so failures for items this controller did not start only refresh
        // the catalog below.
        if (mDownloadingItem == item) {
            String alert_message;
            // 206: the download was cancelled
            if (error != 206) {
                String alert_download_failed = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다."), mDownloadingItem.getTitle());
                // -1001: unstable network connection
                if (error == BaseKit.NetworkError) {
                    alert_message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
                } else {
                    alert_message = alert_download_failed;
                }
                alertMessageWithError(alert_message, error);
            } else {
                alert_message = BKResources.getLocalizedString(R.string.msg_data_005, "다운로드가 취소되었습니다.");
                showMessage(alert_message);
            }
            mSuggestHelper.didFailToDownloadItem(item);
            unfreeze();
            // Checked before mDownloadingItem is cleared two lines down. Pending open state is
            // dropped only when the failed item was the one queued to open.
            if (mItemToOpen == mDownloadingItem) {
                mItemToOpen = null;
                mEpisodeToOpen = null;
                mIgnoreLocationWhenOpen = false;
            }
            // Gives the storage delegate back to whoever held it before this download began.
            mBooksStorage.setDelegate(mLastBooksStorageDelegate);
            mDownloadingItem = null;
        }

        // Runs for every failure, including ones for untracked items.
        updateCatalogView();
    }

    @Override
    public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int error) {
    }

    @Override
    public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    }

    @Override
    public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    }

    @Override
    public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String location, int error) {
    }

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
            public void run(Object result) {
                final StoreAd ad = (StoreAd)result;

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

        reloadReadingsView();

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

    @Override
    public void onNewIntent(Intent intent) {
        // A link or a notification brings the app back from outside, not from the controller it
        // presented: the passcode is asked before the link is handled.
        mViewControllerPresented = false;
        super.onNewIntent(intent);
    }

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

            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                    unfreeze();

                    didLoadCatalog(catalog);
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
     * then handled by the BooksItemHandler chain.
     */
    public void openItemWithParams(PapyrusActionParams params, String identifier, StoreCatalog catalog) {
        final MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
        String episode = params.valueForProperty("episode");
        boolean ignoresRecentLocation = params.boolValueForProperty("ignores-recent-location", false);
        boolean ignoresAdding = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        if (!item.isEmbedded() && (!item.hasValidBook() || item.isManaged())) {
            queryItemForIdentifier(identifier, false, new BooksItemHandler(this, params, catalog, ignoresAdding, item, episode, ignoresRecentLocation));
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

        // Actions for a non-main subview go to the store view; "subview" actions, main ones and
        // those with no subview (none shown and no popup) go to the main view.
        if (subView != null && !subView.equals("__MAIN__") && !action.equals("subview")) {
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

    //------------------------------------------------------------------------------------------------------------
    // Actions
    //------------------------------------------------------------------------------------------------------------

    public void performActionWhenDoneForFile(StoreFile file) {
        // Nothing happens unless the file has an action to run when done.
        if (file.getActionWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("action", file.getActionWhenDone());
            dataDict.put("url", NSURL.getAbsoluteString(file.getURL()));
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());

            if (file.getParamsWhenDone() != null) {
                // Merged after the fixed keys, so params from the file override "action", "url",
                // "filename" and "path" when they share a name.
                dataDict.putAll(file.getParamsWhenDone());
            }

            SubViewController controller = getTopmostSubViewController();
            // A store view on top handles the action itself; any other top controller leaves it to
            // performActionForDataDict here.
            if (controller instanceof StoreViewBaseController) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
                ((StoreViewBaseController)controller).performActionForParams(params, null);
            }
            else {
                performActionForDataDict(dataDict);
            }
        }
    }

    public void performActionWhenDoneWithResult(HashMap<String, Object> dataDict, SubViewController controller) {
        // A null controller falls back to the topmost one; if that is not a store view, the result
        // is dropped.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).performActionWhenDoneWithResult(dataDict);
        }
    }

    public void performActionWithParams(String action, PapyrusActionParams params, StoreCatalog catalog, SubViewController controller) {
        // Recorded before any branch, so it is replaced even when the action name matches nothing
        // below.
        mActionDispatcher = controller;

        // Names are matched exactly and case-sensitively; an unknown action, or a known one
        // missing its required property, does nothing.
        if (action.equals("subview")) {
            String subView = params.valueForProperty("subview");
            if (subView != null) {
                switchSubViewWithParams(params, subView);

                // Cached sub-views are cleared only after the switch, so the switch runs while the
                // cache is still intact.
                if (params.boolValueForProperty("clear-cached-subviews", false)) {
                    clearCachedSubViews();
                }
            }
        }
        else if (action.equals("remove-subview")) {
            String subView = getSubViewForParams(params, controller);
            if (subView != null) {
                removeSubView(subView);
            }
        }
        else if (action.equals("subview-back")) {
            // With no popup open, "subview-back" is ignored rather than going back in the main
            // view.
            if (mPopupControllers.size() > 0) {
                if (params.boolValueForProperty("all-subviews", false)) {
                    dismissAllPopupViewControllers();
                }
                else {
                    dismissPopupViewController();
                }
            }
        }
        else if (action.equals("purchase")) {
            // A single "product" wins over a "products" list when both are given.
            String product = params.valueForProperty("product");
            if (product != null) {
                purchaseProductWithParams(params, product, catalog);
            }
            else {
                ArrayList<String> products = params.valuesForProperty("products");
                if (products != null) {
                    purchaseProductListWithParams(params, products, catalog);
                }
            }
        }
        else if (action.equals("preview")) {
            String product = params.valueForProperty("product");
            if (product != null) {
                previewProductWithParams(params, product);
            }
            else {
                String item = params.valueForProperty("item");
                if (item != null) {
                    previewItemWithParams(params, item);
                }
            }
        }
        else if (action.equals("open")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                openItemWithParams(params, item, catalog);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    openFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("update")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                updateItemWithParams(params, item);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    updateFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("download")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                downloadItemWithParams(params, item, catalog);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    downloadFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("import")) {
            // Import and export take a path resolved through the catalog rather than a raw
            // "filename" property, and do nothing if it resolves to null. A file of a catalog
            // that the app has not downloaded yet (no version, e.g. another app's) comes with
            // that catalog, so it is downloaded first and the import runs once it is here.
            Matcher matcher = NSString.searchStringWithPattern(params.valueForProperty("root-path", "catalog"), "catalog(\\.([^@]+))?(@(.+))?");
            if (matcher != null && matcher.group(2) != null && mMainStore.getCatalogForIdentifier(matcher.group(2)).getVersion() == null) {
                downloadCatalogWithHandler(mMainStore.getCatalogForIdentifier(matcher.group(2)), new RunBlock() {
                    @Override
                    public void run(Object result) {
                        performActionWithParams(action, params, catalog, controller);
                    }
                });
            }
            else {
                String filename = getFilePathForCatalogWithParams(catalog, params);
                if (filename != null) {
                    importFileWithParams(params, filename);
                }
            }
        }
        else if (action.equals("export")) {
            String filename = getFilePathForCatalogWithParams(catalog, params);
            if (filename != null) {
                exportFileWithParams(params, filename);
            }
        }
        else if (action.equals("remove")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                removeItemWithParams(params, item);
            }
            else {
                String filename = params.valueForProperty("filename");
                if (filename != null) {
                    removeFileWithParams(params, filename, catalog);
                }
            }
        }
        else if (action.equals("discard-book")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                discardBookForItemWithParams(params, item);
            }
        }
        else if (action.equals("cancel")) {
            cancelCurrentDownloading();
        }
        else if (action.equals("restore")) {
            restorePurchasesWithParams(params);
        }
        else if (action.equals("event")) {
            String event = params.valueForProperty("event");
            if (event != null) {
                submitEventWithParams(params, event);
            }
        }
        else if (action.equals("coupon")) {
            // If the params yield no coupon, the coupon entry form is shown instead.
            StoreCoupon coupon = getCouponForParams(params);
            if (coupon != null) {
                registerCouponWithParams(params, coupon);
            }
            else {
                presentCouponForm();
            }
        }
        else if (action.equals("token")) {
            StoreToken token = getTokenForParams(params);
            if (token != null) {
                processTokenWithParams(params, token);
            }
        }
        else if (action.equals("invoice")) {
            PaymentInvoice invoice = getInvoiceForParams(params);
            if (invoice != null) {
                processInvoiceWithParams(params, invoice);
            }
        }
        else if (action.equals("wishlist")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                addItemToWishListWithParams(params, item);
            }
        }
        else if (action.equals("notification")) {
            String notification = params.valueForProperty("notification");
            if (notification != null) {
                scheduleNotificationWithParams(params, notification);
            }
        }
        else if (action.equals("notification-cancel")) {
            String notification = params.valueForProperty("notification");
            if (notification != null) {
                cancelNotificationWithParams(params, notification);
            }
            else {
                // With no "notification" name, every scheduled notification is cancelled.
                cancelAllNotificationsWithParams(params);
            }
        }
        else if (action.equals("enable-remote-notification")) {
            enableRemoteNotificationWithParams(params);
        }
        else if (action.equals("disable-remote-notification")) {
            disableRemoteNotificationWithParams(params);
        }
        else if (action.equals("enable-biometric")) {
            enableBiometricWithParams(params);
        }
        else if (action.equals("disable-biometric")) {
            disableBiometricWithParams(params);
        }
        else if (action.equals("contents")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                presentContentsViewForItemWithParams(params, item);
            }
        }
        else if (action.equals("marks")) {
            String item = params.valueForProperty("item");
            if (item != null) {
                presentMarksViewForItemWithParams(params, item);
            }
        }
        else if (action.equals("app")) {
            String app = params.valueForProperty("app");
            Uri url = params.URLForProperty("url");
            // Precedence is "app" or "url" first, then "channel", then a catalog file path; only
            // the first match is used.
            if (app != null || url != null) {
                openAppWithParams(params, app, url, catalog);
            }
            else {
                String channel = params.valueForProperty("channel");
                if (channel != null) {
                    openAppForChannelWithParams(params, channel);
                }
                else {
                    String filename = getFilePathForCatalogWithParams(catalog, params);
                    if (filename != null) {
                        openAppForFileWithParams(params, filename);
                    }
                }
            }
        }
        else if (action.equals("app-close")) {
            closeCurrentApp();
        }
        else if (action.equals("article")) {
            String identifier = params.valueForProperty("article");
            if (identifier != null) {
                openArticleForIdentifier(identifier);
            }
        }
        else if (action.equals("ad")) {
            String identifier = params.valueForProperty("ad");
            if (identifier != null) {
                openAdWithParams(params, identifier);
            }
        }
        else if (action.equals("link")) {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                openURLWithParams(params, url);
            }
        }
        else if (action.equals("sidebar")) {
            // Present and close are guarded so a repeated "sidebar" action cannot stack a second
            // sidebar, and a stray close is ignored.
            if (mSidebarController == null) {
                presentSidebarView();
            }
        }
        else if (action.equals("sidebar-close")) {
            if (mSidebarController != null) {
                dismissSidebarView();
            }
        }
        else if (action.equals("purchases")) {
            presentPurchasesView();
        }
        else if (action.equals("coupons")) {
            presentCouponsView();
        }
        else if (action.equals("recharger")) {
            presentRechargerView();
        }
        else if (action.equals("cloud") || action.equals("login")) {
            presentCloudView();
        }
        else if (action.equals("privacy")) {
            presentPrivacyView();
        }
        else if (action.equals("adult")) {
            presentAdultView();
        }
        else if (action.equals("passcode")) {
            presentPasscodeView();
        }
        else if (action.equals("notice")) {
            presentNoticeView();
        }
        else if (action.equals("support") || action.equals("help")) {
            presentSupportView();
        }
        else if (action.equals("works")) {
            presentWorksView();
        }
        else if (action.equals("settings")) {
            presentSettingsView();
        }
        else if (action.equals("about")) {
            presentAboutView();
        }
        else if (action.equals("clear-cache")) {
            clearCacheWithParams(params);
        }
        else if (action.equals("reset-catalogs")) {
            resetCatalogsWithParams(params);
        }
        else if (action.equals("reset-app")) {
            resetAppWithParams(params);
        }
        else if (action.equals("work-start")) {
            String subView = getSubViewForParams(params, controller);
            if (subView != null) {
                startWorkServiceForSubView(subView, getWorkInfoForParams(params, subView));
            }
        }
        else if (action.equals("work-stop")) {
            String subView = getSubViewForParams(params, controller);
            if (subView != null) {
                stopWorkServiceForSubView(subView);
            }
        }
        else if (action.equals("floating-start")) {
            String subView = getSubViewForParams(params, controller);
            if (subView != null) {
                startFloatingForSubView(subView);
            }
        }
        else if (action.equals("floating-stop")) {
            String subView = getSubViewForParams(params, controller);
            if (subView != null) {
                stopFloatingForSubView(subView);
            }
        }
        else if (action.equals("vpn-start")) {
            startVpnServiceWithParams(params);
        }
        else if (action.equals("vpn-stop")) {
            stopVpnServiceWithParams(params);
        }
        else if (action.equals("shortcut")) {
            String app = params.valueForProperty("app");
            if (app != null) {
                createShortcutForAppWithParams(params, app);
            }
        }
        else if (action.equals("intent")) {
            String intentAction = params.intentForProperty("intent");
            if (intentAction != null) {
                Intent intent = new Intent(intentAction);

                String packageName;
                // "includes-package" overrides any explicit "package" property.
                // Uri.fromParts("package", name, null) yields an opaque URI of the form "package:"
                // followed by the name.
                if (params.boolValueForProperty("includes-package", false)) {
                    packageName = getPackageName();
                    intent.setData(Uri.fromParts("package", packageName, null));
                }
                else {
                    packageName = params.valueForProperty("package");
                    if (packageName != null) {
                        intent.setData(Uri.fromParts("package", packageName, null));
                    }
                }

                String intentCategory = params.intentCategoryForProperty("category");
                if (intentCategory != null) {
                    intent.addCategory(intentCategory);
                }
                // Added only when asked for; a caller launching from a non-activity context needs
                // this flag.
                if (params.boolValueForProperty("new-task", false)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                startActivity(intent);
            }
        }
        else if (action.equals("back")) {
            // The flag passed here is false; callers of handleBackPressed elsewhere may pass true.
            handleBackPressed(false);
        }
    }

    public void performScriptForDataDict(HashMap<String,Object> dataDict) {
        // A missing "script" becomes an empty script rather than null.
        final String script = NSDictionary.getStringForKey(dataDict, "script", "");
        // Scripts from a data dict always run against the "MainApp" catalog, wrapped in a display
        // unit named "__SCRIPT__".
        final StoreCatalog catalog = mMainStore.getCatalogForIdentifier("MainApp");
        final DisplayUnit displayUnit = new DisplayUnit("__SCRIPT__", "catalog", catalog.getIdentifier(), dataDict);
        RunBlock block = new RunBlock() {
            @Override
            public void run(Object object) {
                // With "needs-updating-catalog", the catalog is downloaded first and the script
                // runs only from the download handler.
                if (NSDictionary.getBoolForKey(dataDict, "needs-updating-catalog", false)) {
                    downloadCatalogWithHandler(catalog, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            performScriptForDisplayUnit(script, displayUnit, catalog);
                        }
                    });
                }
                else {
                    performScriptForDisplayUnit(script, displayUnit, catalog);
                }
            }
        };

        // Defer until initialization has finished
        if (!mInitializeDone) {
            // Blocks are appended in call order; this method never runs them itself once they are
            // queued here.
            mInitialHandlers.add(block);
        }
        else {
            block.run(null);
        }
    }

    public void performScriptForDisplayUnit(String script, DisplayUnit displayUnit, StoreCatalog catalog) {
        final HashMap<String,Object> params = new HashMap<>();
        String subView = getSubViewForDisplayUnit(displayUnit);
        boolean switchSubView = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        boolean closeBook = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "close-book");
        // Default 10 ms before queuing the script; raised to 300 ms below when an open book view
        // is dismissed first.
        long delay = 10L;

        params.put("subview", subView);
        params.put("script", script);
        // The unit's whole data dict travels with the script as "formData".
        params.put("formData", displayUnit.getDataDict());

        if (closeBook && isBookViewControllerPresented()) {
            dismissViewController(false);
            delay = 300L;
        }

        // Switch to store subview if the script is running on other sub-view
        if (subView != null && !subView.equals(mCurrentSubView) && !subView.equals("__MAIN__")) {
            // The last popup controller is the topmost one; if it already shows the target
            // sub-view, no switch is queued.
            SubViewController controller = (SubViewController)NSArray.getLastObject(mPopupControllers);
            if (controller == null || !subView.equals(controller.getSubView())) {
                // Without "switch-subview" the script still runs but the visible sub-view stays as
                // it is.
                if (switchSubView) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subView);
                }
            }
        }

        // "__MAIN__" scripts and those with no sub-view (none shown and no popup) go to the main
        // view's job; every other sub-view goes to the store view's job. The switch job above is
        // added at once and the script job only after the delay, so the switch is always added to
        // the queue first.
        BaseKit.performBlockAfterDelay(delay, subView == null || subView.equals("__MAIN__") ?
                new Runnable() {
                    @Override
                    public void run() {
                        mJobQueue.addJobNamed("MainView:PerformScript", params);
                    }
                } :
                new Runnable() {
                    @Override
                    public void run() {
                        mJobQueue.addJobNamed("StoreView:PerformScript", params);
                    }
                });
    }

    public void performScriptWhenCloseForItem(MyBooksItem item, long location) {
        // The catalog view must be a MainAppCatalogView; any other type makes this cast throw. The
        // same holds for every script hook below.
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "close");
        dataDict.put("item", item.getIdentifier());
        // "location" and "reading-done" let the close script tell where reading stopped and
        // whether the book was finished.
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        dataDict.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("close", dataDict);
    }

    public void performScriptWhenCloseForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        // Package hooks pass identifier, type and version under "app", "type" and "version"; the
        // install and open hooks use the same keys.
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenCloseForType("app", dataDict);
    }

    public void performScriptWhenControlForAction(String action) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", action);
        catalogView.performScriptWhenControlForAction(action, dataDict);
    }

    public void performScriptWhenDoneForFile(StoreFile file) {
        // Nothing happens unless the file carries a script to run when done.
        if (file.getScriptWhenDone() != null) {
            HashMap<String, Object> dataDict = new HashMap<>();
            dataDict.put("script", file.getScriptWhenDone());
            dataDict.put("url", NSURL.getAbsoluteString(file.getURL()));
            dataDict.put("filename", file.getFilename());
            dataDict.put("path", file.getPath());
            // "subview" is added only when the file names one, so the key is absent rather than
            // null otherwise.
            if (file.getSubViewWhenDone() != null) {
                dataDict.put("subview", file.getSubViewWhenDone());
            }

            SubViewController controller = getTopmostSubViewController();
            // A store view on top runs the script itself; otherwise it goes through
            // performScriptForDataDict and may wait for initialization.
            if (controller instanceof StoreViewBaseController) {
                PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
                ((StoreViewBaseController)controller).performScriptForParams(params);
            }
            else {
                performScriptForDataDict(dataDict);
            }
        }
    }

    public void performScriptWhenDoneWithResult(HashMap<String,Object> dataDict, SubViewController controller) {
        // A null controller falls back to the topmost one; a result for a non-store controller is
        // dropped.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).performScriptWhenDoneWithResult(dataDict);
        }
    }

    public void performScriptWhenFirstOpenWithReferrer(String referrer) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        // A null referrer leaves the dict empty instead of holding a null value.
        if (referrer != null) {
            dataDict.put("referrer", referrer);
        }
        catalogView.performScriptWhenFirstOpenWithParams(dataDict);
    }

    public void performScriptWhenInstallForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenInstallForType("app", dataDict);
    }

    public void performScriptWhenKeepReadingForItem(MyBooksItem item, long duration, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "keep-reading");
        dataDict.put("item", item.getIdentifier());
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        // Duration arrives in milliseconds and is passed in seconds as a float, e.g. 2500 becomes
        // 2.5.
        dataDict.put("duration", duration / 1000.0f);
        catalogView.performScriptWhenReadForAction("keep-reading", dataDict);
    }

    public void performScriptWhenLinkForDataDict(HashMap<String,Object> dataDict) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<>();
        // The catalog view gets its own shallow copy, so key changes there do not touch the
        // caller's map.
        params.putAll(dataDict);
        catalogView.performScriptWhenLinkWithParams(params);
    }

    public void performScriptWhenNotifyForDataDict(HashMap<String,Object> dataDict) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<>();
        params.putAll(dataDict);
        catalogView.performScriptWhenNotifyWithParams(params);
    }

    public void performScriptWhenOpenForItem(MyBooksItem item, long location) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("action", "open");
        dataDict.put("item", item.getIdentifier());
        dataDict.put("location", location);
        dataDict.put("volume", item.getVolume());
        dataDict.put("reading-done", item.isReadingDone());
        catalogView.performScriptWhenReadForAction("open", dataDict);
    }

    public void performScriptWhenOpenForPackage(PapyrusPackage pkg) {
        MainAppCatalogView catalogView = (MainAppCatalogView)mMainController.getCatalogView();
        HashMap<String,Object> dataDict = new HashMap<>();
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("type", pkg.getType());
        dataDict.put("version", pkg.getVersion());
        catalogView.performScriptWhenOpenForType("app", dataDict);
    }

    /**
     * The "data" key is present only when a URL is given.
     */
    public void performScriptWhenReceiveForEventAction(String action, Uri url) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("action", action);
        if (url != null) {
            data.put("data", url.toString());
        }
        appView.performScriptWhenReceiveForEventAction(action, data);
    }

    public void performScriptWhenRegisterNotificationsWithDeviceToken(String deviceToken) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("device-token", deviceToken);
        appView.performScriptWhenRegisterNotificationsWithParams(params);
    }

    public void performScriptWhenSaveMarksForItem(ArrayList<PapyrusMark> marks, MyBooksItem item) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<Object> items = new ArrayList<Object>();
        // Each mark becomes a plain map for the script; an empty list sends an empty "marks"
        // array.
        for (PapyrusMark mark : marks) {
            HashMap<String,Object> m = new HashMap<String,Object>();
            m.put("location", mark.getLocation());
            m.put("length", mark.getLength());
            m.put("volume", mark.getVolume());
            m.put("markedTime", mark.getMarkedTime());
            m.put("previewText", mark.getPreviewText());
            m.put("source", mark.getSource());
            items.add(m);
        }
        data.put("action", "save-marks");
        data.put("item", item.getIdentifier());
        data.put("marks", items);
        appView.performScriptWhenReadForAction("save-marks", data);
    }

    public void performScriptWhenStartWorkForAppIdentifier(String identifier, String subViewName) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("app", identifier);
        args.put("subview", subViewName);
        args.put("work-count", NSString.getStringWithInteger(mWorkManager.getNumberOfWorks()));
        // The "work-all-count" total is added only when mIdentifier is null.
        if (mIdentifier == null) {
            args.put("work-all-count", NSString.getStringWithInteger(mWorkManager.getNumberOfAllWorks()));
        }
        appView.performScriptWhenStartForType("work", args);
    }

    public void performScriptWhenStopWorkForAppIdentifier(String identifier, String subViewName) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("app", identifier);
        args.put("subview", subViewName);
        args.put("work-count", NSString.getStringWithInteger(mWorkManager.getNumberOfWorks()));
        if (mIdentifier == null) {
            args.put("work-all-count", NSString.getStringWithInteger(mWorkManager.getNumberOfAllWorks()));
        }
        appView.performScriptWhenStopForType("work", args);
    }

    public void performScriptWhenUninstallForPackage(PapyrusPackage pkg) {
        MainAppCatalogView appView = (MainAppCatalogView) mMainController.getCatalogView();
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("app", pkg.getIdentifier());
        params.put("type", pkg.getType());
        params.put("version", pkg.getVersion());
        appView.performScriptWhenUninstallForType("app", params);
    }

    @Override
    public boolean prefersIdleTimerDisabled() {
        // The topmost popup takes precedence over the current sub-view, and the main controller is
        // the fallback. With none of these, the answer is false. The two methods below follow the
        // same rule.
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersIdleTimerDisabled() : false;
    }

    @Override
    public boolean prefersScreenCaptureDisabled() {
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersScreenCaptureDisabled() : false;
    }

    @Override
    public boolean prefersStatusBarHidden() {
        SubViewController subViewController = getCurrentSubViewController();
        if (mPopupControllers.size() > 0) {
            SubViewController popupController = getTopmostPopupController();
            if (popupController != null) {
                subViewController = popupController;
            }
        }
        if (subViewController == null) {
            subViewController = mMainController;
        }
        return subViewController != null ? subViewController.prefersStatusBarHidden() : false;
    }

    /**
     * Does nothing when no sub-view is configured for "about", when it is already shown as a
     * popup, or when no controller can be made for it. The other present...View methods of this
     * form follow the same rule.
     */
    public void presentAboutView() {
        String subView = getSubViewForType("about");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentAdultView() {
        String subView = getSubViewForType("adult");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    /**
     * The app view controller is built from an Intent, so its arguments go through the static
     * setInitialParams before it starts.
     */
    public void presentAppViewController(String identifier, String storagePath, PapyrusPackage pkg) {
        // get AppViewController class
        Class appViewControllerClass = getClassForName("appview", "AppViewController");

        // set initial params
        AppViewBaseController.setInitialParams(identifier, storagePath, pkg);

        // present AppViewController
        Intent intent = new Intent(getApplicationContext(), appViewControllerClass);
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
                // The presented controller must be a MainViewBaseController, or this cast throws.
                // Each pending payload is delivered at most once and is then reset to null, so a
                // later presentation does not replay it.
                MainViewBaseController appViewController = (MainViewBaseController) getPresentedViewController();
                appViewController.didEnterForeground();
                if (mNotificationDictForApp != null) {
                    appViewController.performActionForNotification(mNotificationDictForApp);
                }
                mNotificationDictForApp = null;
                if (mActionDictForApp != null) {
                    appViewController.performActionForDataDict(mActionDictForApp);
                }
                mActionDictForApp = null;
                if (mScriptDictForApp != null) {
                    appViewController.performScriptForDataDict(mScriptDictForApp);
                }
                mScriptDictForApp = null;
                if (mOpenURLForApp != null) {
                    appViewController.handleOpenURL(mOpenURLForApp);
                }
                mOpenURLForApp = null;
            }
        });
    }

    /**
     * Articles always open as static, at the recent location for the null episode.
     */
    public void presentArticleViewController(final PapyrusArticle book) {
        // get ArticleViewController class
        Class bookViewControllerClass = getClassForName("bookview", "ArticleViewController");

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, null,
                book.getRecentLocationForEpisode(null),
                true, /*asStatic*/
                this);

        // present ArticleViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        // Any already presented controller is dismissed without animation first, so the new reader
        // replaces it instead of stacking.
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episodeIdentifier) {
        // get BookViewController class
        Class bookViewControllerClass = getClassForName("bookview", getBookViewControllerNameForBook(book));

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, episodeIdentifier,
                book.getRecentLocationForEpisode(episodeIdentifier),
                false, /*asStatic*/
                this);

        // present BookViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        // Set before presenting, so storage callbacks during the reading session reach this
        // controller.
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        presentViewController(intent, true, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentBookViewControllerForEpisode(PapyrusBook book, String episodeIdentifier, long location, boolean asStatic) {
        // get BookViewController class
        Class bookViewControllerClass = getClassForName("bookview", getBookViewControllerNameForBook(book));

        // set initial params
        PapyrusBookViewController.setInitialParams(
                book, episodeIdentifier,
                location,
                asStatic,
                this);

        // present BookViewController
        Intent intent = new Intent(getApplicationContext(), bookViewControllerClass);
        mBooksStorage.setDelegate(this);
        if (getPresentedViewController() != null) {
            dismissViewController(false);
        }
        // Unlike the other overload, this presents without animation and opens at the given
        // location rather than the recent one.
        presentViewController(intent, false, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentCloudView() {
        String subView = getSubViewForType("cloud");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentContentsView(PapyrusBook book) {
        // Contents and marks views are always themed "White".
        String theme = "White";
        PapyrusContentsView popupView = PapyrusContentsView.loadFromXml();
        popupView.setBook(book);
        popupView.setDelegate(this);
        popupView.setTheme(theme);
        presentPopupView(popupView);
    }

    public void presentContentsViewForItem(final MyBooksItem item)
    {
        // Reading steps are synced here only while logged in to the cloud.
        if (item.hasReadingTracks() && mMainCloud.isLoggedIn()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        // Loading is deferred behind a frozen screen with a loading message. unfreeze runs whether
        // or not loadBook succeeds; on failure nothing is presented and no message is shown.
        if (!item.isBookLoaded()) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentContentsView(item.getBook());
                    }
                    unfreeze();
                }
            });
            return;
        }

        presentContentsView(item.getBook());
    }

    public void presentContentsViewForItemWithParams(PapyrusActionParams actionParams, String itemIdentifier)
    {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        // Stops with an alert when the item has no valid book, so the download is asked for first.
        if (!item.hasValidBook()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
            return;
        }
        presentContentsViewForItem(item);
    }

    public void presentCouponForm()
    {
        // The coupon form opens only when the setting yields a URL.
        Uri url = NSURL.getURLWithString(mAppSettings.getStringAtPath("Store/Coupon/URL"));
        if (url != null) {
            presentWebViewController(url);
        }
    }

    public void presentCouponsView()
    {
        String subView = getSubViewForType("coupons");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentMarksView(PapyrusBook book) {
        String theme = "White";
        PapyrusMarksView popupView = PapyrusMarksView.loadFromXml();
        popupView.setBook(book);
        popupView.setDelegate(this);
        popupView.setTheme(theme);
        // The list is read from the book set above, as the reader's marks panel is on setBook.
        popupView.reloadMarks();

        presentPopupView(popupView);
    }

    public void presentMarksViewForItem(final MyBooksItem item)
    {
        // Unlike the contents view, this syncs whenever the item has reading tracks, with no login
        // check.
        if (item.hasReadingTracks()) {
            mBooksStorage.syncReadingStepsForItem(item);
        }

        if (!item.isBookLoaded()) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (item.loadBook()) {
                        presentMarksView(item.getBook());
                    }
                    unfreeze();
                }
            });
            return;
        }

        presentMarksView(item.getBook());
    }

    public void presentMarksViewForItemWithParams(PapyrusActionParams actionParams, String itemIdentifier)
    {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        if (!item.hasValidBook()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_027, "도서 다운로드가 필요합니다."));
            return;
        }
        presentMarksViewForItem(item);
    }

    public void presentNoticeView() {
        String subView = getSubViewForType("notice");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPasscodeView() {
        String subView = getSubViewForType("passcode");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            dismissPopupViewController();
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPaymentViewForProductIdentifier(String productIdentifier) {
        String subView = getSubViewForType("payment");
        if (subView == null) {
            return;
        }

        if (isPopupControllerForSubViewPresented(subView)) {
            return;
        }

        SubViewController popupController = getSubViewControllerForSubView(subView, true/*forPopup*/);
        // The product identifier is set only on payment controllers, and before presentation, so
        // it is in place when the view appears.
        if (popupController instanceof PaymentViewBaseController) {
            ((PaymentViewBaseController) popupController).setProductIdentifier(productIdentifier);
        }
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentPopupView(final UIView popupView) {
        // The view covers the full root bounds and fades in from alpha 0.
        popupView.setFrame(getRootView().getBounds());
        popupView.setAlpha(0);
        getRootView().addView(popupView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                popupView.setAlpha(1);
            }
        });
        // Only the last popup view is tracked; presenting another replaces this reference while
        // the earlier view stays in the root view.
        mPopupView = popupView;
    }

    /**
     * Pushes a sub-view controller as a popup over the root view. It does nothing if login is
     * required and the user is not logged in, or if required memberships are listed and none is
     * held. A null or empty membership list means no membership is needed.
     */
    public void presentPopupViewController(final SubViewController popupController) {
        if (popupController.isLoginRequired() && !mMainCloud.isLoggedIn()) {
            alertToLogin();
            return;
        }

        ArrayList<String> requiredMemberships = popupController.getRequiredMemberships();
        if (requiredMemberships != null && requiredMemberships.size() > 0
                && !mMainStore.hasAnyValidMembership(requiredMemberships)) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다."));
            return;
        }

        // adjust orientation if needed:
        SubViewController.SubViewOrientation orientation = mSubViewOrientation;
        // The current sub-view orientation is kept when the popup supports it; otherwise the
        // popup's own preferred orientation is used.
        if (!popupController.supportsOrientation(orientation)) {
            orientation = popupController.getPreferredOrientation();
        }

        // add ViewController's view to RootView first:
        UIView.setFrame(popupController.getView(), getRootView().getBounds());
        // The view starts transparent and is added to the root before the fade, so it appears at
        // once at full size and fades in over 300.
        UIView.setAlpha(popupController.getView(), 0);
        popupController.setOrientation(orientation);
        getRootView().addView(popupController.getView());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(popupController.getView(), 1);
            }
        });

        // if there is no presentedViewController:
        if (getPresentedViewController() == null) {
            SubViewController activeViewController = getCurrentSubViewController();
            if (mPopupControllers.size() > 0) {
                SubViewController topmostController = getTopmostPopupController();
                if (topmostController != null) {
                    activeViewController = topmostController;
                }
            }
            // A controller that has started gets viewDidDisappear; one that has not yet started
            // has its pending viewWillAppear cancelled instead, so it never sees an appear without
            // a disappear.
            if (activeViewController != null) {
                if (activeViewController.isStarted()) {
                    activeViewController.viewDidDisappear();
                } else {
                    activeViewController.cancelViewWillAppear();
                }
            }
            updateStatusBarAppearance();
        }

        // hide minimized controller
        if (mMinimizedController != null) {
            mMinimizedController.viewDidDisappear();
        }

        // dismiss sidebar controller
        if (mSidebarController != null) {
            dismissSidebarView();
        }

        // add it to popupControllers
        mPopupControllers.add(popupController);

        // if controller is started:
        if (popupController.isStarted()) {
            popupController.viewWillAppear();
        } else {
            // A popup that has not started yet gets viewWillAppear later, when it starts, rather
            // than now.
            popupController.scheduleViewWillAppear();
        }

        // update preferences
        updateStatusBarAppearance();
        updateIdleTimerStatus();
        updateScreenCaptureStatus();
        updateAudioSessionType();

        // configure
        configureOrientation();
    }

    public void presentPopupViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        String subViewName = getSubViewForDisplayUnit(displayUnit);
        // The default is false, so a display unit without "switch-subview" never queues a switch.
        boolean switchSubView = NSDictionary.getBoolForKey(displayUnit.getDataDict(), "switch-subview", false);
        // The display unit's whole data dict is passed as the fallback when it has no "params"
        // entry.
        HashMap<String,Object> paramsDict = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params", displayUnit.getDataDict());
        PapyrusActionParams params = new PapyrusDataActionParams(paramsDict);
        if (catalog != null) {
            params.setValueForProperty("catalog", catalog.getIdentifier());
        }
        params.setValueForProperty("display-unit", displayUnit.getIdentifier());
        // The popup action is told to run on the sub-view that is current when it executes.
        params.setValueForProperty("subview", "__CURRENT__");
        final HashMap<String,Object> request = new HashMap<String,Object>();
        request.put("subview", subViewName);
        request.put("action", "popup");
        request.put("params", params);

        // A switch job is queued only when switch-subview is set and the target differs from the
        // current sub-view, from "__MAIN__" and from the topmost popup's sub-view. A null name
        // never switches.
        if (subViewName != null && !subViewName.equals(mCurrentSubView) && !subViewName.equals("__MAIN__")) {
            // launch SubViewController before presenting popup view.
            SubViewController popupController = (SubViewController) NSArray.getLastObject(mPopupControllers);
            if (popupController == null || !subViewName.equals(popupController.getSubView())) {
                if (switchSubView) {
                    mJobQueue.addJobNamed("MainView:SwitchToSubView", subViewName);
                }
            }
        }

        // The perform job is queued after a delay, so any switch job queued above is already ahead
        // of it. "__MAIN__" and null (no sub-view shown and no popup) go to the main-view job; any
        // other name goes to the store-view job.
        BaseKit.performBlockAfterDelay(10, subViewName == null || subViewName.equals("__MAIN__")
                ? new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("MainView:PerformAction", request);
            }
        }
                : new Runnable() {
            @Override
            public void run() {
                mJobQueue.addJobNamed("StoreView:PerformAction", request);
            }
        });
    }


    public void presentPopupViewForIdentifier(String identifier, StoreCatalog catalog, HashMap<String,Object> dataDict) {
        // A "catalog" entry in dataDict overrides the catalog argument.
        String catalogName = (dataDict != null) ? NSDictionary.getStringForKey(dataDict, "catalog") : null;
        if (catalogName != null) {
            catalog = mMainStore.getCatalogForIdentifier(catalogName);
        }
        // The catalog must be non-null by this point, either passed in or found through the
        // "catalog" key of dataDict. An identifier with no display unit does nothing.
        DisplayUnit dU = catalog.getDisplayUnitForIdentifier(identifier);
        if (dU != null) {
            if (dataDict != null) {
                dU.appendDataDict(dataDict);
            }
            presentPopupViewForDisplayUnit(dU, catalog);
        }
    }

    public void presentPrivacyView() {
        String privacyView = getSubViewForType("privacy");
        // Nothing happens when no subview is set up for this type, or when its popup is already
        // showing, so repeated taps do not stack copies.
        if ((privacyView != null) && !isPopupControllerForSubViewPresented(privacyView)) {
            SubViewController popupController = getSubViewControllerForSubView(privacyView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentPurchasesView() {
        String purchaseView = getSubViewForType("purchases");
        if ((purchaseView != null) && !isPopupControllerForSubViewPresented(purchaseView)) {
            SubViewController popupController = getSubViewControllerForSubView(purchaseView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentRechargerView() {
        String rechargeView = getSubViewForType("recharger");
        if ((rechargeView != null) && !isPopupControllerForSubViewPresented(rechargeView)) {
            SubViewController popupController = getSubViewControllerForSubView(rechargeView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentSettingsView() {
        String settingsView = getSubViewForType("settings");
        if ((settingsView != null) && !isPopupControllerForSubViewPresented(settingsView)) {
            SubViewController popupController = getSubViewControllerForSubView(settingsView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void presentSidebarView() {
        final SidebarViewBaseController sidebarController =
                (SidebarViewBaseController) createSubViewController(getClassForName("mainview", "SidebarViewController"));
        // The sidebar starts one full view width to the left, fully off screen, and slides to x =
        // 0 below. For a 400-wide view the frame runs from -400 to 0.
        UIView.setFrame(sidebarController.getView(), new Rect(-UIView.getBounds(getView()).width, 0.0F, UIView.getBounds(getView()).width, UIView.getBounds(getView()).height));
        UIView.setAutoresizingMask(sidebarController.getView(), UIView.UIViewAutoresizingFlexibleSize);
        sidebarController.setOrientation(mSubViewOrientation);
        getView().addView(sidebarController.getView());
        // dim view
        UIView.setFrame(mMainController.getDimView(), UIView.getBounds(getView()));
        // The dim view starts transparent and fades to full alpha in the same 200 ms animation as
        // the slide.
        UIView.setAlpha(mMainController.getDimView(), 0.0F);
        UIView.setHidden(mMainController.getDimView(), false);
        // The dim view is inserted at the sidebar's child index, which places it directly beneath
        // the sidebar and above the rest of the content.
        getView().addView(mMainController.getDimView(), getView().indexOfChild(sidebarController.getView()));
        // animation
        BKAnimator.animateWithDuration(200L, new Runnable() {
            @Override
            public void run() {
                float width = UIView.getBounds(getView()).width;
                float height = UIView.getBounds(getView()).height;
                UIView.setFrame(sidebarController.getView(), new Rect(0.0F, 0.0F, width, height));
                UIView.setAlpha(mMainController.getDimView(), 1.0F);
            }
        });
        // bindings
        sidebarController.setSubView("sidebar");
        sidebarController.setPopupMode(false);
        mJobQueue.addJobHandler(sidebarController);
        mSidebarController = sidebarController;
        // start
        if (mSidebarController.isStarted()) {
            mSidebarController.viewWillAppear();
        } else {
            mSidebarController.scheduleViewWillAppear();
        }
    }

    public void presentStoreViewForCatalog(StoreCatalog catalog) {
        SubViewController popupController = getSubViewControllerForCatalog(catalog, true);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentSubView(String subView) {
        SubViewController popupController = getSubViewControllerForSubView(subView, true);
        if (popupController != null) {
            presentPopupViewController(popupController);
        }
    }

    public void presentSupportView() {
        String supportView = getSubViewForType("support");
        if ((supportView != null) && !isPopupControllerForSubViewPresented(supportView)) {
            SubViewController popupController = getSubViewControllerForSubView(supportView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    @Override
    public void presentViewController(Intent viewControllerToPresent, boolean animated, Runnable completion) {
        super.presentViewController(viewControllerToPresent, animated, completion);
        // Set only after super returns, so the flag marks that at least one controller has been
        // presented through this path.
        mViewControllerPresented = true;
    }

    public void presentWebViewController(Uri URL) {
        UIWebViewController webViewController = new UIWebViewController(URL);
        // Only one controller is presented here at a time. Any existing one is removed without
        // animation before the web view is shown.
        if (getPresentedViewController() != null) {
            // dismiss the view controller that is already presented
            dismissViewController(false);
        }
        presentViewController(webViewController, true, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void presentWorksView() {
        String worksView = getSubViewForType("works");
        if ((worksView != null) && !isPopupControllerForSubViewPresented(worksView)) {
            SubViewController popupController = getSubViewControllerForSubView(worksView, true);
            if (popupController != null) {
                presentPopupViewController(popupController);
            }
        }
    }

    public void previewItemWithParams(PapyrusActionParams params, String itemIdentifier) {
        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
        String episode = params.valueForProperty("episode");
        boolean ignoresLocation = params.boolValueForProperty("ignores-recent-location", false);
        boolean ignoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        // Embedded books, and valid books that are not managed, open at once. Everything else is
        // queried first.
        if (item.isEmbedded() || (item.hasValidBook() && !item.isManaged())) {
            openBookForItem(item, episode, ignoresLocation);
        } else {
            queryItemForIdentifier(itemIdentifier, false, new PreviewItemHandler(this, ignoresAddingItems, item, episode, ignoresLocation));
        }
    }

    public void previewItems(ArrayList<StoreItem> items, boolean ignoresAddingItems, StoreProduct product) {
        MyBooksItemList bookcase = mBookcaseStorage.getDefaultBookcase();
        ArrayList<MyBooksItem> addedItems = new ArrayList<>();
        // A true argument always wins. A false argument defers to the product's rule for
        // "preview".
        ignoresAddingItems = (!ignoresAddingItems) ? ignoresAddingItemsForProduct(product, "preview") : ignoresAddingItems;
        // iterate through items
        for (StoreItem item : items) {
            // Items already covered by a purchased product are skipped, so their stored type and
            // product are not overwritten with "preview".
            if (!containsItemInPurchasedProducts(item, true)) {
                MyBooksItem bookItem = mBooksStorage.getItemForIdentifier(item.getIdentifier());
                bookItem.setType("preview");
                // A null product keeps whatever product the item already had.
                bookItem.setProduct((product != null) ? product.getIdentifier() : bookItem.getProduct());
                bookItem.setTitle(item.getTitle());
                bookItem.setShortTitle(item.getShortTitle());
                bookItem.setAuthor(item.getAuthor());
                bookItem.setPublisher(item.getPublisher());
                bookItem.setPublicationDate(item.getPublicationDate());
                bookItem.setExpiredDate(null);
                bookItem.synchronize();
                // An item is added to the default bookcase only once. Items already there are
                // updated but not reported as added.
                if (!ignoresAddingItems && !mBookcaseStorage.containsItemInBookcase(bookItem, bookcase)) {
                    mBookcaseStorage.addItemToBookcase(bookItem, bookcase);
                    addedItems.add(bookItem);
                }
            }
        }
        // Each item is synchronized inside the loop, but the bookcase is synchronized only once,
        // after all additions.
        mBookcaseStorage.synchronize();
        // didAddItems is called only when something was actually added. An empty list is never
        // reported.
        if (addedItems.size() > 0) {
            didAddItems(addedItems, bookcase);
        }
        updateCatalogView();
    }

    public void previewProductWithParams(PapyrusActionParams actionParams, String productIdentifier) {
        queryProductForIdentifier(productIdentifier, false, new ProductItemsHandler(this, actionParams));
    }

    public void processDeferredEvent(StoreEvent event) {
        // Install events are checked again on return: they are submitted only if the installed
        // app's URL now opens, otherwise the event's fail message is shown.
        if (event.getType().equals("install")) {
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            if (UIApplication.getSharedApplication().canOpenURL(eventURL)) {
                submitEvent(event);
            } else {
                alertMessage(event.getFailMessage());
            }
        } else {
            submitEvent(event);
        }
    }

    public void processEvent(StoreEvent event) {
        if (event.getType().equals("normal")) {
            // follow eventURL
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            // A normal event with an unusable URL is submitted at once instead of being deferred.
            if (eventURL != null) {
                UIApplication.getSharedApplication().openURL(eventURL);
            } else {
                submitEvent(event);
                return;
            }
        } else if (event.getType().equals("install")) {
            // install the new program
            Uri eventURL = NSURL.getURLWithString(event.getURL());
            final Uri installURL = NSURL.getURLWithString(NSDictionary.getStringForKey(event.getDataDict(), "install-url"));
            // If the target app's URL already opens, the event is submitted immediately. Otherwise
            // the install URL is opened and the event waits.
            if (UIApplication.getSharedApplication().canOpenURL(eventURL)) {
                submitEvent(event);
                return;
            } else {
                UIApplication.getSharedApplication().openURL(installURL);
            }
        } else {
            // Unknown event types are ignored and never deferred.
            return;
        }
        // save a deferred event
        mDeferredEvent = event;
    }

    public void processInvoice(PaymentInvoice invoice) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processInvoice(invoice);
    }

    public void processInvoiceWithParams(PapyrusActionParams params, PaymentInvoice invoice) {
        // Freezing is on unless "freezes" is set to false.
        if (params.boolValueForProperty("freezes", true)) {
            String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
            freezeWithMessage(message);
        }
        mMainStore.processInvoice(invoice);
        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
        // The adding rule is stored on the controller, not passed to the store. It falls back to
        // ignoresAddingItems() when the parameter is absent.
        mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
    }

    public void processToken(StoreToken token) {
        String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        freezeWithMessage(message);
        mMainStore.processToken(token);
    }

    public void processTokenWithParams(PapyrusActionParams params, StoreToken token) {
        // Without network, nothing is sent and no follow-up action or script is scheduled. Only an
        // alert is shown. processToken has no such check.
        if (BKNetwork.isNetworkReachable()) {
            if (params.boolValueForProperty("freezes", true)) {
                String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
                freezeWithMessage(message);
            }
            mMainStore.processToken(token);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
        } else {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
        }
    }

    public void promotePointsForProduct(StoreProduct product) {
        // Only the first points identifier of the product is used. A product with no points does
        // nothing.
        String pointsIdentifier = (NSArray.safeArray(product.getPoints()).size() > 0) ?
                product.getPoints().get(0) : null;
        if (pointsIdentifier != null) {
            queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                @Override
                public void run(Object object) {
                    StorePoints points = (StorePoints) object;
                    promoteProductForPoints(points);
                }
            });
        }
    }

    public void promoteProductForPoints(StorePoints pointsToPromote) {
        String productName = null;
        ArrayList<String> pls = null;
        // find a product from catalogs
        Iterator<StoreCatalog> iterator = mMainStore.getCatalogs().values().iterator();
        while (iterator.hasNext()) {
            StoreCatalog catalog = iterator.next();
            // find the display unit that promotes these points
            DisplayUnit dU = getDisplayUnitForPromoOfPoints(pointsToPromote, catalog);
            if (dU != null) {
                String action = NSDictionary.getStringForKey(dU.getDataDict(), "action");
                // A missing action counts as "purchase". Any other action is handed to
                // performActionForDisplayUnit and ends the promotion.
                if ((action == null) || action.equals("purchase")) {
                    productName = NSDictionary.getStringForKey(dU.getDataDict(), "product");
                    pls = getPointsIdentifiersForDisplayUnit(dU);
                    break;
                } else {
                    performActionForDisplayUnit(action, dU, catalog);
                    // stop now
                    return;
                }
            }
        }
        if (productName == null) {
            String message = BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다.");
            alertMessage(message);
            return;
        }
        final ArrayList<String> finalPls = pls;
        // query products
        queryProductForIdentifier(productName, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct) object;
                final PricingProduct pp = mMainStore.getDefaultPricingProductForProduct(product);
                // Without points identifiers on the display unit, the product is bought at its
                // default pricing with no points list attached.
                if (finalPls != null) {
                    queryPointsListForIdentifiers(finalPls, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            ArrayList<StorePoints> pointsToAdd = (ArrayList<StorePoints>) object;
                            pp.setPointsList(pointsToAdd);
                            purchaseProduct(product, pp);
                        }
                    });
                } else {
                    purchaseProduct(product, pp);
                }
            }
        });
    }

    public void promptEvent(StoreEvent event) {
        // Events that can be repeated are always offered. Others are offered only until the store
        // records them as done.
        if (event.isDuplicatable() || !mMainStore.isEventDone(event)) {
            if (event.isLoginRequired() && !mMainCloud.isLoggedIn()) {
                alertToLogin();
                return;
            }
            String msg = event.getInfoMessage();
            // Quiet events without an info message skip the prompt and run at once.
            if ((msg == null) && event.isQuietMode()) {
                processEvent(event);
            } else {
                msg = (msg != null) ? msg :
                        String.format(BKResources.getLocalizedString(R.string.msg_store_006, "‘%s’ 이벤트에 참여하시겠습니까?"), event.getTitle());
                promptMessageWithNumber(1003,
                        BKResources.getLocalizedString(R.string.alert_submit_event, "이벤트 참여"), msg,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_submit, "참여하기"),
                        null);
                // Remembered alongside prompt 1003. A later prompt replaces the stored event.
                mEventToPrompt = event;
            }
        } else {
            String msg = event.getDoneMessage();
            // A quiet event without a done message stays silent when already done.
            if ((msg != null) || !event.isQuietMode()) {
                msg = (msg != null) ? msg : BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
                alertMessage(msg);
            }
        }
    }

    public void promptToCancelDownloadingFile(StoreFile file) {
        String msg = BKResources.getLocalizedString(R.string.msg_data_002, "다운로드를 취소하시겠습니까?");
        promptMessageWithNumber(1011,
                BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"), msg,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);
        // Remembered alongside prompt 1011, which is used for files. Item downloads use 1010.
        mFileToPrompt = file;
    }

    public void promptToCancelDownloadingItem(final MyBooksItem item) {
        // While a file is being unzipped, no cancel prompt is offered. The user is only told to
        // wait, and mItemToPrompt is left unchanged.
        if (item.isUnzippingFile()) {
            String msg = BKResources.getLocalizedString(R.string.msg_mybooks_031, "처리 중입니다. 잠시만 기다려 주세요.");
            showMessage(msg);
        } else {
            String msg = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_002, "「%s」의 다운로드를 취소하시겠습니까?"), item.getTitle());
            promptMessageWithNumber(1010,
                    BKResources.getLocalizedString(R.string.alert_cancel_downloading, "다운로드 취소 확인"), msg,
                    BKResources.getLocalizedString(R.string.label_no, "아니오"),
                    BKResources.getLocalizedString(R.string.label_yes, "예"),
                    null);
            mItemToPrompt = item;
        }
    }

    public void promptToDiscardBookForItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?"), item.getTitle());
        promptMessageWithNumber(1014,
                BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"), null);

        // mItemToPrompt is shared with the remove-item prompt, so a later prompt of either kind
        // replaces this item.
        mItemToPrompt = item;
    }

    public void promptToLogin() {
        promptToLoginWithMessage(BKResources.getLocalizedString(R.string.msg_cloud_018, "클라우드를 사용하면 더 편리하고 풍부한 독서를 하실 수 있습니다."));
    }

    public void promptToLoginWithMessage(String message) {
        promptMessageWithNumber(1002,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_login, "로그인"), null);
    }

    public void promptToPurchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_store_025, "‘%s’ 항목을 구매하시면 이용하실 수 있습니다."), product.getTitle());
        promptMessageWithNumber(1008,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null);

        // The product and its pricing are stored together with prompt 1008 and replaced by the
        // next purchase prompt.
        mProductToPrompt = product;
        mPricingProductToPrompt = pricingProduct;
    }

    public void promptToRateApp() {
        String message = BKResources.getLocalizedString(R.string.msg_app_002, "별점과 리뷰를 남겨주세요!");
        promptMessageWithNumber(1007,
                BKResources.getLocalizedString(R.string.alert_rate, "응원해주세요"),
                message,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_rate, "평가하기"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"), null);
    }

    public void promptToRemoveFile(StoreFile file) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_file_001, "‘%s’ 파일을 삭제하시겠습니까?"), file.getFilename());
        promptMessageWithNumber(1013,
                BKResources.getLocalizedString(R.string.alert_delete_data, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"), null);

        mFileToPrompt = file;
    }

    public void promptToRemoveItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_004, "「%s」 도서를 삭제하시겠습니까?"), item.getTitle());
        promptMessageWithNumber(1012,
                BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"), null);

        // Shares mItemToPrompt with the discard-book prompt; the later prompt's item replaces the
        // earlier one.
        mItemToPrompt = item;
    }

    public void promptToRestorePurchases() {
        String message = BKResources.getLocalizedString(R.string.msg_store_002, "구입목록을 스토어 계정으로 부터 복원합니다.");
        promptMessageWithNumber(1004,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }

    public void promptToUpdateApp(String appVersion) {
        String message = BKResources.getLocalizedString(R.string.msg_app_003, "지금 업데이트하시겠습니까?");
        promptMessageWithNumber(1005,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_stop_showing, "그만 보기"),
                BKResources.getLocalizedString(R.string.label_update, "업데이트"),
                BKResources.getLocalizedString(R.string.label_later, "나중에"), null);

        // The version is stored together with prompt 1005. Prompt 1007 also has three buttons but
        // stores nothing.
        mAppVersionToPrompt = appVersion;
    }

    public void purchaseProduct(StoreProduct product, PricingProduct pricingProduct) {
        final StoreProduct productRef = product;
        final PricingProduct pricingProductRef = pricingProduct;

        // The adult check comes before the precondition check, so an unverified user is sent to
        // verification rather than shown a generic failure alert.
        if (productRef.isAdultOnly() && !mMainStore.isAdultVerified()) {
            presentAdultView();
            return;
        }

        if (!satisfiesPreconditionsForProduct(product)) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다."));
            return;
        }

        String message = BKResources.getLocalizedString(R.string.info_waiting, "대기 중...");
        if (productRef.isFreeOfCharge()) {
            message = BKResources.getLocalizedString(R.string.info_purchasing_for_free, "무료 구매 중...");
        }

        // Checked after the free-of-charge test, so a pricing product that does not prompt always
        // shows the processing message, even for a free product.
        if (!pricingProductRef.promptsPurchase()) {
            message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
        }

        freezeWithMessage(message);

        // Payment products are cleared and rebuilt before the first attempt, so every attempt sees
        // data refreshed for this purchase.
        product.clearPaymentProducts();
        mMainStore.updateProductForPayment(product);

        // The purchase is not attempted here; it is retried from a delayed block until this
        // deadline passes, so the deadline is fixed once, before the first attempt.
        final Date timeout = NSDate.getDateWithTimeIntervalSinceNow(5000L);

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                tryToPurchaseProductUntilTimeout(productRef, pricingProductRef, timeout);
            }
        });

        // Set after the retry block is scheduled but before it can run, because the block is
        // delayed rather than run inline.
        mPurchasingProduct = true;
    }

    public void purchasePointsForProduct(StoreProduct product) {

        String identifier = null;
        // Only the first points identifier is used. With no identifiers, nothing happens and no
        // alert is shown.
        if (NSArray.safeArray(product.getPoints()).size() > 0) {
            identifier = product.getPoints().get(0);
        }

        if (identifier != null) {
            queryPointsForIdentifier(identifier, new RunBlock() {
                @Override
                public void run(Object param) {
                    StorePoints points = (StorePoints)param;
                    purchaseProductForPoints(points);
                }
            });
        }
    }

    /**
     * Resolves a product for the item from the first catalog with a matching display unit, then
     * queries it and starts the purchase, with points when the unit lists them.
     */
    public void purchaseProductForItem(final StoreItem item) {
        String product = null;

        MyBooksItem itemC = mBooksStorage.getItemForIdentifier(item.getIdentifier());
        // This product is only a fallback: a matching display unit with a purchase action
        // overrides it, even with null.
        product = itemC.getProduct();

        Collection<StoreCatalog> catalogs = mMainStore.getCatalogs().values();

        ArrayList<String> pointsIdentifiers = null;
        // Only the first catalog that has a display unit for the item is used.
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit unit = getDisplayUnitForPurchaseOfItem(item, catalog);
            if (unit == null) {
                continue;
            }

            String action = NSDictionary.getStringForKey(unit.getDataDict(), "action");
            // A missing action counts as a purchase. Any other action is handed to the display
            // unit and ends the purchase here.
            if (action == null || action.equals("purchase")) {
                product = NSDictionary.getStringForKey(unit.getDataDict(), "product");
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(unit);
                break;

            } else {
                // The item identifier is added only when the unit has none, so an identifier
                // already in the unit's data is kept.
                if (NSDictionary.getStringForKey(unit.getDataDict(), "item") == null) {
                    HashMap<String, Object> dict = new HashMap<String, Object>() {
                        {
                            put("item", item.getIdentifier());
                        }
                    };
                    unit.appendDataDict(dict);
                }

                performActionForDisplayUnit(action, unit, catalog);
                return;
            }
        }

        if (product == null) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다."));
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        queryProductForIdentifier(product, true, new RunBlock() {
            @Override
            public void run(Object param) {
                final StoreProduct product = (StoreProduct) param;
                final PricingProduct  pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                // Null means no display unit gave points identifiers, and the pricing product is
                // bought without a points list.
                if (finalPointsIdentifiers != null) {
                    queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StorePoints> finalPointsToPurchase = (ArrayList<StorePoints>) param;
                            pricingProduct.setPointsList(finalPointsToPurchase);
                            purchaseProduct(product, pricingProduct);
                        }
                    });
                } else {
                    purchaseProduct(product, pricingProduct);
                }
            }
        });
    }

    /**
     * Same flow as purchaseProductForItem, keyed by points instead of an item.
     */
    public void purchaseProductForPoints(final StorePoints points) {
        String product = null;

        // The catalogs are copied into a list before iterating.
        ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>(mMainStore.getCatalogs().values());

        ArrayList<String> pointsIdentifiers = null;
        // Only the first catalog that has a display unit for the points is used.
        for (StoreCatalog catalog : catalogs) {
            DisplayUnit unit = getDisplayUnitForPurchaseOfPoints(points, catalog);
            if (unit == null) {
                continue;
            }

            String action = NSDictionary.getStringForKey(unit.getDataDict(), "action");
            if (action == null || action.equals("purchase")) {
                product = NSDictionary.getStringForKey(unit.getDataDict(), "product");
                pointsIdentifiers = getPointsIdentifiersForDisplayUnit(unit);
                break;

            } else {
                // The check looks for a "points" key but the added entry uses the "item" key; keep
                // both in mind before changing either.
                if (NSDictionary.getStringForKey(unit.getDataDict(), "points") == null) {
                    HashMap<String, Object> dict = new HashMap<String, Object>() {
                        {
                            put("item", points.getIdentifier());
                        }
                    };
                    unit.appendDataDict(dict);
                }

                performActionForDisplayUnit(action, unit, catalog);
                return;
            }
        }

        if (product == null) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다."));
            return;
        }

        final ArrayList<String> finalPointsIdentifiers = pointsIdentifiers;
        queryProductForIdentifier(product, true, new RunBlock() {
            @Override
            public void run(Object param) {
                final StoreProduct product = (StoreProduct) param;
                final PricingProduct pricingProduct = mMainStore.getDefaultPricingProductForProduct(product);
                if (finalPointsIdentifiers != null) {
                    queryPointsListForIdentifiers(finalPointsIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StorePoints> finalPointsToPurchase = (ArrayList<StorePoints>) param;
                            pricingProduct.setPointsList(finalPointsToPurchase);
                            purchaseProduct(product, pricingProduct);
                        }
                    });
                } else {
                    purchaseProduct(product, pricingProduct);
                }
            }
        });
    }

    /**
     * Starts one store purchase for the whole list after every product passes the adult and
     * precondition checks.
     */
    public void purchaseProductList(ArrayList<StoreProduct> products, final String unitName, final StorePoints points) {
        final ArrayList<StoreProduct> productsRef = products;

        // 구매 가능한 상태인지 먼저 검사한다.
        for (final StoreProduct product : productsRef) {
            if (product.isAdultOnly() && !mMainStore.isAdultVerified()) {
                presentAdultView();
                return;
            }

            if (!satisfiesPreconditionsForProduct(product)) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_store_019, "상품 구매를 진행할 수 없습니다."));
                return;
            }
        }

        String message = BKResources.getLocalizedString(R.string.info_purchasing, "구매 진행 중...");
        freezeWithMessage(message);

        // As for one product, the payment products are rebuilt and the purchase waits for them.
        for (StoreProduct product : productsRef) {
            product.clearPaymentProducts();
            mMainStore.updateProductForPayment(product);
        }
        final Date timeout = NSDate.getDateWithTimeIntervalSinceNow(5000L);
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                tryToPurchaseProductListUntilTimeout(productsRef, unitName, points, timeout);
            }
        });
        mPurchasingProduct = true;
    }

    public void tryToPurchaseProductListUntilTimeout(final ArrayList<StoreProduct> products, final String unitName, final StorePoints points, final Date timeout) {
        for (StoreProduct product : products) {
            if (!product.canPurchaseInStore(unitName)) {
                if (new Date().after(timeout)) {
                    alertMessage(BKResources.getLocalizedString(R.string.msg_store_001, "구매 서버에 연결할 수 없습니다."));
                    unfreeze();
                } else {
                    BaseKit.performBlockAfterDelay(300L, new Runnable() {
                        @Override
                        public void run() {
                            tryToPurchaseProductListUntilTimeout(products, unitName, points, timeout);
                        }
                    });
                }
                return;
            }
        }
        mMainStore.purchaseProductList(products, unitName, points);
    }

    public void purchaseProductListWithParams(final PapyrusActionParams params,
                                              ArrayList<String> productIdentifiers,
                                              final StoreCatalog catalog) {
        // A purchase popup takes precedence and is shown even when the network is unreachable.
        String popupIdentifier = params.valueForProperty("purchase-popup");
        if (popupIdentifier != null) {
            presentPopupViewForIdentifier(popupIdentifier, catalog, params.paramsForProperty("purchase-popup-params"));
            return;
        }

        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        // Read before the asynchronous query, with the controller's current setting as the default
        // when the params omit it.
        final boolean ignoresAdding = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());

        queryProductListForIdentifiers(productIdentifiers, true, new RunBlock() {
            @Override
            public void run(Object param) {
                ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)param;
                purchaseProductListWithParams(params, products, ignoresAdding);
                // The follow-up action and script are scheduled right after the purchase starts,
                // not after it completes.
                scheduleActionWhenDoneWithParams(params, mActionDispatcher);
                scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            }
        });
    }

    /**
     * A failing product leads to guidance for that product and stops the whole list.
     */
    public void purchaseProductListWithParams(PapyrusActionParams params, ArrayList<StoreProduct> products, boolean ignoresAdding) {
        for (StoreProduct product : products) {
            if (!satisfiesPreconditionsForProduct(product)) {
                guideToSatisfyPreconditionsForProduct(product, params);
                return;
            }
        }

        String unitName = params.valueForProperty("store", "jalsavo");
        StorePoints points = getPointsForParams(params);
        purchaseProductList(products, unitName, points);

        // Set only after the list purchase starts. A precondition failure returns earlier and
        // leaves the flag unchanged.
        mIgnoresAddingItems = ignoresAdding;
    }

    public void purchaseProductWithParams(PapyrusActionParams params, String productIdentifier, StoreCatalog catalog) {
        // Network reachability decides whether the query may present UI, so offline lookups run
        // without it.
        boolean presents = BKNetwork.isNetworkReachable();
        queryProductForIdentifier(productIdentifier, presents, new RewardProductHandler(this, params, catalog));
    }

    public void purchaseProductWithParams(PapyrusActionParams params, StoreProduct product, StoreCatalog catalog, boolean ignoresAdding) {
        String popupIdentifier = params.valueForProperty("purchase-popup");
        if (popupIdentifier != null) {
            presentPopupViewForIdentifier(popupIdentifier, catalog, params.paramsForProperty("purchase-popup-params"));
            return;
        }

        if (!satisfiesPreconditionsForProduct(product)) {
            guideToSatisfyPreconditionsForProduct(product, params);
            return;
        }

        final boolean isFree = product.isFreeOfCharge();
        // Paid products prompt by default and free products do not, unless the params set
        // "prompts-purchase".
        boolean promptsPurchase = params.boolValueForProperty("prompts-purchase", !isFree);
        if (promptsPurchase) {
            // The prompt path returns before the network check and before mIgnoresAddingItems is
            // set.
            promptToPurchaseProduct(product, getPricingProductForParams(params));
            return;
        }

        if (!BKNetwork.isNetworkReachable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }

        purchaseProduct(product, getPricingProductForParams(params));
        // Set after the purchase is started, so it applies only when this method reaches the
        // purchase.
        mIgnoresAddingItems = ignoresAdding;
    }

    /**
     * Removes every local trace of the given products' items, then calls the handler with null on
     * the main thread.
     */
    public void purgeProductListForIdentifiers(final ArrayList<String> productIdentifiers, final RunBlock handler) {
        // Passes false for the with-data flag. Only each product's item identifiers and the
        // product list itself are used here.
        mMainStore.queryProductListForIdentifiers(productIdentifiers, false, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) object;

                // Read once, before the loop, so that every item is removed from the same default
                // bookcase.
                MyBooksItemList mainBookcase = mBookcaseStorage.getDefaultBookcase();

                // All storage edits below run inside the query callback, before anything is posted
                // to the main thread.
                for (StoreProduct product : productList) {
                    for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
                        MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                        // Each item is discarded, then removed from the default bookcase, the
                        // purchases bookcase and the recent list. This keeps it from being listed
                        // anywhere afterwards.
                        item.discard();
                        item.discardBook();
                        mBookcaseStorage.removeItemInBookcase(item, mainBookcase);
                        mBookcaseStorage.removeItemInPurchasesBookcase(item);
                        mRecentBooks.removeItem(item);
                    }
                }

                // Runs after all removals, because a series can only become empty once its last
                // item has been taken out.
                mBookcaseStorage.purgeEmptySeries();

                // Both lists are synchronized once, after the whole loop, rather than once per
                // item.
                mBookcaseStorage.synchronize();
                mRecentBooks.synchronize();

                // Purchase info is dropped only after the local items are gone, so the two stay
                // consistent once the purge finishes.
                mMainStore.removePurchaseInfoForProducts(productList);

                // The freeze is lifted, the flag is cleared and the caller is notified in that
                // order, all on the main thread. Nothing is passed to the handler.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(null);
                    }
                });
            }
        });
        // The flag is raised only after the query has been handed to the store. It stays true
        // until the posted block above runs.
        mQueryingData = true;
    }

    /**
     * Same pattern as every query wrapper below. The store callback's object is cast to the
     * expected type and handed over on the main thread. This wrapper never freezes, yet it always
     * unfreezes, so any freeze the caller put up ends when the result arrives. A null result is
     * passed through to the handler unchanged.
     */
    public void queryAdForIdentifier(final String adIdentifier, boolean withData, final RunBlock handler) {
        mMainStore.queryAdForIdentifier(adIdentifier, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreAd ad = (StoreAd) object;
                // The store callback may arrive on another thread. Only the posted block touches
                // view state and the flag.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(ad);
                    }
                });
            }
        });
        // Set after the call, as in every wrapper. A caller checking the flag sees true as soon as
        // this method returns.
        mQueryingData = true;
    }

    public void queryAppForIdentifier(final String appIdentifier, final RunBlock handler) {
        mMainStore.queryAppForIdentifier(appIdentifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreApp app = (StoreApp) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(app);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryAppListForIdentifiers(ArrayList<String> appIdentifiers, boolean withData, final RunBlock handler) {
        mMainStore.queryAppListForIdentifiers(appIdentifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreApp> appList = (ArrayList<StoreApp>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(appList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryEventForIdentifier(final String eventIdentifier, final RunBlock handler) {
        mMainStore.queryEventForIdentifier(eventIdentifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreEvent event = (StoreEvent) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(event);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryItemForIdentifier(final String itemIdentifier, boolean withData, final RunBlock handler) {
        mMainStore.queryItemForIdentifier(itemIdentifier, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreItem item = (StoreItem) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(item);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryItemListForIdentifiers(final ArrayList<String> itemIdentifier, boolean withData, final RunBlock handler) {
        mMainStore.queryItemListForIdentifiers(itemIdentifier, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(itemList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryItemListForProductInvoicesWithHandler(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        mMainStore.queryItemListForProductInvoices(invoices, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(itemList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, final RunBlock handler) {
        mMainStore.queryItemListForProducts(products, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(itemList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryMembershipForIdentifier(final String membershipIdentifier, final RunBlock handler) {
        mMainStore.queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreMembership membership = (StoreMembership) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(membership);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryMembershipListForIdentifiers(ArrayList<String> membershipIdentifiers, final RunBlock handler) {
        mMainStore.queryMembershipListForIdentifiers(membershipIdentifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(membershipList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryNotificationForIdentifier(String notificationId, final RunBlock handler) {
        mMainStore.queryNotificationForIdentifier(notificationId, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreNotification notification = (StoreNotification) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(notification);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryPointsForIdentifier(final String pointsIdentifier, final RunBlock handler) {
        mMainStore.queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
            @Override
            public void run(Object object) {
                final StorePoints points = (StorePoints) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(points);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryPointsListForIdentifiers(ArrayList<String> pointsIdentifiers, final RunBlock handler) {
        mMainStore.queryPointsListForIdentifiers(pointsIdentifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(pointsList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryProductForIdentifier(final String productIdentifier, boolean withData, final RunBlock handler) {
        mMainStore.queryProductForIdentifier(productIdentifier, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(product);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void queryProductListForIdentifiers(ArrayList<String> productIdentifiers, boolean withData, final RunBlock handler) {
        mMainStore.queryProductListForIdentifiers(productIdentifiers, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(productList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    /**
     * Takes no identifiers. The store decides which products count as purchases.
     */
    public void queryProductListForPurchases(final RunBlock handler) {
        mMainStore.queryProductListForPurchases(new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreProduct> products = (ArrayList<StoreProduct>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(products);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void querySeriesForIdentifier(String seriesIdentifier, boolean withData, final RunBlock handler) {
        mMainStore.querySeriesForIdentifier(seriesIdentifier, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreSeries series = (StoreSeries) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(series);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void querySeriesListForIdentifiers(ArrayList<String> seriesIdentifiers, boolean withData, final RunBlock handler) {
        mMainStore.querySeriesListForIdentifiers(seriesIdentifiers, withData, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(seriesList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, final RunBlock handler) {
        mMainStore.querySeriesListForItems(items, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) object;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        unfreeze();
                        mQueryingData = false;
                        handler.run(seriesList);
                    }
                });
            }
        });
        mQueryingData = true;
    }

    public void rateApp() {
        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        // The rating link comes from the "General/AppURL" entry of the shared app info.
        String rateAppURL = appInfo.getStringAtPath("General/AppURL");
        UIApplication.getSharedApplication().openURL(NSURL.getURLWithString(rateAppURL));
        // Called right after the link is opened. The suggest helper is told about it whether or
        // not the URL could be opened.
        mSuggestHelper.ignoreRatingApp();
    }

    /**
     * Freezes with the "registering coupon" message and starts registration. Nothing in this
     * method lifts the freeze again.
     */
    public void registerCoupon(StoreCoupon coupon) {
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering_coupon, "쿠폰 등록 중..."));
        mMainStore.registerCoupon(coupon);
    }

    public void registerCouponWithParams(PapyrusActionParams params, StoreCoupon coupon) {
        // Checked before any freeze. When offline, only an alert is shown and no freeze is left on
        // screen.
        if (!BKNetwork.isNetworkReachable()) {
            String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
            alertMessage(message);
            return;
        }

        // The "freezes" param defaults to true. Passing false registers the coupon without a
        // blocking message.
        if (params.boolValueForProperty("freezes", true)) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering_coupon, "쿠폰 등록 중..."));
        }

        // Registration starts before the follow-up action and script are scheduled. Both are
        // queued on the action dispatcher to run when the operation is done.
        mMainStore.registerCoupon(coupon);

        scheduleActionWhenDoneWithParams(params, mActionDispatcher);
        scheduleScriptWhenDoneWithParams(params, mActionDispatcher);

        // When the param is absent, the current value of ignoresAddingItems() is kept as the
        // default.
        mIgnoresAddingItems = params.boolValueForProperty("ignores-adding-items", ignoresAddingItems());
    }

    @Override
    public void release() {
        super.release();
    }

    public void reloadCatalogResources() {
        mMainStore.resetCatalogResources();
    }

    /**
     * Catalog changes reach hidden controllers as well. Controllers that are not the current
     * sub-view are only marked to reload later, and the current one reloads now if it has started.
     */
    public void reloadCatalogView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (!subViewController.isCurrentSubView())
                    subViewController.setNeedsReloading();
                else if (subViewController.isStarted())
                    subViewController.reloadCatalogView();
            }
        }

        // Popups follow the same rule as sub-views: marked if not current, reloaded if current and
        // started.
        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (!popupController.isCurrentSubView())
                    popupController.setNeedsReloading();
                else if (popupController.isStarted())
                    popupController.reloadCatalogView();
            }
        }

        // The main controller is assumed to be set. The sidebar is optional and is checked for
        // null.
        if (mMainController.isStarted())
            mMainController.reloadCatalogView();

        if (mSidebarController != null && mSidebarController.isStarted())
            mSidebarController.reloadCatalogView();
    }

    /**
     * Unlike the catalog reload, controllers that have not started are skipped without being
     * marked. The same applies to the packages, purchases, readings and works reloads below.
     */
    public void reloadMyBooksView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (subViewController.isStarted())
                    subViewController.reloadMyBooksView();
            }
        }

        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (popupController.isStarted())
                    popupController.reloadMyBooksView();
            }
        }
    }

    public void reloadPackagesView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (subViewController.isStarted()) {
                    subViewController.reloadPackagesView();
                }
            }
        }

        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (popupController.isStarted()) {
                    popupController.reloadPackagesView();
                }
            }
        }
    }

    public void reloadPurchasesView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (subViewController.isStarted()) {
                    subViewController.reloadPurchasesView();
                }
            }
        }

        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (popupController.isStarted()) {
                    popupController.reloadPurchasesView();
                }
            }
        }
    }

    public void reloadReadingsView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (subViewController.isStarted()) {
                    subViewController.reloadReadingsView();
                }
            }
        }

        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (popupController.isStarted()) {
                    popupController.reloadReadingsView();
                }
            }
        }
    }

    public void reloadWorksView() {
        for (Object object : mSubViewControllers.values()) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController subViewController = (StoreViewBaseController) object;
                if (subViewController.isStarted()) {
                    subViewController.reloadWorksView();
                }
            }
        }

        for (Object object : mPopupControllers) {
            if (object instanceof StoreViewBaseController) {
                StoreViewBaseController popupController = (StoreViewBaseController) object;
                if (popupController.isStarted()) {
                    popupController.reloadWorksView();
                }
            }
        }
    }

    /**
     * Removes one stored file, either after asking the user or at once, depending on the "prompts"
     * param, which defaults to true.
     */
    public void removeFileWithParams(PapyrusActionParams params, String filename, StoreCatalog catalog) {
        String basePath = getBasePathForCatalogWithParams(catalog, params);
        // The file is looked up under the base path chosen for this catalog and these params. The
        // same filename under another base path resolves to a different file.
        StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);

        // On the prompting path, the action and script are only scheduled. They are not performed
        // here, so they stay queued for later.
        if (params.boolValueForProperty("prompts", true)) {
            promptToRemoveFile(file);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
        } else {
            // Without a prompt the file is removed immediately. It is passed as a one-element
            // array.
            removeFiles(NSArray.getArrayWithObjects(new StoreFile[]{file}));

            // Each follow-up is scheduled first and then performed at once with a null result.
            // Performing before scheduling would leave nothing queued to run.
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            performActionWhenDoneWithResult(null, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            performScriptWhenDoneWithResult(null, mActionDispatcher);
        }
    }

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

        // The current subview removed leaves the container empty: the recent subview's key, which
        // names the removed one, is cleared, so the default subview shows.
        if (identifier.equals(mCurrentSubView)) {
            clearRecentSubView();
            restoreRecentSubView();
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


    // MARK: - Start and Terminate

    public void restoreRecentSubView() {
        String subView = getUserDefaults().getString("MainView:RecentSubView", null);
        String target;

        if (!restoresRecentSubView()) {
            subView = getDefaultSubView();
            target = getTargetForDefaultSubView();
        } else {
            target = "embed";
        }
        // A saved name with no display unit falls back to the default, the same as when nothing
        // was saved. If there is no default either, nothing is shown.
        if (subView == null || getDisplayUnitForSubView(subView) == null) {
            subView = getDefaultSubView();
            target = getTargetForDefaultSubView();
        }
        if (subView != null) {
            // Only the "popup" target presents the view. A null or any other target embeds it.
            if (target != null && target.equals("popup")) {
                presentSubView(subView);
            } else {
                setSubView(subView);
            }
        }
    }

    public boolean restoresRecentSubView() {
        // An app catalog without the "restores-recent-subview" key counts as true. The "MainApp"
        // catalog must exist.
        if (NSDictionary.getBoolForKey(mMainStore.getCatalogForIdentifier("MainApp").getDataDict(),
                "restores-recent-subview", true)) {
            return true;
        }
        return false;
    }

    public void rotateToSubViewOrientation(SubViewController.SubViewOrientation orientation) {
        if (mMainController.getOrientation() != orientation) {
            if (mMainController.supportsOrientation(orientation)) {
                mMainController.setOrientation(orientation);
            }
        }
        if (mSidebarController != null && mSidebarController.getOrientation() != orientation) {
            if (mSidebarController.supportsOrientation(orientation)) {
                mSidebarController.setOrientation(orientation);
            }
        }
        for (SubViewController controller : mSubViewControllers.values()) {
            if (controller.getOrientation() != orientation) {
                if (controller.supportsOrientation(orientation)) {
                    controller.setOrientation(orientation);
                }
            }
        }
        for (SubViewController controller : mPopupControllers) {
            if (controller.getOrientation() != orientation) {
                if (controller.supportsOrientation(orientation)) {
                    controller.setOrientation(orientation);
                }
            }
        }
        // The orientation is recorded even when no controller supports it, because setSubView uses
        // it for controllers shown later.
        mSubViewOrientation = orientation;
    }

    // MARK: - Preconditions

    public boolean satisfiesPreconditionsForProduct(StoreProduct product) {
        ArrayList<String> requiredProducts = product.getRequiredProducts();
        ArrayList<String> requiredEvents = product.getRequiredEvents();
        ArrayList<String> requiredMemberships = product.getRequiredMemberships();
        ArrayList<String> requiredPoints = product.getRequiredPoints();

        if (requiredProducts != null && requiredProducts.size() > 0) {
            // A required product counts as owned if it was bought through the store or is held in
            // the cloud.
            if (!mMainStore.hasAnyPurchasedProduct(requiredProducts) && !mMainCloud.hasAnyProduct(requiredProducts)) {
                return false;
            }
        }
        if (requiredEvents != null && requiredEvents.size() > 0) {
            if (!mMainStore.hasAnyDoneEvent(requiredEvents)) {
                return false;
            }
        }
        if (requiredMemberships != null && requiredMemberships.size() > 0) {
            if (!mMainStore.hasAnyValidMembership(requiredMemberships)) {
                return false;
            }
        }
        if (requiredPoints != null && requiredPoints.size() > 0) {
            if (!mMainStore.hasAnyUsablePoints(requiredPoints)) {
                return false;
            }
        }
        return true;
    }

    // MARK: - State

    public void saveRecentSubView() {
        SharedPreferences ud = getUserDefaults();
        SharedPreferences.Editor editor = ud.edit();

        // With no current sub view, the previously saved name stays. apply() writes in the
        // background.
        if (mCurrentSubView != null) {
            editor.putString("MainView:RecentSubView", mCurrentSubView);
            editor.apply();
        }
    }

    // MARK: - Schedules

    public void scheduleActionForDataDictWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForDataDict(mainDict);
                return;
            }
        }
        if (!NSDictionary.getBoolForKey(mainDict, "prevents-open-app")) {
            this.openAppForIdentifier(identifier);
            mActionDictForApp = mainDict;
        }
    }

    /**
     * Unlike the action and script variants, notifications always open the target app, because
     * "prevents-open-app" is not checked.
     */
    public void scheduleActionForNotificationWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performActionForNotification(mainDict);
                return;
            }
        }
        openAppForIdentifier(identifier);
        mNotificationDictForApp = mainDict;
    }

    public void scheduleActionWhenDoneWithParams(final PapyrusActionParams params, SubViewController controller) {
        // A null controller falls back to the topmost sub view. Only store views can hold a
        // deferred action; any other controller ignores it.
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).scheduleActionWhenDoneWithParams(params);
        }
    }

    public void scheduleDownloadingFile(StoreFile file) {
        // The queue is saved right after the add so the reservation is kept on disk.
        mFileStorage.addFileToDownloadQueue(file);
        mFileStorage.saveDownloadQueue();

        updateCatalogView();

        String msg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(msg);
    }

    public void scheduleDownloadingItem(MyBooksItem item) {
        // Only book items are checked for storage space; store files are queued without this
        // check.
        if (!hasEnoughStorage()) {
            String msg = BKResources.getLocalizedString(R.string.msg_mybooks_029, "허용된 저장 용량을 초과하였습니다.");
            alertMessage(msg);
            return;
        }

        mBooksStorage.addItemToDownloadQueue(item);
        mBooksStorage.saveDownloadQueue();

        updateCatalogView();

        String msg = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(msg);
    }

    /**
     * Handlers added before initialization are queued. Once mInitializeDone is set, they run
     * immediately and synchronously with a null parameter.
     */
    public void scheduleInitialHandler(RunBlock handler) {
        if (!mInitializeDone) {
            mInitialHandlers.add(handler);
        } else {
            handler.run(null);
        }
    }

    /**
     * Each date becomes one local notification "<id>:<index>", requested the way the store views
     * request theirs. Its user info names the notification ("n") and the app, so that a tap
     * reaches performActionForNotification.
     */
    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("n", notification.getIdentifier());
        if (getIdentifier() != null) {
            userInfo.put("app", getIdentifier());
        }
        for (int i = 0; i < dates.size(); i++) {
            UNNotificationContent content = new UNNotificationContent();
            content.setTitle(notification.getTitle());
            content.setBody(notification.getMessage());
            content.setUserInfo(userInfo);
            long delay = dates.get(i).getDate().getTime() - System.currentTimeMillis();
            UNUserNotificationCenter.getCurrentCenter().addNotificationRequest(UNNotificationRequest.createRequestWithIdentifier(
                    String.format(Locale.US, "%s:%d", notification.getIdentifier(), i), content,
                    UNTimeIntervalNotificationTrigger.createTriggerWithTimeInterval(delay, false)), null);
        }
    }

    public void scheduleNotificationWithParams(final PapyrusActionParams params, final String identifier) {
        queryNotificationForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreNotification notification = (StoreNotification)param;
                ArrayList<NotificationDate> dates = getNotificationDatesForParams(params);

                if (dates != null) {
                    scheduleNotificationWithDates(notification, dates);
                }

                // The confirmation is shown even when no dates were derived from the params.
                String msg = BKResources.getLocalizedString(R.string.msg_notification_001, "로컬 알림이 등록되었습니다.");
                showMessage(msg);
            }
        });
    }

    public void scheduleScriptForDataDictWithAppIdentifier(final HashMap<String, Object> mainDict, final String identifier) {
        if (getPresentedViewController() instanceof  MainViewBaseController) {
            MainViewBaseController mainController = (MainViewBaseController) getPresentedViewController();

            if (mainController.getIdentifier().equals(identifier)) {
                mainController.performScriptForDataDict(mainDict);
                return;
            }
        }
        if (!NSDictionary.getBoolForKey(mainDict, "prevents-open-app")) {
            this.openAppForIdentifier(identifier);
            mScriptDictForApp = mainDict;
        }
    }

    public void scheduleScriptWhenDoneWithParams(final PapyrusActionParams params, SubViewController controller) {
        if (controller == null) {
            controller = getTopmostSubViewController();
        }
        if (controller instanceof StoreViewBaseController) {
            ((StoreViewBaseController)controller).scheduleScriptWhenDoneWithParams(params);
        }
    }

    // MARK: - Accessors

    public void setCurrentSubView(String subViewName) {
        mCurrentSubView = subViewName;
    }

    public void setDeferredAppParams(HashMap<String, Object> mainDict, Uri url) {
        // An action takes precedence over a script. If the dict has neither, both stored dicts
        // stay as they were. The URL is replaced every time, even with null.
        if (NSDictionary.getStringForKey(mainDict, "action") != null) {
            mActionDictForApp = mainDict;
        } else if (NSDictionary.getStringForKey(mainDict, "script") != null) {
            mScriptDictForApp = mainDict;
        }
        mOpenURLForApp = url;
    }

    /**
     * Each shared per-app object is released before the one for the new identifier and storage
     * path is fetched, so the old app's instances are not kept alive.
     */
    public void setIdentifier(String identifier, String storagePath, PapyrusPackage appPackage) {
        mIdentifier = identifier;
        mStoragePath = storagePath;
        mAppPackage = appPackage;

        // Observers are removed from the old instances before they are released and added to the
        // new ones at the end. This controller then only gets callbacks from the current app's
        // store, cloud, tracker and article store.
        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        mArticleStore.removeObserver(this);

        MainStore.releaseMainStore(mMainStore);
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, storagePath);

        MainCloud.releaseMainCloud(mMainCloud);
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, storagePath);

        MainTracker.releaseMainTracker(mMainTracker);
        mMainTracker = MainTracker.getMainTrackerForIdentifier(identifier, storagePath);

        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        mMainAnalytics = MainAnalytics.getMainAnalyticsForIdentifier(identifier, storagePath);

        ArticleStore.releaseMainStore(mArticleStore);
        mArticleStore = ArticleStore.getMainStoreForIdentifier(identifier, storagePath);

        PackageStorage.releaseMainStorage(mPackageStorage);
        mPackageStorage = PackageStorage.getMainStorageForIdentifier(identifier, storagePath);

        MyBooksStorage.releaseMainStorage(mBooksStorage);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, storagePath);

        StoreFileStorage.releaseMainStorage(mFileStorage);
        mFileStorage = StoreFileStorage.getMainStorageForIdentifier(identifier, storagePath);

        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        mBookcaseStorage = BookcaseStorage.getMainStorageForIdentifier(identifier, storagePath);

        WorkManager.releaseWorkManager(mWorkManager);
        mWorkManager = WorkManager.getWorkManagerForIdentifier(identifier, storagePath);

        RightsManager.releaseMainManager(mRightsManager);
        mRightsManager = RightsManager.getMainManagerForIdentifier(identifier, storagePath);

        RecentBookList.releaseMainList(mRecentBooks);
        mRecentBooks  = RecentBookList.getMainListForIdentifier(identifier, storagePath);

        ReadingNoteList.releaseMainList(mReadingNotes);
        mReadingNotes = ReadingNoteList.getMainListForIdentifier(identifier, storagePath);

        ReadingHistory.releaseMainHistory(mReadingHistory);
        mReadingHistory = ReadingHistory.getMainHistoryForIdentifier(identifier, storagePath);

        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        mPlaylistStorage  = PlaylistStorage.getMainStorageForIdentifier(identifier, storagePath);

        WishList.releaseMainList(mWishList);
        mWishList = WishList.getMainListForIdentifier(identifier, storagePath);

        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
        mScriptRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier(identifier, storagePath);

        BKWebProcessPool.releaseProcessPool(mWebProcessPool);
        mWebProcessPool = BKWebProcessPool.getProcessPoolForIdentifier(identifier, storagePath);

        AppSettings.releaseMainSettings(mAppSettings);
        mAppSettings =  AppSettings.getMainSettingsForIdentifier(identifier, storagePath);

        UserSettings.releaseMainSettings(mUserSettings);
        mUserSettings = UserSettings.getMainSettingsForIdentifier(identifier, storagePath);

        // ReadingSeries is created fresh on every call rather than shared per identifier.
        mReadingSeries = new ReadingSeries();

        mUserDefaults = NSUserDefaults.getUserDefaultsWithSuiteName(identifier);

        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        mArticleStore.addObserver(this);

        mPackageStorage.setDelegate(this);

        // Ads are loaded only after mAppSettings points at the new app's settings.
        AdsStore mainStore = AdsStore.getMainStore();
        mainStore.loadAdsWithSettings(mAppSettings);
    }

    public void setSubView(String name) {
        SubViewController oldController = getCurrentSubViewController();
        SubViewController newController = getSubViewControllerForSubView(name,false);

        // When the requested view is unknown or already current, no switch happens, but the
        // sidebar below is still dismissed.
        if (newController != null && oldController != newController) {

            if (newController.isLoginRequired()) {
                if (!mMainCloud.isLoggedIn()) {
                    alertToLogin();
                    return ;
                }
            }

            // 접근가능한 멤버십이 있는지 여부를 검사한다.
            ArrayList<String> memberships = newController.getRequiredMemberships();

            if (memberships != null && memberships.size() > 0) {
                if (!mMainStore.hasAnyValidMembership(memberships)) {
                    String msg = BKResources.getLocalizedString(R.string.msg_store_027, "멤버십에 가입해야 이용할 수 있습니다.");
                    alertMessage(msg);
                    return;
                }
            }

            // 새 컨트롤러의 화면 방향을 설정한다.
            SubViewController.SubViewOrientation orientation = mSubViewOrientation;
            // The current orientation is kept if the new view supports it. Otherwise the view's
            // preferred orientation is used.
            if (!newController.supportsOrientation(orientation)) {
                orientation = newController.getPreferredOrientation();
            }

            // The new view starts fully transparent and is added on top, so it fades in over the
            // old one.
            UIView.setAlpha(newController.getView(), 0);

            UIView.setFrame(newController.getView(), UIView.getBounds(mMainController.getContainerView()));

            // 서브뷰의 경우 자동 크기 조절 모드를 전체 다로 한다
            UIView.setAutoresizingMask(newController.getView(), UIView.UIViewAutoresizingFlexibleSize);

            newController.setOrientation(orientation);
            mMainController.getContainerView().addView(newController.getView());

            // The two views cross-fade over 400 ms. The old view gets viewDidDisappear only after
            // the animation ends. Its presented views are dismissed before the fade starts.
            if (oldController != null) {
                oldController.dismissPresentedViews();
                BKAnimator.animateWithDuration(400, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setAlpha(newController.getView(), 1);
                        UIView.setAlpha(oldController.getView(), 0);
                    }
                }, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        oldController.viewDidDisappear();
                    }
                });
            } else {
                // With no previous view, the new view is shown at once without animation.
                UIView.setAlpha(newController.getView(), 1);
            }

            // viewWillAppear를 실행한다.
            if (!mViewAppearsFirstTime) {
                // viewWillAppear is skipped while the main view is appearing for the first time. A
                // controller that has not started yet gets the call deferred instead.
                if (newController.isStarted()) {
                    newController.viewWillAppear();
                } else {
                    newController.scheduleViewWillAppear();
                }
            }

            // The throbber is detached and reattached so it follows the new sub view.
            if (mThrobberView != null) {
                mThrobberView.didDisappear();
                mThrobberView.setSubView(name, null);
                mThrobberView.didAppear();
            }

            // This must come before saveRecentSubView, which reads mCurrentSubView.
            setCurrentSubView(name);

            // 상태바를 업데이트한다.
            updateStatusBarAppearance();

            // 화면 자동 꺼짐을 업데이트한다.
            updateIdleTimerStatus();

            // 화면 캡쳐 상태를 업데이트한다.
            updateScreenCaptureStatus();

            // 오디오 세션의 타입을 업데이트한다.
            updateAudioSessionType();

            // 화면 방향을 결정한다.
            configureOrientation();

            // 현재 뷰의 ID를 저장한다.
            saveRecentSubView();

            // 화면 전환이 완료되었음을 알린다.
            didSwitchSubView(name);
        }
        // 사이드바가 있다면 닫아준다.
        if (mSidebarController != null) {
            dismissSidebarView();
        }
    }

    public void setThrobberView(SubViewThrobberView throbberView) {
        mThrobberView = throbberView;
    }

    /**
     * Payment setup finishes when the last agent's handler fires. Agents are tracked by their
     * store key, so the run ends when that map becomes empty. With no agents at all, no handler
     * ever runs, so completeProcessingPurchases is not called and mPaymentStoresSetupDone stays
     * false.
     */
    public void setupPaymentStores() {
        final HashMap<Object, PaymentAgent> waitingAgents = new HashMap<Object, PaymentAgent>();

        for (final PaymentAgent agent : mMainStore.getPaymentAgents()) {
            agent.startSetupWithHandler(new RunBlock() {
                @Override
                public void run(Object param) {
                    // The handler parameter must be a Boolean. A failed setup only disables that
                    // agent's store and still counts toward completion.
                    boolean success = (Boolean)param;

                    if (!success) {
                        mMainStore.disablePaymentStore(agent.getStore());
                    }
                    waitingAgents.remove(agent.getStore());

                    if (waitingAgents.size() == 0) {
                        completeProcessingPurchases();
                        mPaymentStoresSetupDone = true;
                    }
                }
            });
            waitingAgents.put(agent.getStore(), agent);
        }
    }

    public void shareText(String text) {
        Intent it = new Intent();

        it.setAction("android.intent.action.SEND");
        it.putExtra("android.intent.extra.TEXT", text);
        it.setType("text/plain");

        // The chooser is created with a null title.
        Intent intent = Intent.createChooser(it, null);
        startActivity(intent);
    }

    public void shareURL(Uri url) {
        Intent it = new Intent();

        it.setAction("android.intent.action.SEND");
        it.putExtra("android.intent.extra.TEXT", url.toString());
        it.setType("text/plain");

        Intent intent = Intent.createChooser(it, null);
        startActivity(intent);
    }

    @Override
    public boolean shouldAutorotate() {
        // The topmost sub view, or the main controller if there is none, can veto rotation.
        // Otherwise the decision falls to the superclass.
        SubViewController subViewController = getTopmostSubViewController();

        if (subViewController == null) {
            subViewController = mMainController;
        }
        if (subViewController != null) {
            if (!subViewController.shouldAutorotate())
                return false;
        }
        return super.shouldAutorotate();
    }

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
            message = BKResources.getLocalizedString(R.string.msg_store_015, "쿠폰 교환에 실패했습니다.");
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

            if (errorCode == BaseKit.NetworkError) {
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

            if (errorCode == BaseKit.NetworkError) {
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

            if (errorCode == BaseKit.NetworkError) {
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

            if ( errorCode == BaseKit.NetworkError ) {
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

            if (errorCode == BaseKit.NetworkError) {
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

            if (errorCode == BaseKit.NetworkError) {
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

            if (errorCode == BaseKit.NetworkError) {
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

            if ( errorCode == BaseKit.NetworkError ) {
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

            if (errorCode == BaseKit.NetworkError) {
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

    public void stopAllFloatingsForPackage(PapyrusPackage pkg) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();
        // pkg must be non-null, since its identifier selects which floatings are stopped.
        appDelegate.stopAllFloatingsForAppIdentifier(pkg.getIdentifier());
    }

    public void stopAllWorkServicesForPackage(PapyrusPackage pkg) {
        BaseAppDelegate appDelegate = (BaseAppDelegate) BKAppDelegate.getSharedDelegate();

        // Works are removed from the manager before the services stop and the views reload, so the
        // reloaded lists no longer show them.
        mWorkManager.removeAllWorksForAppIdentifier(pkg.getIdentifier());
        appDelegate.stopAllWorkServicesForAppIdentifier(pkg.getIdentifier());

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
            if ( error == BaseKit.NetworkError )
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
                        final MyBooksItem itemToOpen = mItemToOpen;
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            @Override
                            public void run() {
                                downloadItemImmediately(itemToOpen);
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
            if ( error == BaseKit.NetworkError )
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
            if ( error == BaseKit.NetworkError )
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
            if ( error == BaseKit.NetworkError )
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
            if ( error == BaseKit.NetworkError )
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
            if ( error == BaseKit.NetworkError )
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
            if ( error == BaseKit.NetworkError )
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

    /**
     * A token the server refuses (taken already, or unknown) is told to the user, and the page
     * frozen for it comes free, its action and script when done dropped.
     */
    @Override
    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int error) {
        alertMessageWithError(BKResources.getLocalizedString(R.string.msg_store_030, "요청한 정보를 찾을 수 없습니다."), error);
        unfreeze();
        cancelScheduledActionWhenDoneForActionDispatcher(null);
        cancelScheduledScriptWhenDoneForActionDispatcher(null);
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
                if ( error == BaseKit.NetworkError )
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
                if (error == BaseKit.NetworkError) {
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

    @Override
    public void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String identifier) {
    }

    @Override
    public void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> records) {
    }

    // Retries every 300 ms until the product becomes purchasable or the timeout passes.
    public void tryToPurchaseProductUntilTimeout(final StoreProduct product, final PricingProduct pricingProduct, final Date timeout) {
        // The product is polled instead of purchased right away; only the timeout path unfreezes
        // here, so the success path leaves the freeze for whatever handles the purchase result.
        if (!pricingProduct.canPurchase()) {
            Date currentDate = new Date();
            if (currentDate.after(timeout)) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_store_001, "구매 서버에 연결할 수 없습니다."));
                unfreeze();
                return;
            } else {
                // Re-entering through a delayed block keeps the stack flat, however many 300 ms
                // retries run before the timeout.
                BaseKit.performBlockAfterDelay(300L, new Runnable() {
                    @Override
                    public void run() {
                        tryToPurchaseProductUntilTimeout(product, pricingProduct, timeout);
                    }
                });
                return;
            }
        } else {
            mMainStore.purchaseProduct(product, pricingProduct);
        }
    }

    /**
     * The flag and the suggest helper are reset at once, but the throbber is removed 100 ms later,
     * and only if no new freeze started in the meantime.
     */
    public void unfreeze() {
        if (mThrobberView != null) {
            BaseKit.performBlockAfterDelay(100L, new Runnable() {
                @Override
                public void run() {
                    AppViewBaseController viewController = null;
                    if (isAppViewControllerPresented()) {
                        viewController = getPresentedAppViewController();
                    }
                    // mIsFreezing is read again inside the block: if a freeze happened within the
                    // 100 ms, the throbber stays up and the app view controller stays frozen.
                    if (!mIsFreezing) {
                        if (viewController != null) {
                            viewController.unfreezeForOwner(MainViewBaseController.this);
                        }
                        mThrobberView.didSuspend();
                        mThrobberView.removeFromSuperview();
                    }
                }
            });
        }
        mIsFreezing = false;
        mSuggestHelper.didUnfreeze();
    }

    /**
     * The store link comes from General/AppURL in the shared app info, not from the identifier;
     * the identifier only marks that update as handled for the suggest helper.
     */
    public void updateApp(String identifier) {
        final PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        final String urlString = appInfo.getStringAtPath("General/AppURL");
        UIApplication.getSharedApplication().openURL(NSURL.getURLWithString(urlString));
        mSuggestHelper.ignoreUpdatingApp(identifier);
    }

    /**
     * An identifier with no bound views is a no-op.
     */
    public void updateBindingDataForIdentifier(String identifier, HashMap<String, Object> itemInfo, HashMap<String, Object> fileInfo) {
        ArrayList<StoreBaseView> views = mDataBindings.get(identifier);
        if (views != null) {
            for (StoreBaseView view : views) {
                view.updateBindingDataForIdentifier(identifier, itemInfo, fileInfo);
            }
        }
    }

    /**
     * Only the topmost sub view is refreshed, not hidden store views; mIgnoreUpdatingCatalogView
     * suppresses every refresh here.
     */
    public void updateCatalogView() {
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController instanceof StoreViewBaseController) {
            StoreViewBaseController storeViewController = (StoreViewBaseController)topmostSubViewController;
            if (storeViewController.isStarted() && !mIgnoreUpdatingCatalogView) {
                storeViewController.updateCatalogView();
            }
        }
        if ((mMainController != null) && mMainController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mMainController.updateCatalogView();
        }
        if ((mSidebarController != null) && mSidebarController.isStarted() && !mIgnoreUpdatingCatalogView) {
            mSidebarController.updateCatalogView();
        }
    }

    /**
     * Opens the file directly when it has no URL, a file URL, or is already valid on disk;
     * otherwise it is downloaded first and opened later.
     */
    public void updateFileWithParams(PapyrusActionParams params, String filename, StoreCatalog catalog) {
        String basePath = getBasePathForCatalogWithParams(catalog, params);
        final StoreFile file = mFileStorage.getFileForFilename(filename, basePath, catalog);
        // The format defaults to "bxp" when the params give none.
        final String format = params.valueForProperty("format", "bxp");
        final Uri url = params.URLForProperty("url");
        file.setURL(url);
        file.setNeedsUnzip(params.boolValueForProperty("needs-unzip", false));
        file.setParams(params.getAllValues());

        String storageRootName = params.valueForProperty("storage-path");
        // A package is looked up by storage root only when none is open yet; if the lookup fails,
        // the method returns without opening, downloading or alerting.
        if (storageRootName != null) {
            if (mOpenedPackage == null) {
                mOpenedPackage = mPackageStorage.getPackageWithRootPath(storageRootName);
                if (mOpenedPackage == null) {
                    return;
                }
            }
        }

        if ((url == null) || NSURL.isFileURL(url) || file.isValid()) {
            final boolean force = params.boolValueForProperty("force", false);
            // For a file URL the source is copied into the store path when the local copy is
            // invalid or "force" is set, and an existing directory there is removed first so the
            // copy replaces it.
            if ((url != null) && NSURL.isFileURL(url)) {
                if (!file.isValid() || force) {
                    if (BKFileManager.directoryExistsAtPath(file.getPath())) {
                        BKFileManager.removeItemAtPath(file.getPath());
                    }
                    BKFileManager.copyItemAtPath(url.getPath(), file.getPath());
                }
            }
            // Paths on removable storage need write permission first; the file is opened from the
            // permission callback, which runs whatever the result.
            if (BaseKit.existsPathInRemovableStorage(file.getPath()) && !BaseKit.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                BaseKit.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        openFileWithFormat(file, format);
                    }
                });
            } else {
                openFileWithFormat(file, format);
            }
        } else {
            // No network means an alert and nothing else, so no freeze is left on screen.
            if (!BKNetwork.isNetworkReachable()) {
                alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
                return;
            }
            freezeWithProgressMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중"));

            // The download starts 10 ms later, after this method has stored mFileToOpen and
            // mFormatToOpen below, so those fields are set before the download runs.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    downloadFileImmediately(file);
                }
            });

            mFileToOpen = file;
            mFormatToOpen = format;
        }
    }

    /**
     * The books item is fetched before the queries run; the item and its series are queried in
     * turn and the series result is not used, so the download step always waits for both.
     */
    public void updateItemWithParams(PapyrusActionParams params, String identifier) {
        final MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
        this.queryItemForIdentifier(identifier, false, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreItem item = (StoreItem)param;
                querySeriesListForIdentifiers((ArrayList) NSArray.safeArray(item.getSeries()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // A second request for an item already queued asks to cancel instead of
                        // queueing it twice.
                        if (mBooksStorage.containsItemInDownloadQueue(booksItem)) {
                            promptToCancelDownloadingItem(booksItem);
                        } else {
                            scheduleDownloadingItem(booksItem);
                        }
                    }
                });
            }
        });
    }

    /**
     * Both registered sub views and popups are updated, but only store controllers that have
     * started.
     */
    public void updatePackagesViewForPackage(PapyrusPackage pp) {
        Collection<SubViewController> subViewControllers = mSubViewControllers.values();
        for (SubViewController subViewController : subViewControllers) {
            if (subViewController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController)subViewController;
                if (storeViewController.isStarted()) {
                    storeViewController.updatePackagesViewForPackage(pp);
                }
            }
        }
        // Popups are kept apart from mSubViewControllers, so they need their own pass.
        Collection<SubViewController> popupControllers = mPopupControllers;
        for (SubViewController popupController : popupControllers) {
            if (popupController instanceof StoreViewBaseController) {
                StoreViewBaseController storeViewController = (StoreViewBaseController)popupController;
                if (storeViewController.isStarted()) {
                    storeViewController.updatePackagesViewForPackage(pp);
                }
            }
        }
    }

    @Override
    public void updateStatusBarAppearance() {
        super.updateStatusBarAppearance();
        // The throbber always covers the whole view, so its frame follows every layout or status
        // bar change.
        if (mThrobberView != null) {
            mThrobberView.setFrame(UIView.getBounds(getView()));
        }
    }

    @Override
    public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper suggestHelper, String message) {
        promptToLoginWithMessage(message);
    }

    @Override
    public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) {
        promptToRateApp();
    }

    @Override
    public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper suggestHelper, String identifier) {
        return mMainStore.getProductForIdentifier(identifier);
    }

    /**
     * Only controllers that are the current sub view are told; one that has not started yet gets
     * its scheduled appearance cancelled instead.
     */
    public void viewDidDisappear() {
        if (mMainController != null) {
            if (mMainController.isCurrentSubView()) {
                if (mMainController.isStarted()) {
                    mMainController.viewDidDisappear();
                } else {
                    mMainController.cancelViewWillAppear();
                }
            }
        }
        if (mSidebarController != null) {
            if (mSidebarController.isCurrentSubView()) {
                if (mSidebarController.isStarted()) {
                    mSidebarController.viewDidDisappear();
                } else {
                    mSidebarController.cancelViewWillAppear();
                }
            }
        }
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController != null) {
            if (topmostSubViewController.isCurrentSubView()) {
                if (topmostSubViewController.isStarted()) {
                    topmostSubViewController.viewDidDisappear();
                } else {
                    topmostSubViewController.cancelViewWillAppear();
                }
            }
        }
        // The minimized controller is always notified, whatever its current state.
        if (mMinimizedController != null) {
            mMinimizedController.viewDidDisappear();
        }
        removeKeyboardNotifications();
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // Runs after the base class so the subclass hooks see the finished base state.
        this.viewDidDisappear();
    }

    @Override
    public void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();
        if (mThrobberView != null) {
            mThrobberView.setFrame(UIView.getBounds(getView()));
        }
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        mMainStore.addObserver(this);
        mMainCloud.addObserver(this);
        mMainTracker.addObserver(this);
        mArticleStore.addObserver(this);
        AdsStore.getMainStore().addObserver(this);
        BKAppDelegate.getSharedDelegate().addDeviceObserver(this);
        BKAppDelegate.getSharedDelegate().addNetworkObserver(this);
        mPackageStorage.setDelegate(this);
        mJobQueue.addJobHandler(this);

        // The shared cloud session is copied into this controller's cloud here; viewDidUnload
        // copies it back the other way.
        if (this.mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            this.mMainCloud.syncSession(MainCloud.getMainCloud());
        }

        // The store session and device registration depend on a logged-in cloud, so they follow
        // the sync above.
        if (this.mMainCloud.isLoggedIn()) {
            mMainStore.setSession(this.mMainCloud.getSession());
            this.mMainCloud.registerDevice(this.mMainCloud.getCurrentDevice());
        }

        // The flag keeps payment stores from being set up again on a later load.
        if (!mPaymentStoresSetupDone) {
            setupPaymentStores();
        }

        // Unknown never equals Portrait or Landscape, so the first allowed rotation always reaches
        // rotateToSubViewOrientation.
        mSubViewOrientation = SubViewController.SubViewOrientation.Unknown;
        mViewAppearsFirstTime = true;

        initMainApp();
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();

        // Child controllers are torn down before the shared stores below are released, while the
        // stores they use are still alive.
        if (mMainController != null) {
            UIView.removeFromSuperview(mMainController.getView());
            mMainController.viewDidDisappear();
            mMainController.disappearSubviews();
            mJobQueue.removeJobHandler(mMainController);
            mMainController.release();
            mMainController = null;
        }

        if (mSidebarController != null) {
            UIView.removeFromSuperview(mSidebarController.getView());
            mSidebarController.viewDidDisappear();
            mSidebarController.disappearSubviews();
            mJobQueue.removeJobHandler(mSidebarController);
            mSidebarController.release();
            mSidebarController = null;
        }

        Collection<SubViewController> subViewControllers = mSubViewControllers.values();
        for (SubViewController subViewController : subViewControllers) {
            UIView.removeFromSuperview(subViewController.getView());
            subViewController.viewDidDisappear();
            subViewController.disappearSubviews();
            subViewController.release();
            mJobQueue.removeJobHandler(subViewController);
        }
        // The map and popup list are emptied so a later load starts with no stale controllers.
        mSubViewControllers.clear();

        Collection<SubViewController> popupControllers = mPopupControllers;
        for (SubViewController popupController : popupControllers) {
            UIView.removeFromSuperview(popupController.getView());
            popupController.viewDidDisappear();
            popupController.disappearSubviews();
            popupController.release();
            mJobQueue.removeJobHandler(popupController);
        }
        mPopupControllers.clear();

        Collection<PapyrusMediaRelayServer> mediaRelayServers = mMediaRelayServers.values();
        for (PapyrusMediaRelayServer mediaRelayServer : mediaRelayServers) {
            mediaRelayServer.stop();
        }
        mMediaRelayServers.clear();

        // Every VPN service started by name is stopped before the list is cleared.
        for (String identifier : mVpnServices) {
            stopVpnServiceForName(identifier);
        }
        mVpnServices.clear();

        if (this.mMainCloud.getIdentifier() != null && isCloudEnabled()) {
            MainCloud.getMainCloud().syncSession(mMainCloud);
        }

        // Observers and delegates are removed before the stores are released, so no callback
        // reaches this controller afterwards.
        mMainStore.unloadCatalogs();
        mMainStore.removeObserver(this);
        mMainCloud.removeObserver(this);
        mMainTracker.removeObserver(this);
        mArticleStore.removeObserver(this);
        mPackageStorage.setDelegate(null);
        mJobQueue.removeJobHandler(this);

        AdsStore.getMainStore().removeObserver(this);
        AdsStore.getMainStore().unloadAdsWithSettings(mAppSettings);
        BKAppDelegate.getSharedDelegate().removeDeviceObserver(this);
        BKAppDelegate.getSharedDelegate().removeNetworkObserver(this);
        resetRemoteCommands();

        // Each shared object is handed back with its own release call, the pair of what this
        // controller took at setup.
        MainStore.releaseMainStore(mMainStore);
        MainCloud.releaseMainCloud(mMainCloud);
        MainTracker.releaseMainTracker(mMainTracker);
        MainAnalytics.releaseMainAnalytics(mMainAnalytics);
        ArticleStore.releaseMainStore(mArticleStore);
        PackageStorage.releaseMainStorage(mPackageStorage);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        StoreFileStorage.releaseMainStorage(mFileStorage);
        BookcaseStorage.releaseMainStorage(mBookcaseStorage);
        WorkManager.releaseWorkManager(mWorkManager);
        RightsManager.releaseMainManager(mRightsManager);
        RecentBookList.releaseMainList(mRecentBooks);
        ReadingNoteList.releaseMainList(mReadingNotes);
        ReadingHistory.releaseMainHistory(mReadingHistory);
        PlaylistStorage.releaseMainStorage(mPlaylistStorage);
        WishList.releaseMainList(mWishList);
        BKScriptRuntime.releaseScriptRuntime(mScriptRuntime);
        AppSettings.releaseMainSettings(mAppSettings);
        UserSettings.releaseMainSettings(mUserSettings);
    }

    /**
     * The mirror of viewDidDisappear: controllers not yet current either appear now or, if not
     * started, have their appearance scheduled.
     */
    public void viewWillAppear() {
        if (mMainController != null) {
            if (!mMainController.isCurrentSubView()) {
                if (mMainController.isStarted()) {
                    mMainController.viewWillAppear();
                } else {
                    mMainController.scheduleViewWillAppear();
                }
            }
        }
        if (mSidebarController != null) {
            if (!mSidebarController.isCurrentSubView()) {
                if (mSidebarController.isStarted()) {
                    mSidebarController.viewWillAppear();
                } else {
                    mSidebarController.scheduleViewWillAppear();
                }
            }
        }
        SubViewController topmostSubViewController = getTopmostSubViewController();
        if (topmostSubViewController != null) {
            if (!topmostSubViewController.isCurrentSubView()) {
                if (topmostSubViewController.isStarted()) {
                    topmostSubViewController.viewWillAppear();
                } else {
                    topmostSubViewController.scheduleViewWillAppear();
                }
            }
        }
        if (mMinimizedController != null) {
            mMinimizedController.viewWillAppear();
        }
        // Cleared after every appearance, so it holds true only until the first one.
        mViewAppearsFirstTime = false;
        addKeyboardNotifications();
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        // Sub views are not notified while another view controller is presented over this one.
        if (this.getPresentedViewController() == null) {
            // Billing callbacks go to the controller on screen, replacing any earlier delegate on
            // the shared client; background controllers, which have no window, never take them.
            JalsavoBillingClient.getSharedInstance().setDelegate(this);
            this.viewWillAppear();
        }
    }

    @Override
    public void willRotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation toInterfaceOrientation, int duration) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
        int availableOrientations = getAvailableInterfaceOrientations();
        // Each orientation is one bit chosen by its ordinal; ordinal 3 gives mask 1 << 3 = 8.
        int orientationMask = 1 << toInterfaceOrientation.ordinal();
        // Orientations outside the available mask are ignored.
        if ((availableOrientations & orientationMask) != 0) {
            SubViewController.SubViewOrientation subViewOrientation = SubViewController.SubViewOrientation.Portrait;
            if (UIApplication.UIInterfaceOrientation.isLandscape(toInterfaceOrientation)) {
                subViewOrientation = SubViewController.SubViewOrientation.Landscape;
            }
            // Sub views are rotated only when the portrait/landscape class changes, so turning
            // between the two landscape sides does nothing here.
            if (subViewOrientation != mSubViewOrientation) {
                this.rotateToSubViewOrientation(subViewOrientation);
            }
        }
    }
}
