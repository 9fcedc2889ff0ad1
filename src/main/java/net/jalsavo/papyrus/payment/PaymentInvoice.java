/*
 * Base invoice that carries only an identifier; getKind returns null here, for subclasses to
 * override.
 */
package net.jalsavo.papyrus.payment;

public class PaymentInvoice implements PaymentInvoiceExportImpl {
    private String mIdentifier;

    public PaymentInvoice(String identifier) {
        mIdentifier = identifier;
    }


    public String getIdentifier() {
        return mIdentifier;
    }

    // Override
    public String getKind() {
        return null;
    }
}
