/*
 * Uploads a profile image: the constructor stores the image and fills the inherited binary part
 * with its full-quality JPEG encoding, and the request is sent to the current user's profile path.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.UIImage;

public class CloudProfileImageRegisterRequest extends CloudMultipartRequest
{
	private UIImage mProfileImage;

	public CloudProfileImageRegisterRequest(UIImage image)
	{
		super();
		mProfileImage = image;
		mBinaryData = UIImage.getImageJPEGRepresentation(mProfileImage, 1.0f);
	}

	@Override
	public String getPathForURL()
	{
		return String.format("%s/profile", getUserID());
	}

	public UIImage getProfileImage()
	{
		return mProfileImage;
	}
}
