/*
 * Deferred task that asks the controller to download the book item held by the root
 * BooksItemHandler of its handler chain.
 */
package net.jalsavo.baseapp;

class BooksItemDownloadRunnable implements Runnable {
    final ItemStatusHandler parent;

    public BooksItemDownloadRunnable(ItemStatusHandler parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.parent.owner.downloadItemImmediately(this.parent.parent.booksItem);
    }
}
