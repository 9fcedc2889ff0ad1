/*
 * Builds a PUT to "<user id>/points" that takes an amount from one points account. The constructor
 * stores the body parameter "points" as a one-element array holding {points_id, points_info:
 * {amount}}, and the base class turns it into JSON.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentConsumeRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentConsumeRequest(StorePoints points, long amount)
    {
        mPoints = points;
        mAmount = amount;
        
        HashMap<String, Object> pointsDict = new HashMap<String, Object>();
        HashMap<String, Object> pointsInfo = new HashMap<String, Object>();
        // The amount is negated, so consuming 300 sends -300.
        pointsInfo.put("amount", -mAmount);
        pointsDict.put("points_id", points.getIdentifier());
        pointsDict.put("points_info", pointsInfo);
        setValueForKey("points", NSArray.getArrayWithObjects(pointsDict));
    }
    
    public String getHttpMethod()
    {
        return "PUT";
    }

    public String getPathForURL()
    {
        // The user id is read when the URL is built, so the session should be set first or the
        // path uses "anonymous".
        return String.format("%s/points", getUserID());
    }

    public long getAmount()
    {
        return mAmount;
    }

    public StorePoints getPoints()
    {
        return mPoints;
    }

    // private members
    //

    private StorePoints mPoints;
    private long mAmount;
}
