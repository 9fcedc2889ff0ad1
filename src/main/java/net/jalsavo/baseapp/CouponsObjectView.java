/*
 * Lists coupons in a showcase view, fetched a page at a time through a payment agent and shown as
 * display units. requestMoreCells asks the agent for a range that starts at 0 on reload and
 * otherwise at the number already loaded. The agent's coupon callback, moved onto the main thread,
 * appends the page to mCoupons and ends the loading state that requestMoreCells began. Each coupon
 * becomes a DisplayUnit that is cached under its code, with its dates turned into text. The agent
 * is built in setObject and gets its session and settings from the values setOwner stores, so
 * setObject must run before requestMoreCells or didDeactivate touch mAgent. Of the agent's many
 * callbacks, only the two coupon inquiry ones do any work.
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
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

public class CouponsObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {

    /**
     * Built in setObject with this view as its delegate, and the delegate is cleared again in
     * didDeactivate.
     */
    private JalsavoPaymentAgent mAgent;
    /**
     * Coupons loaded so far, in display order, so a display-unit index is an index into this list.
     * It is cleared on reload, grows by one page per reply and is reordered in place by
     * sortDisplayUnits.
     */
    private ArrayList<CouponInfo> mCoupons;

    /**
     * Stored in setOwner; getSessionForPaymentAgent reads its session for every agent request.
     */
    private MainCloud mMainCloud;
    private AppSettings mAppSettings;

    public CouponsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didDeactivate() {
        // The superclass deactivates first; detaching the delegate afterwards keeps late agent
        // replies from changing mCoupons or the cells of an inactive view.
        super.didDeactivate();

        mAgent.setDelegate(null);
    }

    /**
     * Key "date" orders by creation date and "expired" by expiry date. A null key counts as empty,
     * and any other key gives null, which sortDisplayUnits takes as "keep the load order".
     * DESCENDING swaps the arguments, and every other order sorts ascending.
     */
    public Comparator<CouponInfo> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // Mapping a null key to "" lets the equals checks below run without a null test.
        String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";
        if (sortKey.equals("date")) {
            return new Comparator<CouponInfo>() {
                @Override
                public int compare(CouponInfo o1, CouponInfo o2) {
                    // A missing creation date counts as the epoch, so undated coupons come first
                    // in ascending order and last in descending order.
                    Date date1 = o1.getCreatedDate() != null ? o1.getCreatedDate() : new Date(0);
                    Date date2 = o2.getCreatedDate() != null ? o2.getCreatedDate() : new Date(0);
                    // sortOrder is read from the captured rule on every comparison, not copied
                    // when the comparator is built.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return NSDate.compare(date2, date1);
                    } else {
                        return NSDate.compare(date1, date2);
                    }
                }
            };
        } else if (sortKey.equals("expired")) {
            return new Comparator<CouponInfo>() {
                @Override
                public int compare(CouponInfo o1, CouponInfo o2) {
                    // Missing expiry dates fall back to the epoch too, the same way as creation
                    // dates above.
                    Date date1 = o1.getExpiredDate() != null ? o1.getExpiredDate() : new Date(0);
                    Date date2 = o2.getExpiredDate() != null ? o2.getExpiredDate() : new Date(0);
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        return NSDate.compare(date2, date1);
                    } else {
                        return NSDate.compare(date1, date2);
                    }
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // The index must lie in 0..size-1 of mCoupons, or ArrayList.get throws.
        return getDisplayUnitForCoupon(mCoupons.get(index));
    }

    /**
     * Looks up the cache by coupon code first and only builds a unit on a miss. A later call for
     * the same code therefore returns the first unit built, even if the coupon's status or dates
     * have changed, for as long as that unit stays cached.
     */
    public DisplayUnit getDisplayUnitForCoupon(CouponInfo couponInfo) {
        HashMap<String, Object> attributes = new HashMap<String, Object>();

        // For example, code "ABC123" gives the identifier "COUPONS:ABC123", which serves both as
        // the cache key and as the "id" attribute.
        String identifier = String.format("COUPONS:%s", couponInfo.getCode());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null) {
            return displayUnit;
        }

        attributes.put("id", identifier);

        attributes.put("code", couponInfo.getCode());
        attributes.put("title", couponInfo.getTitle());
        attributes.put("product", couponInfo.getProduct());
        attributes.put("status", couponInfo.getStatus());
        attributes.put("template", couponInfo.getStatus());

        // The creation date is always formatted. The expiry and exchange dates are added only when
        // present, so a missing key means the coupon has no such date.
        attributes.put("created-at", getStringFromDate(couponInfo.getCreatedDate()));

        if (couponInfo.getExpiredDate() != null) {
            attributes.put("expired-at", getStringFromDate(couponInfo.getExpiredDate()));
        }
        if (couponInfo.getExchangedDate() != null) {
            attributes.put("exchanged-at", getStringFromDate(couponInfo.getExchangedDate()));
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "coupons", attributes);
        // Caching right after construction makes the next lookup for this code return this same
        // unit.
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // The range is taken as offset and length, so offset 20 with length 10 yields the units
        // for coupons 20 through 29.
        final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int value, BooleanPtr stop) {
                CouponInfo couponInfo = mCoupons.get(value);
                // stop is never set, so every index in the range is turned into a unit.
                displayUnits.add(getDisplayUnitForCoupon(couponInfo));
            }
        });

        return displayUnits;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mCoupons.size();
    }

    public JalsavoPaymentAgent getPaymentAgent() {
        // Each call creates a new agent for the "jalsavo" payment service and this app's ID, with
        // this view as its delegate.
        JalsavoPaymentAgent agent = new JalsavoPaymentAgent("jalsavo", getAppID());
        agent.setDelegate(this);
        return agent;
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent agent) {
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent agent) {
        // Returns the settings stored by setOwner, which may still be null if no owner has been
        // set.
        return mAppSettings;
    }

    /**
     * A new formatter is made on every call. The pattern gives a 24-hour time with seconds, e.g.
     * "yyyy-MM-dd HH:mm:ss" filled with the date's fields.
     */
    public String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Creating the list here means getNumberOfDisplayUnits and requestMoreCells find a list,
        // even an empty one, before the first reply arrives.
        mCoupons = new ArrayList<>();
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints pointsObj, PointsInvoice pointsInvoice) {
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon couponObj, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfoObj, String purchaseInfoID, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken tokenObj, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints pointsObj, long amount, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon couponObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfoObj, String purchaseInfoID, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken tokenObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, final int errorCode) {
        // A failed fetch ends the loading state and alerts the localized message with the error
        // code. mCoupons is left alone, so pages loaded earlier stay on screen.
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                didStopLoadingCells();
                String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
                alertMessageWithError(message, errorCode);
            }
        });
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String productID, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String cloudPointsID, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String productType, NSRange range, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String productID, StorePoints pointsObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIDs, StorePoints pointsObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> productIDs, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd adObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon couponObj, int errorCode) {
    }

    @Override
    public void paymentAgentDidFailToRestorePurchasesWithError(PaymentAgent agent, int errorCode) {
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean isAdult) {
    }

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent agent, final ArrayList<CouponInfo> coupons) {
        // The agent reports on its own thread; the list and its cells change on the main thread.
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // On reload the old coupons and cells are dropped before the new page is appended,
                // so the first page replaces the list instead of extending it. The more-cells
                // reset is skipped once the view is destroyed.
                if (isReloadingData()) {
                    mCoupons.clear();
                    clearAllCells();

                    if (!isDestroyed()) {
                        resetMoreCells();
                    }
                }

                // The page is appended in the order the agent delivered it, and no sort is applied
                // here.
                mCoupons.addAll(coupons);
                didStopLoadingCells();

                // loadMoreCells prepares the cells of the new page.
                if (!isDestroyed()) {
                    loadMoreCells();
                }
            }
        });
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String productID, MembershipInvoice membershipInvoice) {
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> pointsInvoices) {
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String cloudPointsID, PointsInvoice pointsInvoice) {
    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent agent, String productType, NSRange range, ArrayList<ProductInvoice> productInvoices) {
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String productID, StorePoints pointsObj, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> productIDs, StorePoints pointsObj, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date date) {
    }

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent agent, HashMap<String, PaymentProduct> productsByID, ArrayList<String> invalidIDs) {
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd adObj, ArrayList<PaymentInvoice> invoices) {
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon couponObj, ArrayList<PaymentInvoice> paymentInvoices) {
    }

    @Override
    public void paymentAgentDidRestorePurchases(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {
    }

    @Override
    public void requestMoreCells() {
        // For example, with 40 coupons loaded and a more-count of 20, the request is for offset 40
        // and length 20; a reload asks again from offset 0.
        int offset = isReloadingData() ? 0 : mCoupons.size();
        NSRange range = new NSRange(offset, getMoreCount());

        // The request is asynchronous, and its result comes back through the delegate callbacks
        // above.
        mAgent.inquireCouponsForRange(range);
        // The loading state started here is ended by didStopLoadingCells in
        // paymentAgentDidInquireCoupons or paymentAgentDidFailToInquireCouponsWithError.
        didStartLoadingCells();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // Every call makes a fresh agent, built only after the superclass has stored the object,
        // and overwrites mAgent.
        mAgent = getPaymentAgent();
    }

    @Override
    public void setOwner(UIView v) {
        super.setOwner(v);
        // Only a non-null owner updates these values; a null owner keeps the earlier main cloud
        // and settings.
        mMainCloud = (v != null) ? getMainCloud() : mMainCloud;
        mAppSettings = (v != null) ? getAppSettings() : mAppSettings;
    }

    @Override
    public void sortDisplayUnits() {
        // A null comparator, from an unknown sort key, leaves mCoupons in load order.
        // Collections.sort is stable, so coupons with equal dates keep their relative order.
        Comparator<CouponInfo> comparator = getComparatorForSortRule(getSortRule());
        if (comparator != null) {
            Collections.sort(mCoupons, comparator);
        }
    }

}
