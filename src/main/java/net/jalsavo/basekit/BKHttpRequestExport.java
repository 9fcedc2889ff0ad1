/*
 * Script-visible HTTP request interface, declaring no methods.
 */
package net.jalsavo.basekit;

public interface BKHttpRequestExport {
}
