/*
 * Shows a video from a URL inside an embedded BKWebVideoView and forwards every playback,
 * appearance and control call of the video-object contract to that inner view. loadVideoView must
 * create the inner view before setObject runs, because setObject configures it while reading the
 * url, begin/end times and loading flags from the object's properties. The video is then loaded in
 * didLoadObject when lazy-loading is off, or in didActivate when it is on, and didDeactivate
 * unloads it again. As the inner view's delegate, this class turns its lifecycle events into the
 * object's action and script hooks and into maximize/restore notifications to its own delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebVideoView;
import net.jalsavo.basekit.BKWebViewConfiguration;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusWebVideoView extends PapyrusVideoObjectView implements BKWebVideoView.Delegate {
    /**
     * Address to play, set from the "url" property by setObject or directly through setURL;
     * loading is skipped while it is null.
     */
    private Uri mURL;
    /**
     * Begin and end times handed to loadWithURL together with mURL.
     */
    private BKMediaTime mTime;
    /**
     * True only when the "lazy-loading" property is explicitly false; it decides whether loading
     * happens in didLoadObject or in didActivate.
     */
    private boolean mLoadsImmediately;

    private BKWebVideoView mVideoView;
    /**
     * Set by loadVideoForURL and cleared by unloadVideo, so unload is only sent to the inner view
     * for a video that was actually requested, and getValue only reports the inner view's URL in
     * that state.
     */
    private boolean mVideoLoaded;
    /**
     * Retained reference to the preview image, kept so that setPreviewImage and release can
     * balance it with releaseImage.
     */
    private UIImage mPreviewImage;

    public PapyrusWebVideoView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Static methods are not overridden, so this re-exposes the superclass sizing under this
     * class's name, and the web video takes the same size as any video object.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame)
    {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, frame);
    }

    //-------------------------------------------------------------------------
    // MARK: - Event Handler
    //-------------------------------------------------------------------------

    @Override
    public void didActivate()
    {
        // lazy-loading이 설정된 경우, 활성화 시점에 비디오를 로딩한다.
        if (!mLoadsImmediately) {
            // With lazy-loading on, activation is the first point at which the video is requested,
            // and only when a URL was given.
            if (mURL != null)
                loadVideoForURL(mURL, mTime);
        }
        super.didActivate();
    }

    @Override
    public void didDeactivate()
    {
        super.didDeactivate();
        // Unloading on every deactivation tears down playback once the object stops being active;
        // with lazy-loading on, the next didActivate loads it again.
        unloadVideo();
    }

    //-------------------------------------------------------------------------
    // MARK: - Loading Data
    //-------------------------------------------------------------------------

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.didLoadObject(object, helper);
        // 비디오 데이터를 미리 로딩
        if (mLoadsImmediately) {
            // With lazy-loading off, the video is requested as soon as the object data is loaded,
            // ahead of activation.
            if (mURL != null)
                loadVideoForURL(mURL, mTime);
        }
    }

    public BKWebViewConfiguration getConfigurationWithHelper(PapyrusObjectHelper helper)
    {
        BKWebViewConfiguration configuration = new BKWebViewConfiguration();
        // Without the properties, playback may start without a user gesture (default false) and
        // the web content is zoomable (default true).
        configuration.setMediaPlaybackRequiresUserAction(boolValueForProperty("media-playback-requires-user-action", false));
        configuration.setZoomable(boolValueForProperty("zoomable", true));
        return configuration;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        // The url, begin time and end time are read fresh on every setObject, replacing anything
        // set earlier through setURL.
        mURL = URLForProperty("url");
        mTime = new BKMediaTime();
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));
        // Dereferences mVideoView, so loadVideoView has to have run before setObject.
        mVideoView.configureWebView(getConfigurationWithHelper(helper));
        mVideoView.setSimulatesFullscreen(simulatesFullscreen());
        // Because "lazy-loading" defaults to true, an object without that property loads only on
        // activation; lazy-loading="false" makes mLoadsImmediately true.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
    }

    //-------------------------------------------------------------------------
    // MARK: - Instance
    //-------------------------------------------------------------------------

    public String getMediaName() {
        return NSURL.getAbsoluteString(mURL);
    }

    //-------------------------------------------------------------------------
    // MARK: - Instance
    //-------------------------------------------------------------------------

    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        // Reads the "url" entry of the display unit's data rather than this view's state, so the
        // name can be computed for units that are not loaded here; it is null when the entry is
        // missing.
        Uri url = NSDictionary.getURLForKey(displayUnit.getDataDict(), "url");
        return url != null ? NSURL.getAbsoluteString(url) : null;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setURL(Uri url, BKMediaTime time) {
        mURL = url;
        mTime = time;
        // Unlike the property path, a URL set here is loaded at once, ignoring lazy-loading,
        // unless the view is destroyed; a null URL only clears the fields and leaves the current
        // video loaded.
        if (!isDestroyed()) {
            if (mURL != null)
                loadVideoForURL(mURL, mTime);
        }
    }

    public void setMediaName(String mediaName, BKMediaTime time)  {
        // The name is parsed into a Uri and goes through setURL, so the same immediate-load rule
        // applies.
        setURL(NSURL.getURLWithString(mediaName), time);
    }

    //-------------------------------------------------------------------------
    // MARK: - PapyrusVideoObjectView Implementation
    //-------------------------------------------------------------------------

    @Override
    public void loadVideoView()
    {
        // The inner view fills the current bounds, keeps a fixed frame (no autoresizing), starts
        // on a black background and reports its events back to this object.
        mVideoView = new BKWebVideoView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(UIViewAutoresizingNone);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);
        addView(mVideoView);
    }

    @Override
    public UIView getVideoView()
    {
        return mVideoView;
    }

    @Override
    public UIImage getPreviewImage()
    {
        return mPreviewImage;
    }

    /**
     * This getter and the appearance getters and setters that follow only read or write the inner
     * view; no copy is kept in this object.
     */
    @Override
    public int getContentBackgroundColor()
    {
        return mVideoView.getBackgroundColor();
    }

    @Override
    public int getContentBorderColor()
    {
        return mVideoView.getBorderColor();
    }

    @Override
    public float getContentBorderWidth()
    {
        return mVideoView.getBorderWidth();
    }

    @Override
    public float getContentBorderRadius()
    {
        return mVideoView.getCornerRadius();
    }

    @Override
    public void setContentBackgroundColor(int backgroundColor)
    {
        mVideoView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setContentBorderColor(int borderColor)
    {
        mVideoView.setBorderColor(borderColor);
    }

    @Override
    public void setContentBorderWidth(float borderWidth)
    {
        mVideoView.setBorderWidth(borderWidth);
    }

    @Override
    public void setContentBorderRadius(float borderRadius)
    {
        mVideoView.setCornerRadius(borderRadius);
    }

    @Override
    public long getCurrentTime()
    {
        return mVideoView.getCurrentTime();
    }

    @Override
    public long getDuration()
    {
        return mVideoView.getDuration();
    }

    @Override
    public long getMinimumPreviewTime()
    {
        return mVideoView.getMinimumPreviewTime();
    }

    @Override
    public long getMinimumControlTime()
    {
        return mVideoView.getMinimumControlTime();
    }

    @Override
    public float getRate()
    {
        return mVideoView.getRate();
    }

    @Override
    public float getVolume()
    {
        return mVideoView.getVolume();
    }

    @Override
    public boolean isPaused()
    {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isPlaying()
    {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isStopped()
    {
        return mVideoView.isStopped();
    }

    @Override
    public boolean isControlHidden()
    {
        return mVideoView.isControlHidden();
    }

    @Override
    public boolean playsInline()
    {
        return mVideoView.playsInline();
    }

    @Override
    public boolean mirrors()
    {
        return mVideoView.mirrors();
    }

    @Override
    public boolean repeats()
    {
        return mVideoView.repeats();
    }

    @Override
    public boolean isAutoplay()
    {
        return mVideoView.isAutoplay();
    }

    @Override
    public boolean isFullscreenDisabled()
    {
        return mVideoView.isFullscreenDisabled();
    }

    @Override
    public void setPreviewImage(UIImage image)
    {
        // The inner view receives the new image, then the old retained image is released and the
        // new one retained in its place.
        mVideoView.setPreviewImage(image);
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(image);
    }

    @Override
    public void setControlHidden(boolean controlHidden)
    {
        mVideoView.setControlHidden(controlHidden);
    }

    @Override
    public void setMinimumPreviewTime(long time)
    {
        mVideoView.setMinimumPreviewTime(time);
    }

    @Override
    public void setMinimumControlTime(long time)
    {
        mVideoView.setMinimumControlTime(time);
    }

    @Override
    public void setPlaysInline(boolean playsInline)
    {
        mVideoView.setPlaysInline(playsInline);
    }

    @Override
    public void setMirrors(boolean mirrors)
    {
        mVideoView.setMirrors(mirrors);
    }

    @Override
    public void setRepeats(boolean repeats)
    {
        mVideoView.setRepeats(repeats);
    }

    @Override
    public void setAutoplay(boolean autoplay)
    {
        mVideoView.setAutoplay(autoplay);
    }

    @Override
    public void setFullscreenDisabled(boolean fullscreenDisabled)
    {
        mVideoView.setFullscreenDisabled(fullscreenDisabled);
    }

    @Override
    public void setRate(float rate)
    {
        mVideoView.setRate(rate);
    }

    @Override
    public void setVolume(float volume)
    {
        mVideoView.setVolume(volume);
    }

    @Override
    public void play()
    {
        mVideoView.play();
    }

    @Override
    public void pause()
    {
        mVideoView.pause();
    }

    @Override
    public void stop()
    {
        mVideoView.stop();
    }

    @Override
    public void mute()
    {
        mVideoView.mute();
    }

    @Override
    public void unmute()
    {
        mVideoView.unmute();
    }

    @Override
    public void seekTo(long time)
    {
        mVideoView.seekTo(time);
    }

    @Override
    public void release()
    {
        super.release();

        // Unload is sent only if a video was requested; the delegate is detached before the inner
        // view is released, so it can no longer call back into this object.
        if (mVideoLoaded)
            mVideoView.unload();

        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }

    //-------------------------------------------------------------------------
    // MARK: - Instance
    //-------------------------------------------------------------------------

    @Override
    public String getValue()
    {
        // 비디오가 로딩된 경우, 로딩된 비디오의 URL을 값으로 반환한다.
        if (mVideoLoaded)
            return NSURL.getAbsoluteString(mVideoView.getURL());
        // Before a load or after unloadVideo, the value falls back to the superclass.
        return super.getValue();
    }

    public void loadVideoForURL(Uri url, BKMediaTime time) {
        // Public so a caller can force loading regardless of lazy-loading; when
        // "shows-alternate-control" is true (default false), the alternate control is shown right
        // after the load request.
        mVideoView.loadWithURL(url, time);
        if (boolValueForProperty("shows-alternate-control", false))
            mVideoView.showAlternateControl();
        mVideoLoaded = true;
    }

    public void unloadVideo()
    {
        // Besides unloading, this detaches the delegate, so later events from the inner view no
        // longer reach the action and script hooks here, and it resets mVideoLoaded so getValue
        // falls back.
        if (mVideoLoaded)
            mVideoView.unload();
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    //-------------------------------------------------------------------------
    // MARK: - BKWebVideoView.Delegate
    //-------------------------------------------------------------------------

    @Override
    public BKView getPreviewViewForWebVideoView(BKWebVideoView view)
    {
        // The preview, alternate and fullscreen controls are provided by the superclass and handed
        // to the inner view on request.
        return getPreviewView();
    }

    @Override
    public BKView getAlternateControlForWebVideoView(BKWebVideoView view)
    {
        return getAlternateControl();
    }

    @Override
    public BKView getFullscreenControlForWebVideoView(BKWebVideoView view)
    {
        return getFullscreenControl();
    }

    @Override
    public void webVideoViewDidInitializeVideo(BKWebVideoView view)
    {
    }

    @Override
    public void webVideoViewDidReadyToPlay(BKWebVideoView view)
    {
        // Each lifecycle callback fires the configured action first and then the script for the
        // same event.
        performActionWhenReady();
        performScriptWhenReady();
    }

    @Override
    public void webVideoViewDidStartPlaying(BKWebVideoView view)
    {
        performActionWhenPlaying();
        performScriptWhenPlaying();
    }

    @Override
    public void webVideoViewDidShowPreview(BKWebVideoView view)
    {
        performActionWhenPreview();
        performScriptWhenPreview();
    }

    @Override
    public void webVideoViewDidPausePlaying(BKWebVideoView view)
    {
        performActionWhenPaused();
        performScriptWhenPaused();
    }

    @Override
    public void webVideoViewDidFinishPlaying(BKWebVideoView view, boolean finished)
    {
        // A play-through to the end (finished true) fires the finished hooks; any other end of
        // playback fires the stopped hooks.
        if (finished) {
            performActionWhenFinished();
            performScriptWhenFinished();
        } else {
            performActionWhenStopped();
            performScriptWhenStopped();
        }
    }

    @Override
    public void webVideoViewNotAvailable(BKWebVideoView view, String message)
    {
    }

    @Override
    public void webVideoViewDidBeginFullscreen(BKWebVideoView view)
    {
        // Entering fullscreen is reported to the object's delegate as maximizing content, and
        // leaving it as restoring; both are skipped when no delegate is set.
        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    @Override
    public void webVideoViewDidEndFullscreen(BKWebVideoView view)
    {
        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }
}
