/*
 * Declares the script-visible calls for starting and stopping the server.
 */
package net.jalsavo.basekit;

public interface BKHttpServerExport {
    Object start(int port, Object onRequest);
    void stop();
}
