/*
 * Empty script export interface; ProductInvoice.Bridge passes its class to JSObject.
 */
package net.jalsavo.papyrus.payment;

public interface ProductInvoiceExport extends PaymentInvoiceExport {
}
