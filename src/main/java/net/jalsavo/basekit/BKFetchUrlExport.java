/*
 * Script-visible URL methods; params is the only one declared.
 */
package net.jalsavo.basekit;

public interface BKFetchUrlExport {
    Object params(String query);
}
