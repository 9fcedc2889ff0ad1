/*
 * Builds a PUT that stores a reading position for one item. Location and volume are always set;
 * the episode is set only when given. The item's identifier picks the path. The arguments are kept
 * for readback, and isRelatedToItem lets callers match the request to an item.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Saves the last reading location of an item, or of one episode of it when an episode is given.
 */
public class CloudLocationRegisterRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private String mEpisode;
	private long mLocation;
	private long mVolume;

	public CloudLocationRegisterRequest(CloudItem item, String episode, long location, long volume)
	{
		super();
		mItem = item;
		mEpisode = episode;
		mLocation = location;
		mVolume = volume;
		// A null episode leaves the key out entirely rather than sending it with a null value.
		if (episode != null) {
			setValueForKey("episode", episode);
		}
		// The long arguments are autoboxed to Long when passed as values.
		setValueForKey("location", location);
		setValueForKey("volume", volume);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getHttpMethod()
	{
		return "PUT";
	}

	@Override
	public String getPathForURL()
	{
		// This is the same path CloudLocationRequest reads, so a write and a read for one item
		// address one resource.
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

	public long getLocation()
	{
		return mLocation;
	}

	public long getVolume()
	{
		return mVolume;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		// Matching uses CloudItem.equals rather than reference identity.
		return mItem.equals(item);
	}
}
