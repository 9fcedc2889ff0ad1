/*
 * Holds the image name, method string and cap mask of one image drawable pooled by
 * DrawableFactory.
 */
package net.jalsavo.sbml.drawable;

public class ImageDrawable extends Drawable {

    public int capMask;
    public String method;
    public String name;

    public ImageDrawable(DrawableFactory factory) {
        super(factory);
    }

    /**
     * capMask is left as it is, since createImageDrawable overwrites it on reuse.
     */
    @Override
    public void recycle() {
        this.name = null;
        this.method  = null;

        DrawableFactory factory = getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

}
