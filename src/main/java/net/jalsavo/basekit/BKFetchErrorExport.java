/*
 * Script-facing interface for fetch errors, declaring no members.
 */
package net.jalsavo.basekit;

public interface BKFetchErrorExport {
}
