/*
 * Drives a page object that plays audio and mirrors its playback state onto other page controls
 * linked to it by identifier. Playback itself is left to subclasses, which supply the player
 * through the empty hooks (play, pause, getCurrentTime and the rest); this class adds layout,
 * lifecycle handling, action dispatch and control syncing. On activation it gathers the linked
 * buttons, sections, effect views, sliders, progress views and labels into per-role lists, then a
 * repeating timer calls updateControls to push the current state into them. Deactivation, object
 * replacement and the configure-controls action clear those lists. Suspension and resumption pause
 * and restart playback and the timer.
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
import java.util.Timer;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusAudioObjectView extends PapyrusObjectView {
    /**
     * Per-role lists of linked controls, filled by configureControlsForObjectViews and emptied by
     * resetControls. Controls are never removed one by one, so a destroyed control stays listed
     * and is skipped in updateControls.
     */
    private ArrayList<PapyrusButton> mPlayButtons;
    private ArrayList<PapyrusSectionView> mPlaySections;
    private ArrayList<PapyrusEffectView> mPlayEffectViews;
    private ArrayList<PapyrusButton> mPauseButtons;
    private ArrayList<PapyrusSectionView> mPauseSections;
    private ArrayList<PapyrusButton> mStopButtons;
    private ArrayList<PapyrusSectionView> mStopSections;

    private ArrayList<PapyrusSlider> mTimeSliders;
    private ArrayList<PapyrusProgressView> mTimeProgressViews;
    private ArrayList<PapyrusLabel> mTimeLabels;
    private ArrayList<PapyrusLabel> mDurationLabels;

    private boolean mInnerCaption;
    private PapyrusCaptionView mCaptionView;
    /**
     * Zero means no explicit caption height; layout and getCaptionHeight then use the caption
     * view's own fitted height.
     */
    private float mCaptionHeight;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    private boolean mLoadsImmediately;

    /**
     * Non-null only while the periodic update is running; every caller checks it before
     * stopUpdateTimer, which assumes it is set.
     */
    private Timer mUpdateTimer;
    /**
     * Set by configureControls and cleared by resetControls, so didResume can rebuild lists that
     * deactivation or object replacement emptied.
     */
    private boolean mControlsConfigured;
    /**
     * Captured in didSuspend before pausing and read in didResume; it stays false until a suspend
     * records a value.
     */
    private boolean mShouldPlayWhenResume;

    public PapyrusAudioObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mPlayButtons = new ArrayList<PapyrusButton>();
        mPlaySections = new ArrayList<PapyrusSectionView>();
        mPlayEffectViews = new ArrayList<PapyrusEffectView>();
        mPauseButtons = new ArrayList<PapyrusButton>();
        mPauseSections = new ArrayList<PapyrusSectionView>();
        mStopButtons = new ArrayList<PapyrusButton>();
        mStopSections = new ArrayList<PapyrusSectionView>();

        mTimeSliders = new ArrayList<PapyrusSlider>();
        mTimeProgressViews = new ArrayList<PapyrusProgressView>();
        mTimeLabels = new ArrayList<PapyrusLabel>();
        mDurationLabels = new ArrayList<PapyrusLabel>();

        // Opaque black caption, opaque light grey subcaption, and a background with alpha 0. That
        // background equals Color.TRANSPARENT, which is what setInnerCaption tests to decide
        // whether to add its own fill.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0xb3, 0xb3, 0xb3);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    public void release() {
        super.release();
        // A page unloaded while it shows (a jump to a far page) releases its objects unsuspended,
        // so a running update timer stops here.
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        UIView audioView = this.getAudioView();

        // A caption view still at its initial zero size, with no explicit height, is first sized
        // to its content so its height can be read below.
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, mCaptionView.getBounds().size()) && mCaptionHeight == 0) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = mCaptionHeight != 0 ? mCaptionHeight : mCaptionView.getHeight();
        // An inner caption overlays the audio view and takes no space of its own; only an external
        // caption shrinks the audio view.
        boolean hasExtCaption = captionHeight > 0 && !mInnerCaption;
        float captionMargin = DisplayUtils.DP2PX(8);

        float audioViewWidth = this.getBounds().width;
        // Example: bounds 320x300 with an external caption of height 40 and margin m gives the
        // audio view height 300 - m - 40.
        float audioViewHeight = this.getBounds().height - (hasExtCaption ? captionMargin + captionHeight : 0);

        if (audioView != null) {
            // The audio view frame is only set when its size differs, avoiding a redundant
            // relayout on every pass.
            if (!audioView.getBounds().equals(new Size(audioViewWidth, audioViewHeight))) {
                UIView.setViewFrame(0, 0, audioViewWidth, audioViewHeight, audioView);
            }
        }

        float captionOriginX, captionOriginY;
        float captionWidth, captionHeight_;

        captionOriginX = 0;
        // The caption always sits at the bottom edge, so in the example above its origin y is 300
        // - 40 = 260; with an inner caption it covers the lower part of the full-height audio
        // view.
        captionOriginY = this.getBounds().height - captionHeight;
        captionWidth = this.getBounds().width;
        captionHeight_ = captionHeight;

        // The frame is reapplied when the origin or the width changes.
        if (!mCaptionView.getOrigin().equals(new Point(captionOriginX, captionOriginY))
                || mCaptionView.getBounds().width != captionWidth) {
            mCaptionView.setFrame(new Rect(captionOriginX, captionOriginY, captionWidth, captionHeight_));
        }
    }

    /**
     * A null result makes layoutSubviews skip sizing the audio view.
     */
    public UIView getAudioView() {
        return null;
    } // override if needed

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Any view added by loadAudioView comes before the caption view in child order, so the
        // caption is drawn above it when it overlays as an inner caption.
        this.loadAudioView();

        mCaptionView = new PapyrusCaptionView(this.getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        this.addView(mCaptionView);
    }

    /**
     * Computes the frame size the object needs before a view exists, using the same rule as
     * layoutSubviews: an external caption adds the 8dp margin plus its height to the content
     * height. Example: content 320x180 with a caption height of 40 gives 320 x (180 + margin +
     * 40). A caption-height of zero falls back to the height the caption needs at the content
     * width, and a result of zero or less adds nothing.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        Size contentSize = helper.resolveSizeForProperty("content-size");

        if (!helper.boolValueForProperty("inner-caption", false)) {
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

    public void loadAudioView() {
    }   // override

    public void loadAudioWithParams(PapyrusActionParams params) {
    }   // override

    /**
     * Runs on each timer tick; subclasses that override it should still refresh the controls if
     * they want the linked views kept current.
     */
    public void handleUpdateTimer() { // override to handle timer
        this.updateControls();
    }

    /**
     * Asks the delegate for the object views owned by this object's identifier and sorts them into
     * role lists. An empty identifier skips the lookup but still marks the controls as configured,
     * so didResume will not retry.
     */
    public void configureControls() {
        String identifier = this.getIdentifier();
        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> views = this.getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (views.size() > 0) {
                this.configureControlsForObjectViews(views);
            }
        }
        mControlsConfigured = true;
    }

    /**
     * Sorts each view by its class and then its "type" property; the first matching class branch
     * wins and views with other classes or types are ignored. Calling this twice without
     * resetControls adds the same controls twice.
     */
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView view : views) {
            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) view;
                String type = button.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayButtons.add(button);
                } else if (type.equals("pause")) {
                    mPauseButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) view;
                String type = label.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeLabels.add(label);
                } else if (type.equals("duration")) {
                    mDurationLabels.add(label);
                }
            } else if (view instanceof PapyrusSlider) {
                PapyrusSlider slider = (PapyrusSlider) view;
                String type = slider.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeSliders.add(slider);
                }
            } else if (view instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView) view;
                String type = progressView.valueForProperty("type");
                if (type.equals("time")) {
                    mTimeProgressViews.add(progressView);
                }
            } else if (view instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView) view;
                String type = sectionView.valueForProperty("type");
                if (type.equals("play")) {
                    mPlaySections.add(sectionView);
                } else if (type.equals("pause")) {
                    mPauseSections.add(sectionView);
                } else if (type.equals("stop")) {
                    mStopSections.add(sectionView);
                }
            } else if (view instanceof PapyrusEffectView) {
                PapyrusEffectView effectView = (PapyrusEffectView) view;
                String type = effectView.valueForProperty("type");
                if (type.equals("play")) {
                    mPlayEffectViews.add(effectView);
                }
            }
        }
    }

    /**
     * Empties every role list and marks the controls unconfigured; the views themselves are left
     * untouched.
     */
    public void resetControls() {
        mPlayButtons.clear();
        mPlaySections.clear();
        mPlayEffectViews.clear();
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

    public void startUpdateTimer() { // use TimerUtils
        // The handler is bound to the main looper, so ticks run on the UI thread. The null check
        // drops ticks still queued after stopUpdateTimer has cleared the field.
        mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    public void stopUpdateTimer() {
        // Throws if no timer is running, which is why every caller checks mUpdateTimer first.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    @Override
    public void updateStatus() { //override
        super.updateStatus();
        this.updateControls();
    }

    /**
     * Maps the three playback states onto the controls. Play buttons are selected only while
     * playing. Play sections are hidden only when stopped, so they show while paused. Pause
     * buttons are selected whenever not playing, including when stopped. Pause sections are hidden
     * only while playing. Stop buttons are selected and stop sections shown only when stopped.
     */
    public void updateControls() {
        long currentTime = this.getCurrentTime();
        long duration = this.getDuration();

        for (PapyrusButton playButton : mPlayButtons) {
            if (this.isPlaying()) {
                if (!playButton.isDestroyed()) { playButton.setSelected(true); }
            } else {
                if (!playButton.isDestroyed()) { playButton.setSelected(false); }
            }
        }

        for (PapyrusSectionView playSection : mPlaySections) {
            if (this.isStopped()) {
                if (!playSection.isDestroyed()) { playSection.setHidden(true); }
            } else {
                if (!playSection.isDestroyed()) { playSection.setHidden(false); }
            }
        }

        // Effect views are only told to play or pause when their state differs, so a tick never
        // restarts an effect that is already running.
        for (PapyrusEffectView playEffectView : mPlayEffectViews) {
            if (this.isPlaying()) {
                if (!playEffectView.isDestroyed() && !playEffectView.isPlaying()) {
                    playEffectView.play();
                }
            } else {
                if (!playEffectView.isDestroyed() && playEffectView.isPlaying()) {
                    playEffectView.pause();
                }
            }
        }

        for (PapyrusButton pauseButton : mPauseButtons) {
            if (this.isPlaying()) {
                if (!pauseButton.isDestroyed()) { pauseButton.setSelected(false); }
            } else {
                if (!pauseButton.isDestroyed()) { pauseButton.setSelected(true); }
            }
        }

        for (PapyrusSectionView pauseSection : mPauseSections) {
            if (this.isPlaying()) {
                if (!pauseSection.isDestroyed()) { pauseSection.setHidden(true); }
            } else {
                if (!pauseSection.isDestroyed()) { pauseSection.setHidden(false); }
            }
        }

        for (PapyrusButton stopButton : mStopButtons) {
            if (this.isStopped()) {
                if (!stopButton.isDestroyed()) { stopButton.setSelected(true); }
            } else {
                if (!stopButton.isDestroyed()) { stopButton.setSelected(false); }
            }
        }

        for (PapyrusSectionView stopSection : mStopSections) {
            if (this.isStopped()) {
                if (!stopSection.isDestroyed()) { stopSection.setHidden(false); }
            } else {
                if (!stopSection.isDestroyed()) { stopSection.setHidden(true); }
            }
        }

        // The slider range is in fractional seconds, but progress is whole seconds truncated.
        // Example: duration 180000 ms and current time 65432 ms give max 180.0 and progress 65.
        for (PapyrusSlider slider : mTimeSliders) {
            if (!slider.isDestroyed()) {
                slider.setMinValue(0);
                slider.setMaxValue((float) duration / 1000.0f);
                slider.setProgress(currentTime / 1000L);
            }
        }

        for (PapyrusProgressView progressView : mTimeProgressViews) {
            if (!progressView.isDestroyed()) {
                progressView.setMinValue(0);
                progressView.setMaxValue((float) duration / 1000.0f);
                progressView.setProgress(currentTime / 1000L);
            }
        }

        for (PapyrusLabel label : mTimeLabels) {
            if (!label.isDestroyed()) {
                long labelTime;
                // An inverting label shows the remaining time. Example: 180000 - 65432 = 114568
                // ms, which the auto format renders as "1:54".
                if (label.boolValueForProperty("inverts-value", false)) {
                    labelTime = duration - currentTime;
                } else {
                    labelTime = currentTime;
                }
                String format = label.valueForProperty("format", "auto");
                // Any format other than "auto" goes to the date-formatter variant of
                // getStringFromTime.
                String timeText = format.equals("auto") ? this.getStringFromTime(labelTime) : this.getStringFromTime(labelTime, format);
                label.setText(timeText);
            }
        }

        // Duration labels ignore the "format" property and always use the automatic format.
        for (PapyrusLabel label : mDurationLabels) {
            if (!label.isDestroyed()) {
                String timeText = this.getStringFromTime(duration);
                label.setText(timeText);
            }
        }
    }

    public void play() {
    } // override
    public void stop() {
    } // override
    public void pause() {
    } // override
    public void mute() {
    } // override
    public void unmute() {
    } // override

    /**
     * Returning false keeps this object from being suspended when reused, so audio views follow
     * only the activate, deactivate, suspend and resume paths below.
     */
    @Override
    public boolean shouldSuspendWhenReuse() {
        return false;
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // Playback starts before the controls are gathered and the timer starts; the first tick
        // then reflects the state that play produced.
        if (this.isAutoplay()) {
            this.play();
        }
        this.configureControls();
        this.startUpdateTimer();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Stopping comes before the lists are cleared, and the timer is stopped last, so no tick
        // is left to touch the controls.
        this.stop();
        this.resetControls();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // The "pauses-when-suspend" property defaults to true. When it is false, playback and the
        // timer both keep running while suspended.
        if (this.shouldPauseWhenSuspend()) {
            // This must be read before pause(): its default is isPlaying(), which would already be
            // false after pausing and would stop playback from resuming.
            mShouldPlayWhenResume = this.shouldPlayWhenResume();
            this.pause();
            if (mUpdateTimer != null) {
                this.stopUpdateTimer();
            }
        }
    }

    public boolean shouldPauseWhenSuspend() {
        return this.boolValueForProperty("pauses-when-suspend", true);
    }

    /**
     * Without an explicit "plays-when-resume" property, resume continues playback only if it was
     * playing at the moment of suspension.
     */
    public boolean shouldPlayWhenResume() {
        return this.boolValueForProperty("plays-when-resume", this.isPlaying());
    }

    @Override
    public void didResume() {
        super.didResume();
        if (mShouldPlayWhenResume) {
            this.play();
        }
        // Controls are rebuilt only if something cleared them, such as replaceObject or
        // deactivation, and the timer is restarted only if suspension stopped it.
        if (!mControlsConfigured) {
            this.configureControls();
        }
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
    }

    /**
     * Takes milliseconds, truncates them to whole seconds, and adds an hour field only when one is
     * needed. Example: 3725000 ms is 3725 s, which gives "1:02:05", while 65432 ms is 65 s, which
     * gives "1:05".
     */
    public String getStringFromTime(long time) {
        time /= 1000L;
        int hour = (int) time / 3600;
        int minute = (int) (time / 60) % 60;
        int second = (int) time % 60;

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    @Override
    public String getStringFromTime(long time, String format) {
        if (!format.equals("auto")) {
            NSDateFormatter dateFormatter = new NSDateFormatter();
            Date date = new Date(time);
            // Treating the millisecond count as an instant after the epoch, with the zone fixed to
            // GMT, makes the pattern's time-of-day fields read as elapsed time with no zone
            // offset.
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(format);
            return dateFormatter.getStringFromDate(date);
        } else {
            return this.getStringFromTime(time);
        }
    }

    public boolean isAutoplay() {
        return false;
    } // override
    public void setAutoplay(boolean autoplay) {
    } // override
    public long getCurrentTime() {
        return 0;
    } // override
    public long getDuration() {
        return 0;
    } // override
    public boolean isStopped() {
        return true;
    } // override
    public boolean isPlaying() {
        return false;
    } // override
    public boolean isPaused() {
        return false;
    } // override
    public void seekTo(long time) {
    } // override
    public float getRate() { // override
        return 1.0f;
    }

    public void setRate(float rate) {
    } // override
    public float getVolume() { // override
        return 1.0f;
    }

    public void setVolume(float volume) {
    } // override
    public boolean repeats() { // override
        return false;
    }

    public void setRepeats(boolean repeats) {
    } // override

    public boolean isMuted() { // override
        return false;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    /**
     * Like the other caption properties below, this either stores a value that layout uses or
     * forwards to the caption view; colors are kept locally as well as pushed to the view.
     */
    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // When no caption background was chosen, an inner caption gets a translucent white fill
        // with alpha 156. Switching back to an external caption does not remove that fill.
        if (mInnerCaption) {
            if (mCaptionBackgroundColor == Color.TRANSPARENT) {
                mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
            }
        }
        // The caption placement and the audio view height both depend on this flag, so layout must
        // run again.
        this.requestLayout();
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

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    /**
     * A positive explicit height wins; otherwise the caption view's fitted height is returned.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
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
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Object properties are pushed through the overridable setters, so a subclass player
        // receives its autoplay, rate, volume and repeat settings here.
        this.setAutoplay(this.boolValueForProperty("autoplay", false));
        this.setRate(this.floatValueForProperty("rate", 1.0f));
        this.setVolume(this.floatValueForProperty("volume", 1.0f));
        this.setRepeats(this.boolValueForProperty("repeats", false));
        // Lazy loading is the default, so loadsImmediately is false unless "lazy-loading" is
        // explicitly set to false.
        mLoadsImmediately = !this.boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
    }

    @Override
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.replaceObject(object, helper);
        // Controls linked to the previous object are dropped; the cleared configured flag lets
        // didResume gather them again.
        this.resetControls();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);

        boolean muted = this.boolValueForProperty("muted", false);
        // Mute is applied only after the object finishes loading, and only when the "muted"
        // property is true.
        if (muted) {
            this.mute();
        }
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("play")) {
            boolean togglePlay = params.boolValueForProperty("toggle", false);
            // A toggle on a paused player resumes without reloading, and a toggle on a playing
            // player pauses it, or stops it when "stop-when-paused" is set. Any other play,
            // including a toggle while stopped, reloads with the params and then plays.
            if (togglePlay && !this.isStopped()) {
                if (this.isPlaying()) {
                    boolean stopWhenPaused = params.boolValueForProperty("stop-when-paused", false);
                    if (stopWhenPaused) {
                        this.stop();
                    } else {
                        this.pause();
                    }
                } else {
                    this.play();
                }
            } else {
                this.loadAudioWithParams(params);
                this.play();
            }
        } else if (action.equals("load")) {
            this.loadAudioWithParams(params);
        } else if (action.equals("pause")) {
            this.pause();
        } else if (action.equals("stop")) {
            this.stop();
        } else if (action.equals("seek")) {
            long time = params.timeIntervalForProperty("time");
            this.seekTo(time);
        } else if (action.equals("forward")) {
            // The "seconds" parameter defaults to 10 and is converted to milliseconds. Example: at
            // 175000 ms of a 180000 ms track, the target of 185000 is clamped to 180000. A value
            // of zero or less is ignored.
            long seconds = (long) (params.floatValueForProperty("seconds", 10) * 1000);
            if (seconds > 0) {
                long time = this.getCurrentTime() + seconds;
                long duration = this.getDuration();
                time = Math.min(time, duration);
                this.seekTo(time);
            }
        } else if (action.equals("rewind")) {
            long seconds = (long) (params.floatValueForProperty("seconds", 10) * 1000);
            if (seconds > 0) {
                // Clamped at zero, so rewinding 10 s from 4000 ms seeks to 0.
                long time = this.getCurrentTime() - seconds;
                time = Math.max(time, 0);
                this.seekTo(time);
            }
        } else if (action.equals("rate")) {
            // A default of -1 marks a missing parameter, which is ignored; zero is accepted as a
            // value. The same applies to volume below.
            float rate = params.floatValueForProperty("rate", -1);
            if (rate >= 0) {
                this.setRate(rate);
            }
        } else if (action.equals("volume")) {
            float volume = params.floatValueForProperty("volume", -1);
            if (volume >= 0) {
                this.setVolume(volume);
            }
        } else if (action.equals("repeat")) {
            boolean toggleRepeat = params.boolValueForProperty("toggle", false);
            // Without "toggle", repeat is always switched on; with it, repeating turns off only if
            // it was already on. Mute below follows the same rule.
            if (toggleRepeat && this.repeats()) {
                this.setRepeats(false);
            } else {
                this.setRepeats(true);
            }
        } else if (action.equals("repeat-done")) {
            this.setRepeats(false);
        } else if (action.equals("mute")) {
            boolean toggleMute = params.boolValueForProperty("toggle", false);
            if (toggleMute && this.isMuted()) {
                this.unmute();
            } else {
                this.mute();
            }
        } else if (action.equals("unmute")) {
            this.unmute();
        } else if (action.equals("configure-controls")) {
            // The lists are cleared first because configureControls only appends and would
            // otherwise register each control twice.
            this.resetControls();
            this.configureControls();
        } else {
            // Unrecognized actions fall through to the base object view.
            super.performAction(action, params);
        }
    }

    /**
     * Fires the action named by "action-when-ready" through the delegate, with "params-when-ready"
     * wrapped as its parameters; nothing is sent when no delegate is set.
     */
    public void performActionWhenReady() {
        String action = this.valueForProperty("action-when-ready", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-ready");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            if (this.getDelegate() != null) {
                this.getDelegate().objectViewDidFireAction(this, action, actionParams);
            }
        }
    }

    /**
     * Runs the "script-when-ready" script with its optional "form-when-ready" value and an empty
     * argument map; the other script hooks below follow the same pattern for their own property
     * names.
     */
    public void performScriptWhenReady() {
        String script = this.valueForProperty("script-when-ready", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-ready", null);
            this.performScript(script, form, new HashMap<String, Object>());
        }
    }

    /**
     * The playing, paused, stopped and finished hooks mirror performActionWhenReady with their own
     * property names, but they call the delegate without checking it for null.
     */
    public void performActionWhenPlaying() {
        String action = this.valueForProperty("action-when-playing", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-playing");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenPlaying() {
        String script = this.valueForProperty("script-when-playing", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-playing", null);
            this.performScript(script, form, new HashMap<String, Object>());
        }
    }

    public void performActionWhenPaused() {
        String action = this.valueForProperty("action-when-paused", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-paused");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenPaused() {
        String script = this.valueForProperty("script-when-paused", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-paused", null);
            this.performScript(script, form, new HashMap<String, Object>());
        }
    }

    public void performActionWhenStopped() {
        String action = this.valueForProperty("action-when-stopped", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-stopped");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenStopped() {
        String script = this.valueForProperty("script-when-stopped", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-stopped", null);
            this.performScript(script, form, new HashMap<String, Object>());
        }
    }

    public void performActionWhenFinished() {
        String action = this.valueForProperty("action-when-finished", null);
        if (action != null) {
            HashMap<String, Object> params = this.paramsForProperty("params-when-finished");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, action, actionParams);
        }
    }

    public void performScriptWhenFinished() {
        String script = this.valueForProperty("script-when-finished", null);
        if (script != null) {
            String form = this.valueForProperty("form-when-finished", null);
            this.performScript(script, form, new HashMap<String, Object>());
        }
    }
}
