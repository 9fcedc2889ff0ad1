/*
 * Keyword search limited to playlists, optionally narrowed to one channel through the channelId
 * parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.basekit.RunBlock;

public class PlaylistsSearchRequest extends YouTubeSearchRequest
{
    private String mChannel;

    public PlaylistsSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(keyword, order, handler);
        setValueForKey("type", "playlist");
    }

    public String getChannel()
    {
        return mChannel;
    }

    public void setChannel(String channel)
    {
        mChannel = channel;
        if (channel != null) {
            setValueForKey("channelId", channel);
        }
    }

}
