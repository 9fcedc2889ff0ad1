package net.jalsavo.papyrus.cloud;

/**
 * Lists the user's items, either those changed since a list version or those matching a filter.
 * The filter is null for the version form.
 */
public class CloudItemListRequest extends CloudDataRequest
{
	private String mFilter;

	public CloudItemListRequest(int version, boolean includesAddableItems)
	{
		super();
		setValueForKey("version", version);
		setValueForKey("addable", includesAddableItems ? "yes" : "no");
	}

	public CloudItemListRequest(String filter)
	{
		super();
		mFilter = filter;
		setValueForKey("filter", filter);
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
		return String.format("%s/items", getUserID());
	}

	public String getFilter()
	{
		return mFilter;
	}
}
