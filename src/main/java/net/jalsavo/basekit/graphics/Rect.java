/*
 * Axis-aligned rectangle in float coordinates, kept as an origin (x, y) plus width and height,
 * with the far edges derived as x + width and y + height. Every transform (ceil, floor, round,
 * inset, offset, intersection, union) builds and returns a new Rect and leaves this one untouched,
 * while the public fields can still be changed directly. Point and Size convert to and from it
 * through the constructors, origin() and size().
 */
package net.jalsavo.basekit.graphics;

public class Rect implements Cloneable {
    public float x, y;
    public float width, height;

    public Rect(float x_, float y_, float width_, float height_) {
        this.x = x_;
        this.y = y_;
        this.width = width_;
        this.height = height_;
    }

    public Rect(float x, float y, Size size) {
        this.x = x;
        this.y = y;
        this.width = size.width;
        this.height = size.height;
    }

    public Rect(Point point, Size size) {
        this.x = point.x;
        this.y = point.y;
        this.width = size.width;
        this.height = size.height;
    }

    public Rect(Rect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public Rect(Size size) {
        this.x = 0;
        this.y = 0;
        this.width = size.width;
        this.height = size.height;
    }

    /**
     * Rounds both edges up and recomputes width from the rounded far edge rather than ceiling the
     * width itself: {0.5, 0, 1.0, 1} gives x = 1, far edge ceil(1.5) = 2, width 1.
     */
    public Rect ceil() {
        float x = (float)Math.ceil(this.x);
        float y = (float)Math.ceil(this.y);
        float w = (float)Math.ceil(this.x + this.width) - x;
        float h = (float)Math.ceil(this.y + this.height) - y;
        return new Rect(x, y, w, h);
    }

    /**
     * Object.clone copies the four floats field by field; since Rect implements Cloneable, the
     * catch branch cannot be reached and null is not returned in practice.
     */
    public Rect clone() {
        try {
            return (Rect)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Strict comparisons leave the edges out: a point lying exactly on x or x + width is not
     * contained, and a rectangle with zero width or height contains no point.
     */
    public boolean contains(Point point) {
		return (this.x < point.x && this.x + this.width > point.x) &&
			   (this.y < point.y && this.y + this.height > point.y);
    }

    /**
     * Floats are compared exactly, so 0.1f + 0.2f against 0.3f can differ; for non-Rect arguments
     * Object.equals is identity, which was already ruled out above, so the result is false.
     */
    public boolean equals(Object object) {
        if (object == this)
            return true;

        if (object instanceof Rect) {
            Rect rect = (Rect)object;
            return this.x == rect.x &&
                   this.y == rect.y &&
                   this.width == rect.width &&
                   this.height == rect.height;
        }

        return super.equals(object);
    }

    /**
     * Same edge-based scheme as ceil but rounding down: {0.5, 0, 1.0, 1} gives x = 0, far edge
     * floor(1.5) = 1, width 1.
     */
    public Rect floor() {
        float x = (float)Math.floor(this.x);
        float y = (float)Math.floor(this.y);
        float w = (float)Math.floor(this.x + this.width) - x;
        float h = (float)Math.floor(this.y + this.height) - y;
        return new Rect(x, y, w, h);
    }

    public Point getCenter() {
        float x = this.x + this.width / 2.0f;
        float y = this.y + this.height / 2.0f;
        return new Point(x, y);
    }

    public float getMaxX() {
        return this.x + this.width;
    }

    public float getMaxY() {
        return this.y + this.height;
    }

    public float getMidX() {
        return this.x + this.width / 2.0f;
    }

    public float getMidY() {
        return this.y + this.height / 2.0f;
    }

    public float getMinX() {
        return this.x;
    }

    public float getMinY() {
        return this.y;
    }

    /**
     * Moves each side inward by dx or dy, so {0, 0, 10, 10}.inset(2, 3) gives {2, 3, 6, 4};
     * negative values grow the rectangle, and dx above half the width yields a negative width.
     */
    public Rect inset(float dx, float dy) {
        float x = this.x + dx;
        float y = this.y + dy;
        float w = this.width - (dx * 2.0f);
        float h = this.height - (dy * 2.0f);
        return new Rect(x, y, w, h);
    }

    /**
     * Takes the larger near edges and the smaller far edges; for rectangles that do not overlap
     * the size comes out zero or negative, e.g. {0,0,2,2} with {5,0,2,2} gives x 5, width 2 - 5 =
     * -3, so intersects tells whether the result is meaningful.
     */
    public Rect intersection(Rect rect) {
        float x = Math.max(this.x, rect.x);
        float y = Math.max(this.y, rect.y);
        float w = Math.min(this.getMaxX(), rect.getMaxX()) - x;
        float h = Math.min(this.getMaxY(), rect.getMaxY()) - y;
        return new Rect(x, y, w, h);
    }

    /**
     * Strict comparisons mean rectangles that only share an edge, such as {0,0,2,2} and {2,0,2,2},
     * do not intersect.
     */
    public boolean intersects(Rect rect) {
        return this.x < rect.x + rect.width &&
               rect.x < this.x + this.width &&
               this.y < rect.y + rect.height &&
               rect.y < this.y + this.height;
    }

    public Rect offset(float dx, float dy) {
        float x = this.x + dx;
        float y = this.y + dy;
        float w = this.width;
        float h = this.height;
        return new Rect(x, y, w, h);
    }

    public Point origin() {
        return new Point(this.x, this.y);
    }

    /**
     * Math.round on float rounds halves up, so {0.5, 0, 1.0, 1} gives x = 1, far edge round(1.5) =
     * 2, width 1; width is derived from the rounded far edge, as in ceil and floor.
     */
    public Rect round() {
        float x = Math.round(this.x);
        float y = Math.round(this.y);
        float w = Math.round(this.x + this.width) - x;
        float h = Math.round(this.y + this.height) - y;
        return new Rect(x, y, w, h);
    }

    public Size size() {
        return new Size(this.width, this.height);
    }

    /**
     * String.format without a locale uses the default format locale, so the decimal separator can
     * vary by device.
     */
    public String toString() {
        return String.format("{ %f, %f, %f, %f }", this.x, this.y, this.width, this.height);
    }

    /**
     * Smallest rectangle covering both: {0,0,2,2} with {5,1,2,2} gives x 0, y 0, width max(2,7) -
     * 0 = 7, height max(2,3) - 0 = 3.
     */
    public Rect union(Rect rect) {
        float x = Math.min(this.x, rect.x);
        float y = Math.min(this.y, rect.y);
        float w = Math.max(this.getMaxX(), rect.getMaxX()) - x;
        float h = Math.max(this.getMaxY(), rect.getMaxY()) - y;
        return new Rect(x, y, w, h);
    }

    /**
     * Holds the same five fields as the top-level FontSpec; none of Rect's own methods use it.
     */
    public static class FontSpec {
        public String family;
        public float size;
        public int weight;
        public int style;
        public boolean noScale;

        public FontSpec(String family, float size, int weight, int style, boolean noScale) {
            this.family = family;
            this.size = size;
            this.weight = weight;
            this.style = style;
            this.noScale = noScale;
        }
    }
}
