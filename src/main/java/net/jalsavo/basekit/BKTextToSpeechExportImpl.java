/*
 * Operations BKTextToSpeech performs for its script bridge; each receives the calling script
 * context first.
 */
package net.jalsavo.basekit;

public interface BKTextToSpeechExportImpl {
    public void scriptSpeakText(BKScriptContext context, String text, boolean duckOthers);
    public Object scriptSpeakingLanguage(BKScriptContext context, String language);
    public void scriptStopSpeaking(BKScriptContext context);
}
