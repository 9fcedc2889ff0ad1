/*
 * The album's script entry point, which takes the calling script's context.
 */
package net.jalsavo.basekit;

public interface BKMediaAlbumExportImpl {

    public Object scriptIterate(BKScriptContext context);
}
