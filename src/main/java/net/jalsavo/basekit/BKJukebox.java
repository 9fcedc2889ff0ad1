/*
 * Plays an ordered list of tracks supplied by a DataSource through one BKAudioPlayer and keeps the
 * system now-playing info current. Playback goes through playAtIndex, which activates the audio
 * session, starts the player in the session's handler, and records the index and track at once.
 * next, prev and the end of a track move the index under the loop and repeat rules, and stop
 * clears it. A timer refreshes the now-playing info while a track is set. Scripts reach the same
 * commands through Bridge, which posts them to the main thread, and the delegate hears each state
 * change.
 */
package net.jalsavo.basekit;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.jalsavo.basekit.BKAudioSession.BKAudioSessionType;

import java.util.HashMap;
import java.util.Timer;

public class BKJukebox implements BKJukeBoxExportImpl, BKAudioPlayer.Delegate, BKAudioSession.Observer, BKAudioSession.Control {

    /**
     * Every track lookup and session activation calls this with no null check, so it must be set
     * before anything is played.
     */
    public interface DataSource {
        int getNumberOfTracksInJukebox(BKJukebox jukebox);
        BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index);
        boolean shouldDuckOthersWhenPlayForJukebox(BKJukebox jukebox);
        boolean shouldPauseWhenDuckForJukebox(BKJukebox jukebox);
    }

    /**
     * Called after each play, prepare, resume, pause or stop; the jukebox itself is passed, so
     * status and track are read back from it.
     */
    public interface Delegate {
        void jukeboxDidStateChanged(BKJukebox jukebox);
    }

    /**
     * Not stored anywhere; getStatus derives it from the player on each call.
     */
    public enum BKJukeboxStatus {
        Playing,
        Paused,
        Stopped
    }

    private static BKJukebox sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    private BKAudioPlayer mAudioPlayer;
    /**
     * When set, next wraps past the last track to 0 and prev wraps before the first to the last;
     * when clear, those moves find no index and stop.
     */
    private boolean mLoop;
    /**
     * When set, a finished track replays the same index instead of advancing; next and prev calls
     * ignore it.
     */
    private boolean mRepeats;
    private Delegate mDelegate;
    /**
     * Index into the data source's list, or BaseKit.NotFound when no track is set; prepareAtIndex
     * and playAtIndex set it together with mCurrentTrack, and stop clears both.
     */
    private int mCurrentIndex;
    private BKAudioTrack mCurrentTrack;
    private DataSource mDataSource;
    private String mIdentifier;
    /**
     * Non-null exactly while a refresh timer runs; every start path checks it first, so at most
     * one timer exists.
     */
    private Timer mUpdateTimer;

    public BKJukebox() {
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
        // 2147483646 marks "no track"
        mCurrentIndex = BaseKit.NotFound;
        // release is the only place that removes this observer again.
        BKAppDelegate.getSharedDelegate().addAudioObserver(this);
    }

    public static BKJukebox getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object parameters) {
                sSharedInstance = new BKJukebox();
            }
        });
        return sSharedInstance;
    }

    /**
     * Builds the map afresh each time, so a field the track has no value for is left out instead
     * of kept from the previous track; it reads mCurrentTrack directly and so expects a track to
     * be set.
     */
    private void updateNowPlayingInfo() {
        HashMap<String, Object> info = new HashMap<>();

        if (mCurrentTrack.getTitle() != null) {
            info.put(MPMediaItem.MPMediaItemPropertyTitle, mCurrentTrack.getTitle());
        }
        if (mCurrentTrack.getArtist() != null) {
            info.put(MPMediaItem.MPMediaItemPropertyArtist, mCurrentTrack.getArtist());
        }
        if (mCurrentTrack.getAlbumTitle() != null) {
            info.put(MPMediaItem.MPMediaItemPropertyAlbumTitle, mCurrentTrack.getAlbumTitle());
        }
        if (mCurrentTrack.getAlbumImage() != null) {
            MPMediaItemArtwork artwork = new MPMediaItemArtwork(mCurrentTrack.getAlbumImage());
            info.put(MPMediaItem.MPMediaItemPropertyArtwork, artwork);
        }

        info.put(MPMediaItem.MPMediaItemPropertyPlaybackDuration, mAudioPlayer.getDuration());
        info.put(MPMediaItem.MPNowPlayingInfoPropertyElapsedPlaybackTime, mAudioPlayer.getCurrentTime());
        // The rate tells the media session whether the track plays (and so which media keys it takes).
        info.put(MPMediaItem.MPNowPlayingInfoPropertyPlaybackRate, mAudioPlayer.isPlaying() ? mAudioPlayer.getRate() : 0.0f);

        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(info);
    }

    private void registerRemoteControls() {

    }

    private void unregisterRemoteControls() {

    }

    private void didChangeState() {
        if (mDelegate != null) {
            mDelegate.jukeboxDidStateChanged(this);
        }
    }

    /**
     * Always a Playback session; whether other audio ducks comes from the data source, and the
     * caller's handler runs only when activateWithSessionType calls its completion block.
     */
    private void activateAudioSessionWithHandler(final RunBlock handler) {
        BKAudioSessionType sessionType;
        boolean duckOthers;

        sessionType = BKAudioSessionType.Playback;
        duckOthers = mDataSource.shouldDuckOthersWhenPlayForJukebox(this);
        BKAudioSession.activateWithSessionType(sessionType, duckOthers, this, new RunBlock() {
            @Override
            public void run(Object parameters) {
                handler.run(null);
            }
        });
    }

    /**
     * Both pause and stop give up the session through this.
     */
    private void deactivateAudioSession() {
        BKAudioSessionType sessionType;

        sessionType = BKAudioSessionType.Playback;
        BKAudioSession.deactivateWithSessionType(sessionType, this);
    }

    /**
     * Guards the empty list: 0 tracks gives 0 instead of -1, and 5 tracks give 4.
     */
    private int getLastIndex() {
        int numberOfTracks;

        numberOfTracks = getNumberOfTracks();
        if (numberOfTracks == 0) {
            return 0;
        } else {
            return numberOfTracks - 1;
        }
    }

    /**
     * With 3 tracks, index 1 gives 2; index 2 gives 0 when looping and NotFound otherwise;
     * NotFound stays NotFound.
     */
    private int getNextIndex() {
        if (mCurrentIndex == getLastIndex()) {
            return mLoop ? 0 : BaseKit.NotFound;
        } else {
            if (mCurrentIndex != BaseKit.NotFound) {
                return mCurrentIndex + 1;
            } else {
                return BaseKit.NotFound;
            }
        }
    }

    /**
     * With 3 tracks, index 1 gives 0; index 0 gives 2 when looping and NotFound otherwise; with no
     * tracks, looping from 0 gives -1 here.
     */
    private int getPrevIndex() {
        if (mCurrentIndex == 0) {
            return mLoop ? getNumberOfTracks() - 1 : BaseKit.NotFound;
        } else {
            if (mCurrentIndex != BaseKit.NotFound) {
                return mCurrentIndex - 1;
            } else {
                return BaseKit.NotFound;
            }
        }
    }

    private void startUpdateTimer() {
        // The Handler is bound to the main looper, so each refresh runs on the main thread
        // together with the player calls.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message already queued when stopUpdateTimer clears the field is dropped here.
                if (mUpdateTimer != null) {
                    handleUpdateTimer();
                }
            }
        });
    }

    private void stopUpdateTimer() {
        // Dereferences the timer, so every caller checks it for null first.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        updateNowPlayingInfo();
    }

    private void didFirePauseCommand() {
        // Pause only from Playing and resume only from Paused, so a repeated command does nothing.
        if (getStatus() == BKJukeboxStatus.Playing) {
            pause();
        }
    }

    private void didFirePlayCommand() {
        if (getStatus() == BKJukeboxStatus.Paused) {
            resume();
        }
    }

    private void didFireNextTrackCommand() {
        int index;

        // Unlike next, a command never stops: running off the end of a non-looping list wraps to
        // index 0.
        index = getNextIndex();
        if (index == BaseKit.NotFound) {
            index = 0;
        }
        playAtIndex(index);
    }

    private void didFirePreviousTrackCommand() {
        int index;

        // Likewise, wraps to the last track instead of stopping when there is no previous one.
        index = getPrevIndex();
        if (index == BaseKit.NotFound) {
            index = getLastIndex();
        }
        playAtIndex(index);
    }

    // -----------------------------------------------------------
    // BKAudioPlayerDelegate
    // -----------------------------------------------------------

    @Override
    public void audioPlayerDidReadyToPlay(BKAudioPlayer audioPlayer) {

    }

    @Override
    public void audioPlayerDidStartPlaying(BKAudioPlayer audioPlayer) {

    }

    @Override
    public void audioPlayerDidPausePlaying(BKAudioPlayer audioPlayer) {

    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
        // With repeat on, the same index plays again; otherwise next may stop at the end of a
        // non-looping list.
        if (mRepeats) {
            playAtIndex(mCurrentIndex);
        } else {
            next();
        }
    }

    // -----------------------------------------------------------
    // BKAudioSession.Observer
    // -----------------------------------------------------------

    @Override
    public void audioSessionDidActivateWithSessionType(BKAudioSessionType sessionType, boolean interrupted) {

    }

    @Override
    public void audioSessionDidDeactivateWithSessionType(BKAudioSessionType sessionType) {

    }

    /**
     * A permanent focus loss pauses, and so does ducking when the data source asks to pause on
     * duck. Transient losses leave playback as it is.
     */
    @Override
    public void audioSessionDidChangeFocusForReason(int focus) {
        // The status check keeps an already paused or stopped jukebox from being paused again.
        if (focus == AudioManager.AUDIOFOCUS_LOSS || (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && mDataSource != null && mDataSource.shouldPauseWhenDuckForJukebox(this))) {
            if (getStatus() == BKJukeboxStatus.Playing) {
                pause();
            }
        }
    }

    @Override
    public void audioSessionDidRequestToResignRemoteControl() {
        unregisterRemoteControls();
    }

    // -----------------------------------------------------------
    // BKAudioSession.Control
    // -----------------------------------------------------------

    @Override
    public BKAudioSessionType audioSessionGetCurrentSessionType() {
        // Follows the player only, so a paused jukebox reports None.
        if (mAudioPlayer.isPlaying()) {
            return BKAudioSessionType.Playback;
        } else {
            return BKAudioSessionType.None;
        }
    }

    // -----------------------------------------------------------
    // BKJukebox
    // -----------------------------------------------------------

    public int getNumberOfTracks() {
        // Goes straight to the data source on each call; nothing is cached.
        return mDataSource.getNumberOfTracksInJukebox(this);
    }

    public BKAudioTrack getTrackAtIndex(int index) {
        return mDataSource.jukeboxTrackAtIndex(this, index);
    }

    public BKAudioTrack getCurrentTrack() {
        return mCurrentTrack;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public long getDuration() {
        return mAudioPlayer.getDuration();
    }

    public long getRemainingTime() {
        // Duration minus elapsed time in the player's units; for example, 180000 and 45000 give
        // 135000.
        return mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();
    }

    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    public void setCurrentTime(long currentTime) {
        mAudioPlayer.setCurrentTime(currentTime);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public BKJukeboxStatus getStatus() {
        // Playing is checked first; a player that is neither playing nor paused reads as Stopped.
        if (mAudioPlayer.isPlaying()) {
            return BKJukeboxStatus.Playing;
        } else {
            if (mAudioPlayer.isPaused()) {
                return BKJukeboxStatus.Paused;
            } else {
                return BKJukeboxStatus.Stopped;
            }
        }
    }

    /**
     * Does not check status itself, so didFirePlayCommand gates it. The player starts in the
     * session handler, and the timer restarts only if a track is set and none is running.
     */
    public void resume() {
        activateAudioSessionWithHandler(new RunBlock() {
            @Override
            public void run(Object parameters) {
                mAudioPlayer.play();
            }
        });
        if (mUpdateTimer == null && mCurrentTrack != null) {
            startUpdateTimer();
        }
        didChangeState();
    }

    public void pause() {
        mAudioPlayer.pause();
        // Runs after the player pauses, so the published info reflects the paused player before
        // the session is released and the timer stops.
        updateNowPlayingInfo();
        deactivateAudioSession();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        didChangeState();
    }

    /**
     * Clears index, track and now-playing info together; the script commands test mCurrentTrack,
     * so after this they do nothing.
     */
    public void stop() {
        mAudioPlayer.stop();
        deactivateAudioSession();
        mCurrentIndex = BaseKit.NotFound;
        mCurrentTrack = null;
        MPNowPlayingInfoCenter.getDefaultCenter().setNowPlayingInfo(null);
        unregisterRemoteControls();
        if (mUpdateTimer != null) {
            stopUpdateTimer();
        }
        didChangeState();
    }

    public void prev() {
        int index;

        index = getPrevIndex();
        // With no previous track the jukebox stops instead of staying on the current one; next
        // does the same at the other end.
        if (index != BaseKit.NotFound) {
            playAtIndex(index);
        } else {
            stop();
        }
    }

    public void next() {
        int index;

        index = getNextIndex();
        if (index != BaseKit.NotFound) {
            playAtIndex(index);
        } else {
            stop();
        }
    }

    /**
     * Loads the track at its saved time without activating a session or playing. An index at or
     * past the count, or a null track, leaves everything as it was.
     */
    public void prepareAtIndex(final int index) {
        final BKAudioTrack track;

        track = (getNumberOfTracks() > index) ? getTrackAtIndex(index) : null;
        if (track != null) {
            mAudioPlayer.prepareWithURL(track.getURL(), track.getTime());
            mCurrentIndex = index;
            mCurrentTrack = track;
            BKAudioSession.resignRemoteControls();
            registerRemoteControls();
            if (mUpdateTimer == null) {
                startUpdateTimer();
            }
            didChangeState();
        }
    }

    /**
     * The index and track are recorded here, while prepare and play wait for the session handler,
     * so both fields are set whether or not that handler has run yet.
     */
    public void playAtIndex(final int index) {
        final BKAudioTrack track;

        track = (getNumberOfTracks() > index) ? getTrackAtIndex(index) : null;
        if (track != null) {
            activateAudioSessionWithHandler(new RunBlock() {
                @Override
                public void run(Object parameters) {
                    mAudioPlayer.prepareWithURL(track.getURL(), track.getTime());
                    mAudioPlayer.play();
                }
            });
            mCurrentIndex = index;
            mCurrentTrack = track;
            BKAudioSession.resignRemoteControls();
            registerRemoteControls();
            if (mUpdateTimer == null) {
                startUpdateTimer();
            }
            didChangeState();
        }
    }

    // -----------------------------------------------------------
    // BKJukeBoxExportImpl
    // -----------------------------------------------------------

    // A script's call is a remote command, taken while a track is set (as registerRemoteControls
    // would have it); scripts run on their own queue, the player on the main thread.
    @Override
    public void scriptPlay(BKScriptContext context) {
        BaseKit.performBlockOnMainThread(new Runnable() { public void run() { if (mCurrentTrack != null) didFirePlayCommand(); } });
    }

    @Override
    public void scriptPause(BKScriptContext context) {
        BaseKit.performBlockOnMainThread(new Runnable() { public void run() { if (mCurrentTrack != null) didFirePauseCommand(); } });
    }

    @Override
    public void scriptNext(BKScriptContext context) {
        BaseKit.performBlockOnMainThread(new Runnable() { public void run() { if (mCurrentTrack != null) didFireNextTrackCommand(); } });
    }

    @Override
    public void scriptPrev(BKScriptContext context) {
        BaseKit.performBlockOnMainThread(new Runnable() { public void run() { if (mCurrentTrack != null) didFirePreviousTrackCommand(); } });
    }

    public void release() {
        // Only undoes the observer registration made in the constructor; playback and the timer
        // are left as they are.
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    /**
     * Each script call passes this bridge's context, cast back to BKScriptContext, to the matching
     * script method, which posts the work to the main thread.
     */
    public static class Bridge extends JSObject implements BKJukeBoxExport {
        private BKJukebox mJukebox;

        public Bridge(BKScriptContext context, BKJukebox jukebox) {
            super(context, BKJukeBoxExport.class);
            mJukebox = jukebox;
        }

        @Override
        public void play() {
            mJukebox.scriptPlay((BKScriptContext)getContext());
        }

        @Override
        public void pause() {
            mJukebox.scriptPause((BKScriptContext)getContext());
        }

        @Override
        public void next() {
            mJukebox.scriptNext((BKScriptContext)getContext());
        }

        @Override
        public void prev() {
            mJukebox.scriptPrev((BKScriptContext)getContext());
        }
    }
}
