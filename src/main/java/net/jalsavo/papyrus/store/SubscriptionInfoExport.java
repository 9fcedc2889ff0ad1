/*
 * Declares no members; Bridge passes it to JSObject as its exported type.
 */
package net.jalsavo.papyrus.store;

@SuppressWarnings("unused")
public interface SubscriptionInfoExport {
}
