package audio;

import android.app.Application;
import android.content.Context;

import java.util.List;

import l6.c_2;

import y4.b2_2;
import y4.d2_2;
import y4.e1_2;
import y4.e2_2;
import y4.f1_2;
import y4.l0_2;
import y4.n_2;
import y4.p_2;
import y4.t2_2;
import y4.x2_2;

import z6.t;

/**
 * Bridges player callbacks to an optional delegate. Only the playback-state and error callbacks
 * forward anything; the other overrides are empty.
 */
public final class AudioPlayer implements e2_2.c_2 {
    public enum PlayerState {
        Ready,
        Running,
        Buffering,
        Stopped,
        Error
    }  // end enum PlayerState.


    public interface AudioPlayerDelegate {

        void audioPlayerDidChangeState(AudioPlayer player, PlayerState state);

        void audioPlayerDidFinishPlaying(AudioPlayer player);

        void audioPlayerDidOccurError(AudioPlayer player, int errorCode);
    }


    public final Context context;
    public final l0_2 player;

    public boolean started;
    public boolean prepared;
    public boolean paused;
    public float volume;

    public AudioPlayerDelegate delegate;


    public AudioPlayer(Application context) {
        this.context = context;
        p_2.b_2 builder = new p_2.b_2(context);
        // The builder may build only once: this check fails if its flag is already set, and the
        // flag is set before building.
        y6.a_2.e(!builder.r);
        builder.r = true;
        player = new l0_2(builder);
        // Registers this object as a listener before U() is called, so callbacks from that call
        // reach it.
        player.l.a(this);
        player.U();
        // Reads the player's starting volume once; later volume changes do not update this field.
        volume = player.T;
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Codes 1 and 3 both report Ready. Running, Stopped and Error are never sent from here,
        // and other codes are ignored.
        PlayerState playerState = PlayerState.Ready;
        if (playbackState == 3) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, playerState);
            }
        } else if (playbackState == 2) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, PlayerState.Buffering);
            }
        } else if (playbackState == 4) {
            // Only code 4 calls K(false), and it does so before the delegate hears of the finish.
            player.K(false);
            if (delegate != null) {
                delegate.audioPlayerDidFinishPlaying(this);
            }
        } else if (playbackState == 1) {
            if (delegate != null) {
                delegate.audioPlayerDidChangeState(this, playerState);
            }
        }
    }

    @Override
    public void onPlayerError(b2_2 error) {
        if (delegate != null) {
            // Passes only the error's n field; the error object itself is not forwarded.
            delegate.audioPlayerDidOccurError(this, error.n);
        }
    }


    /**
     * Both the started flag and the player's own check must hold.
     */
    public boolean isActive() {
        return started && player.c();
    }


    /**
     * These overrides are required by the listener interface and leave the delegate untouched.
     */
    @Override
    public void onEvents(e2_2 player, e2_2.b_2 events) { }

    @Override
    public void onTimelineChanged(t2_2 timeline, int reason) { }

    @Override
    public void onMediaItemTransition(e1_2 mediaItem, int reason) { }

    @Override
    public void onTracksChanged(x2_2 tracks) { }

    @Override
    public void onIsLoadingChanged(boolean isLoading) { }

    @Override
    public void onAvailableCommandsChanged(e2_2.a_2 availableCommands) { }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) { }

    @Override
    public void onPlayerErrorChanged(b2_2 error) { }

    @Override
    public void onPositionDiscontinuity(e2_2.d_2 oldPosition, e2_2.d_2 newPosition, int reason) { }

    @Override
    public void onPlaybackParametersChanged(d2_2 playbackParameters) { }

    @Override
    public void onSeekProcessed() { }

    @Override
    public void onLoadingChanged(boolean isLoading) { }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

    @Override
    public void onVolumeChanged(float volume) { }

    @Override
    public void onMetadata(r5.a_2 metadata) { }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { }

    @Override
    public void onSurfaceSizeChanged(int width, int height) { }

    @Override
    public void onRenderedFirstFrame() { }

    @Override
    public void onCues(List list) { }

    @Override
    public void onCues(c_2 cues) { }

    @Override
    public void onVideoSizeChanged(t videoSize) { }

    @Override
    public void onPositionDiscontinuity(int reason) { }

    @Override
    public void onDeviceInfoChanged(n_2 deviceInfo) { }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) { }

    @Override
    public void onMediaMetadataChanged(f1_2 mediaMetadata) { }


}  // end class AudioPlayer.
