/*
 * Describes a GET for a single notification at notifications/<identifier>. It sets no parameters
 * and only stores the handler for getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreNotificationDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreNotificationDataRequest(String identifier, RunBlock handler) {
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
        return String.format("notifications/%s", mIdentifier);
    }
}
