package net.jalsavo.papyrus.cloud;

import java.util.Date;
import java.util.HashMap;

/**
 * A login session of the cloud server: the channel used to log in, the user and the session key
 * sent as Session-Key, plus the account fields the login response carries.
 */
public class CloudSession
{
	private String mChannel;
	private String mUserID;
	private String mSessionKey;
	private String mName;
	private String mEmail;
	private Date mExpiredDate;
	private boolean mActivated;
	private String mDeviceStatus;
	private String mEmailStatus;
	private String mExternalID;
	private HashMap<String,Object> mChannelData;
	private HashMap<String,Object> mLinkedIDs;

	public CloudSession(String channel, String userID, String sessionKey)
	{
		mChannel = channel;
		mUserID = userID;
		mSessionKey = sessionKey;
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public String getChannel()
	{
		return mChannel;
	}

	public HashMap<String,Object> getChannelData()
	{
		return mChannelData;
	}

	public String getDeviceStatus()
	{
		return mDeviceStatus;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public String getEmailStatus()
	{
		return mEmailStatus;
	}

	public Date getExpiredDate()
	{
		return mExpiredDate;
	}

	public String getExternalID()
	{
		return mExternalID;
	}

	/**
	 * Channel to user id of the accounts linked to this one.
	 */
	public HashMap<String,Object> getLinkedIDs()
	{
		return mLinkedIDs;
	}

	public String getName()
	{
		return mName;
	}

	public String getSessionKey()
	{
		return mSessionKey;
	}

	public String getUserID()
	{
		return mUserID;
	}

	public boolean isActivated()
	{
		return mActivated;
	}

	/**
	 * A session without an expiry date never expires. Otherwise it is expired once the date is
	 * before the clock at call time.
	 */
	public boolean isExpired()
	{
		if (mExpiredDate != null && mExpiredDate.before(new Date())) {
			return true;
		}
		return false;
	}

	public void setActivated(boolean activated)
	{
		mActivated = activated;
	}

	public void setChannelData(HashMap<String,Object> channelData)
	{
		mChannelData = channelData;
	}

	public void setDeviceStatus(String deviceStatus)
	{
		mDeviceStatus = deviceStatus;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setEmailStatus(String emailStatus)
	{
		mEmailStatus = emailStatus;
	}

	public void setExpiredDate(Date expiredDate)
	{
		mExpiredDate = expiredDate;
	}

	public void setExternalID(String externalID)
	{
		mExternalID = externalID;
	}

	public void setLinkedIDs(HashMap<String,Object> linkedIDs)
	{
		mLinkedIDs = linkedIDs;
	}

	public void setName(String name)
	{
		mName = name;
	}
}
