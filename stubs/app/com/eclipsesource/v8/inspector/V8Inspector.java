/*
 * Stand-in for J2V8's com.eclipsesource.v8.inspector.V8Inspector. The runtime here is Mozilla
 * Rhino, which has no inspector protocol: messages are accepted and nothing answers.
 */
package com.eclipsesource.v8.inspector;

import com.eclipsesource.v8.V8;

public class V8Inspector {

    private final V8InspectorDelegate mDelegate;

    private V8Inspector(V8InspectorDelegate delegate) {
        mDelegate = delegate;
    }

    public static V8Inspector createV8Inspector(V8 runtime, V8InspectorDelegate inspectorDelegate, String contextName) {
        return new V8Inspector(inspectorDelegate);
    }

    public void dispatchProtocolMessage(String protocolMessage) {
    }
}
