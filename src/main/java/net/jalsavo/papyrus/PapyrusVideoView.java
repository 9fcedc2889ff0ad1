/*
 * Wraps a BKVideoView created in loadVideoView and forwards most playback, appearance and timing
 * getters and setters to it. The view keeps its own source URL, HTTP headers, time range, autoplay
 * flag and retained preview image. setObject reads the source from "url" or "filename", along with
 * the headers, begin and end time, and "lazy-loading". The video is then loaded in didLoadObject
 * when lazy loading is off, or in didActivate when it is on, and didDeactivate unloads it. The
 * inner view's delegate callbacks become ready, playing, paused, finished, stopped and preview
 * actions and scripts, or fullscreen notices sent to this view's own delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKVideoView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusVideoView extends PapyrusVideoObjectView implements BKVideoView.Delegate {
    private BKVideoView mVideoView;
    /**
     * Retained copy of the preview image. It is released when the image is replaced and in
     * release.
     */
    private UIImage mPreviewImage;
    /**
     * Stored only here. It is not passed to the inner video view.
     */
    private boolean mAutoplay;
    /**
     * The pending source, its headers and its time range. These are used whenever loadVideoForURL
     * is called from the lifecycle hooks or from setURL.
     */
    private Uri mURL;
    private HashMap<String, Object> mHeaders;
    private BKMediaTime mTime;
    /**
     * True when "lazy-loading" is false, which means the video loads as soon as the object is
     * loaded rather than on activation.
     */
    private boolean mLoadsImmediately;
    /**
     * True after loadVideoForURL has run and before the next unloadVideo. It guards unload,
     * updateControls and getValue.
     */
    private boolean mVideoLoaded;

    public PapyrusVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void release() {
        super.release();

        // The inner view is unloaded only if something was loaded. Its delegate is detached before
        // it is released so that no more callbacks reach this view.
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoView.release();

        releaseImage(mPreviewImage);
        mPreviewImage = null;
    }

    @Override
    public boolean isAutoplay() {
        return mAutoplay;
    }

    @Override
    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public boolean isStopped() {
        return mVideoView.isStopped();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isFullscreenMode() {
        return mVideoView.isFullscreenMode();
    }

    @Override
    public boolean repeats() {
        return mVideoView.repeats();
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
    public float getRate() {
        return mVideoView.getRate();
    }

    @Override
    public float getVolume() {
        return mVideoView.getVolume();
    }

    @Override
    public UIImage getPreviewImage() {
        return mPreviewImage;
    }

    @Override
    public UIView.UIViewContentMode getScaleMode() {
        return mVideoView.getScaleMode();
    }

    @Override
    public int getContentBackgroundColor() {
        return mVideoView.getBackgroundColor();
    }

    @Override
    public int getContentBorderColor() {
        return mVideoView.getBorderColor();
    }

    @Override
    public float getContentBorderWidth() {
        return mVideoView.getBorderWidth();
    }

    @Override
    public float getContentBorderRadius() {
        return mVideoView.getCornerRadius();
    }

    @Override
    public long getPlayingGuardTime() {
        return mVideoView.getPlayingGuardTime();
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
    public boolean isControlHidden() {
        return mVideoView.isControlHidden();
    }

    @Override
    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    @Override
    public void setRate(float rate) {
        mVideoView.setRate(rate);
    }

    @Override
    public void setVolume(float volume) {
        mVideoView.setVolume(volume);
    }

    @Override
    public void setPreviewImage(UIImage previewImage) {
        // The inner view gets the new image first. The old retained image is then released and the
        // new one is retained in its place.
        mVideoView.setPreviewImage(previewImage);
        releaseImage(mPreviewImage);
        mPreviewImage = retainImage(previewImage);
    }

    @Override
    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mVideoView.setScaleMode(scaleMode);
    }

    @Override
    public void setRepeats(boolean repeats) {
        mVideoView.setRepeats(repeats);
    }

    @Override
    public void setPlayingGuardTime(long guardTime) {
        mVideoView.setPlayingGuardTime(guardTime);
    }

    @Override
    public void setMinimumControlTime(long minimumTime) {
        mVideoView.setMinimumControlTime(minimumTime);
    }

    @Override
    public void setMinimumPreviewTime(long minimumTime) {
        mVideoView.setMinimumPreviewTime(minimumTime);
    }


    @Override
    public void setControlHidden(boolean controlHidden) {
        mVideoView.setControlHidden(controlHidden);
    }

    @Override
    public void setContentBackgroundColor(int color) {
        mVideoView.setBackgroundColor(color);
    }

    @Override
    public void setContentBorderColor(int color) {
        mVideoView.setBorderColor(color);
    }

    @Override
    public void setContentBorderWidth(float width) {
        mVideoView.setBorderWidth(width);
    }

    @Override
    public void setContentBorderRadius(float radius) {
        mVideoView.setCornerRadius(radius);
    }

    @Override
    public void loadVideoView() {
        // Every forwarding method and setObject use mVideoView, so this method must have run
        // before any of them. The inner view fills this view's bounds and resizes with it.
        mVideoView = new BKVideoView(this.getContext(), this.getBounds());
        // flexible width and flexible height
        mVideoView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setDelegate(this);

        this.addView(mVideoView);
    }

    @Override
    public UIView getVideoView() {
        return mVideoView;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return PapyrusVideoObjectView.getSizeWithHelper(helper, frame);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // Eager path: with lazy loading off, the stored source loads as soon as the object has
        // loaded.
        if (mLoadsImmediately && mURL != null) {
            this.loadVideoForURL(mURL, mTime, mHeaders);
        }
    }

    @Override
    public void didActivate() {
        // Lazy path: the load waits until activation and happens before the base activation runs.
        if (!mLoadsImmediately && mURL != null) {
            this.loadVideoForURL(mURL, mTime, mHeaders);
        }
        super.didActivate();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // This unloads the video and also detaches the inner view's delegate.
        this.unloadVideo();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // "url" takes precedence. Only when it is missing is "filename" resolved to a resource URL
        // in the "Videos" group. If neither is set, mURL becomes null and nothing loads later.
        Uri videoURL = this.URLForProperty("url");
        if (videoURL == null) {
            String videoFile = this.valueForProperty("filename", null);
            if (videoFile != null) {
                videoURL = this.getResourceURLWithName(videoFile, "Videos");
            }
        }

        mURL = videoURL;
        mHeaders = this.httpHeadersForProperty("headers");

        mTime = new BKMediaTime();
        mTime.setBeginTime(timeIntervalForProperty("begin-time"));
        mTime.setEndTime(timeIntervalForProperty("end-time"));

        mVideoView.setSimulatesFullscreen(this.simulatesFullscreen());

        // The property defaults to true, so loading is lazy unless "lazy-loading" is false.
        // Example: with "lazy-loading" set to false, mLoadsImmediately is true and didLoadObject
        // starts the load.
        mLoadsImmediately = !this.boolValueForProperty("lazy-loading", true);
    }

    public void loadVideoForURL(Uri videoURL, BKMediaTime time, HashMap<String, Object> headers) {
        mVideoView.loadWithURL(videoURL, time, headers);
        // The alternate control is shown only on the first load after creation or after an unload,
        // and only when "shows-alternate-control" is true. Later reloads skip it.
        if (!mVideoLoaded && this.boolValueForProperty("shows-alternate-control", false)) {
            mVideoView.showAlternateControl();
        }
        mVideoLoaded = true;
    }

    /**
     * The source is resolved with the same url-then-filename order as setObject. The video loads
     * without HTTP headers, and the stored mURL, mHeaders and mTime are left unchanged.
     */
    public void loadVideoWithParams(PapyrusActionParams params) {
        Uri videoURL = params.URLForProperty("url");
        if (videoURL == null) {
            String videoFile = params.valueForProperty("filename");
            if (videoFile != null) {
                videoURL = this.getResourceURLWithName(videoFile, "Videos");
            }
        }

        if (videoURL != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));
            this.loadVideoForURL(videoURL, time, null);
        }
    }

    /**
     * The delegate is detached even when nothing was loaded. mVideoLoaded is then reset, so the
     * next loadVideoForURL can show the alternate control again.
     */
    public void unloadVideo() {
        if (mVideoLoaded) {
            mVideoView.unload();
        }
        mVideoView.setDelegate(null);
        mVideoLoaded = false;
    }

    @Override
    public void play() {
        mVideoView.play();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public void stop() {
        mVideoView.stop();
    }

    @Override
    public void seekTo(long time) {
        mVideoView.seekTo(time);
    }

    @Override
    public void mute() {
        mVideoView.mute();
    }

    @Override
    public void unmute() {
        mVideoView.unmute();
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
    public void lockVideoControl() {
        mVideoView.lockControl();
    }

    @Override
    public void unlockVideoControl() {
        mVideoView.unlockControl();
    }

    @Override
    public void updateControls() {
        // Controls are not updated until a video has been loaded.
        if (mVideoLoaded) {
            super.updateControls();
        }
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        for (String key : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, key);
            Uri url;
            BKMediaTime time;
            // "url" replaces the source and plays its full time range. "time" keeps the current
            // URL and changes only the range. Both reuse the current headers and go through
            // setURL, which loads right away. If both keys are present, two loads happen in the
            // map's iteration order.
            if (key.equals("url")) {
                url = PapyrusObject.URLForValue(value);
                time = BKMediaTime.getFullTime();
            } else if (key.equals("time")) {
                url = mURL;
                time = PapyrusObject.mediaTimeForValue(value);
            } else {
                continue;
            }
            this.setURL(url, time, mHeaders);
        }
    }

    public String getMediaName() {
        return NSURL.getAbsoluteString(mURL);
    }

    public void setMediaName(String mediaName, BKMediaTime time) {
        Uri url = NSURL.getURLWithString(mediaName);
        // The name is parsed as a URL and loaded with the headers that are already stored.
        this.setURL(url, time, mHeaders);
    }

    public Uri getURL() {
        return mURL;
    }

    /**
     * This loads immediately, whatever the lazy-loading setting is, unless the view is destroyed
     * or the URL is null. A null URL clears the stored source but leaves a loaded video in place.
     */
    public void setURL(Uri url, BKMediaTime time, HashMap<String, Object> headers) {
        mURL = url;
        mHeaders = headers;
        mTime = time;
        if (!this.isDestroyed() && mURL != null) {
            this.loadVideoForURL(mURL, mTime, mHeaders);
        }
    }

    @Override
    public String getValue() {
        String mediaName;
        // While a video is loaded, the value is the absolute URL that the inner view reports.
        // Otherwise the base value is used.
        if (mVideoLoaded) {
            mediaName = NSURL.getAbsoluteString(mVideoView.getURL());
        } else {
            mediaName = super.getValue();
        }
        return mediaName;
    }

    public String getMediaNameForDisplayUnit(DisplayUnit displayUnit) {
        String mediaPath;
        Uri mediaURL;
        // This uses the same precedence as setObject. An empty or missing "filename" counts as
        // absent, and the method returns null when neither key gives a URL.
        mediaURL = NSDictionary.getURLForKey(displayUnit.getDataDict(), "url");
        if (mediaURL == null) {
            String videoFile = NSDictionary.getStringForKey(displayUnit.getDataDict(), "filename", "");
            if (videoFile.length() > 0) {
                mediaURL = this.getResourceURLWithName(videoFile, "Videos");
            }
        }
        if (mediaURL != null) {
            mediaPath = NSURL.getAbsoluteString(mediaURL);
        } else {
            mediaPath = null;
        }
        return mediaPath;
    }

    @Override
    public void videoViewDidReadyToPlay(BKVideoView videoView) {
        this.performActionWhenReady();
        this.performScriptWhenReady();
    }

    @Override
    public void videoViewDidStartPlaying(BKVideoView videoView) {
        this.performActionWhenPlaying();
        this.performScriptWhenPlaying();
    }

    @Override
    public void videoViewDidPausePlaying(BKVideoView videoView) {
        this.performActionWhenPaused();
        this.performScriptWhenPaused();
    }

    @Override
    public void videoViewDidFinishPlaying(BKVideoView videoView, boolean isFinished) {
        // isFinished separates playback that reached its end, which fires the finished handlers,
        // from playback that stopped early, which fires the stopped handlers.
        if (isFinished) {
            this.performActionWhenFinished();
            this.performScriptWhenFinished();
        } else {
            this.performActionWhenStopped();
            this.performScriptWhenStopped();
        }
    }

    @Override
    public void videoViewDidBeginFullscreen(BKVideoView videoView) {
        // Entering and leaving fullscreen are reported to this view's delegate as maximize and
        // restore of its content. Nothing is reported when there is no delegate.
        if (this.getDelegate() != null) {
            this.getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    @Override
    public void videoViewDidEndFullscreen(BKVideoView videoView) {
        if (this.getDelegate() != null) {
            this.getDelegate().objectViewDidRestoreContent(this);
        }
    }

    @Override
    public void videoViewDidShowPreview(BKVideoView videoView) {
        this.performActionWhenPreview();
        this.performScriptWhenPreview();
    }

    @Override
    public BKView getPreviewViewForVideoView(BKVideoView videoView) {
        return this.getPreviewView();
    }

    @Override
    public BKView getFullscreenControlForVideoView(BKVideoView videoView) {
        return this.getFullscreenControl();

    }

    @Override
    public BKView getAlternateControlForVideoView(BKVideoView videoView) {
        return this.getAlternateControl();
    }
}
