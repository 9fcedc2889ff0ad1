/*
 * Once the series query for a preview item returns, this registers the item as a preview and then
 * either opens its book directly or downloads it first. The series result passed to run is not
 * used. The handler works only from the item and the request stored in its PreviewItemHandler
 * parent.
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

class PreviewSeriesHandler implements RunBlock {
    final PreviewItemHandler parent;
    final StoreItem item;

    public PreviewSeriesHandler(PreviewItemHandler parent, StoreItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public void run(Object arg) {
        ArrayList itemList = NSArray.getArrayWithObjects(this.item);
        // The product argument is null here, while ProductItemPreviewHandler passes the product it
        // previews.
        this.parent.owner.previewItems(itemList, this.parent.ignoresAdding, null);

        if (!this.parent.booksItem.hasValidBook()) {
            // The download needs the network. If it is unreachable, the user is alerted and
            // nothing more happens, although previewItems has already run above.
            if (!BKNetwork.isNetworkReachable()) {
                String msg = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
                this.parent.owner.alertMessage(msg);
                return;
            }

            String progressMessage = BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중");
            this.parent.owner.freezeWithProgressMessage(progressMessage);

            Runnable runnable = new ItemDownloadRunnable(this);
            BaseKit.performBlockAfterDelay(10L, runnable);

            this.parent.owner.mItemToOpen = this.parent.booksItem;
            this.parent.owner.mEpisodeToOpen = this.parent.episode;
            this.parent.owner.mIgnoreLocationWhenOpen = this.parent.ignoresLocation;
        }
        else {
            this.parent.owner.openBookForItem(this.parent.booksItem, this.parent.episode, this.parent.ignoresLocation);
        }
    }
}
