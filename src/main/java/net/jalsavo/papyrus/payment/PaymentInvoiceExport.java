/*
 * Empty interface; PointsInvoiceExport extends it and adds nothing.
 */
package net.jalsavo.papyrus.payment;

public interface PaymentInvoiceExport {
}
