/*
 * Wraps one store notification: the identifier and title are held directly, and the message is
 * read from the data dictionary under "message". updateWithNotification replaces the title and
 * dictionary with those of a newer notification. It keeps the identifier and shares the other's
 * dictionary object.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class StoreNotification {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StoreNotification(String identifier, String title, HashMap<String,Object> dataDict) {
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

    public String getMessage() {
        return NSDictionary.getStringForKey(mDataDict, "message");
    }

    public String getTitle() {
        return mTitle;
    }

    public void updateWithNotification(StoreNotification notification) {
        mTitle = notification.getTitle();
        mDataDict = notification.getDataDict();
    }
}
