/*
 * Keyword search limited to videos, optionally narrowed to one channel through the channelId
 * parameter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.basekit.RunBlock;

public class VideosSearchRequest extends YouTubeSearchRequest
{
    private String mChannel;

    public VideosSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(keyword, order, handler);
        setValueForKey("type", "video");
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
