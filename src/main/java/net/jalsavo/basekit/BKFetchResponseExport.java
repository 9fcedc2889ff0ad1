/*
 * Script-visible fetch response interface, adding nothing to the body export.
 */
package net.jalsavo.basekit;

public interface BKFetchResponseExport extends BKFetchBodyExport {
}
