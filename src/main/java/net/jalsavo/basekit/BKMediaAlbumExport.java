/*
 * Method that scripts call to walk through the media album.
 */
package net.jalsavo.basekit;

public interface BKMediaAlbumExport {

    public Object iterate();
}
