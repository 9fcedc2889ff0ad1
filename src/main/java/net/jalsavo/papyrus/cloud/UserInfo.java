package net.jalsavo.papyrus.cloud;

/**
 * The user's profile fields kept by the cloud server.
 */
public class UserInfo
{
	private String mName;
	private String mEmail;

	public UserInfo()
	{
	}
//============================================================================================================================
//  Methods
//============================================================================================================================
	/**
	 * An independent copy, so a changed copy can be sent while this one stays as it was.
	 */
	public UserInfo copy()
	{
		UserInfo userInfo = new UserInfo();
		userInfo.setName(mName);
		userInfo.setEmail(mEmail);
		return userInfo;
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public String getEmail()
	{
		return mEmail;
	}

	public String getName()
	{
		return mName;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public void setName(String name)
	{
		mName = name;
	}
}
