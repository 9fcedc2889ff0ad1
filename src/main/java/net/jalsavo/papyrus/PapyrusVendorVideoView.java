/*
 * Collects labels whose "type" property is "title" or "author" from the object views it is
 * configured with, and updateInfoLabels writes the video's title and author into them. A video is
 * chosen through loadVideoWithParams, setMediaName or a "video-id" property, and each of these
 * passes an ID and a media time to setVideoID. When the video is not available, the action and
 * script handlers look up a reason-specific key of the form "name@reason" and fall back to the
 * plain key. The label lists are created in initAttributes and emptied in resetControls, so
 * configureControlsForObjectViews fills them only after initialization and again after each reset.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusVendorVideoView extends PapyrusVideoObjectView {
    /**
     * Labels that show the video title and author. They are filled by
     * configureControlsForObjectViews and read by updateInfoLabels.
     */
    private ArrayList<PapyrusLabel> mTitleLabels;
    private ArrayList<PapyrusLabel> mAuthorLabels;

    public PapyrusVendorVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mTitleLabels = new ArrayList<PapyrusLabel>();
        mAuthorLabels = new ArrayList<PapyrusLabel>();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void resetControls() {
        super.resetControls();

        mTitleLabels.clear();
        mAuthorLabels.clear();
    }

    @Override
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String labelType = label.valueForProperty("type");
                ArrayList<PapyrusLabel> labels;

                // Labels of any other type are skipped, so each label goes into at most one list.
                if (labelType.equals("title")) {
                    labels = mTitleLabels;
                } else if (labelType.equals("author")) {
                    labels = mAuthorLabels;
                } else {
                    continue;
                }

                labels.add(label);
            }
        }

        // The base class handles the same views only after the labels have been sorted into the
        // two lists.
        super.configureControlsForObjectViews(objectViews);
    }

    public void setVideoID(String videoID, BKMediaTime time) {
    }

    public String getVideoID() {
        return null;
    }

    public String getTitleForVideo() {
        return null;
    }

    public String getAuthorForVideo() {
        return null;
    }

    public void loadVideoWithParams(PapyrusActionParams params) {
        // Nothing is loaded unless "video-id" is present. The begin and end times are read from
        // the same params and passed along with the ID.
        String videoID = params.valueForProperty("video-id", null);
        if (videoID != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            this.setVideoID(videoID, time);
        }
    }

    public void setMediaName(String mediaName, BKMediaTime time) {
        // The media name is used directly as the video ID.
        this.setVideoID(mediaName, time);
    }

    public String getMediaName() {
        return this.getVideoID();
    }

    /**
     * A null or empty title or author leaves the matching labels with their current text. Labels
     * that are already destroyed are skipped.
     */
    public void updateInfoLabels() {
        String title = this.getTitleForVideo();
        if (title != null && title.length() > 0) {
            for (PapyrusLabel titleLabel : mTitleLabels) {
                if (!titleLabel.isDestroyed()) {
                    titleLabel.setText(title);
                }
            }
        }

        String author = this.getAuthorForVideo();
        if (author != null && author.length() > 0) {
            for (PapyrusLabel authorLabel : mAuthorLabels) {
                if (!authorLabel.isDestroyed()) {
                    authorLabel.setText(author);
                }
            }
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // The base properties are applied first. Only the "video-id" key is acted on here, and it
        // selects the video over its full time range.
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("video-id")) {
                this.setVideoID(value, BKMediaTime.getFullTime());
            }
        }
    }

    /**
     * For a reason such as "offline", the action comes from "action-when-not-available@offline" if
     * it is set, otherwise from "action-when-not-available". If neither is set, nothing happens.
     * The params fall back to the generic key both when the reason-specific params are missing and
     * when they are empty. The action is then fired through this view's delegate.
     */
    public void performActionWhenNotAvailableForReason(String reason) {
        String action = this.valueForProperty(String.format("action-when-not-available@%s", reason), null);
        if (action == null) {
            action = this.valueForProperty("action-when-not-available", null);
        }

        if (action == null) {
            return;
        }

        HashMap<String, Object> properties = this.paramsForProperty(String.format("params-when-not-available@%s", reason));
        if (properties == null || properties.size() == 0) {
            properties = this.paramsForProperty("params-when-not-available");
        }

        PapyrusActionParams params = new PapyrusDataActionParams(properties);
        this.getDelegate().objectViewDidFireAction(this, action, params);
    }

    /**
     * The script is resolved the same way as the action. The form falls back from the
     * reason-specific key to the generic key and may stay null. The script always runs with an
     * empty parameter map.
     */
    public void performScriptWhenNotAvailableForReason(String reason) {
        String script = this.valueForProperty(String.format("script-when-not-available@%s", reason), null);
        if (script == null) {
            script = this.valueForProperty("script-when-not-available", null);
        }

        if (script == null) {
            return;
        }

        String form = this.valueForProperty(String.format("form-when-not-available@%s", reason), null);
        if (form == null) {
            form = this.valueForProperty("form-when-not-available", null);
        }
        this.performScript(script, form, new HashMap<String, Object>());
    }

    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        // Only the "video-id" entry of the display unit's data is read.
        return NSDictionary.getStringForKey(displayUnit.getDataDict(), "video-id");
    }
}
