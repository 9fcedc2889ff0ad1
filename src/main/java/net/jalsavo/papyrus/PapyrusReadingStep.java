/*
 * Holds one reading step: an identifier, a source string, a range given by location and length,
 * and a current position. Progress is the position measured from the start of the range.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.NSRange;

public class PapyrusReadingStep {

    private String mIdentifier;
    private String mSource;
    private long mLocation;
    private long mLength;
    private long mPosition;

    public PapyrusReadingStep(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public boolean containsLocation(long location) {
        // Builds a new NSRange from the current location and length on each call, so setter
        // changes take effect at once.
        if (new NSRange(mLocation, mLength).containsLocation(location)) {
            return true;
        } else {
            return false;
        }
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

    public long getPosition() {
        return mPosition;
    }

    public long getProgress() {
        // Not clamped: location 100 with position 130 gives 30, and a position of 90 gives -10.
        return mPosition - mLocation;
    }

    public NSRange getRange() {
        return new NSRange(mLocation, mLength);
    }

    public String getSource() {
        return mSource;
    }

    public void setLength(long length) {
        this.mLength = length;
    }

    public void setLocation(long location) {
        this.mLocation = location;
    }

    public void setPosition(long position) {
        this.mPosition = position;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

}
