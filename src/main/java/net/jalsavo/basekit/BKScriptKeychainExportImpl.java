/*
 * Declares a password lookup by identifier for a script context, with a request description.
 */
package net.jalsavo.basekit;

public interface BKScriptKeychainExportImpl {
    Object scriptPasswordForIdentifier(BKScriptContext scriptContext, String identifier, String requestDescription);
}
