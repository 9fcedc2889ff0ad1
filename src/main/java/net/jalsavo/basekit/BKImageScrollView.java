/*
 * Shows one image inside a scroll view so it can be panned and pinch-zoomed, sizes the image by a
 * scale mode, and passes zoom events on to an optional delegate. Setters that change geometry
 * (image, scale mode, gravity, actual mode) call layoutImageView unless layout is locked. That
 * call resets the zoom, recomputes the image frame and content size, reapplies the zoom limits and
 * the stored zoom scale, and scrolls back to the origin. lockLayout holds back these relayouts
 * until commitLayout runs a single layout and unlocks. A double tap reaches zoomToPoint only while
 * zooming is enabled.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKImageScrollView extends BKView implements UIScrollView.Delegate, UIGestureRecognizer.Delegate {

    private BKScrollView mScrollView;
    private BKImageView mImageView;
    /**
     * Requested sizing mode: FILL gives aspect-fill, CENTER gives the image's natural size, and
     * any other mode gives this view's bounds.
     */
    private UIView.UIViewContentMode mScaleMode;
    /**
     * Kept even when unused, so that a later switch to FIT can apply it to the image view.
     */
    private BKGeometry.BKGravity mGravity;
    private BKImageScrollView.Delegate mDelegate;
    /**
     * Factor relative to the image's natural width, not a raw zoom scale; 0 selects the default of
     * twice natural size.
     */
    private float mMaximumImageScale;
    /**
     * Factor relative to the image's natural width; 0 selects a minimum zoom scale of 1.
     */
    private float mMinimumImageScale;
    /**
     * Last zoom scale set directly or reported when a zoom ends; every layout restores it.
     */
    private float mZoomScale;
    private boolean mLockLayout;
    /**
     * When true, an image frame wider than the image's natural width is replaced by the natural
     * size.
     */
    private boolean mActualMode;
    /**
     * Controls both the double-tap zoom and whether the scroll view is given a view to zoom.
     */
    private boolean mZoomable;

    public BKImageScrollView(Context context) {
        super(context);
    }

    public BKImageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKImageScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKImageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fits by height first and widens to fill the width if needed. Bounds 300x400 with image
     * 600x300: factor 2 gives 800x400, already wider than 300. Image 100x400: factor 0.25 gives
     * width 100, below 300, so the result is 300x1200.
     */
    public static Size getSizeAspectFill(Rect bounds, Size imageSize) {
        float factor = imageSize.width / imageSize.height;
        float resultHeight = bounds.height;
        float resultWidth = bounds.height * factor;

        if (resultWidth < bounds.width) {
            resultWidth = bounds.width;
            resultHeight = bounds.width / factor;
        }

        return new Size(resultWidth, resultHeight);
    }

    /**
     * Requires two taps; the handler is named as a string, so it must keep its name and its public
     * single-recognizer signature.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapGestureRecognizer = new UITapGestureRecognizer();
        tapGestureRecognizer.setDelegate( this );
        tapGestureRecognizer.setNumberOfTapsRequired(2);
        tapGestureRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(tapGestureRecognizer);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public boolean bouncesZoom() {
        return mScrollView.bouncesZoom();
    }

    /**
     * Lays out once if an image is set, then unlocks; it works whether or not lockLayout was
     * called first.
     */
    public void commitLayout() {
        if (mImageView.getImage() != null) {
            layoutImageView();
        }
        mLockLayout = false;
    }

    @Override
    public void didChangeSize(Size prevSize) {
        super.didChangeSize(prevSize);
        // Resizing this view changes the bounds that FILL and default modes size against, so the
        // image is laid out again unless locked.
        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch) {
        return true;
    }

    public void didTapWithGestureRecognizer(final UIGestureRecognizer gestureRecognizer) {
        if (mZoomable) {
            // The point is converted to image-view coordinates before it reaches zoomToPoint.
            Point touchPoint = gestureRecognizer.getLocationInView(mImageView);
            zoomToPoint(touchPoint);
        }
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public float getDecelerationRate() {
        return mScrollView.getDecelerationRate();
    }

    public BKImageScrollView.Delegate getDelegate() {
        return mDelegate;
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

    public UIImage getImage() {
        return mImageView.getImage();
    }

    public Rect getImageFrame() {
        // Subtracting the scroll offset gives the image's position as seen in this view: origin
        // (0,0) with offset (50,20) gives (-50,-20).
        float originX = mImageView.getOrigin().x - mScrollView.getContentOffset().x;
        float originY = mImageView.getOrigin().y - mScrollView.getContentOffset().y;
        float width = mImageView.getBounds().width;
        float height = mImageView.getBounds().height;
        return new Rect(originX, originY, width, height);
    }

    public Rect getImageFrameForScaleMode(UIView.UIViewContentMode scaleMode) {
        Size size = getImageSizeForScaleMode(scaleMode);
        // Only the width is compared, but the whole natural size is used, so the height follows
        // it: a 2000x1000 image with a 3000-wide frame becomes 2000x1000.
        if (mActualMode && size.width > mImageView.getImage().getSize().width) {
            size = mImageView.getImage().getSize();
        }

        return new Rect(size);
    }

    public Size getImageSizeForScaleMode(UIView.UIViewContentMode scaleMode) {
        if (scaleMode == UIView.UIViewContentMode.FILL) {
            return getSizeAspectFill(getBounds(), mImageView.getImage().getSize());

        } else if (scaleMode == UIView.UIViewContentMode.CENTER) {
            return mImageView.getImage().getSize();

        } else {
            return getBounds().size();
        }
    }

    public float getMaximumImageScale() {
        return mMaximumImageScale;
    }

    public float getMinimumImageScale() {
        return mMinimumImageScale;
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null when not zoomable leaves the scroll view with nothing to zoom.
        if (mZoomable) {
            return mImageView;
        }

        return null;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setUserInteractionEnabled(true);

        // Zero limits mean the defaults chosen in setMaximumImageScale and setMinimumImageScale.
        mScaleMode = UIView.UIViewContentMode.CENTER;
        mGravity = BKGeometry.BKGravity.Center;
        mMaximumImageScale = 0.0f;
        mMinimumImageScale = 0.0f;
        mZoomScale = 1.0f;
        mZoomable = true;

        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view and resizes with it, so only the image view needs
        // explicit layout.
        mScrollView = new BKScrollView(getContext(), this.getBounds());
        // flexible width | flexible height
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(false);
        mScrollView.setBounces(true);
        mScrollView.setBouncesZoom(true);
        mScrollView.setShowsHorizontalScrollIndicator(true);
        mScrollView.setShowsVerticalScrollIndicator(true);
        this.addView(mScrollView);

        // Starts empty and without autoresizing, because layoutImageView sets its frame directly
        // each time.
        mImageView = new BKImageView(this.getContext(), new Rect(0.0f, 0.0f, 0.0f, 0.0f));
        mImageView.setAutoresizingMask(UIViewAutoresizingNone);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // The inner view stretches to its frame; this view does the aspect sizing itself, except
        // in FIT mode.
        mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        mImageView.setConstraintEnabled(true);
        mScrollView.addView(mImageView);
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    public void layoutImageView() {
        // Zoom is reset to 1 first so the frame, the content size and the width-based zoom limits
        // below are all worked out unzoomed.
        mScrollView.setZoomScale(1.0f);
        mImageView.setFrame(getImageFrameForScaleMode(mScaleMode));
        mScrollView.setContentSize(mImageView.getBounds().size());
        // The limits depend on the new image-view width, so they are reapplied from the stored
        // factors.
        this.setMaximumImageScale(mMaximumImageScale);
        this.setMinimumImageScale(mMinimumImageScale);
        // Restores the stored zoom after the limits are in place, then shows the top-left corner.
        mScrollView.setZoomScale(mZoomScale);
        mScrollView.setContentOffset(new Point(0.0f, 0.0f));
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    public boolean pointInsideImage(Point point) {
        return this.getImageFrame().contains(point);
    }

    @Override
    public void release() {
        super.release();
        mImageView.release();
    }

    public void scrollToBottom() {
        float originX = mImageView.getOrigin().x;
        // Aligns the image's bottom edge with the scroll view's: a 1000-high image in a 400-high
        // view gives offset 600; shorter images are not scrolled.
        float originY = mImageView.getBounds().height - mScrollView.getBounds().height;
        if (originY > 0.0f) {
            mScrollView.setContentOffset(new Point(originX, originY));
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View index, float scale) {
        // Stored so that the next layout restores the zoom the user ended on.
        mZoomScale = scale;
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidEndZooming(this, scale);
        }
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.imageScrollViewDidZoom(this);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
        // 아무일도 하지 않음
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View index) {
        if (mDelegate != null) {
            mDelegate.imageScrollViewWillBeginZooming(this);
        }
    }

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;
        if (mImageView.getImage() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setBouncesZoom(boolean bouncesZoom) {
        mScrollView.setBouncesZoom(bouncesZoom);
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setDecelerationRate(float decelerationRate) {
        mScrollView.setDecelerationRate(decelerationRate);
    }

    public void setDelegate(BKImageScrollView.Delegate delegate) {
        mDelegate = delegate;
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        // Gravity takes effect only in FIT mode; otherwise the image view stays centered.
        if (mScaleMode == UIView.UIViewContentMode.FIT) {
            mImageView.setGravity(gravity);
        } else {
            mImageView.setGravity(BKGeometry.BKGravity.Center);
        }

        mGravity = gravity;

        if (mImageView.getImage() != null && !mLockLayout) {
            layoutImageView();
        }
    }

    public void setImage(UIImage image) {
        mImageView.setImage(image);
        if (mImageView.getImage() != null && !mLockLayout) {
            this.layoutImageView();
        }

        // Runs even when no image is set or layout is locked, so the stored zoom is always pushed
        // to the scroll view.
        mScrollView.setZoomScale(mZoomScale);
    }

    public void setMaximumImageScale(float maximumImageScale) {
        if (mImageView.getImage() != null) {
            // Image 1000 wide in a 250-wide view gives 4; factor 0.5 gives 2, factor 0 gives 8.
            // The result is never below 1.
            float imageMaxScale = mImageView.getImage().getSize().width / mImageView.getBounds().width;
            float maximumZoomScale = imageMaxScale * maximumImageScale;

            if (maximumZoomScale == 0.0f) {
                maximumZoomScale = imageMaxScale * 2.0f;
            }

            mScrollView.setMaximumZoomScale(Math.max(maximumZoomScale, 1.0f));
        }

        mMaximumImageScale = maximumImageScale;
    }

    public void setMinimumImageScale(float minimumImageScale) {
        if (mImageView.getImage() != null) {
            // Image 1000 wide in a 500-wide view gives 2; factor 0.25 gives 0.5, factor 0 gives 1.
            // The result is never above 1.
            float imageMinScale = mImageView.getImage().getSize().width / mImageView.getBounds().width;
            float minimumZoomScale = imageMinScale * minimumImageScale;

            if (minimumZoomScale == 0.0f) {
                minimumZoomScale = 1.0f;
            }

            mScrollView.setMinimumZoomScale(Math.min(minimumZoomScale, 1.0f));
        }

        mMinimumImageScale = minimumImageScale;
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        // FIT uses the stored gravity; every other mode maps to a centered FILL, because the frame
        // itself already carries the aspect.
        if (scaleMode == UIView.UIViewContentMode.FIT) {
            mImageView.setScaleMode(UIView.UIViewContentMode.FIT);
            mImageView.setGravity(mGravity);

        } else {
            mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
            mImageView.setGravity(BKGeometry.BKGravity.Center);
        }

        mScaleMode = scaleMode;

        if (mImageView.getImage() != null && !mLockLayout) {
            this.layoutImageView();
        }
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    public void setZoomScale(float zoomScale) {
        mScrollView.setZoomScale(zoomScale);
        // Recorded so that later layouts return to this zoom.
        mZoomScale = zoomScale;
    }

    public void setZoomable(boolean zoomable) {
        // No relayout is needed; the flag is read on each tap and each request for the zoom view.
        mZoomable = zoomable;
    }

    public boolean showsScrollIndicator() {
        // Reports the horizontal indicator only; the setter always keeps both indicators equal.
        return mScrollView.showsHorizontalScrollIndicator();
    }

    public void zoomToPoint(Point point) {
        Log.e("BKImageScrollView", String.format("zoomToPoint: %f, %f", point.x, point.y));
    }

    /**
     * Receives the scroll view's zoom start, progress and end events, with the final scale on end.
     */
    public interface Delegate {
        public void imageScrollViewDidZoom(BKImageScrollView imageScrollView);

        public void imageScrollViewWillBeginZooming(BKImageScrollView imageScrollView);

        public void imageScrollViewDidEndZooming(BKImageScrollView imageScrollView, float scale);
    }
}
