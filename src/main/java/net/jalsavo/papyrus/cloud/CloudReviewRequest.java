/*
 * Builds a GET with no body values for the review path of one item, the same path
 * CloudReviewRegisterRequest writes. isRelatedToItem matches by CloudItem.equals.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the user's review of an item.
 */
public class CloudReviewRequest extends CloudDataRequest
{
	private CloudItem mItem;

	public CloudReviewRequest(CloudItem item)
	{
		super();
		mItem = item;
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
		// For user "u1" and item "b1" this gives "u1/items/b1/review".
		return String.format("%s/items/%s/review", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		return mItem.equals(item);
	}
}
