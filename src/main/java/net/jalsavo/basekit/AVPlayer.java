/*
 * Wraps an ExoPlayer and listens to its own events to drive a view controller and a delegate.
 * loadVideoWithURL builds a media source, adding the given headers to every request when headers
 * are supplied, and prepares it. The first READY state after a load configures any attached
 * controller, marks the player prepared and notifies the delegate. Later state changes and play,
 * pause and stop refresh the controller's controls. The prepared flag controls what time and
 * duration report and whether attachController configures at once. play keeps the screen awake
 * through the shared application's idle timer, and pause, stop, the end of playback and errors let
 * it sleep again.
 */
package net.jalsavo.basekit;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;

import java.util.HashMap;
import java.util.List;

import net.jalsavo.basekit.graphics.Size;

public class AVPlayer implements Player.Listener
{
    public interface Delegate
    {
        public void playerDidPrepareVideo(AVPlayer player);
        public void playerDidFinishPlayingVideo(AVPlayer player, boolean finished);
    }

    private Context mContext;
    private ExoPlayer mMediaPlayer;
    /**
     * Last URL given to loadVideoWithURL, kept together with its headers so setSurface can prepare
     * it again.
     */
    private Uri mURL;
    private HashMap<String, Object> mHeaders;
    /**
     * Last URL actually handed to the player; setSurface compares it with mURL.
     */
    private Uri mPlayingURL;
    private boolean mHasSurface;
    private boolean mPrepared;
    private boolean mMuted;
    /**
     * Volume read once at construction; unmuting restores this value.
     */
    private float mVolume;
    private AVPlayerViewController mController;
    private Delegate mDelegate;

    public AVPlayer()
    {
        // The constructor casts this context to Application, so BaseKit must return the
        // Application instance.
        mContext = BaseKit.getApplication();

        // Builds the player directly from its builder and registers as its listener
        mMediaPlayer = new ExoPlayer.Builder((Application) mContext).build();
        mMediaPlayer.addListener(this);

        mVolume = mMediaPlayer.getVolume();
    }

    /**
     * Wrapping the HTTP factory in DefaultDataSource also lets local file, asset and content URIs
     * load. Redirects between http and https are followed.
     */
    private DataSource.Factory createDataSourceFactory(Context context)
    {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setAllowCrossProtocolRedirects(true);
        return new DefaultDataSource.Factory(context, factory);
    }

    private MediaSource.Factory createMediaSourceFactory(Context context, Uri uri, HashMap<String, Object> headers)
    {
        DataSource.Factory dataSourceFactory = createDataSourceFactory(context);

        // With null headers the plain data source factory is used unchanged.
        if (headers != null) {
            // Adds the given headers to every request
            ResolvingDataSource.Factory resolvingFactory = new ResolvingDataSource.Factory(dataSourceFactory, new ResolvingDataSource.Resolver() {
                @Override
                public DataSpec resolveDataSpec(DataSpec dataSpec) {
                    // The headers are converted and added each time a request is resolved, so
                    // redirected and follow-up requests carry them too.
                    return dataSpec.withAdditionalHeaders(NSDictionary.toVariables(headers));
                }

                @Override
                public Uri resolveReportedUri(Uri uri) {
                    // The reported URI is passed through unchanged.
                    return uri;
                }
            });
            dataSourceFactory = resolvingFactory;
        }

        return new DefaultMediaSourceFactory(dataSourceFactory,
                new DefaultExtractorsFactory());
    }

    /**
     * Requires a non-null controller; every caller checks this first. With no video track the
     * format is null, so only didPrepareVideo is sent.
     */
    public void configureController()
    {
        Format videoFormat = mMediaPlayer.getVideoFormat();

        mController.didPrepareVideo();
        if (videoFormat != null) {
            float width = videoFormat.width;
            float height = videoFormat.height;
            mController.didUpdateVideoSize(new Size(width, height));
        }
    }

    /**
     * Replaces whatever source the player had and starts loading without waiting. READY arrives
     * later through onPlaybackStateChanged. The prepared flag is not touched here.
     */
    public void prepareVideoForURL(Uri uri, HashMap<String, Object> headers)
    {
        MediaSource.Factory factory = createMediaSourceFactory(mContext, uri, headers);
        MediaItem emptyItem = MediaItem.EMPTY;
        MediaItem.Builder itemBuilder = new MediaItem.Builder();
        itemBuilder.setUri(uri);
        MediaSource mediaSource = factory.createMediaSource(itemBuilder.build());
        mMediaPlayer.setMediaSource(mediaSource);
        mMediaPlayer.prepare();
        mPlayingURL = uri;
    }

    /**
     * A null surface only detaches video output. A non-null one prepares the loaded URL again only
     * when it differs from the URL last prepared.
     */
    public void setSurface(Surface surface)
    {
        mMediaPlayer.setVideoSurface(surface);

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
     * If the player is already prepared, the READY transition that normally configures a
     * controller has passed, so it is configured here instead.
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
     * Position in milliseconds, or 0 until the first READY after a load.
     */
    public long getCurrentTime()
    {
        if (mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public Delegate getDelegate() { return mDelegate; }

    /**
     * Duration in milliseconds, or 0 until prepared. Once prepared, ExoPlayer may still report an
     * unset duration for streams of unknown length.
     */
    public long getDuration()
    {
        if (mPrepared) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public ExoPlayer getMediaPlayer() { return mMediaPlayer; }

    public boolean isMuted() { return mMuted; }

    /**
     * Reports the play-when-ready intent, so it is true while buffering and false after the end is
     * reached.
     */
    public boolean isPlaying()
    {
        return mMediaPlayer.getPlayWhenReady();
    }

    public boolean isPrepared() { return mPrepared; }

    /**
     * Clearing mPrepared after preparing means the next READY state runs the first-ready path
     * again: controller configuration and the delegate's prepare callback.
     */
    public void loadVideoWithURL(Uri uri, HashMap<String, Object> headers)
    {
        mURL = uri;
        mHeaders = headers;
        prepareVideoForURL(uri, headers);
        mPrepared = false;
    }

    /**
     * These listener callbacks are empty; only playback-state changes and errors affect this
     * class.
     */
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {

    }

    public void onAudioSessionIdChanged(int audioSessionId) {

    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {

    }

    @Override
    @Deprecated
    public void onCues(List list) {

    }

    @Override
    public void onCues(CueGroup cueGroup) {

    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {

    }

    @Override
    public void onEvents(Player player, Player.Events events) {

    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {

    }

    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) {

    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * READY and BUFFERING refresh the controls. ENDED also stops play-when-ready, lets the screen
     * sleep and reports completion. IDLE is ignored.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState)
    {
        if (playbackState == Player.STATE_READY) {
            // Ready to play
            if (!mPrepared) {
                // The controller is configured before mPrepared becomes true and before the
                // delegate is told, so controls are ready when the delegate reacts.
                if (mController != null) {
                    configureController();
                }

                mPrepared = true;
                if (mDelegate != null) {
                    mDelegate.playerDidPrepareVideo(this);
                }
            }

            // Runs on every READY, including after seeks and rebuffering, not only the first.
            if (mController != null) {
                updateController();
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            if (mController != null) {
                updateController();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Reached the end of the video
            mMediaPlayer.setPlayWhenReady(false);
            if (mController != null) {
                updateController();
            }

            setIdleTimerDisabled(false);
            if (mDelegate != null) {
                // true marks normal completion, as opposed to the false sent by onPlayerError.
                mDelegate.playerDidFinishPlayingVideo(this, true);
            }
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors end playback the same way as the end of the video, but report finished as false.
        setIdleTimerDisabled(false);
        if (mDelegate != null) {
            mDelegate.playerDidFinishPlayingVideo(this, false);
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {

    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {

    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    public void onRepeatModeChanged(int repeatMode) {

    }

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {

    }

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {

    }

    // Player.Listener of ExoPlayer 2.19 no longer declares this callback.
    @Deprecated
    public void onSeekProcessed() {

    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    public void onTrackSelectionParametersChanged(com.google.android.exoplayer2.trackselection.TrackSelectionParameters trackSelectionParameters) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {

    }

    @Override
    public void onVolumeChanged(float volume) {

    }

    public void pause()
    {
        // Pausing refreshes the controls and lets the screen sleep again.
        mMediaPlayer.setPlayWhenReady(false);
        if (mController != null) {
            updateController();
        }
        setIdleTimerDisabled(false);
    }

    public void play()
    {
        // Playing refreshes the controls and keeps the screen awake until pause, stop, end or
        // error.
        mMediaPlayer.setPlayWhenReady(true);
        if (mController != null) {
            updateController();
        }
        setIdleTimerDisabled(true);
    }

    /**
     * After release the ExoPlayer cannot be used again, so this AVPlayer is finished.
     */
    public void release()
    {
        mMediaPlayer.release();
    }

    /**
     * Position in milliseconds.
     */
    public void seekTo(long position)
    {
        mMediaPlayer.seekTo((int) position);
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

    public void setMuted(boolean muted)
    {
        mMuted = muted;
        // Muting sets the volume to 0; unmuting restores the volume captured at construction.
        mMediaPlayer.setVolume(muted ? 0 : mVolume);
    }

    public void setRate(float rate)
    {
        // The rate is the playback speed with default pitch, for example 1.0 for normal and 2.0
        // for double speed.
        mMediaPlayer.setPlaybackParameters(new PlaybackParameters(rate));
    }

    /**
     * Clears the media items, so playing again needs a new load. mPrepared is cleared after the
     * controls refresh, so time and duration then read 0.
     */
    public void stop()
    {
        mMediaPlayer.stop();
        mMediaPlayer.clearMediaItems();

        if (mController != null) {
            updateController();
        }

        mPrepared = false;
        setIdleTimerDisabled(false);
    }

    /**
     * Requires mController to be non-null; callers check it first.
     */
    public void updateController()
    {
        mController.didRequestToUpdateControl();
    }
}
