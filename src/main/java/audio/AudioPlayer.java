/*
 * Wraps an ExoPlayer built at construction and listens to it, turning its playback-state changes
 * and errors into calls on an optional delegate. onPlaybackStateChanged maps ExoPlayer states onto
 * the smaller PlayerState set, and at the end of media it stops playback and reports the finish.
 * onPlayerError forwards the numeric error code. Every other listener callback has an empty body.
 * The public flags are plain fields for callers, and isActive combines started with the player's
 * own playWhenReady.
 */
package audio;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

public final class AudioPlayer implements Player.Listener {
    /**
     * States passed to the delegate in audioPlayerDidChangeState.
     */
    public enum PlayerState {
        Ready,
        Running,
        Buffering,
        Stopped,
        Error
    }  // end enum PlayerState.


    /**
     * Receives the translated events; each method gets this wrapper as its first argument, so one
     * delegate can tell several players apart.
     */
    public interface AudioPlayerDelegate {

        void audioPlayerDidChangeState(AudioPlayer player, PlayerState state);

        void audioPlayerDidFinishPlaying(AudioPlayer player);

        /**
         * errorCode is the errorCode field of the ExoPlayer PlaybackException.
         */
        void audioPlayerDidOccurError(AudioPlayer player, int errorCode);
    }


    public final Context context;
    /**
     * Built and wired to this listener in the constructor; the only call this class makes on it
     * afterwards is setPlayWhenReady(false).
     */
    public final ExoPlayer player;

    /**
     * This class never changes these flags after construction; started is read by isActive, and
     * volume starts as the player's volume at that moment.
     */
    public boolean started;
    public boolean prepared;
    public boolean paused;
    public float volume;
    public boolean muted;
    public boolean indexSeekingEnabled;

    /**
     * May be null; every callback checks it, so events that arrive before it is set are dropped.
     */
    public AudioPlayerDelegate delegate;


    /**
     * The listener is added before volume is read, so events can reach this object from then on;
     * while delegate is still null they go nowhere.
     */
    public AudioPlayer(Application context) {
        this.context = context;
        player = new ExoPlayer.Builder(context).build();
        player.addListener(this);
        volume = player.getVolume();
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_IDLE and STATE_READY both report Ready. Running, Stopped and Error are never sent
        // from here, and other states are ignored.
        PlayerState playerState = PlayerState.Ready;
        if (playbackState == Player.STATE_READY) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, playerState);
            }
        } else if (playbackState == Player.STATE_BUFFERING) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, PlayerState.Buffering);
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Only STATE_ENDED clears playWhenReady, and it does so before the delegate hears of the
            // finish.
            player.setPlayWhenReady(false);
            if (delegate != null) {
                delegate.audioPlayerDidFinishPlaying(this);
            }
        } else if (playbackState == Player.STATE_IDLE) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, playerState);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (delegate != null) {
            // Passes only the error code; the error object itself is not forwarded.
            delegate.audioPlayerDidOccurError(this, error.errorCode);
        }
    }


    /**
     * True only when a caller has set started and the player still wants to play. Once media ends,
     * playWhenReady is cleared, so this returns false even though started stays true.
     */
    public boolean isActive() {
        return started && player.getPlayWhenReady();
    }


    /**
     * The remaining overrides have empty bodies, so these events reach no delegate.
     */
    @Override
    public void onEvents(Player player, Player.Events events) { }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) { }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) { }

    @Override
    public void onTracksChanged(Tracks tracks) { }

    @Override
    public void onIsLoadingChanged(boolean isLoading) { }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) { }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) { }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) { }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

    // Player.Listener of ExoPlayer 2.19 no longer declares this callback.
    public void onSeekProcessed() { }

    @Override
    public void onLoadingChanged(boolean isLoading) { }

    /**
     * Playback states are handled through onPlaybackStateChanged instead, so this combined
     * callback stays empty.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

    @Override
    public void onVolumeChanged(float volume) { }

    @Override
    public void onMetadata(Metadata metadata) { }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { }

    @Override
    public void onSurfaceSizeChanged(int width, int height) { }

    @Override
    public void onRenderedFirstFrame() { }

    /**
     * Raw List overload beside the CueGroup one; neither forwards cues.
     */
    @Override
    public void onCues(List list) { }

    @Override
    public void onCues(CueGroup cues) { }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) { }

    @Override
    public void onPositionDiscontinuity(int reason) { }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) { }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) { }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { }


}  // end class AudioPlayer.
