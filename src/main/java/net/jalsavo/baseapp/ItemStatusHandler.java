/*
 * Decides what to do with a store item once its series query returns: buy it, restore and open it,
 * or restore it and download it first. If no purchased product contains the item, a "product"
 * param sends the request to a product lookup; otherwise a direct purchase starts. If a purchased
 * product contains it, the item is restored. Then an expired item raises an alert, a missing book
 * is downloaded, and a valid book opens at once. The paths that wait on a purchase or a download
 * write the book item, episode and location flag into the controller's pending-open fields.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

class ItemStatusHandler implements RunBlock {
    final BooksItemHandler parent;
    final StoreItem item;

    public ItemStatusHandler(BooksItemHandler parent, StoreItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public void run(Object arg) {
        StoreProduct purchasedProduct = this.parent.owner.getPurchasedProductContainsItem(this.item);
        if (purchasedProduct == null) {
            String productIdentifier = this.parent.params.valueForProperty("product");
            if (productIdentifier != null) {
                this.parent.owner.queryProductForIdentifier(productIdentifier, false, new ProductQueriedHandler(this));
            }
            else {
                // A direct purchase needs the network. Without it the user is alerted, and the
                // pending-open fields keep whatever values they already held.
                if (!BKNetwork.isNetworkReachable()) {
                    String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    this.parent.owner.alertMessage(msg);
                    return;
                }

                this.parent.owner.purchaseProductForItem(this.item);
                // These fields are written only after the purchase call has started, so they carry
                // this request's book, episode and flags.
                this.parent.owner.mIgnoresAddingItems = this.parent.ignoresAdding;
                this.parent.owner.mItemToOpen = this.parent.booksItem;
                this.parent.owner.mEpisodeToOpen = this.parent.episode;
                this.parent.owner.mIgnoreLocationWhenOpen = this.parent.ignoresLocation;
            }
        }
        else {
            ArrayList itemList = NSArray.getArrayWithObjects(this.item);
            this.parent.owner.restoreItems(itemList, this.parent.ignoresAdding, purchasedProduct);
            // Restoring always happens first. The expiry alert then replaces any open or download
            // for this book.
            if (this.parent.booksItem.isExpired()) {
                String msg = BKResources.getLocalizedString(R.string.msg_mybooks_026, "이용기간이 만료되었습니다.");
                this.parent.owner.alertMessage(msg);
            }
            else if (!this.parent.booksItem.hasValidBook()) {
                if (!BKNetwork.isNetworkReachable()) {
                    String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    this.parent.owner.alertMessage(msg);
                    return;
                }

                // The UI is frozen with a progress message before the download is queued through
                // BaseKit with a 10 ms delay, so it does not run inline inside this callback.
                String progressMessage = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                this.parent.owner.freezeWithProgressMessage(progressMessage);

                Runnable runnable = new BooksItemDownloadRunnable(this);
                BaseKit.performBlockAfterDelay(10L, runnable);

                // This records the same pending-open values as the purchase path, except for the
                // adding flag, which restoreItems has already received.
                this.parent.owner.mItemToOpen = this.parent.booksItem;
                this.parent.owner.mEpisodeToOpen = this.parent.episode;
                this.parent.owner.mIgnoreLocationWhenOpen = this.parent.ignoresLocation;
            }
            else {
                this.parent.owner.openBookForItem(this.parent.booksItem, this.parent.episode, this.parent.ignoresLocation);
            }
        }
    }
}
