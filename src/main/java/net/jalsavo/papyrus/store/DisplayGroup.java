/*
 * Merges a page of DisplayUnits into one flat data dictionary, rebuilt each time setDisplayUnits
 * replaces the units. Identifier and owner come from the first unit, and are null when the group
 * is empty.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayGroup {

    private ArrayList<DisplayUnit> mDisplayUnits = new ArrayList<DisplayUnit>();
    private HashMap<String,Object> mDataDict;
    private int mCountPerPage;

    public DisplayGroup(int countPerPage) {
        mCountPerPage = countPerPage;
    }

    private void buildDataDict() {
        HashMap<String,Object> dataDict = new HashMap<String, Object>();
        int i = 0;

        for (DisplayUnit displayUnit : mDisplayUnits) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);

                // With more than one item per page, keys get a 1-based slot suffix, so the second
                // unit's "title" becomes "title[2]". With one item per page, keys stay plain and a
                // later unit overwrites an earlier unit's equal key.
                if (mCountPerPage > 1) {
                    key = String.format("%s[%d]", key, i + 1);
                }

                dataDict.put(key, value);
            }

            i++;
        }

        mDataDict = new HashMap<String, Object>(dataDict);
    }

    //--------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------

    public HashMap<String,Object> getDataDict() {
        // Null until setDisplayUnits has run once.
        return mDataDict;
    }

    public String getIdentifier() {
        if (mDisplayUnits.size() > 0) return mDisplayUnits.get(0).getIdentifier();
        else return null;
    }

    public String getOwner() {
        if (mDisplayUnits.size() > 0) return mDisplayUnits.get(0).getOwner();
        else return null;
    }

    public void setDisplayUnits(ArrayList<DisplayUnit> displayUnits) {
        mDisplayUnits.clear();
        // The list is copied, so later changes to the caller's list do not affect this group.
        mDisplayUnits.addAll(displayUnits);

        buildDataDict();
    }

}
