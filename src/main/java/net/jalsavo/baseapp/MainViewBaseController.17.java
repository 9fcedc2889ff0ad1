package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppInfo;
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
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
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
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Hub controller for the main screen. It wraps MainStore queries so that each result reaches the
 * caller on the main thread with the freeze lifted. It also fans reload requests out to every
 * sub-view and popup controller.
 */
public class MainViewBaseController extends BKViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MainTracker.TrackerObserver, ArticleStore.StoreObserver, AdsStore.AdsStoreObserver, PackageStorage.Delegate, MyBooksStorage.Delegate, StoreFileStorage.Delegate, UserSuggestHelper.Delegate, JalsavoBillingClient.Delegate, PaymentViewBaseController.Delegate, AdultViewBaseController.Delegate, PapyrusBookViewController.Delegate, PapyrusContentsView.Delegate, PapyrusMarksView.Delegate, BKDevice.Observer, BKNetwork.Observer {
    MyBooksStorage mBooksStorage;
    MainStore mMainStore;
    SubViewController mActionDispatcher;

    /**
     * Sub-view controllers keyed by string. Only the StoreViewBaseController entries take part in
     * the reload fan-outs below.
     */
    private HashMap<String, SubViewController> mSubViewControllers;
    private ArrayList<SubViewController> mPopupControllers;

    /**
     * Set when a store query is started. Cleared only inside the main-thread block that delivers
     * that query's result.
     */
    private boolean mQueryingData;
    /**
     * Set from the "ignores-adding-items" action param when a coupon is registered.
     */
    boolean mIgnoresAddingItems;

    private MainAppViewBaseController mMainController;
    private BookcaseStorage mBookcaseStorage;
    private RecentBookList mRecentBooks;
    private StoreFileStorage mFileStorage;
    private UserSuggestHelper mSuggestHelper;
    private SidebarViewBaseController mSidebarController;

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
        StoreFile mFileToPrompt = mFileStorage.getFileForFilename(filename, basePath, catalog);

        // On the prompting path, the action and script are only scheduled. They are not performed
        // here, so they stay queued for later.
        if (params.boolValueForProperty("prompts", true)) {
            promptToRemoveFile(mFileToPrompt);
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
        } else {
            // Without a prompt the file is removed immediately. It is passed as a one-element
            // array.
            removeFiles(NSArray.getArrayWithObjects(new StoreFile[]{mFileToPrompt}));

            // Each follow-up is scheduled first and then performed at once with a null result.
            // Performing before scheduling would leave nothing queued to run.
            scheduleActionWhenDoneWithParams(params, mActionDispatcher);
            performActionWhenDoneWithResult(null, mActionDispatcher);
            scheduleScriptWhenDoneWithParams(params, mActionDispatcher);
            performScriptWhenDoneWithResult(null, mActionDispatcher);
        }
    }
}
