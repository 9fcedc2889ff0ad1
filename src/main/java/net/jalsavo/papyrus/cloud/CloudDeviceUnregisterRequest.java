/*
 * Builds a DELETE for one device. No body values are set; the device's identifier only appears in
 * the path.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Removes a device from the user's devices.
 */
public class CloudDeviceUnregisterRequest extends CloudDataRequest
{
	private CloudDevice mDevice;

	public CloudDeviceUnregisterRequest(CloudDevice device)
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
		return "DELETE";
	}

	@Override
	public String getPathForURL()
	{
		// The identifier goes through NSString.URLEncodedString before it becomes the last path
		// segment. The device is only dereferenced here, so a null device fails when the path is
		// built, not at construction.
		return String.format("%s/devices/%s", getUserID(), NSString.URLEncodedString(mDevice.getIdentifier()));
	}

	public CloudDevice getDevice()
	{
		return mDevice;
	}
}
