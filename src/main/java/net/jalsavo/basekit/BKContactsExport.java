/*
 * Script-facing contacts entry whose iterate yields a contact iterator.
 */
package net.jalsavo.basekit;

public interface BKContactsExport {
    Object iterate();
}
