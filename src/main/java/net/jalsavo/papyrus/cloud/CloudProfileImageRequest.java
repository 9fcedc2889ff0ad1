/*
 * Fetches a user's profile image as a file transfer, using GET on assets/img/profile followed by
 * the user ID, resolved against the server root rather than the configured API path.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;

import net.jalsavo.basekit.NSURL;

public class CloudProfileImageRequest extends CloudFileRequest
{
	public CloudProfileImageRequest()
	{
		super();
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getBaseURL()
	{
		String url = super.getBaseURL();
		Uri baseURL = Uri.parse(url);
		String absoluteURL = NSURL.getAbsoluteString(baseURL);
		// Strips the path from the configured base URL, so a base whose path is /api keeps only
		// its scheme and host part, and the asset path is then joined to that root.
		return absoluteURL.replace(baseURL.getPath(), "");
	}

	@Override
	public String getHttpMethod()
	{
		return "GET";
	}

	@Override
	public String getPathForURL()
	{
		return String.format("assets/img/profile/%s", getUserID());
	}
}
