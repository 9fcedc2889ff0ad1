/*
 * Connects the store layer to a remote payment service. Each public call builds a request object,
 * gives it the session, settings and app identifier taken from the delegate, and queues it with
 * sendRequest. A queued operation opens an NSURLConnection, records the connection-to-request pair
 * in mRequests and runs its thread's run loop until a connection callback settles the request and
 * stops that loop. Successful responses are parsed in didFinishToRequest and failures handled in
 * didFailToRequestWithError; both choose a branch by the request's class and report through the
 * matching Delegate method. Two purchase paths skip the connection: one calls the shared billing
 * client, the other waits for a confirmation prompt whose choices are kept in two fields until
 * didClickButtonAtIndex uses them.
 */
package net.jalsavo.papyrus.payment;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Acts as the NSURLConnection delegate for every connection it opens, so all network callbacks
 * come back to this one instance. The finish, fail and data callbacks find their request through
 * mRequests and do nothing for a connection that has no entry there.
 */
public class JalsavoPaymentAgent extends PaymentAgent implements NSURLConnection.Delegate {

    /**
     * Maps each open NSURLConnection (the key, typed Object) to the request it serves. An entry is
     * added before its connection starts and removed once a response, finish or failure callback
     * has reported the outcome, so a missing entry means the request is already settled. Queue
     * threads add and remove entries concurrently, so every access goes through
     * synchronized(mRequests).
     */
    private HashMap<Object, JalsavoPaymentRequest> mRequests;
    /**
     * Runs the operations built by sendRequest. Each operation keeps its thread inside
     * NSRunLoop.run until its request is settled.
     */
    private NSOperationQueue mOperationQueue;
    /**
     * Used only by purchaseProduct, for paid products whose payment type for the chosen points is
     * "normal".
     */
    private JalsavoBillingClient mBillingClient;

    /**
     * Pending purchase that is waiting for the user to answer the confirmation prompt (tag 9001).
     * It is set in purchaseProduct and read and cleared in didClickButtonAtIndex. Only one pending
     * purchase is held: a second prompted purchase made before the answer replaces it.
     */
    private JalsavoProduct mProductToPurchase;
    /**
     * Points chosen for the pending purchase in mProductToPurchase. It is set and cleared together
     * with that field and may be null when no points were given.
     */
    private StorePoints mPointsForPurchase;

    public JalsavoPaymentAgent(String identifier, String storeName) {
        super(identifier, storeName);

        mRequests = new HashMap<Object, JalsavoPaymentRequest>();

        mOperationQueue = new NSOperationQueue();
        // Each operation stays in its run loop until its request ends, so this cap of four allows
        // at most four requests in flight at once. Requests queued after that wait until an
        // earlier one stops its loop.
        mOperationQueue.setMaxConcurrentOperationCount(4);

        mBillingClient = JalsavoBillingClient.getSharedInstance();
    }

    /**
     * Reports a failed request to the delegate with a status code. The code is either the HTTP
     * status from connectionDidReceiveResponse, the fixed -1001 from connectionDidFailWithError,
     * 501 when buildData fails, or the status_code parsed from the billing client response. The
     * first instanceof branch that matches wins. A request whose class matches no branch is
     * dropped and reported to no one. Every branch checks getDelegate() for null before each call,
     * so with no delegate a failure is ignored.
     */
    private void didFailToRequestWithError(final JalsavoPaymentRequest request, int statusCode) {
        if (request instanceof JalsavoPaymentProductRequest) {
            final JalsavoPaymentProductRequest productRequest = (JalsavoPaymentProductRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveProductsForIdentifiersWithError(this, productRequest.getIdentifiers(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            final JalsavoPaymentPurchaseByPointsRequest purchaseRequest = (JalsavoPaymentPurchaseByPointsRequest)request;

            Runnable runnable = null;

            // Status 401 shows a localized login message first. The delegate's failure callback
            // runs only from the alert's handler, after the user dismisses the alert, so the
            // caller hears about the failure later than in the direct branch.
            if (statusCode == 401) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");

                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                };
            } else if (statusCode == 493 && purchaseRequest.getPoints() != null && purchaseRequest.getPoints().promptsPurchase()) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Fills the single %s of the localized message with the product's name for
                        // the chosen points, looked up by the points identifier. It reads the
                        // product and points from the request and not from any response data.
                        String message = String.format(BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), purchaseRequest.getProduct().getPointsNameForPoints(purchaseRequest.getPoints().getIdentifier()));

                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(JalsavoPaymentAgent.this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                };
            } else {
                // Every other status is reported at once on the current thread. The return is
                // needed because runnable is still null on this path and must not reach
                // performBlockOnMainThread.
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), statusCode);
                }

                return;
            }

            // Only the two alert cases get here. The runnable is posted to the main thread because
            // it shows an alert. The delegate is called later from the alert's handler, not from
            // this method.
            BaseKit.performBlockOnMainThread(runnable);
        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            // Follows the same three-way choice as the single-product purchase, but reports the
            // list of product identifiers through the list-purchase failure callback.
            final JalsavoPaymentPurchasesRequest purchasesRequest = (JalsavoPaymentPurchasesRequest)request;

            Runnable runnable = null;

            if (statusCode == 401) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "로그인 후 이용할 수 있습니다.");

                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                };
            } else if (statusCode == 493 && purchasesRequest.getPoints() != null && purchasesRequest.getPoints().promptsPurchase()) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The points name is taken from the first product in the list. This path
                        // therefore needs at least one product, and that product must be a
                        // JalsavoProduct.
                        String message = String.format(BKResources.getLocalizedString(R.string.msg_store_026, "%s 부족으로 구매에 실패했습니다."), ((JalsavoProduct)purchasesRequest.getProducts().get(0)).getPointsNameForPoints(purchasesRequest.getPoints().getIdentifier()));

                        alertMessageWithHandler(message, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                if (getDelegate() != null) {
                                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(JalsavoPaymentAgent.this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                                }
                            }
                        });
                    }
                };
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), statusCode);
                }

                return;
            }

            BaseKit.performBlockOnMainThread(runnable);
        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // A failed restore carries no identifiers, only the status code.
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRestorePurchasesWithError(this, statusCode);
            }
        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // The failure callback returns the purchase info and identifier the caller passed to
            // exchangePurchaseInfo, so the caller can match it to its own call.
            JalsavoPaymentPurchaseInfoExchangeRequest exchangeRequest = (JalsavoPaymentPurchaseInfoExchangeRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangePurchaseInfoWithError(this, exchangeRequest.getPurchaseInfo(), exchangeRequest.getIdentifier(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            JalsavoPaymentTokenExchangeRequest tokenRequest = (JalsavoPaymentTokenExchangeRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeTokenWithError(this, tokenRequest.getToken(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            JalsavoPaymentConsumeRequest consumeRequest = (JalsavoPaymentConsumeRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToConsumePointsWithError(this, consumeRequest.getPoints(), consumeRequest.getAmount(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            JalsavoPaymentCouponRegisterRequest registerRequest = (JalsavoPaymentCouponRegisterRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToRegisterCouponWithError(this, registerRequest.getCoupon(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            JalsavoPaymentCouponExchangeRequest exchangeRequest = (JalsavoPaymentCouponExchangeRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToExchangeCouponWithError(this, exchangeRequest.getCoupon(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentRewardRequest) {
            JalsavoPaymentRewardRequest rewardRequest = (JalsavoPaymentRewardRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveRewardForAdWithError(this, rewardRequest.getAd(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            JalsavoPaymentPurchaseHistoryRequest historyRequest = (JalsavoPaymentPurchaseHistoryRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquirePurchasesWithError(this, historyRequest.getFilter(), historyRequest.getRange(), statusCode);
            }
        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            JalsavoPaymentCouponsRequest couponsRequest = (JalsavoPaymentCouponsRequest)request;

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireCouponsWithError(this, statusCode);
            }
        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            JalsavoPaymentMembershipsRequest membershipsRequest = (JalsavoPaymentMembershipsRequest)request;

            // A non-null identifier means the request came from inquireMembershipForIdentifier and
            // gets the single-membership failure callback. A null identifier means it came from
            // inquireMemberships and gets the list failure callback.
            if (membershipsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipForIdentifierWithError(this, membershipsRequest.getIdentifier(), statusCode);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquireMembershipsWithError(this, statusCode);
                }
            }
        } else if (request instanceof JalsavoPaymentPointsRequest) {
            JalsavoPaymentPointsRequest pointsRequest = (JalsavoPaymentPointsRequest)request;

            // Chooses between the two failure callbacks the same way as for memberships: a request
            // built by inquirePointsForIdentifier carries an identifier, and one built by
            // inquirePoints does not.
            if (pointsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsForIdentifierWithError(this, pointsRequest.getIdentifier(), statusCode);
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidFailToInquirePointsWithError(this, statusCode);
                }
            }
        } else if (request instanceof JalsavoPaymentAdultRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToInquireAdultWithError(this, statusCode);
            }
        } else if (request instanceof JalsavoPaymentDateRequest) {
            if (getDelegate() != null) {
                getDelegate().paymentAgentDidFailToReceiveCurrentDateWithError(this, statusCode);
            }
        }
    }

    /**
     * Turns the parsed response of a request that succeeded into store objects and passes them to
     * the delegate. For connection requests, buildData has already filled the data. For the
     * billing-client purchase, setDataDict supplied it. Nothing here posts to the main thread:
     * each delegate callback runs on the thread that called this method, usually a queue thread
     * running a run loop. As in the failure handler, a request type with no branch produces no
     * callback.
     */
    private void didFinishToRequest(JalsavoPaymentRequest request) {
        if (request instanceof JalsavoPaymentProductRequest) {
            JalsavoPaymentDataRequest productRequest = (JalsavoPaymentProductRequest)request;

            HashMap<String, PaymentProduct> products = new HashMap<String, PaymentProduct>();
            ArrayList<String> invalidIdentifiers = new ArrayList<String>();

            // Each entry in "products" is either listed as invalid or turned into a JalsavoProduct
            // built from its own dictionary. For example, the entries {product_id:"a"} and
            // {product_id:"b", invalid:true} give products {a} and invalidIdentifiers [b].
            for (HashMap<String, Object> productDict : NSDictionary.<HashMap<String, Object>>getSafeArrayForKey(productRequest.getDataDict(), "products")) {
                String productId = NSDictionary.getStringForKey(productDict, "product_id");
                boolean invalid = NSDictionary.getBoolForKey(productDict, "invalid");

                // An entry flagged invalid adds only its identifier to the list and builds no
                // product object.
                if (invalid) {
                    invalidIdentifiers.add(productId);
                    continue;
                }

                JalsavoProduct product = new JalsavoProduct(productId, productDict);

                // Products are keyed by product_id. If the response repeats an identifier, the
                // later entry replaces the earlier one, so the map holds one product per
                // identifier.
                products.put(productId, product);
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveProducts(this, products, invalidIdentifiers);
            }
        } else if (request instanceof JalsavoPaymentPurchaseByPointsRequest) {
            // The response may hold up to three lists: "products", "memberships" and "points".
            // Each missing list is skipped. The invoice list keeps that order: all product
            // invoices, then membership invoices, then points invoices, each in response order.
            JalsavoPaymentPurchaseByPointsRequest purchaseRequest = (JalsavoPaymentPurchaseByPointsRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(purchaseRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    // The receipt, type and dates come from the nested purchase_info. The two
                    // other constructor arguments are fixed strings, the same for every
                    // PurchaseInfo built in this class.
                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(purchaseRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    // A membership invoice is keyed by membership_id. Its subscription info also
                    // records the product_id it was bought through and the membership number from
                    // subscription_info.
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(purchaseRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    // amount becomes the invoice's added value and total_amount becomes the
                    // balance. Both must be present in points_info, because longValue is called on
                    // them with no null check. The used amount is always reset to 0.
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                // The product identifier and points in the callback come from the request that
                // started the purchase, not from the response. This holds for both the connection
                // path and the billing-client path.
                getDelegate().paymentAgentDidPurchaseProductForIdentifier(this, purchaseRequest.getProduct().getIdentifier(), purchaseRequest.getPoints(), invoices);
            }
        } else if (request instanceof JalsavoPaymentPurchasesRequest) {
            // Parses the same three lists the same way as the single purchase. The difference is
            // that the callback receives the identifiers of every product in the request.
            JalsavoPaymentPurchasesRequest purchasesRequest = (JalsavoPaymentPurchasesRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(purchasesRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(purchasesRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(purchasesRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidPurchaseProductListForIdentifiers(this, purchasesRequest.getProductIdentifiers(), purchasesRequest.getPoints(), invoices);
            }
        } else if (request instanceof JalsavoPaymentRestoreRequest) {
            // A restore response is read only for its "products" list. Memberships and points are
            // not restored through this callback, and the invoice list holds only ProductInvoice
            // objects.
            JalsavoPaymentDataRequest restoreRequest = (JalsavoPaymentRestoreRequest)request;

            ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();

            for (HashMap<String, Object> productDict : NSDictionary.<HashMap<String, Object>>getSafeArrayForKey(restoreRequest.getDataDict(), "products")) {
                String productId = NSDictionary.getStringForKey(productDict, "product_id");
                HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                purchaseInfo.setPurchaseDate(purchasedDate);
                purchaseInfo.setExpiredDate(expiredDate);

                ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                invoices.add(productInvoice);
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRestorePurchases(this, invoices);
            }
        } else if (request instanceof JalsavoPaymentPurchaseInfoExchangeRequest) {
            // Parses the three lists like a purchase response. The callback passes back the
            // PurchaseInfo and identifier the caller gave to exchangePurchaseInfo, so the caller
            // can pair the resulting invoices with its own input.
            JalsavoPaymentPurchaseInfoExchangeRequest exchangeRequest = (JalsavoPaymentPurchaseInfoExchangeRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangePurchaseInfo(this, exchangeRequest.getPurchaseInfo(), exchangeRequest.getIdentifier(), invoices);
            }
        } else if (request instanceof JalsavoPaymentTokenExchangeRequest) {
            // The same three-list parse, reported with the StoreToken the caller passed to
            // exchangeToken.
            JalsavoPaymentTokenExchangeRequest tokenRequest = (JalsavoPaymentTokenExchangeRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(tokenRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(tokenRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(tokenRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeToken(this, tokenRequest.getToken(), invoices);
            }
        } else if (request instanceof JalsavoPaymentConsumeRequest) {
            // A consume response must hold a non-empty "points" list, because only its first entry
            // is read and there is no null or empty check. A single invoice is built from that
            // entry.
            JalsavoPaymentConsumeRequest consumeRequest = (JalsavoPaymentConsumeRequest)request;

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(consumeRequest.getDataDict(), "points");

            HashMap<String, Object> pointsDict = pointsArray.get(0);

            String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
            String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
            HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
            Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
            Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
            Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

            PointsInfo pointsInfo = new PointsInfo(identifier);
            pointsInfo.setTotalAmount(totalValue.longValue());
            pointsInfo.setAmountUsed(0);
            pointsInfo.setProduct(productId);
            pointsInfo.setRefillDate(refilledDate);

            // The signed amount is turned into its absolute value. For example, an amount of -30
            // in the response gives an invoice amount of 30, and an amount of 30 stays 30.
            PointsInvoice pointsInvoice = new PointsInvoice(identifier, Math.abs(addedValue.longValue()), pointsInfo);

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidConsumePoints(this, consumeRequest.getPoints(), pointsInvoice);
            }
        } else if (request instanceof JalsavoPaymentCouponRegisterRequest) {
            // Registering a coupon can grant products, memberships and points. All three lists are
            // parsed as in a purchase and reported with the coupon the caller passed in.
            JalsavoPaymentCouponRegisterRequest registerRequest = (JalsavoPaymentCouponRegisterRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(registerRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(registerRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(registerRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidRegisterCoupon(this, registerRequest.getCoupon(), invoices);
            }
        } else if (request instanceof JalsavoPaymentCouponExchangeRequest) {
            // Exchanging a coupon uses the same three-list parse as registering one and reports
            // through paymentAgentDidExchangeCoupon.
            JalsavoPaymentCouponExchangeRequest exchangeRequest = (JalsavoPaymentCouponExchangeRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(exchangeRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidExchangeCoupon(this, exchangeRequest.getCoupon(), invoices);
            }
        } else if (request instanceof JalsavoPaymentRewardRequest) {
            // An ad reward is parsed like a purchase response. The callback pairs the invoices
            // with the StoreAd given to requestRewardForAd.
            JalsavoPaymentRewardRequest rewardRequest = (JalsavoPaymentRewardRequest)request;

            ArrayList<PaymentInvoice> invoices = new ArrayList<PaymentInvoice>();

            ArrayList<HashMap<String, Object>> productsArray = NSDictionary.getArrayForKey(rewardRequest.getDataDict(), "products");

            if (productsArray != null) {
                for (HashMap<String, Object> productDict : productsArray) {
                    String productId = NSDictionary.getStringForKey(productDict, "product_id");
                    HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(productDict, "purchase_info");
                    String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                    String productType = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                    Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                    PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                    purchaseInfo.setPurchaseDate(purchasedDate);
                    purchaseInfo.setExpiredDate(expiredDate);

                    ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                    invoices.add(productInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(rewardRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    invoices.add(membershipInvoice);
                }
            }

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(rewardRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, addedValue.longValue(), pointsInfo);

                    invoices.add(pointsInvoice);
                }
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveRewardForAd(this, rewardRequest.getAd(), invoices);
            }
        } else if (request instanceof JalsavoPaymentPurchaseHistoryRequest) {
            // History entries are flat: the receipt, type and dates sit directly on each entry,
            // not under a nested purchase_info. Each entry also carries otid, price and
            // points_name. The "purchases" list is read without a null check, so the response is
            // expected to include it.
            JalsavoPaymentPurchaseHistoryRequest historyRequest = (JalsavoPaymentPurchaseHistoryRequest)request;

            ArrayList<ProductInvoice> productInvoices = new ArrayList<ProductInvoice>();

            for (HashMap<String, Object> receiptDict : NSDictionary.<HashMap<String, Object>>getArrayForKey(historyRequest.getDataDict(), "purchases")) {
                String productId = NSDictionary.getStringForKey(receiptDict, "product_id");
                String receipt = NSDictionary.getStringForKey(receiptDict, "receipt");
                String productType = NSDictionary.getStringForKey(receiptDict, "type");
                Date purchasedDate = NSDictionary.getDateForKey(receiptDict, "created_at");
                Date expiredDate = NSDictionary.getDateForKey(receiptDict, "expired_at");
                String otid = NSDictionary.getStringForKey(receiptDict, "otid");
                Number price = NSDictionary.getNumberForKey(receiptDict, "price");
                String pointsName = NSDictionary.getStringForKey(receiptDict, "points_name");

                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, productType, "jalsavo", "local");
                purchaseInfo.setPurchaseDate(purchasedDate);
                purchaseInfo.setExpiredDate(expiredDate);
                purchaseInfo.setOtid(otid);
                // A missing price is stored as 0 rather than null. For example, an entry with no
                // "price" key gives a purchase info whose price is 0.
                purchaseInfo.setPrice(price != null ? price.floatValue() : 0);
                purchaseInfo.setPointsName(pointsName);

                ProductInvoice productInvoice = new ProductInvoice(productId, purchaseInfo);

                productInvoices.add(productInvoice);
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquirePurchases(this, historyRequest.getFilter(), historyRequest.getRange(), productInvoices);
            }
        } else if (request instanceof JalsavoPaymentCouponsRequest) {
            // Coupon results arrive as a top-level array read through getDataArray, not as a keyed
            // dictionary. The double cast only changes the element type so that each element can
            // be read as a dictionary.
            JalsavoPaymentDataRequest couponsRequest = (JalsavoPaymentCouponsRequest)request;

            ArrayList<CouponInfo> couponInfos = new ArrayList<CouponInfo>();

            for (HashMap<String, Object> receiptDict : (ArrayList<HashMap<String, Object>>)(ArrayList)couponsRequest.getDataArray()) {
                String identifier = NSDictionary.getStringForKey(receiptDict, "coupon_code");
                String title = NSDictionary.getStringForKey(receiptDict, "title");
                String productId = NSDictionary.getStringForKey(receiptDict, "product_id");
                String status = NSDictionary.getStringForKey(receiptDict, "status");

                CouponInfo couponInfo = new CouponInfo(identifier, title, productId, status);
                couponInfo.setCreatedDate(NSDictionary.getDateForKey(receiptDict, "created_at"));
                couponInfo.setExpiredDate(NSDictionary.getDateForKey(receiptDict, "expired_at"));
                couponInfo.setExchangedDate(NSDictionary.getDateForKey(receiptDict, "exchanged_at"));

                couponInfos.add(couponInfo);
            }

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireCoupons(this, couponInfos);
            }
        } else if (request instanceof JalsavoPaymentMembershipsRequest) {
            // Parses only the "memberships" list, in the same way as the membership part of a
            // purchase response. A missing list gives an empty result.
            JalsavoPaymentMembershipsRequest membershipsRequest = (JalsavoPaymentMembershipsRequest)request;

            ArrayList<MembershipInvoice> membershipInvoices = new ArrayList<MembershipInvoice>();

            ArrayList<HashMap<String, Object>> membershipsArray = NSDictionary.getArrayForKey(membershipsRequest.getDataDict(), "memberships");

            if (membershipsArray != null) {
                for (HashMap<String, Object> membershipDict : membershipsArray) {
                    String identifier = NSDictionary.getStringForKey(membershipDict, "membership_id");
                    String productId = NSDictionary.getStringForKey(membershipDict, "product_id");
                    HashMap<String, Object> subscriptionInfoDict = NSDictionary.getDictionaryForKey(membershipDict, "subscription_info");
                    Date purchasedDate = NSDictionary.getDateForKey(subscriptionInfoDict, "created_at");
                    Date expiredDate = NSDictionary.getDateForKey(subscriptionInfoDict, "expired_at");
                    String membershipNumber = NSDictionary.getStringForKey(subscriptionInfoDict, "membership_number");

                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);
                    subscriptionInfo.setCreatedDate(purchasedDate);
                    subscriptionInfo.setExpiredDate(expiredDate);
                    subscriptionInfo.setProduct(productId);
                    subscriptionInfo.setNumber(membershipNumber);

                    MembershipInvoice membershipInvoice = new MembershipInvoice(identifier, subscriptionInfo);

                    membershipInvoices.add(membershipInvoice);
                }
            }

            // For a request made with an identifier, only the first membership invoice is passed
            // on. The response must therefore hold at least one membership; any further entries
            // are not reported.
            if (membershipsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMembershipForIdentifier(this, membershipsRequest.getIdentifier(), membershipInvoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquireMemberships(this, membershipInvoices);
                }
            }
        } else if (request instanceof JalsavoPaymentPointsRequest) {
            // Points entries here also carry a status and may include purchase data for a product
            // bought with points.
            JalsavoPaymentPointsRequest pointsRequest = (JalsavoPaymentPointsRequest)request;

            ArrayList<PointsInvoice> pointsInvoices = new ArrayList<PointsInvoice>();

            ArrayList<HashMap<String, Object>> pointsArray = NSDictionary.getArrayForKey(pointsRequest.getDataDict(), "points");

            if (pointsArray != null) {
                for (HashMap<String, Object> pointsDict : pointsArray) {
                    String identifier = NSDictionary.getStringForKey(pointsDict, "points_id");
                    String status = NSDictionary.getStringForKey(pointsDict, "status");
                    String productId = NSDictionary.getStringForKey(pointsDict, "product_id");
                    HashMap<String, Object> pointsInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                    Number addedValue = NSDictionary.getNumberForKey(pointsInfoDict, "amount");
                    Number totalValue = NSDictionary.getNumberForKey(pointsInfoDict, "total_amount");
                    Date refilledDate = NSDictionary.getDateForKey(pointsInfoDict, "refill_at");

                    PointsInfo pointsInfo = new PointsInfo(identifier);
                    // Only the exact string "activated" marks the points as active; every other
                    // value leaves them inactive. The status must be present, because equals is
                    // called on it.
                    pointsInfo.setActivated(status.equals("activated"));
                    pointsInfo.setTotalAmount(totalValue.longValue());
                    pointsInfo.setAmountUsed(0);
                    pointsInfo.setProduct(productId);
                    pointsInfo.setRefillDate(refilledDate);

                    // Like the consume result, the invoice stores the absolute value of amount, so
                    // a negative amount such as -5 becomes 5.
                    PointsInvoice pointsInvoice = new PointsInvoice(identifier, Math.abs(addedValue.longValue()), pointsInfo);

                    // When the entry names a product, the receipt, type and dates are read from
                    // the same points_info dictionary that supplied the amounts, not from a
                    // separate purchase_info. The resulting PurchaseInfo is marked as paid with
                    // points.
                    if (productId != null) {
                        HashMap<String, Object> purchaseInfoDict = NSDictionary.getDictionaryForKey(pointsDict, "points_info");
                        String receipt = NSDictionary.getStringForKey(purchaseInfoDict, "receipt");
                        String type = NSDictionary.getStringForKey(purchaseInfoDict, "type");
                        Date purchasedDate = NSDictionary.getDateForKey(purchaseInfoDict, "created_at");
                        Date expiredDate = NSDictionary.getDateForKey(purchaseInfoDict, "expired_at");

                        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, "jalsavo", "local");
                        purchaseInfo.setPurchaseDate(purchasedDate);
                        purchaseInfo.setExpiredDate(expiredDate);
                        purchaseInfo.setUsesPoints(true);

                        pointsInvoice.setPurchaseInfo(purchaseInfo, productId);
                    }

                    pointsInvoices.add(pointsInvoice);
                }
            }

            if (pointsRequest.getIdentifier() != null) {
                if (getDelegate() != null) {
                    // Like the single-membership case, this passes only the first points invoice,
                    // so a request made with an identifier needs at least one entry in the
                    // response.
                    getDelegate().paymentAgentDidInquirePointsForIdentifier(this, pointsRequest.getIdentifier(), pointsInvoices.get(0));
                }
            } else {
                if (getDelegate() != null) {
                    getDelegate().paymentAgentDidInquirePoints(this, pointsInvoices);
                }
            }
        } else if (request instanceof JalsavoPaymentAdultRequest) {
            JalsavoPaymentAdultRequest adultRequest = (JalsavoPaymentAdultRequest)request;

            // A missing "adult" key is reported as false. Only an explicit true value gives true.
            boolean adult = NSDictionary.getBoolForKey(adultRequest.getDataDict(), "adult", false);

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidInquireAdult(this, adult);
            }
        } else if (request instanceof JalsavoPaymentDateRequest) {
            JalsavoPaymentDateRequest currentDateRequest = (JalsavoPaymentDateRequest)request;

            // The server time is read from the "timestamp" key. The delegate receives whatever
            // getDateForKey returns, including when the key is absent.
            Date currentDate = NSDictionary.getDateForKey(currentDateRequest.getDataDict(), "timestamp");

            if (getDelegate() != null) {
                getDelegate().paymentAgentDidReceiveCurrentDate(this, currentDate);
            }
        }
    }

    /**
     * Finds the connection for a request by a linear scan of mRequests, comparing requests by
     * identity (==), not equals. It returns null when the request has no entry, either because it
     * has not been sent yet or because it has already been settled.
     */
    private NSURLConnection getConnectionForRequest(JalsavoPaymentRequest request) {
        synchronized (mRequests) {
            Set<Object> set = mRequests.keySet();
            for (Iterator<Object> iterator = set.iterator(); iterator.hasNext();) {
                Object key = iterator.next();
                if (key instanceof NSURLConnection) {
                    NSURLConnection connection = (NSURLConnection)key;
                    if (mRequests.get(connection) == request) {
                        return connection;
                    }
                }
            }

            return null;
        }
    }

    private JalsavoPaymentRequest getRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            // Returns null for a connection whose entry was already removed. The later callbacks
            // for that connection rely on this null to skip their work.
            return mRequests.get(connection);
        }
    }

    /**
     * Returns null when no delegate is set. The request is then built with a null session.
     */
    private CloudSession getSession() {
        if (getDelegate() != null) {
            return getDelegate().getSessionForPaymentAgent(this);
        }
        return null;
    }

    private AppSettings getSettings() {
        if (getDelegate() != null) {
            return getDelegate().getSettingsForPaymentAgent(this);
        }
        return null;
    }

    /**
     * A prompt is needed only when the product asks for one and the points, if any were given,
     * also ask for one. For example, a prompting product with null points gives true; the same
     * product with points whose promptsPurchase is false gives false; a product that does not
     * prompt gives false whatever points are given.
     */
    private boolean promptsPurchaseForProduct(JalsavoProduct product, StorePoints points) {
        if (!product.promptsPurchase()) {
            return false;
        }

        if (points != null && !points.promptsPurchase()) {
            return false;
        }

        return true;
    }

    private void removeRequestForConnection(NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.remove(connection);
        }
    }

    /**
     * Runs each request on a queue thread. The connection is created with its start deferred
     * (false), registered, scheduled on that thread's run loop, and only then started. The thread
     * then stays in the run loop until a callback calls stopRunLoopForRequest.
     */
    private void sendRequest(final JalsavoPaymentRequest request) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final NSURLConnection connection = new NSURLConnection(request.getURLRequest(), JalsavoPaymentAgent.this, false);

                // The request is registered before start so that even the earliest callback can
                // find it in mRequests. Without this, the first callback would be treated as
                // belonging to an unknown connection.
                setRequestForConnection(request, connection);

                NSRunLoop runLoop = NSRunLoop.getCurrentRunLoop();
                // The run loop is stored on the request because the callbacks stop the loop
                // through the request. setRunLoop must come before start, or a fast callback would
                // find no loop to stop.
                request.setRunLoop(runLoop);

                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Blocks this queue thread until the loop is stopped. This is what holds a slot in
                // the four-operation queue for the whole life of the request.
                NSRunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    private void setRequestForConnection(JalsavoPaymentRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            mRequests.put(connection, request);
        }
    }

    /**
     * Needs a run loop set by sendRequest. Requests from the billing-client path never get a run
     * loop and are never passed here.
     */
    private void stopRunLoopForRequest(JalsavoPaymentRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    @Override
    public void completePurchaseForProduct(PaymentProduct product, ProductInvoice invoice) {
    }

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int errCode) {
        // The library's errCode is not passed on: the delegate always receives the fixed code
        // -1001 for a connection failure. The order matters: report first, then remove the entry,
        // then stop the loop so the queue thread can end.
        JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request != null) {
            didFailToRequestWithError(request, -1001);
            removeRequestForConnection(connection);

            stopRunLoopForRequest(request);
        }
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
        // Returns null here when a non-200 response already settled the request. In that case both
        // branches below do nothing, so a failure is not followed by a second report.
        JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest productRequest = (JalsavoPaymentDataRequest)request;

            // buildData turns the bytes gathered in connectionDidReceiveData into the data read by
            // didFinishToRequest. If it returns false, the request is reported as failed with code
            // 501 instead of being parsed.
            boolean result = productRequest.buildData();
            if (!result) {
                didFailToRequestWithError(productRequest, 501);
            } else {
                didFinishToRequest(request);
            }

            removeRequestForConnection(connection);

            stopRunLoopForRequest(productRequest);
        } else {
            // Requests that are not data requests carry no body to parse and go straight to
            // didFinishToRequest. The null check skips connections that are already settled.
            if (request != null) {
                didFinishToRequest(request);
                removeRequestForConnection(connection);

                stopRunLoopForRequest(request);
            }
        }
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte data[], int size) {
        JalsavoPaymentRequest request = getRequestForConnection(connection);

        if (request instanceof JalsavoPaymentDataRequest) {
            JalsavoPaymentDataRequest productRequest = (JalsavoPaymentDataRequest)request;

            // Bytes are gathered only for data requests still registered. A chunk of size 0 is
            // ignored. Only the first size bytes of the buffer are appended, not the whole array.
            if (size > 0) {
                productRequest.appendData(data, size);
            }
        }
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
        JalsavoPaymentRequest request = getRequestForConnection(connection);

        int statusCode = response.getStatusCode();

        // Logs the status and the request path only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentAgent", String.format("statusCode: %d", statusCode));
            Log.d("JalsavoPaymentAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Only exactly 200 counts as success. Any other status, for example 204 or 401, fails the
        // request with that status at once, and its later data and finish callbacks find no entry
        // and are skipped.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);

                removeRequestForConnection(connection);

                stopRunLoopForRequest(request);
            }
        }
    }

    public void consumePoints(StorePoints points, long amount) {
        // Like most of the request builders below, this takes the session and settings from the
        // delegate at call time and uses this agent's identifier as the app ID. Changes to the
        // delegate after the call do not affect a request already queued.
        JalsavoPaymentConsumeRequest request = new JalsavoPaymentConsumeRequest(points, amount);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Handles the answer to the purchase confirmation prompt. Answers to any other tag are
     * ignored.
     */
    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        // 9001 is the tag of the purchase confirmation prompt
        if (tag == 9001) {
            // Index 1 is the second button given to promptMessageWithNumber, the OK label.
            // Choosing it sends the pending points purchase through the normal connection path.
            if (index == 1) {
                JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(mProductToPurchase, mPointsForPurchase);
                request.setSession(getSession());
                request.setAppID(getIdentifier());

                sendRequest(request);
            } else {
                if (getDelegate() != null) {
                    // Any other button reports the pending purchase as failed with code 206, using
                    // the stored product and points.
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(this, mProductToPurchase.getIdentifier(), mPointsForPurchase, 206);
                }
            }

            // Clears the pending purchase on both answers, so a repeated click for the same prompt
            // does not resend the purchase. Such a click would find mProductToPurchase null.
            mProductToPurchase = null;
            mPointsForPurchase = null;
        }
    }

    public void exchangeCoupon(StoreCoupon coupon) {
        JalsavoPaymentCouponExchangeRequest request = new JalsavoPaymentCouponExchangeRequest(coupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    public void exchangePurchaseInfo(PurchaseInfo purchaseInfo, String identifier) {
        JalsavoPaymentPurchaseInfoExchangeRequest request = new JalsavoPaymentPurchaseInfoExchangeRequest(identifier, purchaseInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * The request type is fixed to the literal "token" here. The constructor's second argument is
     * not exposed to callers of this method.
     */
    public void exchangeToken(StoreToken token) {
        JalsavoPaymentTokenExchangeRequest request = new JalsavoPaymentTokenExchangeRequest(token, "token");
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    @Override
    public Delegate getDelegate() {
        // Narrows the base delegate to this class's Delegate. The cast holds when the delegate was
        // set through setDelegate below, which accepts only this interface.
        return (Delegate)super.getDelegate();
    }

    public void inquireAdult() {
        JalsavoPaymentRequest request = new JalsavoPaymentAdultRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * The range is kept on the request, but the coupon callbacks do not return it to the caller.
     */
    public void inquireCouponsForRange(NSRange range) {
        JalsavoPaymentRequest request = new JalsavoPaymentCouponsRequest(range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Setting an identifier makes both outcome handlers report a single membership rather than a
     * list. inquireMemberships builds the same request type without one.
     */
    public void inquireMembershipForIdentifier(String identifier) {
        JalsavoPaymentMembershipsRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        request.setIdentifier(identifier);

        sendRequest(request);
    }

    public void inquireMemberships() {
        JalsavoPaymentRequest request = new JalsavoPaymentMembershipsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    public void inquirePoints() {
        JalsavoPaymentRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * The points counterpart of inquireMembershipForIdentifier: the identifier chooses the
     * single-item success and failure callbacks.
     */
    public void inquirePointsForIdentifier(String identifier) {
        JalsavoPaymentPointsRequest request = new JalsavoPaymentPointsRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());
        request.setIdentifier(identifier);

        sendRequest(request);
    }

    /**
     * The filter and range are both handed back unchanged in the success and failure callbacks, so
     * the caller can match results to the page it asked for.
     */
    public void inquirePurchasesWithFilter(String filter, NSRange range) {
        JalsavoPaymentRequest request = new JalsavoPaymentPurchaseHistoryRequest(filter, range);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Chooses one of three purchase paths. A paid product whose payment type is "normal" goes to
     * the billing client. Otherwise the user is asked to confirm first when
     * promptsPurchaseForProduct allows it, or the request is sent at once through sendRequest. The
     * product must be a JalsavoProduct, because it is cast without a check.
     */
    @Override
    public void purchaseProduct(PaymentProduct product, StorePoints points) {
        final JalsavoProduct jalsavoProduct = (JalsavoProduct)product;

        String pointsIdentifier = null;

        if (points != null) {
            pointsIdentifier = points.getIdentifier();
        }

        // The payment type depends on which points are used; a null points identifier is passed
        // when no points were given. The result must be non-null, because equals is called on it
        // below.
        final String paymentType = jalsavoProduct.getPaymentTypeForPoints(pointsIdentifier);

        if (paymentType.equals("normal") && !product.isFreeOfCharge()) {
            final JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(jalsavoProduct, points);
            request.setSession(getSession());
            request.setSettings(getSettings());
            request.setAppID(getIdentifier());

            // The billing client does the network work, so this request is never registered in
            // mRequests and never gets a run loop. Its outcome is fed straight to the same success
            // and failure handlers used by connection requests.
            mBillingClient.purchaseProduct(product.getIdentifier(), new RunBlock() {
                @Override
                public void run(Object object) {
                    HashMap<String, Object> response = (HashMap<String, Object>)object;

                    String codeString = NSDictionary.getStringForKey(response, "status_code");
                    // The status arrives as a string under "status_code" and is turned into an
                    // integer. Any value other than 200 is reported as a failure with that number.
                    int statusCode = NSString.integerValue(codeString);

                    // The whole billing response becomes the request's data. didFinishToRequest
                    // then reads its products, memberships and points lists just as it would from
                    // a connection response.
                    request.setDataDict(response);

                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        didFailToRequestWithError(request, statusCode);
                    } else {
                        didFinishToRequest(request);
                    }
                }
            });
        } else {
            // Fills a two-%s localized question with the product title and its price for the
            // chosen points.
            String priceText = String.format(BKResources.getLocalizedString(R.string.msg_store_021, "%s를 %s에 구입하시겠습니까?"), jalsavoProduct.getTitle(), jalsavoProduct.getPriceForPoints(pointsIdentifier));

            if (jalsavoProduct.isFreeOfCharge()) {
                // A free product gets a different one-%s question with only the title, replacing
                // the price text built above.
                priceText = String.format(BKResources.getLocalizedString(R.string.msg_store_022, "%s를 무료로 받으시겠습니까?"), jalsavoProduct.getTitle());
            }

            // With a prompt, nothing is sent now: the product and points are stored, and the
            // request is sent from didClickButtonAtIndex once the user confirms.
            if (promptsPurchaseForProduct(jalsavoProduct, points)) {
                promptMessageWithNumber(9001, BKResources.getLocalizedString(R.string.alert_purchase, "구매 확인"), priceText, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);

                // These fields are set after the prompt call, but the user's answer only arrives
                // later through didClickButtonAtIndex, so the fields are in place when that method
                // reads them.
                mProductToPurchase = jalsavoProduct;
                mPointsForPurchase = points;
            } else {
                JalsavoPaymentPurchaseByPointsRequest request = new JalsavoPaymentPurchaseByPointsRequest(jalsavoProduct, points);
                request.setSession(getSession());
                request.setSettings(getSettings());
                request.setAppID(getIdentifier());

                sendRequest(request);
            }
        }
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {
        // Buying a list never shows a confirmation prompt and never uses the billing client; it
        // always goes through sendRequest.
        JalsavoPaymentPurchasesRequest request = new JalsavoPaymentPurchasesRequest(products, points);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    public void queryCurrentDate() {
        JalsavoPaymentRequest request = new JalsavoPaymentDateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        // Results come back as a product map plus the identifiers the server marked invalid.
        JalsavoPaymentRequest request = new JalsavoPaymentProductRequest(identifiers);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    public void registerCoupon(StoreCoupon coupon) {
        JalsavoPaymentRequest request = new JalsavoPaymentCouponRegisterRequest(coupon);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    public void requestRewardForAd(StoreAd ad) {
        JalsavoPaymentRequest request = new JalsavoPaymentRewardRequest(ad);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    @Override
    public void restorePurchases() {
        // The restore result includes only product purchases, as parsed in didFinishToRequest.
        JalsavoPaymentRequest request = new JalsavoPaymentRestoreRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(getIdentifier());

        sendRequest(request);
    }

    /**
     * Accepts only this class's Delegate, which keeps the cast in getDelegate valid.
     */
    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Callbacks that extend the base payment delegate for this service. Each request kind has a
     * success and a failure method. The two providers are asked for the session and settings each
     * time a request is built.
     */
    public interface Delegate extends PaymentAgent.Delegate {

        /**
         * Called on every request build. The value is stored on the request as it is at that
         * moment.
         */
        CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent);
        AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent);

        /**
         * The invoice passed here holds the absolute value of the amount in the response, and the
         * points are those passed to consumePoints.
         */
        void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints points, PointsInvoice pointsInvoice);
        void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);

        void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, ArrayList<PaymentInvoice> invoices);

        void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices);

        /**
         * Receives the same points and amount the caller passed to consumePoints, together with
         * the failure code.
         */
        void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int errCode);

        void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errCode);

        void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int errCode);

        void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int errCode);

        void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int errCode);
        void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int errCode);

        void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errCode);

        void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int errCode);

        void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int errCode);

        void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int errCode);
        /**
         * Gets back the filter and range from inquirePurchasesWithFilter along with the failure
         * code.
         */
        void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, NSRange range, int errCode);
        void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int errCode);

        void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int errCode);

        void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int errCode);

        void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult);

        void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> couponInfos);

        /**
         * Gets only the first membership invoice parsed from the response.
         */
        void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice membershipInvoice);

        void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> membershipInvoices);

        void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> pointsInvoices);

        /**
         * Gets only the first points invoice parsed from the response.
         */
        void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice pointsInvoice);

        /**
         * The filter and range are echoed from the request, and the invoices come from the flat
         * "purchases" entries.
         */
        void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, NSRange range, ArrayList<ProductInvoice> productInvoices);
        void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date);
        void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices);
    }
}
