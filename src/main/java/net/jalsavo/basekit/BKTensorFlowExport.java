/*
 * Methods script code calls on BKTensorFlow.Bridge; each returns the promise built for it.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.util.HashMap;

public interface BKTensorFlowExport {
    public Object load (String file, HashMap<String, Object> _options);
    public Object run (V8ArrayBuffer input, V8ArrayBuffer output);
}
