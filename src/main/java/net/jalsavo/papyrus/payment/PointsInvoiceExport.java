/*
 * Empty interface extending PaymentInvoiceExport, whose class PointsInvoice.Bridge passes to
 * JSObject.
 */
package net.jalsavo.papyrus.payment;

public interface PointsInvoiceExport extends PaymentInvoiceExport {
}
