/*
 * Builds a payment request that sends the coupon's code under "coupon_code" to the user's
 * coupons/exchange path, and keeps the coupon for getCoupon.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

/**
 * Exchanges a coupon for the invoices it grants.
 */
public class JalsavoPaymentCouponExchangeRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentCouponExchangeRequest(StoreCoupon coupon)
    {
        mCoupon = coupon;

        // A null coupon throws NullPointerException here.
        setValueForKey("coupon_code", coupon.getCode());
    }

    public String getPathForURL()
    {
        return String.format("%s/coupons/exchange", getUserID());
    }

    public StoreCoupon getCoupon()
    {
        return mCoupon;
    }

    // private members
    //

    private StoreCoupon mCoupon;
}
