/*
 * Describes a GET for one points entry at points/<identifier>. No parameters are set, and the
 * handler is only stored for getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StorePointsDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StorePointsDataRequest(String identifier, RunBlock handler) {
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
        return String.format("points/%s", mIdentifier);
    }
}
