package net.jalsavo.papyrus.store;

/**
 * `PurchaseInfo` export interface to JavaScript.
 */
public interface PurchaseInfoExport
{
}
