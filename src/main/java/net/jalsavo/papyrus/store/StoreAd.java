/*
 * Holds one store ad: a fixed identifier, a title and a string-keyed data map from which product,
 * type, vendor and flags are read on each call rather than cached. prependDataDict merges extra
 * defaults under the map, and updateWithAd swaps in a newer ad's title and map.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class StoreAd
{
	private String mIdentifier;
	private String mTitle;
	private HashMap<String, Object> mDataDict;
	
	public StoreAd(String identifier, String title, HashMap<String, Object> dataDict)
	{
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}
	
	public HashMap<String, Object> getDataDict() { return mDataDict; }
	public String getIdentifier() { return mIdentifier; }
	
	public String getProduct()
	{
		return NSDictionary.getStringForKey(mDataDict, "product");
	}
	
	public String getTitle() { return mTitle; }
	
	public String getType()
	{
		return NSDictionary.getStringForKey(mDataDict, "type");
	}
	
	public String getVendor()
	{
		return NSDictionary.getStringForKey(mDataDict, "vendor");
	}
	
	/**
	 * An ad counts as rewarding when the product key yields a non-null string, so this matches
	 * getProduct() being non-null.
	 */
	public boolean hasReward()
	{
		return (NSDictionary.getStringForKey(mDataDict, "product") != null);
	}
	
	public boolean isQuietMode()
	{
		String quietMode = NSDictionary.getStringForKey(mDataDict, "quiet-mode");
		// Only the exact, case-sensitive value "yes" turns quiet mode on, so "Yes" or "true" give
		// false.
		return (quietMode != null && quietMode.equals("yes"));
	}
	
	public void prependDataDict(HashMap<String, Object> prependingDataDict)
	{
		// prepend extra data; existing entries override it.
		
		HashMap<String, Object> dataDict = new HashMap<>(prependingDataDict);
		dataDict.putAll(NSDictionary.safeDictionary(mDataDict));
		// Written last, so "id" always equals the identifier, e.g. prepending {id: x, a: 1} onto
		// {a: 2} gives {id: identifier, a: 2}.
		dataDict.put("id", mIdentifier);
		
		mDataDict = dataDict;
	}
	
	/**
	 * The identifier is kept and only the title and data map change, so the caller should pass an
	 * ad for the same identifier.
	 */
	public void updateWithAd(StoreAd latestAd)
	{
		mTitle    = latestAd.getTitle();
		mDataDict = latestAd.getDataDict();
	}
}
