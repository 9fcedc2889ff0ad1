/*
 * Width and height pair used by Rect's constructors and Rect.size(). The rounding helpers and swap
 * return new instances, while setWidth and setHeight change this one in place.
 */
package net.jalsavo.basekit.graphics;

public class Size implements Cloneable {
    public float width, height;

    public Size() {
        this.width = 0.0f;
        this.height = 0.0f;
    }

    public Size(float width_, float height_) {
        this.width = width_;
        this.height = height_;
    }

    public Size ceil() {
        float width = (float) Math.ceil(this.width);
        float height = (float) Math.ceil(this.height);
        return new Size(width, height);
    }

    /**
     * Field-by-field copy via Object.clone; Size implements Cloneable, so the null branch is not
     * reached.
     */
    public Size clone() {
        try {
            return (Size) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Exact float comparison; there is no identity shortcut, and non-Size arguments fall to
     * Object.equals, which returns false for any other object.
     */
    public boolean equals(Object object) {
        if (object instanceof Size) {
            Size other = (Size) object;
            return (this.width == other.width) &&
                    (this.height == other.height);
        }
        return super.equals(object);
    }

    public Size floor() {
        float width = (float) Math.floor(this.width);
        float height = (float) Math.floor(this.height);
        return new Size(width, height);
    }

    /**
     * Both wider than tall, both taller than wide, or both exactly square; a square against a
     * landscape size is false. A zero height with positive width gives +Infinity and counts as
     * landscape, while 0x0 gives NaN, which fails every test, so it is false even against itself.
     */
    public boolean hasSameOrientation(Size other) {
        float selfRatio = this.width / this.height;
        float otherRatio = other.width / other.height;

        if (selfRatio > 1.0f && otherRatio > 1.0f)
            return true;
        if (selfRatio < 1.0f && otherRatio < 1.0f)
            return true;
        if (selfRatio == 1.0f && otherRatio == 1.0f)
            return true;
        return false;
    }

    /**
     * Math.round on float rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
     */
    public Size round() {
        float width = (float) Math.round(this.width);
        float height = (float) Math.round(this.height);
        return new Size(width, height);
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Returns a new Size with width and height exchanged, e.g. 4x3 becomes 3x4; this instance is
     * left unchanged.
     */
    public Size swap() {
        float height = this.height;
        float width = this.width;
        return new Size(height, width);
    }
}
