/*
 * Declares the storage operations the bridge calls, each taking the calling script context.
 */
package net.jalsavo.basekit;

public interface BKScriptStorageExportImpl {
    Object scriptValueForKey(BKScriptContext context, String key, Object value);
    void scriptSynchronize(BKScriptContext context);
    void scriptClear(BKScriptContext context);
}
