/*
 * Wraps a JavaScript context with the bookkeeping needed to load scripts and modules. Nested
 * evaluations push the script's directory and the module's path onto two lists and pop them
 * afterwards, so code running inside can ask for the top entries. Operations go through a queue
 * and are dropped once deactivate has run. Modules are cached in a global __CACHE__ object, and
 * images, rects and points are wrapped when passed to scripts.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class BKScriptContext extends JSContext {

    private String mBasePath;
    private String mSourcePath;
    private String mFilename;
    private String mIdentifier;
    private NSOperationQueue mQueue;
    private BKScriptInspector mInspector;
    private ArrayList<String> mScriptPaths;
    private ArrayList<String> mModulePaths;
    /**
     * Set by deactivate and not cleared here; queued operations check it when they run.
     */
    private boolean mDeactivated;

    public BKScriptContext(JSVirtualMachine vm, String basePath, NSOperationQueue queue) {
        super(vm);
        mBasePath = basePath;
        mQueue = queue;
        mScriptPaths = new ArrayList<String>();
        mModulePaths = new ArrayList<String>();
    }

    /**
     * Names starting with ./ or ../ are joined to the top module path, or to . when none is
     * pushed, and then standardized, so "./b" under "lib/a" becomes "lib/a/b". Other names yield
     * the module name's parent directory, unless the script file is index.js, in which case the
     * name is kept whole.
     */
    private String getModulePathForModuleName(String moduleName, String path) {
        String npath;
        if (NSString.hasPrefix(moduleName, "./") || NSString.hasPrefix(moduleName, "../")) {
           npath = NSArray.getLastObject(mModulePaths, ".");
           npath = NSString.getStringByAppendingPathComponent(npath, moduleName);
           npath = NSString.getStringByStandardizingPath(npath);
       }
       else if (!NSString.isEqualToString(NSString.getLastPathComponent(path), "index.js")){
           npath = NSString.getStringByDeletingLastPathComponent(moduleName);
       }
       else {
           npath = moduleName;
       }
        return npath;
    }

    /**
     * Only debuggable builds get a source URL; others get null. With a source path set, the base
     * path is cut out of path and the rest is placed under the source path: base /app, source /src
     * and path /app/js/m.js give /src/js/m.js.
     */
    private Uri getSourceURLForPath(String path) {
        Uri url = null;
        if (BaseKit.isDebuggable()) {
            String sourcePath;
            if (mSourcePath != null) {
                String relPath = NSString.getStringByReplacingOccurrencesOfString(path, mBasePath, "");
                sourcePath = NSString.getStringByAppendingPathComponent(mSourcePath, relPath);
            }
            else {
                sourcePath = path;
            }
            url = NSURL.getFileURLWithPath(sourcePath);
        }
        return url;
    }

    /**
     * The flag is checked when the operation runs, so work queued before deactivate is skipped as
     * well.
     */
    public void addOperation(final Runnable operation) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!mDeactivated) {
                    operation.run();
                }
            }
        };
        mQueue.addOperation(runnable);
    }

    /**
     * Creates the global __CACHE__ as an empty array on first use, then reads it back so the
     * module is stored on the object held by the global.
     */
    public void cacheModuleForKey(String cacheKey, Object module) {
        V8Value globalObject = getGlobalObject();
        Object cacheObject = getObjectForKeyedSubscript(globalObject, "__CACHE__");
        if (cacheObject == null) {
            setObjectForKeyedSubscript(globalObject, "__CACHE__", NSArray.getArrayWithObjects(new Object[0]));
            cacheObject = getObjectForKeyedSubscript(globalObject, "__CACHE__");
        }
        setObjectForKeyedSubscript(cacheObject, cacheKey, module);
    }

    /**
     * Looks up the global __internal_create_promise, calls it with executor and releases the
     * looked-up handle; the result is returned without being released.
     */
    public Object createPromiseWithExecutor(JSFunction executor) {
        Object promiseObject = getObjectForKeyedSubscript("__internal_create_promise");
        Object result = callWithArguments(promiseObject, NSArray.getArrayWithObjects(new Object[]{executor}));
        releaseValue(promiseObject);
        return result;
    }

    public void deactivate() {
        if (mInspector != null) {
            mInspector.stop();
            mInspector = null;
        }
        mDeactivated = true;
    }

    /**
     * Fetches JSON.parse by evaluating a script, applies it to jsonText and then releases the
     * function handle.
     */
    public Object evaluateJsonText(String jsonText) {
        String script = "(function() { return JSON.parse; })()";
        Object parseObject = evaluateScript(script);
        Object result = callWithArguments(parseObject, NSArray.getArrayWithObjects(new Object[]{jsonText}));
        releaseValue(parseObject);
        return result;
    }

    /**
     * The directory is pushed before evaluation and popped after it, so getTopScriptPath reports
     * the file being run, and nested calls restore the outer entry when they return.
     */
    public Object evaluateScriptAtPath(String script, String path) {
        mScriptPaths.add(NSString.getStringByDeletingLastPathComponent(path));
        Object result = evaluateScriptWithSourceURL(script, getSourceURLForPath(path));
        NSArray.removeLastObject(mScriptPaths);
        return result;
    }

    /**
     * The body runs inside a function, and the comma expression then yields the global __MODULE__,
     * so the result is whatever the body left there; a body that sets __MODULE__ to an object
     * returns that object.
     */
    public Object evaluateScriptAtPath(String script, String path, String moduleName) {
        mModulePaths.add(getModulePathForModuleName(moduleName, path));
        script = String.format("(function(){%s})(),__MODULE__", script);
        Object result = evaluateScriptAtPath(script, path);
        NSArray.removeLastObject(mModulePaths);
        return result;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public Object getCachedModuleForKey(String cacheKey) {
        V8Value globalObject = getGlobalObject();
        Object cacheObject = getObjectForKeyedSubscript(globalObject, "__CACHE__");
        return (cacheObject != null) ? getObjectForKeyedSubscript(cacheObject, cacheKey) : null;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public NSOperationQueue getQueue() {
        return mQueue;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public String getTopModulePath() {
        return (String) NSArray.getLastObject(mModulePaths);
    }

    public String getTopScriptPath() {
        return (String) NSArray.getLastObject(mScriptPaths);
    }

    public boolean isDeactivated() {
        return mDeactivated;
    }

    @Override
    public void release() {
        super.release();
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * In debuggable builds the first call also starts an inspector, which deactivate stops; later
     * calls only change the path.
     */
    public void setSourcePath(String sourcePath) {
        mSourcePath = sourcePath;
        if (mInspector == null && BaseKit.isDebuggable()) {
            mInspector = new BKScriptInspector(this);
            mInspector.start();
        }
    }

    /**
     * Script image wrappers come back as their UIImage.
     */
    @Override
    public Object toNative(Object value) {
        Object object = super.toNative(value);
        if (object instanceof BKScriptImage) {
            object = ((BKScriptImage)object).getImage();
        }
        return object;
    }

    /**
     * Image buffers, images, rects and points get script wrapper objects, tested in that order;
     * everything else uses the superclass conversion.
     */
    @Override
    public Object toValue(Object obj) {
        Object value;
        if (obj instanceof BKImageBuffer) {
            value = new BKImageBuffer.Bridge(this, (BKImageBuffer)obj);
        }
        else if (obj instanceof UIImage) {
            value = new BKScriptImage(this, (UIImage)obj);
        }
        else if (obj instanceof Rect) {
            value = new BKScriptRect(this, (Rect)obj);
        }
        else if (obj instanceof Point) {
            value = new BKScriptPoint(this, (Point)obj);
        }
        else {
            value = super.toValue(obj);
        }
        return value;
    }

}
