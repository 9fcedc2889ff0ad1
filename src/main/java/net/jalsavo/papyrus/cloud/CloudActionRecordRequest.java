/*
 * Builds the request from an item and an action name. The action goes into the request values
 * under "action", and the URL path combines the user id with the item's URL-encoded identifier.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Records an action ("open", "close", "download") the user took on an item.
 */
public class CloudActionRecordRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private String mAction;

	public CloudActionRecordRequest(CloudItem item, String action)
	{
		super();
		mItem = item;
		mAction = action;
		setValueForKey("action", action);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		// For user "u1" and item "b42" this gives "u1/items/b42/actions".
		return String.format("%s/items/%s/actions", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public String getAction()
	{
		return mAction;
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		// A request counts as related to any item that CloudItem.equals finds equal to its own.
		return mItem.equals(item);
	}
}
