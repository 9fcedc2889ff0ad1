/*
 * Keyword search that sets no type parameter of its own, so it carries only the keyword, order,
 * part, key and the optional channel filter.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.basekit.RunBlock;

public class ResourcesSearchRequest extends YouTubeSearchRequest
{
    private String mChannel;

    public ResourcesSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(keyword, order, handler);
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
