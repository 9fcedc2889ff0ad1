/*
 * Builds a GET for one item's marks. The version is the only value sent, and the path matches the
 * one CloudMarkListRegisterRequest writes to.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the marks of an item changed since a mark list version.
 */
public class CloudMarkListRequest extends CloudDataRequest
{
	private CloudItem mItem;

	public CloudMarkListRequest(CloudItem item, int version)
	{
		super();
		mItem = item;
		// The item travels only in the path; the version is boxed to Integer and sent without a
		// range check.
		setValueForKey("version", version);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getHttpMethod()
	{
		return "GET";
	}

	@Override
	public String getPathForURL()
	{
		return String.format("%s/items/%s/marks", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		// Matching uses CloudItem.equals rather than reference identity.
		return mItem.equals(item);
	}
}
