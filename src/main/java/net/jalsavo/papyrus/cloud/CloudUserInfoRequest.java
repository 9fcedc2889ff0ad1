/*
 * Builds a GET with no values for the user's info path, the path CloudUserInfoRegisterRequest
 * writes.
 */
package net.jalsavo.papyrus.cloud;

/**
 * Reads the user's profile fields.
 */
public class CloudUserInfoRequest extends CloudDataRequest
{
	public CloudUserInfoRequest()
	{
		super();
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getHttpMethod()
	{
		return "GET";
	}

	@Override
	public String getPathForURL()
	{
		// For user "u1" this gives "u1/info".
		return String.format("%s/info", getUserID());
	}
}
