/*
 * Holds a points balance record: its identifier, the product it belongs to, total and used
 * amounts, refill date and activation flag. A nested Bridge exposes the identifier and remaining
 * amount to a script context. Values are set through plain setters, and only getTotalAmount
 * derives anything.
 */
package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;

/**
 * 포인트 정보다.
 */
public class PointsInfo implements PointsInfoExportImpl
{
	private long mAmountUsed;
	private String mIdentifier;
	private String mProduct;
	private Date mRefillDate;
	private long mTotalAmount;
	private boolean mActivated;
	
	/*
	 * In JavaScript
	 */
	public static class Bridge extends JSObject implements PointsInfoExport
	{
		private PointsInfo mPointsInfo;
		
		public Bridge(BKScriptContext context, PointsInfo pointsInfo) {
			super(context, PointsInfoExport.class);
			mPointsInfo = pointsInfo;
			// These keys are set only here, at construction, so they hold the values read at that
			// moment; "totalAmount" receives the remaining amount, not the raw total.
			JSObjectUtils.setValueForKey(context, this, "id", pointsInfo.getIdentifier());
			JSObjectUtils.setValueForKey(context, this, "totalAmount", mPointsInfo.getTotalAmount());
		}
		
		public PointsInfo getPointsInfo() {
			return mPointsInfo;
		}
	}
	
	/**
	 * Constructs an instance of `PointsInfo` class.
	 */
	public PointsInfo(String identifier) {
		mIdentifier = identifier;
	}
	
	public long getAmountUsed() {
		return mAmountUsed;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public String getProduct() {
		return mProduct;
	}

	public Date getRefillDate() {
		return mRefillDate;
	}

	public long getTotalAmount() {
		// Returns what is left and never goes below zero: a total of 100 with 30 used gives 70,
		// while 120 used gives 0 rather than -20.
		if (mTotalAmount > mAmountUsed) {
			return (mTotalAmount - mAmountUsed);
		} else {
			return 0;
		}
	}
	
	public boolean isActivated() {
		return mActivated;
	}

	public void setActivated(boolean activated) {
		this.mActivated = activated;
	}

	public void setAmountUsed(long amountUsed) {
		this.mAmountUsed = amountUsed;
	}

	public void setProduct(String product) {
		this.mProduct = product;
	}
	
	public void setRefillDate(Date refillDate) {
		this.mRefillDate = refillDate;
	}
	
	public void setTotalAmount(long totalAmount) {
		this.mTotalAmount = totalAmount;
	}

}
