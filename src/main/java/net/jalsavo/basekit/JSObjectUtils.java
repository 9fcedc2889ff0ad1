/*
 * Static helpers that read and write properties of V8 objects. They map JavaScript undefined to
 * null and pick the J2V8 add overload from the converted value's Java type.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class JSObjectUtils {

    public static Object getValueForKey(JSContext context, Object v8Object, String key)
    {
        Object value = ((V8Object)v8Object).get(key);
        // A missing property comes back as undefined, so it also yields null.
        return (V8.getUndefined().equals(value)) ? null : value;
    }

    public static boolean isUndefined(JSContext context, Object object)
    {
        V8Object v8Object = (V8Object)object;
        if (V8.getUndefined().equals(v8Object)) {
            return true;
        }
        return false;
    }

    public static void setValueForKey(JSContext context, Object object, String key, Object value)
    {
        V8Object v8Object = (V8Object)object;
        // Callbacks become script functions; every other value is first converted by JSValueUtils.
        if (value instanceof JavaCallback) {
            v8Object.registerJavaMethod((JavaCallback)value, key);
        } else {
            value = JSValueUtils.toValue(context, value);
            // A converted value of any type not listed here adds nothing, and null adds a
            // JavaScript null.
            if (value instanceof V8Value)       v8Object.add(key, (V8Value)value);
            else if (value instanceof String)   v8Object.add(key, (String)value);
            else if (value instanceof Integer)  v8Object.add(key, (Integer)value);
            else if (value instanceof Long)     v8Object.add(key, (Long)value);
            else if (value instanceof Double)   v8Object.add(key, (Double)value);
            else if (value instanceof Float)    v8Object.add(key, (Float)value);
            else if (value instanceof Boolean)  v8Object.add(key, (Boolean)value);
            else if (value == null)             v8Object.addNull(key);
        }
    }
}
