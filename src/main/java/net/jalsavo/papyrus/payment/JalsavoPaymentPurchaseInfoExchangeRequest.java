package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * Hands a receipt of another store (Google, OneStore) to the server, which checks it and answers
 * with the invoices it grants.
 */
public class JalsavoPaymentPurchaseInfoExchangeRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentPurchaseInfoExchangeRequest(String identifier, PurchaseInfo purchaseInfo)
    {
        mIdentifier = identifier;
        mPurchaseInfo = purchaseInfo;

        setValueForKey("product_id", identifier);
        setValueForKey("receipt", purchaseInfo.getReceipt());
        setValueForKey("type", purchaseInfo.getType());
        setValueForKey("store", purchaseInfo.getStore());
    }

    public String getPathForURL()
    {
        return String.format("%s/receipts", getUserID());
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public PurchaseInfo getPurchaseInfo()
    {
        return mPurchaseInfo;
    }

    // private members
    //

    private String mIdentifier;
    private PurchaseInfo mPurchaseInfo;
}
