/*
 * Builds a GET for the stored reading position of one item, narrowed to an episode when one is
 * given. Its path matches CloudLocationRegisterRequest's. isRelatedToItem matches by
 * CloudItem.equals.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the last reading location of an item, or of one episode of it when an episode is given.
 */
public class CloudLocationRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private String mEpisode;

	public CloudLocationRequest(CloudItem item, String episode)
	{
		super();
		mItem = item;
		mEpisode = episode;
		// With a null episode no key is sent, so the request names only the item.
		if (episode != null) {
			setValueForKey("episode", episode);
		}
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
		// For user "u1" and item "b1" this gives "u1/items/b1/location", with the identifier
		// passed through NSString.URLEncodedString.
		return String.format("%s/items/%s/location", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public String getEpisode()
	{
		return mEpisode;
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
