/*
 * Shared geometry types and helpers: directions, a nine-way gravity with edge and centre
 * predicates, a latitude and longitude pair, orientation values with bit masks, and angle
 * conversions.
 */
package net.jalsavo.basekit;

public class BKGeometry {

    public enum BKDirection {
        None,
        Center,
        Left,
        Right,
        Up,
        Down
    }

    public enum BKGravity {
        Center,
        Top,
        Bottom,
        Left,
        Right,
        TopLeft,
        BottomLeft,
        TopRight,
        BottomRight;

        /**
         * Each predicate picks the gravities along one edge or centre line. For example, Top is
         * true for isTop and isHorzCenter and false for the other four.
         */
        public static boolean isBottom(BKGravity g) {
            return (g == BKGravity.Bottom || g == BKGravity.BottomLeft || g == BKGravity.BottomRight);
        }

        public static boolean isHorzCenter(BKGravity g) {
            return (g == BKGravity.Center || g == BKGravity.Top || g == BKGravity.Bottom);
        }

        public static boolean isLeft(BKGravity g) {
            return (g == BKGravity.Left || g == BKGravity.TopLeft || g == BKGravity.BottomLeft);
        }

        public static boolean isRight(BKGravity g) {
            return (g == BKGravity.Right || g == BKGravity.TopRight || g == BKGravity.BottomRight);
        }

        public static boolean isTop(BKGravity g) {
            return (g == BKGravity.Top || g == BKGravity.TopLeft || g == BKGravity.TopRight);
        }

        public static boolean isVertCenter(BKGravity g) {
            return (g == BKGravity.Center || g == BKGravity.Left || g == BKGravity.Right);
        }
    }

    public static class BKGeoLocation {
        public double latitude;
        public double longitude;
    }

    public enum BKOrientation {
        Unknown,
        Portrait,
        Landscape
    }

    public static final int BKOrientationMaskNone = 0;
    /**
     * Masks use enum ordinals as bit positions: Portrait at 1 gives 2, Landscape at 2 gives 4, so
     * All is 6 and Unknown has no bit. Reordering the enum changes the masks.
     */
    public static final int BKOrientationMaskPortrait = (1 << BKOrientation.Portrait.ordinal());
    public static final int BKOrientationMaskLandscape = (1 << BKOrientation.Landscape.ordinal());
    public static final int BKOrientationMaskAll = (BKOrientationMaskPortrait | BKOrientationMaskLandscape);

    public static float degreesToRadians(float angle) {
        // Converts in double through Math, then narrows to float.
        return (float)Math.toRadians(angle);
    }

    public static float radiansToDegrees(float angle) {
        return  (float)Math.toDegrees(angle);
    }

    /**
     * Places innerLength inside outerLength: (outerLength - innerLength) / divisor + origin. With a
     * divisor of 2 that centres innerLength in outerLength, offset by origin.
     */
    public static float centeredOffset(float outerLength, float innerLength, float divisor, float origin) {
        // Example: outer 100, inner 40, divisor 2 and origin 5 give (100 - 40) / 2 + 5 = 35.
        return (outerLength - innerLength) / divisor + origin;
    }
}
