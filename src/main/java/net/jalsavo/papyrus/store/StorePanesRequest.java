/*
 * Describes a GET for a named pane set of a catalog at panes/<catalog identifier>/<name>, with an
 * optional category parameter and a stored handler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StorePanesRequest extends StoreDataRequest {
    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private RunBlock mHandler;

    public StorePanesRequest(StoreCatalog catalog, String name, String category, RunBlock handler) {
        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mHandler = handler;
        // パラメータを設定する
        if (category != null) {
            setValueForKey("category", category);
        }
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getCategory() {
        return mCategory;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPathForURL() {
        // Uses the catalog's identifier, not its name as StoreImageRequest does, so mCatalog must
        // be non-null when the URL is built.
        return String.format("panes/%s/%s", mCatalog.getIdentifier(), mName);
    }
}
