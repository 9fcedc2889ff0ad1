package net.jalsavo.basekit;

/**
 * Keys of a now-playing info map (MPNowPlayingInfoCenter). MediaSession reads the values as these
 * types: title, artist and album title String; artwork MPMediaItemArtwork; playback duration and
 * elapsed playback time Long, in milliseconds; playback rate Float, above 0 while playing.
 */
public class MPMediaItem {
    public static final String MPMediaItemPropertyTitle = "title";
    public static final String MPMediaItemPropertyArtist = "artist";
    public static final String MPMediaItemPropertyAlbumTitle = "albumTitle";
    public static final String MPMediaItemPropertyArtwork = "artwork";
    public static final String MPMediaItemPropertyPlaybackDuration = "playbackDuration";
    public static final String MPNowPlayingInfoPropertyElapsedPlaybackTime = "elapsedPlaybackTime";
    public static final String MPNowPlayingInfoPropertyPlaybackRate = "playbackRate";
}
