/*
 * Fetches one product by GET from "products/<identifier>" and keeps a handler for the caller to
 * run with the result.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.RunBlock;

public class StoreProductDataRequest extends StoreDataRequest {
    private String mIdentifier;
    private RunBlock mHandler;

    public StoreProductDataRequest(String identifier, RunBlock handler) {
        mIdentifier = identifier;
        mHandler = handler;
        // The check is case-sensitive; for example, "p_abc" becomes "P_ABC", and the uppercased
        // form is also what the URL path uses.
        if (mIdentifier.startsWith("p_"))
            mIdentifier = mIdentifier.toUpperCase();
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
        return String.format("products/%s", mIdentifier);
    }

}
