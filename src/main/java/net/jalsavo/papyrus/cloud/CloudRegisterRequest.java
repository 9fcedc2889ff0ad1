/*
 * Copies every credential entry into the request unchanged, then adds the channel. The request
 * goes to the fixed "users" path, with no user id, and the HTTP method comes from
 * CloudDataRequest.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

/**
 * Creates an account on the cloud server. The credentials are sent as given, with the channel.
 */
public class CloudRegisterRequest extends CloudDataRequest
{
	private String mChannel;
	private HashMap<String,Object> mCredentials;

	public CloudRegisterRequest(String channel, HashMap<String,Object> credentials)
	{
		super();
		mChannel = channel;
		mCredentials = credentials;

		// A null credentials map throws NullPointerException here.
		for (String key : credentials.keySet()) {
			setValueForKey(key, credentials.get(key));
		}
		// The channel is set after the loop, so a "channel" entry in the credentials is replaced
		// by the channel argument.
		setValueForKey("channel", channel);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return "users";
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
