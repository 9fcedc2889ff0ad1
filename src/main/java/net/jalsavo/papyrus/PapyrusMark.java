/*
 * Records a typed mark over a span of text, stored as a start location and length, along with its
 * source, volume, preview text and marked time. The comparator orders marks by location and then
 * by length. Equality compares location, length and preview text only, so type, source, volume and
 * time affect neither ordering nor equality.
 */
package net.jalsavo.papyrus;

import java.util.Comparator;
import java.util.Date;

import net.jalsavo.basekit.NSRange;

public class PapyrusMark {
    private String mType;
    private String mSource;
    private long mLocation;
    private long mLength;
    private Date mMarkedTime;
    private String mPreviewText;
    private long mVolume;

    /**
     * Ties on location put the shorter mark first. Marks with the same location and length compare
     * as 0 even when their preview text differs, although equals treats them as unequal.
     */
    public static Comparator<PapyrusMark> getComparator() {
        return new Comparator<PapyrusMark>() {
            @Override
            public int compare(PapyrusMark lhs, PapyrusMark rhs) {
                long lLocation = lhs.getLocation();
                long rLocation = rhs.getLocation();

                if (lLocation < rLocation) {
                    return -1;
                } else if (lLocation > rLocation) {
                    return 1;
                } else {
                    long lLength = lhs.getLength();
                    long rLength = rhs.getLength();
                    if (lLength < rLength) {
                        return -1;
                    } else if (lLength > rLength) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        };
    }

    public PapyrusMark(String type) {
        super();
        mType = type;
    }

    @Override
    public boolean equals(Object obj) {
        // Marks of different runtime classes are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        PapyrusMark mark = (PapyrusMark) obj;

        if (mLocation != mark.getLocation()) {
            return false;
        }

        if (mLength != mark.getLength()) {
            return false;
        }

        if (mPreviewText.equals(mark.getPreviewText()) == false) {
            return false;
        }

        return true;
    }

    public long getLength() {
        return mLength;
    }

    public long getLocation() {
        return mLocation;
    }

    public Date getMarkedTime() {
        return mMarkedTime;
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    /**
     * Builds a new range on every call, so changing the returned range does not affect the mark.
     */
    public NSRange getRange() {
        return new NSRange(mLocation, mLength);
    }

    public String getSource() {
        return mSource;
    }

    public String getType() {
        return mType;
    }

    public long getVolume() {
        return mVolume;
    }

    /**
     * Returns true when the mark covers the range's start, or when the mark starts inside the
     * range. For example, a mark at 10 with length 5 intersects a range at 12 of length 1 by the
     * first test, and a range at 5 of length 6 by the second. A range starting at 15 only touches
     * the mark's end and does not intersect.
     */
    public boolean intersectsWithRange(NSRange range) {
        if (mLocation <= range.location && (mLocation + mLength) > range.location) {
            return true;
        } else if (mLocation >= range.location && mLocation < (range.location + range.length)) {
            return true;
        } else {
            return false;
        }
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public void setMarkedTime(Date markedTime) {
        mMarkedTime = markedTime;
    }

    public void setPreviewText(String previewText) {
        mPreviewText = previewText;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setVolume(long volume) {
        mVolume = volume;
    }

}
