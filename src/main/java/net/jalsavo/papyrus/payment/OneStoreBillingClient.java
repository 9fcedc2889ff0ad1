/*
 * Wraps the billing plugin held in mIabPlugin behind one shared client that sets up billing,
 * queries products, buys a product and restores purchases, reporting each outcome as a
 * BillingResult to a caller-supplied listener. startSetupWithHandler checks the app's manifest
 * metadata and creates the plugin, and it must run before the other calls, since they dereference
 * mIabPlugin; exit clears it again. Each request passes an anonymous callback plus the app ID read
 * from settings. The callback reports success when the response item's b field equals "0000" and
 * otherwise reports an error carrying b and a. Callback outcomes go through
 * BaseKit.performBlockOnMainThread, while a null request ID or an IllegalArgumentException is
 * reported straight to the listener on the calling thread.
 */
package net.jalsavo.papyrus.payment;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import fd.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;

import yc.a_2;

public class OneStoreBillingClient
{
    /**
     * Null until startSetupWithHandler runs and again after exit; queryProducts, purchaseProduct
     * and restorePurchases dereference it without a check, so they require setup first.
     */
    b_2 mIabPlugin;

    private static final String TAG = "OneStoreBillingClient";

	/**
	 * Guards creation of sSharedInstance: the instance is assigned only inside the block handed to
	 * its dispatchOnce.
	 */
	private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
	private static OneStoreBillingClient sSharedInstance;

	// ----------------------------------------------------------------

	public class BillingResult
	{
		/**
		 * Set only by the two-argument constructor; the boolean constructor leaves both null, so a
		 * plain failure carries no code or message.
		 */
		private String mErrorCode;
		private String mErrorMessage;
		private boolean mIsSuccess = false;

		/**
		 * Builds a failure: mIsSuccess keeps its false default, so isFailure returns true whatever
		 * code is given.
		 */
		public BillingResult(String errorCode, String errorMessage)
		{
			this.mErrorCode = errorCode;
			this.mErrorMessage = errorMessage;
		}

		public BillingResult(boolean isSuccess)
		{
			this.mIsSuccess = isSuccess;
		}

		public String getErrorCode()
		{
			return this.mErrorCode;
		}

		public String getErrorMessage()
		{
			return this.mErrorMessage;
		}

		/**
		 * Always the negation of isSuccess, so each result is exactly one of the two.
		 */
		public boolean isFailure()
		{
			return !this.mIsSuccess;
		}

		public boolean isSuccess()
		{
			return this.mIsSuccess;
		}
	}

	// ----------------------------------------------------------------

	public interface StartSetupFinishedListener
	{
		void onStartSetupFinished(BillingResult result);
	}

	public interface QueryProductsFinishedListener
	{
		/**
		 * productsMap is null on failure; on success it holds only requested IDs found in the
		 * reply and may be empty.
		 */
		void onQueryProductsFinished(BillingResult result, HashMap<String, hd.b_2.a_2> productsMap);
	}

	public interface PurchaseProductFinishedListener
	{
		/**
		 * resData is the reply's d item on success and null on every failure path.
		 */
		void onPurchaseProductFinished(BillingResult result, hd.b_2.b_3 resData);
	}

	public interface RestorePurchasesFinishedListener
	{
		/**
		 * Keyed by each entry's b value; null on failure.
		 */
		void onRestorePurchasesFinished(BillingResult result, HashMap<String, hd.b_2.a_2> purchaseMap);
	}

	// ----------------------------------------------------------------

	public static OneStoreBillingClient getSharedInstance()
	{
        // Creation goes through sSharedInstanceOnce and the static field is returned afterwards,
        // so callers share one plugin and its setup state.
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sSharedInstance = new OneStoreBillingClient();
            }
        });
		return sSharedInstance;
	}

	// ----------------------------------------------------------------

	private OneStoreBillingClient()
	{

	}

	/**
	 * Tears down the plugin so a later startSetupWithHandler starts fresh; when setup never ran,
	 * the null check skips straight to clearing the field.
	 */
	public void exit()
	{
		if (this.mIabPlugin != null) {
			this.mIabPlugin.e = true;
			// Unbind the billing service if it is still connected
			a_2 helper = this.mIabPlugin.d.c;
			// helper.d is handed to Context.unbindService as its ServiceConnection; clearing
			// helper.h afterwards means the condition above no longer holds for this helper.
			Context context = helper.a.get();
			if (context != null && helper.h != null) {
				context.unbindService(helper.d);
				helper.h = null;
				helper.i = null;
			}
		}

		// Cleared whether or not the unbind ran, so the query, purchase and restore methods need
		// setup again before use.
		this.mIabPlugin = null;
	}

	// ----------------------------------------------------------------

	public void startSetupWithHandler(final StartSetupFinishedListener listener)
	{
		final Application application = BaseKit.getApplication();

        // Development mode is chosen when BaseKit.usesSandbox() is true; it decides the plugin's
        // boolean flag and whether fd.a_2 is posted below.
        String mode = this.getPluginMode();

		boolean isValid = false;
		try {
			String packageName = application.getPackageName();
			ApplicationInfo ai = application.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 for a missing key, so an absent entry fails the comparison;
			// a null metaData bundle throws NullPointerException, which the catch turns into the
			// same invalid state.
			Integer value = ai.metaData.getInt("iap:api_version");
			// The boxed value is unboxed and compared with 4; for example 3, or a missing key read
			// as 0, leaves isValid false and setup throws before any plugin is created.
			if (value == Integer.valueOf("4").intValue()) {
				isValid = true;
			}
		} catch (PackageManager.NameNotFoundException | NullPointerException ex) {
			ex.printStackTrace();
		}
		if (!isValid) {
			throw new zc.a_2();
		}

		// getPluginMode returns only lowercase development or release, so any mode other than
		// development takes the release branch.
		if (mode.equalsIgnoreCase("development")) {
			// The Handler is bound to the main looper, so fd.a_2 runs later on the main thread
			// rather than inside this call.
			Handler mHandler = new Handler(application.getMainLooper());
			mHandler.post(new fd.a_2(application));
			this.mIabPlugin = new b_2(application, true);
		} else {
			this.mIabPlugin = new b_2(application, false);
		}

		try {
            // The callback may fire after this method returns; a null request ID is treated as an
            // immediate failure, reported directly on the calling thread.
            String requestId = this.mIabPlugin.c(new b_2.b_3() {
				@Override
				public void onError(String requestId, final String errorCode, final String errorMessage)
				{
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run()
						{
							listener.onStartSetupFinished(new BillingResult(errorCode, errorMessage));
						}
					});
				}

				@Override
				public void onResponse(hd.b_2 resData)
				{
					// A missing reply or missing d item is reported as a failure with no code or
					// message.
					if (resData == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onStartSetupFinished(new BillingResult(false));
							}
						});
						return;
					}

					if (BaseKit.isDebuggable()) {
						Log.d(TAG, resData.toString());
					}

					hd.b_2.b_3 resItem = resData.d;
					if (resItem == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onStartSetupFinished(new BillingResult(false));
							}
						});
						return;
					}

					// Only the exact value "0000" counts as success; any other value, including
					// null, becomes the error code with a as the message.
					if (resItem.b != null && resItem.b.equals("0000")) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onStartSetupFinished(new BillingResult(true));
							}
						});
					} else {
						final String errorCode = resItem.b;
						final String errorMessage = resItem.a;
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onStartSetupFinished(new BillingResult(errorCode, errorMessage));
							}
						});
					}
				}
			}, this.getAppID());
			if (requestId == null) {
				listener.onStartSetupFinished(new BillingResult(false));
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is turned into a failure result; any other exception
			// propagates to the caller.
			listener.onStartSetupFinished(new BillingResult(false));
		}
	}

	/**
	 * Requires prior setup. The product IDs are not sent with the request; idList only filters the
	 * reply after it arrives.
	 */
	public void queryProducts(final List<String> idList, final QueryProductsFinishedListener listener)
	{
		try {
            String requestId = this.mIabPlugin.c(new b_2.b_3() {
				@Override
				public void onError(String requestId, final String errorCode, final String errorMessage)
				{
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run()
						{
							listener.onQueryProductsFinished(new BillingResult(errorCode, errorMessage), null);
						}
					});
				}

				@Override
				public void onResponse(hd.b_2 resData)
				{
					if (resData == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onQueryProductsFinished(new BillingResult(false), null);
							}
						});
						return;
					}

					if (BaseKit.isDebuggable()) {
						Log.d(TAG, resData.toString());
					}

					hd.b_2.b_3 resItem = resData.d;
					if (resItem == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onQueryProductsFinished(new BillingResult(false), null);
							}
						});
						return;
					}

					if (resItem.b != null && resItem.b.equals("0000")) {
						final HashMap<String, hd.b_2.a_2> productsMap = new HashMap<String, hd.b_2.a_2>();
						final List<hd.b_2.a_2> productList = resItem.f;

						// A "0000" reply without an f list is still a failure, since there is
						// nothing to filter.
						if (productList == null) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								@Override
								public void run()
								{
									listener.onQueryProductsFinished(new BillingResult(false), null);
								}
							});
							return;
						}

						// Keeps only requested IDs, taking the first entry whose b equals the ID.
						// For idList [x, y] and entries for y and z, the map is {y}; x is absent,
						// z is ignored, and a repeated ID just rewrites its key.
						for (String id : idList) {
							for (hd.b_2.a_2 product : productList) {
								if (product == null) {
									continue;
								}
								if (id.equals(product.b)) {
									productsMap.put(id, product);
									break;
								}
							}
						}

						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onQueryProductsFinished(new BillingResult(true), productsMap);
							}
						});
					} else {
						final String errorCode = resItem.b;
						final String errorMessage = resItem.a;
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onQueryProductsFinished(new BillingResult(errorCode, errorMessage), null);
							}
						});
					}
				}
			}, this.getAppID());
			if (requestId == null) {
				listener.onQueryProductsFinished(new BillingResult(false), null);
			}
		} catch (IllegalArgumentException e) {
			listener.onQueryProductsFinished(new BillingResult(false), null);
		}
	}

	/**
	 * Runs in two steps: d is asked, with the app ID and this one ID, for existing entries, then,
	 * if none blocks the purchase, the payment request goes through f. The listener gets the
	 * second step's result, or an error from either step.
	 */
	public void purchaseProduct(final String productId, final boolean payout, final PurchaseProductFinishedListener listener)
	{
		// d takes an array of IDs, so the single productId is wrapped in a one-element array.
		String[] productIds = {productId};
		try {
            String requestId = this.mIabPlugin.d(new b_2.b_3() {
				@Override
				public void onError(String requestId, final String errorCode, final String errorMessage)
				{
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run()
						{
							listener.onPurchaseProductFinished(new BillingResult(errorCode, errorMessage), null);
						}
					});
				}

				@Override
				public void onResponse(hd.b_2 resData)
				{
					if (resData == null) {
						return;
					}

					if (BaseKit.isDebuggable()) {
						Log.d(TAG, resData.toString());
					}

					hd.b_2.b_3 resItem = resData.d;
					if (resItem == null) {
						return;
					}

					// A non-"0000" value from the first request ends the purchase with that error
					// and f is never called.
					if (resItem.b != null && resItem.b.equals("0000")) {
						List<hd.b_2.a_2> purchases = resItem.f;
						if (purchases != null) {
							// Looks for an entry of this same product that is not consumable; if
							// its k.a equals "PH00", the purchase is refused with code "7" and f
							// is never called. Consumable entries never block, so they can be
							// bought again.
							for (hd.b_2.a_2 purchase : purchases) {
								if (purchase == null) {
									continue;
                                }
								if (!purchase.b.equals(productId)) {
									continue;
								}
								if (isConsumablePurchase(purchase)) {
									continue;
								}
								if (purchase.k != null) {
									if (purchase.k.a != null && purchase.k.a.equals("PH00")) {
										BaseKit.performBlockOnMainThread(new Runnable() {
											@Override
											public void run()
											{
												listener.onPurchaseProductFinished(new BillingResult("7", "중복 구매 오류"), null);
											}
										});
										return;
                                    }
								}
							}

							// 결제를 진행한다.
							gd.b_2.a_2 reqBody = new gd.b_2.a_2(getAppID(), productId);
							// The body holds the app ID and productId from its constructor plus
							// the fixed c and d values set here; it is wrapped in gd.b_2 and sent
							// through f.
							reqBody.c = "AA12345";
							reqBody.d = "Test한글";
							gd.b_2 data = new gd.b_2(reqBody);
							try {
	                            String requestId = mIabPlugin.f(new b_2.b_3() {
									@Override
									public void onError(String requestId, final String errorCode, final String errorMessage)
									{
										BaseKit.performBlockOnMainThread(new Runnable() {
											@Override
											public void run()
											{
												listener.onPurchaseProductFinished(new BillingResult(errorCode, errorMessage), null);
											}
										});
									}

									@Override
									public void onResponse(final hd.b_2 resData)
									{
										if (resData == null) {
											BaseKit.performBlockOnMainThread(new Runnable() {
												@Override
												public void run()
												{
													listener.onPurchaseProductFinished(new BillingResult(false), null);
												}
											});
											return;
										}

										if (BaseKit.isDebuggable()) {
											Log.d(TAG, resData.toString());
										}

										hd.b_2.b_3 resItem = resData.d;
										if (resItem == null) {
											BaseKit.performBlockOnMainThread(new Runnable() {
												@Override
												public void run()
												{
													listener.onPurchaseProductFinished(new BillingResult(false), null);
												}
											});
											return;
										}

										// On success the listener receives resData.d, the same
										// item whose b value was just checked.
										if (resItem.b != null && resItem.b.equals("0000")) {
											BaseKit.performBlockOnMainThread(new Runnable() {
												@Override
												public void run()
												{
													listener.onPurchaseProductFinished(new BillingResult(true), resData.d);
												}
											});
										} else {
											final String errorCode = resItem.b;
											final String errorMessage = resItem.a;
											BaseKit.performBlockOnMainThread(new Runnable() {
												@Override
												public void run()
												{
													listener.onPurchaseProductFinished(new BillingResult(errorCode, errorMessage), null);
												}
											});
										}
									}
								}, data);
								// This check and the catch below run inside the first callback, so
								// they report on whatever thread delivered that callback, not
								// through BaseKit.performBlockOnMainThread.
								if (requestId == null) {
									listener.onPurchaseProductFinished(new BillingResult(false), null);
								}
							} catch (IllegalArgumentException e) {
								listener.onPurchaseProductFinished(new BillingResult(false), null);
							}
						}
					} else {
						final String errorCode = resItem.b;
						final String errorMessage = resItem.a;
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onPurchaseProductFinished(new BillingResult(errorCode, errorMessage), null);
							}
						});
					}
				}
			}, this.getAppID(), productIds);
			// Covers only the first request; failures of the payment request are reported from
			// inside the callback.
			if (requestId == null) {
				listener.onPurchaseProductFinished(new BillingResult(false), null);
			}
		} catch (IllegalArgumentException e) {
			listener.onPurchaseProductFinished(new BillingResult(false), null);
		}
	}

	private String buildCommandRequest(String method, List<String> idList)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("method", method);

		// 1. param 생성하기
		HashMap<String, Object> param = new HashMap<String, Object>();
		map.put("param", param);
		// 2. appid 추가하기
		param.put("appid", this.getAppID());
		// 3. product_id 추가하기
		ArrayList<String> productList = new ArrayList<String>();
		if (idList != null) {
			for (String productId : idList) {
				productList.add(productId);
			}
		}
		param.put("product_id", productList);

		String jsonParams = BKJsonWriter.stringWithValue(map);
		if (BaseKit.isDebuggable()) {
			Log.d(TAG, (String.format("jsonParams: %s", new String(jsonParams))));
		}
		return jsonParams;
	}

	private String buildPaymentRequest(String productId)
	{
		String postParams = "appid=" + this.getAppID();
		postParams += "&product_id=" + productId;

		if (BaseKit.isDebuggable()) {
			Log.d(TAG, String.format("postParams: %s", postParams));
		}
		return postParams;
	}

	/**
	 * Requires prior setup. Calls d with only the app ID, unlike purchaseProduct, and maps the
	 * returned entries by product ID.
	 */
	public void restorePurchases(final RestorePurchasesFinishedListener listener)
	{
		try {
            String requestId = this.mIabPlugin.d(new b_2.b_3() {
				@Override
				public void onError(String requestId, final String errorCode, final String errorMessage)
				{
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run()
						{
							listener.onRestorePurchasesFinished(new BillingResult(errorCode, errorMessage), null);
						}
					});
				}

				@Override
				public void onResponse(hd.b_2 resData)
				{
					if (resData == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onRestorePurchasesFinished(new BillingResult(false), null);
							}
						});
						return;
					}

					if (BaseKit.isDebuggable()) {
						Log.d(TAG, resData.toString());
					}

					hd.b_2.b_3 resItem = resData.d;
					if (resItem == null) {
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onRestorePurchasesFinished(new BillingResult(false), null);
							}
						});
						return;
					}

					if (resItem.b != null && resItem.b.equals("0000")) {
						final HashMap<String, hd.b_2.a_2> purchaseMap = new HashMap<String, hd.b_2.a_2>();
						final List<hd.b_2.a_2> purchaseList = resItem.f;

						if (purchaseList == null) {
							BaseKit.performBlockOnMainThread(new Runnable() {
								@Override
								public void run()
								{
									listener.onRestorePurchasesFinished(new BillingResult(false), null);
								}
							});
							return;
						}

						// Null and consumable entries are dropped; if two entries share a b value,
						// the later one replaces the earlier. A list of only consumable entries
						// still succeeds with an empty map.
						for (hd.b_2.a_2 purchase : purchaseList) {
							if (purchase == null) {
								continue;
							}
							String productId = purchase.b;
							if (!isConsumablePurchase(purchase)) {
								purchaseMap.put(productId, purchase);
							}
						}

						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onRestorePurchasesFinished(new BillingResult(true), purchaseMap);
							}
						});
					} else {
						final String errorCode = resItem.b;
						final String errorMessage = resItem.a;
						BaseKit.performBlockOnMainThread(new Runnable() {
							@Override
							public void run()
							{
								listener.onRestorePurchasesFinished(new BillingResult(errorCode, errorMessage), null);
							}
						});
					}
				}
			}, this.getAppID());
			if (requestId == null) {
				listener.onRestorePurchasesFinished(new BillingResult(false), null);
			}
		} catch (IllegalArgumentException e) {
			listener.onRestorePurchasesFinished(new BillingResult(false), null);
		}
	}
	
	/**
	 * True only when e equals "consumable" exactly; a null e or any other value, even in different
	 * case, counts as non-consumable.
	 */
	static boolean isConsumablePurchase(hd.b_2.a_2 purchase)
	{
		return purchase.e != null && purchase.e.equals("consumable") ? true : false;
	}

	// ----------------------------------------------------------------

	private String getPluginMode()
	{
		if (BaseKit.usesSandbox()) {
			return "development";
		} else {
			return "release";
		}
	}

	/**
	 * Read from the main settings on each call, so every request uses the current value, and a
	 * missing value is returned as whatever getStringAtPath gives.
	 */
	final String getAppID()
	{
		return AppSettings.getMainSettings().getStringAtPath("OneStore/AppID");
	}
}
