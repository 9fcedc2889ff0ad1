/*
 * Shows a YouTube video inside a page object by wrapping a BKYouTubeView child, which is created
 * in loadVideoView. Most playback and setting methods simply forward to that child, so
 * loadVideoView must have run before setObject or any accessor. setObject reads the object's
 * properties into the video ID, time window, player options and web-view configuration. The actual
 * load then happens either in didLoadObject, when lazy-loading is false, or in didActivate when it
 * is true; didDeactivate unloads again. The class is also the player's delegate and turns its
 * events into the object's actions and scripts.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebVideoView;
import net.jalsavo.basekit.BKWebViewConfiguration;
import net.jalsavo.basekit.BKYouTubeView;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusYouTubeView extends PapyrusVendorVideoView implements BKWebVideoView.Delegate {
    /**
     * The child player; nearly every method dereferences it.
     */
    private BKYouTubeView mVideoView;
    private boolean mAutoplay;
    /**
     * Begin and end window passed to every load of mVideoID.
     */
    private BKMediaTime mTime;
    /**
     * Requested video ID, from the video-id property or setVideoID; while it is null, no load is
     * started.
     */
    private String mVideoID;
    /**
     * Retained copy of the preview image; it is released when replaced and in release.
     */
    private UIImage mPreviewImage;
    /**
     * True from loadVideoForID until unloadVideo. It decides whether unload is called and whether
     * getValue and valueForProperty report live player data.
     */
    private boolean mVideoLoaded;
    /**
     * Inverse of the lazy-loading property, which defaults to true, so loading is deferred to
     * activation unless the object opts out.
     */
    private boolean mLoadsImmediately;

    public PapyrusYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    //--------------------------------------------------------------------------------
    // Class (static) methods
    //--------------------------------------------------------------------------------

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Sizing is shared with the generic video object view, so a YouTube object gets the same
        // size as any other video object with the same helper and frame.
        return PapyrusVideoObjectView.getSizeWithHelper(helper, frame);
    }

    //--------------------------------------------------------------------------------
    // Override for PapyrusVideoObjectView
    //--------------------------------------------------------------------------------

    public boolean blocksAds() {
        return mVideoView.blocksAds();
    }

    @Override
    public void configureControls() {
        super.configureControls();
        // The superclass configures its controls first, then the player configures its own.
        mVideoView.configureControls();
    }

    @Override
    public void didActivate() {
        // In immediate mode the video was already loaded by didLoadObject, so only lazy mode loads
        // here, and it does so before the superclass handles activation.
        if (!mLoadsImmediately) {
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
        super.didActivate();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // The unload runs after the superclass; it also clears mVideoLoaded, so a later lazy
        // activation loads the video again.
        unloadVideo();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // Immediate mode loads right after the superclass has finished loading the object, using
        // the ID and time window set in setObject.
        if (mLoadsImmediately) {
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
    }

    @Override
    public void enterFullscreen() {
        mVideoView.enterFullscreen();
    }

    @Override
    public void exitFullscreen() {
        mVideoView.exitFullscreen();
    }

    @Override
    public BKView getAlternateControlForWebVideoView(BKWebVideoView videoView) {
        // The player asks its delegate for its control views, and gets back the ones this object
        // view already owns.
        return getAlternateControl();
    }

    @Override
    public String getAuthorForVideo() {
        return mVideoView.getAuthor();
    }

    public ArrayList<String> getCompositedBlockingURLPatterns() {
        // Pattern values from the object property form the base list; a missing property becomes
        // an empty list so ad patterns can still be added.
        ArrayList<String> blockingURLPatterns = valuesForProperty("blocking-url-patterns");
        if (blockingURLPatterns == null) {
            blockingURLPatterns = new ArrayList<>();
        }
        if (mVideoView.blocksAds()) {
            // For example, two patterns from the property with ad blocking on give those two
            // patterns followed by the player's ad patterns.
            blockingURLPatterns.addAll(mVideoView.getBlockingURLPatternsForAds());
        }
        return blockingURLPatterns;
    }

    public BKWebViewConfiguration getConfigurationWithHelper(PapyrusObjectHelper helper) {
        // Called from setObject after setBlocksAds, so the ad patterns included reflect the
        // blocks-ads property. The defaults are: images not blocked, no user action needed for
        // playback, zooming allowed and console messages off.
        BKWebViewConfiguration configuration = new BKWebViewConfiguration();
        configuration.setBlockingURLPatterns(getCompositedBlockingURLPatterns());
        configuration.setBlocksImage(boolValueForProperty("blocks-image", false));
        configuration.setMediaPlaybackRequiresUserAction(boolValueForProperty("media-playback-requires-user-action", false));
        configuration.setZoomable(boolValueForProperty("zoomable", true));
        configuration.setConsoleMessageEnabled(boolValueForProperty("console-message-enabled", false));
        return configuration;
    }

    @Override
    public long getCurrentTime() {
        return mVideoView.getCurrentTime();
    }

    @Override
    public long getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public BKView getFullscreenControlForWebVideoView(BKWebVideoView videoView) {
        return getFullscreenControl();
    }

    @Override
    public long getMinimumControlTime() {
        return mVideoView.getMinimumControlTime();
    }

    @Override
    public long getMinimumPreviewTime() {
        return mVideoView.getMinimumPreviewTime();
    }

    @Override
    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView videoView) {
        return getPreviewView();
    }

    public String getQuality() {
        return mVideoView.getQuality();
    }

    @Override
    public float getRate() {
        return mVideoView.getRate();
    }

    @Override
    public String getTitleForVideo() {
        return mVideoView.getTitle();
    }

    @Override
    public String getValue() {
        // Once loaded, the player's own video ID is reported rather than the object's stored
        // value.
        if (mVideoLoaded) {
            return mVideoView.getVideoID();
        } else {
            return super.getValue();
        }
    }

    @Override
    public String getVideoID() {
        // Returns the requested ID, not the one the player reports.
        return mVideoID;
    }

    @Override
    public UIView getVideoView() {
        return mVideoView;
    }

    @Override
    public float getVolume() {
        return mVideoView.getVolume();
    }

    @Override
    public boolean isAutoplay() {
        return mAutoplay;
    }

    @Override
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    @Override
    public boolean isFullscreenDisabled() {
        return mVideoView.isFullscreenDisabled();
    }

    @Override
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }

    public boolean isInfoHidden() {
        return mVideoView.isInfoHidden();
    }

    @Override
    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isStopped() {
        return mVideoView.isStopped();
    }

    public boolean isSubtitleHidden() {
        return mVideoView.isSubtitleHidden();
    }

    public void loadVideoForID(String videoID, BKMediaTime time) {
        mVideoView.loadWithVideoID(videoID, time);
        // The shows-alternate-control property is applied only on the first load; later reloads,
        // for example through setVideoID, leave the control as it is.
        if (!mVideoLoaded) {
            if (boolValueForProperty("shows-alternate-control", false)) {
                mVideoView.showAlternateControl();
            }
        }
        mVideoLoaded = true;
    }

    @Override
    public void loadVideoView() {
        // The player fills the current bounds and does not autoresize, has a black background, and
        // gets its delegate before it is added as a child.
        mVideoView = new BKYouTubeView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(UIViewAutoresizingNone);
        mVideoView.setBackgroundColor(0xFF000000);
        mVideoView.setDelegate(this);
        addView(mVideoView);
    }

    @Override
    public void lockVideoControl() {
        mVideoView.lockControl();
    }

    @Override
    public boolean mirrors() {
        return mVideoView.mirrors();
    }

    @Override
    public void mute() {
        mVideoView.mute();
    }

    @Override
    public void pause() {
        mVideoView.pause();

        // Background playback scheduled by play is cancelled here, and also in stop.
        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    @Override
    public void play() {
        mVideoView.play();
        if (shouldPlayInBackground()) {
            schedulePlayingForBackground();
        }
    }

    @Override
    public boolean playsInline() {
        return mVideoView.playsInline();
    }

    @Override
    public void release() {
        super.release();

        // The video is unloaded only if it was loaded. The delegate is detached before the player
        // is released, so no callbacks reach this view afterwards.
        if (mVideoLoaded) {
            mVideoView.unload();
        }

        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }

    @Override
    public boolean repeats() {
        return mVideoView.repeats();
    }

    @Override
    public void resetControls() {
        super.resetControls();
        mVideoView.resetControls();
    }

    @Override
    public void seekTo(long milliseconds) {
        mVideoView.seekTo(milliseconds);
    }

    @Override
    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public void setBlocksAds(boolean blocksAds) {
        mVideoView.setBlocksAds(blocksAds);
    }

    @Override
    public void setControlHidden(boolean hidden) {
        mVideoView.setControlHidden(hidden);
    }

    @Override
    public void setFullscreenDisabled(boolean disabled) {
        mVideoView.setFullscreenDisabled(disabled);
    }

    public void setInfoHidden(boolean hidden) {
        mVideoView.setInfoHidden(hidden);
    }

    @Override
    public void setMinimumControlTime(long minimumControlTime) {
        mVideoView.setMinimumControlTime(minimumControlTime);
    }

    @Override
    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mVideoView.setMinimumPreviewTime(minimumPreviewTime);
    }

    @Override
    public void setMirrors(boolean mirrors) {
        mVideoView.setMirrors(mirrors);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The order matters here: setBlocksAds must run before configureWebView, because the
        // blocking patterns read the player's ad-blocking flag.
        super.setObject(object, helper);

        mVideoID = valueForProperty("video-id", null);

        // A new time object is made for each object; the begin and end times come from the
        // begin-time and end-time properties.
        mTime = new BKMediaTime();
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));

        // The player's current quality is the default, so a missing quality property leaves it
        // unchanged.
        setQuality(valueForProperty("quality", mVideoView.getQuality()));
        setInfoHidden(boolValueForProperty("info-hidden", false));
        setSubtitleHidden(boolValueForProperty("subtitle-hidden", false));
        setShowsRelated(boolValueForProperty("shows-related", false));
        setBlocksAds(boolValueForProperty("blocks-ads", false));

        mVideoView.configureWebView(getConfigurationWithHelper(helper));

        // This is set last; didLoadObject reads it after setObject.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    @Override
    public void setPlaysInline(boolean playsInline) {
        mVideoView.setPlaysInline(playsInline);
    }

    @Override
    public void setPreviewImage(UIImage previewImage) {
        // The player gets the new image before the old retained one is released and the new one is
        // retained.
        mVideoView.setPreviewImage(previewImage);

        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
    }

    public void setQuality(String quality) {
        mVideoView.setQuality(quality);
    }

    @Override
    public void setRate(float rate) {
        mVideoView.setRate(rate);
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    public void setShowsRelated(boolean showsRelated) {
        mVideoView.setShowsRelated(showsRelated);
    }

    public void setSubtitleHidden(boolean hidden) {
        mVideoView.setSubtitleHidden(hidden);
    }

    @Override
    public void setVideoID(String videoID, BKMediaTime time) {
        // The ID and time are stored whatever happens. The load starts at once in either loading
        // mode, but only while the view is not destroyed and the ID is not null.
        mVideoID = videoID;
        mTime = time;
        if (!isDestroyed()) {
            if (mVideoID != null) {
                loadVideoForID(mVideoID, mTime);
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        mVideoView.setVolume(volume);
    }

    public boolean showsRelated() {
        return mVideoView.showsRelated();
    }

    @Override
    public void stop() {
        mVideoView.stop();

        if (shouldPlayInBackground()) {
            cancelPlayingForBackground();
        }
    }

    public void unloadVideo() {
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        // The delegate is detached and the flag cleared even if nothing was loaded.
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    public void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    @Override
    public void unmute() {
        mVideoView.unmute();
    }

    @Override
    public String valueForProperty(String name) {
        // Live values are used only while a video is loaded; other names, or an unloaded player,
        // fall through to the superclass.
        if (mVideoLoaded) {
            if (name.equals("video-id")) {
                return mVideoView.getVideoID();
            } else if (name.equals("title")) {
                return mVideoView.getTitle();
            } else if (name.equals("author")) {
                return mVideoView.getAuthor();
            } else if (name.equals("current-time")) {
                // Milliseconds are converted to fractional seconds. For example, 1999 ms gives
                // 1.999.
                return NSString.getStringWithDouble(mVideoView.getCurrentTime() / 1000.0);
            } else if (name.equals("duration")) {
                // The same millisecond-to-second conversion as current-time; for example 125000 ms
                // gives 125.0.
                return NSString.getStringWithDouble(mVideoView.getDuration() / 1000.0);
            }
        }
        return super.valueForProperty(name);
    }

    //--------------------------------------------------------------------------------
    // Override for BKWebVideoView.Delegate
    //--------------------------------------------------------------------------------

    @Override
    public void webVideoViewDidBeginFullscreen(BKWebVideoView webVideoView) {
        // The start of fullscreen is reported as maximized content and its end as restored
        // content; both are skipped when there is no delegate.
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void webVideoViewDidEndFullscreen(BKWebVideoView webVideoView) {
        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void webVideoViewDidFinishPlaying(BKWebVideoView webVideoView, boolean hasFinished) {
        // A finished video runs the finished action and script, while one that did not finish runs
        // the stopped ones; in every callback the action runs before the script.
        if (hasFinished) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    /**
     * Initialization triggers no action or script; readiness is reported through
     * webVideoViewDidReadyToPlay instead.
     */
    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView webVideoView) {
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView webVideoView) {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView webVideoView) {
        performActionWhenReady();
        performScriptWhenReady();
        // Info labels are refreshed after the ready action and script, and again when playback
        // starts.
        updateInfoLabels();
    }

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView webVideoView) {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView webVideoView) {
        performActionWhenPlaying();
        performScriptWhenPlaying();
        updateInfoLabels();
    }

    @Override
    public void webVideoViewNotAvailable(BKWebVideoView webVideoView, String reason) {
        // The player's reason string is passed unchanged to both the action and the script.
        performActionWhenNotAvailableForReason(reason);
        performScriptWhenNotAvailableForReason(reason);
    }

}
