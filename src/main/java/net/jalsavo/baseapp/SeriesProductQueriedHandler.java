/*
 * Called with the StoreProduct found for the "product" param. It starts that product's purchase
 * with the chain's params and catalog and the adding flag resolved by SeriesItemStatusHandler, and
 * sets no pending-open fields.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

class SeriesProductQueriedHandler implements RunBlock {
    final SeriesItemStatusHandler parent;
    final boolean ignoresAdding;

    public SeriesProductQueriedHandler(SeriesItemStatusHandler parent, boolean ignoresAdding) {
        this.parent = parent;
        this.ignoresAdding = ignoresAdding;
    }

    @Override
    public void run(Object arg) {
        StoreProduct product = (StoreProduct)arg;

        this.parent.parent.owner.purchaseProductWithParams(this.parent.parent.params, product, this.parent.parent.catalog, this.ignoresAdding);
    }
}
