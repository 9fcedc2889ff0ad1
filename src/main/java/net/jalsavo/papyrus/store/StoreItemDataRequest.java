/*
 * Describes a GET request for one item at items/<identifier>. It sets no parameters and keeps a
 * handler that is only stored here and returned by getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreItemDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreItemDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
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
        return String.format("items/%s", mIdentifier);
    }
}
