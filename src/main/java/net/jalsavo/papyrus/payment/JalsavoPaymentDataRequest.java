/*
 * Base for payment requests whose reply is JSON. appendData collects the received bytes and
 * buildData decodes them to text and parses it, keeping a top-level object as the dictionary or a
 * top-level array as the array. All chunks must be appended before buildData runs, and a getter
 * returns null until a build fills its field.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class JalsavoPaymentDataRequest extends JalsavoPaymentRequest
{
    private ArrayList<Byte> mData = new ArrayList<Byte>();
    private HashMap<String, Object> mDataDict;
    private ArrayList<Object> mDataArray;
    
    public void appendData(byte[] data, int dataSize)
    {
        // Copies the first dataSize bytes, so dataSize must not exceed data.length.
        for (int i = 0; i < dataSize; i++) {
            mData.add(data[i]);
        }
    }
    
    public boolean buildData()
    {
        String text = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
        if (BaseKit.isDebuggable()) Log.d("JalsavoPaymentRequest", text);
        
        Object value = BKJsonParser.parseText(text);
        if (value instanceof HashMap<?, ?>) {
            mDataDict = (HashMap<String, Object>)value;
            return true;
        }
        
        if (value instanceof ArrayList<?>) {
            mDataArray = (ArrayList<Object>)value;
            return true;
        }

        // Any other parse result, such as a bare value or text that failed to parse, gives false
        // and leaves both fields unchanged.
        return false;
    }
    
    public ArrayList<Object> getDataArray() {
        return mDataArray;
    }
    
    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }
    
    public void setDataArray(ArrayList<Object> dataArray) {
        mDataArray = dataArray;
    }
    
    public void setDataDict(HashMap<String, Object> dataDict) {
        mDataDict = dataDict;
    }
}
