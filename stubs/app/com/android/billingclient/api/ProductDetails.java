/*
 * Stand-in for Google Play Billing Library's com.android.billingclient.api.ProductDetails (not served on Maven
 * Central), only the members the project calls. The stand-in billing answers unpaid.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A one-time product as Play's console holds it (the stand-in knows no subscription). */
public final class ProductDetails {

    String productId;
    String productType;
    String title;
    String description;
    OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Reads only id, title, description and a whole-number price, fixes the type to "inapp" and
     * formats the price as Korean currency whatever the locale. The offer token is a fresh random
     * value on each construction, not one sent by Play.
     */
    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("id");
        productType = "inapp";
        title = product.getString("title");
        description = product.getString("description");
        oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails();
        oneTimePurchaseOfferDetails.formattedPrice = NumberFormat.getCurrencyInstance(Locale.KOREA).format(product.getLong("price"));
        oneTimePurchaseOfferDetails.offerToken = UUID.randomUUID().toString();
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        String formattedPrice;
        String offerToken;

        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        String offerToken;
        PricingPhases pricingPhases;

        private SubscriptionOfferDetails() {
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        List<PricingPhase> pricingPhaseList;

        private PricingPhases() {
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        String formattedPrice;

        private PricingPhase() {
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
