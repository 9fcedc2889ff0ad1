/*
 * Adapts the shared OneStoreBillingClient to the PaymentAgent contract. Each public method
 * forwards to the client with a listener, and that listener turns the client's BillingResult into
 * one call on the delegate held by the base class. Setup failures are shown in an alert before the
 * handler gets the success flag. Product queries are split into batches whose callbacks share one
 * product map and one list of identifiers not yet found. A successful purchase becomes a single
 * ProductInvoice whose receipt is a small JSON string.
 */
package net.jalsavo.papyrus.payment;

import hd.b_2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStorePaymentAgent extends PaymentAgent {
    /**
     * Taken from OneStoreBillingClient.getSharedInstance() in the constructor; every store call
     * below goes through it.
     */
    private OneStoreBillingClient mBillingClient;

    public OneStorePaymentAgent(String publicKey, String key) {
        super(publicKey, key);
        mBillingClient = OneStoreBillingClient.getSharedInstance();
    }


    /**
     * Wraps the receipt and transaction id in a JSON object under the keys receipt and txid. If
     * building it throws JSONException, the bare receipt string is returned instead, so callers
     * get a string either way.
     */
    private static String buildReceipt(String receipt, String txid) {
        String result = receipt;
        try {
            JSONObject json = new JSONObject();
            json.put("receipt", receipt);
            json.put("txid", txid);
            result = json.toString();
        }
        catch (JSONException e) { }

        return result;
    }

    /**
     * Builds the invoice for a finished purchase. The receipt JSON takes the purchase's d field as
     * receipt and its c field as txid. The purchase date comes from the h field of the first entry
     * in the f list.
     */
    private static ProductInvoice generateInvoice(String productID, b_2.b_3 purchaseData) {
        String jsonString = buildReceipt(purchaseData.d, purchaseData.c);
        PurchaseInfo purchaseInfo = new PurchaseInfo(jsonString, "normal", "onestore", "local");

        if (purchaseData.f != null && purchaseData.f.size() > 0) {
            b_2.a_2 productDetails = purchaseData.f.get(0);
            if (productDetails.h != null && productDetails.h.length() > 0) {
                // The pattern expects year, month, day, hour, minute and second run together as 14
                // digits. An empty h uses the current time instead, and a null or empty f list
                // leaves the date unset.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

                try {
                    purchaseInfo.setPurchaseDate(format.parse(productDetails.h));
                } catch (ParseException e) {
                    // A malformed h only prints the stack trace, and the invoice is still returned
                    // with no purchase date.
                    e.printStackTrace();
                }
            }
            else {
                purchaseInfo.setPurchaseDate(new Date());
            }
        }

        return new ProductInvoice(productID, purchaseInfo);
    }


    /**
     * Starts the billing client. On failure it alerts with the client's message and code, as in
     * "message (ERROR=code)", or with a fixed Korean message when no code is given. In either case
     * the handler then receives result.isSuccess().
     */
    public void startSetupWithHandler(final RunBlock handler) {
        mBillingClient.startSetupWithHandler(new OneStoreBillingClient.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(OneStoreBillingClient.BillingResult result) {
                if (result.isFailure()) {
                    if (result.getErrorCode() != null) {
                        alertMessage(result.getErrorMessage() + " (ERROR=" + result.getErrorCode() + ")");
                    }
                    else {
                        alertMessage("원스토어 접속 과정에서 오류가 발생했습니다.");
                    }
                }
                handler.run(result.isSuccess());
            }
        });
    }

    /**
     * Queries in batches of up to 20 identifiers, each sent without waiting for the one before.
     * For example, 45 identifiers give batches of 20, 20 and 5. With an empty input no query is
     * sent and the delegate is not called.
     */
    public void queryProductsForIdentifiers(ArrayList<String> productIDs) {
        try {
            final HashMap<String, PaymentProduct> mProducts = new HashMap<>();
            // Starts with every requested identifier. Callbacks remove each one that comes back
            // with details, so whatever is left when the last batch answers is reported as
            // invalid.
            final ArrayList<String> mInvalidProductIDs = new ArrayList<>(productIDs);

            final ArrayList<ArrayList<String>> productIDsList = new ArrayList<>();

            int index = 0;
            while (index < productIDs.size()) {
                final ArrayList<String> productIDsSmall = new ArrayList<>();
                // Query in batches of up to 20 identifiers
                int itemLength = Math.min(productIDs.size() - index, 20);
                for (int i = index; i < index + itemLength; i++) {
                    productIDsSmall.add(productIDs.get(i));
                }

                // Registered before its query is sent, so the batch's own callback can find and
                // remove it.
                productIDsList.add(productIDsSmall);

                mBillingClient.queryProducts(productIDsSmall, new OneStoreBillingClient.QueryProductsFinishedListener() {
                    @Override
                    public void onQueryProductsFinished(OneStoreBillingClient.BillingResult result, HashMap<String, b_2.a_2> productDetailsMap) {
                        if (result.isSuccess()) {
                            // 상품 정보 조회를 성공 했습니다. 상품 정보는 productDetailsMap에서 확인 가능합니다.
                            for (String productID : productIDsSmall) {
                                b_2.a_2 productDetails = productDetailsMap.get(productID);

                                if (productDetails != null) {
                                    // 유효한 상품
                                    mProducts.put(productID, new OneStoreProduct(productID, productDetails));
                                    mInvalidProductIDs.remove(productID);
                                }
                            }
                        }

                        // Removal uses list equality and happens whether or not the query
                        // succeeded. The delegate is called from the callback that leaves no batch
                        // pending. A failed batch leaves its identifiers in the invalid list.
                        productIDsList.remove(productIDsSmall);
                        if (productIDsList.size() == 0) {
                            // 상품 정보 조회
                            getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, mProducts, mInvalidProductIDs);
                        }
                    }
                });

                index += itemLength;
            }
        }
        catch (Exception e)
        {
            // If anything above throws, every requested identifier is reported invalid with an
            // empty product map; batches already sent can still answer later.
            getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, new HashMap<String, PaymentProduct>(), new ArrayList<String>(productIDs));
        }
    }

    /**
     * Starts a purchase for the product's identifier, passing its consumable flag. The outcome
     * goes to the delegate with the same identifier and points object.
     */
    public void purchaseProduct(final PaymentProduct product, final StorePoints points) {
        mBillingClient.purchaseProduct(
            product.getIdentifier(),
            product.isConsumable(),
            new OneStoreBillingClient.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(OneStoreBillingClient.BillingResult result, b_2.b_3 purchaseData) {
                // 결제 결과를 처리합니다.
                if (result.isFailure()) {
                    int error;
                    if (result.getErrorCode() != null) {
                        // The client's code string is converted with NSString.integerValue; a
                        // missing code is reported as 400.
                        error = NSString.integerValue(result.getErrorCode());
                    }
                    else {
                        error = 400;
                    }
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(OneStorePaymentAgent.this, product.getIdentifier(), points, error);
                } else {
                    ProductInvoice invoice = generateInvoice(product.getIdentifier(), purchaseData);
                    // Success delivers a one-element invoice array built from purchaseData.
                    getDelegate().paymentAgentDidPurchaseProductForIdentifier(OneStorePaymentAgent.this, product.getIdentifier(), points, NSArray.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                }
            }
        });
    }

    // 일괄 결제는 지원하지 않는다.
    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints points) {
    }

    public void restorePurchases() {
        mBillingClient.restorePurchases(new OneStoreBillingClient.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(OneStoreBillingClient.BillingResult result, HashMap<String, b_2.a_2> purchasedItems) {
                ArrayList<ProductInvoice> invoices = new ArrayList<>();
                getDelegate().paymentAgentDidRestorePurchases(OneStorePaymentAgent.this, invoices);
            }
        });
    }
}
