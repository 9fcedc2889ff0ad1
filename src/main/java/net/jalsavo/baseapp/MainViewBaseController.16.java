package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKDevice;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.ads.AdsStore;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.tracker.MainTracker;

/**
 * Base controller for the main screen. It raises numbered prompts, keeps the object each prompt is
 * about, and runs store purchases through checks, a frozen screen and timed retries.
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

    MainStore       mMainStore;
    MyBooksStorage  mBooksStorage;

    /**
     * Null until set. It is passed as is when actions and scripts are scheduled after a list
     * purchase.
     */
    SubViewController mActionDispatcher = null;

    boolean mIgnoresAddingItems;
    private boolean mPurchasingProduct;
    private StoreProduct mProductToPrompt;
    private PricingProduct mPricingProductToPrompt;
    private MyBooksItem mItemToPrompt;
    private String mAppVersionToPrompt;
    private StoreFile mFileToPrompt;

    public void promptToDiscardBookForItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%@」의 도서 데이터를 제거하시겠습니까?"), item.getTitle());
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
        String message = String.format(BKResources.getLocalizedString(R.string.msg_file_001, "‘%@’ 파일을 삭제하시겠습니까?"), file.getFilename());
        promptMessageWithNumber(1013,
                BKResources.getLocalizedString(R.string.alert_delete_data, "파일 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"), null);

        mFileToPrompt = file;
    }

    public void promptToRemoveItem(MyBooksItem item) {
        String message = String.format(BKResources.getLocalizedString(R.string.msg_mybooks_004, "「%@」 도서를 삭제하시겠습니까?"), item.getTitle());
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
            identifier = (String) product.getPoints().get(0);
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
    public void purchaseProductList(ArrayList<StoreProduct> products, String unitName, StorePoints points) {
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

        mMainStore.purchaseProductList(productsRef, unitName, points);
        mPurchasingProduct = true;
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
        final PapyrusActionParams paramsRef = params;
        final StoreCatalog catalogRef = catalog;
        // Network reachability decides whether the query may present UI, so offline lookups run
        // without it.
        boolean presents = BKNetwork.isNetworkReachable();
        queryProductForIdentifier(productIdentifier, presents, new RunBlock() {
            @Override
            public void run(Object param) {
                StoreProduct product = (StoreProduct)param;
                // This path always passes false for ignoresAdding.
                purchaseProductWithParams(paramsRef, product, catalogRef, false);
            }
        });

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

}
