/*
 * Hosts an HTML video player page inside a BKWebView and drives it by evaluating page functions
 * such as playVideo(), seekTo() and mute(), while the page reports its state back through
 * navigations that webViewShouldStartLoadingWithURL intercepts and turns into delegate calls. The
 * expected order is configureWebView to create the web view, then loadWithURL; the page's
 * "initialize" event injects the scripts and video options, and its "ready" event sets
 * mConfigureDone. Until then play, pause, seekTo and the setters only record flags or values,
 * which the "ready" and "playing" handlers replay. Two polling timers track the current time and a
 * clip end time, and dated preview and control windows are closed by delayed callbacks that act
 * only if their date has not been replaced.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Times such as mCurrentTime, mDuration and the BKMediaTime bounds are kept in thousandths of the
 * unit the page scripts use: they are divided by 1000 before seekTo() is sent, and results of the
 * page's getCurrentTime() and getDuration() are multiplied by 1000.
 */
public class BKWebVideoView extends BKView implements BKWebView.Delegate {

    private boolean mAutoplay;
    private boolean mMuted;
    private boolean mPlaysInline;
    private long mMinimumControlTime;
    private long mMinimumPreviewTime;
    private Timer mEndTimer;
    private Timer mTimeTimer;
    private boolean mRepeats;
    /**
     * Set when a start position is stored but not yet sent; the "ready" handler mutes because of
     * it, and the "playing" handler unmutes, seeks to mCurrentTime and clears it.
     */
    private boolean mShouldSeekToTime;
    /**
     * A play request made before the page was ready; the "ready" handler starts playback for it
     * and then clears it.
     */
    private boolean mPlaysWhenLoad;
    /**
     * True from a play() call until the page's "playing" event, or until pause, stop or a
     * non-repeating finish, so isPlaying reports true while the page has not yet started.
     */
    private boolean mRequestToPlay;
    /**
     * Set by handleEndTimer just before stop(), so the finish callback reports that the clip end
     * was reached; stop() clears it afterwards.
     */
    private boolean mReachedEndTime;
    /**
     * While true, time poll results are discarded so a seek in flight is not overwritten by an
     * older position.
     */
    private boolean mSeekingTime;
    /**
     * Set by the page's "ready" event and cleared by loadWebView; it decides whether commands go
     * to the page now or are only stored.
     */
    private boolean mConfigureDone;
    private boolean mControlHidden;
    private boolean mControlLocked;
    private boolean mFullscreenDisabled;
    private boolean mSimulatesFullscreen;
    private boolean mMirrors;
    /**
     * Set by resetVideoInfo on "ready"; while set, the "playing" handler fetches duration, title
     * and author, and updateDuration keeps retrying until a non-zero duration arrives.
     */
    private boolean mNeedsUpdatingInfo;
    private long mDuration;
    private long mCurrentTime;
    private float mRate;
    private float mVolume;
    private String mTitle;
    private String mAuthor;
    private Uri mURL;
    private UIImage mPreviewImage;
    private BKView mPreviewView;
    private BKView mAlternateControl;
    private BKView mFullscreenControl;
    /**
     * Start of the current control-visible window, or null when none; the delayed hide in
     * scheduleControlTime acts only if this is still the same Date.
     */
    private Date mControlDate;
    /**
     * Start of the preview window, or null once schedulePreviewTime has released the preview.
     */
    private Date mPreviewDate;
    private BKWebVideoViewState mState;
    /**
     * Clip bounds; a begin time above zero shifts all reported times, and an end time above zero
     * enables the end timer.
     */
    private BKMediaTime mPlayingTime;
    private Delegate mDelegate;
    private UIView.UIViewContentMode mScaleMode;
    private BKWebView mWebView;

    public enum BKWebVideoViewState {
        Stopped, Playing, Paused,
    }

    public static interface Delegate {
        void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView);
        void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView);
        void webVideoViewDidStartPlaying(BKWebVideoView webVideoView);
        void webVideoViewDidShowPreview(BKWebVideoView webVideoView);
        void webVideoViewDidPausePlaying(BKWebVideoView webVideoView);
        void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean reachedEndTime);

        BKView getPreviewViewForWebVideoView(BKWebVideoView webVideoView);
        BKView getAlternateControlForWebVideoView(BKWebVideoView webVideoView);
        BKView getFullscreenControlForWebVideoView(BKWebVideoView webVideoView);

        void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView);
        void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView);
        void webVideoViewNotAvailable(BKWebVideoView webVideoView, String videoId);
    }

    public BKWebVideoView(Context context) {
        super(context);
    }

    public BKWebVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Defaults are the full time range, stopped, and a rate and volume of 1, which the "ready"
        // handler treats as needing no script call.
        mPlayingTime = BKMediaTime.getFullTime();
        mState = BKWebVideoView.BKWebVideoViewState.Stopped;
        mRate = 1.0f;
        mVolume = 1.0f;
        mScaleMode = UIView.UIViewContentMode.FIT;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isMainDocument) {
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isMainDocument) {
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isMainDocument, int errorCode) {
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String message, String name) {
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
        if (mDelegate != null) {
            mDelegate.webVideoViewDidBeginFullscreen(this);
        }
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
        if (mDelegate != null) {
            mDelegate.webVideoViewDidEndFullscreen(this);
        }
    }

    // The player page reports its events as navigations to "video://<event>" URLs.
    @Override
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url, boolean isMainDocument) {
        // Navigations with the "video" scheme are consumed by returning false and dispatched by
        // host name; any other URL is allowed to load.
        if (url.getScheme().equals("video")) {
            if (url.getHost().equals("initialize")) {
                // The scripts must be injected before configureVideo, since it calls the page's
                // initialize() function with the URL and options.
                loadWebScripts();
                configureVideo();

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidInitializeVideo(this);
                }
            }
            else if (url.getHost().equals("ready")) {
                // A play() made before readiness only set mPlaysWhenLoad, so playback starts here,
                // and the end timer is armed when the clip has an end time.
                if (mPlaysWhenLoad) {
                    mWebView.evaluateJavascript("playVideo()");
                    mState = BKWebVideoViewState.Playing;

                    if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                        startEndTimer();
                    }
                }

                // From here on the setters and playback calls talk to the page directly.
                mConfigureDone = true;
                mPlaysWhenLoad = false;

                // When a start position is pending, the video starts muted; the "playing" handler
                // unmutes it before seeking unless mMuted is set.
                if (mMuted || mShouldSeekToTime) {
                    mWebView.evaluateJavascript("mute()");
                }

                // Rate, volume and mirroring set before readiness were only stored, so they are
                // replayed here; with Locale.US a rate of 1.5 becomes "setRate(1.500000)"
                // regardless of the device locale.
                if (mRate != 1.f) {
                    String script = String.format(Locale.US, "setRate(%f)", mRate);
                    mWebView.evaluateJavascript(script);
                }

                if (mVolume != 1.f) {
                    String script = String.format(Locale.US, "setVolume(%f)", mVolume);
                    mWebView.evaluateJavascript(script);
                }

                if (mMirrors) {
                    mWebView.evaluateJavascript("setMirrors(true)");
                }

                // Clears duration, title and author and sets mNeedsUpdatingInfo so the next
                // "playing" event fetches them again.
                resetVideoInfo();

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidReadyToPlay(this);
                }
            }
            else if (url.getHost().equals("playing")) {
                mState = BKWebVideoViewState.Playing;

                // Applies the start position stored by configureTime or by a seekTo made while
                // stopped; for mCurrentTime 15000 the script is "seekTo(15.000000)". Unmuting
                // comes first to undo the mute applied on "ready".
                if (mShouldSeekToTime) {
                    String script = String.format(Locale.US, "seekTo(%f)", (float)mCurrentTime / 1000);

                    if (!mMuted) {
                        mWebView.evaluateJavascript("unmute()");
                    }

                    mWebView.evaluateJavascript(script);
                }

                mShouldSeekToTime = false;
                mRequestToPlay = false;

                // The time poll runs once playback has started; stop() and the non-repeating
                // "finished" branch cancel it.
                if (mTimeTimer == null) {
                    startTimeTimer();
                }

                if (mNeedsUpdatingInfo) {
                    updateVideoInfo();
                }

                // The idle timer flag is set while playing and cleared again on pause and on
                // finish.
                UIApplication.getSharedApplication().setIdleTimerDisabled(true);

                // If the preview window has not yet lasted mMinimumPreviewTime, playback is paused
                // and play() is scheduled for the remaining time; otherwise the preview view is
                // removed and the delegate told playback started. After schedulePreviewTime clears
                // mPreviewDate, the next "playing" event takes the else branch.
                if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
                    pause();
                    schedulePreviewTime();
                }
                else {
                    removePreviewView();

                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidStartPlaying(this);
                    }
                }
            }
            else if (url.getHost().equals("paused")) {
                mState = BKWebVideoViewState.Paused;

                UIApplication.getSharedApplication().setIdleTimerDisabled(false);

                if (mDelegate != null) {
                    mDelegate.webVideoViewDidPausePlaying(this);
                }
            }
            else if (url.getHost().equals("finished")) {
                // With repeats on, playback jumps back to the clip begin instead of finishing; the
                // state stays Playing and no delegate call is made.
                if (mRepeats) {
                    String script = String.format(Locale.US, "seekTo(%f)", (float)mPlayingTime.getBeginTime() / 1000);
                    mWebView.evaluateJavascript(script);

                    mCurrentTime = mPlayingTime.getBeginTime();
                    mShouldSeekToTime = false;
                }
                else {
                    // Without repeats, the position resets to the clip begin so a later play or
                    // getCurrentTime starts from there, and the delegate is told the end was
                    // reached.
                    mState = BKWebVideoViewState.Stopped;
                    mCurrentTime = mPlayingTime.getBeginTime();
                    mRequestToPlay = false;

                    if (mTimeTimer != null) {
                        stopTimeTimer();
                    }

                    UIApplication.getSharedApplication().setIdleTimerDisabled(false);

                    if (mDelegate != null) {
                        mDelegate.webVideoViewDidFinishPlaying(this, true);
                    }
                }
            }
            else if (url.getHost().equals("notavailable")) {
                String videoId = url.getPath().substring(1);
                mState = BKWebVideoViewState.Stopped;

                if (mDelegate != null) {
                    mDelegate.webVideoViewNotAvailable(this, videoId);
                }
            }
            else if (url.getHost().equals("beginfullscreen")) {
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidBeginFullscreen(this);
                }
            }
            else if (url.getHost().equals("endfullscreen")) {
                if (mDelegate != null) {
                    mDelegate.webVideoViewDidEndFullscreen(this);
                }
            }

            return false;
        }

        return true;
    }

    public void updateFullscreen() {
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // A single tap toggles the control overlay. Only one of the two blocks can run: the
        // alternate control applies while the web view is inside this view, the fullscreen control
        // while it has been moved elsewhere by attachWebViewToRootView.
        if (isSingleTapUp(event)) {
            if (mAlternateControl != null && UIView.isDescendantOfView(mWebView, this)) {
                // An alpha of exactly 1 means shown; anything else, such as the 0.1 set on hide,
                // counts as hidden. Hiding also drops the auto-hide window.
                if (mAlternateControl.getAlpha() == 1) {
                    mAlternateControl.setAlpha(0.1f);

                    for (View view : mAlternateControl.getSubviews()) {
                        UIView.setHidden(view, true);
                    }

                    cancelControlTime();
                }
                else {
                    // A tap on a stopped, ready video with no play request pending starts playback
                    // instead of showing the controls.
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play();
                    }
                    else {
                        mAlternateControl.setAlpha(1.0f);

                        for (View view : mAlternateControl.getSubviews()) {
                            UIView.setHidden(view, false);
                        }

                        // When unlocked, showing the controls opens a new auto-hide window.
                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }

            if (mFullscreenControl != null && !UIView.isDescendantOfView(mWebView, this)) {
                if (mFullscreenControl.getAlpha() == 1) {
                    mFullscreenControl.setAlpha(0.1f);

                    for (View view : mFullscreenControl.getSubviews()) {
                        UIView.setHidden(view, true);
                    }

                    cancelControlTime();
                }
                else {
                    if (isStopped() && mConfigureDone && !mRequestToPlay) {
                        play();
                    }
                    else {
                        mFullscreenControl.setAlpha(1.0f);

                        for (View view : mFullscreenControl.getSubviews()) {
                            UIView.setHidden(view, false);
                        }

                        if (!mControlLocked) {
                            startControlTime();
                        }
                    }
                }
            }
        }

        super.touchesEnded(event);
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    /**
     * Before readiness the request is only remembered in mPlaysWhenLoad; afterwards playVideo() is
     * sent, the end timer is armed for clips with an end time, and a running control window is
     * restarted so the controls stay up.
     */
    public void play() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = true;
        }
        else {
            mWebView.evaluateJavascript("playVideo()");

            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mRequestToPlay = true;
        }
    }

    /**
     * Before readiness this only cancels a queued play. Afterwards the state becomes Paused at
     * once rather than waiting for the page's "paused" event.
     */
    public void pause() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
        }
        else {
            mWebView.evaluateJavascript("pauseVideo()");

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mState = BKWebVideoViewState.Paused;
            mRequestToPlay = false;
            mPlaysWhenLoad = false;
        }
    }

    /**
     * Stops both timers, resets the position to the clip begin and reports finish with
     * mReachedEndTime, which is true only when handleEndTimer triggered the stop; the flag is
     * cleared after the callback. Before readiness it only cancels a queued play and makes no
     * callback.
     */
    public void stop() {
        if (!mConfigureDone) {
            mPlaysWhenLoad = false;
        }
        else {
            mWebView.evaluateJavascript("stopVideo()");

            if (mTimeTimer != null) {
                stopTimeTimer();
            }

            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mState = BKWebVideoViewState.Stopped;
            mCurrentTime = mPlayingTime.getBeginTime();
            mRequestToPlay = false;
            mPlaysWhenLoad = false;

            if (mDelegate != null) {
                mDelegate.webVideoViewDidFinishPlaying(this, mReachedEndTime);
            }

            mReachedEndTime = false;
        }
    }

    /**
     * The argument is relative to the clip begin: with begin 10000, seekTo(5000) targets 15000,
     * sent as "seekTo(15.000000)". Before readiness or while stopped the target is only stored for
     * the "playing" handler.
     */
    public void seekTo(long currentTime) {
        if (!mConfigureDone || mState == BKWebVideoViewState.Stopped) {
            mCurrentTime = mPlayingTime.getBeginTime() + currentTime;
            mShouldSeekToTime = true;
        }
        else {
            String script = String.format(Locale.US, "seekTo(%f)", (mPlayingTime.getBeginTime() + currentTime) / 1000.0f);

            // A true mShouldSeekToTime here means the "ready" handler muted for a stored position,
            // so that mute is undone unless the user muted.
            if (!mMuted && mShouldSeekToTime) {
                mWebView.evaluateJavascript("unmute()");
            }

            mWebView.evaluateJavascript(script);

            if (mControlDate != null && !mControlLocked) {
                startControlTime();
            }

            mCurrentTime = mPlayingTime.getBeginTime() + currentTime;
            mShouldSeekToTime = false;

            // Ignores time polls for 500 so a poll answered before the seek lands does not reset
            // mCurrentTime.
            avoidUpdatingTimeForInterval(500);
        }
    }

    /**
     * Raises mSeekingTime and lowers it again from a block run after the given delay.
     */
    public void avoidUpdatingTimeForInterval(long secs) {
        mSeekingTime = true;

        BaseKit.performBlockAfterDelay(secs, new Runnable() {
            @Override
            public void run() {
                mSeekingTime = false;
            }
        });
    }

    public void enterFullscreen() {
        // When fullscreen is simulated, nothing is sent to the page.
        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("enterFullscreen()");
        }
    }

    public void exitFullscreen() {
        if (!mSimulatesFullscreen) {
            mWebView.evaluateJavascript("exitFullscreen()");
        }
    }

    public void evaluateJavascript(String script) {
        mWebView.evaluateJavascript(script);
    }

    /**
     * Like setRate, setVolume, mute and unmute, the value is always stored but only sent once the
     * page is ready; the "ready" handler replays mirrors, rate, volume and mute.
     */
    public void setMirrors(boolean mirrors) {
        if (mConfigureDone) {
            String script = String.format("setMirrors(%s)", mirrors ? "true" : "false");
            mWebView.evaluateJavascript(script);
        }

        mMirrors = mirrors;
    }

    public void setFullscreenDisabled(boolean fullscreenDisabled) {
        mFullscreenDisabled = fullscreenDisabled;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    public void setRate(float rate) {
        if (mConfigureDone) {
            String script = String.format(Locale.US, "setRate(%f)", rate);
            mWebView.evaluateJavascript(script);
        }

        mRate = rate;
    }

    public void setVolume(float volume) {
        if (mConfigureDone) {
            String script = String.format(Locale.US, "setVolume(%f)", volume);
            mWebView.evaluateJavascript(script);
        }

        mVolume = volume;
    }

    public void mute() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("mute()");
        }

        mMuted = true;
    }

    public void unmute() {
        if (mConfigureDone) {
            mWebView.evaluateJavascript("unmute()");
        }

        mMuted = false;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mWebView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mWebView.isScrollEnabled();
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
    }

    public void setPreviewImage(UIImage previewImage) {
        mPreviewImage = previewImage;
    }

    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    /**
     * Non-positive bounds fall back to 0. A begin time above zero marks a pending seek so the
     * first "playing" event jumps there; begin 10000 and end 40000 give mCurrentTime 10000 and
     * mDuration 40000 until "ready" resets the duration.
     */
    public void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        mDuration = playingTime.getEndTime() > 0 ? playingTime.getEndTime() : 0;
        mCurrentTime = playingTime.getBeginTime() > 0 ? playingTime.getBeginTime() : 0;

        if (playingTime.getBeginTime() > 0) {
            mShouldSeekToTime = true;
        }

        mReachedEndTime = false;
    }

    public void configureVideo() {
        HashMap<String, Object> videoOptions = getVideoOptions();
        String optionsJson = BKJsonWriter.stringWithValue(videoOptions);

        // Backslashes are doubled before quotes are escaped so the URL fits in a single-quoted
        // script string; in the other order the backslash added before each quote would be doubled
        // too. For example it's becomes it\'s.
        String urlString = NSURL.getAbsoluteString(mURL).replace("\\", "\\\\").replace("'", "\\'");
        String script = String.format("initialize('%s', %s)", urlString, optionsJson);
        mWebView.evaluateJavascript(script);
    }

    /**
     * Stamps a new preview window, which also invalidates a play scheduled by an earlier
     * schedulePreviewTime, and installs a preview view if none is present.
     */
    public void configurePreview() {
        mPreviewDate = new Date();

        if (mPreviewView == null) {
            enablePreviewView();
        }

        if (mDelegate != null) {
            mDelegate.webVideoViewDidShowPreview(this);
        }
    }

    /**
     * Installs the preview view again while a preview window is open, then the alternate control
     * supplied by the delegate.
     */
    public void configureControls() {
        if (mPreviewDate != null) {
            enablePreviewView();
        }

        enableAlternateControl();
    }

    /**
     * Clearing mControlDate makes any pending hide block from scheduleControlTime do nothing.
     */
    public void resetControls() {
        if (mPreviewDate != null) {
            removePreviewView();
        }

        removeAlternateControl();
        removeFullscreenControl();

        mControlDate = null;
    }

    /**
     * Requires configureWebView to have created mWebView. Loading resets the readiness flags, then
     * the clip bounds and a fresh preview window are set up while the page loads.
     */
    public void loadWithURL(Uri url, BKMediaTime playingTime) {
        mURL = url;

        loadWebView();
        configureTime(playingTime);
        configurePreview();
    }

    /**
     * Loading an empty page tears down the player, and clearing mNeedsUpdatingInfo stops the
     * updateDuration retry chain.
     */
    public void unloadWebView() {
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);

        mNeedsUpdatingInfo = false;
    }

    /**
     * No delegate call is made here, unlike stop().
     */
    public void unload() {
        unloadWebView();

        if (mTimeTimer != null) {
            stopTimeTimer();
        }

        if (mEndTimer != null) {
            stopEndTimer();
        }

        mURL = null;
    }

    /**
     * Converts this view's bounds to root-view coordinates so the web view keeps its on-screen
     * place when re-parented to the root view; from then on isFullscreenMode returns true.
     */
    public void attachWebViewToRootView() {
        mWebView.setFrame(UIView.convertRect(getBounds(), this, getRootView()));
        UIView.addView((ViewGroup)getRootView(), mWebView);
    }

    /**
     * Reverses attachWebViewToRootView, giving the web view this view's bounds again.
     */
    public void putWebViewBackInPlace() {
        mWebView.setFrame(getBounds());
        addView(mWebView);
    }

    public void cancelControlTime() {
        mControlDate = null;
    }

    /**
     * The control is placed over the web view's frame at alpha 0.1 with its subviews hidden;
     * touchesEnded and showAlternateControl raise it to 1. mAlternateControl becomes null when the
     * delegate supplies none.
     */
    public void enableAlternateControl() {
        BKView alternateControl = getAlternateControl();

        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(mWebView.getFrame());
            alternateControl.setAlpha(0.1f);

            for (View view : UIView.getSubviews(alternateControl)) {
                UIView.setHidden(view, true);
            }

            addView(alternateControl);
        }

        mAlternateControl = alternateControl;
    }

    public void removeAlternateControl() {
        if (mAlternateControl != null) {
            mAlternateControl.removeFromSuperview();
        }

        mAlternateControl = null;
    }

    /**
     * Same as enableAlternateControl, but the control goes onto the root view and copies the web
     * view's transform, matching a web view moved there for fullscreen.
     */
    public void enableFullscreenControl() {
        BKView fullscreenControl = getFullscreenControl();

        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(mWebView.getTransform());
            fullscreenControl.setFrame(mWebView.getFrame());
            fullscreenControl.setAlpha(0.1f);

            for (View view : UIView.getSubviews(fullscreenControl)) {
                UIView.setHidden(view, true);
            }

            UIView.addView((ViewGroup)getRootView(), fullscreenControl);
        }

        mFullscreenControl = fullscreenControl;
    }

    public void removeFullscreenControl() {
        if (mFullscreenControl != null) {
            mFullscreenControl.removeFromSuperview();
        }

        mFullscreenControl = null;
    }

    /**
     * The preview is inserted directly above the web view so it covers the video, while controls
     * added later with addView sit above it.
     */
    public void enablePreviewView() {
        BKView previewView = getPreviewView();

        if (previewView != null) {
            previewView.setFrame(mWebView.getFrame());
            addView(previewView, indexOfChild(mWebView) + 1);
        }

        mPreviewView = previewView;
    }

    public void removePreviewView() {
        if (mPreviewView != null) {
            mPreviewView.removeFromSuperview();
        }

        mPreviewView = null;
    }

    /**
     * Elapsed time must be strictly greater than the minimum, so with a minimum of 0 and nothing
     * elapsed it returns false.
     */
    public boolean reachesMinimumPreviewTime() {
        long secs = NSDate.getTimeIntervalSinceDate(new Date(), mPreviewDate);
        return secs > mMinimumPreviewTime;
    }

    /**
     * Schedules play() for the rest of the preview window: with a minimum of 3 and 1 elapsed the
     * delay is 2, and an overdue window gives 0. The block compares the captured Date with the
     * current one, so a newer configurePreview or a cleared date makes it a no-op.
     */
    public void schedulePreviewTime() {
        long secs = NSDate.getTimeIntervalSinceDate(new Date(), mPreviewDate);

        final Date lastPreviewDate = mPreviewDate;

        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - secs, 0), new Runnable() {
            @Override
            public void run() {
                if (lastPreviewDate.equals(mPreviewDate)) {
                    play();
                    mPreviewDate = null;
                }
            }
        });
    }

    public boolean reachesMinimumControlTime() {
        long secs = NSDate.getTimeIntervalSinceDate(new Date(), mControlDate);
        return secs > mMinimumControlTime;
    }

    /**
     * Hides the active control, fullscreen or alternate as chosen by isFullscreenMode when the
     * block runs, after the rest of the minimum control time, unless startControlTime,
     * cancelControlTime or resetControls replaced mControlDate in between.
     */
    public void scheduleControlTime() {
        long secs = NSDate.getTimeIntervalSinceDate(new Date(), mControlDate);

        final Date lastControlDate = mControlDate;

        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - secs, 0), new Runnable() {
            @Override
            public void run() {
                if (lastControlDate.equals(mControlDate)) {
                    UIView controlView = isFullscreenMode() ? mFullscreenControl : mAlternateControl;

                    if (controlView != null) {
                        controlView.setAlpha(0.1f);

                        for (View view : UIView.getSubviews(controlView)) {
                            UIView.setHidden(view, true);
                        }
                    }

                    mControlDate = null;
                }
            }
        });
    }

    /**
     * Each call starts a new window, so earlier scheduled hides see a different Date and do
     * nothing. With mMinimumControlTime 0 no hide is scheduled and the controls stay until tapped
     * away.
     */
    public void startControlTime() {
        mControlDate = new Date();

        if (mMinimumControlTime > 0) {
            scheduleControlTime();
        }
    }

    /**
     * While locked, taps, play, pause, stop and seekTo open no auto-hide window.
     */
    public void lockControl() {
        cancelControlTime();
        mControlLocked = true;
    }

    /**
     * Opens a new auto-hide window before unlocking.
     */
    public void unlockControl() {
        startControlTime();
        mControlLocked = false;
    }

    /**
     * Acts only while the web view is inside this view; in fullscreen mode the fullscreen control
     * is used instead.
     */
    public void showAlternateControl() {
        if (mAlternateControl != null && UIView.isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(1.0f);

            for (View view : mAlternateControl.getSubviews()) {
                UIView.setHidden(view, false);
            }

            if (!mControlLocked) {
                startControlTime();
            }
        }
    }

    public void hideAlternateControl() {
        if (mAlternateControl != null && UIView.isDescendantOfView(mWebView, this)) {
            mAlternateControl.setAlpha(0.1f);

            for (View view : mAlternateControl.getSubviews()) {
                UIView.setHidden(view, true);
            }

            cancelControlTime();
        }
    }

    /**
     * Resets mConfigureDone and mPlaysWhenLoad, so a play() after this waits for the new page's
     * "ready" event; if the HTML asset is missing, nothing is loaded but the flags are still
     * reset.
     */
    public void loadWebView() {
        mWebView.setDelegate(this);
        String html = BKAssetManager.getStringWithContentsOfFile(getPathForHtmlFile());

        if (html != null) {
            mWebView.loadHtmlString(html, getBaseURL());
        }

        mConfigureDone = false;
        mPlaysWhenLoad = false;
    }

    /**
     * Scripts are evaluated in list order, and ones that cannot be read are skipped.
     */
    public void loadWebScripts() {
        ArrayList<String> paths = getPathsForScriptFiles();

        for (String path : paths) {
            String script = BKAssetManager.getStringWithContentsOfFile(path);

            if (script != null) {
                mWebView.evaluateJavascript(script);
            }
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getPathForHtmlFile() {
        return "BaseKit/webvideo.html";
    }

    public ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects(new String[] { "BaseKit/webvideo.js" });
    }

    /**
     * Only enabled options are added, each as a string value, so with every flag off the map is
     * empty; hidden controls and disabled fullscreen are expressed as "0".
     */
    public HashMap<String, Object> getVideoOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();

        if (mAutoplay) {
            options.put("autoplay", "1");
        }

        if (mRepeats) {
            options.put("loop", "1");
        }

        if (mPlaysInline) {
            options.put("playsinline", "1");
        }

        if (mControlHidden) {
            options.put("controls", "0");
        }

        if (mFullscreenDisabled) {
            options.put("fs", "0");
        }

        return options;
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public float getRate() {
        return mRate;
    }

    public float getVolume() {
        return mVolume;
    }

    public Point getScreenCenter() {
        return new Point(0, 0);
    }

    public CGAffineTransform getTransformForFullscreen() {
        return CGAffineTransform.identity();
    }

    /**
     * Orders the root view's bounds as landscape: bounds of 1080 by 1920 give 1920 by 1080.
     */
    public Size getScreenSizeForFullscreen() {
        Size boundsSize = UIView.getBounds(getRootView()).size();

        float maxSize = Math.max(boundsSize.width, boundsSize.height);
        float minSize = Math.min(boundsSize.width, boundsSize.height);

        return new Size(maxSize, minSize);
    }

    /**
     * Reports the position relative to the clip begin, clamped at 0: begin 10000 with mCurrentTime
     * 12500 gives 2500, and 8000 gives 0.
     */
    public long getCurrentTime() {
        if (mPlayingTime.getBeginTime() > 0) {
            return Math.max(mCurrentTime - mPlayingTime.getBeginTime(), 0);
        }

        return mCurrentTime;
    }

    /**
     * The result arrives later through the callback, converted to thousandths; it is dropped while
     * mSeekingTime is set.
     */
    public void updateCurrentTime() {
        mWebView.evaluateJavascript("getCurrentTime()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (!mSeekingTime) {
                    mCurrentTime = (long)(NSString.floatValue(result) * 1000);
                }
            }
        });
    }

    /**
     * With no end time, the page's duration minus the begin time is used; with an end time, end
     * minus begin, so 40000 and 10000 give 30000. A negative end time returns mDuration unchanged.
     */
    public long getDuration() {
        if (mPlayingTime.getEndTime() == 0) {
            return Math.max(mDuration - mPlayingTime.getBeginTime(), 0);
        }
        else if (mPlayingTime.getEndTime() > 0) {
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0);
        }

        return mDuration;
    }

    public void updateDuration() {
        mWebView.evaluateJavascript("getDuration()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String result) {
                // A duration of 0 means the page has not reported it yet, so all video info is
                // requested again after 100 while mNeedsUpdatingInfo holds; a non-zero value ends
                // the retries.
                mDuration = (long)(NSString.floatValue(result) * 1000);

                if (mDuration == 0) {
                    if (mNeedsUpdatingInfo) {
                        BaseKit.performBlockAfterDelay(100, new Runnable() {
                            @Override
                            public void run() {
                                updateVideoInfo();
                            }
                        });
                    }
                }
                else {
                    mNeedsUpdatingInfo = false;
                }
            }
        });
    }

    public void updateTitle() {
        mWebView.evaluateJavascript("getTitle()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // A result of the text "null" keeps the old title; otherwise the greedy pattern
                // keeps everything between the first and last double quote.
                if (!result.equals("null")) {
                    mTitle = NSString.searchStringWithPattern(result, "\"(.*)\"", 1);
                }
            }
        });
    }

    public void updateAuthor() {
        mWebView.evaluateJavascript("getAuthor()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (!result.equals("null")) {
                    mAuthor = NSString.searchStringWithPattern(result, "\"(.*)\"", 1);
                }
            }
        });
    }

    /**
     * All three requests are asynchronous, so the fields fill in after this returns.
     */
    public void updateVideoInfo() {
        updateDuration();
        updateTitle();
        updateAuthor();
    }

    /**
     * Empty values mark the info as outdated until the next "playing" event fetches it again.
     */
    public void resetVideoInfo() {
        mDuration = 0;
        mTitle = "";
        mAuthor = "";

        mNeedsUpdatingInfo = true;
    }

    public void startTimeTimer() {
        // The handler is bound to the main looper, so polls run on the main thread; the null check
        // drops ticks that arrive after stopTimeTimer cleared the field.
        mTimeTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (mTimeTimer != null) {
                    handleTimeTimer();
                }
            }
        });
    }

    /**
     * Must only be called while a timer exists, which is why callers check the field first; the
     * same holds for stopEndTimer.
     */
    public void stopTimeTimer() {
        mTimeTimer.cancel();
        mTimeTimer = null;
    }

    public void handleTimeTimer() {
        updateCurrentTime();
    }

    public void startEndTimer() {
        // Armed by play() or the "ready" handler only when the clip has an end time above zero.
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    public void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    public void handleEndTimer() {
        // Fires once the polled position passes the end: with end 40000, a position of 40100
        // triggers. Repeating clips jump back to begin and ignore polls for 500; others set
        // mReachedEndTime and stop, which also cancels this timer.
        if (mPlayingTime.getEndTime() < mCurrentTime) {
            if (mRepeats) {
                String script = String.format(Locale.US, "seekTo(%f)", (float)mPlayingTime.getBeginTime() / 1000);
                mWebView.evaluateJavascript(script);

                mCurrentTime = mPlayingTime.getBeginTime();

                avoidUpdatingTimeForInterval(500);
            }
            else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

    public boolean mirrors() {
        return mMirrors;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public boolean playsInline() {
        return mPlaysInline;
    }

    public boolean repeats() {
        return mRepeats;
    }
    
    public boolean isControlHidden() {
        return mControlHidden;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public boolean isPlaying() {
        // A queued or requested play counts as playing even before the page reports it.
        if (mPlaysWhenLoad || mRequestToPlay) {
            return true;
        }
        else {
            return mState == BKWebVideoViewState.Playing;
        }
    }
    
    public boolean isPaused() {
        return mState == BKWebVideoViewState.Paused;
    }

    public boolean isStopped() {
        return mState == BKWebVideoViewState.Stopped;
    }

    public boolean isConfigureDone() {
        return mConfigureDone;
    }

    public boolean isFullscreenMode() {
        // Fullscreen is inferred only from where the web view sits, not from any page event.
        return !UIView.isDescendantOfView(mWebView, this);
    }

    public boolean isFullscreenDisabled() {
        return mFullscreenDisabled;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setPlaysInline(boolean playsInline) {
        mPlaysInline = playsInline;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setRepeats(boolean repeats) {
        // Before readiness the value reaches the page only as the "loop" option passed by
        // configureVideo.
        if (mConfigureDone) {
            String script = String.format("setRepeats(%s)", repeats ? "true" : "false");
            mWebView.evaluateJavascript(script);
        }

        mRepeats = repeats;
    }

    public void configureWebView(BKWebViewConfiguration config) {
        // Must run before any method that uses mWebView; the web view fills this view, resizes
        // with it, cannot scroll or bounce, and reports its events to this object.
        mWebView = new BKWebView(getContext(), getBounds(), config);
        mWebView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollEnabled(false);
        mWebView.setBounces(false);
        mWebView.setDelegate(this);
        addView(mWebView);
    }

    public BKView getPreviewView() {
        // The delegate's view is preferred; otherwise a default image view is built.
        if (mDelegate != null) {
            BKView previewView = mDelegate.getPreviewViewForWebVideoView(this);

            if (previewView != null) {
                return previewView;
            }
        }

        return getDefaultPreviewView();
    }

    public BKView getAlternateControl() {
        if (mDelegate != null) {
            return mDelegate.getAlternateControlForWebVideoView(this);
        }

        return null;
    }

    public BKView getFullscreenControl() {
        if (mDelegate != null) {
            return mDelegate.getFullscreenControlForWebVideoView(this);
        }

        return null;
    }

    public Uri getURL() {
        return mURL;
    }

    public Uri getBaseURL() {
        return NSURL.getURLWithString("http://localhost");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public BKView getDefaultPreviewView() {
        // The default preview is always returned, but it is hidden when no preview image is set.
        BKImageView previewView = new BKImageView(getContext(), getBounds());
        previewView.setImage(mPreviewImage);
        previewView.setBackgroundColor(Color.TRANSPARENT);
        previewView.setScaleMode(UIView.UIViewContentMode.FILL);
        previewView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        previewView.setHidden(mPreviewImage == null);
        return previewView;
    }

    @Override
    public void release() {
        super.release();
    }
}
