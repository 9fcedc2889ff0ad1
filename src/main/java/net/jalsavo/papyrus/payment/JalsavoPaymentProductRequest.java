package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

/**
 * Reads the payment details (title, type, payments per points) of products.
 */
public class JalsavoPaymentProductRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentProductRequest(ArrayList<String> identifiers)
    {
        mIdentifiers = identifiers;

        setValueForKey("products", identifiers);
    }

    public String getPathForURL()
    {
        return "products";
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    // private members
    //

    private ArrayList<String> mIdentifiers;
}
