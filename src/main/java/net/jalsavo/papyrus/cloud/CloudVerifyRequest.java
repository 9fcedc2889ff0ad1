package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

import net.jalsavo.basekit.NSString;

/**
 * Verifies the logged-in user for a channel. Sent like a login: the credentials with the channel,
 * and a "password" entry as its MD5.
 */
public class CloudVerifyRequest extends CloudDataRequest
{
	private String mChannel;
	private HashMap<String,Object> mCredentials;

	public CloudVerifyRequest(String channel, HashMap<String,Object> credentials)
	{
		super();
		mChannel = channel;
		mCredentials = credentials;

		for (String key : credentials.keySet()) {
			setValueForKey(key, credentials.get(key));
		}
		if (credentials.get("password") instanceof String) {
			setValueForKey("password", NSString.md5String((String)credentials.get("password")));
		}
		setValueForKey("channel", channel);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return String.format("%s/verify", getUserID());
	}

	public String getChannel()
	{
		return mChannel;
	}

	public HashMap<String,Object> getCredentials()
	{
		return mCredentials;
	}
}
