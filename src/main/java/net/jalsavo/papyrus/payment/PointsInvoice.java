/*
 * Invoice for a points purchase: an amount and PointsInfo fixed at construction, plus PurchaseInfo
 * records keyed by identifier. The nested Bridge exposes an invoice to a script context as a
 * JSObject whose pointsInfo property wraps the same PointsInfo.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;

public class PointsInvoice extends PaymentInvoice implements PointsInvoiceExportImpl {
    private long mAmount;
    private PointsInfo mPointsInfo;
    private HashMap<String,PurchaseInfo> mPurchaseList;


    public PointsInvoice(String identifier, long amount, PointsInfo pointsInfo) {
        super(identifier);

        mAmount = amount;
        mPointsInfo = pointsInfo;
        mPurchaseList = new HashMap<>();
    }


    public long getAmount() {
        return mAmount;
    }

    public PointsInfo getPointsInfo() {
        return mPointsInfo;
    }

    public HashMap<String,PurchaseInfo> getPurchaseList() {
        // Returns the map itself, so a caller's changes affect this invoice.
        return mPurchaseList;
    }

    public void setPurchaseInfo(PurchaseInfo purchaseInfo, String identifier) {
        // A repeated identifier replaces the earlier PurchaseInfo.
        mPurchaseList.put(identifier, purchaseInfo);
    }


    public static class Bridge extends JSObject implements PointsInvoiceExport {
        private PointsInvoice mPointsInvoice;


        public Bridge(BKScriptContext scriptContext, PointsInvoice pointsInvoice) {
            super(scriptContext, PointsInvoiceExport.class);
            mPointsInvoice = pointsInvoice;

            // Only pointsInfo is set as a script property; the amount and purchase list are
            // reached through getPointsInvoice.
            JSObjectUtils.setValueForKey(scriptContext, this, "pointsInfo", new PointsInfo.Bridge(scriptContext, pointsInvoice.getPointsInfo()));
        }

        public PointsInvoice getPointsInvoice() { return mPointsInvoice; }
    }
}
