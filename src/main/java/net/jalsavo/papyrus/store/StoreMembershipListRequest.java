/*
 * Requests several memberships in one POST to memberships, sending the given identifier list under
 * the "memberships" key. The same list is kept for getIdentifiers, and the handler is only stored
 * for getHandler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

public class StoreMembershipListRequest extends StoreDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreMembershipListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;
        // パラメータを設定する
        setValueForKey("memberships", identifiers);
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
        return "memberships";
    }
}
