/*
 * Holds one stored work entry: the app identifier, subview, attribute map and paused flag that
 * WorkDAO reads from a row. It also holds an optional metadata map that a caller attaches later
 * with setMetaData.
 */
package net.jalsavo.papyrus.work;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class WorkItem {
    private String mAppIdentifier;
    private String mSubView;
    private HashMap<String, Object> mWorkInfo;
    private HashMap<String, Object> mMetaData;
    private boolean mPaused;

    public WorkItem(String appIdentifier, String subView, HashMap<String, Object> workInfo) {
        super();
        mAppIdentifier = appIdentifier;
        mSubView = subView;
        // The map is kept by reference, not copied, so changes made through getWorkInfo reach this
        // same map.
        mWorkInfo = workInfo;
    }

    public String getAppIdentifier() { return mAppIdentifier; }
    /**
     * control-subview is read from the attribute map. Title and description come from metadata and
     * are null until setMetaData supplies a map.
     */
    public String getControlSubView() {
        if (mWorkInfo != null)
            return NSDictionary.getStringForKey(mWorkInfo, "control-subview");
        else
            return null;
    }
    public String getDescription() {
        if (mMetaData != null)
            return NSDictionary.getStringForKey(mMetaData, "description");
        else
            return null;
    }
    public HashMap<String, Object> getMetaData() { return mMetaData; }
    public String getSubView() { return mSubView; }
    public String getTitle() {
        if (mMetaData != null)
            return NSDictionary.getStringForKey(mMetaData, "title");
        else
            return null;
    }
    public HashMap<String, Object> getWorkInfo() { return mWorkInfo; }
    public boolean isPaused() { return mPaused; }

    public void setMetaData(HashMap<String, Object> metaData) { mMetaData = metaData; }
    public void setPaused(boolean paused) { mPaused = paused; }
}
