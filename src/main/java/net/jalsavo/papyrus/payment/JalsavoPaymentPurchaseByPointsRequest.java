package net.jalsavo.papyrus.payment;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * Buys one product, paid with the given points or free when no points are given. Sent like a
 * list purchase with a single product.
 */
public class JalsavoPaymentPurchaseByPointsRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentPurchaseByPointsRequest(JalsavoProduct product, StorePoints points)
    {
        mProduct = product;
        mPoints = points;

        setValueForKey("products", NSArray.getArrayWithObjects(product.getIdentifier()));

        if (points != null) {
            setValueForKey("points_id", points.getIdentifier());
        }
    }

    public String getPathForURL()
    {
        return String.format("%s/purchases", getUserID());
    }

    public StorePoints getPoints()
    {
        return mPoints;
    }

    public JalsavoProduct getProduct()
    {
        return mProduct;
    }

    // private members
    //

    private JalsavoProduct mProduct;
    private StorePoints mPoints;
}
