/*
 * One instance, made when the class loads, holds seven MPRemoteCommand objects, one per control,
 * each created once and never replaced. Every getter returns the same object each time, so a
 * handler added through one getter stays on that command for the whole run.
 */
package net.jalsavo.basekit;

/**
 * The process-wide set of remote control commands.
 */
public class MPRemoteCommandCenter {

    /**
     * Made eagerly at class initialization, so it needs no DispatchOnce or locking, unlike the
     * default center of MPNowPlayingInfoCenter.
     */
    private static final MPRemoteCommandCenter sSharedCommandCenter = new MPRemoteCommandCenter();

    private final MPRemoteCommand mPlayCommand = new MPRemoteCommand();
    private final MPRemoteCommand mPauseCommand = new MPRemoteCommand();
    private final MPRemoteCommand mNextTrackCommand = new MPRemoteCommand();
    private final MPRemoteCommand mPreviousTrackCommand = new MPRemoteCommand();
    private final MPRemoteCommand mSkipForwardCommand = new MPRemoteCommand();
    private final MPRemoteCommand mSkipBackwardCommand = new MPRemoteCommand();
    private final MPRemoteCommand mChangePlaybackPositionCommand = new MPRemoteCommand();

    public static MPRemoteCommandCenter getSharedCommandCenter() {
        return sSharedCommandCenter;
    }

    /**
     * Private so that getSharedCommandCenter is the only way to reach the commands.
     */
    private MPRemoteCommandCenter() {
    }

    public MPRemoteCommand getPlayCommand() {
        return mPlayCommand;
    }

    public MPRemoteCommand getPauseCommand() {
        return mPauseCommand;
    }

    public MPRemoteCommand getNextTrackCommand() {
        return mNextTrackCommand;
    }

    public MPRemoteCommand getPreviousTrackCommand() {
        return mPreviousTrackCommand;
    }

    public MPRemoteCommand getSkipForwardCommand() {
        return mSkipForwardCommand;
    }

    public MPRemoteCommand getSkipBackwardCommand() {
        return mSkipBackwardCommand;
    }

    public MPRemoteCommand getChangePlaybackPositionCommand() {
        return mChangePlaybackPositionCommand;
    }
}
