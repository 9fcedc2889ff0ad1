/*
 * Models a payment invoice of kind "product" that carries the PurchaseInfo it pays for. The nested
 * Bridge wraps such an invoice as a script object in a BKScriptContext and exposes its purchase
 * info to scripts.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;
import net.jalsavo.papyrus.store.PurchaseInfo;

public class ProductInvoice extends PaymentInvoice implements ProductInvoiceExportImpl {

    private PurchaseInfo mPurchaseInfo;

    public ProductInvoice(String identifier, PurchaseInfo purchaseInfo) {
        super(identifier);

        mPurchaseInfo = purchaseInfo;
    }

    @Override public String getKind() {
        // Fixed kind string reported by every product invoice.
        return "product";
    }

    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    //--------------------------------------------------------------------------------
    // Bridge
    //--------------------------------------------------------------------------------

    public static class Bridge extends JSObject implements ProductInvoiceExport {

        private ProductInvoice mProductInvoice;

        public Bridge(BKScriptContext context, ProductInvoice productInvoice) {
            super(context, ProductInvoiceExport.class);

            mProductInvoice = productInvoice;

            // The purchase info bridge is built once, when this bridge is constructed, and is
            // stored under the script key "purchaseInfo".
            JSObjectUtils.setValueForKey(context, this, "purchaseInfo", new PurchaseInfo.Bridge(context, productInvoice.getPurchaseInfo()));
        }

        public ProductInvoice getProductInvoice() {
            return mProductInvoice;
        }
    }

}
