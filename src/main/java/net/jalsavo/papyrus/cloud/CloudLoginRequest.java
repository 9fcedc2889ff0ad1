package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

import net.jalsavo.basekit.NSString;

/**
 * Logs in via a channel. The credentials are sent with the channel. A "password" entry is sent as
 * its MD5, the form in which registration sends it.
 */
public class CloudLoginRequest extends CloudDataRequest
{
	private String mChannel;
	private HashMap<String,Object> mCredentials;

	public CloudLoginRequest(String channel, HashMap<String,Object> credentials)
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
		return "sessions";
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
