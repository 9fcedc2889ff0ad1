/*
 * Moves, scales and rotates the view to follow a two-finger gesture. touchesBegan stores the two
 * starting pointer positions and the view's center when pinching is enabled and exactly two
 * pointers are down. Each touchesMoved then rebuilds the whole transform from those stored values,
 * and an end or cancel is reported to the delegate. The static helpers supply the geometry this
 * math uses.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class BKPinchZoomView extends BKView {

    /**
     * Straight-line distance: for (0,0) and (3,4) the differences 3 and 4 give sqrt(9+16) = 5.
     */
    public static float getDistanceBetweenTwoPoints(Point p1, Point p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float)Math.sqrt(x * x + y * y) ;
    }

    /**
     * atan2 gives radians in [-π, π]; any result that is not positive is shifted up by 2π before
     * it is returned.
     */
    public static float getAngleBetweenTwoPoints(Point p1, Point p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        float angle = (float) Math.atan2(y, x);
        if (!(angle > 0)) {
            angle += (float) (Math.PI * 2);
        }
        return angle;
    }

    /**
     * The value is twice the signed area of the triangle p1, p2, p3, so its sign tells which way
     * the three points turn; collinear points give 0 and return false. For p1=(10,0), p2=(0,0),
     * p3=(0,10) it is 10*10 = 100, so true.
     */
    public static boolean isTestClockWiseForThreePoints(Point p1, Point p2, Point p3) {
        float value = (p2.x - p3.x) * p1.y + (p3.x - p1.x) * p2.y + (p1.x - p2.x) * p3.y;
        return (value > 0);
    }

    /**
     * Dot product of the vectors from p2 to p1 and from p2 to p3, so p2 is the vertex; dividing by
     * both lengths gives the cosine of the angle at p2.
     */
    public static float getInnerProductBetweenThreePoints(Point p1, Point p2, Point p3) {
        return (p1.x - p2.x) * (p3.x - p2.x) + (p1.y - p2.y) * (p3.y - p2.y);
    }

    public static boolean isCompareSignOfTwoValues(float value1, float value2) {
        return (value1 * value2 >= 0);
    }

    public static Point convertPoint(Point point, View fromView) {
        int[] location = new int[2];
        fromView.getLocationOnScreen(location);
        return new Point(location[0] + point.x, location[1] + point.y);
    }

    public static Point convertPoint(Point point, View fromView, View toView) {
        int[] from = new int[2];
        int[] to = new int[2];
        fromView.getLocationOnScreen(from);
        toView.getLocationOnScreen(to);
        return new Point(from[0] - to[0] + point.x, from[1] - to[1] + point.y);
    }

    private boolean mPinchEnabled;
    private boolean mZooming;
    private boolean mFloatable;
    private boolean mZoomable;
    private boolean mRotatable;
    private float mLastRotation;
    private float mZoomScale;
    /**
     * Zoom bounds. A value of 0 or less leaves that side unclamped, which is the default because
     * nothing here sets them except the setters.
     */
    private float mMinimumZoomScale;
    private float mMaximumZoomScale;
    private UIView mBaseView;
    private Point mInitialPoint1;
    private Point mInitialPoint2;
    private Point mInitialCenter;
    private Delegate mDelegate;

    public BKPinchZoomView(Context context) {
        super(context);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKPinchZoomView(Context context, Rect frame) {
        super(context, frame);
    }

    public interface Delegate {

        void zoomViewPinchBegunWithEvent(BKPinchZoomView zoomView, MotionEvent event);
        void zoomViewPinchEndedWithEvent(BKPinchZoomView zoomView, MotionEvent event);

    }

    public UIView getBaseView() {
        return mBaseView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public float getMaximumZoomScale() {
        return mMaximumZoomScale;
    }

    public float getMinimumZoomScale() {
        return mMinimumZoomScale;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mFloatable = true;
        mZoomable = true;
        mRotatable = true;
        mZoomScale = 1;
        mBaseView = (UIView)getParent();
    }

    public boolean isPinchEnabled() {
        return mPinchEnabled;
    }

    public boolean isZooming() {
        return mZooming;
    }

    /**
     * If the last move left a rotation, it first applies a rotation 0.1 radian nearer to zero and
     * clears mLastRotation. It then sets the identity transform and leaves pinch mode. mZoomScale
     * is not reset.
     */
    public void resetZoom() {
        if (mLastRotation != 0) {
            float del = 0.1f;
            float final_radian = (mLastRotation > 0) ? (mLastRotation - del) : (mLastRotation + del);
            setTransform(CGAffineTransform.makeRotation(final_radian));
            mLastRotation = 0;
        }
        setTransform(CGAffineTransform.identity());
        mZooming = false;
    }

    public void setBaseView(UIView baseView) {
        mBaseView = baseView;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setMaximumZoomScale(float maximumZoomScale) {
        mMaximumZoomScale = maximumZoomScale;
    }

    public void setMinimumZoomScale(float minimumZoomScale) {
        mMinimumZoomScale = minimumZoomScale;
    }

    /**
     * Enabling also turns on multiple and exclusive touch; disabling only clears the flag and
     * leaves those settings as they are.
     */
    public void setPinchEnabled(boolean pinchEnabled) {
        mPinchEnabled = pinchEnabled;
        if (pinchEnabled) {
            setMultipleTouchEnabled(true);
            setExclusiveTouch(true);
        }
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        if (mPinchEnabled && pointerCount == 2) {
            mInitialPoint1 = new Point(event.getX(0), event.getY(0));
            mInitialPoint2 = new Point(event.getX(1), event.getY(1));
            // The center is read in the base view's coordinates and moved into this view's
            // coordinates, so it can be compared with pointer positions.
            mInitialCenter = convertPoint(getCenter(), mBaseView, this);
            mLastRotation = 0;
            mZooming = true;
            mDelegate.zoomViewPinchBegunWithEvent(this, event);
        }
        else {
            super.touchesBegan(event);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mZooming) {
            mDelegate.zoomViewPinchEndedWithEvent(this, event);
        }
        super.touchesCancelled(event);
    }

    /**
     * While zooming, only the delegate hears of the end, and mZooming stays true until resetZoom;
     * touchesCancelled, by contrast, always passes the event on.
     */
    @Override
    public void touchesEnded(MotionEvent event) {
        if (mZooming) {
            mDelegate.zoomViewPinchEndedWithEvent(this, event);
        }
        else {
            super.touchesEnded(event);
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        if (mZooming) {
            int pointerCount = event.getPointerCount();
            if (pointerCount == 2) {
                // Each move starts from identity, so the result depends only on the initial and
                // current points, not on earlier moves. The translation, scale and rotation below
                // are combined and set once.
                CGAffineTransform transform = CGAffineTransform.identity();
                Point point1 = new Point(event.getX(0), event.getY(0));
                Point point2 = new Point(event.getX(1), event.getY(1));

                // Keeps the center at the same place relative to the two fingers. c1 and c2 are
                // the cosine and sine of the angle at the first starting point between the center
                // and the second point. The current finger vector is turned by that angle and
                // scaled by ratio to reach the new center. Example: starting points (0,0) and
                // (10,0) with center (0,10) give c1=0, c2=1 and ratio=1; with the fingers unmoved,
                // (10,0) turns to (0,10), so the translation is zero.
                if (mFloatable) {
                    float inner_product = getInnerProductBetweenThreePoints(mInitialCenter, mInitialPoint1, mInitialPoint2);
                    float distance1 = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float distance2 = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialCenter);
                    float c1 = inner_product / (distance1 * distance2);
                    float c2 = (float)Math.sqrt(1 - c1 * c1);
                    float dx, dy;
                    // c2 is never negative, so this orientation test picks the turn direction,
                    // matching the side of the finger line the center started on.
                    if (isTestClockWiseForThreePoints(mInitialPoint2, mInitialPoint1, mInitialCenter)) {
                        dx = c1 * (point2.x - point1.x) - c2 * (point2.y - point1.y);
                        dy = c1 * (point2.y - point1.y) + c2 * (point2.x - point1.x);
                    }
                    else {
                        dx = c1 * (point2.x - point1.x) + c2 * (point2.y - point1.y);
                        dy = c1 * (point2.y - point1.y) - c2 * (point2.x - point1.x);
                    }
                    float ratio = distance2 / distance1;
                    float x3 = point1.x + ratio * dx;
                    float y3 = point1.y + ratio * dy;
                    transform = CGAffineTransform.makeTranslation(x3 - mInitialCenter.x, y3 - mInitialCenter.y);
                }

                if (mZoomable) {
                    float dist = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float zdist = getDistanceBetweenTwoPoints(point1, point2);
                    // Scale is current spacing over starting spacing, so 50 over 100 gives 0.5;
                    // two starting points at the same spot give 1 instead of a division by zero.
                    mZoomScale = (dist == 0) ? 1 : (zdist / dist);
                    // Each bound applies only when positive: with minimum 0.5 and maximum 3, a raw
                    // 4 becomes 3 and a raw 0.2 becomes 0.5.
                    if (mMinimumZoomScale > 0 && mZoomScale < mMinimumZoomScale) {
                        mZoomScale = mMinimumZoomScale;
                    }
                    if (mMaximumZoomScale > 0 && mZoomScale > mMaximumZoomScale) {
                        mZoomScale = mMaximumZoomScale;
                    }
                    transform = CGAffineTransform.concat(CGAffineTransform.makeScale(mZoomScale, mZoomScale), transform);
                }

                if (mRotatable) {
                    float initalRadian = getAngleBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                    float finalRadian = getAngleBetweenTwoPoints(point1, point2);
                    // Rotation is the change in angle of the line from the first pointer to the
                    // second; it is also saved for resetZoom.
                    float angleRadians = finalRadian - initalRadian;
                    transform = CGAffineTransform.concat(CGAffineTransform.makeRotation(angleRadians), transform);
                    mLastRotation = angleRadians;
                }
                setTransform(transform);
            }
            else {
                // When the pointer count is no longer two, the delegate is told the pinch ended,
                // but mZooming is not cleared, so later moves still come here.
                mDelegate.zoomViewPinchEndedWithEvent(this, event);
            }
        }
        else {
            super.touchesMoved(event);
        }
    }

}
