/*
 * Holds a debugger WebSocket with two enable flags, for debugger and runtime, both starting false.
 */
package net.jalsavo.basekit;

import com.koushikdutta.async.http.WebSocket;

class DebuggerUI
{
    WebSocket webSocket;
    boolean enabledDebugger;
    boolean enabledRuntime;

    public DebuggerUI(WebSocket webSocket) {
        this.enabledDebugger = false;
        this.enabledRuntime = false;
        this.webSocket = webSocket;
    }
}
