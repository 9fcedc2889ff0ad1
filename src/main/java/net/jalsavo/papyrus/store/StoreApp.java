/*
 * Holds one store app: a fixed identifier, a title and a data map whose master and private flags
 * are read on each call. updateWithApp replaces the title and map with those of another app while
 * keeping this identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class StoreApp
{
	private String mIdentifier;
	private String mTitle;
	private HashMap<String, Object> mDataDict;
	
	public StoreApp(String identifier, String title, HashMap<String, Object> dataDict)
	{
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}
	
	public HashMap<String, Object> getDataDict() { return mDataDict; }
	public String getIdentifier() { return mIdentifier; }
	public String getTitle() { return mTitle; }
	
	public boolean isMaster()
	{
		String master = NSDictionary.getStringForKey(mDataDict, "master");
		// Only the exact string "yes" counts, so a missing key, "Yes" or "true" all give false;
		// isPrivate below follows the same rule.
		return (master != null && master.equals("yes"));
	}
	
	public boolean isPrivate()
	{
		String _private = NSDictionary.getStringForKey(mDataDict, "private");
		return (_private != null && _private.equals("yes"));
	}
	
	public void updateWithApp(StoreApp app)
	{
		mTitle    = app.getTitle();
		mDataDict = app.getDataDict();
	}
}
