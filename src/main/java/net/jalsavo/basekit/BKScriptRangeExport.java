/*
 * Empty interface; BKScriptRange passes its class to the JSObject constructor.
 */
package net.jalsavo.basekit;

public interface BKScriptRangeExport {
}
