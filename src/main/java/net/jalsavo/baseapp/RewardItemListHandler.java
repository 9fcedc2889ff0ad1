/*
 * Receives the reward product's items from the identifier query and requests their series. The
 * same item list is handed to RewardSeriesListHandler so that it restores exactly these items
 * afterwards.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class RewardItemListHandler implements RunBlock {
    final RewardProductHandler parent;
    final boolean ignoresAdding;
    final StoreProduct product;

    public RewardItemListHandler(RewardProductHandler parent, boolean ignoresAdding, StoreProduct product) {
        this.parent = parent;
        this.ignoresAdding = ignoresAdding;
        this.product = product;
    }

    @Override
    public void run(Object arg) {
        ArrayList itemList = (ArrayList)arg;
        this.parent.owner.querySeriesListForItems(itemList, new RewardSeriesListHandler(this, itemList));
    }
}
