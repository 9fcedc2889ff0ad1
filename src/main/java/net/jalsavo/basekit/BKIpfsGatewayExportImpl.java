/*
 * Gateway calls that return a script promise for a given context.
 */
package net.jalsavo.basekit;

public interface BKIpfsGatewayExportImpl {
    Object scriptAddFileAtPath(BKScriptContext context, String path);
    Object scriptBindAddress(BKScriptContext context, String address);
}
