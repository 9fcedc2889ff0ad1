/*
 * Handles a reward action once its product is known. It decides whether the reward still has to be
 * acquired, then either restores and opens items already owned or starts a purchase. The reward
 * product comes from the params when the controller finds one; otherwise it is the product passed
 * in.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreProduct;

class RewardProductHandler implements RunBlock {
    final MainViewBaseController owner;
    final PapyrusActionParams params;
    final StoreCatalog catalog;

    public RewardProductHandler(MainViewBaseController owner, PapyrusActionParams params, StoreCatalog catalog) {
        this.owner = owner;
        this.params = params;
        this.catalog = catalog;
    }

    @Override
    public void run(Object arg) {
        StoreProduct product = (StoreProduct)arg;

        StoreProduct rewardProduct = this.owner.getRewardProductForParams(this.params);
        if (rewardProduct == null)
            rewardProduct = product;

        boolean allowsExpiry = this.params.boolValueForProperty("allows-expiry", true);

        boolean downloadingNeeded;
        // Consumable and subscription rewards always need acquiring. Other rewards need it only
        // when the purchased products do not already contain their items, checked with
        // allows-expiry, which defaults to true.
        if (rewardProduct.isConsumable() || rewardProduct.isSubscription()) {
            downloadingNeeded = true;
        }
        else {
            downloadingNeeded = !this.owner.containsItemsForProductInPurchasedProducts(rewardProduct, allowsExpiry);
            // When the passed-in product is consumable and the reward product counts as purchased,
            // acquisition is skipped even if its items were not found above.
            if (product.isConsumable()) {
                if (this.owner.isProductPurchased(rewardProduct))
                    downloadingNeeded = false;
            }
        }

        boolean ignoresAddingItems = this.params.boolValueForProperty("ignores-adding-items", this.owner.ignoresAddingItems());
        if (!downloadingNeeded) {
            ArrayList rewardItemList = (ArrayList)NSArray.safeArray(rewardProduct.getItems());
            this.owner.queryItemListForIdentifiers(rewardItemList, false, new RewardItemListHandler(this, ignoresAddingItems, rewardProduct));
        }
        else {
            // The purchase is for the passed-in product, not the reward product. The follow-up
            // action and script from the params are then scheduled on the controller's action
            // dispatcher.
            this.owner.purchaseProductWithParams(this.params, product, this.catalog, ignoresAddingItems);
            this.owner.scheduleActionWhenDoneWithParams(this.params, this.owner.mActionDispatcher);
            this.owner.scheduleScriptWhenDoneWithParams(this.params, this.owner.mActionDispatcher);
        }
    }
}
