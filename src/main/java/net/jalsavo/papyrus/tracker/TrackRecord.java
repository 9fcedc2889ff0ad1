/*
 * Plain holder for one reading track, filled through setters and read field by field by
 * TrackListRegisterRequest when it builds the upload body.
 */
package net.jalsavo.papyrus.tracker;

import java.util.Date;

/**
 * One stretch of reading: who read which item (and through which product and points), when it
 * started, for how many seconds, and where the reader stopped.
 */
public class TrackRecord {

    //============================================================================================
    //  Private Members

    private String mUser;
    private String mItem;
    private String mProduct;
    private String mPoints;
    /**
     * Stays null until setDate is called, and a null date is left out of the uploaded track.
     */
    private Date mDate;
    /**
     * Duration, location and volume are zero when never set, and zero is put into the upload map
     * as is rather than left out.
     */
    private long mDuration;
    private long mLocation;
    private long mVolume;

    //============================================================================================
    //  Properties

    public Date getDate() {
        return mDate;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getItem() {
        return mItem;
    }

    public long getLocation() {
        return mLocation;
    }

    public String getPoints() {
        return mPoints;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getUser() {
        return mUser;
    }

    public long getVolume() {
        return mVolume;
    }

    /**
     * Keeps the caller's Date object itself, and getDate hands back that same object, so changing
     * it afterwards changes this record.
     */
    public void setDate(Date date) {
        mDate = date;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setItem(String item) {
        mItem = item;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public void setPoints(String points) {
        mPoints = points;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

}
