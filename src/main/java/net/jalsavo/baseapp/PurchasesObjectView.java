/*
 * Shows the user's purchased products as showcase display units. With source "local",
 * buildDisplayUnits copies the store's purchase list into mInvoices at once. With any other
 * source, it creates a payment agent that has this view as its delegate, and requestMoreCells asks
 * that agent for data: a filtered, paged inquiry for "jalsavo", and restorePurchases for the rest.
 * Inquiry results come back through paymentAgentDidInquirePurchases, which appends them to
 * mInvoices on the main thread. mInvoices is the one list behind the counts, unit lookups and
 * sorting, and display units are cached under a "PURCHASES:"-prefixed identifier.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * 구매 아이템 목록 뷰
 */

public class PurchasesObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {

    /** 카탈로그 오브젝트 소스 */
    private String mSource;
    /** 카탈로그 오브젝트 필터 */
    private String mFilter;
    /** 제품 인보이스 목록 */
    private ArrayList<ProductInvoice> mInvoices;
    /** 지불 에이전트 */
    private PaymentAgent mAgent;
    /**
     * 메인클라우드 객체.
     * 세션은 해제될 수 있으므로 세션 객체 대신 메인클라우드 객체를 보관하고 필요할 때 세션을 조회한다.
     */
    private MainCloud mMainCloud;
    /**
     * 애플리케이션 설정 객체
     * 지불 에이전트에 제공된다.
     */
    private AppSettings mAppSettings;

    public PurchasesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //
    // Accessors
    //

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        // Only an activated view hides its subviews and reloads at once. Otherwise the new source
        // is simply stored and read by the next buildDisplayUnits.
        mSource = source;
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        // The filter is sent only with the "jalsavo" paged inquiry. For other sources, changing it
        // still triggers a reload when the view is active, but it changes no request.
        mFilter = filter;
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    //
    // Object
    //

    @Override
    public void initAttributes() {
        // The invoice list must exist before any ShowcaseView callback below counts, reads or
        // sorts it.
        super.initAttributes();

        // initialize
        mInvoices = new ArrayList<ProductInvoice>();
    }

    //
    // PapyrusObjectView
    //

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // source, filter
        mSource = valueForProperty("source", "local");
        mFilter = valueForProperty("filter", "items");
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Agent 의 delegate 해제
        if (mAgent != null) {
            // Clearing the delegate stops an agent that replies after deactivation from calling
            // back into this view. The agent itself stays in mAgent.
            mAgent.setDelegate(null);
        }
    }

    //
    // UIView
    //

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // 소유주가 설정되었을 때 세션과 설정을 조회화여 저장해 둔다.
        mMainCloud = (owner != null ? getMainCloud() : mMainCloud); // 세션은 해제될 수 있기 때문에 세션 대신 MainCloud 객체를 이용.
        // With a null owner, both fields keep their previous values rather than being cleared.
        // This lets the agent's settings and session lookups still work while the view is between
        // owners.
        mAppSettings = (owner != null ? getAppSettings() : mAppSettings); // UIView 소유주가 바뀔 때 소유주가 없는 시점에 Settings 를 사용할 수 있도록 하기 위해 이렇게 한다.
    }

    //
    // ShowcaseView Callback
    //

    @Override
    public int getNumberOfDisplayUnits() {
        // The count follows mInvoices, so it changes only after a local build or an agent reply.
        return mInvoices.size();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must lie in 0..size-1, because ArrayList.get throws IndexOutOfBoundsException
        // outside that range.
        ProductInvoice invoice = mInvoices.get(index);
        return getDisplayUnitForInvoice(invoice);
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Every index in the range becomes one unit, in order. For example, a range at location 3
        // with length 2 yields units for invoices 3 and 4, and any index past the end of the list
        // throws from mInvoices.get.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int idx, BooleanPtr stop) {
                ProductInvoice invoice = mInvoices.get(idx);
                DisplayUnit displayUnit = getDisplayUnitForInvoice(invoice);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    @Override
    public void buildDisplayUnits() {
        // equals is called on mSource, so the source must be non-null, and setObject supplies
        // "local" when none is given. For non-local sources nothing is added here: a fresh agent
        // replaces mAgent, and mInvoices fills only when the agent replies.
        if (mSource.equals("local") == true) {
            // 로컬의 구매 정보 이용
            mInvoices.clear();
            // Clearing before addAll means repeated builds replace the local list instead of
            // duplicating its entries.
            mInvoices.addAll(getInvoicesForPurchaseList());
        }
        else {
            // 서버의 구매 정보 요청
            mAgent = getPaymentAgentForSource(mSource);
        }
    }

    @Override
    public void sortDisplayUnits() {
        // A sort key other than "date" or "expired" gives a null comparator, and then mInvoices
        // keeps its current order.
        Comparator<ProductInvoice> comparator = getComparatorForSortRule(getSortRule());
        if (comparator != null) {
            Collections.sort(mInvoices, comparator);
        }
    }

    @Override
    public void requestMoreCells() {
        // A reload asks again from index 0, and otherwise the next page starts after the invoices
        // already held. For example, with 20 invoices held and a more count of 10, the range
        // starts at 20 with length 10.
        NSRange range = new NSRange((isReloadingData() ? 0 : mInvoices.size()), getMoreCount());
        // Only "jalsavo" uses the filtered, paged inquiry, and this cast requires its agent to be
        // a JalsavoPaymentAgent. Other sources call restorePurchases instead.
        if (mSource.equals("jalsavo") == true) {
            ((JalsavoPaymentAgent) mAgent).inquirePurchasesWithFilter(mFilter, range);
        }
        else {
            // 그 외의 소스는 restorePurchases API 를 호출.
            if (mAgent != null) {
                mAgent.restorePurchases();
            }
        }
        // Loading is marked as started for every source. It is marked as stopped in
        // paymentAgentDidInquirePurchases or paymentAgentDidFailToInquirePurchasesWithError.
        didStartLoadingCells();
    }

    //
    // PurchasesObjectView
    //

    public DisplayUnit getDisplayUnitForInvoice(ProductInvoice invoice) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        PurchaseInfo purchaseInfo = invoice.getPurchaseInfo();
        // build
        String identifier = String.format("PURCHASES:%s", invoice.getIdentifier());
        // The cache lookup comes first, so properties are built only on a miss, and a cached unit
        // is returned as it is.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }
        properties.put("id", identifier);
        properties.put("product", invoice.getIdentifier());
        // purchaseInfo must be non-null. Its type is used both as the unit type and as the
        // template name.
        properties.put("type", purchaseInfo.getType());
        properties.put("template", purchaseInfo.getType());
        // The price double is turned into a string so that every property passed to the unit can
        // be read as text.
        properties.put("price", NSString.getStringWithDouble(purchaseInfo.getPrice()));
        // The optional fields are put only when present, so a template finds the key missing
        // rather than mapped to null.
        if (purchaseInfo.getOtid() != null) {
            properties.put("otid", purchaseInfo.getOtid());
        }
        if (purchaseInfo.getPurchaseDate() != null) {
            properties.put("purchased-at", getStringFromDate(purchaseInfo.getPurchaseDate()));
        }
        if (purchaseInfo.getExpiredDate() != null) {
            properties.put("expired-at", getStringFromDate(purchaseInfo.getExpiredDate()));
        }
        if (purchaseInfo.getPointsName() != null) {
            properties.put("points-name", purchaseInfo.getPointsName());
        }
        // The new unit is cached under the same identifier used in the lookup above, so the next
        // request for this invoice returns it.
        displayUnit = new DisplayUnit(identifier, "showcase", "purchases", properties);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    public Comparator<ProductInvoice> getComparatorForSortRule(final CatalogSortRule sortRule) {
        Comparator<ProductInvoice> comparator = null;

        // A null sort key becomes the empty string, which matches neither key, so the method
        // returns null. The sortRule itself must be non-null.
        String key = (sortRule.sortKey != null ? sortRule.sortKey : "");
        if (key.equals("date") == true) {
            comparator = new Comparator<ProductInvoice>() {
                @Override
                public int compare(ProductInvoice o1, ProductInvoice o2) {
                    // A missing purchase date counts as the epoch (new Date(0)). Undated invoices
                    // therefore sort first in ascending order and last in descending order.
                    Date d1 = (o1.getPurchaseInfo().getPurchaseDate() != null ? o1.getPurchaseInfo().getPurchaseDate() : new Date(0));
                    Date d2 = (o2.getPurchaseInfo().getPurchaseDate() != null ? o2.getPurchaseInfo().getPurchaseDate() : new Date(0));
                    // Descending swaps the arguments instead of negating the result. For a later
                    // date d1 and an earlier d2, compare(d2, d1) is negative, so the later invoice
                    // comes first.
                    return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ?
                            NSDate.compare(d2, d1) : NSDate.compare(d1, d2));
                }
            };
        }
        else if (key.equals("expired") == true) {
            comparator = new Comparator<ProductInvoice>() {
                @Override
                public int compare(ProductInvoice o1, ProductInvoice o2) {
                    // The expiry sort follows the same rule: a missing expiry date counts as the
                    // epoch, so never-expiring entries gather at one end.
                    Date d1 = (o1.getPurchaseInfo().getExpiredDate() != null ? o1.getPurchaseInfo().getExpiredDate() : new Date(0));
                    Date d2 = (o2.getPurchaseInfo().getExpiredDate() != null ? o2.getPurchaseInfo().getExpiredDate() : new Date(0));
                    return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? NSDate.compare(d2, d1) : NSDate.compare(d1, d2));
                }
            };
        }

        return comparator;
    }

    public ArrayList<ProductInvoice> getInvoicesForPurchaseList() {
        // Each key of the purchase list becomes the invoice identifier. Iteration order follows
        // the HashMap and is unspecified, so the list only gets a defined order once
        // sortDisplayUnits applies a comparator.
        HashMap<String, PurchaseInfo> purchaseList = mMainStore.getPurchaseList();
        // The list is presized to the map's size, since exactly one invoice is made per entry.
        ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>(purchaseList.size());
        for (String identifier: purchaseList.keySet()) {
            PurchaseInfo purchaseInfo = purchaseList.get(identifier);
            ProductInvoice productInvoice = new ProductInvoice(identifier, purchaseInfo);
            invoices.add(productInvoice);
        }

        return invoices;
    }

    public String getStringFromDate(Date date) {
        // A new formatter is made on every call. Its pattern gives a 24-hour clock, from the year
        // down to seconds.
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    public PaymentAgent getPaymentAgentForSource(String source) {
        // The view becomes the agent's delegate immediately, so agent replies reach the callbacks
        // below until didDeactivate clears it.
        PaymentAgent agent = StoreAgent.createPaymentAgentForStore(source, getAppID());
        agent.setDelegate(this);
        return agent;
    }

    //
    // JalsavoPaymentAgent.Delegate
    // 이 객체는 구매 정보 요청용으로만 사용되므로 나머지 callback 들은 비워 둔다.
    //

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String productIdentifier, StorePoints point, ArrayList<PaymentInvoice> exchangeInvoices) {

    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> productIdentifiers, final StorePoints point, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String productIdentifier, StorePoints point, int error) {

    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIdentifiers, StorePoints point, int error) {

    }

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, HashMap<String, PaymentProduct> availableProducts, ArrayList<String> invalidProductIdentifiers) {

    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIdentifiers, int error) {

    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date currentDate) {

    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int code) {

    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult) {

    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int code) {

    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent agent, String filter, NSRange range, final ArrayList<ProductInvoice> invoices) {
        // The agent reports on its own thread; the list and its cells change on the main thread.
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // On a reload, the held invoices and all cells are cleared before the page is
                // added, so the first page of a reload replaces the list instead of extending it.
                if (isReloadingData() == true) {
                    mInvoices.clear();
                    clearAllCells();

                    if (isDestroyed() == false) {
                        // resetMoreCells runs only while the view is not destroyed, but clearing
                        // the list and cells above happens either way.
                        resetMoreCells();
                    }
                }
                // Invoices are appended in the order the agent gives them, and no sort is applied
                // here.
                mInvoices.addAll(invoices);

                // This pairs with didStartLoadingCells in requestMoreCells, and it runs before
                // loadMoreCells so the next request starts from a stopped state.
                didStopLoadingCells();

                // Another page is requested only while the view still exists. loadMoreCells
                // prepares the cells of the new page.
                if (isDestroyed() == false) {
                    loadMoreCells();
                }
            }
        });
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String filter, NSRange range, final int code) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Loading is stopped before the alert so the list does not stay marked as loading
                // after a failure.
                didStopLoadingCells();
                // The localized message has built-in fallback text, and the agent's error code is
                // passed to the alert unchanged.
                String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, code);
            }
        });
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints point, PointsInvoice invoice) {

    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints point, long amount, int code) {

    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> receiptInvoices) {

    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int code) {

    }

    @Override
    public void paymentAgentDidRestorePurchases(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {

    }

    @Override
    public void paymentAgentDidFailToRestorePurchasesWithError(PaymentAgent agent, int code) {

    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> receiptInvoices) {

    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int code) {

    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfo, String point, ArrayList<PaymentInvoice> exchangeInvoices) {

    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfo, String point, int code) {

    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> exchangeInvoices) {

    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int code) {

    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int code) {

    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String identifier, MembershipInvoice invoice) {

    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String identifier, int code) {

    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int error) {

    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String identifier, PointsInvoice invoice) {

    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String identifier, int error) {

    }

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> couponInfos) {

    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int code) {

    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> exchangeInvoices) {

    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int code) {

    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        // These are the settings captured in setOwner. They stay null if no owner has ever been
        // set.
        return mAppSettings;
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        // The session is looked up on each call from the stored main cloud, so this needs setOwner
        // to have run once with a non-null owner.
        return mMainCloud.getSession();
    }

}
