/*
 * Builds a GET for one item's reading steps, with the version as the only value. The path matches
 * the one CloudStepListRegisterRequest writes to.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the reading steps of an item changed since a step list version.
 */
public class CloudStepListRequest extends CloudDataRequest
{
	private CloudItem mItem;

	public CloudStepListRequest(CloudItem item, int version)
	{
		super();
		mItem = item;
		// The item travels only in the path; the version is boxed to Integer.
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
		return String.format("%s/items/%s/steps", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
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
