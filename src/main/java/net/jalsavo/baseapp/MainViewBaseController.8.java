package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusArticleViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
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
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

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
    BKNetwork.Observer {
    
    private String mIdentifier;
    private MainAppViewBaseController mMainController;
    private ArrayList<SubViewController> mPopupControllers;
    private BKScriptRuntime mScriptRuntime;
    private HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;

    MainStore mMainStore;
    private MainCloud mMainCloud;
    private MainTracker mMainTracker;
    private StoreFileStorage mFileStorage;
    private RightsManager mRightsManager;
    private String mStoragePath;
    private PackageStorage mPackageStorage;
    private PlaylistStorage mPlaylistStorage;
    private RecentBookList mRecentBooks;
    private ReadingHistory mReadingHistory;
    private ReadingSeries mReadingSeries;
    private ReadingNoteList mReadingNotes;
    private MainAnalytics mMainAnalytics;

    private float mKeyboardHeight;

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

    public Date getNextWeekday(String weekday, Calendar origin) {
        return null;
    }

    public ArrayList<NotificationDate> getNotificationDatesForParams(PapyrusActionParams params) {
        ArrayList<String> weekdays = params.valuesForProperty("weekdays");
        ArrayList<String> times = params.valuesForProperty("times");
        if (weekdays == null || times == null) {
            return null;
        }
        ArrayList<NotificationDate> notificationDates = new ArrayList<>();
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
            // The '@' part is required. "catalog.books@data" gives identifier "books" and path
            // name "data", and "catalog@data" keeps mainCatalog. A root without '@' does not
            // match, so it resolves against mainCatalog's resources.
            Matcher matcher = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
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
}
