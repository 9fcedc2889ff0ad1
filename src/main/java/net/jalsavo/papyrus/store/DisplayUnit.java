/*
 * Describes one displayable store item: an identifier, type, owner, a data dictionary and an
 * optional environment map. Most accessors read string flags from the data dictionary and treat
 * only the exact value "yes" as true; isSelectable works the other way round. appendDataDict and
 * prependDataDict merge keys with opposite precedence, and both write "id" back to the identifier.
 * getTransient returns one shared, lazily created unit that is marked extended and has fixed
 * identifier, type and owner strings.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class DisplayUnit {

    /**
     * Created on the first getTransient call and reused afterwards; its data holds only
     * "transient" = "yes".
     */
    private static DisplayUnit sTransient = null;

    private String mIdentifier;
    private String mType;
    private String mOwner;
    private HashMap<String,Object> mDataDict;
    private HashMap<String,Object> mEnvironment;
    private boolean mExtended;

    public DisplayUnit(String identifier, String type, String owner, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mType = type;
        mOwner = owner;
        // The map reference is stored as passed, so changes the caller makes to that map later
        // show up here.
        mDataDict = dataDict;
    }

    public static DisplayUnit getTransient() {
        if (sTransient == null) {
            HashMap<String,Object> dataDict = new HashMap<String,Object>() {{
                put("transient", "yes");
            }};

            sTransient = new DisplayUnit("__TRANSIENT__", "anonymous", "__UNKNOWN__", dataDict);
            sTransient.setExtended(true);
        }

        return sTransient;
    }

    public void appendDataDict(HashMap<String,Object> appendingDataDict) {
        // Works on a fresh copy, so a map returned earlier by getDataDict is not changed. Appended
        // values win, so {title: "A"} plus {title: "B"} gives "B". "id" is written last so neither
        // side can override it.
        HashMap<String,Object> dataDict = NSDictionary.safeDictionary(mDataDict);

        dataDict = new HashMap<String, Object>(dataDict);
        dataDict.putAll(appendingDataDict);
        dataDict.put("id", mIdentifier);

        mDataDict = dataDict;
    }

    /**
     * Every keyword must match. A match is a case-insensitive substring of a listed field, or of
     * any string value when no fields are given. An empty keyword list returns true.
     */
    public boolean containsKeywords(ArrayList<String> keywords, ArrayList<String> keywordFields) {
        for (String keyword : keywords) {
            boolean hasKeyword = false;
            if (keywordFields != null && keywordFields.size() > 0) {
                for (String fieldName : keywordFields) {
                    Object objectValue = NSDictionary.getStringForKey(mDataDict, fieldName);
                    // A null result fails instanceof and counts as no match.
                    if (objectValue instanceof String) {
                        String stringValue = (String)objectValue;
                        if (stringValue != null && stringValue.toLowerCase().contains(keyword.toLowerCase())) {
                            hasKeyword = true;
                            break;
                        }
                    }
                }
            } else {
                for (Object objectValue : mDataDict.values()) {
                    // Values that are not strings are skipped.
                    if (objectValue instanceof String) {
                        String stringValue = (String)objectValue;
                        if (stringValue.toLowerCase().contains(keyword.toLowerCase())) {
                            hasKeyword = true;
                            break;
                        }
                    }
                }
            }

            if (hasKeyword == false) return false;
        }

        return true;
    }

    public String getCover() {
        // Falls back to "<item>_cover.jpg", then to the identifier. With no "cover" or "item" and
        // an id of "b12", the result is "b12_cover.jpg".
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            String coverName = NSDictionary.getStringForKey(mDataDict, "item");
            if (coverName == null) coverName = mIdentifier;

            cover = String.format("%s_cover.jpg", coverName);
        }

        return cover;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }


    public HashMap<String,Object> getEnvironment() {
        return mEnvironment;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getNavibarTitle() {
        String title = NSDictionary.getStringForKey(mDataDict, "navibar-title");
        // Uses "title" when no "navibar-title" is set.
        if (title == null) title = NSDictionary.getStringForKey(mDataDict, "title");
        return title;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getTrackCode() {
        String trackCode = NSDictionary.getStringForKey(mDataDict, "track-code");
        // Defaults to the identifier when no "track-code" is set.
        if (trackCode == null) trackCode = mIdentifier;

        return trackCode;
    }

    public String getType() {
        return mType;
    }

    public boolean hasOwnNavibar() {
        String value = NSDictionary.getStringForKey(mDataDict, "has-own-navibar");
        return (value != null && value.equals("yes"));
    }

    public boolean hasOwnSbml() {
        String value = NSDictionary.getStringForKey(mDataDict, "has-own-sbml");
        return (value != null && value.equals("yes"));
    }

    public boolean hasOwnTitle() {
        String value = NSDictionary.getStringForKey(mDataDict, "has-own-title");
        return (value != null && value.equals("yes"));
    }

    public boolean hidesNavibar() {
        String value = NSDictionary.getStringForKey(mDataDict, "hides-navibar");
        return (value != null && value.equals("yes"));
    }

    public boolean hidesToolbar() {
        String value = NSDictionary.getStringForKey(mDataDict, "hides-toolbar");
        return (value != null && value.equals("yes"));
    }

    public boolean isAdultOnly() {
        String value = NSDictionary.getStringForKey(mDataDict, "adult-only");
        return (value != null && value.equals("yes"));
    }

    public boolean isDataDownloadable() {
        String value = NSDictionary.getStringForKey(mDataDict, "data-downloadable");
        return (value != null && value.equals("yes"));
    }

    public boolean isExtended() {
        return mExtended;
    }

    public boolean isLoginRequired() {
        String value = NSDictionary.getStringForKey(mDataDict, "login-required");
        return (value != null && value.equals("yes"));
    }

    public boolean isPasscodeRequired() {
        String value = NSDictionary.getStringForKey(mDataDict, "passcode-required");
        return (value != null && value.equals("yes"));
    }

    public boolean isRoundedCorners() {
        String value = NSDictionary.getStringForKey(mDataDict, "rounded-corners");
        return (value != null && value.equals("yes"));
    }

    public boolean isSelectable() {
        String value = NSDictionary.getStringForKey(mDataDict, "selectable");
        // Unlike the other flags, this defaults to true and is false only for the exact value
        // "no".
        return !(value != null && value.equals("no"));
    }

    public void prependDataDict(HashMap<String,Object> prependingDataDict) {
        // Existing values win over prepended ones, so prepending {title: "B"} to {title: "A"}
        // keeps "A". "id" is again forced to the identifier.
        HashMap<String,Object> dataDict = new HashMap<String,Object>(prependingDataDict);
        dataDict.putAll(NSDictionary.safeDictionary(mDataDict));
        dataDict.put("id", mIdentifier);

        mDataDict = dataDict;
    }

    public void setEnvironment(HashMap<String, Object> environment) {
        mEnvironment = environment;
    }

    public void setExtended(boolean extended) {
        mExtended = extended;
    }

    /**
     * Takes the other unit's type, owner and data map by reference, and keeps this unit's
     * identifier, environment and extended flag.
     */
    public void updateDisplayUnit(DisplayUnit displayUnit) {
        mType = displayUnit.getType();
        mOwner = displayUnit.getOwner();
        mDataDict = displayUnit.getDataDict();
    }

    public void updateEnvironment(HashMap<String,Object> environment) {
        // Merges into a copy, where new values replace old ones under the same key.
        HashMap<String,Object> newEnvironment = new HashMap<String, Object>(NSDictionary.safeDictionary(mEnvironment));
        newEnvironment.putAll(environment);

        mEnvironment = newEnvironment;
    }

}
