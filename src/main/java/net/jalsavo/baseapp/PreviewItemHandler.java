/*
 * Starts the preview chain. It receives a store item, asks the controller for that item's series
 * list, and passes a PreviewSeriesHandler that marks the item as a preview and then opens or
 * downloads the book. Its fields hold the target book item, episode and flags for that later step.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;

class PreviewItemHandler implements RunBlock {
    final MainViewBaseController owner;
    final boolean ignoresAdding;
    final MyBooksItem booksItem;
    final String episode;
    final boolean ignoresLocation;

    public PreviewItemHandler(MainViewBaseController owner, boolean ignoresAdding, MyBooksItem booksItem, String episode, boolean ignoresLocation) {
        this.owner = owner;
        this.ignoresAdding = ignoresAdding;
        this.booksItem = booksItem;
        this.episode = episode;
        this.ignoresLocation = ignoresLocation;
    }

    @Override
    public void run(Object arg) {
        // Assumes the callback argument is a StoreItem.
        StoreItem item = (StoreItem)arg;

        ArrayList sourceList = NSArray.getArrayWithObjects(item);
        this.owner.querySeriesListForItems(sourceList, new PreviewSeriesHandler(this, item));
    }
}
