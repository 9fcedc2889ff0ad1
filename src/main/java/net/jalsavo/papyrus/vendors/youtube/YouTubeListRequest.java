/*
 * Base for list requests: the constructor stores ids and part as comma-joined parameters, the
 * setters add paging and size parameters, and the handler is only held for callers. After the
 * response is parsed, getNextPagingToken reads the token that can be passed to setPagingToken on a
 * follow-up request.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class YouTubeListRequest extends YouTubeDataRequest
{
    private ArrayList<String> mIdentifiers;
    private String mPagingToken;
    private int mLimit;
    private RunBlock mHandler;

    public YouTubeListRequest(ArrayList<String> identifiers, RunBlock handler)
    {
        mIdentifiers = identifiers;
        mHandler = handler;

        // With null identifiers no id parameter is sent; the ids are joined with commas, so
        // ["a","b"] becomes id=a,b.
        if (identifiers != null) {
            setValueForKey("id", NSString.joinValues(identifiers, ","));
        }

        // Runs the subclass override from this constructor, which is how each subclass's part list
        // reaches the parameters.
        ArrayList<String> fields = getPart();

        if (fields != null) {
            setValueForKey("part", NSString.joinValues(fields, ","));
        }
    }

    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id"});
    }

    public ArrayList<String> getIdentifiers()
    {
        return mIdentifiers;
    }

    public String getPagingToken()
    {
        return mPagingToken;
    }

    public void setPagingToken(String pagingToken)
    {
        mPagingToken = pagingToken;
        if (pagingToken != null) {
            setValueForKey("pageToken", pagingToken);
        }
    }

    public int getLimit()
    {
        return mLimit;
    }

    public void setLimit(int limit)
    {
        mLimit = limit;
        // Zero or negative limits record the field only; maxResults keeps any earlier value.
        if (limit > 0) {
            setValueForKey("maxResults", limit);
        }
    }

    public RunBlock getHandler()
    {
        return mHandler;
    }

    /**
     * Reads from the parsed object response, so it needs buildData to have succeeded first.
     */
    public String getNextPagingToken()
    {
        return NSDictionary.getStringForKey(getDataDict(), "nextPageToken");
    }

}
