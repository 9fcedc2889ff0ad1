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
