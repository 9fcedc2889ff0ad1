/*
 * Entry points the script bridge calls, each receiving the calling script context.
 */
package net.jalsavo.basekit;

// internal checking
public interface BKSpeechToTextExportImpl {
    void scriptStartListening(BKScriptContext context);
    void scriptStopListening(BKScriptContext context);
}
