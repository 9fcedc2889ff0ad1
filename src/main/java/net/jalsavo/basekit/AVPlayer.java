package net.jalsavo.basekit;

import a5.e;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import b6.o;

import e5.f_2;

import java.util.HashMap;
import java.util.List;

import l6.c_2;

import net.jalsavo.basekit.graphics.Size;

import x6.h0_2;
import x6.j_2;
import x6.m_2;
import x6.r_2;

import y4.b2_2;
import y4.d2_2;
import y4.e1_2;
import y4.e2_2;
import y4.f1_2;
import y4.l0_2;
import y4.n_2;
import y4.t2_2;
import y4.x2_2;
import y4.y0_2;

import y6.a_2;

public class AVPlayer implements e2_2.c_2
{
    public interface Delegate
    {
        public void playerDidPrepareVideo(AVPlayer player);
        public void playerDidFinishPlayingVideo(AVPlayer player, boolean finished);
    }

    private Context mContext;
    private y4.p_2 mMediaPlayer;
    private Uri mURL;
    private HashMap<String, Object> mHeaders;
    private Uri mPlayingURL;
    private boolean mHasSurface;
    private boolean mPrepared;
    private boolean mMuted;
    private float mVolume;
    private AVPlayerViewController mController;
    private Delegate mDelegate;

    public AVPlayer()
    {
        // BaseKit.getApplication must return an Application, or the cast below throws.
        mContext = BaseKit.getApplication();

        // Builds the player directly from its builder and registers as its listener
        y4.p_2.b_2 builder = new y4.p_2.b_2((Application) mContext);
        a_2.e(!builder.r);
        builder.r = true;
        mMediaPlayer = new l0_2(builder);
        ((l0_2) mMediaPlayer).l.a(this);

        l0_2 mediaPlayer = (l0_2) mMediaPlayer;
        mediaPlayer.U();
        // The volume captured here is what setMuted restores when unmuting, even if the volume
        // changes later.
        mVolume = mediaPlayer.T;
    }

    private j_2.a_2 createDataSourceFactory(Context context)
    {
        r_2.a_2 factory = new r_2.a_2();
        factory.e = true;
        return new x6.q_2.a_2(context, factory);
    }

    /**
     * With null headers the plain data source factory is used. Otherwise the map is read again
     * each time a request is resolved, not copied up front.
     */
    private b6.y.a_2 createMediaSourceFactory(Context context, Uri uri, HashMap<String, Object> headers)
    {
        j_2.a_2 dataSourceFactory = createDataSourceFactory(context);

        if (headers != null) {
            // Adds the given headers to every request
            h0_2.a_2 resolvingFactory = new h0_2.a_2(dataSourceFactory, new h0_2.b_2() {
                @Override
                public m_2 resolveDataSpec(m_2 dataSpec) {
                    return dataSpec.b(NSDictionary.toVariables(headers));
                }

                @Override
                public Uri resolveReportedUri(Uri uri) {
                    return uri;
                }
            });
            dataSourceFactory = resolvingFactory;
        }

        return new o(dataSourceFactory,
                new f_2());
    }

    /**
     * Requires mController to be non-null; it is only called once the controller exists and the
     * video is prepared or ready.
     */
    public void configureController()
    {
        l0_2 mediaPlayer = (l0_2) mMediaPlayer;
        mediaPlayer.U();
        y0_2 videoFormat = mediaPlayer.L;
        float width = videoFormat.D;
        float height = videoFormat.E;

        mController.didPrepareVideo();
        mController.didUpdateVideoSize(new Size(width, height));
    }

    /**
     * Records mPlayingURL so that setSurface does not prepare the same URL a second time.
     */
    public void prepareVideoForURL(Uri uri, HashMap<String, Object> headers)
    {
        b6.y.a_2 factory = createMediaSourceFactory(mContext, uri, headers);
        e1_2 emptyItem = e1_2.t;
        e1_2.a_2 itemBuilder = new e1_2.a_2();
        itemBuilder.b = uri;
        b6.y mediaSource = factory.c(itemBuilder.a());
        ((l0_2) mMediaPlayer).J(mediaSource);
        ((l0_2) mMediaPlayer).E();
        mPlayingURL = uri;
    }

    public void setSurface(Surface surface)
    {
        l0_2 mediaPlayer = (l0_2) mMediaPlayer;
        mediaPlayer.U();

        mediaPlayer.H();
        mediaPlayer.M(surface);

        int width = (surface == null) ? 0 : -1;
        int height = width;
        mediaPlayer.D(width, height);

        // Prepares again only when a URL has been loaded and it differs from the one last
        // prepared.
        if (surface != null) {
            if (mURL != null) {
                if (!mURL.equals(mPlayingURL)) {
                    prepareVideoForURL(mURL, mHeaders);
                }
            }
            mHasSurface = true;
        } else {
            mHasSurface = false;
        }
    }

    /**
     * If the video is already prepared, configures now, because the ready-state callback
     * configures only on the first ready after a load.
     */
    public void attachController(AVPlayerViewController controller)
    {
        mController = controller;
        if (mPrepared) {
            configureController();
        }
    }

    public void detachController()
    {
        mController = null;
    }

    /**
     * Returns 0 until the player has reached the ready state after the latest load.
     */
    public long getCurrentTime()
    {
        if (mPrepared) {
            return ((l0_2) mMediaPlayer).getCurrentPosition();
        }
        return 0;
    }

    public Delegate getDelegate() { return mDelegate; }

    public long getDuration()
    {
        if (mPrepared) {
            return ((l0_2) mMediaPlayer).y();
        }
        return 0;
    }

    public y4.p_2 getMediaPlayer() { return mMediaPlayer; }

    public boolean isMuted() { return mMuted; }

    public boolean isPlaying()
    {
        return ((l0_2) mMediaPlayer).c();
    }

    public boolean isPrepared() { return mPrepared; }

    /**
     * mPrepared stays false from here until the ready-state callback, so the time and duration
     * read as 0 meanwhile.
     */
    public void loadVideoWithURL(Uri uri, HashMap<String, Object> headers)
    {
        mURL = uri;
        mHeaders = headers;
        prepareVideoForURL(uri, headers);
        mPrepared = false;
    }

    public void onAudioAttributesChanged(e audioAttributes) {

    }

    public void onAudioSessionIdChanged(int i) {

    }

    @Override
    public void onAvailableCommandsChanged(e2_2.a_2 commands) {

    }

    @Override
    @Deprecated
    public void onCues(List list) {

    }

    @Override
    public void onCues(c_2 cueGroup) {

    }

    @Override
    public void onDeviceInfoChanged(n_2 deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int i, boolean b) {

    }

    @Override
    public void onEvents(e2_2 player, e2_2.b_2 events) {

    }

    @Override
    public void onIsLoadingChanged(boolean arg0) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {

    }

    public void onMaxSeekToPreviousPositionChanged(long l) {

    }

    @Override
    public void onMediaItemTransition(e1_2 mediaItem, int i) {

    }

    @Override
    public void onMediaMetadataChanged(f1_2 mediaMetadata) {

    }

    @Override
    public void onMetadata(r5.a_2 metadata) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean b, int i) {

    }

    @Override
    public void onPlaybackParametersChanged(d2_2 playbackParameters) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState)
    {
        if (playbackState == 3) {
            // Ready to play
            if (!mPrepared) {
                if (mController != null) {
                    configureController();
                }

                mPrepared = true;
                if (mDelegate != null) {
                    mDelegate.playerDidPrepareVideo(this);
                }
            }

            if (mController != null) {
                updateController();
            }
        } else if (playbackState == 2) {
            if (mController != null) {
                updateController();
            }
        } else if (playbackState == 4) {
            // Reached the end of the video
            ((l0_2) mMediaPlayer).K(false);
            if (mController != null) {
                updateController();
            }

            setIdleTimerDisabled(false);
            if (mDelegate != null) {
                mDelegate.playerDidFinishPlayingVideo(this, true);
            }
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int i) {

    }

    @Override
    public void onPlayerError(b2_2 error) {
        // Errors also let the screen sleep, and are reported as an unfinished playback.
        setIdleTimerDisabled(false);
        if (mDelegate != null) {
            mDelegate.playerDidFinishPlayingVideo(this, false);
        }
    }

    @Override
    public void onPlayerErrorChanged(b2_2 error) {

    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean arg0, int arg1) {

    }

    public void onPlaylistMetadataChanged(f1_2 mediaMetadata) {

    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onPositionDiscontinuity(e2_2.d_2 oldPosition, e2_2.d_2 newPosition, int i) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    public void onRepeatModeChanged(int i) {

    }

    public void onSeekBackIncrementChanged(long l) {

    }

    public void onSeekForwardIncrementChanged(long l) {

    }

    @Override
    @Deprecated
    public void onSeekProcessed() {

    }

    public void onShuffleModeEnabledChanged(boolean b) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean b) {

    }

    @Override
    public void onSurfaceSizeChanged(int i, int i1) {

    }

    @Override
    public void onTimelineChanged(t2_2 timeline, int i) {

    }

    public void onTrackSelectionParametersChanged(v6.r_2 trackSelectionParameters) {

    }

    @Override
    public void onTracksChanged(x2_2 tracks) {

    }

    @Override
    public void onVideoSizeChanged(z6.t videoSize) {

    }

    @Override
    public void onVolumeChanged(float v) {

    }

    public void pause()
    {
        ((l0_2) mMediaPlayer).K(false);
        if (mController != null) {
            updateController();
        }
        setIdleTimerDisabled(false);
    }

    /**
     * Keeps the screen awake while playing; pause, stop, end and error undo this.
     */
    public void play()
    {
        ((l0_2) mMediaPlayer).K(true);
        if (mController != null) {
            updateController();
        }
        setIdleTimerDisabled(true);
    }

    public void release()
    {
        ((l0_2) mMediaPlayer).F();
    }

    public void seekTo(long position)
    {
        ((y4.e) mMediaPlayer).s((int) position);
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setIdleTimerDisabled(boolean disabled)
    {
        UIApplication app = UIApplication.getSharedApplication();
        app.setIdleTimerDisabled(disabled);
    }

    /**
     * Unmuting restores the volume captured in the constructor.
     */
    public void setMuted(boolean muted)
    {
        mMuted = muted;
        ((l0_2) mMediaPlayer).N(muted ? 0 : mVolume);
    }

    public void setRate(float rate)
    {
        ((l0_2) mMediaPlayer).L(new d2_2(rate));
    }

    public void stop()
    {
        ((l0_2) mMediaPlayer).O();
        ((y4.e) mMediaPlayer).r();

        if (mController != null) {
            updateController();
        }

        // Clearing mPrepared means the next ready state calls playerDidPrepareVideo again.
        mPrepared = false;
        setIdleTimerDisabled(false);
    }

    /**
     * Callers must check that mController is non-null first.
     */
    public void updateController()
    {
        mController.didRequestToUpdateControl();
    }
}
