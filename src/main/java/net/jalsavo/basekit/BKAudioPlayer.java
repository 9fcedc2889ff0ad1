/*
 * Plays one URI through the ExoPlayer held by an AudioPlayer, limited to a window described by a
 * BKMediaTime: a begin time and an optional end time, where an end time of 0 means play to the end
 * of the media. Positions read and written through the public methods are relative to the begin
 * time and are turned into player positions by adding it back. When an end time is set, a
 * main-looper timer compares the player position with it and either rewinds (repeats) or stops.
 * Without an end time, the AudioPlayer's finish callback decides between repeating and reporting
 * completion. prepareWithURL must come before play, and every outcome reaches the caller through
 * the Delegate.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import audio.AudioPlayer;
import audio.AudioPlayer.AudioPlayerDelegate;
import audio.AudioPlayer.PlayerState;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.Timer;

public class BKAudioPlayer implements AudioPlayerDelegate {

    @Override
    public void audioPlayerDidChangeState(AudioPlayer audioPlayer, PlayerState state) {
        // The duration is cached only once the player reports Ready and before the delegate hears
        // about it, so a delegate reading getDuration inside audioPlayerDidReadyToPlay already
        // sees the real value.
        if (state == PlayerState.Ready) {
            mDuration = mAudioPlayer.player.getDuration();

            if (mDelegate != null) {
                mDelegate.audioPlayerDidReadyToPlay(this);
            }
        }
    }

    public interface Delegate {
        void audioPlayerDidReadyToPlay(BKAudioPlayer audioPlayer);
        void audioPlayerDidStartPlaying(BKAudioPlayer audioPlayer);
        void audioPlayerDidPausePlaying(BKAudioPlayer audioPlayer);
        void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean success);
    }

    private Delegate mDelegate;

    private Uri mURL;
    private BKMediaTime mPlayingTime;
    /**
     * Player duration in ms as of the last Ready state; it stays 0 after prepareWithURL until
     * then, and getDuration uses it only when there is no end time.
     */
    private long mDuration;
    /**
     * Position relative to the begin time, used while the player is not active: pause saves it,
     * setCurrentTime sets it, and play seeks to begin plus this value.
     */
    private long mCurrentTime;
    private boolean mRepeats;
    /**
     * Null whenever no end check is scheduled; play tests it to avoid creating a second timer.
     */
    private Timer mEndTimer;

    private AudioPlayer mAudioPlayer;

    public BKAudioPlayer() {
        mAudioPlayer = new AudioPlayer(BaseKit.getApplication());
        mAudioPlayer.delegate = this;
        mPlayingTime = BKMediaTime.getFullTime();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public Uri getURL() {
        return mURL;
    }

    public long getDuration() {
        // With no end time, the window runs to the media's end, e.g. begin 5000 and duration 60000
        // give 55000; the clamp keeps the result at 0 while the duration is still 0. With begin
        // 5000 and end 20000 the result is 15000.
        if (mPlayingTime.getEndTime() == 0) {
            return Math.max(mDuration - mPlayingTime.getBeginTime(), 0);
        }
        else {
            return mPlayingTime.getEndTime() - mPlayingTime.getBeginTime();
        }
    }

    public long getCurrentTime() {
        if (mAudioPlayer.isActive()) {
            // The clamp covers the moment before the delayed start-up seek lands, e.g. player at
            // 300 with begin 5000 reports 0 instead of -4700.
            return Math.max(mAudioPlayer.player.getCurrentPosition() - mPlayingTime.getBeginTime(), 0);
        }
        else {
            return mCurrentTime;
        }
    }

    public float getRate() {
        return mAudioPlayer.player.getPlaybackParameters().speed;
    }

    public float getVolume() {
        return mAudioPlayer.volume;
    }

    public boolean isMuted() {
        return mAudioPlayer.muted;
    }

    public boolean isPlaying() {
        if (mAudioPlayer.isActive()) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isPaused() {
        // Paused means play was called (started) but playWhenReady was later cleared by pause.
        if (mAudioPlayer.started && !mAudioPlayer.player.getPlayWhenReady()) { // pause 상태
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isStopped() {
        if (!mAudioPlayer.started) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isIndexSeekingEnabled() {
        return mAudioPlayer.indexSeekingEnabled;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setCurrentTime(long currentTime) {
        if (mAudioPlayer.isActive()) {
            // Seeking happens only while playing; otherwise only the stored value changes, and
            // play applies it on resume or start.
            mAudioPlayer.player.seekTo(mPlayingTime.getBeginTime() + currentTime);
        }
        mCurrentTime = currentTime;
    }

    public void setRate(float rate) {
        // Changes speed only; the pitch argument stays at 1.0.
        mAudioPlayer.player.setPlaybackParameters(new PlaybackParameters(rate, 1.0f));
    }

    public void setVolume(float volume) {
        // The volume is always remembered but reaches the player only when not muted, so unmute
        // can restore it.
        mAudioPlayer.volume = volume;
        if (!mAudioPlayer.muted) {
            mAudioPlayer.player.setVolume(volume);
        }
    }

    public void setIndexSeekingEnabled(boolean indexSeekingEnabled) {
        mAudioPlayer.indexSeekingEnabled = indexSeekingEnabled;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    /**
     * Stops any end check, resets cached times and builds a fresh media source for the URL, so a
     * previous window's position or duration never carries over.
     */
    public void prepareWithURL(Uri url, BKMediaTime playingTime) {
        if (mEndTimer != null) {
            stopEndTimer();
        }
        mURL = url;
        mPlayingTime = playingTime;
        mDuration = 0;
        mCurrentTime = 0;

        Context context = mAudioPlayer.context;
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Lets HTTP sources follow redirects that switch between http and https.
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The flag is read only here, so a change through setIndexSeekingEnabled takes effect at
        // the next prepareWithURL.
        if (mAudioPlayer.indexSeekingEnabled) {
            // Enable index seeking for the extractors
            extractorsFactory.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING);
        }
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(url);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItemBuilder.build());
        mAudioPlayer.player.setMediaSource(mediaSource);
        mAudioPlayer.player.prepare();
        // Clearing started makes the next play take the first-start branch, which applies the
        // window's begin time.
        mAudioPlayer.started = false;
    }

    public void mute() {
        mAudioPlayer.muted = true;
        mAudioPlayer.player.setVolume(0.0f);
    }

    public void unmute() {
        mAudioPlayer.muted = false;
        mAudioPlayer.player.setVolume(mAudioPlayer.volume);
    }

    public void play() {
        // Resume from pause: seek back to the saved window position and restart the end check; no
        // start callback is sent in this branch.
        if (mAudioPlayer.started && !mAudioPlayer.player.getPlayWhenReady()) {
            mAudioPlayer.player.seekTo(mPlayingTime.getBeginTime() + mCurrentTime);
            mAudioPlayer.player.setPlayWhenReady(true);

            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }
        }
        else {
            mAudioPlayer.player.setPlayWhenReady(true);
            mAudioPlayer.started = true;

            // Seek to the begin time shortly after playback has started
            BaseKit.performBlockAfterDelay(50, new Runnable() {
                @Override
                public void run() {
                    // Skips the seek when the target is 0, e.g. begin 0 and no stored position,
                    // since playback already starts there.
                    if (mPlayingTime.getBeginTime() + mCurrentTime > 0) {
                        mAudioPlayer.player.seekTo(mPlayingTime.getBeginTime() + mCurrentTime);
                    }
                }
            });

            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }

            if (mDelegate != null) {
                mDelegate.audioPlayerDidStartPlaying(BKAudioPlayer.this);
            }
        }
    }

    public void pause() {
        if (mAudioPlayer.isActive()) {
            // The relative position is saved before pausing so that play can seek back to it; e.g.
            // player at 12000 with begin 5000 stores 7000.
            mCurrentTime = Math.max(mAudioPlayer.player.getCurrentPosition() - mPlayingTime.getBeginTime(), 0);
            mAudioPlayer.player.setPlayWhenReady(false);

            // The end check is stopped while paused and restarted by play.
            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }

            if (mDelegate != null) {
                mDelegate.audioPlayerDidPausePlaying(BKAudioPlayer.this);
            }
        }
    }

    public void stop() {
        if (mAudioPlayer.started) {
            ExoPlayer player = mAudioPlayer.player;
            player.setPlayWhenReady(false);
            // After stop and clearMediaItems the player holds no media, so prepareWithURL is
            // needed before playing again.
            player.stop();
            player.clearMediaItems();
            mAudioPlayer.started = false;

            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }

            if (mDelegate != null) {
                // A manual stop is reported as an unsuccessful finish.
                mDelegate.audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer.this, false);
            }
        }
    }

    public void release() {
        if (mEndTimer != null) {
            stopEndTimer();
        }
        mAudioPlayer.player.release();
    }

    public void handleEndTimer() {
        // Compares the end time with the absolute player position, e.g. end 20000 triggers once
        // the position reaches 20001 or more. Repeating seeks back to the begin time. Otherwise
        // stop() first reports success false, and the delegate then gets a second call with true.
        if (mPlayingTime.getEndTime() < mAudioPlayer.player.getCurrentPosition()) {
            if (mRepeats == true) {
                setCurrentTime(0);
            }
            else {
                stop();

                if (mDelegate != null) {
                    mDelegate.audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer.this, true);
                }
            }
        }
    }

    public void startEndTimer() {
        // The Handler runs on the main looper, so handleEndTimer and the player calls inside it
        // run on the main thread; the null check drops ticks that arrive after stopEndTimer has
        // cleared the field.
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    public void stopEndTimer() {
        // mEndTimer must be non-null here; every caller checks that first.
        mEndTimer.cancel();
        mEndTimer = null;
    }

    @Override
    public void audioPlayerDidFinishPlaying(AudioPlayer audioPlayer) {
        // Repeat rewinds the stored position to the window start and plays again through play().
        if (mRepeats == true) {
            setCurrentTime(0);
            play();
        }
        else {
            if (mDelegate != null) {
                mDelegate.audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer.this, true);
            }
        }
    }

    @Override
    public void audioPlayerDidOccurError(AudioPlayer audioPlayer, int what) {
        // Playback errors are reported as an unsuccessful finish; the error code is not passed on.
        if (mDelegate != null) {
            mDelegate.audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer.this, false);
        }
    }

}
