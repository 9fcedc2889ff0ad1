/*
 * Keyword search limited to channels; the type parameter is added after the parent constructor has
 * stored q, order and part.
 */
package net.jalsavo.papyrus.vendors.youtube;

import net.jalsavo.basekit.RunBlock;

public class ChannelsSearchRequest extends YouTubeSearchRequest
{
    public ChannelsSearchRequest(String keyword, String order, RunBlock handler)
    {
        super(keyword, order, handler);
        setValueForKey("type", "channel");
    }

}
