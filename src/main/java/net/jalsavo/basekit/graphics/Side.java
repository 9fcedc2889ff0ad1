package net.jalsavo.basekit.graphics;

/**
 * Insets of the four sides of a rect. The constructor takes them clockwise from the top, as
 * UIEdgeInsets does; UIGeometry.UIEdgeInsets is this class under its UIKit name.
 */
public class Side implements Cloneable {
    public float top, left, bottom, right;

    public Side(float top_, float right_, float bottom_, float left_) {
        this.top = top_;
        this.right = right_;
        this.bottom = bottom_;
        this.left = left_;
    }

    /**
     * Fields are primitives, so the shallow copy is independent.
     */
    public Side clone() {
        try {
            return (Side) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public boolean equals(Object object) {
        if (object instanceof Side) {
            Side other = (Side) object;
            return (this.top == other.top) &&
                    (this.left == other.left) &&
                    (this.bottom == other.bottom) &&
                    (this.right == other.right);
        }
        return super.equals(object);
    }
}
