/*
 * Starts the product preview chain. It receives a StoreProduct, queries the store for the
 * product's item identifiers, and hands the resulting item list to a ProductSeriesHandler that
 * also keeps the product for the last step.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.StoreProduct;

class ProductItemsHandler implements RunBlock {
    final MainViewBaseController owner;
    final PapyrusActionParams params;

    public ProductItemsHandler(MainViewBaseController owner, PapyrusActionParams params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run(Object arg) {
        // Assumes the callback argument is a StoreProduct.
        StoreProduct product = (StoreProduct)arg;

        ArrayList itemList = (ArrayList)NSArray.safeArray(product.getItems());
        this.owner.queryItemListForIdentifiers(itemList, false, new ProductSeriesHandler(this, product));
    }
}
