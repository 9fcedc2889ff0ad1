/*
 * Empty interface; BKScriptPoint passes its class to the JSObject constructor.
 */
package net.jalsavo.basekit;

public interface BKScriptPointExport {
}
