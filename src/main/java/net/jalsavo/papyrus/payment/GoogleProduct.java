package net.jalsavo.papyrus.payment;

import com.android.billingclient.api.d_2;

import java.util.ArrayList;
import java.util.List;

public class GoogleProduct extends PaymentProduct {

    private d_2 mProductDetails;

    /**
     * Empty string when there is no one-time offer.
     */
    private String getOnetimePurchasePrice(d_2 productDetails) {
        d_2.a_2 offer = productDetails.a();
        if (offer != null) {
            return offer.a;
        }
        return "";
    }

    /**
     * Uses only the first pricing phase of the first offer; empty string when either list is
     * empty.
     */
    private String getSubscriptionPrice(d_2 productDetails) {
        List<d_2.d_3> offerDetailsList = productDetails.i;
        if (offerDetailsList != null && offerDetailsList.size() > 0) {
            d_2.d_3 offer = offerDetailsList.get(0);
            ArrayList<d_2.b_2> pricingPhaseList = offer.b.a;
            if (pricingPhaseList.size() > 0) {
                d_2.b_2 pricingPhase = pricingPhaseList.get(0);
                return pricingPhase.a;
            }
        }
        return "";
    }


    public GoogleProduct(String identifier, d_2 productDetails) {
        super(identifier);
        mProductDetails = productDetails;
    }

    public String getDescription() {
        return mProductDetails.f;
    }

    /**
     * The points argument is ignored; the price depends only on whether the type is "subs".
     */
    public String getPriceForPoints(String points) {
        if ("subs".equals(mProductDetails.d)) {
            return getSubscriptionPrice(mProductDetails);
        } else {
            return getOnetimePurchasePrice(mProductDetails);
        }
    }

    public d_2 getProductDetails() {
        return mProductDetails;
    }

    public String getTitle() {
        return mProductDetails.e;
    }

    public boolean isRenewable() {
        // Only "subs" counts as renewable.
        if (mProductDetails.d.equals("subs")) {
            return true;
        }
        return false;
    }
}
