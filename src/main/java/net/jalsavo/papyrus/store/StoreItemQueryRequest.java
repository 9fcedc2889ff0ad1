/*
 * Looks up items by product identifier with a POST to items, the same path as
 * StoreItemListRequest. Its body nests the identifier as query then product_id instead of sending
 * an identifier list.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.basekit.RunBlock;

public class StoreItemQueryRequest extends StoreDataRequest {
    private String mProductIdentifier;
    private RunBlock mHandler;

    public StoreItemQueryRequest(String productIdentifier, RunBlock handler) {
        mProductIdentifier = productIdentifier;
        mHandler = handler;
        // パラメータを設定する
        HashMap<String,Object> query = new HashMap<>();
        query.put("product_id", productIdentifier);
        setValueForKey("query", query);
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    @Override
    public String getPathForURL() {
        return "items";
    }
}
