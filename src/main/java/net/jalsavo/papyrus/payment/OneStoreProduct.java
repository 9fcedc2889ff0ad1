/*
 * Presents one product-details record from the billing client as a PaymentProduct, reading its
 * display text and price straight from the record's fields.
 */
package net.jalsavo.papyrus.payment;

import hd.b_2;

import java.text.DecimalFormat;

public class OneStoreProduct extends PaymentProduct {
    private b_2.a_2 mProductDetails;

    public OneStoreProduct(String productID, b_2.a_2 productDetails) {
        super(productID);
        mProductDetails = productDetails;
    }


    // Title
    public String getTitle() {
        return mProductDetails.c;
    }

    // Description
    public String getDescription() {
        return mProductDetails.c;
    }

    // Formatted string price
    public String getPriceForPoints(String localCurrencyIdentifier) {
        // Field g is formatted with thousands grouping and no decimals, then suffixed with "원";
        // 12500 gives "12,500원".
        DecimalFormat df = new DecimalFormat("#,##0");
        return String.format("%s%s", df.format(mProductDetails.g), "원");
    }
}
