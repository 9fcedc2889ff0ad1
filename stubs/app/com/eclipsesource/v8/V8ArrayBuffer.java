/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8ArrayBuffer: a script ArrayBuffer (Mozilla Rhino's
 * NativeArrayBuffer underneath); array() is its backing store, so writes are seen by the script.
 */
package com.eclipsesource.v8;

import java.nio.ByteBuffer;

import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Object {

    public V8ArrayBuffer(final V8 v8, final int capacity) {
        super(v8, v8.run(cx -> cx.newObject(v8.scope, "ArrayBuffer", new Object[] {capacity})));
    }

    public V8ArrayBuffer(V8 v8, ByteBuffer buffer) {
        this(v8, buffer.remaining());
        buffer.duplicate().get(array());
    }

    V8ArrayBuffer(V8 v8, Object js) {
        super(v8, js);
    }

    public byte[] array() {
        return ((NativeArrayBuffer) js).getBuffer();
    }

    public int byteLength() {
        return ((NativeArrayBuffer) js).getLength();
    }

    public ByteBuffer getBackingStore() {
        return ByteBuffer.wrap(array());
    }
}
