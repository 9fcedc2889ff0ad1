/*
 * Builds a GET request for the channels list: the parent constructor puts the ids and this class's
 * part list into the shared parameter map, and the category and username setters add optional
 * filters to that map before the URL is built.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;

public class ChannelsListRequest extends YouTubeListRequest
{
    private String mCategory;
    private String mUsername;

    public ChannelsListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        super(identifiers, handler);
    }

    @Override
    public String getPathForURL()
    {
        return "channels";
    }

    @Override
    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id", "snippet", "contentDetails", "statistics", "brandingSettings"});
    }

    @Override
    public String getHttpMethod()
    {
        return HttpGet;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public void setCategory(String category)
    {
        mCategory = category;
        // A null category clears only the field; any categoryId already stored stays in the
        // parameters.
        if (category != null) {
            setValueForKey("categoryId", category);
        }
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
        // As with the category, null leaves an earlier forUsername parameter in place.
        if (username != null) {
            setValueForKey("forUsername", username);
        }
    }

}
