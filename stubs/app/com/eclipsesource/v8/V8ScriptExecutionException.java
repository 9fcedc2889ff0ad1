/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8ScriptExecutionException: an error thrown by a script
 * (J2V8's API over Mozilla Rhino; the message is Rhino's).
 */
package com.eclipsesource.v8;

@SuppressWarnings("serial")
public class V8ScriptExecutionException extends V8RuntimeException {
    public V8ScriptExecutionException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
