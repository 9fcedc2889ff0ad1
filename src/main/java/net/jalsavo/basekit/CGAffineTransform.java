package net.jalsavo.basekit;

/**
 * An affine transform as in iOS: a point (x, y) maps to (a*x + c*y + tx, b*x + d*y + ty).
 * UIAnimation reads the fields to set a view's scale, rotation and translation.
 */
public class CGAffineTransform {

    public final double a, b, c, d, tx, ty;

    public CGAffineTransform(double a, double b, double c, double d, double tx, double ty) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
    }

    /**
     * t1 followed by t2: a point is mapped by t1, then by t2.
     */
    public static CGAffineTransform concat(CGAffineTransform t1, CGAffineTransform t2) {
        return new CGAffineTransform(t1.a * t2.a + t1.b * t2.c, t1.a * t2.b + t1.b * t2.d,
                t1.c * t2.a + t1.d * t2.c, t1.c * t2.b + t1.d * t2.d,
                t1.tx * t2.a + t1.ty * t2.c + t2.tx, t1.tx * t2.b + t1.ty * t2.d + t2.ty);
    }

    public static CGAffineTransform identity() {
        return new CGAffineTransform(1, 0, 0, 1, 0, 0);
    }

    public static CGAffineTransform makeRotation(float angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new CGAffineTransform(cos, sin, -sin, cos, 0, 0);
    }

    public static CGAffineTransform makeScale(float sx, float sy) {
        return new CGAffineTransform(sx, 0, 0, sy, 0, 0);
    }

    public static CGAffineTransform makeTranslation(float tx, float ty) {
        return new CGAffineTransform(1, 0, 0, 1, tx, ty);
    }
}
