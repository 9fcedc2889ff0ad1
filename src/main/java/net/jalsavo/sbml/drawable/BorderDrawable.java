/*
 * Holds the four array settings of a border drawable, filled in by
 * DrawableFactory.createBorderDrawable and returned to its pool on recycle.
 */
package net.jalsavo.sbml.drawable;

public class BorderDrawable extends Drawable {

    public int[] lineColor;
    public String[] lineStyle;
    public float[] lineWidth;
    public float[] radius;

    public BorderDrawable(DrawableFactory factory) {
        super(factory);
    }

    /**
     * Clears the array references before pooling, so a pooled instance keeps none of them alive.
     */
    @Override
    public void recycle() {
        this.lineWidth = null;
        this.lineColor = null;
        this.lineStyle = null;
        this.radius = null;

        DrawableFactory factory = getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

}
