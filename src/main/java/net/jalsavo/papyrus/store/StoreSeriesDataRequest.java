/*
 * Describes a GET request for one series, addressed by putting its identifier in the URL path and
 * carrying a handler that the caller gets back through getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreSeriesDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreSeriesDataRequest(String identifier, RunBlock handler) {
        super();
        mIdentifier = identifier;
        mHandler = handler;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getPathForURL() {
        // The identifier is inserted as is, so "abc" gives "series/abc", and a null identifier
        // gives "series/null" through String.format.
        return String.format("series/%s", mIdentifier);
    }
}
