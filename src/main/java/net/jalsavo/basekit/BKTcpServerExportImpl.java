/*
 * Empty interface declaring no methods, so implementing it adds no obligations.
 */
package net.jalsavo.basekit;

public interface BKTcpServerExportImpl {
}
