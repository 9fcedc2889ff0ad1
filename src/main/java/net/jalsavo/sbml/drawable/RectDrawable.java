/*
 * Holds a color and a radius array for a rect drawable pooled by DrawableFactory; recycle clears
 * only the array, since createRectDrawable overwrites the color.
 */
package net.jalsavo.sbml.drawable;

public class RectDrawable extends Drawable {

    public int color;
    public float[] radius;

    public RectDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        this.radius = null;

        DrawableFactory factory = getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

}
