/*
 * Describes a POST request for a catalog file in a given store. It carries the catalog's app ID
 * and, when known, its version, and its path is built from the catalog name and the store.
 */
package net.jalsavo.papyrus.store;

public class StoreCatalogFileRequest extends StoreFileRequest {
    private StoreCatalog mCatalog;
    private String mStore;


    public StoreCatalogFileRequest(StoreCatalog catalog, String store) {
        super();
        mCatalog = catalog;
        mStore = store;

        setFakeAppID(catalog.getAppID());

        String version = catalog.getVersion();
        if (version != null) {
            setValueForKey("version", version);
        }
    }


    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        // For catalog name "books" and store "android" this gives "catalogs/books.android".
        return String.format("catalogs/%s.%s", mCatalog.getName(), mStore);
    }

    @Override
    public void setFilename(String filename) {
        // Catalog requests ignore any file name set on them.
    }

}
