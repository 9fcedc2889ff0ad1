/*
 * A PaymentAgent whose restore, query, purchase and completion calls do nothing, which always
 * reports that no purchases are processing.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

public class BogusPaymentAgent extends PaymentAgent
{
    // public methods
    //

    public BogusPaymentAgent(String clientId, String clientType)
    {
        super(clientId, clientType);
    }
    
    // public functions
    //

    public void restorePurchases()
    {
    }

    public ArrayList<ProductInvoice> getProcessingPurchases()
    {
        // Returns a new empty list on each call.
        return new ArrayList<ProductInvoice>();
    }
    
    public boolean hasProcessingPurchases()
    {
        return false;
    }
    
    public void queryProductsForIdentifiers(ArrayList<String> productIds)
    {
    }

    public void purchaseProduct(PaymentProduct product, StorePoints points)
    {
    }
    
    public void completePurchaseForProduct(PaymentProduct product, ProductInvoice invoice)
    {
    }
}
