/*
 * Wraps an AVPlayer and its AVPlayerViewController in a view that plays one URL within an optional
 * begin/end window. It adds a loading spinner, a preview overlay that is held for a minimum time,
 * and optional overlay controls, supplied by the delegate, that fade after a period of inactivity.
 * loadWithURL creates the player on first use, starts loading, sets the time window and shows the
 * preview. The player's prepare callback then marks the video loaded and plays if autoplay or an
 * earlier play() asked for it; until then, play, pause and stop only record whether to play on
 * load. Times reported to callers are relative to the window's begin time, while the player itself
 * seeks to absolute positions.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Registers itself as the player's delegate in loadPlayer and receives the prepare and finish
 * callbacks through playerDidPrepareVideo and playerDidFinishPlayingVideo.
 */
public class BKVideoView extends BKView implements AVPlayer.Delegate {

    private AVPlayer mVideoPlayer;
    private AVPlayerViewController mVideoController;
    /**
     * Set only by playerDidPrepareVideo and cleared by unload; while it is false, play, pause and
     * stop change mPlaysWhenLoad instead of touching the player.
     */
    private boolean mVideoLoaded;

    private UIActivityIndicatorView mActivityIndicator;
    private UIImage mPreviewImage;
    private BKView mPreviewView;
    private BKView mAlternateControl;
    private BKView mFullscreenControl;
    /**
     * Non-null only while the end-of-window timer runs; play and the timer's own handler rely on
     * this null check.
     */
    private Timer mEndTimer;

    private Uri mURL;
    private HashMap<String, Object> mHeaders;
    private UIViewContentMode mScaleMode;
    private Delegate mDelegate;

    private boolean mAutoplay;
    private boolean mControlHidden;
    private boolean mFullscreenDisabled;
    /**
     * Both minimum times are compared with NSDate.getTimeIntervalSinceDate results, so they share
     * that method's unit; a control time of zero turns off auto-hiding in startControlTime.
     */
    private long mMinimumPreviewTime;
    private long mMinimumControlTime;
    private long mPlayingGuardTime;
    private boolean mMuted;
    private float mVolume;
    private float mRate;
    private boolean mRepeats;
    /**
     * Holds begin and end positions in the player's own timeline; most playback methods read it
     * without a null check, so configureTime must run before them.
     */
    private BKMediaTime mPlayingTime;
    private boolean mMirrors;
    private boolean mSimulatesFullscreen;

    /**
     * Set by play and cleared by stop, the finish callback and unload; it separates a paused
     * session from a stopped one, since the player alone only reports whether it is playing.
     */
    private boolean mStartPlaying;
    private boolean mReachedEndTime;
    /**
     * Remembers a play request made before the video was prepared; pause and stop cancel it.
     */
    private boolean mPlaysWhenLoad;
    private boolean mShouldSeekToTime;

    /**
     * Also serves as a token: a delayed preview task compares the Date it captured with this one
     * and does nothing if they differ or this is null.
     */
    private Date mPreviewDate;
    /**
     * Non-null while the overlay controls are showing and counting down; scheduled hide tasks use
     * it as a token in the same way as mPreviewDate.
     */
    private Date mControlDate;

    /**
     * While set, play, pause, seek, stop and showAlternateControl do not restart the hide
     * countdown.
     */
    private boolean mControlLocked;

    public BKVideoView(Context context) {
        super(context);
    }

    public BKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mScaleMode = UIViewContentMode.FIT;
        mRate = 1.0f;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The spinner animates from the start but stays hidden; loadVideoWithURL reveals it and
        // playerDidPrepareVideo hides it again.
        mActivityIndicator = new UIActivityIndicatorView(getContext(), android.R.attr.progressBarStyleLargeInverse);
        mActivityIndicator.setAutoresizingMask(UIViewAutoresizingNone);
        mActivityIndicator.startAnimating();
        mActivityIndicator.setHidden(true);
        addView(mActivityIndicator);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Recentred on every layout pass so it stays in the middle after a resize.
        mActivityIndicator.setCenter(getIndicatorBounds().getCenter());
    }

    public void attachVideoViewToRootView() {
        // Converts this view's bounds into root-view coordinates so the player view keeps its
        // on-screen position after reparenting; once it has left this view, isFullscreenMode
        // reports true.
        mVideoController.getView().setFrame(UIView.convertRect(getBounds(), this, getRootView()));
        UIView.addView((ViewGroup) getRootView(), mVideoController.getView());
    }

    public void cancelControlTime() {
        // Clearing the date makes any pending scheduleControlTime task do nothing, and stops play,
        // pause, seek and stop from restarting the countdown, since they check for a non-null
        // date.
        mControlDate = null;
    }

    public void configurePreview() {
        // A fresh Date restarts the minimum preview window and invalidates any schedulePreviewTime
        // task still pending from an earlier load.
        mPreviewDate = new Date();
        // enablePreviewView reads the controller view's frame and index, so loadPlayer must have
        // run first.
        if (mPreviewView == null) {
            enablePreviewView();
        }
        if (mDelegate != null)
            mDelegate.videoViewDidShowPreview(this);
    }

    public void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        // Only a positive begin time raises the seek flag; a begin time of zero or less leaves the
        // flag as it was.
        if (mPlayingTime.getBeginTime() > 0) {
            mShouldSeekToTime = true;
        }
        // Cleared so that a new window does not report an earlier run's end-of-window stop to the
        // delegate.
        mReachedEndTime = false;
    }

    public void didStartPlaying() {
        long currentTime = getCurrentTime();
        if (currentTime < mPlayingGuardTime) {
            // A clock that has moved means playback has begun, so it checks again shortly; a clock
            // still at zero waits the full guard time. With a guard of 500, a clock at 0 retries
            // after 500, while a clock at 120 retries after 10 and keeps doing so until it passes
            // 500.
            long guardTime = currentTime != 0 ? 10 : mPlayingGuardTime;
            BaseKit.performBlockAfterDelay(guardTime, new Runnable() {
                @Override
                public void run() {
                // Retries end once stop, unload or the finish callback clears mStartPlaying, so no
                // start event follows a stop.
                if (mStartPlaying)
                    didStartPlaying();
                }
            });
        }
        else {
            if (mDelegate != null)
                mDelegate.videoViewDidStartPlaying(this);
        }
    }

    public void enableAlternateControl() {
        // The delegate supplies this view; with no delegate or a null answer, mAlternateControl
        // becomes null and taps fall back to the built-in controls in touchesEnded.
        BKView alternateControl = getAlternateControl();
        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mVideoController.getView().getFrame());
            // A near-transparent alpha with hidden subviews keeps the overlay on top and still
            // able to take touches, which it forwards to this view, while it looks hidden until
            // showAlternateControl.
            alternateControl.setAlpha(0.1f);
            for (View subview : alternateControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            addView(alternateControl);
        }
        mAlternateControl = alternateControl;
    }

    public void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();
        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            // The transform and frame are copied from the player view, and the control is added to
            // the root view rather than to this one, so it can cover the player view after that
            // view has moved to the root view.
            fullscreenControl.setTransform(mVideoController.getView().getTransform());
            fullscreenControl.setFrame(mVideoController.getView().getFrame());
            fullscreenControl.setAlpha(0.1f);
            for (View subview : fullscreenControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            UIView.addView((ViewGroup) getRootView(), fullscreenControl);
        }
        mFullscreenControl = fullscreenControl;
    }

    public void enablePreviewView() {
        BKView previewView = getPreviewView();
        if (previewView != null) {
            previewView.setFrame(mVideoController.getView().getFrame());
            // Inserting at the controller view's index plus one places the preview directly above
            // the video.
            addView(previewView, indexOfChild(mVideoController.getView()) + 1);
        }
        mPreviewView = previewView;
    }

    public void enterFullscreen() {

    }

    public void exitFullscreen() {

    }

    public BKView getAlternateControl() {
        if (mDelegate != null)
            return mDelegate.getAlternateControlForVideoView(this);
        return null;
    }

    /**
     * Returns the position relative to the window's begin, floored at zero: with a begin of 5000,
     * a player position of 7000 gives 2000 and a position of 3000 gives 0.
     */
    public long getCurrentTime() {
        long currentTime = 0;
        if (mVideoPlayer != null)
            currentTime = mVideoPlayer.getCurrentTime();
        if (mPlayingTime.getBeginTime() > 0)
            return Math.max(currentTime - mPlayingTime.getBeginTime(), 0);
        return currentTime;
    }

    public BKView getDefaultPreviewView() {
        // Fills this view's bounds and stays hidden when no preview image is set, so a load
        // without an image still gets a preview view and preview timing.
        BKImageView previewView = new BKImageView(getContext(), getBounds());
        previewView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        previewView.setBackgroundColor(Color.TRANSPARENT);
        previewView.setScaleMode(UIViewContentMode.FIT);
        previewView.setImage(mPreviewImage);
        previewView.setHidden(mPreviewImage == null);
        return previewView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * A positive end time replaces the player's duration, and the begin time is then subtracted: a
     * begin of 2000 and an end of 10000 give 8000, while an end of 0 with a 60000 player duration
     * gives 58000.
     */
    public long getDuration() {
        long duration = (mVideoPlayer != null) ? mVideoPlayer.getDuration() : 0;
        if (mPlayingTime.getEndTime() != 0 ) {
            // A negative end time yields a zero duration.
            if (mPlayingTime.getEndTime() <= 0)
                return 0;
            duration = mPlayingTime.getEndTime();
        }
        return Math.max(duration - mPlayingTime.getBeginTime(), 0);
    }

    public BKView getFullscreenControl() {
        if (mDelegate != null)
            return mDelegate.getFullscreenControlForVideoView(this);
        return null;
    }

    public HashMap<String, Object> getHeaders() {
        return mHeaders;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public long getPlayingGuardTime() {
        return mPlayingGuardTime;
    }

    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    /**
     * A view from the delegate takes priority, and a null answer falls back to the default image
     * view, so this never returns null.
     */
    public BKView getPreviewView() {
        if (mDelegate != null) {
            BKView previewView = mDelegate.getPreviewViewForVideoView(this);
            if (previewView != null)
                return previewView;
        }
        return getDefaultPreviewView();
    }

    public float getRate() {
        return mRate;
    }

    public UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Takes x from the shorter side and y from the longer side, giving the portrait centre
     * whatever the current bounds; bounds of 1920 by 1080 give (540, 960).
     */
    public Point getScreenCenter() {
        Size screenSize = UIView.getBounds(getRootView()).size();
        float x = Math.min(screenSize.width, screenSize.height) / 2;
        float y = Math.max(screenSize.width, screenSize.height) / 2;
        return new Point(x, y);
    }

    /**
     * Puts the longer side first, giving a landscape size; bounds of 1080 by 1920 give 1920 by
     * 1080.
     */
    public Size getScreenSizeForFullscreen() {
        Size size = UIView.getBounds(getRootView()).size();
        float width = Math.max(size.width, size.height);
        float height = Math.min(size.width, size.height);
        return new Size(width, height);
    }

    public CGAffineTransform getTransformForFullscreen() {
        return CGAffineTransform.identity();
    }

    public Uri getURL() {
        return mURL;
    }

    public float getVolume() {
        return mVolume;
    }

    public void handleEndTimer() {
        // Compares the window's end with the player's absolute position, not with the
        // begin-relative getCurrentTime. Past the end, a repeating view jumps back to the begin
        // time and keeps playing; otherwise it sets the end flag and stops, and stop then reports
        // reachedEndTime as true.
        if (mPlayingTime.getEndTime() < mVideoPlayer.getCurrentTime()) {
            if (mRepeats) {
                mVideoPlayer.seekTo(mPlayingTime.getBeginTime());
            }
            else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

    public void hideAlternateControl() {
        // Acts only while the player view is inside this view; in fullscreen mode it does nothing.
        if (mAlternateControl != null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            mAlternateControl.setAlpha(0.1f);
            for (View subview : mAlternateControl.getSubviews()) {
                UIView.setHidden(subview, true);
            }
            cancelControlTime();
        }
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public boolean isControlHidden() {
        return mControlHidden;
    }

    public boolean isFullscreenDisabled() {
        return mFullscreenDisabled;
    }

    public boolean isFullscreenMode() {
        // True whenever the controller view has been moved out of this view, as
        // attachVideoViewToRootView does.
        return !UIView.isDescendantOfView(mVideoController.getView(), this);
    }

    public boolean isPaused() {
        // Both methods use the player whenever mStartPlaying is set, so they need a player to
        // exist for that whole time.
        return (mStartPlaying && !mVideoPlayer.isPlaying());
    }

    public boolean isPlaying() {
        return (mStartPlaying && mVideoPlayer.isPlaying());
    }

    public boolean isStopped() {
        return !mStartPlaying;
    }

    public void loadPlayer() {
        // Stored settings (muted, rate, scale mode, control visibility) are pushed into the new
        // player here, which is why their setters can be called before any load.
        mVideoController = new AVPlayerViewController(getContext());
        mVideoPlayer = new AVPlayer();
        mVideoController.setPlayer(mVideoPlayer);
        mVideoController.getView().setFrame(getBounds());
        mVideoController.getView().setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mVideoController.setShowsPlaybackControls(!mControlHidden);
        mVideoController.setContentMode(mScaleMode);
        mVideoPlayer.setDelegate(this);
        mVideoPlayer.setMuted(mMuted);
        mVideoPlayer.setRate(mRate);

        if (mPreviewView != null) {
            // With a preview present, inserting at its index pushes the preview up one place, so
            // the video stays beneath it.
            addView(mVideoController.getView(), indexOfChild(mPreviewView));
        }
        else {
            addView(mVideoController.getView());
        }

        // The player view was just added to this view, so this test passes whenever no alternate
        // control exists yet.
        if (mAlternateControl == null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            enableAlternateControl();
        }
        // With no alternate control and no built-in controls there is nothing to tap, so touches
        // are switched off.
        if (mAlternateControl == null && mControlHidden) {
            setUserInteractionEnabled(false);
        }
    }

    public void loadVideoWithURL(Uri URL, HashMap<String, Object> headers) {
        // Uses the player without a check, so loadPlayer must already have run.
        mVideoPlayer.loadVideoWithURL(URL, headers);
        mActivityIndicator.setHidden(false);
    }

    public void loadWithURL(Uri URL, BKMediaTime playingTime, HashMap<String, Object> headers) {
        mURL = URL;
        mHeaders = headers;
        // An existing player is reused; the later steps read the controller and the time window,
        // so they must run after loadPlayer in this order.
        if (mVideoPlayer == null) {
            loadPlayer();
        }
        loadVideoWithURL(mURL, mHeaders);
        configureTime(playingTime);
        configurePreview();
    }

    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    public boolean mirrors() {
        return mMirrors;
    }

    public void mute() {
        mMuted = true;
        if (mVideoPlayer != null)
            mVideoPlayer.setMuted(true);
    }

    public void pause() {
        // Before the prepare callback this only cancels a pending play request; autoplay still
        // starts playback once loading completes.
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
            return;
        }
        mVideoPlayer.pause();
        // The inactivity countdown restarts only while controls are showing and unlocked.
        if (mControlDate != null && !mControlLocked)
            startControlTime();
        mPlaysWhenLoad = false;
        if (mDelegate != null)
            mDelegate.videoViewDidPausePlaying(this);
    }

    public void play() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = true;
            return;
        }
        mVideoPlayer.play();
        // The end timer starts once per session and only for a positive end time.
        if (mPlayingTime.getEndTime() > 0 && mEndTimer == null)
            startEndTimer();
        if (mControlDate != null && !mControlLocked)
            startControlTime();
        // While the preview has not yet been shown for its minimum time, playback is paused at
        // once and retried later; the retry clears mPreviewDate, so that play call takes the other
        // branch.
        if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
            pause();
            schedulePreviewTime();
        }
        else {
            // Otherwise the preview is removed after a short delay rather than at once.
            BaseKit.performBlockAfterDelay(300, new Runnable() {
                @Override
                public void run() {
                    removePreviewView();
                }
            });
        }
        // Set even on the preview branch, so isPaused reports true while the preview holds
        // playback back.
        mStartPlaying = true;
        didStartPlaying();
    }

    @Override
    public void playerDidFinishPlayingVideo(AVPlayer player, boolean reachedEndTime) {
        // Only a finish that reached the end loops when repeating; any other finish rewinds to the
        // begin time and ends the session.
        if (mRepeats && reachedEndTime) {
            mVideoPlayer.seekTo(mPlayingTime.getBeginTime());
            mVideoPlayer.play();
        }
        else {
            mVideoPlayer.seekTo(mPlayingTime.getBeginTime());
            mStartPlaying = false;
            if (mDelegate != null)
                mDelegate.videoViewDidFinishPlaying(this, reachedEndTime);
        }
    }

    @Override
    public void playerDidPrepareVideo(AVPlayer player) {
        // Seeks to the window's begin before anything can play, so mPlayingTime must already be
        // set when this callback arrives.
        mVideoPlayer.seekTo(mPlayingTime.getBeginTime());
        mActivityIndicator.setHidden(true);
        mVideoLoaded = true;
        if (mDelegate != null)
            mDelegate.videoViewDidReadyToPlay(this);
        // Also serves the deferred request recorded by an early play().
        if (mAutoplay || mPlaysWhenLoad)
            play();
    }

    public void putVideoViewBackInPlace() {
        // Restores the player view to this view's bounds after attachVideoViewToRootView, which
        // makes isFullscreenMode false again.
        mVideoController.getView().setFrame(getBounds());
        addView(mVideoController.getView());
    }

    public boolean reachesMinimumControlTime() {
        // True only once strictly more than the minimum has passed since the stored date, which
        // must be non-null.
        return NSDate.getTimeIntervalSinceDate(new Date(), mControlDate) > mMinimumControlTime;
    }

    public boolean reachesMinimumPreviewTime() {
        return NSDate.getTimeIntervalSinceDate(new Date(), mPreviewDate) > mMinimumPreviewTime;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * The field is cleared even when nothing was attached, so a later enable call starts from
     * scratch; the two remove methods below behave the same way.
     */
    public void removeAlternateControl() {
        if (mAlternateControl != null)
            mAlternateControl.removeFromSuperview();
        mAlternateControl = null;
    }

    public void removeFullscreenControl() {
        if (mFullscreenControl != null)
            mFullscreenControl.removeFromSuperview();
        mFullscreenControl = null;
    }

    public void removePreviewView() {
        if (mPreviewView != null)
            mPreviewView.removeFromSuperview();
        mPreviewView = null;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void scheduleControlTime() {
        // Waits only for what remains of the minimum: with a minimum of 3000 and 1000 already
        // passed, the task runs after 2000; the zero floor makes it run at once if the minimum has
        // already passed.
        long intervalSinceLastControl = NSDate.getTimeIntervalSinceDate(new Date(), mControlDate);
        final Date lastControlDate = mControlDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - intervalSinceLastControl, 0), new Runnable() {
            @Override
            public void run() {
                // Any startControlTime or cancelControlTime after scheduling replaces or clears
                // the date, so a stale task does nothing and only the newest one decides when the
                // controls fade.
                if (mControlDate != null && lastControlDate.equals(mControlDate)) {
                    // The fullscreen or inline overlay is chosen when the task runs, not when it
                    // was scheduled.
                    UIView controlView = isFullscreenMode() ? mFullscreenControl : mAlternateControl;
                    if (controlView != null) {
                        controlView.setAlpha(0.1f);
                        for (View subview : controlView.getSubviews()) {
                            UIView.setHidden(subview, true);
                        }
                    }
                    mControlDate = null;
                }
            }
        });
    }

    public void schedulePreviewTime() {
        long intervalSinceLastPreview = NSDate.getTimeIntervalSinceDate(new Date(), mPreviewDate);
        final Date lastPreviewDate = mPreviewDate;
        // Delays by whatever remains of the minimum preview time, floored at zero.
        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - intervalSinceLastPreview, 0), new Runnable() {
            @Override
            public void run() {
                // A newer configurePreview replaces the date, so only the task from the latest
                // preview resumes playback.
                if (mPreviewDate != null && lastPreviewDate.equals(mPreviewDate)) {
                    mPreviewDate = null;
                    play();
                }
            }
        });
    }

    public void seekTo(long time) {
        // Callers pass begin-relative times, matching getCurrentTime: a begin of 5000 and a time
        // of 2000 seek the player to 7000.
        mVideoPlayer.seekTo(mPlayingTime.getBeginTime() + time);
        if (mControlDate != null && !mControlLocked)
            startControlTime();
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
        if (mVideoController != null) {
            mVideoController.setShowsPlaybackControls(!controlHidden);
            // Touch handling follows control visibility only when no alternate control handles
            // taps; before loadPlayer, the stored flag is applied there instead.
            if (mAlternateControl == null)
                setUserInteractionEnabled(!mControlHidden);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setFullscreenDisabled(boolean fullscreenDisabled) {
        mFullscreenDisabled = fullscreenDisabled;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public void setMirrors(boolean mirrors) {
        mMirrors = mirrors;
    }

    public void setPlayingGuardTime(long playingGuardTime) {
        mPlayingGuardTime = playingGuardTime;
    }

    public void setPreviewImage(UIImage previewImage) {
        mPreviewImage = previewImage;
    }

    public void setRate(float rate) {
        mRate = rate;
        if (mVideoPlayer != null)
            mVideoPlayer.setRate(rate);
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public void setScaleMode(UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        if (mVideoController != null)
            mVideoController.setContentMode(scaleMode);
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public void showAlternateControl() {
        if (mAlternateControl != null && UIView.isDescendantOfView(mVideoController.getView(), this)) {
            mAlternateControl.setAlpha(1.0f);
            for (View subview : mAlternateControl.getSubviews()) {
                UIView.setHidden(subview, false);
            }
            // A locked control stays visible with no countdown.
            if (!mControlLocked)
                startControlTime();
        }
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    public void startControlTime() {
        mControlDate = new Date();
        // With a minimum of zero or less, the controls stay visible until they are hidden
        // explicitly.
        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }

    public void startEndTimer() {
        // The handler is bound to the main looper, so handleEndTimer runs on the UI thread along
        // with the rest of this view's state.
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mEndTimer != null) { // the timer may have been stopped before a queued message is handled
                    handleEndTimer();
                }
            }
        });
    }

    public void stop() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
            return;
        }
        // Rewinds before pausing so the next play starts from the window's begin.
        mVideoPlayer.seekTo(mPlayingTime.getBeginTime());
        mVideoPlayer.pause();
        // The timer is stopped only when an end time is set, matching how play starts it.
        if (mPlayingTime.getEndTime() > 0 && mEndTimer != null)
            stopEndTimer();
        if (mControlDate != null && !mControlLocked)
            startControlTime();
        mStartPlaying = false;
        mPlaysWhenLoad = false;
        if (mDelegate != null)
            mDelegate.videoViewDidFinishPlaying(this, mReachedEndTime);
        mReachedEndTime = false;
    }

    public void stopEndTimer() {
        // Nulling the field lets a message already queued from the timer see that the timer has
        // stopped, and lets play start a new one.
        mEndTimer.cancel();
        mEndTimer = null;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap toggles the built-in controls only when neither overlay control exists to
        // handle it.
        if (isSingleTapUp(event) && mAlternateControl == null && mFullscreenControl == null) {
            if (mVideoController != null)
                mVideoController.didRequestToToggleControl();
        }
        super.touchesEnded(event);
    }

    public void unload() {
        // Afterwards, play, pause and stop become deferred requests until a new load is prepared;
        // the end timer is stopped as well, since the player it polls is gone.
        unloadPlayer();
        mVideoLoaded = false;
        mStartPlaying = false;
        if (mEndTimer != null)
            stopEndTimer();
        mURL = null;
        mHeaders = null;
    }

    public void unloadPlayer() {
        // Detaching the delegate before release keeps late player callbacks from reaching this
        // view; both objects are used without checks, so a prior loadPlayer is required.
        if (mStartPlaying && mVideoPlayer.isPlaying())
            mVideoPlayer.pause();
        mVideoPlayer.setDelegate(null);
        mVideoController.getView().removeFromSuperview();
        mVideoController.release();
        mVideoController = null;
        mVideoPlayer.release();
        mVideoPlayer = null;
    }

    public void unlockControl() {
        // Restarts the inactivity countdown from now, so controls fade after the minimum time once
        // unlocked.
        startControlTime();
        mControlLocked = false;
    }

    public void unmute() {
        mMuted = false;
        if (mVideoPlayer != null)
            mVideoPlayer.setMuted(false);
    }

    public void updateFullscreen() {

    }

    /**
     * Supplies optional preview and control views and receives playback events; a null view falls
     * back to the default preview or to the built-in controls.
     */
    public interface Delegate {
        BKView getAlternateControlForVideoView(BKVideoView videoView);
        BKView getFullscreenControlForVideoView(BKVideoView videoView);
        BKView getPreviewViewForVideoView(BKVideoView videoView);
        void videoViewDidBeginFullscreen(BKVideoView videoView);
        void videoViewDidEndFullscreen(BKVideoView videoView);
        void videoViewDidFinishPlaying(BKVideoView videoView, boolean reachedEndTime);
        void videoViewDidPausePlaying(BKVideoView videoView);
        void videoViewDidReadyToPlay(BKVideoView videoView);
        void videoViewDidShowPreview(BKVideoView videoView);
        void videoViewDidStartPlaying(BKVideoView videoView);
    }
}
