/*
 * Collects a response body in chunks and then parses it as JSON. Callers feed bytes with
 * appendData, then call buildData once the body is complete, and only after that read getDataDict
 * or getDataArray. Subclasses read the parsed object, for example to take the next paging token.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class YouTubeDataRequest extends YouTubeRequest
{
    /**
     * Holds every byte received so far, boxed one at a time; it is never cleared, so one instance
     * parses one response.
     */
    private ArrayList<Byte> mData;
    private ArrayList<Object> mDataArray;
    private HashMap<String, Object> mDataDict;

    public YouTubeDataRequest()
    {
        mData = new ArrayList<Byte>();
    }

    /**
     * Copies only the first length bytes, so a reused buffer with stale bytes past length is
     * handled correctly.
     */
    public void appendData(byte[] buffer, int length)
    {
        // TODO: 보다 효과적인 방법 강구하기...

        for (int i = 0; i < length; i++) {
            mData.add(buffer[i]);
        }
    }

    public boolean buildData()
    {
        String text;
        Object parsedJson;
        boolean success;

        text = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable()) {
            Log.d("YouTubeRequest", text);
        }

        parsedJson = BKJsonParser.parseText(text);

        // A JSON object fills the dictionary and an array fills the list; the other field keeps
        // whatever it held before. Any other result, such as a bare string, returns false.
        if (parsedJson instanceof HashMap) {
            mDataDict = (HashMap<String, Object>) parsedJson;
            success = true;
        } else
        if (parsedJson instanceof ArrayList) {
            mDataArray = (ArrayList<Object>) parsedJson;
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    public HashMap<String, Object> getDataDict()
    {
        return mDataDict;
    }

    public ArrayList<Object> getDataArray()
    {
        return mDataArray;
    }

}
