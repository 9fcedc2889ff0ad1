/*
 * Models one store catalog product: an identifier, the stores it is sold in, a free-of-charge
 * flag, item identifiers, and a data dictionary that most getters read by string key. Payment
 * products are attached later, one per store name, through setPaymentProduct. The shared invalid
 * marker records a store whose payment product could not be used. canPurchaseInStore, both price
 * getters and needsUpdatingForPayment treat that marker like a missing entry. updateWithProduct
 * refreshes the catalog fields from a newer instance but leaves the payment map alone, so attached
 * payment products survive a refresh.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreProduct {
    private String mIdentifier;
    /**
     * Order matters here: getDefaultStore returns the first entry, and needsUpdatingForPayment
     * compares this list's size with the payment map's size.
     */
    private ArrayList<String> mStores;
    private boolean mFreeOfCharge;
    private ArrayList<String> mItems;
    private HashMap<String,Object> mDataDict;
    /**
     * Maps a store name to its payment product, which may be the invalid marker; only
     * clearPaymentProducts empties it.
     */
    private HashMap<String,PaymentProduct> mPaymentProducts;

    public StoreProduct(String identifier, ArrayList<String> stores,
                        boolean freeOfCharge, ArrayList<String> items, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mStores = stores;
        mFreeOfCharge = freeOfCharge;
        mItems = items;
        mDataDict = dataDict;
        mPaymentProducts = new HashMap<String,PaymentProduct>();
    }

    /**
     * A store with no entry and a store holding the invalid marker both give false.
     */
    public boolean canPurchaseInStore(String store) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        return (paymentProduct != null) && (paymentProduct != PaymentProduct.getInvalidProduct());
    }

    public void clearPaymentProducts() {
        mPaymentProducts.clear();
    }

    public boolean containsItem(StoreItem storeItem) {
        return (mItems != null) && mItems.contains(storeItem.getIdentifier());
    }

    public String getCover() {
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        // The fallback is built from the identifier, so "abc" with no "cover" key gives
        // "abc_cover.jpg".
        if (cover == null)
            cover = String.format("%s_cover.jpg", mIdentifier);
        return cover;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    /**
     * ArrayList.get(0) throws IndexOutOfBoundsException when the store list is empty.
     */
    public String getDefaultStore() {
        return mStores.get(0);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public ArrayList<String> getItems() {
        return mItems;
    }

    /**
     * The "main-item" key wins; otherwise only a product with exactly one item names it, so two
     * items and no key give null.
     */
    public String getMainItem() {
        String mainItem = NSDictionary.getStringForKey(mDataDict, "main-item");
        if (mainItem == null) {
            if ((mItems != null) && (mItems.size() == 1))
                mainItem = mItems.get(0);
        }
        return mainItem;
    }

    public PaymentProduct getPaymentProductForStore(String store) {
        return mPaymentProducts.get(store);
    }

    public ArrayList<String> getPoints() {
        return NSDictionary.getArrayForKey(mDataDict, "points");
    }

    public String getPointsType() {
        return NSDictionary.getStringForKey(mDataDict, "points-type");
    }

    public String getPriceForStore(String store, StorePoints point) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        // Passes the points identifier when one is given and null otherwise; a store without a
        // usable payment product gives null.
        if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
            if (point != null)
                return paymentProduct.getPriceForPoints(point.getIdentifier());
            else
                return paymentProduct.getPriceForPoints(null);
        }
        return null;
    }

    public String getPricingProduct() {
        return NSDictionary.getStringForKey(mDataDict, "pricing-product");
    }

    /**
     * Returns 0.0f when no usable product exists, so a zero result cannot be told apart from a
     * zero price.
     */
    public float getRawPriceForStore(String store, StorePoints point) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        if (paymentProduct != null && paymentProduct != PaymentProduct.getInvalidProduct()) {
            return paymentProduct.getRawPriceForPoints((point != null) ? point.getIdentifier() : null);
        }
        return 0.0f;
    }

    public String getRegularPrice() {
        return NSDictionary.getDigitsForKey(mDataDict, "regular-price");
    }

    public ArrayList<String> getRequiredEvents() {
        return NSDictionary.getArrayForKey(mDataDict, "required-events");
    }

    public ArrayList<String> getRequiredMemberships() {
        return NSDictionary.getArrayForKey(mDataDict, "required-memberships");
    }

    public ArrayList<String> getRequiredPoints() {
        return NSDictionary.getArrayForKey(mDataDict, "required-points");
    }

    public ArrayList<String> getRequiredProducts() {
        return NSDictionary.getArrayForKey(mDataDict, "required-products");
    }

    public String getSalePrice() {
        return NSDictionary.getDigitsForKey(mDataDict, "price");
    }

    public ArrayList<String> getStores() {
        return mStores;
    }

    public String getTitle() {
        String title = NSDictionary.getStringForKey(mDataDict, "title");
        if (title == null) {
            Collection<PaymentProduct> paymentProducts = mPaymentProducts.values();
            // HashMap iteration order is unspecified, so when several stores carry different
            // titles, which one is returned is not fixed.
            for (PaymentProduct paymentProduct : paymentProducts) {
                if (paymentProduct.getTitle() != null) {
                    title = paymentProduct.getTitle();
                    break;
                }
            }
        }
        return title;
    }

    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type", "normal");
    }

    /**
     * An empty "main-item" counts as absent; a lone item counts only when the product is not a
     * subscription.
     */
    public boolean hasMainItem() {
        String mainItem = NSDictionary.getStringForKey(mDataDict, "main-item");
        if ((mainItem != null) && (mainItem.length() > 0))
            return true;
        if (!isSubscription()) {
            if ((mItems != null) && (mItems.size() == 1))
                return true;
        }
        return false;
    }

    /**
     * Like the other flag getters, only the exact string "yes" gives true; an absent key or any
     * other value gives false.
     */
    public boolean instantItem() {
        String instantItem = NSDictionary.getStringForKey(mDataDict, "instant-item");
        return (instantItem != null) && instantItem.equals("yes");
    }

    public boolean instantPreview() {
        String instantPreview = NSDictionary.getStringForKey(mDataDict, "instant-preview");
        return (instantPreview != null) && instantPreview.equals("yes");
    }

    public boolean isAdultOnly() {
        String adultOnly = NSDictionary.getStringForKey(mDataDict, "adult-only");
        return (adultOnly != null) && adultOnly.equals("yes");
    }

    public boolean isConsumable() {
        String consumable = NSDictionary.getStringForKey(mDataDict, "consumable");
        return (consumable != null) && consumable.equals("yes");
    }

    public boolean isFreeOfCharge() {
        return mFreeOfCharge;
    }

    /**
     * Asks whatever product is stored, the invalid marker included; only a store with no entry
     * gives false.
     */
    public boolean isRenewableForStore(String store) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        if (paymentProduct != null) {
            return paymentProduct.isRenewable();
        }
        return false;
    }

    public boolean isSubscription() {
        String type = getType();
        return (type != null) && type.equals("subscription");
    }

    public boolean itemAddable() {
        String itemAddable = NSDictionary.getStringForKey(mDataDict, "item-addable");
        return (itemAddable != null) && itemAddable.equals("yes");
    }

    public boolean needsApproval() {
        String needsApproval = NSDictionary.getStringForKey(mDataDict, "needs-approval");
        return (needsApproval != null) && needsApproval.equals("yes");
    }

    /**
     * Checks the count first: stores [a, b] with only a mapped gives 1 != 2, so true; with equal
     * counts, any invalid marker still gives true.
     */
    public boolean needsUpdatingForPayment() {
        if (mStores.size() != mPaymentProducts.size())
            return true;

        Collection<PaymentProduct> paymentProducts = mPaymentProducts.values();
        for (PaymentProduct paymentProduct : paymentProducts) {
            if (paymentProduct == PaymentProduct.getInvalidProduct())
                return true;
        }
        return false;
    }

    /**
     * An explicit "no" or "yes" decides; otherwise a free product does not prompt and a paid one
     * does.
     */
    public boolean promptsPurchase() {
        String promptsPurchase = NSDictionary.getStringForKey(mDataDict, "prompts-purchase");
        if ((promptsPurchase != null) && promptsPurchase.equals("no"))
            return false;
        if ((promptsPurchase != null) && promptsPurchase.equals("yes"))
            return true;

        return !isFreeOfCharge();
    }

    /**
     * Builds a new dictionary rather than editing the current one, so a map already handed out by
     * getDataDict is left unchanged. A null list removes the "items" key, which keeps the
     * dictionary and mItems in step.
     */
    public void setItems(ArrayList<String> items) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>(mDataDict);
        dataDict.remove("items");
        if (items != null)
            dataDict.put("items", items);
        mItems = items;
        mDataDict = dataDict;
    }

    public void setPaymentProduct(PaymentProduct paymentProduct, String forStore) {
        // The invalid marker is one shared instance, so it never gets an owner. Any other value
        // must be non-null, or setOwner fails. The owner is given before the product is put: the
        // payment agent's worker thread sets it while the main thread may be polling the product.
        if (paymentProduct != PaymentProduct.getInvalidProduct())
            paymentProduct.setOwner(this);
        mPaymentProducts.put(forStore, paymentProduct);
    }

    /**
     * Takes the other product's list and dictionary references as they are, and keeps this
     * object's identifier and payment products.
     */
    public void updateWithProduct(StoreProduct product) {
        mStores = product.getStores();
        mFreeOfCharge = product.isFreeOfCharge();
        mItems = product.getItems();
        mDataDict = product.getDataDict();
    }

    /**
     * Any points type other than "normal" counts; an absent key does not.
     */
    public boolean usesPoints() {
        String pointsType = getPointsType();
        return (pointsType != null) && !pointsType.equals("normal");
    }

}
