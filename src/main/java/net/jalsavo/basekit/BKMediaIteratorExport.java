/*
 * Script view of an image cursor: first, next, info for the current row, and close.
 */
package net.jalsavo.basekit;

public interface BKMediaIteratorExport {

    public void close();
    public void first();
    public Object info();
    public boolean next();
}
