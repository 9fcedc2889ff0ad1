/*
 * Collects a response body chunk by chunk, then decodes it as JSON into either a dictionary or an
 * array, which the request subclasses read through the getters. Every chunk must be passed to
 * appendData before buildData runs.
 */
package net.jalsavo.papyrus.store;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class StoreDataRequest extends StoreRequest {
    private ArrayList<Byte> mData = new ArrayList<Byte>();
    private HashMap<String,Object> mDataDict;
    private ArrayList<Object> mDataArray;

    public void appendData(byte[] buffer, int length) {
        // Only the first length bytes are copied, so a reused read buffer adds nothing stale past
        // that point. A length above buffer.length throws.
        for (int i=0; i<length; i++) {
            mData.add(buffer[i]);
        }
    }

    public boolean buildData() {
        byte[] dataAsByteArray = DataUtils.getDataWithArray(mData);
        String text = NSString.getStringWithData(dataAsByteArray);

        if (BaseKit.isDebuggable()) {
            Log.d("StoreRequest",text);
        }

        Object result = BKJsonParser.parseText(text);

        // A true result means the matching getter now holds the parsed value; a false result sets
        // neither field.
        if (result instanceof HashMap<?,?>) {
            mDataDict = (HashMap<String, Object>) result;
            return true;
        }
        else if (result instanceof ArrayList<?>) {
            mDataArray = (ArrayList<Object>) result;
            return true;
        }
        else {
            return false;
        }
    }

    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

}
