/*
 * Canvas that draws into one fixed bitmap through a single shared Paint. The setters change that
 * Paint's color, stroke width and style, and drawLine and drawPath then draw with it. drawInCanvas
 * copies a rectangle of the bitmap onto another canvas at the same coordinates, also using that
 * Paint.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import net.jalsavo.basekit.graphics.Rect;

public class BitmapCanvas extends Canvas {
    private Bitmap mBitmap;
    /**
     * Shared by every draw call, so a setter affects all later drawing until it is changed again.
     */
    private Paint mPaint;

    public BitmapCanvas(Bitmap bitmap) {
        super(bitmap);
        mBitmap = bitmap;
        mPaint = new Paint();
    }

    public void clear() {
        // CLEAR mode writes transparent pixels over everything, whatever was drawn before.
        this.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public void drawInCanvas(Canvas canvas, Rect dirtyRect) {
        android.graphics.Rect dirtyRectFinal = new android.graphics.Rect();
        // The float rect is truncated to ints, e.g. x=10.7, width=5.5 gives left 10, right 16.
        dirtyRectFinal.left = (int)dirtyRect.x;
        dirtyRectFinal.top = (int)dirtyRect.y;
        dirtyRectFinal.right = (int)(dirtyRect.x + dirtyRect.width);
        dirtyRectFinal.bottom = (int)(dirtyRect.y + dirtyRect.height);
        // Source and destination are the same rectangle, so the region is copied unscaled to the
        // same place.
        canvas.drawBitmap(mBitmap, dirtyRectFinal, dirtyRectFinal, mPaint);
    }

    public void drawLine(float startX, float startY, float stopX, float stopY) {
        this.drawLine(startX, startY, stopX, stopY, mPaint);
    }

    public void drawPath(Path path) {
        this.drawPath(path, mPaint);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public Paint.Style getStyle() {
        return mPaint.getStyle();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setStyle(Paint.Style style) {
        mPaint.setStyle(style);
    }
}
