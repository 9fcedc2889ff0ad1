/*
 * Asks for several products at once by POST to "products". The identifier list is stored under the
 * "products" parameter, which the base class serializes into the JSON body.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

public class StoreProductListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreProductListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        setValueForKey("products", identifiers);
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    @Override
    public String getPathForURL() {
        return "products";
    }

}
