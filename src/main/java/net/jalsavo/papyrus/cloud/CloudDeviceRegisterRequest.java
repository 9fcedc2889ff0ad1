/*
 * Builds a request that carries a device's identifier and name, plus its type and OS version when
 * present, to the user's devices path. It does not override getHttpMethod, so the method comes
 * from CloudDataRequest. The device is kept so callers can read it back.
 */
package net.jalsavo.papyrus.cloud;

/**
 * Registers a device to the user.
 */
public class CloudDeviceRegisterRequest extends CloudDataRequest
{
	private CloudDevice mDevice;

	public CloudDeviceRegisterRequest(CloudDevice device)
	{
		super();
		mDevice = device;
		// Identifier and name are set without a null check; only type and OS version are skipped
		// when null. A null device throws NullPointerException here.
		setValueForKey("device_id", device.getIdentifier());
		setValueForKey("device_name", device.getName());
		if (device.getType() != null) {
			setValueForKey("device_type", device.getType());
		}
		if (device.getOSVersion() != null) {
			setValueForKey("os_version", device.getOSVersion());
		}
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		// For a user id "u1" this gives "u1/devices".
		return String.format("%s/devices", getUserID());
	}

	public CloudDevice getDevice()
	{
		return mDevice;
	}
}
