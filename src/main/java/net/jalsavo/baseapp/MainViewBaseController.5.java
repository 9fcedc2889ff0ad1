package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKJobQueue;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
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
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Root controller that observes the stores, cloud, tracker and storages. Work that needs the main
 * app controller is deferred through mInitialHandlers until didInitMainApp sets mInitializeDone.
 */
public class MainViewBaseController extends BKViewController
    implements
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
        BKNetwork.Observer
{
    /**
     * When set, the next return to the foreground skips the passcode prompt once and resets the
     * flag.
     */
    private boolean mViewControllerPresented;
    private boolean mInitializeDone;
    /**
     * Blocks queued until the main app finishes initializing. didInitMainApp runs them in
     * insertion order, then clears the list.
     */
    private ArrayList<RunBlock> mInitialHandlers;
    /**
     * One-shot replacement for the default catalog handling. didLoadCatalog uses it in place of
     * its own block and always clears it afterwards.
     */
    private RunBlock mHandlerForCatalog;
    /**
     * Processed once on the next return to the foreground, then cleared.
     */
    private StoreEvent mDeferredEvent;
    private String mIdentifier;
    /**
     * Set when a device inquiry starts. While it is set, returning to the foreground sends no
     * further cloud inquiries.
     */
    private boolean mInquiringDevice;
  
    private BKJobQueue mJobQueue;
    private MainCloud mMainCloud;
    MainStore mMainStore;
    private PackageStorage mPackageStorage;
    MyBooksStorage mBooksStorage;
    private BookcaseStorage mBookcaseStorage;
    private UserSuggestHelper mSuggestHelper;
    private UserSettings mUserSettings;
    
    private String mCurrentSubView;
    private HashMap<String, SubViewController> mSubViewControllers;
    private SubViewController mMinimizedController;
    private HashMap<String, SubViewController> mActionDispatchers;
    
    private SidebarViewBaseController mSidebarController;
    private UIView mPopupView;
    
    private MainAppViewBaseController mMainController;
    private PapyrusPackage mOpenedPackage;
    private MyBooksItem mReadingItem;
    
    /**
     * Snapshots replaced on every foreground return. A non-empty subscription list makes invoice
     * handling report memberships as updated.
     */
    private HashMap<String, SubscriptionInfo> mLastSubscriptionList; // identifier - 구독 정보
    private ArrayList<String> mMembershipProducts;
    private ArrayList<String> mLastItemList; // identifier 리스트

    /**
     * When true, purchased items are still refreshed and added to the purchases bookcase, but
     * never to the default bookcase.
     */
    boolean mIgnoresAddingItems;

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
}
