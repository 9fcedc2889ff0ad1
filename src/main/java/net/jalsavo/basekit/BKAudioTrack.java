/*
 * Holds one track's URI, display metadata, album image and begin and end times, with getters and
 * setters and no checks. getTime copies the two times into a new BKMediaTime on each call, so
 * changing the returned object leaves the track unchanged.
 */
package net.jalsavo.basekit;

import android.net.Uri;

public class BKAudioTrack {

    private Uri mURL;
    private String mArtist;
    private String mAlbumTitle;
    private String mTitle;
    private UIImage mAlbumImage;
    /**
     * Same time units as BKMediaTime; getTime passes the values through unchanged.
     */
    private long mBeginTime;
    private long mEndTime;

    public Uri getURL() {
        return mURL;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public UIImage getAlbumImage() {
        return mAlbumImage;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getDuration() {
        // Plain difference with no handling for a missing end time, e.g. begin 5000 and end 0 give
        // -5000.
        return mEndTime - mBeginTime;
    }

    public BKMediaTime getTime() {
        // A new object is built on each call rather than cached, so each caller gets its own
        // BKMediaTime.
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(mBeginTime);
        time.setEndTime(mEndTime);
        return time;
    }

    public void setURL(Uri URL) {
        mURL = URL;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public void setAlbumTitle(String albumTitle) {
        mAlbumTitle = albumTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setAlbumImage(UIImage albumImage) {
        mAlbumImage = albumImage;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

}
