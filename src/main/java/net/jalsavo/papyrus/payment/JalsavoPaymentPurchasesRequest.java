package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

/**
 * Buys a list of products in one request, paid with the given points or free when no points are
 * given.
 */
public class JalsavoPaymentPurchasesRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentPurchasesRequest(ArrayList<PaymentProduct> products, StorePoints points)
    {
        mProducts = products;
        mPoints = points;

        setValueForKey("products", getProductIdentifiers());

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

    public ArrayList<String> getProductIdentifiers()
    {
        ArrayList<String> identifiers = new ArrayList<String>();

        for (PaymentProduct product : mProducts) {
            identifiers.add(product.getIdentifier());
        }

        return identifiers;
    }

    public ArrayList<PaymentProduct> getProducts()
    {
        return mProducts;
    }

    // private members
    //

    private ArrayList<PaymentProduct> mProducts;
    private StorePoints mPoints;
}
