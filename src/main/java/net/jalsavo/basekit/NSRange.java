package net.jalsavo.basekit;

/**
 * A run of indexes: location is the first one, length the count. The end (getMax) is exclusive,
 * so the range (2, 3) holds 2, 3 and 4. A default range is (0, 0).
 */
public class NSRange {
    public long location;
    public long length;

    public NSRange() {
        this(0, 0);
    }

    public NSRange(long location, long length) {
        this.location = location;
        this.length = length;
    }

    public long getMax() {
        return location + length;
    }

    public boolean containsLocation(long loc) {
        return (loc >= location) && (loc < getMax());
    }

    public boolean equals(Object object) {
        if (object instanceof NSRange) {
            NSRange other = (NSRange) object;
            return (this.location == other.location) &&
                    (this.length == other.length);
        }
        return super.equals(object);
    }

    public int hashCode() {
        return Long.hashCode(location) * 31 + Long.hashCode(length);
    }
}
