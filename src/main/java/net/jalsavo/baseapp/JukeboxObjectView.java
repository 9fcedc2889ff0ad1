/*
 * Connects a showcase object view to the single shared BKJukebox audio player. The view acts as
 * the player's data source, turning each display unit into a BKAudioTrack, and as its delegate,
 * receiving state changes and answering ducking questions. configureControlsForObjectViews sorts
 * child controls into lists by kind and "type" property, and removeControlsForObjectViews or
 * resetControls take them out again. A timer, started on activate or resume and stopped on
 * deactivate or suspend, calls updateControls on the main looper to copy the player's state onto
 * those controls. Many views share one jukebox, so most actions first check isOwnerForJukebox and
 * may call configureJukebox to take it over, while jukeboxDidStateChanged copies the player's
 * current index back into mCurrentIndex.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.BKAudioTrack;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Implements both jukebox interfaces so that the shared player gets its track count and tracks
 * from this view and reports state changes back to it.
 */
public class JukeboxObjectView
    extends ShowcaseObjectView
    implements BKJukebox.DataSource,
               BKJukebox.Delegate {

    // 선택된 곡이 없음을 나타내는 인덱스
    private static final int IndexInvalid = 2147483646;

    /**
     * Index of the track this view treats as current and focused. It stays IndexInvalid until
     * restored state, jukeboxDidStateChanged, or activation or resumption during playback sets it.
     * It is saved through getStateParams.
     */
    private int mCurrentIndex;

    /**
     * Used as the album title of every track that getAudioTrackAtIndex builds.
     */
    private String mTitle;
    /**
     * When non-null, replaces the per-unit "artist" value on every built track.
     */
    private String mArtist;

    /**
     * Set by the "repeat" and "repeat-done" actions and pushed to the jukebox by configureJukebox.
     * The repeat check boxes mirror this flag, not the jukebox's own setting.
     */
    private boolean mRepeatsCurrent;
    /**
     * When true, reloadData and loadMoreCells rebuild mDefaultTrack.
     */
    private boolean mPreparesWhenLoaded;

    /**
     * Returned to the jukebox by the two delegate methods at the end of the class.
     */
    private boolean mDucksOthersWhenPlay;
    private boolean mPausesWhenDuck;

    /**
     * Per-role child control lists. configureControlsForObjectViews fills them, resetControls
     * empties them, and updateControls reads them on each timer tick.
     */
    private ArrayList<PapyrusLabel> mTitleLabels;
    private ArrayList<PapyrusLabel> mArtistLabels;
    private ArrayList<PapyrusButton> mPlayButtons;
    private ArrayList<PapyrusSectionView> mPlaySections;
    private ArrayList<PapyrusButton> mPauseButtons;
    private ArrayList<PapyrusSectionView> mPauseSections;
    private ArrayList<PapyrusButton> mStopButtons;
    private ArrayList<PapyrusSectionView> mStopSections;
    private ArrayList<PapyrusButton> mNextButtons;
    private ArrayList<PapyrusButton> mPrevButtons;
    private ArrayList<PapyrusCheckBox> mRepeatCheckBoxes;
    private ArrayList<PapyrusSlider> mTimeSliders;
    private ArrayList<PapyrusProgressView> mTimeProgressViews;
    private ArrayList<PapyrusLabel> mTimeLabels;
    private ArrayList<PapyrusLabel> mDurationLabels;

    /**
     * Null means no timer is running. The timer's handler checks for null, so a message still
     * queued after stopUpdateTimer does nothing.
     */
    private Timer mUpdateTimer;

    /**
     * The process-wide player shared by every jukebox view, obtained in initAttributes.
     */
    private BKJukebox mJukebox;
    /**
     * Track displayed while another view owns the jukebox; it stays null until reloadData or
     * loadMoreCells builds it.
     */
    private BKAudioTrack mDefaultTrack;
    /**
     * Album art for built tracks. It is replaced through retain and release in didLoadObject.
     */
    private UIImage mImage;

    public JukeboxObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //--------------------------------------------------------------------------------
    // Public
    //--------------------------------------------------------------------------------

    public String getTitle() {
        return mTitle;
    }

    /**
     * Affects only tracks built afterwards; tracks that getAudioTrackAtIndex already returned keep
     * the old album title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    /**
     * A non-null artist here overrides the "artist" value of every display unit in tracks built
     * later.
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    public UIImage getImage() {
        return mImage;
    }

    public void setImage(UIImage image) {
        mImage = image;
    }

    public boolean preparesWhenLoaded() {
        return mPreparesWhenLoaded;
    }

    /**
     * Takes effect at the next reloadData or loadMoreCells, which decide whether mDefaultTrack is
     * rebuilt.
     */
    public void setPreparesWhenLoaded(boolean preparesWhenLoaded) {
        mPreparesWhenLoaded = preparesWhenLoaded;
    }

    public boolean ducksOthersWhenPlay() {
        return mDucksOthersWhenPlay;
    }

    /**
     * Read by the jukebox through shouldDuckOthersWhenPlayForJukebox.
     */
    public void setDucksOthersWhenPlay(boolean ducksOthersWhenPlay) {
        mDucksOthersWhenPlay = ducksOthersWhenPlay;
    }

    public boolean pausesWhenDuck() {
        return mPausesWhenDuck;
    }

    /**
     * Read by the jukebox through shouldPauseWhenDuckForJukebox.
     */
    public void setPausesWhenDuck(boolean pausesWhenDuck) {
        mPausesWhenDuck = pausesWhenDuck;
    }

    /**
     * True when this view has no identifier (its name is __DEFAULT__) or when its identifier
     * equals the jukebox's current one. Example: app "A", name "bgm" and no category give "A:bgm",
     * so the view owns the jukebox only while the jukebox holds "A:bgm".
     */
    public boolean isOwnerForJukebox() {
        final String jukeboxId = getIdentifierForJukebox();
        return (jukeboxId == null || jukeboxId.equals(mJukebox.getIdentifier()));
    }

    /**
     * Takes over the shared jukebox for this view. It stores the view's identifier, installs the
     * view as data source and delegate, and pushes the "loop" property (default false) and the
     * current repeat flag. The status check runs first, while the jukebox still holds the previous
     * identifier, so isOwnerForJukebox compares against the view that was playing.
     */
    public void configureJukebox() {
        String jukeboxId = getIdentifierForJukebox();

        if (mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.Stopped) {
            // 기존 데이터 소스 해제.
            mJukebox.setDataSource(null);

            // 재생 중이던 곡이 자신의 것이 아닌 경우 일시 정지한다.
            if (!isOwnerForJukebox()) {
                mJukebox.pause();
            }
        }

        // Must follow the ownership check above. Setting it earlier would make that check compare
        // this view's identifier with itself, and a track from another view would keep playing.
        mJukebox.setIdentifier(jukeboxId);
        mJukebox.setDataSource(this);
        mJukebox.setDelegate(this);

        // Read again on every takeover, so a change to the loop property applies the next time
        // this view configures the jukebox.
        mJukebox.setLoop(boolValueForProperty("loop", false));
        mJukebox.setRepeats(mRepeatsCurrent);
    }

    public void detachJukebox() {
        mJukebox.setDelegate(null);
    }

    /**
     * Joins app ID, object name and category ID with colons, leaving out any that are null. The
     * name __DEFAULT__ gives null. Examples: app "A", name "bgm" and category "c1" give
     * "A:bgm:c1"; no app ID and category "c1" give "bgm:c1"; no app ID and no category give just
     * "bgm".
     */
    public String getIdentifierForJukebox() {
        String identifier = null;

        if (!getName().equals("__DEFAULT__")) {
            // A view without a category leaves the category part out of the key instead of
            // failing.
            String categoryId = (getCategory() != null ? getCategory().getIdentifier() : null);

            if (getAppID() != null) {
                identifier = (categoryId != null ? String.format("%s:%s:%s", getAppID(), getName(), categoryId) : String.format("%s:%s", getAppID(), getName()));
            } else {
                identifier = (categoryId != null ? String.format("%s:%s", getName(), categoryId) : getName());
            }
        }

        return identifier;
    }

    /**
     * The Handler is bound to the main looper, so each tick's updateControls touches views on the
     * UI thread even though the timer fires elsewhere.
     */
    public void startUpdateTimer() {
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 타이머가 취소되어있으면 아무것도 안 함.
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    /**
     * Clearing the field matters for two reasons: queued handler messages then see null and
     * return, and didActivate or didResume can start a new timer. The callers in this class check
     * for non-null before calling.
     */
    public void stopUpdateTimer() {
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    /**
     * Runs once per timer tick. It is public and non-final, so an override can add work to each
     * tick.
     */
    public void handleUpdateTimer() {
        updateControls();
    }

    private void performActionWhenReachWithPosition(String actionPosition) {
        String action = valueForProperty(String.format("action-when-reach@%s", actionPosition), null);
        if (action == null) {
            action = valueForProperty("action-when-reach", null);
        }
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty(String.format("params-when-reach@%s", actionPosition));
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-reach");
            }
            didFireAction(action, new PapyrusDataActionParams(params));
        }
    }

    private void performScriptWhenReachWithPosition(String actionPosition) {
        String script = valueForProperty(String.format("script-when-reach@%s", actionPosition), null);
        if (script == null) {
            script = valueForProperty("script-when-reach", null);
        }
        if (script != null) {
            String formIdentifier = valueForProperty(String.format("form-when-reach@%s", actionPosition), null);
            if (formIdentifier == null) {
                formIdentifier = valueForProperty("form-when-reach", null);
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = (formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);
                performScript(script, formData);
            }
        }
    }

    /**
     * Refreshes every registered control from the jukebox. It shows the jukebox's current track
     * when this view owns the jukebox, otherwise mDefaultTrack. Times count only when the track is
     * prepared. Destroyed controls are skipped but stay in their lists.
     */
    @Override
    public void updateControls() {
        super.updateControls();

        BKAudioTrack track = (isOwnerForJukebox() ? mJukebox.getCurrentTrack() : mDefaultTrack);
        // This is an identity comparison. getAudioTrackAtIndex creates a new object on each call,
        // so mDefaultTrack is a separate object from any track handed to the jukebox. A non-owning
        // view therefore treats its track as unprepared, and it also stays unprepared while the
        // jukebox reports a duration of 0.
        boolean prepared = (track == mJukebox.getCurrentTrack() && mJukebox.getDuration() > 0L);

        // Labels

        for (PapyrusLabel label : mTitleLabels) {
            // With a track, the title shows once prepared; before that, the label's "invalid-text"
            // property replaces it when present. With no track, the text is "invalid-text" or
            // null.
            String text;
            if (track != null) {
                if (label.isDestroyed()) {
                    continue;
                }
                text = track.getTitle();
                if (!prepared) {
                    text = label.valueForProperty("invalid-text", text);
                }
            } else {
                if (label.isDestroyed()) {
                    continue;
                }
                text = label.valueForProperty("invalid-text", null);
            }
            label.setText(text);
        }

        // Follows the same rules as the title labels, using the track's artist, which comes from
        // mArtist when that is set.
        for (PapyrusLabel label : mArtistLabels) {
            String text;
            if (track != null) {
                if (label.isDestroyed()) {
                    continue;
                }
                text = track.getArtist();
                if (!prepared) {
                    text = label.valueForProperty("invalid-text", text);
                }
            } else {
                if (label.isDestroyed()) {
                    continue;
                }
                text = label.valueForProperty("invalid-text", null);
            }
            label.setText(text);
        }

        // Play buttons

        for (PapyrusButton button : mPlayButtons) {
            // Selected only while this view owns the jukebox and it is Playing. Pause buttons
            // below use the inverse, so exactly one of the two looks selected.
            if ((isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing)) {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            }
        }

        // Play sections

        for (PapyrusSectionView section : mPlaySections) {
            // Shown while this view owns the jukebox and it is not Stopped. A paused track
            // therefore shows both its play section and its pause section.
            if ((isOwnerForJukebox() && mJukebox.getStatus() != BKJukebox.BKJukeboxStatus.Stopped)) {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            } else {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // Pause buttons

        for (PapyrusButton button : mPauseButtons) {
            // Selected whenever this view is not both owner and Playing, which includes the case
            // where another view is playing.
            if ((isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing)) {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            } else {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            }
        }

        // Pause sections

        for (PapyrusSectionView section : mPauseSections) {
            // Hidden only while this view owns the jukebox and it is Playing; otherwise shown,
            // including when another view owns the jukebox.
            if ((isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing)) {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            } else {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            }
        }

        // Stop buttons

        for (PapyrusButton button : mStopButtons) {
            // Stop controls look only at the jukebox status and ignore ownership, so playback
            // started by another view also deselects them.
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Stopped) {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            }
        }

        // Stop sections

        for (PapyrusSectionView section : mStopSections) {
            // Like the stop buttons, stop sections follow the jukebox status alone and are shown
            // only while it is Stopped.
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Stopped) {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            } else {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // RepeatCheckBoxes

        for (PapyrusCheckBox checkBox : mRepeatCheckBoxes) {
            // Mirrors mRepeatsCurrent even while another view owns the jukebox and its repeat
            // setting may differ.
            if (mRepeatsCurrent) {
                if (!checkBox.isDestroyed()) {
                    checkBox.setSelected(true);
                }
            } else {
                if (!checkBox.isDestroyed()) {
                    checkBox.setSelected(false);
                }
            }
        }

        // Time slider

        for (PapyrusSlider slider : mTimeSliders) {
            // Jukebox times are milliseconds, and the slider works in seconds. Example: duration
            // 185000 and current time 42500 give a maximum of 185.0 and a progress of 42.5. With
            // no track or an unprepared track, the range is 0 to 0.
            float minValue = 0.0f;
            float maxValue = 0.0f;
            float progress = 0.0f;
            if (track != null) {
                if (slider.isDestroyed()) {
                    continue;
                }
                long duration = (prepared ? mJukebox.getDuration() : 0L);
                long currentTime = (prepared ? mJukebox.getCurrentTime() : 0L);
                maxValue = (float)duration / 1000.0f;
                progress = (float)currentTime / 1000.0f;
            } else {
                if (slider.isDestroyed()) {
                    continue;
                }
                minValue = 0.0f;
                maxValue = 0.0f;
            }
            slider.setMinValue(minValue);
            slider.setMaxValue(maxValue);
            slider.setProgress(progress);
        }

        // Uses the same seconds conversion and zero range as the sliders. Here all three values
        // are set explicitly in both branches.
        for (PapyrusProgressView progressView : mTimeProgressViews) {
            float minValue, maxValue, progress;
            if (track != null) {
                if (progressView.isDestroyed()) {
                    continue;
                }
                long duration = (prepared ? mJukebox.getDuration() : 0L);
                long currentTime = (prepared ? mJukebox.getCurrentTime() : 0L);
                minValue = 0.0f;
                maxValue = (float)duration / 1000.0f;
                progress = (float)currentTime / 1000.0f;
            } else {
                if (progressView.isDestroyed()) {
                    continue;
                }
                minValue = 0.0f;
                maxValue = 0.0f;
                progress = 0.0f;
            }
            progressView.setMinValue(minValue);
            progressView.setMaxValue(maxValue);
            progressView.setProgress(progress);
        }

        // Time label

        for (PapyrusLabel label : mTimeLabels) {
            // With "inverts-value", the label shows the remaining time. Example: 185000 minus
            // 42500 gives 142500, which is formatted with the label's "format" (default "auto"). A
            // duration of 0 or less, which includes every unprepared case, lets "invalid-text"
            // replace the text when present.
            String text;
            if (track != null) {
                if (label.isDestroyed()) {
                    continue;
                }
                boolean invertsValue = label.boolValueForProperty("inverts-value", false);
                long duration = (prepared ? mJukebox.getDuration() : 0L);
                long currentTime = (prepared ? mJukebox.getCurrentTime() : 0L);
                long time = (invertsValue ? (duration - currentTime) : currentTime);
                text = getStringFromTime(time, label.valueForProperty("format", "auto"));
                if (duration <= 0L) {
                    text = label.valueForProperty("invalid-text", text);
                }
            } else {
                if (label.isDestroyed()) {
                    continue;
                }
                text = getStringFromTime(0L, label.valueForProperty("format", "auto"));
                text = label.valueForProperty("invalid-text", text);
            }
            label.setText(text);
        }

        // Duration label

        for (PapyrusLabel label : mDurationLabels) {
            // Formats the duration with the label's "format" and falls back to "invalid-text"
            // under the same zero-duration rule as the time labels.
            String text;
            if (track != null) {
                if (label.isDestroyed()) {
                    continue;
                }
                long duration = (prepared ? mJukebox.getDuration() : 0L);
                text = getStringFromTime(duration, label.valueForProperty("format", "auto"));
                if (duration <= 0L) {
                    text = label.valueForProperty("invalid-text", text);
                }
            } else {
                if (label.isDestroyed()) {
                    continue;
                }
                text = getStringFromTime(0L, label.valueForProperty("format", "auto"));
                text = label.valueForProperty("invalid-text", text);
            }
            label.setText(text);
        }
    }

    /**
     * An "image-url" property takes precedence over the "image" property. Either path casts the
     * callback argument to UIImage and passes it to handler.
     */
    public void loadImageWithHandler(final RunBlock handler) {
        final Uri imageUri = URLForProperty("image-url");
        if (imageUri != null) {
            loadImageAtURL(imageUri, null, new RunBlock() {
                @Override
                public void run(Object argument) {
                    UIImage image = (UIImage)argument;
                    handler.run(image);
                }
            });

        } else {
            loadImageForProperty("image", new RunBlock() {
                @Override
                public void run(Object argument) {
                    UIImage image = (UIImage)argument;
                    handler.run(image);
                }
            });
        }
    }

    /**
     * Chooses the track shown while not owning: mCurrentIndex when it is set and in range,
     * otherwise index 0. With no display units it returns null. Example: 3 units and mCurrentIndex
     * 5 give index 0.
     */
    public BKAudioTrack getDefaultTrack() {
        BKAudioTrack defaultTrack = null;
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        if (numberOfDisplayUnits > 0) {
            int currentIndex = (mCurrentIndex != IndexInvalid ? mCurrentIndex : 0);
            int index = (currentIndex < numberOfDisplayUnits ? currentIndex : 0);
            defaultTrack = getAudioTrackAtIndex(index);
        }
        return defaultTrack;
    }

    /**
     * Builds a new track from one display unit. Title, URL and begin/end times come from the unit;
     * artist comes from mArtist or the unit; album title and image come from this view.
     */
    public BKAudioTrack getAudioTrackAtIndex(int index) {
        DisplayUnit unit = getDisplayUnitAtIndex(index);

        BKAudioTrack track = new BKAudioTrack();
        track.setTitle(NSDictionary.getStringForKey(unit.getDataDict(), "title"));
        track.setArtist(mArtist != null ? mArtist : NSDictionary.getStringForKey(unit.getDataDict(), "artist"));
        track.setAlbumTitle(mTitle);
        track.setAlbumImage(mImage);
        track.setURL(getURLForDisplayUnit(unit));
        track.setBeginTime(getTimeIntervalForDisplayUnit(unit, "begin-time"));
        track.setEndTime(getTimeIntervalForDisplayUnit(unit, "end-time"));

        return track;
    }

    /**
     * Equals the display unit count. For a __DEFAULT__ view that is the jukebox's own track count.
     */
    public int getNumberOfAudioTracks() {
        return getNumberOfDisplayUnits();
    }

    /**
     * Maps a track to a display unit keyed by the MD5 of its absolute URL string. A cached unit is
     * reused; otherwise a unit with empty data is created and cached, so tracks with the same URL
     * share one unit.
     */
    public DisplayUnit getDisplayUnitForAudioTrack(BKAudioTrack track) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        final String dataId = NSString.md5String(NSURL.getAbsoluteString(track.getURL()));
        DisplayUnit unit = getCachedDisplayUnitForIdentifier(dataId);
        if (unit != null) {
            return unit;
        }

        unit = new DisplayUnit(dataId, "showcase", "jukebox", data);
        cacheDisplayUnit(unit);

        return unit;
    }

    //--------------------------------------------------------------------------------
    // Override: PapyrusObjectView
    //--------------------------------------------------------------------------------

    @Override
    public void initAttributes() {
        // Other methods use these lists and mJukebox without creating them, so they are built
        // here, and mCurrentIndex starts as IndexInvalid, meaning nothing is selected.
        super.initAttributes();

        mJukebox = BKJukebox.getSharedInstance();
        mTitleLabels = new ArrayList<PapyrusLabel>();
        mArtistLabels = new ArrayList<PapyrusLabel>();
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

        mCurrentIndex = IndexInvalid;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Reads configuration after the base class has stored the object. "prepares-when-loaded"
        // defaults to true and both ducking flags default to false. The values overwrite any
        // earlier setter calls.
        super.setObject(object, helper);

        mTitle = valueForProperty("title", null);
        mArtist = valueForProperty("artist", null);

        mPreparesWhenLoaded = boolValueForProperty("prepares-when-loaded", true);

        mDucksOthersWhenPlay = boolValueForProperty("ducks-others-when-play", false);
        mPausesWhenDuck = boolValueForProperty("pauses-when-duck", false);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public String getDefaultDirPath() {
        return "Audios";
    }

    /**
     * A view named __DEFAULT__ has no data of its own and lists the tracks the jukebox currently
     * holds; other names use the base showcase data.
     */
    @Override
    public int getNumberOfDisplayUnits() {
        if (getName().equals("__DEFAULT__")) {
            return mJukebox.getNumberOfTracks();
        } else {
            return super.getNumberOfDisplayUnits();
        }
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // For __DEFAULT__, each jukebox track becomes a display unit through the URL-keyed cache
        // in getDisplayUnitForAudioTrack.
        if (getName().equals("__DEFAULT__")) {
            return getDisplayUnitForAudioTrack(mJukebox.getTrackAtIndex(index));
        } else {
            return super.getDisplayUnitAtIndex(index);
        }
    }

    /**
     * While not editing and owning the jukebox, focus follows mCurrentIndex, which tracks the
     * jukebox's index; otherwise the base class decides.
     */
    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        boolean isFocusedCell;

        if (!isEditing() && isOwnerForJukebox()) {
            isFocusedCell = (mCurrentIndex == cell.getIndex());
        } else {
            isFocusedCell = super.isFocusedCellForDisplayUnit(cell, displayUnit);
        }

        return isFocusedCell;
    }

    @Override
    public int getIndexOfFocusedCell() {
        // May return IndexInvalid when nothing has been played or restored.
        return mCurrentIndex;
    }

    @Override
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Sorts each child into the list for its kind and "type" value. Other kinds or types are
        // ignored. Adding the same control twice puts it in a list twice.
        super.configureControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                } else if (type.equals("next")) {
                    mNextButtons.add(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.add(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
                if (checkBox.valueForProperty("type").equals("repeat")) {
                    mRepeatCheckBoxes.add(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");
                if (type.equals("title")) {
                    mTitleLabels.add(label);
                } else if (type.equals("artist")) {
                    mArtistLabels.add(label);
                } else if (type.equals("time")) {
                    mTimeLabels.add(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                if (slider.valueForProperty("type").equals("time")) {
                    mTimeSliders.add(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                if (progressView.valueForProperty("type").equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView)objectView;
                String type = section.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.add(section);
                } else if (type.equals("pause")) {
                    mPauseSections.add(section);
                } else if (type.equals("stop")) {
                    mStopSections.add(section);
                }
            }
        }
    }

    @Override
    public void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Mirrors configureControlsForObjectViews. It picks the list by the control's current
        // "type" value and removes one matching entry from it.
        super.removeControlsForObjectViews(objectViews);

        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.remove(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.remove(button);
                } else if (type.equals("stop")) {
                    mStopButtons.remove(button);
                } else if (type.equals("next")) {
                    mNextButtons.remove(button);
                } else if (type.equals("prev")) {
                    mPrevButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
                if (checkBox.valueForProperty("type").equals("repeat")) {
                    mRepeatCheckBoxes.remove(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");
                if (type.equals("title")) {
                    mTitleLabels.remove(label);
                } else if (type.equals("artist")) {
                    mArtistLabels.remove(label);
                } else if (type.equals("time")) {
                    mTimeLabels.remove(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.remove(label);
                }
            } else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                if (slider.valueForProperty("type").equals("time")) {
                    mTimeSliders.remove(slider);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                if (progressView.valueForProperty("type").equals("time")) {
                    mTimeProgressViews.remove(progressView);
                }
            } else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView)objectView;
                String type = section.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.remove(section);
                } else if (type.equals("pause")) {
                    mPauseSections.remove(section);
                } else if (type.equals("stop")) {
                    mStopSections.remove(section);
                }
            }
        }
    }

    @Override
    public void resetControls() {
        // Empties every role list after the base reset, so updateControls touches none of the old
        // controls.
        super.resetControls();

        mTitleLabels.clear();
        mArtistLabels.clear();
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

    //------------------------------------------------------------------------------------------------
    // Override: PapyrusComponent
    //------------------------------------------------------------------------------------------------

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        // Restores mCurrentIndex only when the state holds "currentIndex"; without that key the
        // current value stays.
        super.setStateParams(stateParams);

        Number currentIndex = NSDictionary.getNumberForKey(stateParams, "currentIndex");
        if (currentIndex != null) {
            mCurrentIndex = currentIndex.intValue();
        }
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Writes "currentIndex" only when an index is set, so restoring state with nothing
        // selected leaves mCurrentIndex untouched.
        HashMap<String, Object> stateParams = super.getStateParams();

        if (mCurrentIndex != IndexInvalid) {
            stateParams.put("currentIndex", new Integer(mCurrentIndex));
        }

        return stateParams;
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Replaces mImage once the image loads, releasing the old one and retaining the new one.
        // Tracks built later carry the new image as album art.
        super.didLoadObject(object, helper);

        loadImageWithHandler(new RunBlock() {
            @Override
            public void run(Object argument) {
                UIImage image = (UIImage)argument;
                releaseImage(mImage);
                mImage = retainImage(image);
            }
        });
    }

    @Override
    public void reloadData() {
        // Rebuilds mDefaultTrack after the data changes so that non-owning controls show the
        // current or first track.
        super.reloadData();

        if (mPreparesWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    public void loadMoreCells() {
        // Paging in more cells can bring mCurrentIndex into range, so the default track is rebuilt
        // here as well.
        super.loadMoreCells();

        if (mPreparesWhenLoaded) {
            mDefaultTrack = getDefaultTrack();
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // "play" targets the cell named by "display-unit", otherwise mCurrentIndex. It then plays
        // from 0 when there is no index, resumes or toggles when the index matches the jukebox's
        // current index, and otherwise plays that index.
        if (action.equals("play")) {
            String displayUnitIdentifier = params.valueForProperty("display-unit");
            int playingIndex = (displayUnitIdentifier != null ? getIndexOfCellForIdentifier(displayUnitIdentifier) : IndexInvalid);
            // A missing "display-unit", or a lookup that returns IndexInvalid, falls back to the
            // view's own current index.
            if (playingIndex == IndexInvalid) {
                playingIndex = mCurrentIndex;
            }
            int currentIndex = mJukebox.getCurrentIndex();
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                // Prevents the equality check below from treating the previous owner's track as
                // already loaded. Example: the other view was at index 2 and this view asks for 2;
                // the call goes to playAtIndex(2), which does not resume the other view's track.
                currentIndex = IndexInvalid;
            }
            if (playingIndex == IndexInvalid) {
                mJukebox.playAtIndex(0);
            } else if (playingIndex == currentIndex) {
                // Pauses only when "toggle" is true and the jukebox is Playing. Otherwise,
                // resuming also covers a request to play the track already paused.
                boolean toggle = params.boolValueForProperty("toggle", false);
                if (toggle && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                    mJukebox.pause();
                } else {
                    mJukebox.resume();
                }
            } else {
                mJukebox.playAtIndex(playingIndex);
            }

        } else if (action.equals("pause")) {
            // Ignored unless this view owns the jukebox and it is Playing, so one view cannot
            // pause another view's audio.
            if (isOwnerForJukebox() && mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                mJukebox.pause();
            }

        } else if (action.equals("next")) {
            // After a takeover, prepareAtIndex loads this view's current track first, so next()
            // steps from it rather than from the previous owner's position. With no index,
            // playback starts at 0.
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != IndexInvalid) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            if (mCurrentIndex == IndexInvalid) {
                mJukebox.playAtIndex(0);
            } else {
                mJukebox.next();
            }

        } else if (action.equals("prev")) {
            if (!isOwnerForJukebox() || mJukebox.getDelegate() != this) {
                configureJukebox();
                if (mCurrentIndex != IndexInvalid) {
                    mJukebox.prepareAtIndex(mCurrentIndex);
                }
            }
            // Plays index 0 when either the jukebox or this view has no current index; otherwise
            // steps back with prev().
            if (mJukebox.getCurrentIndex() == IndexInvalid) {
                mJukebox.playAtIndex(0);
            } else {
                if (mCurrentIndex == IndexInvalid) {
                    mJukebox.playAtIndex(0);
                } else {
                    mJukebox.prev();
                }
            }

        } else if (action.equals("seek")) {
            // "time" is given in seconds. Example: 12.5 becomes 12500 and is capped at the
            // duration. Non-owners change nothing.
            long time = (long)(params.floatValueForProperty("time", 0.0f) * 1000.0f);
            if (isOwnerForJukebox()) {
                mJukebox.setCurrentTime(Math.min(time, mJukebox.getDuration()));
            }

        } else if (action.equals("forward")) {
            // "seconds" defaults to 10, which becomes 10000. Zero or negative values do nothing.
            // Example: at 180000 of 185000 the jump lands on 185000.
            long seconds = (long)(params.floatValueForProperty("seconds", 10.0f) * 1000.0f);
            if (seconds > 0L) {
                if (isOwnerForJukebox()) {
                    mJukebox.setCurrentTime(Math.min(mJukebox.getCurrentTime() + seconds, mJukebox.getDuration()));
                }
            }

        } else if (action.equals("rewind")) {
            // Floors at 0. Example: at 4000, the default 10000 rewind gives 0.
            long seconds = (long)(params.floatValueForProperty("seconds", 10.0f) * 1000.0f);
            if (seconds > 0L) {
                if (isOwnerForJukebox()) {
                    mJukebox.setCurrentTime(Math.max(mJukebox.getCurrentTime() - seconds, 0L));
                }
            }

        } else if (action.equals("repeat")) {
            // The flag is stored even when not owning and reaches the jukebox on this view's next
            // configureJukebox.
            mRepeatsCurrent = true;
            if (isOwnerForJukebox()) {
                mJukebox.setRepeats(mRepeatsCurrent);
            }

        } else if (action.equals("repeat-done")) {
            mRepeatsCurrent = false;
            if (isOwnerForJukebox()) {
                mJukebox.setRepeats(mRepeatsCurrent);
            }

        } else {
            // Action names not handled above go to the base class unchanged.
            super.performAction(action, params);
        }
    }

    @Override
    public void didActivate() {
        // Reclaims the jukebox only when its identifier already matches this view but another
        // object is delegate, for example after detachJukebox. During playback it then adopts the
        // jukebox's index and, with autofocus, scrolls to it. A jukebox held under another
        // identifier is left alone.
        super.didActivate();

        if (isOwnerForJukebox() && mJukebox.getDelegate() != this) {
            configureJukebox();
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                mCurrentIndex = mJukebox.getCurrentIndex();
                if (autofocus()) {
                    scrollToFocusedCell();
                }
            }
        }
        // Starts a timer only when none is running, so activating again does not stack timers.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    @Override
    public void didDeactivate() {
        // Clears the delegate only when it is this view, so deactivating does not cut off a view
        // that has since taken over. The identifier and data source stay as they are.
        super.didDeactivate();

        if (mJukebox.getDelegate() == this) {
            detachJukebox();
        }
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    public void didSuspend() {
        // Stops refreshing but keeps the delegate, unlike didDeactivate.
        super.didSuspend();

        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
    }

    @Override
    public void didResume() {
        // Repeats the reclaim step from didActivate, because another view may have become delegate
        // while this one was suspended.
        super.didResume();

        if (isOwnerForJukebox() && mJukebox.getDelegate() != this) {
            configureJukebox();
            if (mJukebox.getStatus() == BKJukebox.BKJukeboxStatus.Playing) {
                mCurrentIndex = mJukebox.getCurrentIndex();
                if (autofocus()) {
                    scrollToFocusedCell();
                }
            }
        }
        // As in didActivate, a new timer is started only when none is running, so resuming does
        // not replace a live timer.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    //------------------------------------------------------------------------------------------------
    // BKJukebox.DataSource
    //------------------------------------------------------------------------------------------------

    @Override
    public int getNumberOfTracksInJukebox(BKJukebox jukebox) {
        // The jukebox's track list is this view's display units, so jukebox indices match cell
        // indices and mCurrentIndex.
        return getNumberOfAudioTracks();
    }

    @Override
    public BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index) {
        // Hands the jukebox a newly built track on each request.
        return getAudioTrackAtIndex(index);
    }

    //------------------------------------------------------------------------------------------------
    // BKJukebox.Delegate
    //------------------------------------------------------------------------------------------------

    @Override
    public void jukeboxDidStateChanged(BKJukebox jukebox) {
        // Runs on each jukebox state change. When the index moves, for example from 2 to 3,
        // mCurrentIndex becomes 3, updateSlaveCellsWithDisplayUnitAtIndex gets 3 and autofocus
        // scrolls to it. updateStatus runs on every call.
        if (jukebox.getCurrentIndex() != mCurrentIndex) {
            mCurrentIndex = jukebox.getCurrentIndex();
            if (mCurrentIndex != IndexInvalid) {
                updateSlaveCellsWithDisplayUnitAtIndex(mCurrentIndex);
            }
            if (autofocus()) {
                scrollToFocusedCell();
            }
        }
        updateStatus();
    }

    @Override
    public boolean shouldDuckOthersWhenPlayForJukebox(BKJukebox jukebox) {
        // Returns the flag from setObject or setDucksOthersWhenPlay; nothing here changes it
        // during playback.
        return mDucksOthersWhenPlay;
    }

    @Override
    public boolean shouldPauseWhenDuckForJukebox(BKJukebox jukebox) {
        // Returns the flag from setObject or setPausesWhenDuck.
        return mPausesWhenDuck;
    }
}
