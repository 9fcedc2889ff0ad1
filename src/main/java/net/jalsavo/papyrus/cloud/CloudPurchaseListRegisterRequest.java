/*
 * Converts a map of product id to PurchaseInfo into nested maps and sends them to the user's
 * purchases path. The HTTP method comes from CloudDataRequest. Keeping product ids as keys lets
 * one request cover many products. The original map is kept for readback.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

import net.jalsavo.basekit.NSDate;
import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * Registers store purchases with the cloud. Sends "purchases" keyed by product id, each with the
 * receipt, type, store and dates (Unix seconds). The server answers per product in "errors".
 */
public class CloudPurchaseListRegisterRequest extends CloudDataRequest
{
	private HashMap<String,PurchaseInfo> mPurchaseList;

	public CloudPurchaseListRegisterRequest(HashMap<String,PurchaseInfo> purchaseList)
	{
		super();
		mPurchaseList = purchaseList;

		HashMap<String,Object> purchases = new HashMap<String,Object>();
		// HashMap iteration order is unspecified, but the output is also keyed by product id, so
		// order has no effect on the result.
		for (String productID : purchaseList.keySet()) {
			PurchaseInfo purchaseInfo = purchaseList.get(productID);
			HashMap<String,Object> purchase = new HashMap<String,Object>();
			// Receipt, type and store are put without null checks; HashMap accepts null values, so
			// a missing receipt becomes a null entry.
			purchase.put("receipt", purchaseInfo.getReceipt());
			purchase.put("type", purchaseInfo.getType());
			purchase.put("store", purchaseInfo.getStore());
			if (purchaseInfo.getPurchaseDate() != null) {
				// Dates are added only when present, so a purchase with no expiry simply lacks
				// "expired_at".
				purchase.put("created_at", NSDate.getLongLongValue(purchaseInfo.getPurchaseDate()));
			}
			if (purchaseInfo.getExpiredDate() != null) {
				purchase.put("expired_at", NSDate.getLongLongValue(purchaseInfo.getExpiredDate()));
			}
			purchases.put(productID, purchase);
		}
		// An empty input map sends "purchases" as an empty map.
		setValueForKey("purchases", purchases);
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	@Override
	public String getPathForURL()
	{
		return String.format("%s/purchases", getUserID());
	}

	public HashMap<String,PurchaseInfo> getPurchaseList()
	{
		return mPurchaseList;
	}
}
