/*
 * Script-callable methods of BKTextToSpeech.Bridge; language(null) reads the language, other
 * values set it.
 */
package net.jalsavo.basekit;

public interface BKTextToSpeechExport {
    public Object language(Object language);
    public void speak(String text, boolean duckOthers);
    public void stop();
}
