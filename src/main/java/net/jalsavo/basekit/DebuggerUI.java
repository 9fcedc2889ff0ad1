package net.jalsavo.basekit;

import sc.i_2;

/**
 * Both flags start disabled, and the socket passed in is kept as given.
 */
class DebuggerUI
{
    i_2 webSocket;
    boolean enabledDebugger;
    boolean enabledRuntime;

    public DebuggerUI(i_2 webSocket) {
        this.enabledDebugger = false;
        this.enabledRuntime = false;
        this.webSocket = webSocket;
    }
}
