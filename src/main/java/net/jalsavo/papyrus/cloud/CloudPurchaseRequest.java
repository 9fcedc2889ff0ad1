/*
 * Builds a GET with no body values for the purchase path of one item. The item appears only in the
 * path, and isRelatedToItem matches by CloudItem.equals.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the purchase by which the user owns an item.
 */
public class CloudPurchaseRequest extends CloudDataRequest
{
	private CloudItem mItem;

	public CloudPurchaseRequest(CloudItem item)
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
		// For user "u1" and item "b1" this gives "u1/items/b1/purchase", with the identifier
		// URL-encoded.
		return String.format("%s/items/%s/purchase", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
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
