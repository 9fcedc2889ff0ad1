/*
 * Script-facing calls: add a file by path and bind to an address.
 */
package net.jalsavo.basekit;

public interface BKIpfsGatewayExport {
    Object add(String path);
    Object bind(String address);
}
