/*
 * Base for pooled drawables. It keeps the rectangle all subclasses share and a link back to the
 * factory whose pool recycle() returns the instance to.
 */
package net.jalsavo.sbml.drawable;

import java.lang.ref.WeakReference;

public abstract class Drawable {

    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * Weak, so drawables do not keep their factory alive; once it is collected, getFactory returns
     * null and a subclass's recycle just drops the instance.
     */
    private final WeakReference<DrawableFactory> mFactory;

    public Drawable(DrawableFactory factory) {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;

        mFactory = new WeakReference<DrawableFactory>(factory);
    }

    public DrawableFactory getFactory() {
        return mFactory.get();
    }

    public abstract void recycle();

    public void setRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

}
