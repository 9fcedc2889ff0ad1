/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8RuntimeException (J2V8's API over Mozilla Rhino).
 */
package com.eclipsesource.v8;

@SuppressWarnings("serial")
public class V8RuntimeException extends RuntimeException {
    public V8RuntimeException() {
    }

    public V8RuntimeException(String message) {
        super(message);
    }
}
