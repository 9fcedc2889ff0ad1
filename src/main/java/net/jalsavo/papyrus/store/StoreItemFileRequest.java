/*
 * Downloads one item's file with a POST to items/<identifier>/download. It sends the item
 * identifier and the requested type, plus the item's download URL when it has one.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import net.jalsavo.basekit.NSURL;

public class StoreItemFileRequest extends StoreFileRequest {
    private final StoreItem mItem;

    public StoreItemFileRequest(StoreItem item, String type) {
        super();
        mItem = item;
        // パラメータを設定する
        setValueForKey("item", item.getIdentifier());
        setValueForKey("item_type", type);
        Uri downloadURL = item.getDownloadURL();
        if (downloadURL != null) {
            setValueForKey("url", NSURL.getAbsoluteString(downloadURL));
        }
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public StoreItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        return String.format("items/%s/download", mItem.getIdentifier());
    }

    @Override
    public void setFilename(String filename) {
        // アイテムのファイルではパスを変更しない
    }
}
