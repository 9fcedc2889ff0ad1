/*
 * Collects a reply body and, once it is complete, parses it as JSON into either a map or a list
 * that callers read back.
 */
package net.jalsavo.papyrus.article;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DataUtils;
import net.jalsavo.basekit.NSString;

public class ArticleDataRequest extends ArticleRequest
{
	private ArrayList<Byte> mData;
	private HashMap<String, Object> mDataDict;
	private ArrayList<Object> mDataArray;

	public ArticleDataRequest(String article)
	{
		super(article);
		mData = new ArrayList<Byte>();
	}

	public ArrayList<Object> getDataArray()
	{
		return mDataArray;
	}

	public HashMap<String, Object> getDataDict()
	{
		return mDataDict;
	}

	public void appendData(byte[] data, int length)
	{
		for (int i = 0; i < length; i++)
			mData.add(data[i]);
	}

	/**
	 * Decodes the bytes to text and parses it. A JSON object fills mDataDict, an array fills
	 * mDataArray, and any other result returns false with both left unset.
	 */
	public boolean buildData()
	{
		String s = NSString.getStringWithData(DataUtils.getDataWithArray(mData));

		if (BaseKit.isDebuggable())
			Log.d("ArticleRequest", s);

		Object dataObject = BKJsonParser.parseText(s);

		if (dataObject instanceof HashMap) {
			mDataDict = (HashMap<String, Object>) dataObject;
			return true;
		} else if (dataObject instanceof ArrayList) {
			mDataArray = (ArrayList<Object>) dataObject;
			return true;
		}

		return false;
	}
}
