/*
 * Stand-in for J2V8's com.eclipsesource.v8.inspector.V8InspectorDelegate.
 */
package com.eclipsesource.v8.inspector;

public interface V8InspectorDelegate {
    void onResponse(String message);

    void waitFrontendMessageOnPause();
}
