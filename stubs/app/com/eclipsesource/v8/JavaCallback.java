/*
 * Stand-in for J2V8's com.eclipsesource.v8.JavaCallback (J2V8 is served only with Android natives,
 * which no JVM here can load). Scripts run on Mozilla Rhino behind this API.
 */
package com.eclipsesource.v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
