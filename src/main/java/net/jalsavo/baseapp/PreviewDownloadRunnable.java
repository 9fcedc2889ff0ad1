/*
 * Deferred task that asks the controller to download a given book item. Unlike the other download
 * runnables, it carries the item itself, because ProductItemPreviewHandler resolves that item into
 * a local variable rather than holding it in a field.
 */
package net.jalsavo.baseapp;

import net.jalsavo.papyrus.mybooks.MyBooksItem;

class PreviewDownloadRunnable implements Runnable {
    final ProductItemPreviewHandler parent;
    final MyBooksItem booksItem;

    public PreviewDownloadRunnable(ProductItemPreviewHandler parent, MyBooksItem booksItem) {
        this.parent = parent;
        this.booksItem = booksItem;
    }

    @Override
    public void run() {
        this.parent.parent.parent.owner.downloadItemImmediately(this.booksItem);
    }
}
