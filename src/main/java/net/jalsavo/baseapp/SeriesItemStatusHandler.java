/*
 * Runs after the series query for an item and decides what happens to the target book item. An
 * unpurchased preview item is registered as a preview. Any other unpurchased item goes to a
 * product lookup when the "product" param is present, or to a direct purchase otherwise. A
 * purchased item is restored first. In both the preview and the purchased case, a book already in
 * the download queue prompts the user to cancel, and any other book is scheduled for download.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

class SeriesItemStatusHandler implements RunBlock {
    final SeriesItemHandler parent;
    final StoreItem item;

    public SeriesItemStatusHandler(SeriesItemHandler parent, StoreItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public void run(Object arg) {
        StoreProduct purchasedProduct = this.parent.owner.getPurchasedProductContainsItem(this.item);
        // The adding flag falls back to the controller's own setting when the params leave it
        // unset. It is resolved once here and reused on every path.
        boolean ignoresAdding = this.parent.params.boolValueForProperty("ignores-adding-items", this.parent.owner.ignoresAddingItems());
        if (purchasedProduct == null) {
            // 구매하지 않은 상태
            if (this.parent.booksItem.getType().equals("preview")) {
                ArrayList itemList = NSArray.getArrayWithObjects(this.item);
                this.parent.owner.previewItems(itemList, ignoresAdding, null);

                // 아직 다운로드 중인 상태인 경우 : 백그라운드에서 다운로드 중 이므로 다운로드 중단 여부 묻기
                if (this.parent.owner.mBooksStorage.containsItemInDownloadQueue(this.parent.booksItem)) {
                    this.parent.owner.promptToCancelDownloadingItem(this.parent.booksItem);
                }
                // 다운로드 시작하기
                else {
                    this.parent.owner.scheduleDownloadingItem(this.parent.booksItem);
                }
            }
            else {
                String productIdentifier = this.parent.params.valueForProperty("product");
                if (productIdentifier != null) {
                    // The already resolved adding flag is passed along, so
                    // SeriesProductQueriedHandler does not read the params again.
                    this.parent.owner.queryProductForIdentifier(productIdentifier, false, new SeriesProductQueriedHandler(this, ignoresAdding));
                }
                else {
                    if (!BKNetwork.isNetworkReachable()) {
                        String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                        this.parent.owner.alertMessage(msg);
                        return;
                    }

                    // Unlike ItemStatusHandler, this path records only the adding flag. No
                    // pending-open book, episode or location values are set.
                    this.parent.owner.purchaseProductForItem(this.item);
                    this.parent.owner.mIgnoresAddingItems = ignoresAdding;
                }
            }
        }
        else {
            // 이미 구매한 상태
            ArrayList itemList = NSArray.getArrayWithObjects(this.item);
            this.parent.owner.restoreItems(itemList, ignoresAdding, purchasedProduct);

            // 아직 다운로드 중인 상태인 경우 : 백그라운드에서 다운로드 중 이므로 다운로드 중단 여부 묻기
            if (this.parent.owner.mBooksStorage.containsItemInDownloadQueue(this.parent.booksItem)) {
                this.parent.owner.promptToCancelDownloadingItem(this.parent.booksItem);
            }
            // 다운로드 시작하기
            else {
                this.parent.owner.scheduleDownloadingItem(this.parent.booksItem);
            }
        }
    }
}
