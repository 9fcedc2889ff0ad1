/*
 * Sends a GET to the user's devices path, with the given version stored among the request values
 * under "version".
 */
package net.jalsavo.papyrus.cloud;

/**
 * Lists the devices registered to the user.
 */
public class CloudDeviceListRequest extends CloudDataRequest
{

	public CloudDeviceListRequest(int version)
	{
		super();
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
		// No device segment follows, so for user "u1" this gives "u1/devices".
		return String.format("%s/devices", getUserID());
	}
}
