/*
 * Script-facing operations BKTensorFlow implements; each receives the calling script context, and
 * load and run return the promise they create.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.util.HashMap;

public interface BKTensorFlowExportImpl {
    public void scriptCloseModel(BKScriptContext context);
    public Object scriptLoadModel(BKScriptContext context, String file, HashMap<String, Object> _options);
    public Object scriptRunModel(BKScriptContext context, V8ArrayBuffer input, V8ArrayBuffer output);
}
