/*
 * Hands out drawables from six per-type free lists and creates new ones only when a list is empty.
 * Each create method takes a pooled instance or builds one bound to this factory, then overwrites
 * its rect and type fields from the arguments. A drawable's own recycle() clears its references
 * and calls the matching recycle overload here, which puts it back on the list. The lists are
 * plain ArrayLists with no locking.
 */
package net.jalsavo.sbml.drawable;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Font;

public class DrawableFactory {

    /**
     * Free lists, one per type; an instance sits here only between its recycle() and the next
     * create call for that type.
     */
    private final ArrayList<RectDrawable>   mRectDrawables   = new ArrayList<RectDrawable>();
    private final ArrayList<TextDrawable>   mTextDrawables   = new ArrayList<TextDrawable>();
    private final ArrayList<LinesDrawable>  mLinesDrawables  = new ArrayList<LinesDrawable>();
    private final ArrayList<ImageDrawable>  mImageDrawables  = new ArrayList<ImageDrawable>();
    private final ArrayList<BorderDrawable> mBorderDrawables = new ArrayList<BorderDrawable>();
    private final ArrayList<ShadowDrawable> mShadowDrawables = new ArrayList<ShadowDrawable>();

    public BorderDrawable createBorderDrawable(float x,
                                               float y,
                                               float width,
                                               float height,
                                               float[] lineWidth,
                                               int[] lineColor,
                                               String[] lineStyle,
                                               float[] radius) {
        BorderDrawable drawable;
        // Reuses the oldest pooled instance, and remove(0) shifts the remaining entries, so each
        // reuse costs time in proportion to the pool size.
        if (mBorderDrawables.size() > 0) {
            drawable = mBorderDrawables.remove(0);
        } else {
            drawable = new BorderDrawable(this);
        }

        // Every field is assigned here, so nothing from the instance's earlier use carries over;
        // the arrays are stored by reference.
        drawable.setRect(x, y, width, height);
        drawable.lineWidth = lineWidth;
        drawable.lineColor = lineColor;
        drawable.lineStyle = lineStyle;
        drawable.radius = radius;

        return drawable;
    }

    /**
     * capMask is assigned along with the strings because ImageDrawable.recycle clears only name
     * and method.
     */
    public ImageDrawable createImageDrawable(float x,float y, float width, float height, String name, String method, int capMask) {
        ImageDrawable drawable;
        if (mImageDrawables.size() > 0) {
            drawable = mImageDrawables.remove(0);
        } else {
            drawable = new ImageDrawable(this);
        }

        drawable.setRect(x, y, width, height);
        drawable.name = name;
        drawable.method = method;
        drawable.capMask = capMask;

        return drawable;
    }

    /**
     * Unlike the other create methods, this one takes no rect and calls no setRect, so x, y and
     * height keep what the instance held before, or 0 when new. Its width argument sets
     * LinesDrawable's own line width field, which hides Drawable.width.
     */
    public LinesDrawable createLinesDrawable(float[] points, int color, float width, boolean closed) {
        LinesDrawable drawable;
        if (mLinesDrawables.size() > 0) {
            drawable = mLinesDrawables.remove(0);
        } else {
            drawable = new LinesDrawable(this);
        }

        drawable.points = points;
        drawable.color = color;
        drawable.width = width;
        drawable.closed = closed;

        return drawable;
    }

    public RectDrawable createRectDrawable(float x, float y, float width, float height, int color, float[] radius) {
        RectDrawable drawable;
        if (mRectDrawables.size() > 0) {
            drawable = mRectDrawables.remove(0);
        } else {
            drawable = new RectDrawable(this);
        }

        drawable.setRect(x, y, width, height);
        drawable.color = color;
        drawable.radius = radius;

        return drawable;
    }

    /**
     * Sets the rect and all six shadow fields, so a reused instance carries nothing from its
     * previous use.
     */
    public ShadowDrawable createShadowDrawable(float x,
                                               float y,
                                               float width,
                                               float height,
                                               float[] radius,
                                               float offsetX,
                                               float offsetY,
                                               float blurRadius,
                                               float spreadRadius,
                                               int color) {
        ShadowDrawable drawable;
        if (mShadowDrawables.size() > 0) {
            drawable = mShadowDrawables.remove(0);
        } else {
            drawable = new ShadowDrawable(this);
        }

        drawable.setRect(x, y, width, height);
        drawable.radius = radius;
        drawable.offsetX = offsetX;
        drawable.offsetY = offsetY;
        drawable.blurRadius = blurRadius;
        drawable.spreadRadius = spreadRadius;
        drawable.color = color;

        return drawable;
    }

    public TextDrawable createTextDrawable(float x, float y, float width, float height, String text, Font font, int direction, int color, float[] matrix) {
        TextDrawable drawable;
        if (mTextDrawables.size() > 0) {
            drawable = mTextDrawables.remove(0);
        } else {
            drawable = new TextDrawable(this);
        }

        drawable.setRect(x, y, width, height);
        drawable.text = text;
        drawable.font = font;
        drawable.direction = direction;
        drawable.color = color;
        drawable.matrix = matrix;

        return drawable;
    }

    /**
     * No duplicate check is made: recycling the same drawable twice puts it in the list twice, and
     * two later create calls would return the same object.
     */
    public void recycle(BorderDrawable drawable) {
        mBorderDrawables.add(drawable);
    }

    public void recycle(ImageDrawable drawable) {
        mImageDrawables.add(drawable);
    }

    public void recycle(LinesDrawable drawable) {
        mLinesDrawables.add(drawable);
    }

    public void recycle(RectDrawable drawable) {
        mRectDrawables.add(drawable);
    }

    public void recycle(ShadowDrawable drawable) {
        mShadowDrawables.add(drawable);
    }

    public void recycle(TextDrawable drawable) {
        mTextDrawables.add(drawable);
    }

}
