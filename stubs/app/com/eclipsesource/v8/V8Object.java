/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Object: a script object (a Mozilla Rhino Scriptable
 * underneath), only the members the project calls or needs to read values.
 */
package com.eclipsesource.v8;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {

    public V8Object(final V8 v8) {
        super(v8, null);
        js = v8.run(cx -> cx.newObject(v8.scope));
    }

    V8Object(V8 v8, Object js) {
        super(v8, js);
    }

    Scriptable object() {
        return (Scriptable) js;
    }

    public boolean contains(final String key) {
        return v8.run(cx -> ScriptableObject.hasProperty(object(), key));
    }

    public String[] getKeys() {
        return v8.run(cx -> {
            ArrayList<String> keys = new ArrayList<>();
            for (Object id : object().getIds()) {
                keys.add(String.valueOf(id));
            }
            return keys.toArray(new String[0]);
        });
    }

    public Object get(final String key) {
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(object(), key)));
    }

    public int getType(final String key) {
        return v8.run(cx -> V8.getType(ScriptableObject.getProperty(object(), key)));
    }

    /**
     * These getters cast whatever get returns. A missing key or a value of another type throws
     * ClassCastException here, where J2V8 throws V8ResultUndefined. getObject and getArray still
     * give the undefined object for a missing key.
     */
    public int getInteger(String key) {
        return ((Number) get(key)).intValue();
    }

    public double getDouble(String key) {
        return ((Number) get(key)).doubleValue();
    }

    public boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    public V8Array getArray(String key) {
        return (V8Array) get(key);
    }

    V8Object put(final String key, final Object value) {
        v8.run(cx -> {
            ScriptableObject.putProperty(object(), key, v8.toJS(value));
            return null;
        });
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object addUndefined(String key) {
        return put(key, V8.getUndefined());
    }

    /** Calls the function stored under name with this object as receiver. */
    public Object executeFunction(final String name, final V8Array parameters) {
        return v8.run(cx -> {
            Object function = ScriptableObject.getProperty(object(), name);
            if (!(function instanceof org.mozilla.javascript.Function)) {
                throw new V8ScriptExecutionException(name + " is not a function", null);
            }
            Object result = ((org.mozilla.javascript.Function) function).call(cx, v8.scope, object(),
                    V8Array.toArgs(parameters));
            return v8.toJava(result);
        });
    }

    public V8Object registerJavaMethod(final JavaCallback callback, final String name) {
        v8.run(cx -> {
            ScriptableObject.putProperty(object(), name, v8.newCallback(callback, name));
            return null;
        });
        return this;
    }

    @Override
    public String toString() {
        return v8.run(cx -> Context.toString(js));
    }

    /** The undefined value (J2V8 hands it back as this object, see V8.getUndefined()). */
    public static class Undefined extends V8Object {

        /**
         * The runtime is null and only the members below are overridden. Others, such as contains,
         * add or executeFunction, reach the null runtime and throw NullPointerException, where
         * J2V8's undefined value throws UnsupportedOperationException.
         */
        public Undefined() {
            super(null, org.mozilla.javascript.Undefined.instance);
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public int getV8Type() {
            return UNDEFINED;
        }

        @Override
        public V8Value twin() {
            return this;
        }

        @Override
        public Object get(String key) {
            return this;
        }

        @Override
        public boolean equals(Object that) {
            return (that instanceof V8Object) && ((V8Object) that).isUndefined();
        }

        @Override
        public int hashCode() {
            return 919;
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
