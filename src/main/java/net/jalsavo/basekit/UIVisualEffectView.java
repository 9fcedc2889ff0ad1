package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Shows its effect over what lies behind it. For a blur, setNeedsRendering draws the superview
 * without this view into a bitmap at 1/8 of the size; drawing that bitmap back at full size with
 * filtering blurs it, and the style's tint goes on top.
 */
public class UIVisualEffectView extends UIView {

    private static final int DOWNSCALE = 8;

    private final UIVisualEffect mEffect;
    private Bitmap mRendering;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public UIVisualEffectView(Context context, UIVisualEffect effect) {
        super(context, new Rect(0, 0, 0, 0));
        mEffect = effect;
        setWillNotDraw(false);
    }

    /**
     * Captures the superview again, for when what lies behind has changed (e.g. a new image).
     */
    public void setNeedsRendering() {
        ViewGroup parent = (getParent() instanceof ViewGroup) ? (ViewGroup) getParent() : null;
        int width = getWidth() / DOWNSCALE;
        int height = getHeight() / DOWNSCALE;
        if (parent == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        canvas.translate(-getLeft(), -getTop());
        int visibility = getVisibility();
        setVisibility(View.INVISIBLE);
        parent.draw(canvas);
        setVisibility(visibility);
        mRendering = bitmap;
        invalidate();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        setNeedsRendering();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRendering != null) {
            canvas.drawBitmap(mRendering, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), mPaint);
        }
        canvas.drawColor(getTintColor());
    }

    private int getTintColor() {
        if (mEffect instanceof UIBlurEffect) {
            switch (((UIBlurEffect) mEffect).getStyle()) {
                case Dark:
                    return Color.argb(128, 0, 0, 0);
                case Light:
                    return Color.argb(77, 255, 255, 255);
                case Regular:
                    return Color.argb(26, 255, 255, 255);
            }
        }
        return Color.TRANSPARENT;
    }
}
