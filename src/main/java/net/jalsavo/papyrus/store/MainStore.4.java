package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Store facade that keeps purchase, points, membership and event state, and hands network work to
 * StoreAgent. Each of mPointsList, mPurchaseList, mSubscriptionList, mEventTickets and
 * mEventRecords is its own lock. Catalog and lookup work locks on this store.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate
{
    // ------------------------------------------------------------------------------------------------
    // 인스턴스 변수

    private String mIdentifier;                                     // 출판사 ID
    private boolean mAdultVerified;                                 // 사용자의 성인 인증 여부
    private HashMap<String, StoreCatalog> mCatalogs;                // 로딩된 카탈로그 목록
    StoreAgent mAgent;                                              // 스토어 에이전트
    private CloudSession mSession;
    private AppSettings mAppSettings;
    ArrayList<StoreObserver> mObservers;                            // 옵저버 목록
    HashMap<String, PurchaseInfo> mPurchaseList;                    // 구매 이력
    private HashMap<String, PointsInfo> mPointsList;                // 포인트 목록
    private HashMap<String, SubscriptionInfo> mSubscriptionList;    // 멤버십 목록
    ArrayList<ProductInvoice> mProcessingPurchases;                 // 작업 중인 구매 내역
    private ArrayList<String> mDeviceList;                          // 기기 등록 아이디 목록
    private HashMap<String, ArrayList<String>> mEventTickets;       // 스토어 이벤트 티켓 목록
    private HashMap<String, StoreEvent> mEventRecords;              // 스토어 이벤트 완료 목록
    private StoreProduct mProductToPurchase;                        // 구매 요청한 상품
    private PricingProduct mPricingProduct;
    private boolean mPasscodeVerified;                              // 핀코드 인증 여부
    private boolean mInquiringPoints;                               // 포인트 정보 조회 여부
    private boolean mInquiringMemberships;                          // 멤버십 정보 조회 여부
    private boolean mPurchasingProduct;
    private StoreDataHandler mDataHandlers;
    private StoreCache mCache;
    /**
     * Guarded by the mPointsList lock.
     */
    private HashMap<String, PointsInfo> mPointsCache;
    /**
     * Guarded by the mSubscriptionList lock.
     */
    private HashMap<String, SubscriptionInfo> mSubscriptionCache;
    private NSOperationQueue mOperationQueue;

    // ------------------------------------------------------------------------------------------------
    // 구매 및 상태값 조회

    public PointsInfo getPointsInfoForPoints(final StorePoints points)
    {
        // mPointsList is the lock for both the loaded points and mPointsCache. An entry in the
        // cache shadows the loaded one for the same identifier.
        synchronized (mPointsList) {
            PointsInfo pointsInfo;

            // 캐시에 백업된 포인트 정보가 있는지 조회
            if ((pointsInfo = mPointsCache.get(points.getIdentifier())) != null) {
                return pointsInfo;
            }

            // 캐시에 없으면 기존 메모리에 로딩된 포인트 정보를 반환
            return mPointsList.get(points.getIdentifier());
        }
    }

    /**
     * Returns the live map. Callers that iterate it should hold the map's own lock, as the methods
     * here do.
     */
    public HashMap<String, PointsInfo> getPointsList() {
        return mPointsList;
    }

    /**
     * Reads from the "MainApp" catalog, which must already be loaded.
     */
    public UIImage getPreviewMask()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        return catalog.getResourceImageNamed("item_preview_mask.png");
    }

    public PricingProduct getPricingProductForProduct(final StoreProduct product, final String store)
    {
        PricingProduct pricingProduct = new PricingProduct(product, store);
        return pricingProduct;
    }

    /**
     * Accepts "product@store" or a bare product identifier. For example, "book1@google" looks up
     * "book1" with store "google". With anything other than exactly one separator, the whole
     * string is the product identifier and the product's default store is used. Because split
     * drops trailing empty parts, "book1@" also counts as a bare identifier. Returns null when the
     * product is unknown.
     */
    public PricingProduct getPricingProductForQualifiedIdentifier(final String qualifiedIdentifier)
    {
        String[] productIdentifiers = qualifiedIdentifier.split("@");

        String productIdentifier = (productIdentifiers.length == 2) ? productIdentifiers[0] : qualifiedIdentifier;
        StoreProduct product = getProductForIdentifier(productIdentifier);

        if (product != null) {
            String defaultStore = product.getDefaultStore();
            String store = (productIdentifiers.length == 2) ? productIdentifiers[1] : defaultStore;
            PricingProduct pricingProduct = getPricingProductForProduct(product, store);
            return pricingProduct;
        }

        return null;
    }

    /**
     * The cache is searched twice with different flags. The second search runs only when no loaded
     * catalog has the product, so a catalog hit is always returned before it and is cached with
     * the false flag.
     */
    public StoreProduct getProductForIdentifier(final String identifier)
    {
        synchronized (this) {
            StoreProduct product;

            // 캐시를 통해 상품 검색
            if ((product = mCache.getProductForIdentifier(identifier, true)) != null) return product;

            // 출판사 카탈로그를 통해 상품 검색
            for (StoreCatalog catalog : mCatalogs.values()) {
                if ((product = catalog.getProductForIdentifier(identifier)) != null) {
                    mCache.cacheProduct(product, false);
                    return product;
                }
            }

            // 캐시를 통해 상품 검색
            if ((product = mCache.getProductForIdentifier(identifier, false)) != null) return product;
            return null;
        }
    }

    public StoreProduct getProductForPointsContainsItem(final StoreItem item)
    {
        // Lock order is mPointsList, then this, because getProductForIdentifier synchronizes on
        // this store.
        synchronized (mPointsList) {
            StoreProduct product;
            for (PointsInfo pointsInfo : mPointsList.values()) {
                if (pointsInfo.getProduct() != null &&
                    (product = getProductForIdentifier(pointsInfo.getProduct())) != null &&
                    (product.containsItem(item))) return product;
            }
            return null;
        }
    }

    public ArrayList<String> getProductIdentifiersForMemberships()
    {
        synchronized (mSubscriptionList) {
            ArrayList<String> productIdentifiers = new ArrayList<String>();
            for (SubscriptionInfo info : mSubscriptionList.values()) {
                productIdentifiers.add(info.getIdentifier());
            }
            return productIdentifiers;
        }
    }

    public PurchaseInfo getPurchaseInfoForProduct(final StoreProduct product)
    {
        synchronized (mPurchaseList) {
            return mPurchaseList.get(product.getIdentifier());
        }
    }

    /**
     * Returns the live map, guarded by its own lock.
     */
    public HashMap<String, PurchaseInfo> getPurchaseList() {
        return mPurchaseList;
    }

    /**
     * Picks which purchase unlocks the item. A purchase with no expiry date, or a subscription
     * product, wins at once. Otherwise the unexpired purchase that expires last wins, because
     * latestExpiredDate starts at now and only rises. For example, purchases expiring in 3 and in
     * 10 days give the 10-day one. A points purchase is chosen only while nothing else has been
     * picked and the product still has points left, and any later dated match replaces it.
     */
    public StoreProduct getPurchasedProductContainsItem(final StoreItem item)
    {
        // Lock order here is mPurchaseList, then this (through getProductForIdentifier) and
        // mPointsList (through isPointsAvailableForProduct). Taking these locks in the reverse
        // order elsewhere can deadlock.
        synchronized (mPurchaseList) {
            Date latestExpiredDate = new Date();
            StoreProduct product = null;

            for (String identifier : mPurchaseList.keySet()) {
                StoreProduct purchasedProduct = getProductForIdentifier(identifier);
                PurchaseInfo purchaseInfo = mPurchaseList.get(identifier);

                if (purchasedProduct != null && purchasedProduct.containsItem(item)) {
                    if (purchaseInfo.usesPoints()) {
                        // 포인트 구매는 다른 상품이 없고 포인트가 남아 있을 때만 사용
                        if (product != null || isPointsAvailableForProduct(purchasedProduct) == false) continue;
                    }
                    else {
                        // 만료일이 없거나 구독 상품이면 바로 반환
                        if (purchaseInfo.getExpiredDate() == null || purchasedProduct.isSubscription()) return purchasedProduct;

                        // 만료되지 않은 상품 중 가장 늦게 만료되는 상품을 선택
                        if (purchaseInfo.isExpired() || purchaseInfo.getExpiredDate().after(latestExpiredDate) == false) continue;
                        latestExpiredDate = purchaseInfo.getExpiredDate();
                    }
                    product = purchasedProduct;
                }
            }
            return product;
        }
    }

    /**
     * When the catalog has an app ID, related identifiers are qualified with it before lookup.
     */
    public ArrayList<StoreCatalog> getRelatedCatalogs(final StoreCatalog catalog)
    {
        synchronized (this) {
            ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
            for (String catalogIdentifier : NSArray.safeArray(catalog.getRelatedCatalogs())) {
                if (catalog.getAppID() != null) {
                    catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), catalogIdentifier);
                }
                catalogs.add(getCatalogForIdentifier(catalogIdentifier));
            }
            return catalogs;
        }
    }

    public StoreSeries getSeriesForIdentifier(final String identifier)
    {
        synchronized (this) {
            StoreSeries series;

            // 캐시를 통해 시리즈 검색
            if ((series = mCache.getSeriesForIdentifier(identifier, true)) != null) return series;

            // 출판사 카탈로그를 통해 시리즈 검색
            for (StoreCatalog catalog : mCatalogs.values()) {
                if ((series = catalog.getSeriesForIdentifier(identifier)) != null) {
                    mCache.cacheSeries(series, false);
                    return series;
                }
            }

            // 캐시를 통해 시리즈 검색
            if ((series = mCache.getSeriesForIdentifier(identifier, false)) != null) return series;
            return null;
        }
    }

    public CloudSession getSession() {
        return mSession;
    }

    public SubscriptionInfo getSubscriptionInfoForMembership(final StoreMembership membership)
    {
        // mSubscriptionList is the lock for both the loaded memberships and mSubscriptionCache. An
        // entry in the cache takes precedence.
        synchronized (mSubscriptionList) {
            SubscriptionInfo subscriptionInfo;

            // 캐시에 백업된 멤버십 정보가 있는지 조회
            if ((subscriptionInfo = mSubscriptionCache.get(membership.getIdentifier())) != null) {
                return subscriptionInfo;
            }

            // 캐시에 없으면 기존 메모리에 로딩된 멤버십 정보를 반환
            return mSubscriptionList.get(membership.getIdentifier());
        }
    }

    /**
     * Matches on the product identifier, not the membership identifier, and checks the cache
     * before the loaded list. Every entry must have a non-null product, or the equals call throws.
     */
    public SubscriptionInfo getSubscriptionInfoForProduct(final StoreProduct product)
    {
        synchronized (mSubscriptionList) {
            for (SubscriptionInfo subscriptionInfo : mSubscriptionCache.values()) {
                if (subscriptionInfo.getProduct().equals(product.getIdentifier())) {
                    return subscriptionInfo;
                }
            }

            for (SubscriptionInfo subscriptionInfo : mSubscriptionList.values()) {
                if (subscriptionInfo.getProduct().equals(product.getIdentifier())) {
                    return subscriptionInfo;
                }
            }

            return null;
        }
    }

    /**
     * Returns the live map, guarded by its own lock.
     */
    public HashMap<String, SubscriptionInfo> getSubscriptionList() {
        return mSubscriptionList;
    }

    public ArrayList<String> getValidDeviceList() {
        return mDeviceList;
    }

    public boolean hasAnyDoneEvent(final ArrayList<String> eventIdentifiers)
    {
        synchronized (mEventRecords) {
            for (String eventIdentifier : eventIdentifiers) {
                if (mEventRecords.containsKey(eventIdentifier)) return true;
            }
            return false;
        }
    }

    /**
     * Expired purchases do not count. An empty list gives false.
     */
    public boolean hasAnyPurchasedProduct(final ArrayList<String> productIdentifiers)
    {
        synchronized (mPurchaseList) {
            for (String productIdentifier : productIdentifiers) {
                PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
                if (purchaseInfo != null && purchaseInfo.isExpired() == false) return true;
            }
            return false;
        }
    }

    /**
     * Only points with a total above zero count.
     */
    public boolean hasAnyUsablePoints(final ArrayList<String> productIdentifiers)
    {
        synchronized (mPointsList) {
            for (String productIdentifier : productIdentifiers) {
                PointsInfo pointsInfo = mPointsList.get(productIdentifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) return true;
            }
            return false;
        }
    }

    public boolean hasAnyValidMembership(final ArrayList<String> membershipIdentifiers)
    {
        synchronized (mSubscriptionList) {
            for (String membershipIdentifier : membershipIdentifiers) {
                SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membershipIdentifier);
                if (subscriptionInfo != null && subscriptionInfo.isValid()) return true;
            }
            return false;
        }
    }

    /**
     * Only unexpired purchases that have an expiry date count. Purchases without one are ignored.
     */
    public boolean hasExpiryPurchases()
    {
        synchronized (mPurchaseList) {
            for (PurchaseInfo info : mPurchaseList.values()) {
                if (info.getExpiredDate() != null && info.isExpired() == false) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasMemberships()
    {
        synchronized (mSubscriptionList) {
            return (mSubscriptionList.size() > 0) ? true : false;
        }
    }

    public boolean hasNewNoticesForCatalog(final StoreCatalog catalog)
    {
        SharedPreferences preferences = getUserDefaults();
        String key = preferences.getString("MainStore:SnoozeNewNotices:%s", catalog.getUniqueKey());
        boolean hasNewNotices = catalog.hasNewNotices() && preferences.getBoolean(key, false) == false;
        return hasNewNotices;
    }

    public boolean hasPoints()
    {
        synchronized (mPointsList) {
            return (mPointsList.size() > 0) ? true : false;
        }
    }

    /**
     * False whenever a purchase started through purchaseProduct or purchaseProductList is in
     * progress. Otherwise true if this store or the agent has unfinished purchases.
     */
    public boolean hasProcessingPurchases()
    {
        return (!mPurchasingProduct && (mProcessingPurchases.size() > 0 || mAgent.hasProcessingPurchases()));
    }

    public boolean hasSubscriptionInPurchasedProducts()
    {
        StoreProduct product;
        synchronized (mPurchaseList) {
            for (String identifier : mPurchaseList.keySet()) {
                product = getProductForIdentifier(identifier);
                if (product != null && product.isSubscription()) return true;
            }
            return false;
        }
    }

    /**
     * Nothing is stored when the main catalog has no privacy version or an empty one.
     */
    public void ignorePrivacyNotice()
    {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        String version = catalog.getPrivacyVersion();
        if (version != null && version.length() > 0) {
            SharedPreferences preferences = getUserDefaults();
            SharedPreferences.Editor editor = preferences.edit();
            String key = preferences.getString("MainStore:IgnorePrivacyNotice:%s", version);
            editor.putBoolean(key, true);
            editor.apply();
        }
    }

    public void inquireAdult() {
        mAgent.inquireAdult();
    }

    /**
     * Only the first caller for an identifier sends a request. Later callers just add their
     * handler and are served when that same answer arrives.
     */
    public void inquireMembershipForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // 이미 요청 중인지 확인
                boolean inquire = mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier) == false;

                // 핸들러 추가
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);

                // 구독 정보 조회
                if (inquire) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void inquireMemberships()
    {
        // The inquiring flag is guarded by the subscription list lock and set right after the
        // request is sent.
        synchronized (mSubscriptionList) {
            // 멤버십 조회
            mAgent.inquireMemberships();
            mInquiringMemberships = true;
        }
    }

    public void inquirePoints()
    {
        // The inquiring flag is guarded by the points list lock.
        synchronized (mPointsList) {
            // 포인트 조회
            mAgent.inquirePoints();
            mInquiringPoints = true;
        }
    }

    /**
     * As with memberships, only the first pending handler for an identifier triggers the request.
     */
    public void inquirePointsForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // 이미 요청 중인지 확인
                boolean inquire = mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier) == false;

                // 핸들러 추가
                mDataHandlers.setPointsInfoHandler(handler, identifier);

                // 포인트 정보 조회
                if (inquire) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public boolean isAdultVerified() {
        return mAdultVerified;
    }

    public boolean isBlindMode() {
        StoreCatalog catalog = getCatalogForIdentifier("MainApp");
        if (catalog.isBlindMode()) return true;
        return false;
    }

    public boolean isDownloadingCoverImageForIdentifier(final String identifier) {
        return mAgent.isDownloadingCoverImageForIdentifier(identifier);
    }

    public boolean isDownloadingFile(final StoreFile file) {
        return mAgent.isDownloadingFile(file);
    }

    public boolean isDownloadingImageForName(final String imageName, final StoreCatalog catalog) {
        return mAgent.isDownloadingImageForName(imageName, catalog);
    }

    public boolean isDownloadingItem(final StoreItem item) {
        return mAgent.isDownloadingItem(item);
    }

    public boolean isEventDone(final StoreEvent event)
    {
        synchronized (mEventRecords) {
            return (mEventRecords.get(event.getIdentifier()) != null);
        }
    }

    public boolean isInquiringMemberships()
    {
        synchronized (mSubscriptionList) {
            return mInquiringMemberships;
        }
    }

    public boolean isInquiringPoints()
    {
        synchronized (mPointsList) {
            return mInquiringPoints;
        }
    }

    public boolean isMembershipValid(final StoreMembership membership)
    {
        synchronized (mSubscriptionList) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membership.getIdentifier());
            if (subscriptionInfo != null && subscriptionInfo.isValid()) return true;
            return false;
        }
    }

    public boolean isPasscodeVerified() {
        return mPasscodeVerified;
    }

    public boolean isPointsActivated(final StorePoints points)
    {
        synchronized (mPointsList) {
            PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
            if (pointsInfo != null && pointsInfo.isActivated()) return true;
            return false;
        }
    }

    /**
     * True if any points type listed for the product has a total above zero. A product with no
     * points list gives false.
     */
    public boolean isPointsAvailableForProduct(final StoreProduct product)
    {
        synchronized (mPointsList) {
            for (String pointsIdentifier : NSArray.safeArray(product.getPoints())) {
                PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
                if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) return true;
            }
            return false;
        }
    }

    public boolean isProductPurchased(StoreProduct product)
    {
        PurchaseInfo purchaseInfo = getPurchaseInfoForProduct(product);
        return (purchaseInfo != null && purchaseInfo.isExpired() == false);
    }

    /**
     * A ticket is valid only if it was issued for this same event.
     */
    public boolean isTicketValid(final StoreEvent event, final String ticket)
    {
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            if (tickets != null && tickets.contains(ticket)) return true;
            return false;
        }
    }

    public boolean isUpdatingCatalog(final StoreCatalog catalog) {
        return mAgent.isDownloadingCatalog(catalog);
    }

    /**
     * Creates the event's ticket list on first use and persists every issue. The ticket is an MD5
     * of the current time in milliseconds, so two calls in the same millisecond give equal
     * tickets.
     */
    public String issueTicketForEvent(final StoreEvent event)
    {
        synchronized (mEventTickets) {
            ArrayList<String> tickets = mEventTickets.get(event.getIdentifier());
            if (tickets == null) {
                tickets = new ArrayList<String>();
                mEventTickets.put(event.getIdentifier(), tickets);
            }

            String ticket = NSString.md5String(String.valueOf(System.currentTimeMillis()));
            tickets.add(ticket);
            saveEventTickets();
            return ticket;
        }
    }

    public boolean itemAddableInPurchasedProducts()
    {
        StoreProduct product;
        synchronized (mPurchaseList) {
            for (String productIdentifier : mPurchaseList.keySet()) {
                product = getProductForIdentifier(productIdentifier);
                if (product != null && product.itemAddable()) return true;
            }
            return false;
        }
    }

    /**
     * Looks for a stored icon, downloads it on a miss, then looks again. The handler is not called
     * when no image results.
     */
    public void loadAppIconForIdentifier(final String identifier, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                UIImage image;

                if ((image = getAppIconForIdentifier(identifier)) == null) {
                    if (downloadAppIconForIdentifier(identifier)) {
                        image = getAppIconForIdentifier(identifier);
                    }
                }

                if (image != null) {
                    handler.run(image);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * When the identifier has no app ID, it is qualified with the publisher ID first, so the map
     * key is always the qualified form. An entry is reloaded if it is missing or has no version
     * yet.
     */
    public StoreCatalog loadCatalogForIdentifier(final String identifier, final String thumbnail, final String timestamp, final String version, final String bundlePath)
    {
        synchronized (this) {
            String catalogIdentifier = identifier;
            StoreCatalog catalog;

            // 앱 ID가 없는 식별자인 경우 출판사 ID로 카탈로그 식별자 생성
            if (PapyrusCatalog.getAppIDForIdentifier(catalogIdentifier) == null) {
                catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, catalogIdentifier);
            }

            // 해당 출판사 앱 카탈로그 조회
            if ((catalog = mCatalogs.get(catalogIdentifier)) == null || catalog.getVersion() == null) {
                // Catalog 생성
                if (mIdentifier != null) {
                    MainStore mainStore = getMainStore();

                    // 메인 스토어를 통해 카탈로그 로딩
                    catalog = mainStore.loadCatalogForIdentifier(catalogIdentifier, thumbnail, timestamp, version, bundlePath);

                    // Balances the getMainStore call above.
                    releaseMainStore(mainStore);
                }
                else {
                    catalog = new StoreCatalog(catalogIdentifier, thumbnail, timestamp, version, getDefaultStore());
                    // 저장 경로
                    if (bundlePath != null) {
                        catalog.setStoragePath(bundlePath);
                    }
                }

                mCatalogs.put(catalogIdentifier, catalog);
            }

            return catalog;
        }
    }

    /**
     * Replaces the map instead of merging into it. Catalogs are keyed by their own identifier, not
     * by the bundle identifier used to load them.
     */
    public void loadCatalogs()
    {
        synchronized (this) {
            StoreCatalog catalog;
            mCatalogs = new HashMap<String, StoreCatalog>();

            for (String identifier : getBundleCatalogIdentifiers()) {
                catalog = getCatalogForIdentifier(identifier);
                Log.d("MainStore", String.format("Catalog: %s, Version %s", catalog.getTitle(), catalog.getVersion()));
                mCatalogs.put(catalog.getIdentifier(), catalog);
            }
        }
    }

    /**
     * Item identifiers are first resolved through queryItemForIdentifier, so the cover lookup runs
     * after the item data has been fetched. It is queued whatever that query returns. The handler
     * runs only if an image is found, either stored or after a successful download.
     */
    public void loadCoverImageForIdentifier(final String identifier, final boolean ignoresAdult, final RunBlock handler)
    {
        final Runnable operation = new Runnable() {
            @Override
            public void run() {
                UIImage image;

                if ((image = getCoverImageForIdentifier(identifier, ignoresAdult)) == null) {
                    if (downloadCoverImageForIdentifier(identifier)) {
                        image = getCoverImageForIdentifier(identifier, ignoresAdult);
                    }
                }

                if (image != null) handler.run(image);
            }
        };

        // 아이템 식별자 여부 판단
        if (StoreItem.isItemIdentifier(identifier)) {
            // 스토어에서 아이템을 우선 조회하고 나서 커버 이미지 조회
            queryItemForIdentifier(identifier, false, new RunBlock() {
                @Override
                public void run(Object param) {
                    mOperationQueue.addOperation(operation);
                }
            });
        }
        else {
            mOperationQueue.addOperation(operation);
        }
    }

    /**
     * Wraps the single invoice in a list. Observers get both the original invoice and the invoices
     * produced from processing it.
     */
    public void processInvoice(final PaymentInvoice invoice)
    {
        ArrayList<PaymentInvoice> invoices = NSArray.getArrayWithObjects(new PaymentInvoice[] { invoice });

        // 구매 내역 처리
        didReceiveInvoices(invoices, new RunBlock() {
            @Override
            public void run(final Object param) {
                final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>)param;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mObservers) {
                            // Iterates over a copy so an observer can add or remove observers
                            // during the callback.
                            for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                observer.storeDidProcessInvoiceWithInvoices(MainStore.this, invoice, newInvoices);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The notice title is formatted with the percentage as an int. The content is formatted with
     * percentage, token total and product title in that order, which must match the notice's
     * format specifiers. Nothing is shown when the points have no product or the product is
     * unknown.
     */
    public void processToken(final StoreToken token)
    {
        mAgent.processToken(token, new RunBlock() {
            @Override
            public void run(final Object param) {
                StorePoints points = (StorePoints)param;

                if (points.getProduct() != null) {
                    StoreProduct product = getProductForIdentifier(points.getProduct());

                    if (product != null) {
                        final LibraryStoreNotice notice = LibraryStoreNotice.getLibraryNoticeWithMessageId(2);

                        if (notice != null) {
                            notice.setTitle(String.format(notice.getTitle(), (int)points.getPercentage()));
                            notice.setContent(String.format(notice.getContent(), (int)points.getPercentage(), token.getTotalAmount(), product.getTitle()));

                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUserMessage(notice);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * The agent is given the pricing product's product, store and points. The product argument is
     * kept separately as the requested product.
     */
    public void purchaseProduct(final StoreProduct product, final PricingProduct pricingProduct)
    {
        mAgent.purchaseProduct(pricingProduct.getProduct(), pricingProduct.getStore(), pricingProduct.getPoints());

        mProductToPurchase = product;
        mPricingProduct = pricingProduct;
        // While set, hasProcessingPurchases reports false.
        mPurchasingProduct = true;
    }

    public void purchaseProductList(final ArrayList<StoreProduct> products, final String storeName, final StorePoints points)
    {
        mAgent.purchaseProductList(products, storeName, points);
        mPurchasingProduct = true;
    }

    /**
     * With reload set, the stored ad is ignored and a fresh query is made. Observers are told on
     * the main thread before the query. All handlers queued for the identifier receive the queried
     * ad and are then cleared, so the next call queries again.
     */
    public void queryAdForIdentifier(final String identifier, final boolean reload, final RunBlock handler)
    {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreAd ad = reload ? null : getAdForIdentifier(identifier);

                if (ad == null) {
                    boolean inquire = mDataHandlers.hasAdHandlersForIdentifier(identifier) == false;
                    mDataHandlers.setAdHandler(handler, identifier);

                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mObservers) {
                                for (StoreObserver observer : new ArrayList<StoreObserver>(mObservers)) {
                                    observer.storeWillQueryAdForIdentifier(MainStore.this, identifier);
                                }
                            }
                        }
                    });

                    if (inquire) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(final Object param) {
                                StoreAd queriedAd = (StoreAd)param;

                                // 예약된 블록 실행
                                for (RunBlock block : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    block.run(queriedAd);
                                }

                                // 예약된 블록 초기화
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                }
                else {
                    // A stored ad is delivered on the main thread.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(ad);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    // ------------------------------------------------------------------------------------------------
    // StoreAgent.Delegate

    @Override
    public CloudSession getSessionForStoreAgent(StoreAgent agent) {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForStoreAgent(StoreAgent agent) {
        return mAppSettings;
    }
    
}
