/*
 * Builds a GET to "logs/purchases" that sends a filter and an optional paging range as query
 * parameters and keeps both for reading back.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.basekit.NSRange;

public class JalsavoPaymentPurchaseHistoryRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentPurchaseHistoryRequest(String filter, NSRange range)
    {
        mFilter = filter;
        mRange = range;
        
        // The filter is always added, even when it is null.
        setValueForKey("filter", filter);

        // Paging parameters are added only for a positive length.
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
        return "logs/purchases";
    }

    public String getFilter()
    {
        return mFilter;
    }

    public NSRange getRange()
    {
        return mRange;
    }

    // private members
    //

    private String mFilter;
    private NSRange mRange;
}
