/*
 * Declares no methods; BKScriptFile passes it to JSObject as its exported interface.
 */
package net.jalsavo.basekit;

public interface BKScriptFileExport {
}
