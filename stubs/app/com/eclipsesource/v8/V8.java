/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8, the runtime (J2V8 is served only with Android
 * natives, which no JVM here can load, on x86 or Arm). The runtime is a Mozilla Rhino top-level
 * scope run in ES6 mode by the interpreter; each call enters a Rhino Context on the calling thread
 * and runs pending promise jobs before the outermost call returns. Values cross as in J2V8:
 * integral numbers as Integer, other numbers as Double, strings, booleans, null, V8Object (V8Array,
 * V8Function, V8ArrayBuffer) and V8.getUndefined().
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;

public class V8 extends V8Object {

    private static final V8Object UNDEFINED_VALUE = new V8Object.Undefined();

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    final ScriptableObject scope;

    interface Body<T> {
        T run(Context cx);
    }

    private V8(ScriptableObject scope) {
        super(null, scope);
        this.v8 = this;
        this.scope = scope;
    }

    public static V8 createV8Runtime() {
        Context cx = FACTORY.enterContext();
        try {
            return new V8(cx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    public static V8Object getUndefined() {
        return UNDEFINED_VALUE;
    }

    /** Runs body in a Context of this thread; script errors become V8ScriptExecutionException. */
    <T> T run(Body<T> body) {
        int[] depth = DEPTH.get();
        Context cx = FACTORY.enterContext();
        depth[0]++;
        try {
            T result = body.run(cx);
            if (depth[0] == 1) {
                cx.processMicrotasks();
            }
            return result;
        } catch (RhinoException ex) {
            throw new V8ScriptExecutionException(ex.getMessage(), ex);
        } finally {
            depth[0]--;
            Context.exit();
        }
    }

    public Object executeScript(String script) {
        return executeScript(script, null, 0);
    }

    public Object executeScript(final String script, final String scriptName, final int lineNumber) {
        return run(cx -> toJava(cx.evaluateString(scope, script,
                scriptName != null ? scriptName : "script", lineNumber, null)));
    }

    public V8Object executeObjectScript(String script) {
        return executeObjectScript(script, null, 0);
    }

    /** An undefined result gives V8.getUndefined(); a result that is no object throws V8ResultUndefined. */
    public V8Object executeObjectScript(String script, String scriptName, int lineNumber) {
        Object result = executeScript(script, scriptName, lineNumber);
        if (result instanceof V8Object) {
            return (V8Object) result;
        }
        if (result == null) {
            return null;
        }
        throw new V8ResultUndefined();
    }

    public void release(boolean reportMemoryLeaks) {
        super.release();
    }

    @Override
    public void release() {
        release(true);
    }

    /** A script function whose calls go to callback with the receiver and the arguments. */
    Function newCallback(final JavaCallback callback, final String name) {
        BaseFunction function = new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                V8Object receiver = (V8Object) toJava(thisObj != null ? thisObj : scope);
                V8Array parameters = new V8Array(V8.this, cx.newArray(scope, args.clone()));
                return toJS(callback.invoke(receiver, parameters));
            }

            @Override
            public String getFunctionName() {
                return name;
            }
        };
        return function;
    }

    static int getType(Object js) {
        if (js == null) return NULL;
        if (js == org.mozilla.javascript.Undefined.instance || js == Scriptable.NOT_FOUND) return UNDEFINED;
        if (js instanceof Boolean) return BOOLEAN;
        if (js instanceof Number) {
            double d = ((Number) js).doubleValue();
            return (d == (int) d) ? INTEGER : DOUBLE;
        }
        if (js instanceof CharSequence) return STRING;
        if (js instanceof NativeArrayBuffer) return V8_ARRAY_BUFFER;
        if (js instanceof NativeTypedArrayView) return V8_TYPED_ARRAY;
        if (js instanceof NativeArray) return V8_ARRAY;
        if (js instanceof Function) return V8_FUNCTION;
        if (js instanceof Scriptable) return V8_OBJECT;
        return UNKNOWN;
    }

    /** A Rhino value as J2V8 hands it to Java. */
    Object toJava(Object js) {
        if (js instanceof Wrapper) {
            return ((Wrapper) js).unwrap();
        }
        switch (getType(js)) {
            case NULL:
                return null;
            case UNDEFINED:
                return UNDEFINED_VALUE;
            case BOOLEAN:
                return js;
            case INTEGER:
                return ((Number) js).intValue();
            case DOUBLE:
                return ((Number) js).doubleValue();
            case STRING:
                return js.toString();
            case V8_ARRAY_BUFFER:
                return new V8ArrayBuffer(this, js);
            case V8_ARRAY:
            case V8_TYPED_ARRAY:
                return new V8Array(this, js);
            case V8_FUNCTION:
                return new V8Function(this, js);
            case V8_OBJECT:
                return new V8Object(this, js);
            default:
                return js.toString();
        }
    }

    /** A Java value as a Rhino value. */
    Object toJS(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof V8Value) {
            return ((V8Value) value).js;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return Context.javaToJS(value, scope);
    }
}
