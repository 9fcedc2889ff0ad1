/*
 * Collects a response body chunk by chunk and parses it as JSON once the connection ends.
 * appendData must be called for every chunk before buildData, which decodes the whole buffer to a
 * string, parses it, and keeps the result as a dictionary or an array depending on its top-level
 * type.
 */
package net.jalsavo.papyrus.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class TrackerDataRequest extends TrackerRequest {

    //============================================================================================
    //  Private Members

    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;
    /**
     * Holds boxed bytes, grown one element per received byte, and is turned into a byte array only
     * in buildData.
     */
    private ArrayList<Byte> mData = new ArrayList<Byte>();

    //============================================================================================
    //  Properties

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    //============================================================================================
    //  Public Methods

    public void appendData(byte[] data, int length) {
        for (int i = 0; i < length; i++)
            mData.add(data[i]);
    }

    public boolean buildData() {
        String dataText = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable())
            Log.d("TrackerRequest", dataText);

        Object jsonData = BKJsonParser.parseText(dataText);
        // Only one of mDataDict and mDataArray is set by a call; any other parse result returns
        // false, which the agent reports as error 501.
        if (jsonData instanceof HashMap) {
            mDataDict = (HashMap<String, Object>)jsonData;
            return true;
        } else if (jsonData instanceof ArrayList) {
            mDataArray = (ArrayList<Object>)jsonData;
            return true;
        }

        return false;
    }

}
