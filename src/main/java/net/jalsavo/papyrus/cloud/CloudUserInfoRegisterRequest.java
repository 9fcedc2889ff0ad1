/*
 * Builds a PUT to the user's info path with name and email taken from a UserInfo.
 */
package net.jalsavo.papyrus.cloud;

/**
 * Saves the user's profile fields. Only the fields that are set are sent.
 */
public class CloudUserInfoRegisterRequest extends CloudDataRequest
{
	private UserInfo mUserInfo;

	public CloudUserInfoRegisterRequest(UserInfo userInfo)
	{
		super();
		mUserInfo = userInfo;
		// Each field is checked on its own, so setting only one field in the UserInfo sends only
		// that key, and a UserInfo with both fields null sends no values.
		if (userInfo.getName() != null) {
			setValueForKey("name", userInfo.getName());
		}
		if (userInfo.getEmail() != null) {
			setValueForKey("email", userInfo.getEmail());
		}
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
		return String.format("%s/info", getUserID());
	}

	public UserInfo getUserInfo()
	{
		return mUserInfo;
	}
}
