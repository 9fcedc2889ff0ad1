/*
 * Maps linear progress in [0,1] to eased progress along a cubic Bézier curve from (0,0) to (1,1)
 * with two given inner control points. The constructor expands the points into cubic coefficients
 * for x(t) and y(t); progressAt bisects for the t whose x matches the input, then returns y(t).
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Point;

public class BKTimingFunction {

    /**
     * Tolerance on x at which the bisection stops; a larger value ends the search sooner but less
     * precisely.
     */
    public static final float EPSILON = 0.005f;
    private final float cx0, cy0;
    private final float cx1, cy1;
    private final float cx2, cy2;
    private final float cx3, cy3;

    public static BKTimingFunction easeIn() {
        return new BKTimingFunction(new Point(0.42f, 0), new Point(1.0f, 1.0f));
    }

    public static BKTimingFunction easeOut() {
        return new BKTimingFunction(new Point(0, 0), new Point(0.58f, 1.0f));
    }

    public static BKTimingFunction easeInOut() {
        return new BKTimingFunction(new Point(0.42f, 0), new Point(0.58f, 1.0f));
    }

    public static BKTimingFunction linear() {
        return new BKTimingFunction(new Point(0, 0), new Point(1.0f, 1.0f));
    }

    /**
     * For easeInOut the x coefficients become cx1 = 1.26, cx2 = −0.78, cx3 = 0.52, and the y
     * coefficients become 0, 3, −2.
     */
    public BKTimingFunction(Point p0, Point p1) {
        Point p2 = new Point(0.0f, 0.0f);
        Point p3 = new Point(1.0f, 1.0f);

        float dx0 = 3.0f * p0.x;
        float dy0 = 3.0f * p0.y;
        float dx1 = 3.0f * p1.x;
        float dy1 = 3.0f * p1.y;
        float dx2 = 3.0f * p2.x;
        float dy2 = 3.0f * p2.y;

        this.cx0 = p2.x;
        this.cy0 = p2.y;
        this.cx1 = dx0 - dx2;
        this.cy1 = dy0 - dy2;
        this.cx2 = dx2 - dx0 * 2.0f + dx1;
        this.cy2 = dy2 - 2.0f * dy0 + dy1;
        this.cx3 = p3.x - this.cx0 + dx0 - dx1;
        this.cy3 = p3.y - this.cy0 + dy0 - dy1;
    }

    public float getCurveXForValue(float value) {
        // Horner form of cx3·t³ + cx2·t² + cx1·t + cx0.
        return ((cx3 * value + cx2) * value + cx1) * value + cx0;
    }

    public float getCurveYForValue(float value) {
        return ((cy3 * value + cy2) * value + cy1) * value + cy0;
    }

    // Bisection search for the curve parameter whose x matches the given value.
    private float solveCurveX(float x) {
        if (x < 0.0f) {
            return 0.0f;
        } else if (x > 1.0f) {
            return 1.0f;
        }

        float t = x;
        float lo = 0.0f;
        float hi = 1.0f;

        while (lo < hi) {
            final float xCurrent = getCurveXForValue(t);
            if (Math.abs(xCurrent - x) < EPSILON) {
                return t;
            }
            // Narrowing assumes that x grows with t.
            if (x > xCurrent) {
                lo = t;
            } else {
                hi = t;
            }
            t = (hi - lo) * 0.5f + lo;
        }
        return t;
    }

    /**
     * For easeInOut at 0.5, x(0.5) = 0.5 on the first guess, so y(0.5) = 0.75 − 0.25 = 0.5.
     */
    public float progressAt(float progress) {
        return getCurveYForValue(solveCurveX(progress));
    }
}
