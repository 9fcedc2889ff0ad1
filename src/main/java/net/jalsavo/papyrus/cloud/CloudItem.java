/*
 * Represents one purchasable item identified by a string, along with its product, title, purchase
 * date and expiry date. Two items count as equal when they share an identifier. isExpired compares
 * the expiry date with the current time.
 */
package net.jalsavo.papyrus.cloud;

import java.util.Date;

public class CloudItem
{
	private String mIdentifier;
	private String mProduct;
	private String mTitle;
	private Date mExpiredDate;
	private Date mPurchaseDate;

	public CloudItem(String identifier)
	{
		mIdentifier = identifier;
	}
//============================================================================================================================
//  Methods
//============================================================================================================================
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof CloudItem) {
			CloudItem item = (CloudItem)object;
			if (item == this) {
				return true;
			}
			// A matching identifier is enough for equality; product, title and dates are not
			// compared.
			if (item.getIdentifier().equals(mIdentifier)) {
				return true;
			}
		}
		// At this point the argument is either not a CloudItem or is a different instance with
		// another identifier, so Object's identity check returns false.
		return super.equals(object);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public Date getExpiredDate()
	{
		return mExpiredDate;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getProduct()
	{
		return mProduct;
	}

	public Date getPurchaseDate()
	{
		return mPurchaseDate;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public boolean isExpired()
	{
		Date currentDate = new Date();
		// An item with no expiry date never expires, and one whose date equals the current instant
		// is not yet expired because before is strict.
		if (mExpiredDate != null && mExpiredDate.before(currentDate)) {
			return true;
		}
		return false;
	}

	public void setExpiredDate(Date expiredDate)
	{
		mExpiredDate = expiredDate;
	}

	public void setProduct(String product)
	{
		mProduct = product;
	}

	public void setPurchaseDate(Date purchaseDate)
	{
		mPurchaseDate = purchaseDate;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}
}
