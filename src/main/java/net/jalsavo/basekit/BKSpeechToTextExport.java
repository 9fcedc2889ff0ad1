/*
 * Methods script code calls on a speech recognizer to start and stop listening.
 */
package net.jalsavo.basekit;

// JavaScript checking
public interface BKSpeechToTextExport {
    void listen();
    void stop();
}
