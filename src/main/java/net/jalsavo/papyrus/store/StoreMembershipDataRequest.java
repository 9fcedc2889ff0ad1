/*
 * Describes a GET for one membership at memberships/<identifier>. No parameters are set, and the
 * handler is only stored for getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreMembershipDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreMembershipDataRequest(String identifier, RunBlock handler) {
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
        return String.format("memberships/%s", mIdentifier);
    }
}
