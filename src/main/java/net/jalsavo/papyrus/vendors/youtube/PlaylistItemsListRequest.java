/*
 * GET request for playlist items: ids and the part list go into the parameters at construction,
 * and setPlaylist optionally adds the playlistId filter. The part list returned here is read by
 * the parent constructor, so it must not depend on this class's fields, which are still unset at
 * that point.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;

public class PlaylistItemsListRequest extends YouTubeListRequest
{
    private String mPlaylist;

    public PlaylistItemsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(identifiers, handler);
    }

    @Override
    public String getPathForURL()
    {
        return "playlistItems";
    }

    @Override
    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id", "snippet", "contentDetails", "status"});
    }

    @Override
    public String getHttpMethod()
    {
        return HttpGet;
    }

    public String getPlaylist()
    {
        return mPlaylist;
    }

    public void setPlaylist(String playlist)
    {
        mPlaylist = playlist;
        // Passing null updates the field but keeps any playlistId stored earlier.
        if (playlist != null) {
            setValueForKey("playlistId", playlist);
        }
    }

}
