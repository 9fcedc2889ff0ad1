/*
 * Describes a purchasable product by identifier. Title, type and purchase flags come from an
 * owning StoreProduct, while description, renewal and prices default to empty values for store
 * subclasses to override.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreProduct;

public class PaymentProduct {
    private StoreProduct mOwner;
    private String mIdentifier;

    public static PaymentProduct getInvalidProduct() {
        // Created on first call, then the same placeholder with identifier __INVALID__ is returned
        // every time.
        if (sInvalidProduct == null)
            sInvalidProduct = new PaymentProduct("__INVALID__");

        return sInvalidProduct;
    }

    private static PaymentProduct sInvalidProduct = null;


    public PaymentProduct(String identifier) {
        mIdentifier = identifier;
    }


    public String getIdentifier() { return mIdentifier; }


    public StoreProduct getOwner() { return mOwner; }
    public void setOwner(StoreProduct owner) {
        mOwner = owner;
    }


    /**
     * Owner-backed getters throw NullPointerException until setOwner has been given a non-null
     * owner.
     */
    public String getTitle() { return mOwner.getTitle(); }

    // Override
    public String getDescription() { return null; }

    // Override
    public boolean isRenewable() { return false; }

    // Override
    public String getPriceForPoints(String localCurrencyIdentifier) { return null; }

    // Override
    public float getRawPriceForPoints(String localCurrencyIdentifier) { return 0; }


    public String getType() { return mOwner.getType(); }

    public boolean isFreeOfCharge() { return mOwner.isFreeOfCharge(); }

    public boolean isConsumable() { return mOwner.isConsumable(); }

    public boolean promptsPurchase() { return mOwner.promptsPurchase(); }
}
