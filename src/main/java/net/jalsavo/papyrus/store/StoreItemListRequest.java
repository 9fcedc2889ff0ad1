/*
 * Fetches several items with one POST to items, sending the whole identifier list under the
 * "items" key and storing the handler for getHandler. It shares the items path with
 * StoreItemQueryRequest and differs only in its body.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

public class StoreItemListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreItemListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        setValueForKey("items", identifiers);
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
        return "items";
    }
}
