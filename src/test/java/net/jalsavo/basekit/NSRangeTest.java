/*
 * Checks NSRange's location-and-length arithmetic, the NSString and NSArray helpers that take a
 * range, and NSArray.getSortedArray on Comparable elements. Each test builds its own values, and
 * no state is shared between tests.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Range arithmetic: the end is exclusive, which substring, removal and selection code rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class NSRangeTest {

    @Test
    public void substringAndRemovalUseTheExclusiveEnd() {
        // Location 2 with length 3 covers indices 2, 3 and 4, which gives "cde".
        assertEquals("cde", NSString.getSubstringWithRange("abcdefg", new NSRange(2, 3)));

        ArrayList<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));
        // Range (1, 2) removes indices 1 and 2, the "b" and the "c", from the list in place.
        NSArray.removeObjectsInRange(items, new NSRange(1, 2));
        assertEquals(Arrays.asList("a", "d", "e"), items);
    }

    @Test
    public void containsLocationFromLocationUpToButNotIncludingMax() {
        NSRange range = new NSRange(2, 3);
        // Max is location plus length, 2 + 3 = 5, the first location outside the range.
        assertEquals(5, range.getMax());
        assertFalse(range.containsLocation(1));
        assertTrue(range.containsLocation(2));
        assertTrue(range.containsLocation(4));
        assertFalse(range.containsLocation(5));
        // A range of length 0 contains nothing, not even its own location.
        assertFalse(new NSRange(3, 0).containsLocation(3));
    }

    @Test
    public void rangesAreEqualByLocationAndLengthAndDefaultIsEmptyAtZero() {
        // The no-argument constructor gives a range equal to (0, 0).
        assertEquals(new NSRange(0, 0), new NSRange());
        // The int and long constructors give equal ranges for the same numbers.
        assertEquals(new NSRange(4, 2), new NSRange(4L, 2L));
        assertNotEquals(new NSRange(4, 2), new NSRange(4, 3));
        assertNotEquals(new NSRange(4, 2), new NSRange(5, 2));
    }

    /** A sort by compareTo finds one declared for a supertype (java.sql.Date's, for Date) and one of a class that is not public. */
    @Test
    public void sortedArrayCallsTheCompareToOfASupertypeAndOfAClassThatIsNotPublic() {
        // java.sql.Date.valueOf reads the yyyy-mm-dd form and toString prints it back the same
        // way, so the sorted list prints as the dates in ascending order.
        ArrayList<java.sql.Date> dates = new ArrayList<>(Arrays.asList(java.sql.Date.valueOf("2024-03-01"), java.sql.Date.valueOf("2024-01-01"), java.sql.Date.valueOf("2024-02-01")));
        assertEquals("[2024-01-01, 2024-02-01, 2024-03-01]", NSArray.getSortedArray(dates).toString());
        ArrayList<Mark> marks = new ArrayList<>(Arrays.asList(new Mark(3), new Mark(1), new Mark(2)));
        assertEquals("[1, 2, 3]", NSArray.getSortedArray(marks).toString());
    }

    /**
     * A private nested class, so the sort must reach a compareTo declared on a class that is not
     * public. toString prints the number, so the sorted list reads [1, 2, 3].
     */
    private static class Mark implements Comparable<Mark> {
        private final int mNumber;

        Mark(int number) {
            mNumber = number;
        }

        @Override
        public int compareTo(Mark other) {
            return Integer.compare(mNumber, other.mNumber);
        }

        @Override
        public String toString() {
            return String.valueOf(mNumber);
        }
    }
}
