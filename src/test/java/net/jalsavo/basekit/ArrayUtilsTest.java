package net.jalsavo.basekit;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Array helpers keep the element type of what they are given.
 */
public class ArrayUtilsTest {

    @Test
    public void toArrayGivesAnArrayOfTheTypeTheCallerAssigns() {
        String[] names = ArrayUtils.toArray(new ArrayList<String>(Arrays.asList("a", "b")));
        assertArrayEquals(new String[] { "a", "b" }, names);
    }
}
