/*
 * Builds a payment request that sends the coupon's code under "coupon_code" to the user's coupons
 * path; it differs from the exchange request only in that path.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreCoupon;

/**
 * Registers a coupon to the user's coupons.
 */
public class JalsavoPaymentCouponRegisterRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentCouponRegisterRequest(StoreCoupon coupon)
    {
        mCoupon = coupon;

        setValueForKey("coupon_code", coupon.getCode());
    }

    public String getPathForURL()
    {
        // For a user ID of "u1" this gives "u1/coupons".
        return String.format("%s/coupons", getUserID());
    }

    public StoreCoupon getCoupon()
    {
        return mCoupon;
    }

    // private members
    //

    private StoreCoupon mCoupon;
}
