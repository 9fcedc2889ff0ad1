/*
 * Lists the calls a script can make on the storage bridge.
 */
package net.jalsavo.basekit;

public interface BKScriptStorageExport {
    Object value(String key, Object value);
    void synchronize();
    void clear();
}
