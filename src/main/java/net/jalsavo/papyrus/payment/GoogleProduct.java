/*
 * Adapts a Play Billing ProductDetails object to the app's PaymentProduct type, taking the title,
 * description and price from it. The product type string "subs" selects the subscription path for
 * both the price and the renewable flag; any other type is treated as a one-time purchase.
 */
package net.jalsavo.papyrus.payment;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class GoogleProduct extends PaymentProduct {

    private ProductDetails mProductDetails;

    /**
     * Returns an empty string when the product has no one-time offer.
     */
    private String getOnetimePurchasePrice(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        if (offer != null) {
            return offer.getFormattedPrice();
        }
        return "";
    }

    /**
     * Uses only the first subscription offer and the first pricing phase within it; it returns an
     * empty string when either list is empty or the offer list is null.
     */
    private String getSubscriptionPrice(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList != null && offerDetailsList.size() > 0) {
            ProductDetails.SubscriptionOfferDetails offer = offerDetailsList.get(0);
            List<ProductDetails.PricingPhase> pricingPhaseList = offer.getPricingPhases().getPricingPhaseList();
            if (pricingPhaseList.size() > 0) {
                ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                return pricingPhase.getFormattedPrice();
            }
        }
        return "";
    }


    public GoogleProduct(String identifier, ProductDetails productDetails) {
        super(identifier);
        mProductDetails = productDetails;
    }

    public String getDescription() {
        return mProductDetails.getDescription();
    }

    /**
     * The points argument has no effect on the result; the product type alone chooses which price
     * is read.
     */
    public String getPriceForPoints(String points) {
        if ("subs".equals(mProductDetails.getProductType())) {
            return getSubscriptionPrice(mProductDetails);
        } else {
            return getOnetimePurchasePrice(mProductDetails);
        }
    }

    public ProductDetails getProductDetails() {
        return mProductDetails;
    }

    public String getTitle() {
        return mProductDetails.getTitle();
    }

    /**
     * True only for the "subs" product type.
     */
    public boolean isRenewable() {
        if (mProductDetails.getProductType().equals("subs")) {
            return true;
        }
        return false;
    }
}
