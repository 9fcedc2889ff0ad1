/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Array: a script array (a Mozilla Rhino array or typed
 * array underneath), only the members the project calls or needs to read values.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    public V8Array(final V8 v8) {
        super(v8, v8.run(cx -> cx.newArray(v8.scope, 0)));
    }

    V8Array(V8 v8, Object js) {
        super(v8, js);
    }

    /** The elements as Rhino values, for a call. */
    static Object[] toArgs(final V8Array array) {
        if (array == null) {
            return ScriptRuntime.emptyArgs;
        }
        return array.v8.run(cx -> {
            Object[] args = new Object[array.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = ScriptableObject.getProperty(array.object(), i);
                if (args[i] == Scriptable.NOT_FOUND) {
                    args[i] = org.mozilla.javascript.Undefined.instance;
                }
            }
            return args;
        });
    }

    public int length() {
        return v8.run(cx -> ScriptRuntime.toInt32(ScriptableObject.getProperty(object(), "length")));
    }

    public Object get(final int index) {
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(object(), index)));
    }

    public int getType(final int index) {
        return v8.run(cx -> V8.getType(ScriptableObject.getProperty(object(), index)));
    }

    /**
     * These getters cast whatever get returns. A value of another type, undefined included, throws
     * ClassCastException here, where J2V8 throws V8ResultUndefined.
     */
    public int getInteger(int index) {
        return ((Number) get(index)).intValue();
    }

    public double getDouble(int index) {
        return ((Number) get(index)).doubleValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) get(index);
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    public V8Array getArray(int index) {
        return (V8Array) get(index);
    }

    V8Array pushValue(final Object value) {
        v8.run(cx -> {
            ScriptableObject.putProperty(object(), length(), v8.toJS(value));
            return null;
        });
        return this;
    }

    public V8Array push(int value) {
        return pushValue(value);
    }

    public V8Array push(boolean value) {
        return pushValue(value);
    }

    public V8Array push(double value) {
        return pushValue(value);
    }

    public V8Array push(String value) {
        return pushValue(value);
    }

    public V8Array push(V8Value value) {
        return pushValue(value);
    }

    public V8Array push(Object value) {
        return pushValue(value);
    }

    public V8Array pushNull() {
        return pushValue(null);
    }

    public V8Array pushUndefined() {
        return pushValue(V8.getUndefined());
    }
}
