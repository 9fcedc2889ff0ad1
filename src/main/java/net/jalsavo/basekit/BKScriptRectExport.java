/*
 * Empty interface; BKScriptRect passes its class to the JSObject constructor.
 */
package net.jalsavo.basekit;

public interface BKScriptRectExport {
}
