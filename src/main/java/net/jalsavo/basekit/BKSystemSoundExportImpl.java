/*
 * Entry point the script bridge calls to vibrate, with the calling context.
 */
package net.jalsavo.basekit;

// internal checking
public interface BKSystemSoundExportImpl {
    void scriptVibrate(BKScriptContext context);
}
