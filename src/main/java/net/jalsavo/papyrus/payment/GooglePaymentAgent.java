/*
 * Wraps a shared Google Play Billing client as a payment agent: it sets up the client, queries
 * products in batches, runs purchases and reports results to the delegate as invoices. A map from
 * product identifier to Purchase holds purchases that have been made or restored but not yet
 * consumed or acknowledged; completing a purchase removes its entry once the billing call reports
 * back. startSetupWithHandler must run before any method that reads or writes that map, because
 * the map is created there. Each invoice carries a JSON receipt built from the purchase's original
 * JSON and its signature.
 */
package net.jalsavo.papyrus.payment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

public class GooglePaymentAgent extends PaymentAgent {

    /**
     * Obtained once from the shared instance in the constructor and used for all billing calls.
     */
    GoogleBillingClient mBillingClient;
    /**
     * Pending purchases keyed by product identifier; the same key becomes the invoice identifier,
     * which is how completePurchaseForProduct finds the purchase again.
     */
    private HashMap<String, Purchase> mTransactions;

    /**
     * Produces a JSON object with two keys: the purchase JSON encoded as Base64 under
     * "purchase_data", and the signature unchanged under "signature".
     */
    private String buildReceipt(String purchaseInfo, String signature) {
        HashMap<String, String> values = new HashMap<>();
        // getBytes() uses the platform default charset before encoding.
        values.put("purchase_data", NSData.base64String(purchaseInfo.getBytes()));
        values.put("signature", signature);
        return BKJsonWriter.stringWithValue(values);
    }

    private ProductInvoice generateInvoice(String identifier, Purchase purchase) {
        String receipt = buildReceipt(purchase.getOriginalJson(), purchase.getSignature());

        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "google", "local");
        // getPurchaseTime() is in milliseconds since the epoch, which is what the Date constructor
        // expects.
        purchaseInfo.setPurchaseDate(new Date(purchase.getPurchaseTime()));

        return new ProductInvoice(identifier, purchaseInfo);
    }

    public GooglePaymentAgent(String identifier, String name) {
        super(identifier, name);
        mBillingClient = GoogleBillingClient.getSharedInstance();
    }

    public boolean canQueryProcessingPurchases() {
        return true;
    }

    public void completePurchaseForProduct(PaymentProduct product, ProductInvoice invoice) {
        // Consumable products are consumed; all others are acknowledged.
        String identifier = invoice.getIdentifier();
        // If nothing is pending under this identifier, the method does nothing and no billing call
        // is made.
        Purchase purchase = mTransactions.get(identifier);
        if (purchase != null) {
            if (product.isConsumable()) {
                mBillingClient.consumePurchase(purchase, new GoogleBillingClient.ConsumePurchaseFinishedListener() {
                    @Override
                    public void onConsumePurchaseFinished(BillingResult billingResult, Purchase cPurchase) {
                        // The entry is removed whatever the billing result says, so a failed
                        // consume is not retried from this map.
                        mTransactions.remove(identifier);
                    }
                });
            } else {
                mBillingClient.acknowledgePurchase(purchase, new GoogleBillingClient.AcknowledgePurchaseFinishedListener() {
                    @Override
                    public void onAcknowledgePurchaseFinished(BillingResult acknowledgeBillingResult, Purchase acknowledgePurchase) {
                        // As with consuming, the entry is dropped regardless of the acknowledge
                        // result.
                        mTransactions.remove(identifier);
                    }
                });
            }
        }
    }

    /**
     * Builds one invoice per pending purchase; the order follows HashMap iteration and is not
     * defined.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> invoices = new ArrayList<>();
        for (String identifier : mTransactions.keySet()) {
            Purchase purchase = mTransactions.get(identifier);
            ProductInvoice invoice = generateInvoice(identifier, purchase);
            invoices.add(invoice);
        }
        return invoices;
    }

    public boolean hasProcessingPurchases() {
        return mTransactions.size() > 0;
    }

    public void purchaseProduct(PaymentProduct product, StorePoints storePoints) {
        // The product must be a GoogleProduct, since the cast fails for any other PaymentProduct.
        ProductDetails productDetails = ((GoogleProduct)product).getProductDetails();
        mBillingClient.purchaseProduct(productDetails, new GoogleBillingClient.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(BillingResult purchaseBillingResult, Purchase purchase) {
                // Only a response code of 0 takes the success path; any other code goes to the
                // delegate as the error.
                if (purchaseBillingResult.getResponseCode() == 0) {
                    // Stored before the delegate is told, so the purchase can be completed from
                    // the delegate's callback.
                    mTransactions.put(product.getIdentifier(), purchase);
                    ProductInvoice invoice = generateInvoice(product.getIdentifier(), purchase);
                    getDelegate().paymentAgentDidPurchaseProductForIdentifier(GooglePaymentAgent.this, product.getIdentifier(), storePoints, NSArray.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                } else {
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(GooglePaymentAgent.this, product.getIdentifier(), storePoints, purchaseBillingResult.getResponseCode());
                }
            }
        });
    }

    public void purchaseProductList(ArrayList<PaymentProduct> productList, StorePoints storePoints) {
    }

    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        final HashMap<String, PaymentProduct> products = new HashMap<>();
        // Starts with every identifier marked invalid; each one is removed only when its details
        // come back, so identifiers from failed batches stay invalid.
        final ArrayList<String> invalidIdentifiers = new ArrayList<>(identifiers);
        // Tracks batches that have not answered yet; the delegate fires only after the last one is
        // removed.
        final ArrayList<ArrayList<String>> queries = new ArrayList<>();

        // Query at most 20 identifiers per request.
        for (int i=0; i<identifiers.size(); i+=20) {
            final ArrayList<String> identifiersToQuery = new ArrayList<>();
            // For 45 identifiers the loop runs with i = 0, 20 and 40, giving batches of 20, 20 and
            // min(45 - 40, 20) = 5.
            for (int j=0, len=Math.min(identifiers.size()-i, 20); j<len; j++) {
                identifiersToQuery.add(identifiers.get(i+j));
            }
            queries.add(identifiersToQuery);

            // Each batch request is started on the main thread, and its result is handled on a
            // background thread.
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                        mBillingClient.scheduleToQueryProducts(identifiersToQuery, new GoogleBillingClient.QueryProductsFinishedListener() {
                        @Override
                        public void onQueryProductsFinished(BillingResult skuQueryBillingResult, final HashMap<String, ProductDetails> productDetails) {
                            BaseKit.performBlockInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (skuQueryBillingResult.getResponseCode() == 0) {
                                        for (String identifier : identifiersToQuery) {
                                            ProductDetails productDetail = productDetails.get(identifier);
                                            if (productDetail != null) {
                                                GoogleProduct product = new GoogleProduct(identifier, productDetail);
                                                products.put(identifier, product);
                                                invalidIdentifiers.remove(identifier);
                                            }
                                        }
                                    }
                                    // Runs even when the response code is not 0, so a failed batch
                                    // still counts as finished and cannot block the delegate call.
                                    queries.remove(identifiersToQuery);
                                    // With an empty identifier list no batch is created, so this
                                    // point is never reached and the delegate gets no call.
                                    if (queries.size() == 0) {
                                        Delegate delegate = getDelegate();
                                        delegate.paymentAgentDidReceiveProducts(GooglePaymentAgent.this, products, invalidIdentifiers);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    public void restoreProcessingPurchases(final RunBlock handler) {
        // Cleared first so the map ends up holding only what this restore returns.
        mTransactions.clear();

        mBillingClient.restoreTransactions(new GoogleBillingClient.RestoreTransactionsFinishedListener() {
            @Override
            public void onRestoreTransactionsFinished(BillingResult billingResult, HashMap<String, Purchase> purchases) {
                // Merged without checking the response code; the handler always receives null.
                mTransactions.putAll(purchases);
                handler.run(null);
            }
        });
    }

    /**
     * Reports every restored purchase as an invoice but, unlike restoreProcessingPurchases, leaves
     * the pending map untouched.
     */
    public void restorePurchases() {
        mBillingClient.restorePurchases(new GoogleBillingClient.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(BillingResult billingResult, HashMap<String, Purchase> purchases) {
                if (billingResult.getResponseCode() != 0) {
                    getDelegate().paymentAgentDidFailToRestorePurchasesWithError(GooglePaymentAgent.this, billingResult.getResponseCode());
                    return;
                }

                ArrayList<ProductInvoice> invoices = new ArrayList<>();
                for (String identifier : purchases.keySet()) {
                    Purchase purchase = purchases.get(identifier);
                    ProductInvoice invoice = generateInvoice(identifier, purchase);
                    invoices.add(invoice);
                }
                getDelegate().paymentAgentDidRestorePurchases(GooglePaymentAgent.this, invoices);
            }
        });
    }

    public void startSetupWithHandler(final RunBlock handler) {
        // Creating the map here means calling setup again drops any pending purchases it held.
        mTransactions = new HashMap<>();
        mBillingClient.startSetupWithHandler(new GoogleBillingClient.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(BillingResult billingResult) {
                // The handler gets TRUE only when the response code is 0.
                handler.run(billingResult.getResponseCode() == 0 ? Boolean.TRUE : Boolean.FALSE);
            }
        });
    }
}
