/*
 * Mutable point of two floats, with field-wise copy and equality.
 */
package net.jalsavo.basekit.graphics;

public class Point implements Cloneable {
    public float x, y;

    public Point(float x_, float y_) {
        this.x = x_;
        this.y = y_;
    }

    /**
     * A shallow copy is enough because both fields are primitives; as the class is Cloneable, the
     * catch cannot run.
     */
    public Point clone() {
        try {
            return (Point) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public boolean equals(Object object) {
        if (object instanceof Point) {
            Point other = (Point) object;
            return (this.x == other.x) &&
                    (this.y == other.y);
        }
        // Any other object falls back to identity comparison.
        return super.equals(object);
    }
}
