package device;

/*
 * Stands in for the device's sound card behind android.media.AudioTrack. Robolectric's AudioTrack
 * takes every byte at once and counts it played, so a player's tracks end the moment they start.
 * Here, as on a device, a track takes data only while its buffer has room, and the sound card
 * consumes it in real time: while the track plays, its playback head advances with the clock at
 * the track's sample rate (times its playback speed), up to the frames written. Pause holds the
 * head, stop lets the written data play out, flush empties the buffer. getOutput() tells what
 * the device plays, as its audio status shows it.
 */
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AudioTrack.class)
public class ShadowSoundCard extends ShadowAudioTrack {
    /** The tracks started and not released (players use them from their own threads). */
    private static final List<ShadowSoundCard> sTracks = new CopyOnWriteArrayList<>();
    @RealObject
    private AudioTrack mTrack;
    /** Frames written since the last flush, and played before the current run. */
    private volatile long mWritten;
    private volatile long mPlayed;
    /** When the current run began (elapsed realtime, ns), or -1 while paused or stopped. */
    private volatile long mStartedAt = -1;

    /** "playing at S s" or "not playing at S s" (the seconds the newest track has played), or null with no track. */
    public static String getOutput() {
        ShadowSoundCard track = null;
        for (ShadowSoundCard started : sTracks) {
            track = started;
        }
        if (track == null) {
            return null;
        }
        boolean playing = track.mStartedAt >= 0 && track.played() < track.mWritten;
        return (playing ? "playing" : "not playing") + " at " + Math.round(track.played() * 10f / track.mTrack.getSampleRate()) / 10f + " s";
    }

    @Implementation
    protected void native_start() {
        if (!sTracks.contains(this)) {
            sTracks.add(this);
        }
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtimeNanos();
        }
    }

    @Implementation
    protected void native_pause() {
        mPlayed = played();
        mStartedAt = -1;
    }

    @Implementation
    protected void native_stop() {
        // The written data plays out.
    }

    @Implementation
    protected void native_release() {
        sTracks.remove(this);
    }

    @Override
    @Implementation
    protected void flush() {
        if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            super.flush();
            mWritten = mPlayed = 0;
            mStartedAt = -1;
        }
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return written(super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes, isBlocking), format, isBlocking));
    }

    @Override
    @Implementation(minSdk = 29)
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        return written(super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes, blocking), format, blocking));
    }

    private long played() {
        if (mStartedAt < 0) {
            return mPlayed;
        }
        float speed = getPlaybackParams() != null ? getPlaybackParams().getSpeed() : 1;
        long frames = (long) ((SystemClock.elapsedRealtimeNanos() - mStartedAt) * mTrack.getSampleRate() * speed / 1e9);
        return Math.min(mWritten, mPlayed + frames);
    }

    private int frameSize() {
        return mTrack.getChannelCount() * AudioFormat.getBytesPerSample(mTrack.getAudioFormat());
    }

    /** The bytes the buffer takes now: a blocking write waits until all fit, so it takes all. */
    private int room(int size, boolean blocking) {
        if (mStartedAt >= 0 && played() >= mWritten) {
            // The buffer ran dry: the head waits for the new data.
            mPlayed = mWritten;
            mStartedAt = SystemClock.elapsedRealtimeNanos();
        }
        long free = (mTrack.getBufferSizeInFrames() - (mWritten - played())) * frameSize();
        return blocking ? size : (int) Math.max(0, Math.min(size, free));
    }

    private int written(int bytes) {
        mWritten += Math.max(0, bytes) / frameSize();
        return bytes;
    }
}
