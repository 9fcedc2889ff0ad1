/*
 * Holds a point array, color, line width and closed flag, pooled by DrawableFactory.
 */
package net.jalsavo.sbml.drawable;

public class LinesDrawable extends Drawable {

    public int    color;
    /**
     * Hides Drawable.width, so width used on a LinesDrawable reference means this line width, not
     * the rect width.
     */
    public float  width;
    public boolean closed;
    public float[] points;

    public LinesDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        this.points = null;

        DrawableFactory factory = getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

}
