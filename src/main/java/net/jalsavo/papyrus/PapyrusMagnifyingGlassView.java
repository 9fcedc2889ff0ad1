/*
 * A magnifier over a book view. An inner MirrorView paints a bitmap, set through setBitmap, scaled
 * around a mirror point. The outer view moves itself next to the touch point and hosts an image
 * view for the bezel. updateWithViewPoint is the entry point: it records the shape and power,
 * places the frame, then redraws the mirror. Drawing is skipped until both a bitmap and a mirror
 * point have been given.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusMagnifyingGlassView extends BKView {
    public PapyrusMagnifyingGlassView(Context context, PapyrusBookView bookView) {
        super(context);
        mBookView = bookView;
        mMirrorView = new MirrorView(getContext(), mBookView);
        addView(mMirrorView);
        mBezelView = new ImageView(getContext());
        addView(mBezelView);
        mAlpha = 1.0f;
        mBookView.getContentView();
    }

    public enum PapyrusMagnifyingGlassShape {
        HORIZONTAL_RECT, VERTICAL_RECT
    }

    /**
     * Shows the bitmap magnified so that the mirror point lands at the center of this view.
     */
    public class MirrorView extends View {
        private PapyrusBookView mBookView;
        private Point mMirrorPoint;
        private float mRadius;
        private float mMagnifyingPower;
        private Paint mPaint;
        private Matrix mMatrix;

        public MirrorView(Context context, PapyrusBookView bookView) {
            super(context);
            // Makes sure onDraw is called for this view.
            setWillNotDraw(false);
            setBackgroundColor(Color.WHITE);
            mBookView = bookView;
            mMagnifyingPower = 1.2f;
            mMatrix = new Matrix();
            mPaint = new Paint();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until a mirror point and a bitmap shader both exist, so the white
            // background shows instead.
            if (mMirrorPoint == null || mPaint.getShader() == null) {
                return;
            }
            Point center = getBounds().getCenter();
            // The matrix scales the bitmap by the power, then shifts it so the mirror point maps
            // to the center. Example: power 1.2, center (50,50) and mirror point (100,200) give a
            // shift of (-70,-190). The point scales to (120,240) and then moves to (50,50).
            float scaleFactor = mMagnifyingPower;
            float translationX = center.x - (mMirrorPoint.x * scaleFactor);
            float translationY = center.y - (mMirrorPoint.y * scaleFactor);
            mMatrix.reset();
            mMatrix.postScale(scaleFactor, scaleFactor);
            mMatrix.postTranslate(translationX, translationY);
            mPaint.getShader().setLocalMatrix(mMatrix);
            canvas.save();
            // drawPaint fills the whole canvas with the shader. CLAMP repeats edge pixels past the
            // bitmap's edges.
            canvas.drawPaint(mPaint);
            canvas.restore();
        }

        public void setBitmap(Bitmap bitmap) {
            // Replaces any earlier shader. It does not trigger a redraw, so the new bitmap shows
            // on the next invalidate.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(shader);
        }

        public void setFrame(RectF rectf) {
        }

        public void setMagnifyingPower(float magnifyingPower) {
            mMagnifyingPower = magnifyingPower;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public void updateWithMirrorPoint(Point mirrorPoint) {
            mMirrorPoint = mirrorPoint;
            invalidate();
        }
    }

    private int mCircleImageResID;
    private int mHRectImageResID;
    private int mVRectImageResID;
    private RectF mCirclePadding;
    private RectF mHRectPadding;
    private RectF mVRectPadding;
    private ImageView mBezelView;
    private float mAlpha;
    private Bitmap mCapturedBitmap;
    private Canvas mCapturedCanvas;
    private PapyrusMagnifyingGlassShape mGlassShape;
    private MirrorView mMirrorView;
    private PapyrusBookView mBookView;
    private float mVercialRectOffset;

    private void delayedUpdateWithViewPoint(Point mirrorPoint, Point viewPoint) {
        // The glass starts centered horizontally over the view point, with its bottom edge on the
        // point.
        Rect glassFrame = new Rect(viewPoint.x - (getBounds().width / 2), viewPoint.y - getBounds().height, getBounds().width, getBounds().height);
        // For the horizontal shape, x is kept within 0 and the parent frame's right edge, and the
        // glass is raised 20 more, stopping at 0. Example: bounds 100x60 and point (30,40) give x
        // -20, clamped to 0, and y -20-20, clamped to 0.
        if (mGlassShape == PapyrusMagnifyingGlassShape.HORIZONTAL_RECT) {
            if (glassFrame.x < 0) {
                glassFrame.x = 0;
            }
            else if (glassFrame.getMaxX() > UIView.getFrame((View)getParent()).getMaxX()) {
                glassFrame.x -= glassFrame.getMaxX() - UIView.getFrame((View)getParent()).getMaxX();
            }
            glassFrame.y -= 20;
            if (glassFrame.y < 0) {
                glassFrame.y = 0;
            }
        }
        else {
            // Any other shape, including a null shape, puts the glass a full width to the left and
            // lowers it by half its height, so it sits beside the point and is centered on it.
            // With the same example, x becomes -120, clamped to 0, and y becomes -20+30=10.
            glassFrame.x -= getBounds().width;
            if (glassFrame.x < 0) {
                glassFrame.x = 0;
            }
            else if (glassFrame.getMaxX() > UIView.getFrame((View)getParent()).getMaxX()) {
                glassFrame.x -= (glassFrame.getMaxX() - UIView.getFrame((View)getParent()).getMaxX());
            }
            glassFrame.y += (getBounds().height / 2);
            if (glassFrame.y < 0) {
                glassFrame.y = 0;
            }
        }
        setFrame(glassFrame);
        mMirrorView.updateWithMirrorPoint(mirrorPoint);
    }

    private void init(Context context) {
        Resources resources = getResources();
        mCircleImageResID = resources.getIdentifier("magnifying_glass_circle", "drawable", getContext().getPackageName());
        mHRectImageResID = resources.getIdentifier("magnifying_glass_rect_h", "drawable", getContext().getPackageName());
        mVRectImageResID = resources.getIdentifier("magnifying_glass_rect_v", "drawable", getContext().getPackageName());
        float scale = resources.getDisplayMetrics().density;
        // Paddings are given as left, top, right and bottom, and the dp amounts are multiplied by
        // display density to get pixels.
        mCirclePadding = new RectF(3 * scale, 2 * scale, 3 * scale, 9 * scale);
        mHRectPadding = new RectF(3 * scale, 1 * scale, 3 * scale, 16 * scale);
        mVRectPadding = new RectF(1 * scale, 3 * scale, 16 * scale, 3 * scale);
        mVercialRectOffset = 10 * scale;
    }


    /**
     * An equal value returns early. Otherwise a zero-length AlphaAnimation with fillAfter holds
     * the view at the new alpha. The animation does not change the view's own alpha property, so
     * getAlphaValue reports the stored value.
     */
    public void changeAlpha(float alpha) {
        if (mAlpha == alpha) { return; }
        mAlpha = alpha;
        Animation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }


    public float getAlphaValue() {
        return mAlpha;
    }


    /**
     * A power of zero or less keeps the previous power, which starts at 1.2. Positioning and
     * redraw run on every call.
     */
    public void updateWithViewPoint(Point mirrorPoint, Point viewPoint, float magnifyingPower, PapyrusMagnifyingGlassShape glassShape) {
        if (mGlassShape != glassShape) {
            mGlassShape = glassShape;
        }

        if (magnifyingPower > 0) {
            mMirrorView.setMagnifyingPower(magnifyingPower);
        }

        delayedUpdateWithViewPoint(mirrorPoint, viewPoint);
    }
}
