/*
 * Empty interface with no members; ProductInvoice implements it.
 */
package net.jalsavo.papyrus.payment;

public interface ProductInvoiceExportImpl {
}
