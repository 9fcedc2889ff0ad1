/*
 * Sends a GET to the path of one device, with the device's URL-encoded identifier as the last
 * segment. The device object is kept and returned by getDevice.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads one registered device of the user, and with it the device's status.
 */
public class CloudDeviceInquireRequest extends CloudDataRequest
{
	private CloudDevice mDevice;

	public CloudDeviceInquireRequest(CloudDevice device)
	{
		super();
		mDevice = device;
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
		// For user "u1" and device "d7" this gives "u1/devices/d7".
		return String.format("%s/devices/%s", getUserID(), NSString.URLEncodedString(mDevice.getIdentifier()));
	}

	public CloudDevice getDevice()
	{
		return mDevice;
	}
}
