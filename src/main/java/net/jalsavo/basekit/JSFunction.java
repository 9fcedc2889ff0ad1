/*
 * A J2V8 callback that runs when script calls it. It uses reflection to find a method with the
 * stored name among those declared on the runtime subclass, converts the V8 arguments to that
 * method's parameter types, invokes it on this object and converts the result back to a V8 value.
 * The conversion helpers all delegate to the context given at construction.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class JSFunction implements JavaCallback {

    private JSContext mContext;
    private String mMethodName;

    public JSFunction(JSContext context, String methodName)
    {
        mContext = context;
        mMethodName = methodName;
    }

    public Object callWithArguments(JSContext context, String name, ArrayList<Object> args)
    {
        // Uses the given context rather than the stored one. The function handle is released after
        // the call, and that call has already released its arguments.
        Object function = context.getObjectForKeyedSubscript(name);
        Object result = context.callWithArguments(function, args);
        releaseValue(function);
        return result;
    }

    public JSContext getContext()
    {
        return mContext;
    }

    @Override
    public Object invoke(V8Object v8Object, V8Array v8Array) {
        Class<?> thisClass = this.getClass();
        // getDeclaredMethods skips inherited methods, and when a name is overloaded, the first
        // match in reflection order is invoked.
        for (Method method: thisClass.getDeclaredMethods()) {
            if (method.getName().equals(mMethodName)) {
                // The subclass may be anonymous or in another package; the desktop JVM then
                // refuses the call unless the method is made accessible.
                method.setAccessible(true);
                Object[] args = toArguments(v8Array, method.getParameterTypes());
                try {
                    return toValue(method.invoke(this, args));
                } catch (Exception ex) {
                    // Errors are printed and script receives null, unlike JSObject, which raises
                    // them in JavaScript.
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        // When no method has that name, script receives null.
        return null;
    }

    public void releaseValue(Object value)
    {
        mContext.releaseValue(value);
    }

    public Object[] toArguments(Object value, Class<?>[] types)
    {
        return mContext.toArguments(value, types);
    }

    public ArrayList<Object> toArray(Object value)
    {
        return mContext.toArray(value);
    }

    public ArrayList<Integer> toByteArray(Object value)
    {
        return mContext.toByteArray(value);
    }

    public Date toDate(Object value)
    {
        return mContext.toDate(value);
    }

    public HashMap<String,Object> toDictionary(Object value)
    {
        return mContext.toDictionary(value);
    }

    public Object toNative(Object value)
    {
        return mContext.toNative(value);
    }

    public Point toPoint(Object value)
    {
        return mContext.toPoint(value);
    }

    public Rect toRect(Object value)
    {
        return mContext.toRect(value);
    }

    public Size toSize(Object value)
    {
        return mContext.toSize(value);
    }

    public String toString(Object value)
    {
        return mContext.toString(value);
    }

    public Object toValue(Object value)
    {
        return mContext.toValue(value);
    }
}
