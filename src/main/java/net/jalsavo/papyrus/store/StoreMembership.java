package net.jalsavo.papyrus.store;

import java.util.HashMap;

/**
 * A membership of the catalog, built the same way as StorePoints from its identifier, title and
 * data dictionary.
 */
public class StoreMembership {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreMembership(String identifier, String title, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The identifier is kept. The title and data map are taken from the other object, and the map
     * becomes the same object.
     */
    public void updateWithMembership(StoreMembership membership) {
        mTitle = membership.getTitle();
        mDataDict = membership.getDataDict();
    }
}
