/*
 * Wraps a product dictionary from the payment server and reads its title, description, type and
 * payment entries. Each per-points query picks the entry in "payments" whose points_id matches, or
 * the first entry otherwise, and reads one field from it. getPriceForPoints formats the price with
 * grouping and no decimals, followed by the points name for points payments or by a fixed suffix
 * character otherwise.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;

public class JalsavoProduct extends PaymentProduct
{
    // public methods
    //

    public JalsavoProduct(String type, HashMap<String, Object> dataDict)
    {
        super(type);
        mDataDict = dataDict;
    }
    
    public String getDescription()
    {
        return NSDictionary.getStringForKey(mDataDict, "description");
    }

    public String getPaymentTypeForPoints(String pointsId)
    {
        HashMap<String, Object> payment = getPaymentForPoints(pointsId);
        return NSDictionary.getStringForKey(payment, "payment_type");
    }
    
    public String getPointsNameForPoints(String pointsId)
    {
        HashMap<String, Object> payment = getPaymentForPoints(pointsId);
        return NSDictionary.getStringForKey(payment, "points_name");
    }
    
    public String getPriceForPoints(String pointsId)
    {
        HashMap<String, Object> payment = getPaymentForPoints(pointsId);
        Number priceNumber = NSDictionary.getNumberForKey(payment, "price");
        // A missing price is formatted as 0.
        if (priceNumber == null)
            priceNumber = 0;
        String paymentType = NSDictionary.getStringForKey(payment, "payment_type");
        if (paymentType.equals("points")) {
            String pointsName = NSDictionary.getStringForKey(payment, "points_name");
            // For a price of 12000 and points name "P" this gives "12,000P" in a locale that
            // groups with commas. Fractions are rounded, so 1234.5 shows as "1,235".
            return String.format("%,.0f%s", priceNumber.floatValue(), pointsName);
        }
        else {
            return String.format("%,.0f\uC6D0", priceNumber.floatValue());
        }
    }
    
    public float getRawPriceForPoints(String pointsId)
    {
        HashMap<String, Object> payment = getPaymentForPoints(pointsId);
        Number priceNumber = NSDictionary.getNumberForKey(payment, "price");
        // A missing price gives 0.0.
        if (priceNumber != null)
            return priceNumber.floatValue();
        return 0.0f;
    }
    
    public String getTitle()
    {
        return NSDictionary.getStringForKey(mDataDict, "title");
    }

    public String getType()
    {
        // Reads "type" from the dictionary, which is separate from the type passed to the
        // superclass.
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    // private methods
    //

    private HashMap<String, Object> getPaymentForPoints(String pointsId)
    {
        ArrayList<HashMap<String, Object>> payments = NSDictionary.getArrayForKey(mDataDict, "payments");
        // With a null pointsId the search is skipped and the first entry is used.
        if (pointsId != null) {
            for (HashMap<String, Object> payment : payments) {
                if (pointsId.equals(NSDictionary.getStringForKey(payment, "points_id"))) {
                    return payment;
                }
            }
        }
        
        // Used when no entry matches pointsId.
        return NSArray.getDictionaryAtIndex(payments, 0);
    }

    // private members
    //

    private HashMap<String, Object> mDataDict;
}
