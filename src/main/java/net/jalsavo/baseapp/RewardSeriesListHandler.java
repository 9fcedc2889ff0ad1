/*
 * Final step of the reward chain. It restores the item list it was given, with the stored adding
 * flag and no product, then opens the book from the request params when the reward product has a
 * main item.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class RewardSeriesListHandler implements RunBlock {
    final RewardItemListHandler parent;
    final ArrayList itemList;

    public RewardSeriesListHandler(RewardItemListHandler parent, ArrayList itemList) {
        this.parent = parent;
        this.itemList = itemList;
    }

    @Override
    public void run(Object arg) {
        this.parent.parent.owner.restoreItems(this.itemList, this.parent.ignoresAdding, null);
        if (this.parent.product.hasMainItem()) {
            this.parent.parent.owner.openBookForItemWithParams(this.parent.parent.params, this.parent.product);
        }
    }
}
