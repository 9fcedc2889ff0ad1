package net.jalsavo.basekit;

import y4.c2_2;
import y4.e;
import y4.l0_2;
import y4.p_2;
import y4.t2_2;

import y6.j0_2;

/**
 * Every call casts the player passed in, so that object must be both an l0_2 and an e, or a
 * ClassCastException follows.
 */
public class MediaPlayerControl implements android.widget.MediaController.MediaPlayerControl {

	private p_2 mMediaPlayer;

	public MediaPlayerControl(p_2 mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	@Override
	public boolean canPause() { return true; }

	@Override
	public boolean canSeekBackward() { return true; }

	@Override
	public boolean canSeekForward() { return true; }

	@Override
	public int getAudioSessionId() {
		l0_2 mediaPlayer = (l0_2)mMediaPlayer;
		mediaPlayer.U();
		mediaPlayer.U();
		return mediaPlayer.R;
	}

	@Override
	public int getBufferPercentage() {
		e seekablePlayer = (e)mMediaPlayer;
		l0_2 mediaPlayer = (l0_2)seekablePlayer;
		mediaPlayer.U();
		// Buffered position in milliseconds, derived from the player's playback info
		long bufferedPosition;
		if (mediaPlayer.a()) {
			c2_2 playbackInfo = mediaPlayer.Z;
			if (playbackInfo.k.equals(playbackInfo.b)) {
				bufferedPosition = j0_2.S(mediaPlayer.Z.p);
			} else {
				bufferedPosition = mediaPlayer.y();
			}
		} else {
			mediaPlayer.U();
			if (mediaPlayer.Z.a.r()) {
				bufferedPosition = mediaPlayer.b0;
			} else {
				c2_2 playbackInfo = mediaPlayer.Z;
				if (playbackInfo.k.d != playbackInfo.b.d) {
					bufferedPosition = j0_2.S(playbackInfo.a.o(mediaPlayer.m(), mediaPlayer.a).A);
				} else {
					long loadingPosition = playbackInfo.p;
					if (mediaPlayer.Z.k.a()) {
						c2_2 loadingInfo = mediaPlayer.Z;
						t2_2.b_2 loadingPeriod = loadingInfo.a.i(loadingInfo.k.a, mediaPlayer.n);
						long groupTime = loadingPeriod.e(mediaPlayer.Z.k.b);
						loadingPosition = groupTime == Long.MIN_VALUE ? loadingPeriod.q : groupTime;
					}
					c2_2 currentInfo = mediaPlayer.Z;
					t2_2 timeline = currentInfo.a;
					Object periodUid = currentInfo.k.a;
					t2_2.b_2 period = mediaPlayer.n;
					timeline.i(periodUid, period);
					bufferedPosition = j0_2.S(loadingPosition + period.r);
				}
			}
		}
		// Example: buffered 30000 and duration 120000 give 30000 * 100 / 120000 = 25, which is
		// passed on with bounds 0 and 100. A duration of 0 gives 100. If either value equals
		// -9223372036854775807L, the result is 0.
		long duration = mediaPlayer.y();
		return (bufferedPosition != -9223372036854775807L && duration != -9223372036854775807L)
				? (duration != 0 ? j0_2.i((int)(bufferedPosition * 100 / duration), 0, 100) : 100)
				: 0;
	}

	@Override
	public int getCurrentPosition() {
		l0_2 mediaPlayer = (l0_2)mMediaPlayer;
		// Values beyond Integer.MAX_VALUE do not survive the int cast, here or in getDuration.
		return (int)mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		l0_2 mediaPlayer = (l0_2)mMediaPlayer;
		return (int)mediaPlayer.y();
	}

	@Override
	public boolean isPlaying() {
		l0_2 mediaPlayer = (l0_2)mMediaPlayer;
		return mediaPlayer.c();
	}

	@Override
	public void pause() {
		e seekablePlayer = (e)mMediaPlayer;
		((l0_2)seekablePlayer).K(false);
	}

	@Override
	public void seekTo(int millis) {
		e seekablePlayer = (e)mMediaPlayer;
		seekablePlayer.s(millis);
	}

	@Override
	public void start() {
		e seekablePlayer = (e)mMediaPlayer;
		((l0_2)seekablePlayer).K(true);
	}

}
