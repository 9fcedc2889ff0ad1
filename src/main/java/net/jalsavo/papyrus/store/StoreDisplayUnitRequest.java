/*
 * Builds a GET request for one display unit of a catalog in a given store. It keeps the caller's
 * handler so the result can be delivered to it.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreDisplayUnitRequest extends StoreDataRequest {
    private String mIdentifier;
    private StoreCatalog mCatalog;
    private String mStore;
    private RunBlock mHandler;

    public StoreDisplayUnitRequest(String identifier, StoreCatalog catalog, String store, RunBlock handler) {
        super();

        mIdentifier = identifier;
        mCatalog = catalog;
        mStore = store;
        mHandler = handler;

        setFakeAppID(catalog.getAppID());
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getPathForURL() {
        // For catalog name "books", store "android" and identifier "home" this gives
        // "catalogs/books.android/home".
        return String.format("catalogs/%s.%s/%s", mCatalog.getName(), mStore, mIdentifier);
    }

    public String getStore() {
        return mStore;
    }
}
