/*
 * Declares one password method that takes a string and untyped options and returns an untyped
 * result.
 */
package net.jalsavo.basekit;

public interface BKScriptKeychainExport {
    Object password(String password, Object options);
}
