/*
 * Holds the color, offsets, blur, spread and radius of a shadow drawable pooled by
 * DrawableFactory. recycle clears only the radius array, since createShadowDrawable overwrites
 * every other field.
 */
package net.jalsavo.sbml.drawable;

public class ShadowDrawable extends Drawable {

    public int color;
    public float offsetX;
    public float offsetY;
    public float blurRadius;
    public float spreadRadius;
    public float[] radius;

    public ShadowDrawable(DrawableFactory factory) {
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
