/*
 * Native counterpart of the script call; BKScriptDocument implements it, and Bridge calls it after
 * converting the value.
 */
package net.jalsavo.basekit;

public interface BKScriptDocumentExportImpl {
    public Object scriptValueForKey(BKScriptContext context, String key, Object value);
}
