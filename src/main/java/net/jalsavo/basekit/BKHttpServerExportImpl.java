/*
 * Declares the server-side methods the Bridge forwards script calls to, each receiving the calling
 * script context.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public interface BKHttpServerExportImpl {
    Object scriptStartWithPort(BKScriptContext context, int port, Object onRequest);
    void scriptStop(BKScriptContext context);
    void scriptDidReceiveRequest(BKScriptContext context, NSURLRequest request, HashMap<String, Object> params, RunBlock handler);
}
