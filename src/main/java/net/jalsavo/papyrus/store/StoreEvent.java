/*
 * Wraps one store event: an identifier, a title and a dictionary of server values that the getters
 * read by key. The message, type and URL getters read string values from that dictionary, and the
 * boolean flags turn "yes" strings into true. A separate submit dictionary is kept alongside and
 * survives updateWithEvent.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class StoreEvent {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;
    private HashMap<String,Object> mSubmitDict;

    public StoreEvent(String identifier, String title, HashMap<String,Object> dataDict) {
        super();
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getDoneMessage() {
        return NSDictionary.getStringForKey(mDataDict, "done-message");
    }

    public String getFailMessage() {
        return NSDictionary.getStringForKey(mDataDict, "fail-message");
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getInfoMessage() {
        return NSDictionary.getStringForKey(mDataDict, "info-message");
    }

    public String getMessage() {
        return NSDictionary.getStringForKey(mDataDict, "message");
    }

    public HashMap<String,Object> getSubmitDict() {
        return mSubmitDict;
    }

    public String getSuccessMessage() {
        return NSDictionary.getStringForKey(mDataDict, "success-message");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    public String getURL() {
        return NSDictionary.getStringForKey(mDataDict, "url");
    }

    public boolean isDuplicatable() {
        String duplicatable = NSDictionary.getStringForKey(mDataDict,"duplicatable");

        // Only the exact, case-sensitive string "yes" counts; a missing key, "Yes" or "true" all
        // give false. The two flags below use the same rule.
        if (duplicatable!=null && duplicatable.equals("yes")) {
            return true;
        }

        return false;
    }

    public boolean isLoginRequired() {
        String loginRequired = NSDictionary.getStringForKey(mDataDict,"login-required");

        if (loginRequired!=null && loginRequired.equals("yes")) {
            return true;
        }

        return false;
    }

    public boolean isQuietMode() {
        String quietMode = NSDictionary.getStringForKey(mDataDict,"quiet-mode");

        if (quietMode!=null && quietMode.equals("yes")) {
            return true;
        }

        return false;
    }

    public void setSubmitDict(HashMap<String,Object> submitDict) {
        mSubmitDict = submitDict;
    }

    /**
     * Takes the title and data from a newer copy of the event but keeps this object's identifier
     * and submit dictionary, so references to this instance stay valid. The dictionary is shared
     * by reference, not copied.
     */
    public void updateWithEvent(StoreEvent event) {
        mTitle = event.getTitle();
        mDataDict = event.getDataDict();
    }

}
