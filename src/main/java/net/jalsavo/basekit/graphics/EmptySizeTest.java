package net.jalsavo.basekit.graphics;

/**
 * The one size comparison the views use, e.g. "no size set yet" as isSizeEqual(0, 0, size).
 */
public class EmptySizeTest {

    /**
     * True when size is width x height. A null size counts as a match, so an unset size reads as
     * empty.
     */
    public static boolean isSizeEqual(float width, float height, Size size) {
        return size == null || (size.width == width && size.height == height);
    }
}
