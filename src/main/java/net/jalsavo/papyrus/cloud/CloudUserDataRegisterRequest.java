/*
 * PUTs a map of user data to a path built from the user id and the given identifier, so each
 * identifier addresses its own stored entry. The identifier and the map are kept for readback.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

import net.jalsavo.basekit.NSString;

/**
 * Stores user data under an identifier. The data is sent as "data".
 */
public class CloudUserDataRegisterRequest extends CloudDataRequest
{
	private String mIdentifier;
	private HashMap<String,Object> mUserData;

	public CloudUserDataRegisterRequest(String identifier, HashMap<String,Object> userData)
	{
		super();
		mIdentifier = identifier;
		mUserData = userData;
		// The whole map is set as one value. Its entries are not spread into separate keys, unlike
		// the credential-based requests.
		setValueForKey("data", userData);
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
		// For user "u1" and identifier "prefs" this gives "u1/data/prefs", with the identifier
		// URL-encoded.
		return String.format("%s/data/%s", getUserID(), NSString.URLEncodedString(mIdentifier));
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public HashMap<String,Object> getUserData()
	{
		return mUserData;
	}
}
