/*
 * Middle step of the product preview chain. It takes the item list returned by the identifier
 * query and requests those items' series, passing a ProductItemPreviewHandler that reaches the
 * product through this handler.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class ProductSeriesHandler implements RunBlock {
    final ProductItemsHandler parent;
    final StoreProduct product;

    public ProductSeriesHandler(ProductItemsHandler parent, StoreProduct product) {
        this.parent = parent;
        this.product = product;
    }

    @Override
    public void run(Object arg) {
        ArrayList itemList = (ArrayList)arg;
        this.parent.owner.querySeriesListForItems(itemList, new ProductItemPreviewHandler(this));
    }
}
