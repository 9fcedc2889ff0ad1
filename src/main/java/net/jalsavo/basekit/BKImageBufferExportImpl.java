/*
 * Declares the context-taking methods the frame Bridge forwards to.
 */
package net.jalsavo.basekit;

public interface BKImageBufferExportImpl {
    Object scriptImage(BKScriptContext context, String format);
    void scriptFree(BKScriptContext context);
}
