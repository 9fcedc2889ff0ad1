/*
 * A media session that publishes now-playing info and turns remote transport controls into
 * commands. setNowPlayingInfo converts a map keyed by MPMediaItem properties into session metadata
 * and playback state. It uses two builders kept as fields, so values set on one call persist into
 * later calls unless overwritten. Each transport callback looks up its command in the shared
 * MPRemoteCommandCenter and invokes it only when that command is enabled.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class MediaSession extends MediaSessionCompat {

    public MediaSession(Context context) {
        super(context, "MediaSession");
        // mCallback is declared below, but field initializers run before this constructor body, so
        // the callback passed here is already built.
        setCallback(mCallback);
    }

    private MediaMetadataCompat.Builder mMetadataBuilder = new MediaMetadataCompat.Builder();

    private MediaMetadataCompat buildMetadata(HashMap<String,Object> values) {
        // Title, artist and album are passed on every call, as null when missing from values.
        // Artwork is passed as null when no image exists.
        mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, (String)values.get(MPMediaItem.MPMediaItemPropertyTitle));
        mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (String)values.get(MPMediaItem.MPMediaItemPropertyArtist));
        mMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, (String)values.get(MPMediaItem.MPMediaItemPropertyAlbumTitle));

        MPMediaItemArtwork artwork = (MPMediaItemArtwork)values.get(MPMediaItem.MPMediaItemPropertyArtwork);
        if (artwork != null && artwork.getImage() != null) {
            mMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork.getImage().getBitmap());
        } else {
            mMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
        }

        // The duration must be stored as a Long. When the key is absent, -1 is stored, so a
        // previous item's duration does not carry over in the reused builder.
        if (values.containsKey(MPMediaItem.MPMediaItemPropertyPlaybackDuration)) {
            mMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (Long) values.get(MPMediaItem.MPMediaItemPropertyPlaybackDuration));
        } else {
            mMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L);
        }

        return mMetadataBuilder.build();
    }

    private PlaybackStateCompat.Builder mPlaybackStateBuilder = new PlaybackStateCompat.Builder();

    private PlaybackStateCompat buildPlaybackState(HashMap<String,Object> values) {
        // Without a playback rate the builder is left as it was, so the last state is built again;
        // on the first call this is the builder's default state.
        if (values.containsKey(MPMediaItem.MPNowPlayingInfoPropertyPlaybackRate)) {

            // The rate must be boxed as a Float, or the cast throws. Example: a rate of 1.0 gives
            // STATE_PLAYING, and 0.0 gives STATE_PAUSED.
            float playbackSpeed = (float)values.get(MPMediaItem.MPNowPlayingInfoPropertyPlaybackRate);
            int state = playbackSpeed > 0.0f ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

            long playbackPosition = 0;
            if (values.containsKey(MPMediaItem.MPNowPlayingInfoPropertyElapsedPlaybackTime)) {
                // The elapsed time must be stored as a Long; it falls back to 0 when the key is
                // absent.
                playbackPosition = (long)values.get(MPMediaItem.MPNowPlayingInfoPropertyElapsedPlaybackTime);
            }
            // Position and speed are stamped with elapsedRealtime, the clock the playback state
            // uses to extrapolate position: 5000 ms at speed 1.0 reads as 7000 ms two seconds
            // later.
            long updateTime = SystemClock.elapsedRealtime();
            mPlaybackStateBuilder.setState(state, playbackPosition, playbackSpeed, updateTime);
            mPlaybackStateBuilder.setActions(getPlaybackActions());
        }

        return mPlaybackStateBuilder.build();
    }

    public void setNowPlayingInfo(HashMap<String,Object> values) {
        // A null map clears both the metadata and the playback state.
        setMetadata(values != null ? buildMetadata(values) : null);
        setPlaybackState(values != null ? buildPlaybackState(values) : null);
    }

    /**
     * Advertises all seven transport actions, whether or not the matching commands are enabled;
     * the mask stays in the builder for later states.
     */
    private long getPlaybackActions() {
        return PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    }

    /**
     * Pause and play map directly, rewind and fast-forward map to skip backward and skip forward,
     * and seeking maps to the change-playback-position command; a disabled command is dropped
     * without notice.
     */
    private Callback mCallback = new Callback() {

        @Override
        public void onPause() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getPauseCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onPause");
        }

        @Override
        public void onPlay() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getPlayCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onPlay");
        }

        @Override
        public void onSeekTo(long pos) {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getChangePlaybackPositionCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onSeekTo");
        }

        @Override
        public void onRewind() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getSkipBackwardCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onRewind");
        }

        @Override
        public void onFastForward() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getSkipForwardCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onFastForward");
        }

        @Override
        public void onSkipToNext() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getNextTrackCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onSkipToNext");
        }

        @Override
        public void onSkipToPrevious() {
            MPRemoteCommand command = MPRemoteCommandCenter.getSharedCommandCenter().getPreviousTrackCommand();
            if (command.isEnabled()) command.invokeCommand();
            Log.e("MediaSession", "onSkipToPrevious");
        }

    };

}
