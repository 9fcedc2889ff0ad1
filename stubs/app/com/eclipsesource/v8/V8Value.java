/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Value (J2V8 is served only with Android natives,
 * which no JVM here can load). A value here is a handle on a Mozilla Rhino value of its runtime;
 * releasing frees nothing, since Rhino values are collected by the Java heap.
 */
package com.eclipsesource.v8;

public abstract class V8Value {

    public static final int NULL = 0;
    public static final int UNKNOWN = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int V8_TYPED_ARRAY = 8;
    public static final int V8_ARRAY_BUFFER = 10;
    public static final int UNDEFINED = 99;

    protected V8 v8;
    /** The Rhino value (a Scriptable, or Rhino's Undefined.instance). */
    Object js;
    private boolean released;

    V8Value(V8 v8, Object js) {
        this.v8 = v8;
        this.js = js;
    }

    public V8 getRuntime() {
        return v8;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isUndefined() {
        return false;
    }

    public int getV8Type() {
        return V8.getType(js);
    }

    public V8Value twin() {
        return (V8Value) v8.toJava(js);
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof V8Value) && ((V8Value) that).js == js;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(js);
    }
}
