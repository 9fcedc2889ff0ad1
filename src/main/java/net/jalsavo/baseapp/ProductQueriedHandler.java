/*
 * Called with the StoreProduct found for the request's "product" param. It starts that product's
 * purchase using the original params, catalog and adding flag from BooksItemHandler, then records
 * the book item, episode and location flag as the controller's pending-open values.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class ProductQueriedHandler implements RunBlock {
    final ItemStatusHandler parent;

    public ProductQueriedHandler(ItemStatusHandler parent) {
        this.parent = parent;
    }

    @Override
    public void run(Object arg) {
        StoreProduct product = (StoreProduct)arg;

        this.parent.parent.owner.purchaseProductWithParams(this.parent.parent.params, product, this.parent.parent.catalog, this.parent.parent.ignoresAdding);
        this.parent.parent.owner.mItemToOpen = this.parent.parent.booksItem;
        this.parent.parent.owner.mEpisodeToOpen = this.parent.parent.episode;
        this.parent.parent.owner.mIgnoreLocationWhenOpen = this.parent.parent.ignoresLocation;
    }
}
