package net.jalsavo.papyrus.cloud;

/**
 * Lists the ids of the apps the user owns. The response is a JSON array of app ids.
 */
public class CloudAppListRequest extends CloudDataRequest
{
	public CloudAppListRequest()
	{
		super();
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
		return String.format("%s/apps", getUserID());
	}
}
