/*
 * Holds one subscription record: a fixed identifier plus a number, a product and creation and
 * expiry dates, each set after construction. It can compare expiry dates with nulls allowed and
 * report whether the subscription is still current. Bridge copies these values onto a script
 * object so scripts can read them.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;
import net.jalsavo.basekit.NSDate;

public class SubscriptionInfo implements SubscriptionInfoExportImpl {

    private String mIdentifier;
    private String mNumber;
    private String mProduct;
    private Date mCreatedDate;
    private Date mExpiredDate;

    public SubscriptionInfo(String identifier) {
        mIdentifier = identifier;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getProduct() {
        return mProduct;
    }

    /**
     * A null-safe comparison. Two nulls count as equal, so null and null gives true. A null expiry
     * against a real date gives false, and so does a real expiry against null, because
     * Date.equals(null) is false.
     */
    public boolean isEqualToExpiredDate(Date another) {
        if (mExpiredDate == null && another == null)
            return true;

        if (mExpiredDate != null && mExpiredDate.equals(another))
            return true;

        return false;
    }

    /**
     * With no expiry date the subscription counts as valid forever. Otherwise it is valid only
     * while NSDate.isLaterThanDate reports the expiry as later than the current time.
     */
    public boolean isValid() {
        Date now = new Date();
        return mExpiredDate == null || NSDate.isLaterThanDate(mExpiredDate, now);
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    /**
     * The script-side "id" key holds the identifier. The values are read once, in the constructor,
     * so a setter called on the SubscriptionInfo afterwards does not update an existing Bridge;
     * make a new Bridge instead.
     */
    public static class Bridge extends JSObject implements SubscriptionInfoExport {
        private SubscriptionInfo mSubscriptionInfo;

        public Bridge(BKScriptContext context, SubscriptionInfo subscriptionInfo) {
            super(context, SubscriptionInfoExport.class);
            mSubscriptionInfo = subscriptionInfo;
            JSObjectUtils.setValueForKey(context, this, "id", mSubscriptionInfo.getIdentifier());
            JSObjectUtils.setValueForKey(context, this, "createdDate", mSubscriptionInfo.getCreatedDate());
            JSObjectUtils.setValueForKey(context, this, "expiredDate", mSubscriptionInfo.getExpiredDate());
            JSObjectUtils.setValueForKey(context, this, "product", mSubscriptionInfo.getProduct());
            JSObjectUtils.setValueForKey(context, this, "number", mSubscriptionInfo.getNumber());
        }
    }
}
