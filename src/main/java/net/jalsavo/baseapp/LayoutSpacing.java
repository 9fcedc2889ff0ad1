package net.jalsavo.baseapp;

/**
 * Places a length b inside a length a: (a - b) / divisor + origin. With a divisor of 2 that centres
 * b in a, offset by origin.
 */
public class LayoutSpacing {

    public static float centeredOffset(float a, float b, float divisor, float origin) {
        return (a - b) / divisor + origin;
    }
}
