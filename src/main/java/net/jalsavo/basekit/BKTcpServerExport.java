/*
 * Method-less interface that BKTcpServer.Bridge passes to JSObject as its export type.
 */
package net.jalsavo.basekit;

public interface BKTcpServerExport {
}
