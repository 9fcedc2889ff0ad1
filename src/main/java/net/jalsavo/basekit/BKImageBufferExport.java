/*
 * Declares the script-visible frame conversion and free calls.
 */
package net.jalsavo.basekit;

public interface BKImageBufferExport {
    Object image(String format);
    void free();
}
