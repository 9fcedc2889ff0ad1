/*
 * First step of a chained asynchronous lookup. It receives a store item, asks the controller for
 * that item's series list, and passes a new ItemStatusHandler to run when the query returns. The
 * fields carry the open request (params, catalog, target book item, episode and flags) down the
 * chain, where later handlers read them through their parent reference.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;

class BooksItemHandler implements RunBlock {
    final MainViewBaseController owner;
    final PapyrusActionParams params;
    final StoreCatalog catalog;
    final boolean ignoresAdding;
    final MyBooksItem booksItem;
    final String episode;
    final boolean ignoresLocation;

    public BooksItemHandler(MainViewBaseController owner, PapyrusActionParams params, StoreCatalog catalog, boolean ignoresAdding, MyBooksItem booksItem, String episode, boolean ignoresLocation) {
        this.owner = owner;
        this.params = params;
        this.catalog = catalog;
        this.ignoresAdding = ignoresAdding;
        this.booksItem = booksItem;
        this.episode = episode;
        this.ignoresLocation = ignoresLocation;
    }

    @Override
    public void run(Object arg) {
        // The callback argument is assumed to be a StoreItem; any other type throws
        // ClassCastException here.
        StoreItem item = (StoreItem)arg;

        this.owner.querySeriesListForItems(NSArray.getArrayWithObjects(item), new ItemStatusHandler(this, item));
    }
}
