/*
 * Presents a list of display units as a media playlist, drives a separate video or audio player
 * view from it, and keeps a set of registered control views in step with playback. The play, load,
 * sync, next and prev actions pick a target index, pass that unit's media name and begin/end
 * window to the player, and record the index in mCurrentIndex. Focus, state saving and control
 * updates all read that same index. Sync mode builds a PapyrusMediaSyncer from every unit's time
 * block and then polls the player on a repeating timer, moving the selection, looping, repeating
 * or pausing as playback crosses block boundaries. A second repeating timer refreshes labels,
 * buttons, sections, sliders and progress views from the player. The activate, resume, suspend and
 * deactivate callbacks start and stop both timers.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAudioObjectView;
import net.jalsavo.papyrus.PapyrusAudioView;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaSyncBlock;
import net.jalsavo.papyrus.PapyrusMediaSyncer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusVendorVideoView;
import net.jalsavo.papyrus.PapyrusVideoObjectView;
import net.jalsavo.papyrus.PapyrusVideoView;
import net.jalsavo.papyrus.PapyrusWebVideoView;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Each player-specific call is dispatched by instanceof checks on the player view. A view that
 * matches none of the known player classes, or a null player, is ignored: getters return 0, false
 * or null, and commands do nothing.
 */
public class MediaObjectView extends ShowcaseObjectView {

    /**
     * When true, next and prev wrap around the ends of the list, and sync polling jumps from the
     * syncer's last block back to its first. Defaults to false in setObject.
     */
    private boolean              mLoop;
    /**
     * Read only at a block end during polling. When it is false and the poll comes from the timer
     * rather than a sync action, playback pauses instead of running on into the next block.
     * Defaults to true in setObject.
     */
    private boolean              mAutosync;
    /**
     * Set by the sync action when the chosen unit has no sync block, so the next block change seen
     * by the poller does not overwrite mCurrentIndex. It is cleared once end-of-block handling
     * runs.
     */
    private boolean              mBlocksSync;
    /**
     * Set after a block end has paused the player. While it is true, the end-of-block branch is
     * skipped, so the pause action and script fire only once. It is cleared when a new block is
     * selected or a sync starts.
     */
    private boolean              mSyncPaused;
    /**
     * Repeat-current flag, set and cleared by the repeat actions and shown on repeat check boxes.
     * While it is set, the poller seeks back to the start of the recorded block instead of
     * advancing. It also stops block tracking once a block has been recorded.
     */
    private boolean              mRepeatsCurrent;
    /**
     * Index of the current display unit, or INVALID_INDEX when there is none. It survives state
     * save and restore through the "currentIndex" state parameter.
     */
    private int                  mCurrentIndex;
    /**
     * Offset between the player's clock and block times: block time is player time minus this
     * offset, and every seek adds it back. With an offset of 2000, a block that begins at 5000 is
     * reached by seeking the player to 7000.
     */
    private long                 mSyncOffset;
    /**
     * Non-null only while sync polling is scheduled. The timer's handler ignores messages once
     * this field has been set to null.
     */
    private Timer                mMediaSyncTimer;
    /**
     * Drives updateControls and follows the same convention: null means stopped.
     */
    private Timer                mUpdateTimer;
    /**
     * The player used most recently by a play, load or sync. It is the default target when action
     * params name no "player", and the source of every control update.
     */
    private PapyrusObjectView    mPlayerView;
    /**
     * Created by the first sync from the blocks of all display units. reloadData drops it, so the
     * next sync rebuilds it against the new data.
     */
    private PapyrusMediaSyncer   mMediaSyncer;
    /**
     * Block recorded on the previous poll, used to detect that playback has left it. Null means
     * nothing has been recorded yet, and then end-of-block handling is skipped.
     */
    private PapyrusMediaSyncBlock              mCurrentSyncBlock;
    /**
     * These lists are filled by configureControlsForObjectViews according to each control's "type"
     * property, trimmed by removeControlsForObjectViews, emptied by resetControls and refreshed by
     * updateControls.
     */
    private ArrayList<PapyrusLabel>            mTitleLabels;
    private ArrayList<PapyrusLabel>            mAuthorLabels;
    private ArrayList<PapyrusButton>           mPlayButtons;
    private ArrayList<PapyrusSectionView>      mPlaySections;
    private ArrayList<PapyrusButton>           mPauseButtons;
    private ArrayList<PapyrusSectionView>      mPauseSections;
    private ArrayList<PapyrusButton>           mStopButtons;
    private ArrayList<PapyrusSectionView>      mStopSections;
    private ArrayList<PapyrusButton>           mNextButtons;
    private ArrayList<PapyrusButton>           mPrevButtons;
    private ArrayList<PapyrusCheckBox>         mRepeatCheckBoxes;
    private ArrayList<PapyrusSlider>           mTimeSliders;
    private ArrayList<PapyrusProgressView>     mTimeProgressViews;
    private ArrayList<PapyrusLabel>            mTimeLabels;
    private ArrayList<PapyrusLabel>            mDurationLabels;

    /**
     * Sentinel used throughout for "no current media" and for index lookups that found nothing.
     */
    private static final int INVALID_INDEX = Integer.MAX_VALUE - 1;

    public MediaObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Fires the action configured for reaching an end of the list. The position-specific property
     * is tried first, for example "action-when-reach@last", then plain "action-when-reach". Params
     * follow the same fallback, and an empty map counts as absent. Nothing happens when neither
     * action property is set.
     */
    private void performActionWhenReachWithPosition(String position) {
        String actionName = valueForProperty(String.format("action-when-reach@%s", position), null);

        if (actionName == null)
            actionName = valueForProperty("action-when-reach", null);

        if (actionName != null) {
            HashMap<String, Object> paramsP = paramsForProperty(String.format("params-when-reach@%s", position));

            if (paramsP == null || paramsP.size() == 0)
                paramsP = paramsForProperty("params-when-reach");

            PapyrusActionParams actionParams = new PapyrusDataActionParams(paramsP);
            // The action goes outward through didFireAction and is never handled by this view's
            // own performAction.
            didFireAction(actionName, actionParams);
        }
    }

    private void performScriptWhenReachWithPosition(String position) {
        String scriptName = valueForProperty(String.format("script-when-reach@%s", position), null);

        if (scriptName == null)
            scriptName = valueForProperty("script-when-reach", null);

        if (scriptName != null) {
            String formId = valueForProperty(String.format("form-when-reach@%s", position), null);

            if (formId == null)
                formId = valueForProperty("form-when-reach", null);

            if (formId == null || validateFormDataForIdentifier(formId)) {
                HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                performScript(scriptName, formData);
            }
        }
    }

    /**
     * Builds one sync block per display unit whose media name the given player can resolve, in
     * display order. Units without a media name are left out, so there can be fewer blocks than
     * units. Every unit, with or without a block, is also cached at its index during the walk.
     */
    public ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithPlayerView(PapyrusObjectView playerView) {
        ArrayList<PapyrusMediaSyncBlock> blocks = new ArrayList<PapyrusMediaSyncBlock>();

        for (int index = 0; index < getNumberOfDisplayUnits(); index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
            PapyrusMediaSyncBlock block = getMediaSyncBlockForDisplayUnit(displayUnit, playerView);
            if (block != null) {
                blocks.add(block);
            }

            cacheDisplayUnitAtIndex(displayUnit, index);
        }

        return blocks;
    }

    /**
     * Sorts newly added controls into the per-type lists. The control's class decides which lists
     * are candidates, and its "type" property picks one of them. Controls of other classes or
     * unrecognized types are not tracked. ArrayList.add does not check for duplicates, so
     * configuring the same control twice records it twice.
     */
    @Override
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> controls) {
        super.configureControlsForObjectViews(controls);

        for (PapyrusObjectView control : controls) {
            ArrayList controlList = null;

            if (control instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)control;
                String controlType = button.valueForProperty("type");

                if (controlType.equals("play"))
                    controlList = mPlayButtons;
                else if (controlType.equals("pause"))
                    controlList = mPauseButtons;
                else if (controlType.equals("stop"))
                    controlList = mStopButtons;
                else if (controlType.equals("next"))
                    controlList = mNextButtons;
                else if (controlType.equals("prev"))
                    controlList = mPrevButtons;
                control = button;
            }
            else if (control instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)control;
                String controlType = checkBox.valueForProperty("type");

                if (controlType.equals("repeat"))
                    controlList = mRepeatCheckBoxes;
                control = checkBox;
            }
            else if (control instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)control;
                String controlType = label.valueForProperty("type");

                if (controlType.equals("title"))
                    controlList = mTitleLabels;
                else if (controlType.equals("author"))
                    controlList = mAuthorLabels;
                else if (controlType.equals("time"))
                    controlList = mTimeLabels;
                else if (controlType.equals("duration"))
                    controlList = mDurationLabels;
                control = label;
            }
            else if (control instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)control;
                String controlType = slider.valueForProperty("type");

                if (controlType.equals("time"))
                    controlList = mTimeSliders;
                control = slider;
            }
            else if (control instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)control;
                String controlType = progressView.valueForProperty("type");

                if (controlType.equals("time"))
                    controlList = mTimeProgressViews;
                control = progressView;
            }
            else if (control instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)control;
                String controlType = sectionView.valueForProperty("type");

                if (controlType.equals("play"))
                    controlList = mPlaySections;
                else if (controlType.equals("pause"))
                    controlList = mPauseSections;
                else if (controlType.equals("stop"))
                    controlList = mStopSections;
                control = sectionView;
            }

            // A raw list lets one add call serve every element type. The branch above only picks a
            // list whose element type matches the control's class.
            if (controlList != null)
                controlList.add(control);
        }
    }

    /**
     * Starts control updates on activation. The null check stops a repeated activation from
     * creating a second timer.
     */
    @Override
    public void didActivate() {
        super.didActivate();

        if (mUpdateTimer == null)
            startUpdateTimer();
    }

    /**
     * Stops both timers. Each stop call is guarded because stopMediaSyncTimer and stopUpdateTimer
     * call cancel on the field without checking it for null.
     */
    @Override
    public void didDeactivate() {
        super.didDeactivate();

        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();

        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

    /**
     * Sync polling restarts only if a syncer exists, that is, if a sync has happened since the
     * last reload. The update timer restarts whenever it is not already running.
     */
    @Override
    public void didResume() {
        super.didResume();

        if (mMediaSyncer != null) {
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
        }

        if (mUpdateTimer == null)
            startUpdateTimer();
    }

    /**
     * Mirrors didDeactivate, so a suspended view does no polling and no control updates.
     */
    @Override
    public void didSuspend() {
        super.didSuspend();

        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();

        if (mUpdateTimer != null)
            stopUpdateTimer();
    }

    /**
     * Resolves the pause action in three steps: the unit's own "action-when-paused" data, then
     * "action-when-paused@" plus the unit's template identifier, then plain "action-when-paused".
     * A later step is tried only while the result is still empty. An empty string means there is
     * no action.
     */
    public String getActionWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        String actionName = NSDictionary.getStringForKey(dataDict, "action-when-paused", "");

        if (actionName.length() == 0) {
            // Use the default 'action-when-paused' property.
            String identifier = getTemplateForDisplayUnit(displayUnit);
            if (identifier.length() > 0) {
                actionName = valueForProperty(String.format("action-when-paused@%s", identifier));
            }
            if (actionName.length() == 0) {
                actionName = valueForProperty("action-when-paused");
            }
        }

        return actionName;
    }

    /**
     * Playback position of a video or audio object view. Any other view, including null
     * (instanceof is false for null), yields 0.
     */
    public long getCurrentTimeForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            return ((PapyrusVideoObjectView)playerView).getCurrentTime();
        }
        else if (playerView instanceof PapyrusAudioObjectView) {
            return ((PapyrusAudioObjectView)playerView).getCurrentTime();
        }

        return 0;
    }

    /**
     * Same dispatch and 0 fallback as getCurrentTimeForPlayerView. The label code treats 0 as "no
     * valid duration" and then shows "invalid-text".
     */
    public long getDurationForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            return ((PapyrusVideoObjectView)playerView).getDuration();
        }
        else if (playerView instanceof PapyrusAudioObjectView) {
            return ((PapyrusAudioObjectView)playerView).getDuration();
        }

        return 0;
    }

    /**
     * Resolves the form with the same unit, template, default fallback as the pause action.
     */
    public String getFormWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        String formName = NSDictionary.getStringForKey(dataDict, "form-when-paused", "");

        if (formName.length() == 0) {
            // Use the default 'form-when-paused' property.
            String identifier = getTemplateForDisplayUnit(displayUnit);
            if (identifier.length() > 0) {
                formName = valueForProperty(String.format("form-when-paused@%s", identifier));
            }
            if (formName.length() == 0) {
                formName = valueForProperty("form-when-paused");
            }
        }

        return formName;
    }

    /**
     * Returns the stored index when one is set. Otherwise it returns 0 for a non-empty list, so a
     * bare "play" starts at the first unit. With an empty list it returns INVALID_INDEX, which the
     * actions treat as "nothing to play yet".
     */
    public int getIndexOfCurrentMedia() {
        if (mCurrentIndex != INVALID_INDEX)
            return mCurrentIndex;
        else if (getNumberOfDisplayUnits() > 0)
            return 0;
        else
            return INVALID_INDEX;
    }

    /**
     * Prefers the syncer's current block and maps it back to a cell through its identifier, which
     * buildMediaSyncBlocksWithPlayerView copies from the unit. Without a syncer or a current
     * block, it falls back to getIndexOfCurrentMedia.
     */
    public int getIndexOfCurrentMediaSyncBlock() {
        PapyrusMediaSyncBlock block = (mMediaSyncer != null) ? mMediaSyncer.getCurrentBlock() : null;
        return (block != null) ? getIndexOfCellForIdentifier(block.getIdentifier()) :
            getIndexOfCurrentMedia();
    }

    /**
     * Unlike getIndexOfCurrentMedia, this returns the raw field, which may be INVALID_INDEX.
     */
    @Override
    public int getIndexOfFocusedCell() {
        return mCurrentIndex;
    }

    /**
     * An empty list also returns 0, so this value alone cannot tell one unit from none.
     */
    public int getIndexOfLastMedia() {
        int numberOfUnits = getNumberOfDisplayUnits();
        return (numberOfUnits != 0) ? (numberOfUnits - 1) : 0;
    }

    /**
     * With three units and mCurrentIndex 2, this returns 0 when looping and INVALID_INDEX
     * otherwise. From index 1 it returns 2. With no current index it returns INVALID_INDEX.
     */
    public int getIndexOfNextMedia() {
        if (mCurrentIndex == getIndexOfLastMedia()) {
            // Reached the end of the list.
            return mLoop ? 0 : INVALID_INDEX;
        }
        else if (mCurrentIndex != INVALID_INDEX) {
            return mCurrentIndex + 1;
        }
        else return INVALID_INDEX;
    }

    /**
     * Mirror of getIndexOfNextMedia: from index 0 it wraps to getIndexOfLastMedia only when
     * looping.
     */
    public int getIndexOfPrevMedia() {
        if (mCurrentIndex == 0) {
            // Reached the beginning of the list.
            return mLoop ? getIndexOfLastMedia() : INVALID_INDEX;
        }
        else if (mCurrentIndex != INVALID_INDEX) {
            return mCurrentIndex - 1;
        }
        else return INVALID_INDEX;
    }

    /**
     * Asks the player to derive a media name for the unit. The vendor and web video classes are
     * tested before PapyrusVideoView, so the first matching class's lookup is used. It returns
     * null for other views, and callers use null to skip the unit.
     */
    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVendorVideoView) {
            return ((PapyrusVendorVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        }
        else if (playerView instanceof PapyrusWebVideoView) {
            return ((PapyrusWebVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        }
        else if (playerView instanceof PapyrusVideoView) {
            return ((PapyrusVideoView)playerView).getMediaNameForDisplayUnit(displayUnit);
        }
        else if (playerView instanceof PapyrusAudioView) {
            return ((PapyrusAudioView)playerView).getMediaNameForDisplayUnit(displayUnit);
        }
        return null;
    }

    /**
     * Name of the media currently set on the player. Sync compares it so that it reloads the
     * player only when the media actually changes.
     */
    public String getMediaNameForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVendorVideoView) {
            return ((PapyrusVendorVideoView)playerView).getMediaName();
        }
        else if (playerView instanceof PapyrusWebVideoView) {
            return ((PapyrusWebVideoView)playerView).getMediaName();
        }
        else if (playerView instanceof PapyrusVideoView) {
            return ((PapyrusVideoView)playerView).getMediaName();
        }
        else if (playerView instanceof PapyrusAudioView) {
            return ((PapyrusAudioView)playerView).getMediaName();
        }

        return null;
    }

    /**
     * The block identifier is the unit identifier, which is how a block is mapped back to its cell
     * later. Begin and end come from the unit's "begin-time" and "end-time" intervals. It returns
     * null when the player cannot name the unit's media.
     */
    public PapyrusMediaSyncBlock getMediaSyncBlockForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(displayUnit, playerView);
        if (mediaName == null)
            return null;

        PapyrusMediaSyncBlock block = new PapyrusMediaSyncBlock();
        block.setIdentifier(displayUnit.getIdentifier());
        block.setMediaName(mediaName);
        block.setBeginTime(getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
        block.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "end-time"));
        return block;
    }

    /**
     * Params use the same unit, template, default fallback as the pause action. An empty map at
     * one step moves on to the next.
     */
    public HashMap<String, Object> getParamsWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        HashMap<String, Object> paramsP = NSDictionary.getParamsForKey(dataDict, "params-when-paused");

        if (paramsP.size() == 0) {
            // Use the default 'params-when-paused' property.
            String identifier = getTemplateForDisplayUnit(displayUnit);
            if (identifier.length() > 0) {
                paramsP = paramsForProperty(String.format("params-when-paused@%s", identifier));
            }
            if (paramsP.size() == 0) {
                paramsP = paramsForProperty("params-when-paused");
            }
        }

        return paramsP;
    }

    /**
     * An explicit "player" parameter is looked up through the delegate by identifier. Otherwise
     * the last used player is returned, which is null before any play, load or sync.
     */
    public PapyrusObjectView getPlayerViewForParams(PapyrusActionParams actionParams) {
        String playerId = actionParams.valueForProperty("player", null);

        if (playerId != null)
            return getDelegate().objectViewGetObjectViewForIdentifier(this, playerId);
        else
            return mPlayerView;
    }

    /**
     * Resolves the script with the same unit, template, default fallback as the pause action.
     */
    public String getScriptWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        String scriptName = NSDictionary.getStringForKey(dataDict, "script-when-paused", "");

        if (scriptName.length() == 0) {
            // Use the default 'script-when-paused' property.
            String identifier = getTemplateForDisplayUnit(displayUnit);
            if (identifier.length() > 0) {
                scriptName = valueForProperty(String.format("script-when-paused@%s", identifier));
            }
            if (scriptName.length() == 0) {
                scriptName = valueForProperty("script-when-paused");
            }
        }

        return scriptName;
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = super.getStateParams();

        // Save the current index.
        if (mCurrentIndex != INVALID_INDEX)
            stateParams.put("currentIndex", new Integer(mCurrentIndex));

        return stateParams;
    }

    /**
     * Timer callback for sync polling. It passes fromSyncAction as false, so with autosync off a
     * block end pauses playback.
     */
    public void handleMediaSyncTimer() {
        if (mPlayerView != null)
            updateMediaSyncBlockWithPlayerView(mPlayerView, false);
    }

    public void handleUpdateTimer() {
        updateControls();
    }

    /**
     * Requires mMediaSyncer to be non-null. The sync action checks for that before calling.
     */
    public boolean hasMediaSyncBlockForDisplayUnit(DisplayUnit displayUnit) {
        return mMediaSyncer.hasBlockForIdentifier(displayUnit.getIdentifier());
    }

    /**
     * Every control list must exist before controls are configured or reset, and the index starts
     * unset.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        mTitleLabels = new ArrayList<PapyrusLabel>();
        mAuthorLabels = new ArrayList<PapyrusLabel>();
        mPlayButtons = new ArrayList<PapyrusButton>();
        mPlaySections = new ArrayList<PapyrusSectionView>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mPauseSections = new ArrayList<PapyrusSectionView>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mStopSections = new ArrayList<PapyrusSectionView>();
        mNextButtons = new ArrayList<PapyrusButton>();
        mPrevButtons = new ArrayList<PapyrusButton>();
        mRepeatCheckBoxes = new ArrayList<PapyrusCheckBox>();
        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();
        mCurrentIndex = INVALID_INDEX;
    }

    public boolean isAutosync() {
        return mAutosync;
    }

    /**
     * Outside edit mode and with a current index, focus follows mCurrentIndex alone. Otherwise the
     * base class decides.
     */
    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (!isEditing() && mCurrentIndex != INVALID_INDEX)
            return mCurrentIndex == cell.getIndex();
        else
            return super.isFocusedCellForDisplayUnit(cell, displayUnit);
    }

    public boolean isLoop() {
        return mLoop;
    }

    /**
     * Unsupported or null players report false from this and the two player-state queries below.
     */
    public boolean isMediaPausedForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isPaused();
        else if (playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isPaused();
        else
            return false;
    }

    public boolean isMediaPlayingForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isPlaying();
        else if (playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isPlaying();
        else
            return false;
    }

    public boolean isMediaStoppedForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView)
            return ((PapyrusVideoObjectView)playerView).isStopped();
        else if (playerView instanceof PapyrusAudioObjectView)
            return ((PapyrusAudioObjectView)playerView).isStopped();
        else
            return false;
    }

    /**
     * If "alternate-load-action" is set, loading is handed off by firing that action. Its params
     * are built from "alternate-load-params" and the unit, and no player is touched or remembered.
     * Otherwise the chosen player receives the media and becomes mPlayerView.
     */
    public void loadMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams) {
        String actionName = valueForProperty("alternate-load-action", null);
        PapyrusDataActionParams alternateActionParams;

        if (actionName != null) {
            HashMap<String, Object> paramsP = paramsForProperty("alternate-load-params");
            HashMap<String, Object> data = getDataDictForActionParams(paramsP, displayUnit);

            alternateActionParams = new PapyrusDataActionParams(data);
            alternateActionParams.setDisplayUnit(displayUnit);
            didFireAction(actionName, alternateActionParams);
        }
        else {
            PapyrusObjectView playerView = getPlayerViewForParams(actionParams);

            if (playerView != null) {
                loadMediaForDisplayUnit(displayUnit, playerView);
                mPlayerView = playerView;
            }
        }
    }

    /**
     * Sets the media name and the unit's begin/end window on the player without starting playback.
     * Units the player cannot name are ignored.
     */
    public void loadMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(displayUnit, playerView);
        if (mediaName != null) {
            BKMediaTime fullTime = new BKMediaTime();
            fullTime.setBeginTime(getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
            fullTime.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "end-time"));

            setMediaNameForPlayerView(mediaName, fullTime, playerView);
        }
    }

    public void pauseMediaForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            ((PapyrusVideoObjectView)playerView).pause();
        }
        else if (playerView instanceof PapyrusAudioObjectView) {
            ((PapyrusAudioObjectView) playerView).pause();
        }
    }

    /**
     * Handles the playlist actions itself and passes every other name to the base class. play,
     * load and sync target the unit named by "display-unit" or the current selection. next and
     * prev move relative to mCurrentIndex. repeat and repeat-done manage mRepeatsCurrent. Each
     * navigation branch ends by optionally scrolling to the focused cell and calling updateStatus.
     */
    @Override
    public void performAction(final String actionName, final PapyrusActionParams actionParams) {
        DisplayUnit displayUnit;
        String identifier;

        if (actionName.equals("play")) {
            identifier = actionParams.valueForProperty("display-unit");

            // Determine the index of the desired media.
            int index = (identifier != null) ? getIndexOfCellForIdentifier(identifier) : INVALID_INDEX;
            // An identifier whose lookup returns INVALID_INDEX falls back to the current media, so
            // a stale identifier plays the current unit, or the first one.
            if (index == INVALID_INDEX)
                index = getIndexOfCurrentMedia();

            // Play the media file.
            if (index != INVALID_INDEX) {
                displayUnit = getDisplayUnitAtIndex(index);
                playMediaForDisplayUnit(displayUnit, actionParams);
                updateSlaveCellsWithDisplayUnitAtIndex(index);
                // mCurrentIndex changes only after the unit has been handed to the player and the
                // slave cells have been updated.
                mCurrentIndex = index;
            }
            else {
                // Wait for the cell content to load.
                if (isLoadingCells())
                    setLoadingHandler(new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            performAction(actionName, actionParams);
                        }
                    });

                // With no index, the selection is cleared. If cells are still loading, the same
                // action and params are registered with setLoadingHandler so they can be tried
                // again.
                index = INVALID_INDEX;
                mCurrentIndex = index;
            }

            // Scroll to the cell, if needed.
            if (autofocus())
                scrollToFocusedCell();

            updateStatus();
            return;
        }

        if (actionName.equals("load")) {
            identifier = actionParams.valueForProperty("display-unit");

            // Determine the index of the desired media.
            int index = (identifier != null) ? getIndexOfCellForIdentifier(identifier) : INVALID_INDEX;
            // Same index resolution as play. This branch differs only in loading the media without
            // starting it.
            if (index == INVALID_INDEX)
                index = getIndexOfCurrentMedia();

            // Load the media file.
            if (index != INVALID_INDEX) {
                displayUnit = getDisplayUnitAtIndex(index);
                loadMediaForDisplayUnit(displayUnit, actionParams);
                updateSlaveCellsWithDisplayUnitAtIndex(index);
                mCurrentIndex = index;
            }
            else {
                // Wait for the cell content to load.
                if (isLoadingCells())
                    setLoadingHandler(new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            performAction(actionName, actionParams);
                        }
                    });

                index = INVALID_INDEX;
                mCurrentIndex = index;
            }

            // Scroll to the cell, if needed.
            if (autofocus())
                scrollToFocusedCell();

            updateStatus();
            return;
        }

        if (actionName.equals("sync")) {
            identifier = actionParams.valueForProperty("display-unit");

            // Determine the index of the desired media block.
            int index = (identifier != null) ? getIndexOfCellForIdentifier(identifier) : INVALID_INDEX;
            // Without an explicit unit, the syncer's current block decides, so a bare sync targets
            // the block currently playing.
            if (index == INVALID_INDEX)
                index = getIndexOfCurrentMediaSyncBlock();

            // Sync the media file.
            if (index != INVALID_INDEX) {
                displayUnit = getDisplayUnitAtIndex(index);
                // The "skips-playing" param leaves the player where it is and refreshes only the
                // sync bookkeeping.
                syncMediaForDisplayUnit(displayUnit, actionParams, actionParams.boolValueForProperty("skips-playing", false));
                updateSlaveCellsWithDisplayUnitAtIndex(index);

                // Without a sync block for this display unit, keep the next sync update from changing the current index.
                if (mMediaSyncer != null && !hasMediaSyncBlockForDisplayUnit(displayUnit))
                    mBlocksSync = true;
                // The index is taken even for a unit without a block. mBlocksSync then keeps the
                // poller from replacing it on its next block change.
                mCurrentIndex = index;
            }
            else {
                // Wait for the cell content to load.
                if (isLoadingCells())
                    setLoadingHandler(new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            performAction(actionName, actionParams);
                        }
                    });

                index = INVALID_INDEX;
                mCurrentIndex = index;
            }

            // Scroll to the cell, if needed.
            if (autofocus())
                scrollToFocusedCell();

            updateStatus();
            return;
        }

        if (actionName.equals("next")) {
            // Once a syncer exists, stepping goes through sync so the poller follows the new
            // block. Otherwise the unit is simply played.
            int index = getIndexOfNextMedia();

            if (index != INVALID_INDEX) {
                // Play the next media file.
                displayUnit = getDisplayUnitAtIndex(index);
                if (mMediaSyncer != null) {
                    syncMediaForDisplayUnit(displayUnit, actionParams, false);
                }
                else {
                    playMediaForDisplayUnit(displayUnit, actionParams);
                }
                updateSlaveCellsWithDisplayUnitAtIndex(index);
                mCurrentIndex = index;
            }
            else {
                if (mCurrentIndex != INVALID_INDEX) {
                    // The last media has been reached, so notify the responder.
                    performActionWhenReachWithPosition("last");
                    // The reach notification fires only when there was a current item, so next
                    // with nothing selected reports nothing, yet still clears the selection.
                    performScriptWhenReachWithPosition("last");
                }

                index = INVALID_INDEX;
                mCurrentIndex = index;
            }

            // Scroll to the cell, if needed.
            if (autofocus())
                scrollToFocusedCell();

            updateStatus();
            return;
        }

        if (actionName.equals("prev")) {
            // Same as next, but in the opposite direction, and it reports "first" at the start of
            // the list.
            int index = getIndexOfPrevMedia();

            if (index != INVALID_INDEX) {
                // Play the previous media file.
                displayUnit = getDisplayUnitAtIndex(index);
                if (mMediaSyncer != null) {
                    syncMediaForDisplayUnit(displayUnit, actionParams, false);
                }
                else {
                    playMediaForDisplayUnit(displayUnit, actionParams);
                }
                updateSlaveCellsWithDisplayUnitAtIndex(index);
                mCurrentIndex = index;
            }
            else {
                if (mCurrentIndex != INVALID_INDEX) {
                    // The first media has been reached, so notify the responder.
                    performActionWhenReachWithPosition("first");
                    performScriptWhenReachWithPosition("first");
                }

                index = INVALID_INDEX;
                mCurrentIndex = index;
            }

            // Scroll to the cell, if needed.
            if (autofocus())
                scrollToFocusedCell();

            updateStatus();
            return;
        }

        if (actionName.equals("repeat")) {
            // Turn on or toggle the repeat flag.

            if (mPlayerView != null) {
                // Cancel paused state to allow repeated playing of the current media file.
                if (isMediaPausedForPlayerView(mPlayerView)) {
                    // Resumes a paused player first so the repeated media actually plays.
                    playMediaForPlayerView(mPlayerView);
                }
            }

            // Without "toggle" the flag is always set. With "toggle" it flips, so true becomes
            // false and false becomes true.
            if (!actionParams.boolValueForProperty("toggle", false) || !mRepeatsCurrent)
                mRepeatsCurrent = true;
            else
                mRepeatsCurrent = false;
            return;
        }

        if (actionName.equals("repeat-done")) {
            // Turn off the repeat flag of the current media file.

            if (mPlayerView != null) {
                if (isMediaPausedForPlayerView(mPlayerView)) {
                    playMediaForPlayerView(mPlayerView);
                }
            }

            // Clears the flag whether or not a player exists. The resume above needs mPlayerView.
            mRepeatsCurrent = false;
            return;
        }

        super.performAction(actionName, actionParams);
    }

    /**
     * Builds params from the resolved pause params and the unit. The action goes to this view's
     * performAction when the params target the owner, and is fired outward otherwise. An empty
     * action name does nothing.
     */
    public void performActionWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        String actionName = getActionWhenPausedForDisplayUnit(displayUnit);
        if (actionName.length() > 0) {
            HashMap<String, Object> paramsP = getParamsWhenPausedForDisplayUnit(displayUnit);
            HashMap<String, Object> data = getDataDictForActionParams(paramsP, displayUnit);
            PapyrusActionParams actionParams = new PapyrusDataActionParams(data);
            actionParams.setDisplayUnit(displayUnit);

            if (isOwnerTargetedForParams(actionParams)) {
                performAction(actionName, actionParams);
            }
            else {
                didFireAction(actionName, actionParams);
            }
        }
    }

    /**
     * Runs the pause script only when one resolves. A named form must validate first; an empty
     * form name skips validation.
     */
    public void performScriptWhenPausedForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName = getScriptWhenPausedForDisplayUnit(displayUnit);
        if (scriptName.length() > 0) {
            String formName = getFormWhenPausedForDisplayUnit(displayUnit);

            if (formName.length() == 0 || validateFormDataForIdentifier(formName)) {
                performScriptForDisplayUnit(scriptName, displayUnit, getFormDataForIdentifier(formName));
            }
        }
    }

    /**
     * If "alternate-play-action" is set, playback is handed off by firing that action with params
     * built from the unit, and the player is not remembered. Otherwise, with "toggle" set and
     * media already playing, the call pauses, or stops if "stop-when-paused" is also set, and
     * mPlayerView stays unchanged. Any other case plays the unit and remembers the player.
     */
    public void playMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams) {
        PapyrusDataActionParams alternateActionParams;
        String actionName = valueForProperty("alternate-play-action", null);

        if (actionName != null) {
            HashMap<String, Object> paramsP = paramsForProperty("alternate-play-params");
            HashMap<String, Object> data = getDataDictForActionParams(paramsP, displayUnit);

            alternateActionParams = new PapyrusDataActionParams(data);
            alternateActionParams.setDisplayUnit(displayUnit);
            didFireAction(actionName, alternateActionParams);
        }
        else {
            PapyrusObjectView playerView = getPlayerViewForParams(actionParams);
            if (playerView != null) {
                if (actionParams.boolValueForProperty("toggle", false) && isMediaPlayingForPlayerView(playerView)) {
                    if (actionParams.boolValueForProperty("stop-when-paused", false)) {
                        stopMediaForPlayerView(playerView);
                    }
                    else {
                        pauseMediaForPlayerView(playerView);
                    }
                }
                else {
                    playMediaForDisplayUnit(displayUnit, playerView);
                    mPlayerView = playerView;
                }
            }
        }
    }

    /**
     * Loads the unit's media with its begin/end window, then starts it. Units the player cannot
     * name are ignored.
     */
    public void playMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(displayUnit, playerView);
        if (mediaName != null) {
            BKMediaTime fullTime = new BKMediaTime();
            fullTime.setBeginTime(getTimeIntervalForDisplayUnit(displayUnit, "begin-time"));
            fullTime.setEndTime(getTimeIntervalForDisplayUnit(displayUnit, "end-time"));

            setMediaNameForPlayerView(mediaName, fullTime, playerView);
            playMediaForPlayerView(playerView);
        }
    }

    /**
     * Like pause, stop and seek, this does nothing for players outside the two object-view
     * classes.
     */
    public void playMediaForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            ((PapyrusVideoObjectView)playerView).play();
        }
        else if (playerView instanceof PapyrusAudioObjectView) {
            ((PapyrusAudioObjectView)playerView).play();
        }
    }

    /**
     * Clears the selection, the syncer and the player, and stops sync polling, all before the base
     * class reloads. The next sync then rebuilds its blocks from the new data. The update timer
     * keeps running.
     */
    @Override
    public void reloadData() {
        mCurrentIndex = INVALID_INDEX;
        mMediaSyncer = null;
        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();
        mPlayerView = null;

        super.reloadData();
    }

    /**
     * Mirror of configureControlsForObjectViews. ArrayList.remove drops only the first matching
     * entry, so a control configured twice needs two removals.
     */
    @Override
    public void removeControlsForObjectViews(ArrayList<PapyrusObjectView> controls) {
        super.removeControlsForObjectViews(controls);

        for (PapyrusObjectView control : controls) {
            ArrayList controlList = null;

            if (control instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)control;
                String controlType = button.valueForProperty("type");

                if (controlType.equals("play"))
                    controlList = mPlayButtons;
                else if (controlType.equals("pause"))
                    controlList = mPauseButtons;
                else if (controlType.equals("stop"))
                    controlList = mStopButtons;
                else if (controlType.equals("next"))
                    controlList = mNextButtons;
                else if (controlType.equals("prev"))
                    controlList = mPrevButtons;
                control = button;
            }
            else if (control instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)control;
                String controlType = checkBox.valueForProperty("type");

                if (controlType.equals("repeat"))
                    controlList = mRepeatCheckBoxes;
                control = checkBox;
            }
            else if (control instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)control;
                String controlType = label.valueForProperty("type");

                if (controlType.equals("title"))
                    controlList = mTitleLabels;
                else if (controlType.equals("author"))
                    controlList = mAuthorLabels;
                else if (controlType.equals("time"))
                    controlList = mTimeLabels;
                else if (controlType.equals("duration"))
                    controlList = mDurationLabels;
                control = label;
            }
            else if (control instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)control;
                String controlType = slider.valueForProperty("type");

                if (controlType.equals("time"))
                    controlList = mTimeSliders;
                control = slider;
            }
            else if (control instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)control;
                String controlType = progressView.valueForProperty("type");

                if (controlType.equals("time"))
                    controlList = mTimeProgressViews;
                control = progressView;
            }
            else if (control instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)control;
                String controlType = sectionView.valueForProperty("type");

                if (controlType.equals("play"))
                    controlList = mPlaySections;
                else if (controlType.equals("pause"))
                    controlList = mPauseSections;
                else if (controlType.equals("stop"))
                    controlList = mStopSections;
                control = sectionView;
            }

            if (controlList != null)
                controlList.remove(control);
        }
    }

    /**
     * Runs after the base reset and empties every control list, so later updates touch no old
     * controls.
     */
    @Override
    public void resetControls() {
        super.resetControls();

        mTitleLabels.clear();
        mAuthorLabels.clear();
        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mNextButtons.clear();
        mPrevButtons.clear();
        mRepeatCheckBoxes.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();
    }

    public void seekToMediaForPlayerView(long time, PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            ((PapyrusVideoObjectView)playerView).seekTo(time);
        } else if (playerView instanceof PapyrusAudioObjectView) {
            ((PapyrusAudioObjectView)playerView).seekTo(time);
        }
    }

    public void setAutosync(boolean autosync) {
        mAutosync = autosync;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    /**
     * Uses the same class order as getMediaNameForDisplayUnit, so the player that derived a name
     * is the one that receives it.
     */
    public void setMediaNameForPlayerView(String mediaName, BKMediaTime time, PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVendorVideoView) {
            ((PapyrusVendorVideoView)playerView).setMediaName(mediaName, time);
        }
        else if (playerView instanceof PapyrusWebVideoView) {
            ((PapyrusWebVideoView)playerView).setMediaName(mediaName, time);
        }
        else if (playerView instanceof PapyrusVideoView) {
            ((PapyrusVideoView)playerView).setMediaName(mediaName, time);
        }
        else if (playerView instanceof PapyrusAudioView) {
            ((PapyrusAudioView)playerView).setMediaName(mediaName, time);
        }
    }

    /**
     * Reads defaults from the object: autosync on unless set, loop off unless set, and the sync
     * offset as a time interval.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setAutosync(boolValueForProperty("autosync", true));
        setLoop(boolValueForProperty("loop", false));

        mSyncOffset = timeIntervalForProperty("sync-offset");
    }

    /**
     * Only the "autosync" and "loop" keys are handled here. Each value is read as a string and
     * converted with PapyrusObject.boolForValue.
     */
    @Override
    public void setProperties(HashMap<String, Object> props) {
        super.setProperties(props);

        for (String key : props.keySet()) {
            String value = NSDictionary.getStringForKey(props, key);

            if (key.equals("autosync"))
                setAutosync(PapyrusObject.boolForValue(value));
            else if (key.equals("loop"))
                setLoop(PapyrusObject.boolForValue(value));
        }
    }

    /**
     * A missing "currentIndex" leaves mCurrentIndex unchanged. A present one is restored as is,
     * without checking it against the unit count.
     */
    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        super.setStateParams(stateParams);

        // Restore the current index.
        Number number = NSDictionary.getNumberForKey(stateParams, "currentIndex");
        if (number != null)
            mCurrentIndex = number.intValue();
    }

    public void startMediaSyncTimer() {
        // The timer's Handler is bound to the main looper, so handleMessage runs on the main
        // thread alongside the view code. The null check drops messages that arrive after
        // stopMediaSyncTimer has cleared the field.
        mMediaSyncTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                if (mMediaSyncTimer != null)
                    handleMediaSyncTimer();
            }
        });
    }

    public void startUpdateTimer() {
        // Same scheme as the sync timer. Here each message refreshes the controls.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    public void stopMediaForPlayerView(PapyrusObjectView playerView) {
        if (playerView instanceof PapyrusVideoObjectView) {
            ((PapyrusVideoObjectView)playerView).stop();
        }
        else if (playerView instanceof PapyrusAudioObjectView) {
            ((PapyrusAudioObjectView)playerView).stop();
        }
    }

    /**
     * Precondition: mMediaSyncTimer is non-null. Each caller in this class checks that first.
     */
    public void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    /**
     * Precondition: mUpdateTimer is non-null, as its callers check.
     */
    public void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Entry point for sync. The syncer is built once from all units for this player. Then the
     * player is either moved to the unit, or only the bookkeeping is refreshed. Polling starts if
     * needed, and the recorded block and pause flag are cleared.
     */
    public void syncMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusActionParams actionParams, boolean skipsPlaying) {
        PapyrusObjectView playerView = getPlayerViewForParams(actionParams);
        if (playerView != null) {
            if (mMediaSyncer == null) {
                ArrayList<PapyrusMediaSyncBlock> blocks = buildMediaSyncBlocksWithPlayerView(playerView);
                mMediaSyncer = new PapyrusMediaSyncer(blocks);
            }

            if (!skipsPlaying) {
                syncMediaForDisplayUnit(displayUnit, playerView);
            }
            else {
                // The update passes fromSyncAction as true, so autosync being off does not pause
                // playback here.
                updateMediaSyncBlockWithPlayerView(playerView, true);
            }

            // Once any sync happens, the 100-tick sync timer keeps polling the player until
            // deactivation, suspension or a data reload.
            if (mMediaSyncTimer == null) {
                startMediaSyncTimer();
            }

            mPlayerView = playerView;
            mCurrentSyncBlock = null;
            // Clearing these after the update makes the next poll start fresh: end-of-block
            // handling waits until a block has been recorded again.
            mSyncPaused = false;
        }
    }

    public void syncMediaForDisplayUnit(DisplayUnit displayUnit, PapyrusObjectView playerView) {
        String mediaName = getMediaNameForDisplayUnit(displayUnit, playerView);
        if (mediaName != null) {
            long time = getTimeIntervalForDisplayUnit(displayUnit, "begin-time");
            // Positions the syncer at the unit's begin time within its media, so the syncer's
            // current block becomes this unit's block.
            mMediaSyncer.setTimeForMediaName(time, mediaName);

            // The player is reloaded only when it holds different media. Reloading uses
            // BKMediaTime.getFullTime() rather than the unit's window.
            if (!mediaName.equals(getMediaNameForPlayerView(playerView))) {
                BKMediaTime fullTime = BKMediaTime.getFullTime();
                setMediaNameForPlayerView(mediaName, fullTime, playerView);
                playMediaForPlayerView(playerView);
            }

            // Seeks to the unit's begin-time as given, even when the media did not change.
            seekToMediaForPlayerView(time, playerView);

            if (!isMediaPlayingForPlayerView(playerView)) {
                playMediaForPlayerView(playerView);
            }

            // Records the block as a sync action, which also moves the selection when the block
            // changed.
            updateMediaSyncBlockWithPlayerView(playerView, true);
        }
    }

    /**
     * Refreshed on every update-timer tick. Controls whose isDestroyed() is true are skipped.
     * Without a current unit, text controls fall back to "invalid-text" and time controls to zero.
     */
    @Override
    public void updateControls() {
        super.updateControls();

        DisplayUnit displayUnit;
        String stringValue;
        boolean hasUnit;

        displayUnit = (mCurrentIndex != INVALID_INDEX) ? getDisplayUnitAtIndex(mCurrentIndex) : null;
        hasUnit = (displayUnit != null) ? true : false;

        // Update the playing controls.
        for (PapyrusLabel control : mTitleLabels) {
            // Title text comes from the unit's "title" data. When that is empty, the control's
            // "invalid-text" property is used, with the empty title as its default. With no unit,
            // "invalid-text" is read with a null default.
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                stringValue = NSDictionary.getStringForKey(displayUnit.getDataDict(), "title", "");
                if (!hasUnit || stringValue.length() <= 0)
                    stringValue = control.valueForProperty("invalid-text", stringValue);
            }
            else {
                if (control.isDestroyed())
                    continue;

                stringValue = control.valueForProperty("invalid-text", null);
            }

            control.setText(stringValue);
        }

        // Same rules as the titles, reading the unit's "author" data.
        for (PapyrusLabel control : mAuthorLabels) {
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                stringValue = NSDictionary.getStringForKey(displayUnit.getDataDict(), "author", "");
                if (!hasUnit || stringValue.length() <= 0)
                    stringValue = control.valueForProperty("invalid-text", stringValue);
            }
            else {
                if (control.isDestroyed())
                    continue;

                stringValue = control.valueForProperty("invalid-text", null);
            }

            control.setText(stringValue);
        }

        for (PapyrusButton control : mPlayButtons) {
            // Play buttons are selected and play sections shown only while a player exists and
            // reports playing.
            if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setSelected(true);
            }
            else {
                if (!control.isDestroyed())
                    control.setSelected(false);
            }
        }

        for (PapyrusSectionView control : mPlaySections) {
            if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setHidden(false);
            }
            else {
                if (!control.isDestroyed())
                    control.setHidden(true);
            }
        }

        for (PapyrusButton control : mPauseButtons) {
            // Pause buttons are selected while a player is there and not playing, when pause
            // sections show.
            if (mPlayerView == null || isMediaPlayingForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setSelected(false);
            }
            else {
                if (!control.isDestroyed())
                    control.setSelected(true);
            }
        }

        for (PapyrusSectionView control : mPauseSections) {
            if (mPlayerView == null || isMediaPlayingForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setHidden(true);
            }
            else {
                if (!control.isDestroyed())
                    control.setHidden(false);
            }
        }

        // Stop buttons are selected while a player exists and is not stopped, so a paused player
        // keeps them selected.
        for (PapyrusButton control : mStopButtons) {
            if (mPlayerView == null || isMediaStoppedForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setSelected(false);
            }
            else {
                if (!control.isDestroyed())
                    control.setSelected(true);
            }
        }

        // Stop sections show under the same condition as the stop buttons.
        for (PapyrusSectionView control : mStopSections) {
            if (mPlayerView == null || isMediaStoppedForPlayerView(mPlayerView)) {
                if (!control.isDestroyed())
                    control.setHidden(true);
            }
            else {
                if (!control.isDestroyed())
                    control.setHidden(false);
            }
        }

        // Mirrors mRepeatsCurrent whether or not any media is loaded.
        for (PapyrusCheckBox control : mRepeatCheckBoxes) {
            if (mRepeatsCurrent) {
                if (!control.isDestroyed())
                    control.setSelected(true);
            }
            else {
                if (!control.isDestroyed())
                    control.setSelected(false);
            }
        }

        for (PapyrusSlider control : mTimeSliders) {
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                // A null mPlayerView yields 0 from both getters, so the slider collapses to 0 with
                // no player.
                long duration = hasUnit ? getDurationForPlayerView(mPlayerView) : 0;
                long currentTime = hasUnit ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                control.setMinValue(0);
                // Times are divided by 1000.0f, so a duration of 90000 gives a maximum of 90.0,
                // and a position of 4500 gives a progress of 4.5.
                control.setMaxValue(duration / 1000.0f);
                control.setProgress(currentTime / 1000.0f);
            }
            else {
                if (control.isDestroyed())
                    continue;

                control.setMinValue(0);
                control.setMaxValue(0);
                control.setProgress(0);
            }
        }

        // Same scaling and null-player behavior as the time sliders.
        for (PapyrusProgressView control : mTimeProgressViews) {
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                long duration = hasUnit ? getDurationForPlayerView(mPlayerView) : 0;
                long currentTime = hasUnit ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                control.setMinValue(0);
                control.setMaxValue(duration / 1000.0f);
                control.setProgress(currentTime / 1000.0f);
            }
            else {
                if (control.isDestroyed())
                    continue;

                control.setMinValue(0);
                control.setMaxValue(0);
                control.setProgress(0);
            }
        }

        for (PapyrusLabel control : mTimeLabels) {
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                boolean invert = control.boolValueForProperty("inverts-value", false);
                long duration = hasUnit ? getDurationForPlayerView(mPlayerView) : 0;
                long currentTime = hasUnit ? getCurrentTimeForPlayerView(mPlayerView) : 0;
                // With "inverts-value", the label shows remaining time: a duration of 60000 and a
                // position of 15000 give 45000.
                long value = invert ? (duration - currentTime) : currentTime;

                stringValue = getStringFromTime(value, control.valueForProperty("format", "auto"));
                // A non-positive duration, for example with no player, passes the formatted value
                // as the default when reading the control's "invalid-text".
                if (!(duration > 0))
                    stringValue = control.valueForProperty("invalid-text", stringValue);
            }
            else {
                if (control.isDestroyed())
                    continue;

                stringValue = getStringFromTime(0, control.valueForProperty("format", "auto"));
                stringValue = control.valueForProperty("invalid-text", stringValue);
            }

            control.setText(stringValue);
        }

        for (PapyrusLabel control : mDurationLabels) {
            if (displayUnit != null) {
                if (control.isDestroyed())
                    continue;

                long duration = hasUnit ? getDurationForPlayerView(mPlayerView) : 0;
                // Formats the duration with the control's "format" property, which defaults to
                // "auto", and uses the same invalid-text rule as the time labels.
                stringValue = getStringFromTime(duration, control.valueForProperty("format", "auto"));
                if (!(duration > 0))
                    stringValue = control.valueForProperty("invalid-text", stringValue);
            }
            else {
                if (control.isDestroyed())
                    continue;

                stringValue = getStringFromTime(0, control.valueForProperty("format", "auto"));
                stringValue = control.valueForProperty("invalid-text", stringValue);
            }

            control.setText(stringValue);
        }
    }

    /**
     * Core of sync polling, called from the timer and from sync actions. Part one runs when
     * playback has left the block recorded on the previous poll: it loops, advances, pauses or
     * repeats. Part two, while playing, moves the selection to the block now playing and records
     * it for the next call. Precondition: mMediaSyncer is non-null.
     */
    public void updateMediaSyncBlockWithPlayerView(PapyrusObjectView playerView, boolean fromSyncAction) {
        PapyrusMediaSyncBlock block = mMediaSyncer.getCurrentBlock();
        // Player time is raw. Every comparison with a block subtracts mSyncOffset first.
        long currentTime = getCurrentTimeForPlayerView(playerView);

        // Check if the block has changed.
        if ((block != mCurrentSyncBlock || block == null || !block.containsTime(currentTime - mSyncOffset)) && mCurrentSyncBlock != null && !mSyncPaused) {
            DisplayUnit displayUnit = (mCurrentIndex != INVALID_INDEX) ? getDisplayUnitAtIndex(mCurrentIndex) : null;
            // How far the adjusted time lies past the current block's end. With offset 0, an end
            // of 10000 and the player at 10150, this is 150; without a block it is 0.
            long deltaTime = (block != null ? currentTime - mSyncOffset - block.getEndTime() : 0);
            // "repeats" and "pauses-when-finished" are read from the selected unit's data. Both
            // are false when no unit is selected.
            boolean repeats = (displayUnit != null ? NSDictionary.getBoolForKey(displayUnit.getDataDict(), "repeats", false) : false);
            boolean pausesWhenFinished = (displayUnit != null ? NSDictionary.getBoolForKey(displayUnit.getDataDict(), "pauses-when-finished", false) : false);

            // The media block has just reached to the end.
            if (!mRepeatsCurrent && (!repeats || Math.abs(deltaTime) > 300)) {
                // The end-of-block path is taken unless repeat-current is on, or the unit repeats
                // and is within 300 of the end; a larger jump counts as leaving even a repeating
                // unit. Inside it, looping restarts at the first block only when the current block
                // is the syncer's last one and time is past its end.
                if (mLoop && block == mMediaSyncer.getLastBlock() && deltaTime > 0) {
                    // Back to the start position of the first display unit.
                    PapyrusMediaSyncBlock firstBlock = mMediaSyncer.moveToFirstBlock();
                    if (firstBlock != null) {
                        currentTime = firstBlock.getBeginTime() + mSyncOffset;
                        // The media is switched and restarted only when the first block uses a
                        // different file. Otherwise a seek is enough.
                        if (block == null || !block.getMediaName().equals(firstBlock.getMediaName())) {
                            BKMediaTime fullTime = BKMediaTime.getFullTime();
                            setMediaNameForPlayerView(firstBlock.getMediaName(), fullTime, playerView);
                            playMediaForPlayerView(playerView);
                        }
                        seekToMediaForPlayerView(currentTime, playerView);
                    }
                    block = firstBlock;
                }
                else if (block == mCurrentSyncBlock) {
                    // Move on to the next media block.
                    PapyrusMediaSyncBlock nextBlock = mMediaSyncer.moveToNextBlockForTime(currentTime - mSyncOffset);
                    // moveToNextBlockForTime advances the syncer. If the returned block already
                    // contains the time, as with back-to-back blocks, playback continues without a
                    // seek. Otherwise the player is sent to the block's begin, switching media
                    // first when the name differs.
                    if (nextBlock != null && !nextBlock.containsTime(currentTime - mSyncOffset)) {
                        currentTime = nextBlock.getBeginTime() + mSyncOffset;
                        if (block == null || !block.getMediaName().equals(nextBlock.getMediaName())) {
                            BKMediaTime fullTime = BKMediaTime.getFullTime();
                            setMediaNameForPlayerView(nextBlock.getMediaName(), fullTime, playerView);
                            playMediaForPlayerView(playerView);
                        }
                        seekToMediaForPlayerView(currentTime, playerView);
                    }
                    // Carrying the new block forward lets part two select its cell on this same
                    // call.
                    block = nextBlock;
                }

                // && binds tighter than ||. Playback pauses when autosync is off during a timer
                // poll, or when the unit asks to pause at its end and playback is within 300 of
                // it. The pause action and script then run for the unit at mCurrentIndex.
                if (!mAutosync && !fromSyncAction || (pausesWhenFinished && Math.abs(deltaTime) < 300)) {
                    pauseMediaForPlayerView(playerView);
                    performActionWhenPausedForDisplayUnit(displayUnit);
                    performScriptWhenPausedForDisplayUnit(displayUnit);
                    mSyncPaused = true;
                }
            }
            else if (block == null || !block.containsTime(currentTime - mSyncOffset)) {
                // Go back to the start of the current media block to repeat it.
                seekToMediaForPlayerView(mCurrentSyncBlock.getBeginTime() + mSyncOffset, playerView);
            }

            // Whichever way the block end was handled, the suppression set by a sync to a unit
            // without a block ends here.
            mBlocksSync = false;
        }

        // Get currently playing block and block name.
        if ((mCurrentSyncBlock == null || !mRepeatsCurrent) && isMediaPlayingForPlayerView(playerView)) {
            // Block tracking runs only while the player is playing and, with repeat-current on,
            // only until a block has been recorded. If the syncer's block does not contain the
            // adjusted time, the syncer is repositioned with the previous block's media name and
            // asked again.
            if (block == null || !block.containsTime(currentTime - mSyncOffset)) {
                String mediaName = mMediaSyncer.getPreviousBlock().getMediaName();
                mMediaSyncer.setTimeForMediaName(currentTime - mSyncOffset, mediaName);
                block = mMediaSyncer.getCurrentBlock();
            }

            // A changed block moves the selection to its cell unless mBlocksSync holds it. When no
            // cell matches, the selection is cleared, the player stops, and reaching the "last"
            // position is reported.
            if (block != mCurrentSyncBlock && !mBlocksSync) {
                // Scroll to and select the matching cell.
                int index = (block != null) ? getIndexOfCellForIdentifier(block.getIdentifier()) : INVALID_INDEX;
                mCurrentIndex = index;

                if (index != INVALID_INDEX) {
                    updateSlaveCellsWithDisplayUnitAtIndex(index);

                    // Scroll to the cell, if needed.
                    if (autofocus())
                        scrollToFocusedCell();

                    updateStatus();
                }
                else {
                    stopMediaForPlayerView(mPlayerView);
                    performActionWhenReachWithPosition("last");
                    performScriptWhenReachWithPosition("last");
                }

                // A newly selected block allows the next block end to pause playback again.
                mSyncPaused = false;
            }

            // Recording the block here is what enables the end-of-block check on the next poll.
            mCurrentSyncBlock = block;
        }
    }
}
