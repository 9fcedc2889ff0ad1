/*
 * GET request for videos by id. The parent constructor joins the ids and this part list with
 * commas, giving for example part=id,snippet,status,contentDetails,statistics.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;

public class VideosListRequest extends YouTubeListRequest
{
    public VideosListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(identifiers, handler);
    }

    @Override
    public String getPathForURL()
    {
        return "videos";
    }

    @Override
    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id", "snippet", "status", "contentDetails", "statistics"});
    }

    @Override
    public String getHttpMethod()
    {
        return HttpGet;
    }

}
