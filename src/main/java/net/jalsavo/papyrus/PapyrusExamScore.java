/*
 * Holds one exam's scoring record: an identifier fixed at construction, the location and length it
 * covers, its score and total points, and whether it has been scored. Every other field starts at
 * zero or false and changes only through setters, so set the location and length before calling
 * containsLocation.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSRange;

public class PapyrusExamScore {

    private String mIdentifier;
    private long mLocation;
    private long mLength;
    private int mTotalScore;
    private int mTotalPoints;
    private boolean mScored;

    public PapyrusExamScore(String identifier) {
        mIdentifier = identifier;
    }

    public boolean containsLocation(long location) {
        // The range is rebuilt on each call from the current location and length.
        NSRange range = new NSRange(mLocation, mLength);
        return range.containsLocation(location);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public long getLength() {
        return mLength;
    }

    public long getLocation() {
        return mLocation;
    }

    public int getTotalPoints() {
        return mTotalPoints;
    }

    public int getTotalScore() {
        return mTotalScore;
    }

    public boolean isScored() {
        return mScored;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public void setScored(boolean scored) {
        mScored = scored;
    }

    public void setTotalPoints(int points) {
        mTotalPoints = points;
    }

    public void setTotalScore(int score) {
        mTotalScore = score;
    }
}
