/*
 * Loads a TensorFlow Lite model and runs inference on raw bytes, and exposes both steps to script
 * as promises. Bridge receives the script calls load and run and forwards them to scriptLoadModel
 * and scriptRunModel. Each of those builds a promise whose executor calls loadModel or runModel
 * and then resolves or rejects the promise. All calls share the one mInterpreter field: loading
 * replaces it, running uses it, and closing shuts it down. A model must be loaded before run or
 * close does useful work.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.tensorflow.lite.Interpreter;

public class BKTensorFlow implements BKTensorFlowExportImpl {

    public static class Bridge extends JSObject implements BKTensorFlowExport {
        private BKTensorFlow mTensorFlow;
        
        public Bridge(BKScriptContext context, BKTensorFlow tf) {
            super(context, BKTensorFlowExport.class);
            
            mTensorFlow = tf;
        }
        
        @Override
        public Object load (String file, HashMap<String, Object> _options) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            return mTensorFlow.scriptLoadModel(scriptContext, file, _options);
        }
        @Override
        public Object run (V8ArrayBuffer input, V8ArrayBuffer output) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            return mTensorFlow.scriptRunModel(scriptContext, input, output);
        }
    }
    
    private Interpreter mInterpreter;
    
    public void closeModel() {
        // Requires a model to have been loaded; the field keeps its reference after closing.
        mInterpreter.close();
    }
    public boolean loadModel(String file, Interpreter.Options options) {
        boolean ret = false;
        
        try {
            Interpreter next;
            // A path without a leading "/" is treated as an asset and memory-mapped through
            // BKAssetManager. A path with a leading "/" is opened from the file system.
            if (NSString.hasPrefix(file, "/") == false) {
                // from_android_asset
                ByteBuffer buf = BKAssetManager.openMapAtPath(file);
                next = new Interpreter(buf, options);
            }
            else {
                // from_filesystem
                File model = new File(file);
                next = new Interpreter(model, options);
            }
            // The old interpreter is closed only after the new one is built, so a failed load
            // keeps the previous model in place.
            if (mInterpreter != null) mInterpreter.close();
            mInterpreter = next;
            ret = true;
        }
        catch (Exception e) {
            // Any failure, including a missing file or an invalid model, makes the method return
            // false.
            e.printStackTrace();
        }
        
        return ret;
    }
    public boolean runModel(byte[] input, byte[] output) {
        boolean ret = false;
        
        try {
            // The interpreter writes its results into output. If no model has been loaded, the
            // exception is caught and false is returned.
            mInterpreter.run(input, output);
            ret = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * An array-backed buffer gives back its own backing array, so writes to it reach the buffer
     * directly. Otherwise the whole capacity is copied through a duplicate, ignoring position and
     * limit and leaving the original's position unchanged.
     */
    private static byte[] toBytes(ByteBuffer buf) {
        if (buf.hasArray()) return buf.array();
        byte[] bytes = new byte[buf.capacity()];
        ByteBuffer view = buf.duplicate();
        view.clear();
        view.get(bytes);
        return bytes;
    }
    
    @Override
    public void scriptCloseModel(BKScriptContext context) {
        closeModel();
    }
    @Override
    public Object scriptLoadModel(BKScriptContext context, String file, HashMap<String, Object> _options) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext scriptContext = (BKScriptContext)getContext();
                Interpreter.Options options = null;
                
                // The loading happens inside the promise executor, and the outcome selects resolve
                // or reject with no arguments.
                boolean ret = loadModel(file, options);
                if (ret == true) scriptContext.callWithArguments(resolve, null);
                else scriptContext.callWithArguments(reject, null);
                
                // The resolve and reject handles are released after use, whichever one was called.
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }
    @Override
    public Object scriptRunModel(BKScriptContext context, V8ArrayBuffer input, V8ArrayBuffer output) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext scriptContext = (BKScriptContext)getContext();
                
                ByteBuffer outStore = output.getBackingStore();
                byte[] in = toBytes(input.getBackingStore());
                byte[] out = toBytes(outStore);
                boolean ret = runModel(in, out);
                // When the output buffer is not array-backed, out is only a copy, so the results
                // are copied back into the buffer before it is returned to script.
                if (ret == true && outStore.hasArray() == false) {
                    ByteBuffer view = outStore.duplicate();
                    view.clear();
                    view.put(out);
                }
                // The promise resolves with the output ArrayBuffer as its single argument.
                if (ret == true) scriptContext.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{output}));
                else scriptContext.callWithArguments(reject, null);
                
                // The script buffers are released once the run finishes.
                releaseValue(input);
                releaseValue(output);
                
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }
}
