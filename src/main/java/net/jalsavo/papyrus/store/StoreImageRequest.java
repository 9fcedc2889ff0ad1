/*
 * Builds a POST request to images/<name> whose response is stored as a file. It is tagged with the
 * catalog's app ID and sends the catalog name and the screen orientation as parameters.
 */
package net.jalsavo.papyrus.store;

public class StoreImageRequest extends StoreFileRequest {
    private StoreCatalog mCatalog;
    private String mName;

    public StoreImageRequest(StoreCatalog catalog, String name, boolean isLandscape, boolean isRetina) {
        super();
        mCatalog = catalog;
        mName = name;
        // フェイクIDを設定する
        setFakeAppID(catalog.getAppID());
        // パラメータを設定する
        setValueForKey("catalog_id", mCatalog.getName());
        // Example: isLandscape true sends orientation "landscape"; false sends "portrait".
        setValueForKey("orientation", isLandscape ? "landscape" : "portrait");
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getPathForURL() {
        return String.format("images/%s", mName);
    }
}
