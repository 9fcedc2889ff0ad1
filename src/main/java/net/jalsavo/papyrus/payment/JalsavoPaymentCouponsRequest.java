/*
 * Builds a GET for the user's coupons at "<user id>/coupons", with optional paging parameters.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.basekit.NSRange;

public class JalsavoPaymentCouponsRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentCouponsRequest(NSRange range)
    {
        mRange = range;
        
        // Location and length are sent only for a range of positive length, so a range of (0, 0)
        // asks without paging.
        if (range.length > 0) {
            setValueForKey("location", range.location);
            setValueForKey("length", range.length);
        }
    }

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("%s/coupons", getUserID());
    }

    // private members
    //

    private NSRange mRange;
}
