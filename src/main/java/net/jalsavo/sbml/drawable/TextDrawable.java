/*
 * Holds the text, font, direction, color and matrix of one text drawable pooled by
 * DrawableFactory.
 */
package net.jalsavo.sbml.drawable;

import net.jalsavo.basekit.graphics.Font;

public class TextDrawable extends Drawable {

    public String text;
    public Font font;
    public int direction;
    public int color;

    public float[] matrix;

    public TextDrawable(DrawableFactory factory) {
        super(factory);
    }

    /**
     * Drops the object references (text, font and matrix) so a pooled instance doesn't keep them
     * alive; the int fields are overwritten on reuse.
     */
    @Override
    public void recycle() {
        this.text = null;
        this.font = null;
        this.matrix = null;

        DrawableFactory factory = getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

}
