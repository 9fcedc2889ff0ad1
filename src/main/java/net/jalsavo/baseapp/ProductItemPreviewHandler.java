/*
 * Last step of the product preview chain. Once the series query for the product's items returns,
 * it resolves the product's main item, registers it as a preview under that product, and opens or
 * downloads its book. The episode, location and adding flags come from the action params held two
 * levels up in ProductItemsHandler. The adding flag falls back to the controller's own setting. A
 * product without a main item is ignored.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.StoreItem;

class ProductItemPreviewHandler implements RunBlock {
    final ProductSeriesHandler parent;

    public ProductItemPreviewHandler(ProductSeriesHandler parent) {
        this.parent = parent;
    }

    @Override
    public void run(Object arg) {
        // The series result argument is unused; everything here is looked up from the product's
        // main item.
        if (this.parent.product.hasMainItem()) {
            StoreItem mainItem = this.parent.parent.owner.mMainStore.getItemForIdentifier(this.parent.product.getMainItem());
            // Neither lookup result is checked for null. The main item must therefore already be
            // in mMainStore, and its identifier must already be in mBooksStorage.
            MyBooksItem booksItem = this.parent.parent.owner.mBooksStorage.getItemForIdentifier(mainItem.getIdentifier());

            String episode = this.parent.parent.params.valueForProperty("episode");
            // The location flag defaults to false when the params leave it unset.
            boolean ignoresLocation = this.parent.parent.params.boolValueForProperty("ignores-recent-location", false);
            boolean ignoresAdding = this.parent.parent.params.boolValueForProperty("ignores-adding-items", this.parent.parent.owner.ignoresAddingItems());
            ArrayList itemList = NSArray.getArrayWithObjects(mainItem);
            this.parent.parent.owner.previewItems(itemList, ignoresAdding, this.parent.product);

            if (!booksItem.hasValidBook()) {
                if (!BKNetwork.isNetworkReachable()) {
                    String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                    this.parent.parent.owner.alertMessage(msg);
                    return;
                }

                String progressMessage = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
                this.parent.parent.owner.freezeWithProgressMessage(progressMessage);

                // The book item is passed to the runnable explicitly because it exists only as a
                // local variable here, not as a field of this handler.
                Runnable runnable = new PreviewDownloadRunnable(this, booksItem);
                BaseKit.performBlockAfterDelay(10L, runnable);

                this.parent.parent.owner.mItemToOpen = booksItem;
                this.parent.parent.owner.mEpisodeToOpen = episode;
                this.parent.parent.owner.mIgnoreLocationWhenOpen = ignoresLocation;
            }
            else {
                this.parent.parent.owner.openBookForItem(booksItem, episode, ignoresLocation);
            }
        }
    }
}
