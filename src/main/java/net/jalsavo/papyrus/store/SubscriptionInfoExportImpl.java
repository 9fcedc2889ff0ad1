/*
 * Declares no members; SubscriptionInfo implements it.
 */
package net.jalsavo.papyrus.store;

@SuppressWarnings("unused")
public interface SubscriptionInfoExportImpl {
}
