package net.jalsavo.papyrus.payment;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.i0;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f_2;
import com.google.android.gms.internal.play_billing.b3_2;
import com.google.android.gms.internal.play_billing.c4_2;
import com.google.android.gms.internal.play_billing.u_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIViewController;

import x2.a0_2;
import x2.a_2;
import x2.b0_2;
import x2.c_2;
import x2.d0_2;
import x2.e0_2;
import x2.g_2;
import x2.h_2;
import x2.i_2;
import x2.m_2;
import x2.n_2;
import x2.r_2;
import x2.s_2;
import x2.t;
import x2.v_2;
import x2.w_2;
import x2.x_2;
import x2.y;
import x2.z_2;

/**
 * Wraps the billing client behind app-level listeners and serves as its i_2, so purchase updates
 * arrive in onPurchasesUpdated. startSetupWithHandler must run before any other method, because it
 * creates the client, the query queue and the purchase listener map. Calling it again replaces all
 * three, dropping queued jobs and pending purchase listeners.
 */
public class GoogleBillingClient implements i_2 {
    public static final String TAG = "GoogleBillingClient";
    private static GoogleBillingClient sSharedInstance = null;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    private c_2 mBillingClient;
    private ArrayList<QueryProductsJob> mQueryQueue;
    /**
     * The job whose query is in flight; it stays at the head of mQueryQueue until its callback
     * removes it.
     */
    private QueryProductsJob mQueryJob;
    /**
     * Keyed by product id exactly as productDetails.c spells it; holds at most one listener per
     * id.
     */
    private HashMap<String, PurchaseProductFinishedListener> mPurchaseProductFinishedListeners;

    /**
     * Uses only the first id in purchase.a(); an empty list throws IndexOutOfBoundsException. Ids
     * starting with lowercase "p_" are uppercased whole, so "p_gold" becomes "P_GOLD", the same
     * spelling queryProducts hands back for a caller who asked for "P_GOLD". "P_gold" is left as
     * is, since startsWith is case sensitive.
     */
    private String getIdentifierForPurchase(Purchase purchase) {
        String sku = (String) purchase.a().get(0);

        if (sku.startsWith("p_") == true) {
            sku = sku.toUpperCase();
        }
        return sku;
    }

    /**
     * Builds params for a single product. The offer token comes from the first entry of
     * productDetails.i when that list is non-empty, otherwise from productDetails.a().b. If
     * neither yields a token, a NullPointerException is thrown.
     */
    private b_2.a_2 getProductDetailsParams(d_2 productDetails) {
        List<d_2.d_3> offers = productDetails.i;
        b_2.a_2 params;
        b_2.a_2.a_3 builder;

        if (offers != null && offers.size() > 0) {
            builder = new b_2.a_2.a_3();
            builder.a = productDetails;
            if (productDetails.a() != null) {
                builder.b = productDetails.a().b;
            }

            // Products with subscription offers use the token of the first offer.
            builder.b = ((d_2.d_3) offers.get(0)).a;
            if (builder.a == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            if (builder.b == null) {
                throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
            }
            params = new b_2.a_2(builder);
        } else {
            builder = new b_2.a_2.a_3();
            builder.a = productDetails;
            if (productDetails.a() != null) {
                builder.b = productDetails.a().b;
            }
            if (builder.a == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            if (builder.b == null) {
                throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
            }
            params = new b_2.a_2(builder);
        }
        return params;
    }

    /**
     * Returns one entry per identifier, in input order, all with the same productType. A null
     * identifier or type throws IllegalArgumentException, as does the type "first_party". An empty
     * identifiers list gives an empty list, which the caller rejects.
     */
    private ArrayList<e.b_2> getQueryProductList(ArrayList<String> identifiers, String productType) {
        ArrayList<e.b_2> list = new ArrayList<>(identifiers.size());
        e.b_2 product;
        e.b_2.a_2 builder;

        for (String identifier : identifiers) {
            builder = new e.b_2.a_2();
            builder.a = identifier;
            builder.b = productType;
            if ("first_party".equals(productType)) {
                throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
            }
            if (builder.a == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            if (builder.b == null) {
                throw new IllegalArgumentException("Product type must be provided.");
            }
            product = new e.b_2(builder);
            list.add(product);
        }
        return list;
    }

    /**
     * The token is read from "token", falling back to "purchaseToken". When both keys are absent,
     * optString yields an empty string, which the branch below reports to the listener with f_2.g.
     * The caller's listener always runs on the main thread, including on branches that answer at
     * once.
     */
    public void acknowledgePurchase(final Purchase purchase, final AcknowledgePurchaseFinishedListener listener) {
        String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
        a_2 acknowledgePurchaseParams;

        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        acknowledgePurchaseParams = new a_2();
        acknowledgePurchaseParams.a = purchaseToken;
        c_2 billingClient = mBillingClient;
        x2.b_2 acknowledgePurchaseResponseListener = new x2.b_2() {
            @Override
            public void onAcknowledgePurchaseResponse(final com.android.billingclient.api.c_2 billingResult) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onAcknowledgePurchaseFinished(billingResult, purchase);
                    }
                });
            }
        };
        com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient;
        // Every branch that does not hand the work to client.e logs an event and answers the
        // listener right away.
        if (client.a() == false) {
            client.f.c(j8.b_2.m(2, 3, f_2.j));
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(f_2.j);
        } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
            u_2.e("BillingClient", "Please provide a valid purchase token.");
            client.f.c(j8.b_2.m(26, 3, f_2.g));
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(f_2.g);
        } else if (client.l == false) {
            client.f.c(j8.b_2.m(27, 3, f_2.b));
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(f_2.b);
        } else if (client.e(new x_2(client, acknowledgePurchaseParams, acknowledgePurchaseResponseListener), 30000L,
                new y(client, 0, acknowledgePurchaseResponseListener), client.b()) == null) {
            com.android.billingclient.api.c_2 result = client.c();
            client.f.c(j8.b_2.m(25, 3, result));
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(result);
        }
    }

    /**
     * Uses the same token lookup as acknowledgePurchase, but an empty token is not rejected here;
     * it is passed on through client.e. The caller's listener always runs on the main thread.
     */
    public void consumePurchase(final Purchase purchase, final ConsumePurchaseFinishedListener listener) {
        String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
        x2.e consumeParams;

        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        consumeParams = new x2.e();
        consumeParams.a = purchaseToken;
        c_2 billingClient = mBillingClient;
        x2.f_2 consumeResponseListener = new x2.f_2() {
            @Override
            public void onConsumeResponse(final com.android.billingclient.api.c_2 billingResult, String outToken) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onConsumePurchaseFinished(billingResult, purchase);
                    }
                });
            }
        };
        com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient;
        if (client.a() == false) {
            client.f.c(j8.b_2.m(2, 4, f_2.j));
            consumeResponseListener.onConsumeResponse(f_2.j, consumeParams.a);
        } else if (client.e(new v_2(client, consumeParams, consumeResponseListener), 30000L,
                new w_2(client, consumeResponseListener, consumeParams, 0), client.b()) == null) {
            com.android.billingclient.api.c_2 result = client.c();
            client.f.c(j8.b_2.m(25, 4, result));
            consumeResponseListener.onConsumeResponse(result, consumeParams.a);
        }
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
        // The lock is held while listeners run. The wrappers stored by purchaseProduct only post
        // to the main thread, so the caller's code never runs under this lock.
        synchronized (mPurchaseProductFinishedListeners) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                     for (String purchasedProductIdentifier : (ArrayList<String>) purchase.a()) {
                         String productIdentifier = purchasedProductIdentifier;
                         PurchaseProductFinishedListener listener = mPurchaseProductFinishedListeners.get(productIdentifier);
                         if (listener != null) {
                             listener.onPurchaseProductFinished(billingResult, purchase);
                             mPurchaseProductFinishedListeners.remove(productIdentifier);
                             break;
                         }
                     }
                }
            } else {
                // A null purchase list completes every pending listener with a null purchase and
                // the given billingResult, which leaves the map empty.
                Iterator<PurchaseProductFinishedListener> iterator = mPurchaseProductFinishedListeners.values().iterator();
                while (iterator.hasNext()) {
                    PurchaseProductFinishedListener listener = iterator.next();
                    if (listener != null) {
                        listener.onPurchaseProductFinished(billingResult, null);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Launches the purchase flow for one product. A second purchase of the same id before the
     * first completes replaces the earlier listener, which then never fires. Failures found here
     * are logged and posted through d0_2 on client.c. The registered listener stays in the map
     * until onPurchasesUpdated completes it.
     */
    public void purchaseProduct(final d_2 productDetails,
                                final PurchaseProductFinishedListener listener) {
        // Must be non-null once the flow gets as far as reading its intent or starting
        // ProxyBillingActivity.
        Activity activity = UIViewController.getTopmostViewController();

        b_2.a_2 productDetailsParamsList = getProductDetailsParams(productDetails);
        ArrayList<b_2.a_2> productDetailsParamsArray = NSArray.getArrayWithObjects(new b_2.a_2[]{ productDetailsParamsList });

        // Validate the fields.
        ArrayList<b_2.a_2> productDetailsParamsList2 = new ArrayList(productDetailsParamsArray);
        boolean hasProductDetailsParams = !productDetailsParamsList2.isEmpty();
        if (!hasProductDetailsParams) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }

        b_2.a_2 productDetailsParamsForCheck = productDetailsParamsList2.get(0);
        for (int i = 0; i < productDetailsParamsList2.size(); i++) {
            b_2.a_2 productDetailsParams = productDetailsParamsList2.get(i);
            if (productDetailsParams == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
            // Products after the first must share the first product's type unless they are
            // "play_pass_subs". With the single product built above, the loop only checks that
            // entry for null.
            if (i != 0
                    && !productDetailsParams.a.d.equals(productDetailsParamsForCheck.a.d)
                    && !productDetailsParams.a.d.equals("play_pass_subs")) {
                throw new IllegalArgumentException("All products should have same ProductType.");
            }
        }

        String packageNameForCheck = productDetailsParamsForCheck.a.b.optString("packageName");
        for (b_2.a_2 productDetailsParams : productDetailsParamsList2) {
            // All products must come from the same package name, except for Play Pass
            // subscriptions.
            if (!productDetailsParamsForCheck.a.d.equals("play_pass_subs")
                    && !productDetailsParams.a.d.equals("play_pass_subs")
                    && !packageNameForCheck.equals(productDetailsParams.a.b.optString("packageName"))) {
                throw new IllegalArgumentException("All products must have the same package name.");
            }
        }

        // Construct the BillingFlowParams object.
        b_2 flowParams = new b_2();
        // True when the first product has a non-empty "packageName". That alone makes
        // isExtraParamsPresent true below, so a client with client.k false then fails with f_2.f.
        flowParams.a = hasProductDetailsParams && !productDetailsParamsList2.get(0).a.b.optString("packageName").isEmpty();
        flowParams.b = null;
        flowParams.c = null;
        boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
        boolean hasExternalTransactionId = !TextUtils.isEmpty(null);
        if (hasOldPurchase && hasExternalTransactionId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        b_2.b_3 oldParams = new b_2.b_3();
        oldParams.a = null;
        oldParams.c = 0;
        oldParams.d = 0;
        oldParams.b = null;
        flowParams.d = oldParams;
        flowParams.f = new ArrayList();
        flowParams.g = false;
        flowParams.e = c4_2.p(productDetailsParamsList2);

        // Registered before the flow starts, so a purchase update arriving quickly still finds it.
        synchronized (mPurchaseProductFinishedListeners) {
            mPurchaseProductFinishedListeners.put(productDetails.c, new PurchaseProductFinishedListener() {
                public void onPurchaseProductFinished(final com.android.billingclient.api.c_2 billingResult, final Purchase purchase) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        public void run() {
                            listener.onPurchaseProductFinished(billingResult, purchase);
                        }
                    });
                }
            });
        }

        // Every branch that falls through to the shared tail must assign logger, result and
        // eventForStatsEvent. The launched path and the error-response path return before reaching
        // it.
        n_2 logger;
        b3_2 eventForStatsEvent;
        com.android.billingclient.api.c_2 result;
        com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) mBillingClient;
        if (client.a() == false) {
            logger = client.f;
            result = f_2.j;
            eventForStatsEvent = j8.b_2.m(2, 2, result);
        } else {
            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
            skuDetailsList.addAll(flowParams.f);
            c4_2 productDetailsParamsList3 = flowParams.e;

            Iterator skuDetailsIterator = skuDetailsList.iterator();
            SkuDetails skuDetails2 = (SkuDetails) (skuDetailsIterator.hasNext() ? skuDetailsIterator.next() : null);
            Iterator productDetailsParamsIterator = productDetailsParamsList3.iterator();
            b_2.a_2 productDetailsParams = (b_2.a_2) (productDetailsParamsIterator.hasNext() ? productDetailsParamsIterator.next() : null);
            // Purchases based on SkuDetails are not supported.
            if (skuDetails2 != null) {
                throw new NullPointerException();
            }

            d_2 productDetails2 = productDetailsParams.a;
            String productId = productDetails2.c;
            String productType = productDetails2.d;
            if (productType.equals("subs") && client.i == false) {
                u_2.e("BillingClient", "Current client doesn't support subscriptions.");
                logger = client.f;
                result = f_2.l;
                eventForStatsEvent = j8.b_2.m(9, 2, result);
            } else {
                b_2.b_3 extraParams = flowParams.d;
                // Any non-default field counts as present; with the values set above, only
                // flowParams.a can be true here.
                boolean isExtraParamsPresent = (flowParams.b == null && flowParams.c == null && extraParams.b == null && extraParams.c == 0 && extraParams.d == 0 && flowParams.a == false && flowParams.g == false) ? false : true;
                if (isExtraParamsPresent && client.k == false) {
                    u_2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
                    logger = client.f;
                    result = f_2.f;
                    eventForStatsEvent = j8.b_2.m(18, 2, result);
                } else if (skuDetailsList.size() > 1 && client.o == false) {
                    u_2.e("BillingClient", "Current client doesn't support multi-item purchases.");
                    logger = client.f;
                    result = f_2.m;
                    eventForStatsEvent = j8.b_2.m(19, 2, result);
                } else if (productDetailsParamsList3.isEmpty() || client.p) {
                    // break launch jumps to the shared logging and posting tail with the failure
                    // already assigned; a successful launch returns instead.
                    launch: {
                        Callable supplier;

                        if (client.k) {
                            boolean enablePendingPurchases = client.l;
                            boolean alternativeBillingOnly = client.s;
                            Bundle extraParams2 = new Bundle();
                            extraParams2.putString("playBillingLibraryVersion", client.b);
                            // extraParams.d takes precedence over extraParams.c. Both are zero as
                            // built here, so no "prorationMode" is sent.
                            if (extraParams.d != 0) {
                                extraParams2.putInt("prorationMode", extraParams.d);
                            } else if (extraParams.c != 0) {
                                extraParams2.putInt("prorationMode", extraParams.c);
                            }
                            if (!TextUtils.isEmpty(flowParams.b)) {
                                extraParams2.putString("accountId", flowParams.b);
                            }
                            if (!TextUtils.isEmpty(flowParams.c)) {
                                extraParams2.putString("obfuscatedProfileId", flowParams.c);
                            }
                            if (flowParams.g) {
                                extraParams2.putBoolean("isOfferPersonalizedByDeveloper", true);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams2.putStringArrayList("skusToReplace", new ArrayList(Arrays.asList(new String[]{ null })));
                            }
                            if (!TextUtils.isEmpty(flowParams.d.a)) {
                                extraParams2.putString("oldSkuPurchaseToken", flowParams.d.a);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams2.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(flowParams.d.b)) {
                                extraParams2.putString("originalExternalTransactionId", flowParams.d.b);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams2.putString("paymentsPurchaseParams", null);
                            }
                            if (enablePendingPurchases) {
                                extraParams2.putBoolean("enablePendingPurchases", true);
                            }
                            if (alternativeBillingOnly) {
                                extraParams2.putBoolean("enableAlternativeBilling", true);
                            }
                            if (skuDetailsList.isEmpty() == false) {
                                ArrayList<String> localRewardToken = new ArrayList<>();
                                Iterator it = skuDetailsList.iterator();
                                if (it.hasNext()) {
                                    it.next();
                                    throw new NullPointerException();
                                }
                                if (localRewardToken.isEmpty() == false) {
                                    extraParams2.putStringArrayList("skuDetailsTokens", localRewardToken);
                                }
                                if (skuDetailsList.size() > 1) {
                                    ArrayList<String> additionalSkuIds = new ArrayList<>(skuDetailsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                    if (1 < skuDetailsList.size()) {
                                        throw new NullPointerException();
                                    }
                                    extraParams2.putStringArrayList("additionalSkus", additionalSkuIds);
                                    extraParams2.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            } else {
                                // Products after the first also go into "additionalSkus" and
                                // "additionalSkuTypes", from index 1 onward; with three products,
                                // each list gets two entries. With one product both lists stay
                                // empty and the keys are left out.
                                ArrayList<String> skuIds2 = new ArrayList<>(productDetailsParamsList3.size() - 1);
                                ArrayList<String> skuTypes = new ArrayList<>(productDetailsParamsList3.size() - 1);
                                ArrayList<String> rewardTokens = new ArrayList<>();
                                ArrayList<String> offerIds = new ArrayList<>();
                                ArrayList<String> serializedDocumentIds = new ArrayList<>();
                                for (int i3 = 0; i3 < productDetailsParamsList3.size(); i3++) {
                                    b_2.a_2 productDetailsParams2 = (b_2.a_2) productDetailsParamsList3.get(i3);
                                    d_2 productDetails3 = productDetailsParams2.a;
                                    if (!productDetails3.g.isEmpty()) {
                                        rewardTokens.add(productDetails3.g);
                                    }
                                    // One offer token per product, in list order, so
                                    // "SKU_OFFER_ID_TOKEN_LIST" is always present on this path.
                                    offerIds.add(productDetailsParams2.b);
                                    String serializedDocId = productDetails3.h;
                                    if (!TextUtils.isEmpty(serializedDocId)) {
                                        serializedDocumentIds.add(serializedDocId);
                                    }
                                    if (i3 > 0) {
                                        b_2.a_2 productDetailsParams3 = (b_2.a_2) productDetailsParamsList3.get(i3);
                                        skuIds2.add(productDetailsParams3.a.c);
                                        skuTypes.add(productDetailsParams3.a.d);
                                    }
                                }
                                extraParams2.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIds);
                                if (rewardTokens.isEmpty() == false) {
                                    extraParams2.putStringArrayList("skuDetailsTokens", rewardTokens);
                                }
                                if (serializedDocumentIds.isEmpty() == false) {
                                    extraParams2.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocumentIds);
                                }
                                if (skuIds2.isEmpty() == false) {
                                    extraParams2.putStringArrayList("additionalSkus", skuIds2);
                                    extraParams2.putStringArrayList("additionalSkuTypes", skuTypes);
                                }
                            }
                            // Because the offer token list is always put above, a client with
                            // client.m false always stops here with f_2.n.
                            if (extraParams2.containsKey("SKU_OFFER_ID_TOKEN_LIST") && client.m == false) {
                                logger = client.f;
                                result = f_2.n;
                                eventForStatsEvent = j8.b_2.m(21, 2, result);
                                break launch;
                            }
                            if (skuDetails2 != null) {
                                throw new NullPointerException();
                            }

                            String proxyPackageVersionName;
                            boolean hasPackage;
                            // hasPackage feeds the billingMode choice below.
                            if (!TextUtils.isEmpty(productDetailsParams.a.b.optString("packageName"))) {
                                extraParams2.putString("skuPackageName", productDetailsParams.a.b.optString("packageName"));
                                hasPackage = true;
                            } else {
                                hasPackage = false;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                extraParams2.putString("accountName", null);
                            }
                            Intent intent2 = activity.getIntent();
                            if (intent2 == null) {
                                u_2.e("BillingClient", "Activity's intent is null.");
                            } else if (!TextUtils.isEmpty(intent2.getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackageName = intent2.getStringExtra("PROXY_PACKAGE");
                                extraParams2.putString("proxyPackage", proxyPackageName);
                                try {
                                    proxyPackageVersionName = client.e.getPackageManager().getPackageInfo(proxyPackageName, 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    proxyPackageVersionName = "package not found";
                                }
                                extraParams2.putString("proxyPackageVersion", proxyPackageVersionName);
                            }
                            int billingMode;
                            // The first condition that holds picks the value handed to z_2. The
                            // order matters because several flags can be true at once.
                            if (client.p && !productDetailsParamsList3.isEmpty()) {
                                billingMode = 17;
                            } else if (client.n && hasPackage) {
                                billingMode = 15;
                            } else if (client.l) {
                                billingMode = 9;
                            } else {
                                billingMode = 6;
                            }
                            supplier = new z_2(client, billingMode, productId, productType, flowParams, extraParams2);
                        } else {
                            supplier = new a0_2(client, productId, productType);
                        }
                        // Runs the supplier on client.c with a 5000 ms limit, and the get below
                        // waits the same 5000 ms. A timeout or cancellation ends with f_2.k; any
                        // other exception ends with f_2.j.
                        Future future = client.e(supplier, 5000L, null, client.c);
                        try {
                            Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int responseCode = u_2.a(buyIntentBundle, "BillingClient");
                            String debugMessage = u_2.c(buyIntentBundle, "BillingClient");
                            // A nonzero response code is logged, posted straight to client.c, and
                            // returns, which skips the shared tail.
                            if (responseCode != 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("Unable to buy item, Error response code: ");
                                stringBuilder.append(responseCode);
                                u_2.e("BillingClient", stringBuilder.toString());
                                com.android.billingclient.api.c_2 errorResult = new com.android.billingclient.api.c_2();
                                errorResult.a = responseCode;
                                errorResult.b = debugMessage;
                                client.f.c(j8.b_2.m(3, 2, errorResult));
                                // Thread.interrupted() clears the thread's interrupt flag as it
                                // reads it; an interrupted thread posts nothing.
                                if (Thread.interrupted()) {
                                    return;
                                }
                                client.c.post(new d0_2(client, 0, errorResult));
                                return;
                            }
                            // On success the buy intent from the bundle goes to
                            // ProxyBillingActivity, started from the caller's activity. Nothing is
                            // posted to client.c on this path.
                            Intent intent3 = new Intent(activity, ProxyBillingActivity.class);
                            intent3.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                            activity.startActivity(intent3);
                        } catch (CancellationException | TimeoutException e2) {
                            u_2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", e2);
                            logger = client.f;
                            result = f_2.k;
                            eventForStatsEvent = j8.b_2.m(4, 2, result);
                            break launch;
                        } catch (Exception e3) {
                            u_2.f("BillingClient", "Exception while launching billing flow. Try to reconnect", e3);
                            logger = client.f;
                            result = f_2.j;
                            eventForStatsEvent = j8.b_2.m(5, 2, result);
                            break launch;
                        }
                        return;
                    }
                } else {
                    u_2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                    logger = client.f;
                    result = f_2.o;
                    eventForStatsEvent = j8.b_2.m(20, 2, result);
                }
            }
        }

        // Shared tail for every failure that reached it: log the event once, then post the result
        // to client.c unless the thread was interrupted.
        logger.c(eventForStatsEvent);
        if (Thread.interrupted()) {
            return;
        }
        d0_2 resultRunnable = new d0_2(client, 0, result);
        client.c.post(resultRunnable);
    }

    /**
     * Sends two queries, one for "inapp" and one for "subs", each naming every identifier, and
     * calls listener once after both have answered. If both succeed, the listener gets the last
     * callback's result and all details. Otherwise it gets the first error to arrive, together
     * with whatever the successful query returned. For example, if "inapp" returns one product and
     * "subs" fails, the listener gets the "subs" error and a list of one. The listener runs on
     * whichever thread delivered the last answer. An empty identifiers list throws
     * IllegalArgumentException.
     */
    public void queryProductDetailsAsync(ArrayList<String> identifiers,
                                         final g_2 listener) {
        final ArrayList productDetailsList = new ArrayList();
        final ArrayList errorResults = new ArrayList();
        final ArrayList productTypes = new ArrayList() {{
            add("inapp");
            add("subs");
        }};
        
        // Iterates a copy because the callbacks remove entries from productTypes, and they can run
        // synchronously inside this loop on the immediate-failure branches below. Iterating
        // productTypes itself would then throw ConcurrentModificationException.
        for (final String productType : new ArrayList<String>(productTypes)) {
            e.a_2 builder = new e.a_2();
            e request;

            // Product list for this product type.
            ArrayList<e.b_2> productList = getQueryProductList(identifiers, productType);
            if (productList == null || (productList != null && productList.isEmpty())) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }

            // All products should be of the same product type.
            HashSet<String> productTypes2 = new HashSet<>();
            for (e.b_2 product : productList) {
                if ("play_pass_subs".equals(product.b) == false) {
                    productTypes2.add(product.b);
                }
            }
            if (productTypes2.size() > 1) {
                throw new IllegalArgumentException("All products should be of the same product"
                        + " type.");
            }

            // Construct the request object.
            builder.a = c4_2.p(productList);
            request = new e(builder);

            c_2 billingClient = mBillingClient;
            g_2 productDetailsResponseListener = new g_2() {
                @Override
                public void onProductDetailsResponse(com.android.billingclient.api.c_2 billingResult, List<d_2> productDetailsResults) {
                    // productTypes serves both as the lock and as the count of outstanding
                    // queries; the listener fires when it becomes empty.
                    synchronized (productTypes) {
                        if (billingResult.a == 0) {
                            productDetailsList.addAll(productDetailsResults);
                        } else {
                            errorResults.add(billingResult);
                        }
                        productTypes.remove(productType);
                        if (productTypes.size() == 0) {
                            // Send callback result.
                            if (errorResults.size() == 0) {
                                listener.onProductDetailsResponse(billingResult, productDetailsList);
                            } else {
                                com.android.billingclient.api.c_2 firstErrorResult = (com.android.billingclient.api.c_2) errorResults.get(0);
                                listener.onProductDetailsResponse(firstErrorResult, productDetailsList);
                            }
                        }
                    }
                }
            };

            com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient;
            ArrayList<d_2> productDetailsResultList = new ArrayList<>();

            // Every immediate branch still answers the response listener, with an empty list, so
            // this product type is counted down like a real reply.
            if (client.a() == false) {
                client.f.c(j8.b_2.m(2, 7, f_2.j));
                productDetailsResponseListener.onProductDetailsResponse(f_2.j, productDetailsResultList);

            } else if (client.p == false) {
                u_2.e("BillingClient", "Querying product details is not supported.");
                client.f.c(j8.b_2.m(20, 7, f_2.o));
                productDetailsResponseListener.onProductDetailsResponse(f_2.o, productDetailsResultList);

            } else if (client.e(new t(client, request, productDetailsResponseListener), 30000L,
                    new x2.u_2(client, 0, productDetailsResponseListener), client.b()) == null) {
                com.android.billingclient.api.c_2 result = client.c();
                client.f.c(j8.b_2.m(25, 7, result));
                productDetailsResponseListener.onProductDetailsResponse(result, productDetailsResultList);
            }
        }
    }

    /**
     * Same fan-out and merge as queryProductDetailsAsync, over "inapp" and "subs" purchases.
     * listener is called once after both answer, with the first error to arrive or else the last
     * result, plus every purchase gathered.
     */
    public void queryPurchasesAsync(final h_2 listener) {
        final ArrayList purchaseList = new ArrayList();
        final ArrayList errorResults = new ArrayList();
        final ArrayList productTypes = new ArrayList() {{
            add("inapp");
            add("subs");
        }};

        // Iterates a copy for the same reason as queryProductDetailsAsync: the callbacks remove
        // from productTypes, possibly inside this loop.
        for (final String productType : new ArrayList<String>(productTypes)) {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }

            // Process the result.
            c_2 billingClient = mBillingClient;
            h_2 purchaseResponseListener = new h_2() {
                @Override
                public void onQueryPurchasesResponse(com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
                    synchronized (productTypes) {
                        if (billingResult.a == 0) {
                            purchaseList.addAll(purchases);
                        } else {
                            errorResults.add(billingResult);
                        }
                        productTypes.remove(productType);
                        if (productTypes.size() == 0) {
                            // Send callback result.
                            if (errorResults.size() == 0) {
                                listener.onQueryPurchasesResponse(billingResult, purchaseList);
                            } else {
                                com.android.billingclient.api.c_2 firstErrorResult = (com.android.billingclient.api.c_2) errorResults.get(0);
                                listener.onQueryPurchasesResponse(firstErrorResult, purchaseList);
                            }
                        }
                    }
                }
            };

            com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient;
            if (client.a() == false) {
                client.f.c(j8.b_2.m(2, 9, f_2.j));
                // Immediate failures still answer with
                // com.google.android.gms.internal.play_billing.b_2.r, so the type is counted down.
                purchaseResponseListener.onQueryPurchasesResponse(f_2.j, com.google.android.gms.internal.play_billing.b_2.r);
            } else {
                if (TextUtils.isEmpty(productType)) {
                    u_2.e("BillingClient", "Please provide a valid product type.");
                    client.f.c(j8.b_2.m(50, 9, f_2.e));
                    purchaseResponseListener.onQueryPurchasesResponse(f_2.e, com.google.android.gms.internal.play_billing.b_2.r);
                } else if (client.e(new e0_2(client, productType, purchaseResponseListener), 30000L,
                        new b0_2(client, 0, purchaseResponseListener), client.b()) == null) {
                    com.android.billingclient.api.c_2 result = client.c();
                    client.f.c(j8.b_2.m(25, 9, result));
                    purchaseResponseListener.onQueryPurchasesResponse(result, com.google.android.gms.internal.play_billing.b_2.r);
                }
            }
        }
    }

    public interface StartSetupFinishedListener {
        void onStartSetupFinished(com.android.billingclient.api.c_2 billingResult);
    }

    /**
     * Creates a new client on each call, then connects it. listener runs on the main thread. On
     * the immediate branches it is called at once; after a successful bind it is not called from
     * this method.
     */
    public void startSetupWithHandler(StartSetupFinishedListener listener) {
        Application application = BaseKit.getApplication();
        if (application == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        mBillingClient = new com.android.billingclient.api.a_2(application, this);
        mQueryQueue = new ArrayList<>();
        mPurchaseProductFinishedListeners = new HashMap<>();

        c_2 billingClient = mBillingClient;
        // A lost connection is only logged; nothing in this class reconnects.
        x2.d_2 billingClientStateListener = new x2.d_2() {
            @Override
            public void onBillingServiceDisconnected() {
                // The connection has been lost.
                Log.w(GoogleBillingClient.TAG, "The connection has been lost");
            }

            @Override
            public void onBillingSetupFinished(final com.android.billingclient.api.c_2 result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        };

        com.android.billingclient.api.a_2 client = (com.android.billingclient.api.a_2) billingClient;
        if (client.a()) {
            u_2.d("BillingClient", "Service connection is valid. No need to re-initialize.");
            client.f.d(j8.b_2.p(6));
            billingClientStateListener.onBillingSetupFinished(f_2.i);
        } else if (client.a == 1) {
            u_2.e("BillingClient", "Client is already in the process of connecting to billing service.");
            client.f.c(j8.b_2.m(37, 6, f_2.d));
            billingClientStateListener.onBillingSetupFinished(f_2.d);
        } else if (client.a == 3) {
            u_2.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            client.f.c(j8.b_2.m(38, 6, f_2.j));
            billingClientStateListener.onBillingSetupFinished(f_2.j);
        } else {
            // client.a is set to 1 before binding and reset to 0 below when no bind happens, so a
            // later call can try again. The branches above leave it unchanged when it is 1 or 3.
            client.a = 1;
            s_2 receiverManager = client.d;
            IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            intentFilter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
            r_2 receiver = (r_2) receiverManager.p;
            Context context = (Context) receiverManager.o;
            // receiver.c keeps the same receiver from being registered twice across repeated setup
            // attempts.
            if (receiver.c == false) {
                if (Build.VERSION.SDK_INT >= 33) {
                    i0.b(context, (r_2) receiver.d.p, intentFilter);
                } else {
                    context.registerReceiver((r_2) receiver.d.p, intentFilter);
                }
                receiver.c = true;
            }
            u_2.d("BillingClient", "Starting in-app billing setup.");
            client.h = new m_2(client, billingClientStateListener);
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Only the first resolved service is used, and it must belong to "com.android.vending"
            // and have a class name, otherwise the code is 40. No match at all gives 41, a refused
            // bind gives 39, and a match without serviceInfo leaves 1. All of these report f_2.c.
            List<ResolveInfo> queryIntentServices = client.e.getPackageManager().queryIntentServices(intent, 0);
            int resultCode = 1;
            if (queryIntentServices != null && queryIntentServices.isEmpty() == false) {
                ResolveInfo resolveInfo = (ResolveInfo) queryIntentServices.get(0);
                if (resolveInfo.serviceInfo != null) {
                    String packageName = resolveInfo.serviceInfo.packageName;
                    String className = resolveInfo.serviceInfo.name;
                    if ("com.android.vending".equals(packageName) == false || className == null) {
                        u_2.e("BillingClient", "The device doesn't have valid Play Store.");
                        resultCode = 40;
                    } else {
                        ComponentName component = new ComponentName(packageName, className);
                        Intent intent2 = new Intent(intent);
                        intent2.setComponent(component);
                        intent2.putExtra("playBillingLibraryVersion", client.b);
                        // On a successful bind the method returns without calling listener; the
                        // setup result comes later through client.h.
                        if (client.e.bindService(intent2, client.h, 1)) {
                            u_2.d("BillingClient", "Service was bonded successfully.");
                            return;
                        }
                        u_2.e("BillingClient", "Connection to Billing service is blocked.");
                        resultCode = 39;
                    }
                }
            } else {
                resultCode = 41;
            }
            client.a = 0;
            u_2.d("BillingClient", "Billing service unavailable on device.");
            client.f.c(j8.b_2.m(resultCode, 6, f_2.c));
            billingClientStateListener.onBillingSetupFinished(f_2.c);
        }
    }

    private GoogleBillingClient() {}

    public static GoogleBillingClient getSharedInstance()
	{
		// dispatchOnce runs the block at most once, so every caller gets the same instance; the
		// private constructor leaves this as the only way in.
		sSharedInstanceOnce.dispatchOnce(new RunBlock() {
			public void run(Object arg) {
				sSharedInstance = new GoogleBillingClient();
			}
		});
		return sSharedInstance;
	}

    /**
     * identifiers is kept by reference, so changing the list after scheduling changes what gets
     * queried.
     */
    public class QueryProductsJob {
        public ArrayList<String> identifiers;
        public QueryProductsFinishedListener listener;

        private QueryProductsJob() {}
    };

    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(com.android.billingclient.api.c_2 billingResult, HashMap<String,d_2> productDetails);
    }

    /**
     * Queries lowercased identifiers and maps the results back to the caller's spelling: asking
     * for "P_GOLD" sends "p_gold", and the result is keyed "P_GOLD". Identifiers equal apart from
     * case collapse into one query, keyed by the spelling that came last. A result whose id is not
     * in identifierMap is stored under a null key. The listener runs on the main thread.
     */
    public void queryProducts(ArrayList<String> identifiers, final QueryProductsFinishedListener listener)
	{
        final HashMap<String,String> identifierMap = new HashMap<String,String>();
        for (String identifier : identifiers) {
            String lowerCaseIdentifier = identifier.toLowerCase();
            identifierMap.put(lowerCaseIdentifier, identifier);
        }

        ArrayList<String> extendedIdentifiers = new ArrayList<String>(identifierMap.keySet());
        queryProductDetailsAsync(extendedIdentifiers, new g_2() {
            @Override
            public void onProductDetailsResponse(final com.android.billingclient.api.c_2 billingResult, List<d_2> productDetailsResults) {
                final HashMap<String,d_2> productDetailsMap = new HashMap<>();

                if (billingResult.a == /*OK*/0) {
                    for (d_2 it : productDetailsResults) {
                        String lowerCaseIdentifier = it.c;
                        String identifier = identifierMap.get(lowerCaseIdentifier);
                        productDetailsMap.put(identifier, it);
                    }
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onQueryProductsFinished(billingResult, productDetailsMap);
                    }
                });

                // start next scheduled query job if exists.
                synchronized (mQueryQueue) {
                    // The finished job is removed before the next one starts, so the head of
                    // mQueryQueue is always the job in flight.
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }
                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob nextQueryJob = mQueryQueue.get(0);
                        queryProducts(nextQueryJob.identifiers, nextQueryJob.listener);

                        mQueryJob = nextQueryJob;
                    }
                }
            }
        });
    }

    /**
     * Queues a query so that only one queued query runs at a time; it starts at once when nothing
     * is in flight. startSetupWithHandler must have run first, because mQueryQueue is null before
     * that.
     */
    public void scheduleToQueryProducts(ArrayList<String> identifiers, QueryProductsFinishedListener listener)
	{
        QueryProductsJob queryJob = new QueryProductsJob();
        queryJob.identifiers = identifiers;
        queryJob.listener = listener;

        synchronized (mQueryQueue) {
            mQueryQueue.add(queryJob);

            if (mQueryJob == null) {
        		queryProducts(queryJob.identifiers, queryJob.listener);
                mQueryJob = queryJob;
            }
        }
    }

    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(com.android.billingclient.api.c_2 billingResult, HashMap<String,Purchase> purchases);
    }

    /**
     * Returns only acknowledged purchases. A purchase without an "acknowledged" field counts as
     * acknowledged, because optBoolean defaults to true here. restoreTransactions returns exactly
     * the complement.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener)
	{
        queryPurchasesAsync(new h_2() {
            @Override
            public void onQueryPurchasesResponse(final com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
                final HashMap<String,Purchase> purchaseMap = new HashMap<String,Purchase>();

                if (billingResult.a == /*OK*/0) {
                    for (Purchase it : purchases) {
                        String identifier = getIdentifierForPurchase(it);
                        if (it.c.optBoolean("acknowledged", true) == true) {
                            purchaseMap.put(identifier, it);
                        }
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestorePurchasesFinished(billingResult, purchaseMap);
                    }
                });
            }
        });
    }

    public interface RestoreTransactionsFinishedListener {
        void onRestoreTransactionsFinished(com.android.billingclient.api.c_2 billingResult, HashMap<String,Purchase> transactions);
    }

    /**
     * Returns the purchases whose "acknowledged" field is false; a missing field counts as
     * acknowledged and is left out. Purchases mapping to the same identifier overwrite each other.
     */
    public void restoreTransactions(final RestoreTransactionsFinishedListener listener)
	{
        queryPurchasesAsync(new h_2() {
            @Override
            public void onQueryPurchasesResponse(final com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
                final HashMap<String,Purchase> transactions = new HashMap<String,Purchase>();

                if (billingResult.a == /*OK*/0) {
                    for (Purchase it : purchases) {
                        String identifier = getIdentifierForPurchase(it);
                        if (it.c.optBoolean("acknowledged", true) == false) {
                            transactions.put(identifier, it);
                        }
                    }
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestoreTransactionsFinished(billingResult, transactions);
                    }
                });
            }
        });
    }

    public interface PurchaseProductFinishedListener {
         void onPurchaseProductFinished(com.android.billingclient.api.c_2 billingResult, Purchase purchase);
    }

    public interface AcknowledgePurchaseFinishedListener {
         void onAcknowledgePurchaseFinished(com.android.billingclient.api.c_2 billingResult, Purchase purchase);
    }

    public interface ConsumePurchaseFinishedListener {
        void onConsumePurchaseFinished(com.android.billingclient.api.c_2 billingResult, Purchase purchase);
    }
}
