/*
 * Starts the series chain for a book item. It receives that item's store item, queries the store
 * for the series identifiers the item lists, and passes a SeriesItemStatusHandler that chooses
 * between preview, purchase, restore and download. The fields carry the request params, catalog
 * and target book item.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;

class SeriesItemHandler implements RunBlock {
    final MainViewBaseController owner;
    final PapyrusActionParams params;
    final MyBooksItem booksItem;
    final StoreCatalog catalog;

    public SeriesItemHandler(MainViewBaseController owner, PapyrusActionParams params, MyBooksItem booksItem, StoreCatalog catalog) {
        this.owner = owner;
        this.params = params;
        this.booksItem = booksItem;
        this.catalog = catalog;
    }

    @Override
    public void run(Object arg) {
        // Assumes the callback argument is a StoreItem.
        StoreItem item = (StoreItem)arg;

        ArrayList itemIdentifiers = (ArrayList)NSArray.safeArray(item.getSeries());
        this.owner.querySeriesListForIdentifiers(
                itemIdentifiers,
                false,
                new SeriesItemStatusHandler(this, item));
    }
}
