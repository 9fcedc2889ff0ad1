/*
 * Base for search requests: the constructor stores keyword, order and part as parameters, the
 * setters add paging and size, and the handler is only held for callers. Subclasses add the type
 * and channel filters after this constructor runs. After parsing, getNextPagingToken gives the
 * token for the next page.
 */
package net.jalsavo.papyrus.vendors.youtube;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class YouTubeSearchRequest extends YouTubeDataRequest
{
    private String mKeyword;
    private String mOrder;
    private String mPagingToken;
    private int mLimit;
    private RunBlock mHandler;

    public YouTubeSearchRequest(String keyword, String order, RunBlock handler)
    {
        mKeyword = keyword;
        mOrder = order;
        mHandler = handler;

        // A null keyword or order simply leaves that parameter out.
        if (keyword != null) {
            setValueForKey("q", keyword);
        }

        if (order != null) {
            setValueForKey("order", order);
        }

        // Unlike the list base, part is always set here, using the id and snippet list unless a
        // subclass overrides getPart.
        setValueForKey("part", NSString.joinValues(getPart(), ","));
    }

    @Override
    public String getPathForURL()
    {
        return "search";
    }

    public ArrayList<String> getPart()
    {
        return NSArray.getArrayWithObjects(new String[]{"id", "snippet"});
    }

    @Override
    public String getHttpMethod()
    {
        return HttpGet;
    }

    public String getKeyword()
    {
        return mKeyword;
    }

    public String getOrder()
    {
        return mOrder;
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
        // A limit of zero or less leaves maxResults unchanged, so the server default or an earlier
        // value applies.
        if (limit > 0) {
            setValueForKey("maxResults", limit);
        }
    }

    public RunBlock getHandler()
    {
        return mHandler;
    }

    /**
     * Depends on a successful buildData with an object response, since it reads from the parsed
     * dictionary.
     */
    public String getNextPagingToken()
    {
        return NSDictionary.getStringForKey(getDataDict(), "nextPageToken");
    }

}
