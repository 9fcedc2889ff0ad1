/*
 * Holds one coupon entry as plain data: code, title, product and status are fixed when the object
 * is built, and the three dates are attached afterwards through their setters.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

/**
 * One row of the user's coupon list as the payment server reports it.
 */
public class CouponInfo {
    private String mCode;
    private String mTitle;
    private String mProduct;
    private String mStatus;
    /**
     * Each of these three dates stays null until its setter runs, so readers of getCreatedDate,
     * getExpiredDate and getExchangedDate must allow for null.
     */
    private Date mCreatedDate;
    private Date mExpiredDate;
    private Date mExchangedDate;

    public CouponInfo(String code, String title, String product, String status) {
        mCode = code;
        mTitle = title;
        mProduct = product;
        mStatus = status;
    }

    public String getCode() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getStatus() {
        return mStatus;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        mExpiredDate = expiredDate;
    }

    public Date getExchangedDate() {
        return mExchangedDate;
    }

    public void setExchangedDate(Date exchangedDate) {
        mExchangedDate = exchangedDate;
    }
}
