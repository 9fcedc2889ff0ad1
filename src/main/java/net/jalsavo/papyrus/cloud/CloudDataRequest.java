/*
 * Collects a response body through appendData and, once it is complete, buildData decodes it as
 * text and parses it as JSON. A top-level object is kept in the dictionary field and a top-level
 * array in the array field. Because the class extends CloudRequest, the same object both builds
 * the request and holds its reply.
 */
package net.jalsavo.papyrus.cloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class CloudDataRequest extends CloudRequest
{
	private HashMap<String,Object> mDataDict;
	private ArrayList<Object> mDataArray;
	private ArrayList<Byte> mData;

	public CloudDataRequest()
	{
		super();
		mData = new ArrayList<Byte>();
	}
//============================================================================================================================
//  Methods
//============================================================================================================================
	public void appendData(byte[] bytes, int length)
	{
		// Only the first length bytes are copied, so a reused read buffer may be larger than what
		// was read; length must not exceed bytes.length.
		for (int i = 0; i < length; i++) {
			mData.add(bytes[i]);
		}
	}

	public boolean buildData()
	{
		String text = NSString.getStringWithData(DataUtils.getDataWithArray(mData));
		if (BaseKit.isDebuggable()) {
			Log.d("CloudRequest", text);
		}
		// Each call sets at most one of the two result fields and leaves the other as it was,
		// which is null on a fresh request. Any parsed value that is neither a map nor a list
		// returns false and leaves both fields unchanged.
		Object value = BKJsonParser.parseText(text);
		if (value instanceof HashMap) {
			mDataDict = (HashMap<String,Object>)value;
			return true;
		} else if (value instanceof ArrayList) {
			mDataArray = (ArrayList<Object>)value;
			return true;
		}
		return false;	// parser error
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public ArrayList<Object> getDataArray()
	{
		return mDataArray;
	}

	public HashMap<String,Object> getDataDict()
	{
		return mDataDict;
	}
}
