/*
 * Holds the details of one registered device, keyed by an identifier fixed at construction. The
 * name, type, OS version, status, and last login and sync dates are set and read through plain
 * accessors.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

import net.jalsavo.basekit.UIDevice;

public class CloudDevice
{
	private String mIdentifier;
	private String mName;
	private String mType;
	private String mOSVersion;
	private Date mLastLoginDate;
	private Date mLastSyncDate;
	private String mStatus;

	public CloudDevice(String identifier)
	{
		mIdentifier = identifier;
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public String getIdentifier()
	{
		return mIdentifier;
	}

	public Date getLastLoginDate()
	{
		return mLastLoginDate;
	}

	public Date getLastSyncDate()
	{
		return mLastSyncDate;
	}

	public String getName()
	{
		// When no name was set, the name of the device running the app is returned instead of
		// null, so an unnamed record reports the local device's name.
		if (mName != null) {
			return mName;
		}
		return UIDevice.getCurrentDevice().getName();
	}

	public String getOSVersion()
	{
		return mOSVersion;
	}

	public String getStatus()
	{
		return mStatus;
	}

	public String getType()
	{
		return mType;
	}

	public void setLastLoginDate(Date lastLoginDate)
	{
		mLastLoginDate = lastLoginDate;
	}

	public void setLastSyncDate(Date lastSyncDate)
	{
		mLastSyncDate = lastSyncDate;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setOSVersion(String osVersion)
	{
		mOSVersion = osVersion;
	}

	public void setStatus(String status)
	{
		mStatus = status;
	}

	public void setType(String type)
	{
		mType = type;
	}
}
