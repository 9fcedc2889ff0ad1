/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8ResultUndefined: thrown when a script's result is not
 * of the type asked for (J2V8's API over Mozilla Rhino).
 */
package com.eclipsesource.v8;

@SuppressWarnings("serial")
public class V8ResultUndefined extends V8RuntimeException {
    public V8ResultUndefined() {
    }

    public V8ResultUndefined(String message) {
        super(message);
    }
}
