/*
 * Builds a GET request for one event by identifier, for example "events/spring" for identifier
 * "spring", and carries the handler that receives the parsed data.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreEventDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreEventDataRequest(String identifier, RunBlock handler) {
        super();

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
        return String.format("events/%s", mIdentifier);
    }

}
