/*
 * Builds a PUT to an item's review path that carries only the review's text. The item and review
 * are kept for readback, and isRelatedToItem ties the request to its item.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusReview;

/**
 * Saves the user's review of an item.
 */
public class CloudReviewRegisterRequest extends CloudDataRequest
{
	private CloudItem mItem;
	private PapyrusReview mReview;

	public CloudReviewRegisterRequest(CloudItem item, PapyrusReview review)
	{
		super();
		mItem = item;
		mReview = review;
		// Only the text leaves the PapyrusReview; a null review throws NullPointerException here.
		setValueForKey("review", review.getText());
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
		// This is the same path CloudReviewRequest reads; the item identifier is URL-encoded into
		// one segment.
		return String.format("%s/items/%s/review", getUserID(), NSString.URLEncodedString(mItem.getIdentifier()));
	}

	public CloudItem getItem()
	{
		return mItem;
	}

	public PapyrusReview getReview()
	{
		return mReview;
	}

	@Override
	public boolean isRelatedToItem(CloudItem item)
	{
		return mItem.equals(item);
	}
}
