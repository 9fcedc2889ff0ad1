/*
 * Deferred task that asks the controller to download the book item held by the PreviewItemHandler
 * at the root of its chain.
 */
package net.jalsavo.baseapp;

class ItemDownloadRunnable implements Runnable {
    final PreviewSeriesHandler parent;

    public ItemDownloadRunnable(PreviewSeriesHandler parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.parent.owner.downloadItemImmediately(this.parent.parent.booksItem);
    }
}
