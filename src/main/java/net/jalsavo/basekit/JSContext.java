/*
 * Wraps one V8 runtime, created for each context, and converts values between Java and JavaScript.
 * Java JSObjects are tracked in two maps: globals by name, so lookups of those names return the
 * same Java instance, and managed objects by integer key. That key is also written onto the script
 * side as "__hashcode__", so a V8 value coming back from script can be mapped to its Java object.
 * Typed conversions check the V8 type, hand the work to JSValueUtils and otherwise return null.
 * Script errors go to the exception handler, or are printed when none is set, and undefined
 * results become null.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class JSContext {

    private JSVirtualMachine mVirtualMachine;
    private V8 mRuntime;
    private String mName;
    private ExceptionHandler mExceptionHandler;

    /**
     * JSObjects assigned as globals; getObjectForKeyedSubscript answers from this map before it
     * reads the runtime.
     */
    private HashMap<String,JSObject> mGlobalObjects;
    /**
     * Entries stay until clearManagedObjectForHashCode removes them, and each key matches the
     * object's "__hashcode__" property.
     */
    private HashMap<Integer,JSObject> mManagedObjects;

    public JSContext(JSVirtualMachine virtualMachine)
    {
        mVirtualMachine = virtualMachine;
        mRuntime = V8.createV8Runtime();
        mGlobalObjects = new HashMap<>();
        mManagedObjects = new HashMap<>();
    }

    /**
     * Any failure, including a function that is not a V8Function or args that do not convert to a
     * V8Array, is passed to handleException and yields null.
     */
    public Object callWithArguments(Object function, ArrayList<Object> args)
    {
        V8Function javaScriptFunction = (V8Function)function;
        try {
            V8Array arguments = (V8Array) toValue(args);
            Object result;
            try {
                result = javaScriptFunction.call(null, arguments);
            } finally {
                // The converted argument array is released even when the call throws.
                releaseValue(arguments);
            }
            if (JSObjectUtils.isUndefined(this, result)) {
                result = null;
            }
            return result;
        } catch (Exception ex) {
            handleException(ex);
        }

        return null;
    }

    public void clearManagedObjectForHashCode(int hashCode)
    {
        mManagedObjects.remove(hashCode);
    }

    public Object evaluateScript(String script)
    {
        try {
            Object result = mRuntime.executeObjectScript(script);
            if (JSObjectUtils.isUndefined(this, result)) {
                result = null;
            }
            return result;
        } catch (Exception ex) {
            handleException(ex);
            return null;
        }
    }

    public Object evaluateScriptWithSourceURL(String script, Uri url)
    {
        try {
            // The URL names the script source for V8, with line offset 0. A V8ResultUndefined is
            // dropped without reaching the handler, other exceptions are reported, and both cases
            // return null.
            Object result = mRuntime.executeObjectScript(script, NSURL.getAbsoluteString(url), 0);
            if (JSObjectUtils.isUndefined(this, result)) {
                result = null;
            }
            return result;
        } catch (V8ResultUndefined x) {
            // Do nothing
        } catch (Exception ex) {
            handleException(ex);
        }

        return null;
    }

    public V8Value getGlobalObject()
    {
        return mRuntime;
    }

    public JSObject getManagedObjectForValue(V8Object value)
    {
        if (JSObjectUtils.isUndefined(this, value)) {
            return null;
        }

        // Objects registered through setManagedObjectForHashCode carry this Integer; a missing or
        // non-Integer property means the value is not managed and gives null.
        Object inner = value.get("__hashcode__");
        if (inner instanceof Integer) {
            return mManagedObjects.get((Integer)inner);
        } else {
            return null;
        }
    }

    public String getName()
    {
        return mName;
    }

    public Object getObjectForKeyedSubscript(String key)
    {
        // A name set with a JSObject returns that Java instance rather than a new V8 handle read
        // from the runtime, where undefined becomes null.
        if (mGlobalObjects.containsKey(key)) {
            return mGlobalObjects.get(key);
        }
        return JSObjectUtils.getValueForKey(this, mRuntime, key);
    }

    public Object getObjectForKeyedSubscript(Object object, String key)
    {
        return JSObjectUtils.getValueForKey(this, object, key);
    }

    public V8 getRuntime()
    {
        return mRuntime;
    }

    public JSVirtualMachine getVirtualMachine()
    {
        return mVirtualMachine;
    }

    public void handleException(Exception exception)
    {
        if (mExceptionHandler != null) {
            mExceptionHandler.handle(exception);
        } else {
            exception.printStackTrace();
        }
    }

    public void release()
    {
        try {
            // Any exception raised while releasing the runtime is ignored.
            mRuntime.release(true);
        } catch (Exception ex) {
            // Do nothing
        }
    }

    public void releaseValue(Object value)
    {
        if (value != null) {
            JSValueUtils.releaseValue(this,value);
        }
    }

    public void setExceptionHandler(ExceptionHandler handler)
    {
        mExceptionHandler = handler;
    }

    public void setManagedObjectForHashCode(int hashCode, JSObject object)
    {
        // Example: key 42 stores the object here and sets its "__hashcode__" to 42, so a V8 value
        // with that property later resolves to this object through toObject.
        mManagedObjects.put(hashCode, object);
        object.add("__hashcode__", hashCode);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setObjectForKeyedSubscript(String key, Object value)
    {
        // JSObjects are also remembered by name, so reads of this key return the same Java
        // instance.
        if (value instanceof JSObject) {
            mGlobalObjects.put(key, (JSObject)value);
        }

        JSObjectUtils.setValueForKey(this, mRuntime, key, value);
        // The value is passed to releaseValue once it has been attached to the global object.
        releaseValue(value);
    }

    public void setObjectForKeyedSubscript(Object object, String key, Object value)
    {
        JSObjectUtils.setValueForKey(this, object, key, value);
    }

    public Object[] toArguments(Object value, Class<?>[] types)
    {
        if (value instanceof V8Array) {
            return JSValueUtils.toArguments(this, value, types);
        }
        return null;
    }

    public ArrayList<Object> toArray(Object value)
    {
        if (value instanceof V8Array) {
            return JSValueUtils.toArray(this, value);
        }
        return null;
    }

    public ArrayList<Integer> toByteArray(Object value)
    {
        if (value instanceof V8Array) {
            return JSValueUtils.toByteArray(this, value);
        }
        return null;
    }

    public Date toDate(Object value)
    {
        if (value instanceof V8Object) {
            return JSValueUtils.toDate(this, value);
        }
        return null;
    }

    public HashMap<String,Object> toDictionary(Object value)
    {
        if (value instanceof V8Object) {
            return JSValueUtils.toDictionary(this, value);
        }
        return null;
    }

    public Object toNative(Object value)
    {
        if (value != null) {
            // A managed JSObject takes precedence over generic conversion; any other non-null
            // value goes to JSValueUtils.toNative.
            JSObject object = toObject(value);
            if (object != null) {
                return object;
            }
            return JSValueUtils.toNative(this, value);
        }

        return null;
    }

    public JSObject toObject(Object value)
    {
        if (value instanceof V8Object) {
            JSObject object = getManagedObjectForValue((V8Object)value);
            if (object != null) {
                // The handle is released only when a managed object replaces it; otherwise the
                // caller may still convert the same value.
                releaseValue(value);
            }
            return object;
        }
        return null;
    }

    public Point toPoint(Object value)
    {
        if (value instanceof V8Object) {
            return JSValueUtils.toPoint(this, value);
        }
        return null;
    }

    public Rect toRect(Object value)
    {
        if (value instanceof V8Object) {
            return JSValueUtils.toRect(this, value);
        }
        return null;
    }

    public Size toSize(Object value)
    {
        if (value instanceof V8Object) {
            return JSValueUtils.toSize(this, value);
        }
        return null;
    }

    public String toString(Object value)
    {
        // Only Java strings pass; any other value, including a V8 object, gives null.
        if (value instanceof String) {
            return (String)value;
        }
        return null;
    }

    public Object toValue(Object object)
    {
        if (object != null) {
            return JSValueUtils.toValue(this, object);
        }
        return null;
    }

    public Object twinValue(Object value)
    {
        if (value != null) {
            return JSValueUtils.twinValue(this, value);
        }
        return null;
    }

    public interface ExceptionHandler {
        void handle(Exception exception);
    }
}
