/*
 * Empty interface in the store package; it declares no methods.
 */
package net.jalsavo.papyrus.store;

public interface PurchaseInfoExportImpl
{
}
