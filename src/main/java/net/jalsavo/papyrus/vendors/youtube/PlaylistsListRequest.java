/*
 * GET request for playlists, built from optional ids plus an optional channel filter. The fixed
 * part list is read once by the parent constructor and joined with commas into the part parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;

public class PlaylistsListRequest extends YouTubeListRequest
{
    private String mChannel;

    public PlaylistsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(identifiers, handler);
    }

    @Override
    public String getPathForURL()
    {
        return "playlists";
    }

    @Override
    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id", "snippet", "status", "contentDetails"});
    }

    @Override
    public String getHttpMethod()
    {
        return HttpGet;
    }

    public String getChannel()
    {
        return mChannel;
    }

    public void setChannel(String channel)
    {
        mChannel = channel;
        // Null resets only the field; a previously stored channelId is not removed.
        if (channel != null) {
            setValueForKey("channelId", channel);
        }
    }

}
