package net.jalsavo.papyrus.store;

import java.util.Date;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.JSObjectUtils;

/**
 * 결제 영수증 정보다.
 */
public class PurchaseInfo implements PurchaseInfoExportImpl
{
	private String mType;
	private Date mPurchaseDate;
	private Date mExpiredDate;
	private String mReceipt;
	private String mSource;
	private String mStore;
	private float mPrice;
	private String mOtid; // The order transaction id
	private boolean mUsesPoints;
	private String mPointsName;
	
	/*
	 * In JavaScript
	 */
	public static class Bridge extends JSObject implements PurchaseInfoExport
	{
		private PurchaseInfo mPurchaseInfo;
		
		/**
		 * Values are set once here; price, usesPoints and pointsName are not exported.
		 */
		public Bridge(BKScriptContext context, PurchaseInfo purchaseInfo) {
			super(context, PurchaseInfoExport.class);
			mPurchaseInfo = purchaseInfo;
			JSObjectUtils.setValueForKey(context, this, "receipt", purchaseInfo.getReceipt());
			JSObjectUtils.setValueForKey(context, this, "type", mPurchaseInfo.getType());
			JSObjectUtils.setValueForKey(context, this, "store", mPurchaseInfo.getStore());
			JSObjectUtils.setValueForKey(context, this, "source", mPurchaseInfo.getSource());
			JSObjectUtils.setValueForKey(context, this, "purchaseDate", mPurchaseInfo.getPurchaseDate());
			JSObjectUtils.setValueForKey(context, this, "expiredDate", mPurchaseInfo.getExpiredDate());
			JSObjectUtils.setValueForKey(context, this, "otid", mPurchaseInfo.getOtid());
		}
		
		public PurchaseInfo getPurchaseInfo() {
			return mPurchaseInfo;
		}
	}
	
	/**
	 * Constructs an instance of `PurchaseInfo` class.
	 */
	public PurchaseInfo(String receipt, String type, String store, String source) {
		mReceipt = receipt;
		mType = type;
		mStore = store;
		mSource = source;
	}
	
	public Date getExpiredDate() {
		return mExpiredDate;
	}
	
	/**
	 * @return The order transaction id
	 */
	public String getOtid() {
		return mOtid;
	}
	
	/**
	 * @return 포인트 아이템 명이다.
	 */
	public String getPointsName() {
		return mPointsName;
	}
	
	/**
	 * @return 가격이다.
	 */
	public float getPrice() {
		return mPrice;
	}
	
	public Date getPurchaseDate() {
		return mPurchaseDate;
	}
	
	/**
	 * @return 영수증 ID이다.
	 */
	public String getReceipt() {
		return mReceipt;
	}
	
	/**
	 * @return 결제 정보의 발생원본이다.
	 */
	public String getSource() {
		return mSource;
	}
	
	/**
	 * @return 스토어이다.
	 */
	public String getStore() {
		return mStore;
	}
	
	/**
	 * @return 영수증의 구독타입이다.
	 */
	public String getType() {
		return mType;
	}
	
	/**
	 * @return 만료일이 지났으면 true를 리턴한다.
	 */
	public boolean isExpired() {
		Date now = new Date();
		if (mExpiredDate != null && mExpiredDate.before(now)) {
			return true;
		}
		return false;
	}
	
	public void setExpiredDate(Date expiredDate) {
		mExpiredDate = expiredDate;
	}
	
	/**
	 * @param otid The order transaction id
	 */
	public void setOtid(String otid) {
		mOtid = otid;
	}
	
	/**
	 * 포인트 아이템 명을 설정한다.
	 */
	public void setPointsName(String pointsName) {
		mPointsName = pointsName;
	}
	
	/**
	 * 가격을 설정한다.
	 */
	public void setPrice(float price) {
		mPrice = price;
	}
	
	public void setPurchaseDate(Date purchaseDate) {
		mPurchaseDate = purchaseDate;
	}
	
	/**
	 * 결제 정보의 발생원본을 설정한다.
	 */
	public void setSource(String source) {
		mSource = source;
	}
	
	/**
	 * 포인트 적용 여부를 설정한다.
	 */
	public void setUsesPoints(boolean usesPoints) {
		mUsesPoints = usesPoints;
	}
	
	/**
	 * @return 포인트 적용 여부.
	 */
	public boolean usesPoints() {
		return mUsesPoints;
	}

}
