/*
 * Shows a video object with an optional caption strip and keeps the page controls tied to it in
 * step with playback. Object properties set up playback, the caption and up to three control
 * views, each built from a named section, and performAction maps named page actions onto methods
 * such as play, pause and seekTo. While the view is active, a timer posting to the main thread
 * calls updateControls, which mirrors play state and time onto the buttons, sections, sliders,
 * progress views and labels gathered by configureControls. Activation, suspension, deactivation
 * and release start, pause or stop this loop, and resetControls has to run before the control
 * lists are gathered again.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

/**
 * Acts as delegate of its control views, which report swipes back to it. It also observes time
 * sliders so that the video control is locked while a slider is held down.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class PapyrusVideoObjectView extends PapyrusSbmlObjectView implements PapyrusVideoControlView.Delegate, PapyrusSlider.Observer {

    // Controls sorted by their "type" property in configureControlsForObjectViews. resetControls
    // clears all ten lists, and updateControls walks them on every refresh. Gathering only
    // appends, so gathering twice without a reset in between leaves each control in a list twice.
    private ArrayList<PapyrusButton> mPlayButtons;
    private ArrayList<PapyrusSectionView> mPlaySections;
    private ArrayList<PapyrusButton> mPauseButtons;
    private ArrayList<PapyrusSectionView> mPauseSections;
    private ArrayList<PapyrusButton> mStopButtons;
    private ArrayList<PapyrusSectionView> mStopSections;
    // Every slider in this list also has this view registered as its observer, and resetControls
    // removes that registration.
    private ArrayList<PapyrusSlider> mTimeSliders;
    private ArrayList<PapyrusProgressView> mTimeProgressViews;
    private ArrayList<PapyrusLabel> mTimeLabels;
    private ArrayList<PapyrusLabel> mDurationLabels;
    // Control views built from the preview, alternate and fullscreen section properties. Each is
    // null when its section property is absent, and setObject and replaceObject rebuild all three.
    private PapyrusVideoControlView mPreviewView;
    private PapyrusVideoControlView mAlternateControl;
    private PapyrusVideoControlView mFullscreenControl;
    private PapyrusCaptionView mCaptionView;
    // Non-null from startUpdateTimer until stopUpdateTimer. The timer handler checks it so that
    // messages arriving after a stop are dropped.
    private Timer mUpdateTimer;
    private int mCaptionColor;
    private int mSubcaptionColor;
    // Set at the end of configureControls and cleared by resetControls. didResume uses it to
    // gather controls again only when they are missing.
    private boolean mControlsConfigured;
    // Explicit caption height. 0 means the caption view's own height, after sizeToFit, is used
    // instead.
    private float mCaptionHeight;
    private int mCaptionBackgroundColor;
    // When true, the caption is laid over the bottom of the video instead of taking space below
    // it.
    private boolean mInnerCaption;
    // Captured in didSuspend from shouldPlayWhenResume and read in didResume.
    private boolean mShouldPlayWhenResume;

    public PapyrusVideoObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    // Computes the size the object needs from its properties alone: the content size, grown by the
    // caption height plus a DP2PX(8) gap when the caption sits outside the video. With a content
    // height of 180 and a caption height of 40, the height becomes 180 + 40 + DP2PX(8). A zero
    // caption height falls back to one derived from the content width. An inner caption, or a
    // caption height that stays 0, adds nothing. layoutSubviews takes the same amount back off the
    // video height.
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size contentSize = helper.resolveSizeForProperty("content-size");

        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        if (!innerCaption) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            if (captionHeight == 0) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(contentSize.width, helper);
            }
            if (captionHeight > 0) {
                contentSize.height += DisplayUtils.DP2PX(8) + captionHeight;
            }
        }

        return contentSize;
    }

    //region **** Override Methods ****
    @Override
    public void initAttributes() {
        super.initAttributes();

        // Created here because resetControls and updateControls iterate these lists without null
        // checks.
        mPlayButtons = new ArrayList<>();
        mPlaySections = new ArrayList<>();
        mPauseButtons = new ArrayList<>();
        mPauseSections = new ArrayList<>();
        mStopButtons = new ArrayList<>();
        mStopSections = new ArrayList<>();
        mTimeSliders = new ArrayList<>();
        mTimeProgressViews = new ArrayList<>();
        mTimeLabels = new ArrayList<>();
        mDurationLabels = new ArrayList<>();
        // Defaults: opaque black caption, light grey subcaption and a caption background with
        // alpha 0. setInnerCaption reads that 0 as meaning no background has been chosen.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 179, 179, 179);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);

        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        loadVideoView();

        // Created with an empty rect. layoutSubviews reads that empty size as the sign that the
        // caption still needs sizeToFit.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        // No autoresizing, since layoutSubviews sets the caption frame explicitly on each pass.
        mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(0);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        UIView videoView = getVideoView();

        /*
         * Set caption view frame
         */
        Size originalCaptionSize = mCaptionView.getBounds().size();
        // On a first layout with no explicit height, the caption gets the full bounds and then
        // shrinks to fit its text, so its own height becomes the fallback used below. Once the
        // caption view has a non-zero size, this step is skipped.
        if (EmptySizeTest.isSizeEqual(0, 0, originalCaptionSize) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = mCaptionHeight;
        if (captionHeight == 0) {
            captionHeight = mCaptionView.getHeight();
        }

        // An inner caption, or one with zero height, leaves the whole height to the video.
        // Otherwise the video loses the caption height plus the DP2PX(8) gap. With bounds height
        // 240 and caption height 40, the video is 200 - DP2PX(8) high.
        boolean hasCaption = (captionHeight > 0 && !mInnerCaption);
        float videoWidth = getBounds().width;
        float videoHeight = getBounds().height - (hasCaption ? captionHeight + DisplayUtils.DP2PX(8) : 0);

        /*
         * Set video view
         */
        if (videoView != null) {
            Size originalVideoSize = videoView.getBounds().size();
            // The video frame is set only when its size differs from the target size.
            if (!EmptySizeTest.isSizeEqual(videoWidth, videoHeight, originalVideoSize)) {
                UIView.setViewFrame(0, 0, videoWidth, videoHeight, videoView);
            }
        }

        float captionWidth = getBounds().width;
        // The caption is bottom-aligned: bounds height 240 and caption height 40 give y = 200. The
        // frame is rewritten only when this origin or the caption's size changes.
        float captionY = getBounds().height - captionHeight;
        if (!mCaptionView.getOrigin().equals(new Point(0, captionY))
                || mCaptionView.getBounds().width != captionWidth
                || mCaptionView.getBounds().height != captionHeight) {
            mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }
    }

    // Single-tap recognizer with this view as both delegate and target. The target method is given
    // only by its name string, so renaming that method breaks the link.
    public void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // An outside caption in the Night theme gets a transparent background and the Night
        // styling. An inner caption lies over the video, so under Night it takes the White styling
        // instead. Every other case takes its background from getColorForTheme, using the
        // configured caption background color.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(0);
            mCaptionView.setTheme("Night");
            return;
        }

        String t = theme;
        if (mInnerCaption && theme.equals("Night")) {
            t = "White";
        }

        mCaptionView.setBackgroundColor(PapyrusPageRendererImpl.getColorForTheme(t, mCaptionBackgroundColor));
        mCaptionView.setTheme(t);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        // With "toggle" set and the video not stopped, a playing video pauses, or stops when
        // "stop-when-paused" is set, and a paused one resumes. A stopped video, or a play action
        // without toggle, reloads from the params before playing, so a plain play reloads even
        // while the video is playing.
        if (action.equals("play")) {
            if (params.boolValueForProperty("toggle", false) && !isStopped()) {
                if (isPlaying()) {
                    if (params.boolValueForProperty("stop-when-paused", false)) {
                        stop();
                    }
                    else {
                        pause();
                    }
                }
                else {
                    play();
                }
            }
            else {
                loadVideoWithParams(params);
                play();
            }
            return;
        }

        if (action.equals("load")) {
            loadVideoWithParams(params);
            return;
        }

        if (action.equals("pause")) {
            pause();
            return;
        }

        if (action.equals("stop")) {
            stop();
            return;
        }

        if (action.equals("seek")) {
            seekTo(params.timeIntervalForProperty("time"));
            return;
        }

        if (action.equals("forward")) {
            // Seconds become milliseconds. With the default of 10 seconds, a current time of 55000
            // and a duration of 60000, the seek goes to min(65000, 60000) = 60000, the end. Zero
            // or negative seconds give an interval of 0 or less, and nothing happens.
            float seconds = params.floatValueForProperty("seconds", 10.0f);
            long interval = (long) (seconds * 1000.0f);
            if (interval > 0) {
                long time = Math.min(getCurrentTime() + interval, getDuration());
                seekTo(time);
            }
            return;
        }

        if (action.equals("rewind")) {
            float seconds = params.floatValueForProperty("seconds", 10.0f);
            long interval = (long) (seconds * 1000.0f);
            if (interval > 0) {
                // Clamped at the start: a current time of 4000 minus 10000 gives max(-6000, 0) =
                // 0.
                long time = Math.max(getCurrentTime() - interval, 0);
                seekTo(time);
            }
            return;
        }

        if (action.equals("rate")) {
            // -1 is the default when the property is absent, so any negative rate is ignored,
            // while 0 is passed on.
            float rate = params.floatValueForProperty("rate", -1.0f);
            if (rate >= 0.0f) {
                setRate(rate);
            }
            return;
        }

        if (action.equals("volume")) {
            // Same sentinel as rate: a missing or negative volume is ignored, and 0 is applied.
            float volume = params.floatValueForProperty("volume", -1.0f);
            if (volume >= 0.0f) {
                setVolume(volume);
            }
            return;
        }

        if (action.equals("repeat")) {
            // With "toggle", repeat turns off only when it is already on. Otherwise, with or
            // without toggle, repeat is turned on. The mirror, mute and fullscreen branches below
            // follow the same pattern.
            if (params.boolValueForProperty("toggle", false) && repeats()) {
                setRepeats(false);
            }
            else {
                setRepeats(true);
            }
            return;
        }

        if (action.equals("repeat-done")) {
            setRepeats(false);
            return;
        }

        if (action.equals("mirror")) {
            if (params.boolValueForProperty("toggle", false) && mirrors()) {
                setMirrors(false);
            }
            else {
                setMirrors(true);
            }
            return;
        }

        if (action.equals("mirror-done")) {
            setMirrors(false);
            return;
        }

        if (action.equals("mute")) {
            if (params.boolValueForProperty("toggle", false) && isMuted()) {
                unmute();
            }
            else {
                mute();
            }
            return;
        }

        if (action.equals("unmute")) {
            unmute();
            return;
        }

        if (action.equals("fullscreen")) {
            if (params.boolValueForProperty("toggle", false) && isFullscreenMode()) {
                exitFullscreen();
            }
            else {
                enterFullscreen();
            }
            return;
        }

        if (action.equals("fullscreen-off")) {
            exitFullscreen();
            return;
        }

        if (action.equals("configure-controls")) {
            // The reset comes first so that configureControls does not add every control a second
            // time or register slider observers twice.
            resetControls();
            configureControls();
            return;
        }

        super.performAction(action, params);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        // Only "scale-mode" is handled at this level, and its value is read as a string for
        // contentModeForValue. The other keys are left to super.
        Iterator iterator = properties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = NSDictionary.getStringForKey(properties, key);

            if (key.equals("scale-mode")) {
                setScaleMode(PapyrusObject.contentModeForValue(value));
            }
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        setAutoplay(boolValueForProperty("autoplay", false));
        setRate(floatValueForProperty("rate", 1.0f));
        setVolume(floatValueForProperty("volume", 1.0f));
        setRepeats(boolValueForProperty("repeats", false));
        setPlaysInline(boolValueForProperty("plays-inline", true));
        setControlHidden(boolValueForProperty("control-hidden", false));
        setFullscreenDisabled(boolValueForProperty("fullscreen-disabled", false));
        // When the object loads lazily, no preview image is fetched now and null is set.
        setPreviewImage(object.isLazyLoading() ? null : imageForProperty("preview-image", isImageDownloadable()));
        setMinimumPreviewTime(timeIntervalForProperty("minimum-preview-time"));
        setMinimumControlTime(timeIntervalForProperty("minimum-control-time"));
        setPlayingGuardTime(timeIntervalForProperty("playing-guard-time"));
        // The current value serves as the default, so an absent property keeps the scale mode the
        // view already has. The caption alignment and the three colors below work the same way.
        setScaleMode(contentModeForProperty("scale-mode", getScaleMode()));
        setMirrors(boolValueForProperty("mirrors", false));

        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        // The caption height and the inner-caption flag each request a new layout pass, so the
        // split between video and caption is recomputed.
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));

        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // Built after the properties are applied. Each control view sizes itself from this view's
        // bounds, or from the maximize size for fullscreen, and has its section loaded through the
        // delegate.
        mPreviewView = getPreviewViewWithHelper(helper);
        mAlternateControl = getAlternateControlWithHelper(helper);
        mFullscreenControl = getFullscreenControlWithHelper(helper);
    }

    @Override
    public void replaceObject(PapyrusObject newObject, PapyrusObjectHelper helper) {
        super.replaceObject(newObject, helper);

        // resetControls runs while the old control views are still referenced, so their objects
        // are deactivated before the views are replaced. Controls are not gathered again here: the
        // lists stay empty until the next activation, resume or "configure-controls" action.
        resetControls();
        mPreviewView = getPreviewViewWithHelper(helper);
        mAlternateControl = getAlternateControlWithHelper(helper);
        mFullscreenControl = getFullscreenControlWithHelper(helper);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        // The "muted" property is applied only once the object has finished loading.
        if (boolValueForProperty("muted", false)) {
            mute();
        }
    }

    @Override
    public void didActivate() {
        super.didActivate();

        // Autoplay starts before the controls are gathered, and the first timer refresh then shows
        // the playing state.
        if (isAutoplay()) {
            play();
        }

        // The controls are gathered before the timer starts, so the first refresh already has
        // lists to update.
        configureControls();
        startUpdateTimer();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();

        // Playback stops first. resetControls then deactivates the control objects and unregisters
        // this view from the time sliders.
        stop();
        resetControls();

        // Null check because a suspend may already have stopped the timer.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }

        cancelPlayingForBackground();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // "pauses-when-suspend" defaults to true. The resume decision must be read before pause,
        // because shouldPlayWhenResume defaults to the current isPlaying() state.
        if (shouldPauseWhenSuspend()) {
            mShouldPlayWhenResume = shouldPlayWhenResume();
            pause();
            stopUpdateTimer();
        }
    }

    @Override
    public void didResume() {
        super.didResume();

        if (mShouldPlayWhenResume) {
            play();
        }

        // Gathers controls only when they are missing, for example after replaceObject has reset
        // them, so the lists do not fill twice.
        if (!mControlsConfigured) {
            configureControls();
        }

        // Restarts the timer only when none is running, so two update loops never overlap.
        if (mUpdateTimer == null) {
            startUpdateTimer();
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Status changes refresh the controls straight away instead of waiting for the next timer
        // tick.
        updateControls();
    }

    // Invoked from the timer handler on the main thread.
    public void handleUpdateTimer() {
        updateControls();
    }

    @Override
    public void release() {
        super.release();

        // A page unloaded while it shows (a jump to a far page) releases its objects unsuspended,
        // so a running update timer stops here.
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        // The caption view is released after the timer stops, so no later refresh runs on a
        // released view.
        mCaptionView.release();
    }

    @Override
    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        // Appends the sbml view of each existing control view to the list from super, so their
        // sections are reported alongside this object's own.
        ArrayList<PapyrusSbmlView> sbmlViews = super.getSbmlViews();

        if (mPreviewView != null) {
            sbmlViews.add(mPreviewView.getSbmlView());
        }
        if (mAlternateControl != null) {
            sbmlViews.add(mAlternateControl.getSbmlView());
        }
        if (mFullscreenControl != null) {
            sbmlViews.add(mFullscreenControl.getSbmlView());
        }

        return sbmlViews;
    }
    //endregion

    //region **** Video Control ****
    public boolean isControlHidden() {
        return false;
    }

    public void setControlHidden(boolean controlHidden) {
    }

    @Override
    public boolean shouldSuspendWhenReuse() {
        return false;
    }

    public void unlockVideoControl() {
    }

    public void lockVideoControl() {
    }

    // With this default of true, updateControls selects stop buttons and hides play sections, and
    // a toggled play reloads instead of resuming.
    public boolean isStopped() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentTime() {
        return 0;
    }

    public float getVolume() {
        return 1.0f;
    }

    public void setVolume(float volume) {
    }

    public boolean isMuted() {
        return false;
    }

    public void unmute() {
    }

    public void mute() {
    }

    public float getRate() {
        return 1.0f;
    }

    public void setRate(float rate) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seekTo(long time) {
    }

    // Gathers controls from up to four sources: the object views that the delegate reports as
    // owned by this view's identifier (skipped when the identifier is empty), then the object
    // views inside each existing control view, whose objects are activated afterwards. It only
    // appends, so resetControls must come first. The flag is set even when nothing was found,
    // which stops didResume from retrying.
    public void configureControls() {
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }

        if (mPreviewView != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mPreviewView);
            if (objectViews != null) {
                configureControlsForObjectViews(objectViews);
            }
            mPreviewView.activateObjects();
        }

        if (mAlternateControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mAlternateControl);
            if (objectViews != null) {
                configureControlsForObjectViews(objectViews);
            }
            mAlternateControl.activateObjects();
        }

        if (mFullscreenControl != null) {
            ArrayList<PapyrusObjectView> objectViews = getObjectViewsForControl(mFullscreenControl);
            if (objectViews != null) {
                configureControlsForObjectViews(objectViews);
            }
            mFullscreenControl.activateObjects();
        }

        mControlsConfigured = true;
    }

    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Sorts each view by its class and its "type" property. Buttons and sections go into the
        // play, pause or stop lists. Sliders and progress views count only with type "time", and
        // labels only with "time" or "duration". Every other combination is ignored. Time sliders
        // also get this view as observer, so that holding one down locks the video control.
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                }
                else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                }
                else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
            }
            else if (objectView instanceof PapyrusSectionView) {
                PapyrusSectionView section = (PapyrusSectionView)objectView;
                String type = section.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.add(section);
                }
                else if (type.equals("pause")) {
                    mPauseSections.add(section);
                }
                else if (type.equals("stop")) {
                    mStopSections.add(section);
                }
            }
            else if (objectView instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider)objectView;
                String type = slider.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                    slider.addObserver(this);
                }
            }
            else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            }
            else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)objectView;
                String type = label.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeLabels.add(label);
                }
                else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            }
        }
    }

    // Deactivates the control views' objects and unregisters slider observers before the clearing,
    // since once the lists are cleared those sliders can no longer be reached from here.
    public void resetControls() {
        if (mPreviewView != null) {
            mPreviewView.deactivateObjects();
        }
        if (mAlternateControl != null) {
            mAlternateControl.deactivateObjects();
        }
        if (mFullscreenControl != null) {
            mFullscreenControl.deactivateObjects();
        }

        for (PapyrusSlider slider : mTimeSliders) {
            slider.removeObserver(this);
        }

        mPlayButtons.clear();
        mPlaySections.clear();
        mPauseButtons.clear();
        mPauseSections.clear();
        mStopButtons.clear();
        mStopSections.clear();
        mTimeSliders.clear();
        mTimeProgressViews.clear();
        mTimeLabels.clear();
        mDurationLabels.clear();

        mControlsConfigured = false;
    }

    public void updateControls() {
        // Time and duration are read once per pass, so every control shows the same instant.
        long currentTime = getCurrentTime();
        long duration = getDuration();

        // Play buttons are selected while playing. Play sections show whenever the video is not
        // stopped, which includes paused.
        for (PapyrusButton button : mPlayButtons) {
            if (isPlaying()) {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            }
            else {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView section : mPlaySections) {
            if (!isStopped()) {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            }
            else {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // Pause buttons are selected, and pause sections shown, whenever the video is not playing,
        // including while it is stopped.
        for (PapyrusButton button : mPauseButtons) {
            if (!isPlaying()) {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            }
            else {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView section : mPauseSections) {
            if (!isPlaying()) {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            }
            else {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // Stop buttons are selected, and stop sections shown, only while stopped. Destroyed views
        // are skipped in every loop but stay in the lists until resetControls.
        for (PapyrusButton button : mStopButtons) {
            if (isStopped()) {
                if (!button.isDestroyed()) {
                    button.setSelected(true);
                }
            }
            else {
                if (!button.isDestroyed()) {
                    button.setSelected(false);
                }
            }
        }

        for (PapyrusSectionView section : mStopSections) {
            if (isStopped()) {
                if (!section.isDestroyed()) {
                    section.setHidden(false);
                }
            }
            else {
                if (!section.isDestroyed()) {
                    section.setHidden(true);
                }
            }
        }

        // The maximum is the duration in fractional seconds, while the progress is whole seconds
        // by long division. A duration of 90500 and a time of 65700 give a maximum of 90.5 and a
        // progress of 65.
        for (PapyrusSlider slider : mTimeSliders) {
            if (!slider.isDestroyed()) {
                slider.setMinValue(0);
                slider.setMaxValue(duration / 1000.0f);
                slider.setProgress(currentTime / 1000L);
            }
        }

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.isDestroyed()) {
                progressView.setMinValue(0);
                progressView.setMaxValue(duration / 1000.0f);
                progressView.setProgress(currentTime / 1000L);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.isDestroyed()) {
                long time;
                // "inverts-value" shows the remaining time. A duration of 60000 and a current time
                // of 15000 give 45000, shown as "0:45" in auto format.
                if (label.boolValueForProperty("inverts-value", false)) {
                    time = duration - currentTime;
                }
                else {
                    time = currentTime;
                }

                // "auto" uses the m:ss or h:mm:ss form from getStringFromTime. Any other value is
                // handed to the date formatter as a pattern.
                String format = label.valueForProperty("format", "auto");
                if (format.equals("auto")) {
                    label.setText(getStringFromTime(time));
                }
                else {
                    label.setText(getStringFromTime(time, format));
                }
            }
        }

        for (PapyrusLabel label : mDurationLabels) {
            if (!label.isDestroyed()) {
                // Duration labels always use the auto form and ignore any "format" property.
                label.setText(getStringFromTime(duration));
            }
        }
    }

    public boolean isAutoplay() {
        return false;
    }

    public void setAutoplay(boolean autoplay) {
    }

    public boolean repeats() {
        return false;
    }

    public void setRepeats(boolean repeats) {
    }

    public boolean mirrors() {
        return false;
    }

    public void setMirrors(boolean mirrors) {
    }

    public boolean playsInline() {
        return false;
    }

    public void setPlaysInline(boolean playsInline) {
    }

    public long getMinimumPreviewTime() {
        return 0;
    }

    public void setMinimumPreviewTime(long time) {
    }

    public long getMinimumControlTime() {
        return 0;
    }

    public void setMinimumControlTime(long time) {
    }

    public long getPlayingGuardTime() {
        return 0;
    }

    public void setPlayingGuardTime(long time) {
    }

    public void enterFullscreen() {
    }

    public void exitFullscreen() {
    }

    public boolean isFullscreenMode() {
        return false;
    }

    public boolean isFullscreenDisabled() {
        return false;
    }

    public void setFullscreenDisabled(boolean disabled) {
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        // The color is kept in the field as well as on the caption view, because setObject uses
        // the field as the default for "subcaption-color".
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public UIImage getPreviewImage() {
        return null;
    }

    public void setPreviewImage(UIImage previewImage) {
    }

    public UIView.UIViewContentMode getScaleMode() {
        return UIView.UIViewContentMode.FIT;
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
    }

    @Override
    public void sliderDidTouchedDown(PapyrusSlider slider) {
        // Holding a time slider down locks the video control, and touching up unlocks it. The pair
        // relies on these observers being registered in configureControlsForObjectViews.
        lockVideoControl();
    }

    @Override
    public void sliderDidTouchedUp(PapyrusSlider slider) {
        unlockVideoControl();
    }

    @Override
    public void videoControlViewDidSwipeToDirection(PapyrusVideoControlView videoControlView,
                                                    UISwipeGestureRecognizer.SwipeGestureDirection direction) {
        // Maps the four swipe directions to "left", "right", "up" and "down". Any other direction
        // returns without firing anything. The action fires before the script.
        String value = "";

        if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            value = "left";
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            value = "right";
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.UP) {
            value = "up";
        }
        else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            value = "down";
        }
        else {
            return;
        }

        performActionWhenSwipeWithDirection(value);
        performScriptWhenSwipeWithDirection(value);
    }

    public UIView getVideoView() {
        return null;
    }

    public void loadVideoView() {
    }

    public void loadVideoWithParams(PapyrusActionParams loadParams) {
    }

    public PapyrusVideoControlView getPreviewViewWithHelper(PapyrusObjectHelper helper) {
        // Built only when "preview-section" names a section. Its frame is this view's bounds inset
        // by "preview-margin": bounds of 320x240 with margins of 10 on each side give (10, 10,
        // 300, 220). The new view gets this object as delegate, so its swipes come back to
        // videoControlViewDidSwipeToDirection, and this object's delegate loads the named section
        // into it.
        String previewSectionName = valueForProperty("preview-section", null);
        if (previewSectionName != null) {
            Side margin = helper.resolveSideForProperty("preview-margin");
            float x = margin.left;
            float y = margin.top;
            float width = getBounds().width - (margin.left + margin.right);
            float height = getBounds().height - (margin.top + margin.bottom);
            PapyrusVideoControlView previewView = new PapyrusVideoControlView(getContext(), new Rect(x, y, width, height));
            // flexible width and height
            previewView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            previewView.setBackgroundColor(colorForProperty("preview-background-color", 0));
            previewView.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, previewSectionName, previewView);
            return previewView;
        }
        return null;
    }

    public PapyrusVideoControlView getAlternateControlWithHelper(PapyrusObjectHelper helper) {
        // Same construction as the preview view, driven by the "alternate-control-section",
        // "alternate-control-margin" and "alternate-control-background-color" properties. Without
        // the section property it returns null.
        String controlSectionName = valueForProperty("alternate-control-section", null);
        if (controlSectionName != null) {
            Side margin = helper.resolveSideForProperty("alternate-control-margin");
            float x = margin.left;
            float y = margin.top;
            float width = getBounds().width - (margin.left + margin.right);
            float height = getBounds().height - (margin.top + margin.bottom);
            PapyrusVideoControlView alternateControl = new PapyrusVideoControlView(getContext(), new Rect(x, y, width, height));
            alternateControl.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            alternateControl.setBackgroundColor(colorForProperty("alternate-control-background-color", 0));
            alternateControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, controlSectionName, alternateControl);
            return alternateControl;
        }
        return null;
    }

    public PapyrusVideoControlView getFullscreenControlWithHelper(PapyrusObjectHelper helper) {
        String controlSectionName = valueForProperty("fullscreen-control-section", null);
        if (controlSectionName != null) {
            Side margin = helper.resolveSideForProperty("fullscreen-control-margin");
            // Unlike the other two control views, the fullscreen control is sized from
            // getMaximizeSize().swap() instead of this view's bounds, then inset by
            // "fullscreen-control-margin".
            Size maximizeSize = getMaximizeSize().swap();
            float x = margin.left;
            float y = margin.top;
            float width = maximizeSize.width - (margin.left + margin.right);
            float height = maximizeSize.height - (margin.top + margin.bottom);
            PapyrusVideoControlView fullscreenControl = new PapyrusVideoControlView(getContext(), new Rect(x, y, width, height));
            fullscreenControl.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            fullscreenControl.setBackgroundColor(colorForProperty("fullscreen-control-background-color", 0));
            fullscreenControl.setDelegate(this);
            getDelegate().objectViewLoadSectionForIdentifier(this, controlSectionName, fullscreenControl);
            return fullscreenControl;
        }
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForControl(PapyrusSbmlScrollView scrollView) {
        // Returns null when the scroll view has no object list, which configureControls treats as
        // nothing to add. Objects without a view are skipped, and every remaining view is cast to
        // PapyrusObjectView.
        if (scrollView.getObjects() != null) {
            ArrayList<PapyrusObjectView> objectViews = new ArrayList<> ();
            for (PapyrusObject object : scrollView.getObjects()) {
                if (object.getView() != null) {
                    objectViews.add ((PapyrusObjectView)object.getView());
                }
            }

            return objectViews;
        }
        return null;
    }

    public String getStringFromTime(long time) {
        // Truncates to whole seconds before splitting. 3725999 ms gives 3725 s, which is 1 h, 2
        // min and 5 s, shown as "1:02:05". Under an hour the hour part is left out, so 65000 gives
        // "1:05", with the minutes unpadded.
        int sec = (int)(time / 1000);
        int hour = sec / 3600;
        int min = (sec / 60) % 60;
        sec = sec % 60;

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, min, sec);
        }
        else {
            return String.format("%d:%02d", min, sec);
        }
    }

    @Override
    public String getStringFromTime(long time, String format) {
        // Non-auto formats treat the milliseconds as a moment after the epoch in GMT. The
        // formatter's hour, minute and second fields then read as elapsed time with no local zone
        // offset added.
        if (!format.equals("auto")) {
            NSDateFormatter formatter = new NSDateFormatter();
            Date date = new Date(time);
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(format);
            return formatter.getStringFromDate(date);
        }
        else {
            return getStringFromTime(time);
        }
    }

    public void performActionWhenReady() {
        // Fires "action-when-ready" through the delegate with params built from
        // "params-when-ready". Nothing happens when the action property is absent. The finished,
        // stopped, paused, playing and preview variants below follow the same pattern with their
        // own keys.
        String action = valueForProperty("action-when-ready", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-ready");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenFinished() {
        String action = valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-finished");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenStopped() {
        String action = valueForProperty("action-when-stopped", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-stopped");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenPaused() {
        String action = valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-paused");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenPlaying() {
        String action = valueForProperty("action-when-playing", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-playing");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenPreview() {
        String action = valueForProperty("action-when-preview", null);
        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty("params-when-preview");
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenSwipeWithDirection(String direction) {
        // A direction-specific key such as "action-when-swipe@left" takes precedence, and
        // "action-when-swipe" is the fallback. The params fall back on their own whenever the
        // direction-specific map is null or empty, so either action can end up paired with either
        // params map.
        String action = valueForProperty(String.format("action-when-swipe@%s", direction), null);
        if (action == null) {
            action = valueForProperty("action-when-swipe", null);
        }

        if (action != null) {
            HashMap<String, Object> properties = paramsForProperty(String.format("params-when-swipe@%s", direction));
            if (properties == null || properties.size() == 0) {
                properties = paramsForProperty("params-when-swipe");
            }
            PapyrusDataActionParams params = new PapyrusDataActionParams(properties);
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performScriptWhenReady() {
        // Runs "script-when-ready" with the form from "form-when-ready", or null when that is
        // absent, and a fresh empty variable map. The other script variants below follow the same
        // pattern.
        String script = valueForProperty("script-when-ready", null);
        if (script != null) {
            String form = valueForProperty("form-when-ready", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenFinished() {
        String script = valueForProperty("script-when-finished", null);
        if (script != null) {
            String form = valueForProperty("form-when-finished", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenStopped() {
        String script = valueForProperty("script-when-stopped", null);
        if (script != null) {
            String form = valueForProperty("form-when-stopped", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenPreview() {
        String script = valueForProperty("script-when-preview", null);
        if (script != null) {
            String form = valueForProperty("form-when-preview", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenPaused() {
        String script = valueForProperty("script-when-paused", null);
        if (script != null) {
            String form = valueForProperty("form-when-paused", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenPlaying() {
        String script = valueForProperty("script-when-playing", null);
        if (script != null) {
            String form = valueForProperty("form-when-playing", null);
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void performScriptWhenSwipeWithDirection(String direction) {
        // The script and the form each fall back from the "@direction" key to the generic key
        // independently, so a direction-specific script may run with the generic form.
        String script = valueForProperty(String.format("script-when-swipe@%s", direction), null);
        if (script == null) {
            script = valueForProperty("script-when-swipe", null);
        }

        if (script != null) {
            String form = valueForProperty(String.format("form-when-swipe@%s", direction), null);
            if (form == null) {
                form = valueForProperty("form-when-swipe", null);
            }
            HashMap<String, Object> variables = new HashMap<> ();
            performScript(script, form, variables);
        }
    }

    public void cancelPlayingForBackground() {
        // The shared app delegate must be a PapyrusAppDelegate, or the cast fails. didDeactivate
        // uses this call to withdraw the view from background playback.
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.cancelPlayingForBackground(this);
    }

    public void schedulePlayingForBackground() {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        appDelegate.schedulePlayingForBackground(this);
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundBolor) {
        mCaptionBackgroundColor = captionBackgroundBolor;
        mCaptionView.setBackgroundColor(captionBackgroundBolor);
    }

    public float getCaptionHeight() {
        // A positive explicit height wins. Otherwise the caption view reports the height that fits
        // its text.
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setCaptionHeight(float captionHeight) {
        // Requests a new layout pass, so the heights of the video and the caption are recomputed.
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // An inner caption with a fully transparent background (color 0) gets a translucent white
        // backing, alpha 156, so it stays readable over the video.
        if (mInnerCaption && mCaptionBackgroundColor == 0) {
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    public boolean shouldPauseWhenSuspend() {
        if (boolValueForProperty("pauses-when-suspend", true)) {
            return true;
        }
        return false;
    }

    public boolean shouldPlayWhenResume() {
        // Without the property, the answer follows the current play state: a video playing at
        // suspend time resumes, and a paused one stays paused.
        if (boolValueForProperty("plays-when-resume", isPlaying())) {
            return true;
        }
        return false;
    }

    public boolean shouldPlayInBackground() {
        // Background playback is off unless "plays-in-background" is set.
        if (boolValueForProperty("plays-in-background", false)) {
            return true;
        }
        return false;
    }

    public void startUpdateTimer() {
        // The handler is bound to the main looper, so updateControls runs on the UI thread. It
        // re-checks the field, so messages still queued after stopUpdateTimer are dropped.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    public void stopUpdateTimer() {
        // Requires a running timer. Nulling the field both marks the loop as stopped for didResume
        // and silences any messages already queued to the handler.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    public PapyrusSbmlScrollView getPreviewView() {
        return mPreviewView;
    }

    public PapyrusVideoControlView getAlternateControl() {
        return mAlternateControl;
    }

    public PapyrusVideoControlView getFullscreenControl() {
        return mFullscreenControl;
    }
    //endregion

}
