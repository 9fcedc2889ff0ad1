/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Function: a script function (a Mozilla Rhino Function
 * underneath).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;

public class V8Function extends V8Object {

    /** A script function that calls back into Java. */
    public V8Function(final V8 v8, final JavaCallback callback) {
        super(v8, v8.run(cx -> v8.newCallback(callback, "")));
    }

    V8Function(V8 v8, Object js) {
        super(v8, js);
    }

    /** A null or undefined receiver calls the function on the global object. */
    public Object call(final V8Object receiver, final V8Array parameters) {
        return v8.run(cx -> {
            Object self = (receiver == null || receiver.isUndefined()) ? v8.scope : receiver.js;
            Object result = ((Function) js).call(cx, v8.scope, (org.mozilla.javascript.Scriptable) self,
                    V8Array.toArgs(parameters));
            return v8.toJava(result);
        });
    }
}
