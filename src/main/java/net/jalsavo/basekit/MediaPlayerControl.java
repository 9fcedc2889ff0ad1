package net.jalsavo.basekit;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Forwards the media controller's calls to the player passed in.
 */
public class MediaPlayerControl implements android.widget.MediaController.MediaPlayerControl {

	private ExoPlayer mMediaPlayer;

	public MediaPlayerControl(ExoPlayer mediaPlayer) {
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
		return mMediaPlayer.getAudioSessionId();
	}

	@Override
	public int getBufferPercentage() {
		// Example: buffered 30000 and duration 120000 give 30000 * 100 / 120000 = 25, bounded to
		// 0..100. A duration of 0 gives 100. If either value is unknown, the result is 0.
		return mMediaPlayer.getBufferedPercentage();
	}

	@Override
	public int getCurrentPosition() {
		// Values beyond Integer.MAX_VALUE do not survive the int cast, here or in getDuration.
		return (int)mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return (int)mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.getPlayWhenReady();
	}

	@Override
	public void pause() {
		mMediaPlayer.setPlayWhenReady(false);
	}

	@Override
	public void seekTo(int millis) {
		mMediaPlayer.seekTo(millis);
	}

	@Override
	public void start() {
		mMediaPlayer.setPlayWhenReady(true);
	}

}
