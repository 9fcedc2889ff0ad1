/*
 * A V8 object in the context's runtime that exposes Java methods to script. The constructor
 * registers each public method of the given class, inherited ones included, as a JavaScript
 * function of the same name. That function converts the arguments, invokes the method on this
 * instance and converts the result. Instance methods run on this object, so a class it is not an
 * instance of makes those calls throw.
 */
package net.jalsavo.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class JSObject extends V8Object {

    private JSContext mContext;

    public JSObject(final JSContext context, Class<?> klass)
    {
        super(context.getRuntime());
        for (final Method method: klass.getMethods()) {
            // The class may be anonymous or outside this package; the desktop JVM then refuses
            // the call unless the method is made accessible.
            method.setAccessible(true);
            this.registerJavaMethod(new JavaCallback() {
                @Override
                public Object invoke(V8Object v8Object, V8Array v8Array) {
                    Object[] args = toArguments(v8Array, method.getParameterTypes());
                    try {
                        // Arguments follow the method's declared parameter types and are converted
                        // through the context set below.
                        return toValue(method.invoke(JSObject.this, args));
                    } catch (Exception ex) {
                        // Exceptions are printed and raised in JavaScript.
                        ex.printStackTrace();
                        // An InvocationTargetException is unwrapped so that script sees the
                        // method's own exception.
                        throw new RuntimeException(ex instanceof InvocationTargetException
                                ? ex.getCause() : ex);
                    }
                }
            }, method.getName());
        }
        // Set after registration, which is enough because the callbacks read the context only when
        // they are invoked.
        mContext = context;
    }

    public JSContext getContext()
    {
        return mContext;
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

    public String toString(Object value)
    {
        return mContext.toString(value);
    }

    public Object toValue(Object value)
    {
        return mContext.toValue(value);
    }
}
