/*
 * Builds a GET with no body values for the data entry named by the identifier. It uses the same
 * path CloudUserDataRegisterRequest writes.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;

/**
 * Reads the user data stored under an identifier.
 */
public class CloudUserDataRequest extends CloudDataRequest
{
	private String mIdentifier;

	public CloudUserDataRequest(String identifier)
	{
		super();
		mIdentifier = identifier;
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
		// The identifier is URL-encoded into the last path segment.
		return String.format("%s/data/%s", getUserID(), NSString.URLEncodedString(mIdentifier));
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}
}
