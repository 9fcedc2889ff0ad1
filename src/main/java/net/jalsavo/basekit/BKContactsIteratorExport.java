/*
 * Script-facing contact iterator: move first or next, read info, close.
 */
package net.jalsavo.basekit;

public interface BKContactsIteratorExport {
    void first();

    boolean next();

    void close();

    Object info();
}
