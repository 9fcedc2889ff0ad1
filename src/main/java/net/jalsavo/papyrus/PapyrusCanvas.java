/*
 * Draws box borders, images, text, lines and filled rectangles onto an Android Canvas that the
 * caller assigns with setCanvas before any drawing. Borders, lines, arcs and rectangles share one
 * Paint, so the color, stroke width and dash effect set by one call stay in effect for the next
 * unless that call resets them. drawBorders paints each side separately. It clips to a trapezoid
 * when that side's corner is square, then strokes a line along the middle of the border using the
 * __moveTo/__lineTo pen position, and adds half of each rounded corner with __drawArc. Angles are
 * written as multiples of pi and converted to degrees before they reach Canvas.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Font;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PapyrusCanvas {
    public static final int CAP_BOTTOM = 2;
    public static final int CAP_TOP = 1;
    /**
     * Values for drawText's inlineDirection. Only INLINEDIRECTION_TOP_TO_BOTTOM is tested there,
     * so every other value draws the string as one horizontal run.
     */
    public static final int INLINEDIRECTION_BIDIRECTIONAL = 0;
    public static final int INLINEDIRECTION_LEFT_TO_RIGHT = 1;
    public static final int INLINEDIRECTION_RIGHT_TO_LEFT = 2;
    public static final int INLINEDIRECTION_TOP_TO_BOTTOM = 3;
    /**
     * Side indices run 0 top, 1 right, 2 bottom, 3 left. drawBorders indexes its arrays in this
     * order, and __clipBorderRegion uses the same order for its edge argument.
     */
    public static final int SIDE_BOTTOM = 2;
    public static final int SIDE_LEFT = 3;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_TOP = 0;

    /**
     * Target canvas. It is null until setCanvas is called, and every draw method dereferences it.
     */
    private Canvas __mImpl;
    /**
     * Built with bitmap filtering and anti-aliasing on. Its color, stroke width and path effect
     * carry over between calls unless a call resets them.
     */
    private Paint __mPaint;
    /**
     * Pen position for __lineTo. __moveTo sets it, and each drawn segment advances it to the
     * segment's end.
     */
    private float __mAnchorX;
    private float __mAnchorY;

    public PapyrusCanvas()
    {
        this.__mPaint = new Paint();

        this.__mPaint.setFilterBitmap(true);
        this.__mPaint.setAntiAlias(true);
    }

    /**
     * Sets a dash pattern on the shared paint from a style name; the intervals alternate on and
     * off lengths. For example, "dash-3-1" yields {3, 1}. Any unmatched name clears the effect, so
     * the stroke is continuous. lineStyle must not be null because equals is called on it.
     */
    private void __setLineStyle(String lineStyle)
    {
        float[] intervals = null;

        if (lineStyle.equals("stitch")) {
            intervals = new float[] {6, 2, 2, 4};
        }
        else if (lineStyle.equals("dashed")) {
            intervals = new float[] {4, 4};
        }
        else if (lineStyle.equals("dotted")) {
            intervals = new float[] {2, 2};
        }
        else if (lineStyle.startsWith("dash-")) {
            // The text after the five-character "dash-" prefix is split on hyphens, and each piece
            // is parsed with NSString.floatValue.
            String strings[] = lineStyle.substring(5).split("-");
            intervals = new float[strings.length];

            for (int i = 0; i < strings.length; i++) {
                intervals[i] = NSString.floatValue(strings[i]);
            }
        }

        if (intervals != null) {
            // Phase 0 starts each border at the beginning of its first dash.
            DashPathEffect dashEffect = new DashPathEffect(intervals, 0);

            this.__mPaint.setPathEffect(dashEffect);
        }
        else {
            this.__mPaint.setPathEffect(null);
        }
    }

    // Converts an angle given in multiples of pi to degrees.
    private static float __radianDivPiToDegree(double radian)
    {
        // Example: 1.25, which is five quarters of pi, becomes 225 degrees.
        return (float)(radian * 180);
    }

    /**
     * Appends an arc of the circle centered at (x, y) to path, with angles in multiples of pi.
     * Passing false to arcTo joins the arc to the previous point with a straight line rather than
     * starting a new contour, and fillRect gets its straight sides this way.
     */
    private static void __addArcTo(Path path, float x, float y, float radius,
                                   float startAngle, float endAngle)
    {
        RectF rectF = new RectF(x - radius, y - radius,
                x + radius, y + radius);

        float _startAngle = __radianDivPiToDegree(startAngle);
        float _sweepAngle = __radianDivPiToDegree(endAngle - startAngle);

        path.arcTo(rectF, _startAngle, _sweepAngle, false);
    }

    /**
     * Strokes an arc directly on the canvas for a rounded border corner. The paint style is forced
     * to STROKE for this call and then restored, so the arc is drawn as a line and the caller's
     * style is kept.
     */
    private void __drawArc(float x, float y, float radius,
                           float startAngle, float endAngle)
    {
        RectF rectF = new RectF(x - radius, y - radius,
                x + radius, y + radius);

        float _startAngle = __radianDivPiToDegree(startAngle);
        float _sweepAngle = __radianDivPiToDegree(endAngle - startAngle);

        Paint.Style _style = this.__mPaint.getStyle();
        this.__mPaint.setStyle(Paint.Style.STROKE);
        this.__mImpl.drawArc(rectF, _startAngle, _sweepAngle, false, __mPaint);
        this.__mPaint.setStyle(_style);
    }

    private void __moveTo(float x, float y)
    {
        this.__mAnchorX = x;
        this.__mAnchorY = y;
    }

    /**
     * Draws a segment from the pen position to (x, y), then moves the pen there so the next call
     * continues from this point.
     */
    private void __lineTo(float x, float y)
    {
        this.__mImpl.drawLine(this.__mAnchorX, this.__mAnchorY, x, y, this.__mPaint);
        this.__moveTo(x, y);
    }

    /**
     * Intersects the canvas clip with a trapezoid for one border edge. The outer side spans the
     * full box, and the inner side is shortened by the widths of the two neighbouring borders, so
     * adjacent colors meet on a diagonal at the corners. Widths below 1 count as 1, and floor and
     * ceil widen the outer box to whole pixels. The caller's save/restore removes the clip.
     */
    private void __clipBorderRegion(int edge, float x, float y, float width, float height,
                                    float borderWidths[])
    {
        float right = (float)Math.ceil(x + width);
        float bottom = (float)Math.ceil(y + height);
        float left = (float)Math.floor(x);
        float top = (float)Math.floor(y);

        Path clipPath = new Path();

        // Example for the top edge, with a box from 0,0 to 100,100, top width 4, right width 2 and
        // left width 3: the points are (0,0), (100,0), (98,4) and (3,4). Any edge value other than
        // 0, 1 or 2 is treated as the left edge.
        if (edge == 0) {
            clipPath.moveTo(left, top);
            clipPath.lineTo(right, top);
            clipPath.lineTo((float)Math.ceil(right - Math.max(borderWidths[1], 1)), (float)Math.floor(top + Math.max(borderWidths[0], 1)));
            clipPath.lineTo((float)Math.floor(left + Math.max(borderWidths[3], 1)), (float)Math.floor(top + Math.max(borderWidths[0], 1)));
        }
        else if (edge == 1) {
            clipPath.moveTo(right, top);
            clipPath.lineTo(right, bottom);
            clipPath.lineTo((float)Math.ceil(right - Math.max(borderWidths[1], 1)), (float)Math.ceil(bottom - Math.max(borderWidths[2], 1)));
            clipPath.lineTo((float)Math.ceil(right - Math.max(borderWidths[1], 1)), (float)Math.floor(top + Math.max(borderWidths[0], 1)));
        }
        else if (edge == 2) {
            clipPath.moveTo(right, bottom);
            clipPath.lineTo(left, bottom);
            clipPath.lineTo((float)Math.floor(left + Math.max(borderWidths[3], 1)), (float)Math.ceil(bottom - Math.max(borderWidths[2], 1)));
            clipPath.lineTo((float)Math.ceil(right - Math.max(borderWidths[1], 1)), (float)Math.ceil(bottom - Math.max(borderWidths[2], 1)));
        }
        else {
            clipPath.moveTo(left, bottom);
            clipPath.lineTo(left, top);
            clipPath.lineTo((float)Math.floor(left + Math.max(borderWidths[3], 1)), (float)Math.floor(top + Math.max(borderWidths[0], 1)));
            clipPath.lineTo((float)Math.floor(left + Math.max(borderWidths[3], 1)), (float)Math.ceil(bottom - Math.max(borderWidths[2], 1)));
        }

        clipPath.close();

        try {
            this.__mImpl.clipPath(clipPath);
        }
        catch (UnsupportedOperationException e) {
            try {
                // Fall back to a software layer and retry the clip.
                Field field = this.getClass().getField("LAYER_TYPE_SOFTWARE");
                int layerType = field.getInt(this);

                Method setLayerType = this.getClass().getMethod("setLayerType", int.class, Paint.class);

                setLayerType.invoke(this, layerType, null);

                this.__mImpl.clipPath(clipPath);
            }
            catch (Throwable e2) {
            }
        }
    }

    /**
     * Strokes each of the four borders with its own width, color and style. The arrays are indexed
     * 0 top, 1 right, 2 bottom, 3 left and need four entries; borderRadii may be null for square
     * corners. Each border is a line along its own middle, so a 4-pixel top border at y 10 runs at
     * y 12. Each rounded corner is split into two 45-degree arcs, one drawn by each of the two
     * sides that meet there, so the color changes at the corner's midpoint.
     */
    public void drawBorders(float x, float y, float width, float height,
                            float lineWidths[], int lineColors[], String lineStyles[],
                            float borderRadii[])
    {
        for (int edge = 0; edge < 4; edge++) {
            // A side with zero or negative width is skipped, and so is its half of each corner
            // arc.
            if (lineWidths[edge] <= 0) continue;

            float right = (float) Math.ceil(x + width);
            float bottom = (float) Math.ceil(y + height);
            float left = (float) Math.floor(x);
            float top = (float) Math.floor(y);

            this.__mImpl.save();

            // Widths under 1 are stroked 1 pixel wide, matching the minimum that
            // __clipBorderRegion uses.
            this.__mPaint.setStrokeWidth(Math.max(lineWidths[edge], 1));
            this.__mPaint.setColor(lineColors[edge]);
            this.__setLineStyle(lineStyles[edge]);

            // A side is clipped only when its own radius is zero. borderRadii[edge] is the corner
            // where the side starts when going clockwise; for the top side, that is the top-left
            // corner.
            if (borderRadii == null || borderRadii[edge] == 0) {
                this.__clipBorderRegion(edge, x, y, width, height, lineWidths);
            }

            if (edge == 0) {
                float centerY = (float)Math.floor(top + Math.max(lineWidths[0], 1) / 2);

                if (borderRadii != null && borderRadii[0] > 0) {
                    float centerX = (float)Math.floor(left + Math.max(lineWidths[3], 1) / 2);

                    // Arc from 1.25 to 1.5 pi, which is 225 to 270 degrees: the half of the
                    // top-left corner nearest the top side. The circle's center is one radius
                    // right of and below the border's middle line.
                    __drawArc(centerX + borderRadii[0], centerY + borderRadii[0],
                            borderRadii[0], 0.25f * 5, 0.25f * 6);

                    // The line starts half a pixel before the arc's end, floored. With the arc
                    // ending at x 20, the line starts at 19, so the two overlap.
                    this.__moveTo((float)Math.floor(centerX + borderRadii[0] - 0.5f), centerY);
                }
                else {
                    this.__moveTo(left, centerY);
                }

                if (borderRadii != null && borderRadii[1] > 0) {
                    float centerX = (float)Math.ceil(right - Math.max(lineWidths[1], 1) / 2);
                    this.__lineTo((float)Math.ceil(centerX - borderRadii[1] + 0.5f), centerY);
                    // Arc from 1.5 to 1.75 pi, which is 270 to 315 degrees: the half of the
                    // top-right corner nearest the top. The right side draws the other half.
                    this.__drawArc(centerX - borderRadii[1], centerY + borderRadii[1],
                            borderRadii[1], 0.25f * 6, 0.25f * 7);
                }
                else {
                    this.__lineTo(right, centerY);
                }
            }
            else if (edge == 1) {
                float centerX = (float)Math.ceil(right - Math.max(lineWidths[1], 1) / 2);

                if (borderRadii != null && borderRadii[1] > 0) {
                    float centerY = (float)Math.floor(top + Math.max(lineWidths[0], 1) / 2);

                    // Arc from 1.75 to 2 pi, which is 315 to 360 degrees, completing the top-right
                    // corner that the top side began.
                    __drawArc(centerX - borderRadii[1], centerY + borderRadii[1],
                            borderRadii[1], 0.25f * 7, 0.25f * 8);

                    this.__moveTo(centerX, (float)Math.floor(centerY + borderRadii[1] - 0.5f));
                }
                else {
                    this.__moveTo(centerX, top);
                }

                if (borderRadii != null && borderRadii[2] > 0) {
                    float centerY = (float)Math.ceil(bottom - Math.max(lineWidths[2], 1) / 2);

                    // The line stops half a pixel beyond the arc's start, rounded up, which
                    // mirrors the overlap at the start of each side.
                    this.__lineTo(centerX, (float)Math.ceil(centerY - borderRadii[2] + 0.5f));

                    // Arc from 0 to 0.25 pi, which is 0 to 45 degrees: the half of the
                    // bottom-right corner nearest the right side.
                    __drawArc(centerX - borderRadii[2], centerY - borderRadii[2],
                            borderRadii[2], 0.25f * 0, 0.25f * 1);
                }
                else {
                    this.__lineTo(centerX, bottom);
                }
            }
            else if (edge == 2) {
                // The bottom side is drawn from right to left, continuing clockwise around the
                // box.
                float centerY = (float)Math.ceil(bottom - Math.max(lineWidths[2], 1) / 2);

                if (borderRadii != null && borderRadii[2] > 0) {
                    float centerX = (float)Math.ceil(right - Math.max(lineWidths[1], 1) / 2);

                    // Arc from 0.25 to 0.5 pi, which is 45 to 90 degrees, completing the
                    // bottom-right corner.
                    __drawArc(centerX - borderRadii[2], centerY - borderRadii[2],
                            borderRadii[2], 0.25f * 1, 0.25f * 2);

                    this.__moveTo((float)Math.ceil(centerX - borderRadii[2] + 0.5f), centerY);
                }
                else {
                    this.__moveTo(right, centerY);
                }

                if (borderRadii != null && borderRadii[3] > 0) {
                    float centerX = (float)Math.floor(left + Math.max(lineWidths[3], 1) / 2);

                    this.__lineTo((float)Math.floor(centerX + borderRadii[3] - 0.5f), centerY);

                    // Arc from 0.5 to 0.75 pi, which is 90 to 135 degrees: the half of the
                    // bottom-left corner nearest the bottom.
                    __drawArc(centerX + borderRadii[3], centerY - borderRadii[3],
                            borderRadii[3], 0.25f * 2, 0.25f * 3);
                }
                else {
                    this.__lineTo(left, centerY);
                }
            }
            else {
                // The left side is drawn from bottom to top.
                float centerX = (float)Math.floor(left + Math.max(lineWidths[3], 1) / 2);

                if (borderRadii != null && borderRadii[3] > 0) {
                    float centerY = (float)Math.ceil(bottom - Math.max(lineWidths[2], 1) / 2);

                    // Arc from 0.75 to 1 pi, which is 135 to 180 degrees, completing the
                    // bottom-left corner.
                    __drawArc(centerX + borderRadii[3], centerY - borderRadii[3],
                            borderRadii[3], 0.25f * 3, 0.25f * 4);

                    this.__moveTo(centerX, (float)Math.ceil(centerY - borderRadii[3] + 0.5f));
                }
                else {
                    this.__moveTo(centerX, bottom);
                }

                if (borderRadii != null && borderRadii[0] > 0) {
                    float centerY = (float)Math.floor(top + Math.max(lineWidths[0], 1) / 2);

                    this.__lineTo(centerX, (float)Math.floor(centerY + borderRadii[0] - 0.5f));

                    // Arc from 1 to 1.25 pi, which is 180 to 225 degrees, completing the top-left
                    // corner that the top side began.
                    __drawArc(centerX + borderRadii[0], centerY + borderRadii[0],
                            borderRadii[0], 0.25f * 4, 0.25f * 5);
                }
                else {
                    this.__lineTo(centerX, top);
                }
            }

            // Removes this side's clip. The color, width and dash effect are not restored and
            // remain on the shared paint.
            this.__mImpl.restore();
        }
    }

    /**
     * Stretches the image's drawable into the rectangle. When imageRepeat is "pattern" and the
     * image is bitmap-backed, it tiles the image instead. Coordinates become whole pixels by
     * adding 0.5 and truncating: x 10.4 with width 20.2 gives left 10 and right 31. imageRepeat
     * must not be null.
     */
    public void drawImage(float x, float y, float width, float height,
                          UIImage image, String imageRepeat)
    {
        int left = (int)(x + 0.5f);
        int top = (int)(y + 0.5f);
        int right = (int)(x + width + 0.5f);
        int bottom = (int)(y + height + 0.5f);

        this.__mPaint.setAlpha(255);

        if (imageRepeat.equals("pattern") && image.isBitmapDrawable()) {
            BitmapDrawable bitmapDrawable =
                    (BitmapDrawable) image.getDrawable();

            // When the image's scale is not 1, the scaled copy is tiled, so each tile appears at
            // the scaled size.
            if (image.getScale() != 1.0f) {
                bitmapDrawable = (BitmapDrawable)image.getScaledImage().getDrawable();
            }

            bitmapDrawable.setBounds(left, top, right, bottom);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bitmapDrawable.draw(this.__mImpl);
        }
        else {
            Drawable drawable = image.getDrawable();

            drawable.setBounds(left, top, right, bottom);
            drawable.draw(this.__mImpl);
        }
    }

    /**
     * Draws independent segments from a flat array of x0, y0, x1, y1 groups. The path effect is
     * not reset here, so the paint's current dash pattern applies.
     */
    public void drawLines(float[] clipReg, float lineWidth, int lineColor)
    {
        this.__mPaint.setColor(lineColor);
        this.__mPaint.setStrokeWidth(Math.max(lineWidth, 1));
        this.__mImpl.drawLines(clipReg, this.__mPaint);
    }

    /**
     * Draws text through the font's own Paint rather than the shared one. It changes that paint's
     * style, color and alignment in place, and those settings remain on the font afterward. font
     * must be a PapyrusFont.
     */
    public void drawText(float x, float y, float width, float height,
                         String text, Font font, int inlineDirection,
                         int textColor, float[] imageTransform)
    {
        PapyrusFont uiFont = (PapyrusFont)font;
        Paint paint = uiFont.getUIFont().getPaint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);

        paint.setTextAlign(Paint.Align.LEFT);

        // imageTransform holds nine values in the order that Matrix.setValues reads them. The
        // canvas is saved first so that the restore below removes the transform.
        if (imageTransform != null) {
            Matrix matrix = new Matrix();
            matrix.setValues(imageTransform);

            __mImpl.save();
            __mImpl.concat(matrix);
        }

        if (inlineDirection == INLINEDIRECTION_TOP_TO_BOTTOM) {
            // One character per line, stacked vertically.
            for (int i = 0; i < text.length(); i++) {
                String subtext = text.substring(i, i+1);

                // Each character's baseline is y plus the ascent, plus one line height for each
                // preceding character; the third character sits two line heights below the first.
                __mImpl.drawText(subtext, x, y + font.ascent() + font.lineHeight() * i, paint);
            }
        }
        else {
            // Canvas.drawText takes a baseline, so y is shifted by the font's ascent first.
            y += font.ascent();
            __mImpl.drawText(text, x, y, paint);
        }

        if (imageTransform != null) {
            __mImpl.restore();
        }
    }

    /**
     * Fills a rectangle, with rounded corners when borderRadii is given. Its four radii are
     * indexed top-left, top-right, bottom-right, bottom-left. Corners are rounded to whole pixels
     * in the same way as drawImage. A radius of 0 collapses that corner to a point.
     */
    public void fillRect(float x, float y, float width, float height,
                         int fillColor, float[] borderRadii)
    {
        if (borderRadii != null) {
            int left = (int)(x + 0.5f);
            int top = (int)(y + 0.5f);
            int right = (int)(x + width + 0.5f);
            int bottom = (int)(y + height + 0.5f);

            Path bezierPath = new Path();

            bezierPath.setFillType(Path.FillType.EVEN_ODD);

            // Quarter arcs are added clockwise: top-left from 180 to 270 degrees, top-right from
            // 270 to 360, bottom-right from 0 to 90 and bottom-left from 90 to 180. arcTo joins
            // each arc to the previous one with a straight side, and the fill closes the last gap.
            __addArcTo(bezierPath, left + borderRadii[0], top + borderRadii[0],
                borderRadii[0], 0.25f * 4, 0.25f * 6);

            __addArcTo(bezierPath, right - borderRadii[1], top + borderRadii[1],
                borderRadii[1], 0.25f * 6, 0.25f * 8);

            __addArcTo(bezierPath, right - borderRadii[2], bottom - borderRadii[2],
                borderRadii[2], 0.25f * 0, 0.25f * 2);

            __addArcTo(bezierPath, left + borderRadii[3], bottom - borderRadii[3],
                borderRadii[3], 0.25f * 2, 0.25f * 4);

            this.__mPaint.setColor(fillColor);
            // Sets FILL and clears any dash pattern left by drawBorders. Both settings stay on the
            // shared paint after this call.
            this.__mPaint.setStyle(Paint.Style.FILL);
            this.__mPaint.setPathEffect(null);

            this.__mImpl.drawPath(bezierPath, this.__mPaint);
        }
        else {
            // The square case clears the dash pattern but keeps the paint's current style. No
            // method in this class leaves that style as STROKE.
            this.__mPaint.setColor(fillColor);
            this.__mPaint.setPathEffect(null);

            int left = (int)(x + 0.5f);
            int top = (int)(y + 0.5f);
            int right = (int)(x + width + 0.5f);
            int bottom = (int)(y + height + 0.5f);

            this.__mImpl.drawRect(left, top, right, bottom, this.__mPaint);
        }
    }

    public Canvas getCanvas()
    {
        return this.__mImpl;
    }

    /**
     * Stores the reference as given. It must be set before any draw call.
     */
    public void setCanvas(Canvas impl)
    {
        this.__mImpl = impl;
    }
}
