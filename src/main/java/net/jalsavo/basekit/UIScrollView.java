/*
 * A scrolling container that keeps a content offset within a content size and moves it by finger
 * drags, flings, page snaps, mouse-wheel steps and animated offset changes, all driven through one
 * OverScroller. It can also pinch-zoom a view that the delegate supplies, and in refresh mode it
 * runs a pull-to-refresh gesture with a RefreshImageView. onInterceptTouchEvent decides whether to
 * take a gesture from the children, and onTouchEvent then drags, zooms or pulls. At ACTION_UP it
 * starts a fling or a page snap, and computeScroll steps the scroller, clamps the position and
 * reports it to the delegate. Nested instances share work through mInnerScrollView: on ACTION_DOWN
 * a child registers itself with its nearest ancestor scroll view, and that ancestor only takes a
 * gesture the child cannot handle. The fields set in onCreateView and configureView must be in
 * place before any touch or scroll handling.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;


/**
 * The content offset is this view's own scroll position (getScrollX/getScrollY), which
 * computeScroll copies into mContentOffset. The flags mDragging, mDecelerating, mAnimating,
 * mZooming and mPulling are shared by the touch handlers and computeScroll, and together they
 * decide which delegate callbacks fire.
 */
public class UIScrollView extends UIView implements UIScrollViewBase {

    /**
     * The object can respond to scroll events that occur in a scroll view, to determine the visible portion of the scrollable content.
     */
    public interface Delegate {

        /**
         * Tells the delegate that the scroll view ended decelerating.
         * @param scrollView A scroll-view object that was decelerating.
         */
        void scrollViewDidEndDecelerating(UIScrollViewBase scrollView);

        /**
         * Tells the delegate that the user finished dragging the content.
         * @param scrollView A scroll-view object that dragging the content.
         * @param decelerate A Boolean value that determines whether scrolling the content.
         */
        void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate);

        /**
         * Tells the delegate that the user finished pulling the content.
         * @param scrollView A scroll-view object that pulling the content.
         * @param refreshing A Boolean value that determines whether the view is refreshing.
         */
        void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing);

        /**
         * Tells the delegate when a scrolling animation in the scroll view concludes.
         * @param scrollView A scroll-view object that finished scrolling the content.
         */
        void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView);

        /**
         * Tells the delegate that zooming of the content ended.
         * @param scrollView The scroll-view object whose content was zoomed.
         * @param view The view managed by the scroll view.
         * @param scale The scale factor.
         */
        void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale);

        /**
         * Tells the delegate when the requested to refresh the content.
         * @param scrollView The scroll-view object that requests.
         */
        void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView);

        /**
         * Tells the delegate when the user scrolls the content view within the receiver.
         * @param scrollView The scroll-view object in which the scrolling occur.
         */
        void scrollViewDidScroll(UIScrollViewBase scrollView);

        /**
         * Tells the delegate that the content zoomed.
         * @param scrollView The scroll-view object that was zoomed.
         */
        void scrollViewDidZoom(UIScrollViewBase scrollView);

        /**
         * Tells the delegate that the scroll view starts decelerating.
         * @param scrollView A scroll-view object that decelerates.
         */
        void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView);

        /**
         * Tells the delegate when the user begins dragging the content.
         * @param scrollView A scroll-view object that dragging the content.
         */
        void scrollViewWillBeginDragging(UIScrollViewBase scrollView);

        /**
         * Tells the delegate when the user begins pulling the content.
         * @param scrollView A scroll-view object that pulling the content.
         */
        void scrollViewWillBeginPulling(UIScrollViewBase scrollView);

        /**
         * Tells the delegate that zooming of the content is about to start.
         * @param scrollView The scroll-view object whose content will be zoomed.
         * @param view The view managed by the scroll view.
         */
        void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view);

        /**
         * Asks the delegate for the view to scale when zooming of the content is taking place.
         * @param scrollView The scroll-view object displaying the content view.
         * @return The view for zooming.
         */
        View getViewForZoomingInScrollView(UIScrollViewBase scrollView);
    }

    /**
     * Upper bound in milliseconds for a scroll started by smoothScrollTo(int, int, int). It is
     * also the duration used when that method gets a velocity of zero.
     */
    private static final int MAX_SCROLL_DURATION = 600;

    /**
     * Converted to px per second in configureView. On each axis, a paging swipe must be faster
     * than this to move one page instead of settling on the nearest page.
     */
    private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;

    /**
     * Converted to px as mPullingDistance. A pull that goes past two-thirds of it starts a
     * refresh, and the refresh image's travel is capped at it.
     */
    private static final int REFRESH_TRIGGER_DISTANCE = 120;

    private static final int REFRESH_IMAGE_SIZE = 40;

    /**
     * Optional; every call site checks it for null before calling it.
     */
    private Delegate mDelegate;

    /**
     * Created in onCreateView with a LinearInterpolator. Flings, page snaps and animated offset
     * changes all share it, so starting one of them replaces any scroll still running.
     */
    private OverScroller mScroller;

    /**
     * Obtained when the first event of a gesture arrives and recycled on ACTION_UP or
     * ACTION_CANCEL, so each gesture measures velocity from its own events only.
     */
    private VelocityTracker mVelocityTracker;

    private int mMinimumVelocity;

    private int mMaximumVelocity;

    /**
     * Snap threshold in px per second, set in configureView from density times
     * SNAP_VELOCITY_DIP_PER_SECOND.
     */
    private int mSnapVelocity;

    /**
     * Minimum finger travel before a drag can start. updatePulling also uses it as the pull length
     * at which pulling begins.
     */
    private int mTouchSlop;

    /**
     * Floored in setContentSize. Its width minus the bounds width gives the largest horizontal
     * offset, and the same holds vertically.
     */
    private Size mContentSize;

    /**
     * Last scroll position seen by computeScroll. The getter returns this same object, and
     * computeScroll changes its fields in place.
     */
    private Point mContentOffset;

    private UIGeometry.UIEdgeInsets mContentInset;

    private boolean mScrollEnabled;

    private boolean mPagingEnabled;

    private boolean mZoomEnabled;

    private boolean mBounces;

    private boolean mShowsHorizontalScrollIndicator;

    private boolean mShowsVerticalScrollIndicator;

    /**
     * Last finger position in this view's coordinates. Drag deltas are measured from it, and it
     * moves forward after each applied step so that deltas never add up twice.
     */
    private Point mTouchPoint;

    /**
     * Target of an animated scroll. computeScroll ends the animation when mContentOffset equals it
     * exactly.
     */
    private Point mOffsetToScroll;

    private boolean mDragging;

    private boolean mDecelerating;

    private boolean mPulling;

    private boolean mRefreshMode;

    private boolean mRefreshing;

    /**
     * Set on each ACTION_DOWN in onTouchEvent and cleared once a drag or zoom starts. While it is
     * set, touch events are also passed to the next responder.
     */
    private boolean mShouldForwardTouch;

    /**
     * Set only by the animated paths of setContentOffset and scrollRectToVisible, and cleared in
     * computeScroll when the target is reached.
     */
    private boolean mAnimating;

    /**
     * Holds the scale returned by zoomContent, which may differ from the scale that was requested.
     */
    private float mZoomScale;

    private boolean mZooming;

    /**
     * Both bounds default to 1. With those defaults, shouldStartZooming accepts only a ratio of
     * exactly 1, so pinch zoom stays inactive until the range is widened.
     */
    private float mMinimumZoomScale;

    private float mMaximumZoomScale;

    /**
     * Finger spacing at the previous pinch step. Dividing the current spacing by it gives the
     * step's scale ratio.
     */
    private float mZoomDistance;

    /**
     * Accumulated pull length, which grows by 0.6 of the finger travel. It is parked at half of
     * mPullingDistance while refreshing.
     */
    private float mPullingOffset;

    private int mPullingDistance;

    /**
     * Midpoint of the two fingers when the second one goes down. It serves as the zoom anchor for
     * the whole pinch.
     */
    private Point mPinchPoint;

    private int mRefreshImageColor;

    private int mRefreshImageSize;

    /**
     * Exists only while refresh mode is on. updateRefreshImageView creates it and removes it.
     */
    private RefreshImageView mRefreshImageView;

    /**
     * Descendant scroll view that registered itself on ACTION_DOWN. It is asked first whether it
     * can drag or zoom, and it is cleared at the end of each gesture.
     */
    private UIScrollView mInnerScrollView;

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;

        // Re-applies the current scale through the new delegate's zoom view, so a newly supplied
        // view starts at the scale already stored.
        mZoomScale = zoomContent(mZoomScale, getCenter());
    }

    @Override
    public Point getContentOffset() {
        return mContentOffset;
    }

    public void setContentOffset(Point contentOffset) {
        // Only moves the view's scroll position. mContentOffset catches up on the next
        // computeScroll.
        scrollTo((int) contentOffset.x, (int) contentOffset.y);
    }

    public void setContentOffset(Point contentOffset, boolean animated) {
        if (animated) {
            // The velocity is scaled from the distance so that smoothScrollTo's
            // distance*1000/velocity comes out near 303 ms. Example: moving 330 px on one axis
            // gives a velocity of 1089 and a duration of round(330000/1089) = 303 ms.
            // The target is clamped the same way computeScroll clamps the scroll position, so the
            // animation can land on it exactly.
            int tx = (int) Math.max(Math.min((int) contentOffset.x, mContentSize.width - getBounds().width), 0);
            int ty = (int) Math.max(Math.min((int) contentOffset.y, mContentSize.height - getBounds().height), 0);
            int vx = (int) ((mContentOffset.x - tx) * 3.3);
            int vy = (int) ((mContentOffset.y - ty) * 3.3);
            int velocity = (int) Math.sqrt(Math.pow(vx, 2) + Math.pow(vy, 2));

            // When the clamped target equals the current offset, no scroll starts and mAnimating
            // stays false, so scrollViewDidEndScrollingAnimation is not called.
            if (!mContentOffset.equals(new Point(tx, ty))) {
                mOffsetToScroll = new Point(tx, ty);
                mAnimating = true;
                smoothScrollTo(tx, ty, velocity);
            }
        }else{
            scrollTo((int) contentOffset.x, (int) contentOffset.y);
        }
    }

    @Override
    public Size getContentSize() {
        return mContentSize;
    }

    public void setContentSize(Size contentSize) {
        // Flooring keeps the maximum offsets whole, so the int positions that computeScroll clamps
        // can equal them.
        mContentSize = contentSize.floor();

        updateScrollBars();
    }

    public UIGeometry.UIEdgeInsets getContentInset() {
        return mContentInset;
    }

    public void setContentInset(UIGeometry.UIEdgeInsets contentInset) {
        mContentInset = contentInset;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    @Override
    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    @Override
    public boolean reachesToPage() {
        // True when the offset lies exactly on a page boundary of an axis whose content is larger
        // than the bounds. Example: with a width of 400, an offset of 800 gives 2.0 and returns
        // true, and an offset of 0 also returns true.
        double numberOfPageX = mContentOffset.x / getBounds().width;
        if ((Math.floor(numberOfPageX) == numberOfPageX) && getContentSize().width > getBounds().width) {
            return true;
        }

        double numberOfPageY = mContentOffset.y / getBounds().height;
        if ((Math.floor(numberOfPageY) == numberOfPageY) && getContentSize().height > getBounds().height) {
            return true;
        }

        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mPagingEnabled = pagingEnabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
    }

    public boolean alwaysBounceHorizontal() {
        return false;
    }

    public void setAlwaysBounceHorizontal(boolean alwaysBounceHorizontal) {
    }

    public boolean alwaysBounceVertical() {
        return false;
    }

    public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
    }

    public boolean bounces() {
        return mBounces;
    }

    public void setBounces(boolean bounces) {
        // Bouncing is expressed only as the Android over-scroll mode.
        setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);

        mBounces = bounces;
    }

    public boolean bouncesZoom() {
        // TODO stub
        return false;
    }

    public void setBouncesZoom(boolean bouncesZoom) {
        // TODO stub
    }

    public boolean isDecelerating() {
        return mDecelerating;
    }

    public boolean isDragging() {
        return mDragging;
    }

    public float getDecelerationRate() {
        // TODO stub
        return 0;
    }

    public void setDecelerationRate(float decelerationRate) {
        // TODO stub
    }

    @Override
    public boolean reachesToBottom() {
        // Checks the vertical axis first, then the horizontal one. The max > 0 test makes content
        // no larger than the bounds never count as reaching the bottom.
        float max = mContentSize.height - getBounds().height;

        if (max > 0 && mContentOffset.y >= max) {
            return true;
        }

        max = mContentSize.width - getBounds().width;
        return max > 0 &&  mContentOffset.x >= max;
    }

    @Override
    public boolean reachesToTop() {
        // True only when both offsets are zero or negative.
        return mContentOffset.y > 0 || mContentOffset.x > 0 ? false : true;
    }

    @Override
    public boolean scrollsToTop() {
        // TODO stub
        return false;
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        // TODO stub
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public void setZoomScale(float scale) {
        // The scale is not clamped to the minimum and maximum here; the stored value is whatever
        // zoomContent returns.
        mZoomScale = zoomContent(scale, getCenter());
    }

    public void setZoomScale(final float scale, boolean animated) {
        if (animated) {
            // Hands the value 300 and a runnable to BKAnimator.animateWithDuration. The scale
            // change inside the runnable is the same one the non-animated path makes.
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    setZoomScale(scale);
                }
            });
        }else{
            setZoomScale(scale);
        }
    }

    public float getMinimumZoomScale() {
        return mMinimumZoomScale;
    }

    public void setMinimumZoomScale(float minimumZoomScale) {
        mMinimumZoomScale = minimumZoomScale;
    }

    public float getMaximumZoomScale() {
        return mMaximumZoomScale;
    }

    public void setMaximumZoomScale(float maximumZoomScale) {
        mMaximumZoomScale = maximumZoomScale;
    }

    public boolean showsHorizontalScrollIndicator() {
        return mShowsHorizontalScrollIndicator;
    }

    public void setShowsHorizontalScrollIndicator(boolean showsHorizontalScrollIndicator) {
        mShowsHorizontalScrollIndicator = showsHorizontalScrollIndicator;

        updateScrollBars();
    }

    public boolean showsVerticalScrollIndicator() {
        return mShowsVerticalScrollIndicator;
    }

    public void setShowsVerticalScrollIndicator(boolean showsVerticalScrollIndicator) {
        mShowsVerticalScrollIndicator = showsVerticalScrollIndicator;

        updateScrollBars();
    }

    public Point getScrollOffset() {
        // Clamps each axis to the range from 0 to max(content - bounds, 0). Example: content 1000,
        // bounds 400 and offset 700 give 600.
        float x = Math.min(Math.max(mContentOffset.x, 0), Math.max(mContentSize.width - getBounds().width, 0));
        float y = Math.min(Math.max(mContentOffset.y, 0), Math.max(mContentSize.height - getBounds().height, 0));
        return new Point(x, y);
    }

    public int getRefreshImageColor() {
        return mRefreshImageColor;
    }

    public void setRefreshImageColor(int refreshImageColor) {
        mRefreshImageColor = refreshImageColor;

        // The image view exists only in refresh mode, so the color is kept in a field and applied
        // when the view is created.
        if (mRefreshImageView != null) {
            mRefreshImageView.setBackgroundColor(refreshImageColor);
        }
    }

    public boolean isRefreshMode() {
        return mRefreshMode;
    }

    public void setRefreshMode(boolean refreshMode) {
        mRefreshMode = refreshMode;

        updateRefreshImageView();
    }

    public boolean isPulling() {
        return mPulling;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * mPullingOffset is reset before the layout so the image moves back above the top. The layout
     * runs while mRefreshing may still be true, so it uses the refreshing position before the
     * image is hidden.
     */
    public void finishRefreshing() {
        mPullingOffset = 0;

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            if (mRefreshing) {
                stopRefreshingImage();
            }

            UIView.setHidden(mRefreshImageView, true);
        }

        mRefreshing = false;
        mPulling = false;
    }

    public UIScrollView(Context context) {
        super(context);
    }

    public UIScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UIScrollView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void configureView(ViewConfiguration conf) {
        mTouchSlop = conf.getScaledTouchSlop();
        mMinimumVelocity = conf.getScaledMinimumFlingVelocity();
        mMaximumVelocity = conf.getScaledMaximumFlingVelocity();
        // Converts the dp-per-second snap speed to px per second. Example: at density 2 the
        // threshold is 1200 px/s.
        mSnapVelocity = (int) (DisplayUtils.getDensity() * SNAP_VELOCITY_DIP_PER_SECOND);
        mPullingDistance = (int) DisplayUtils.DP2PX(REFRESH_TRIGGER_DISTANCE);
        mRefreshImageSize = (int) DisplayUtils.DP2PX(REFRESH_IMAGE_SIZE);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Linear interpolation means a scroll started by startScroll moves at a constant speed for
        // its computed duration.
        mScroller = new OverScroller(getContext(), new LinearInterpolator());
        mContentSize = new Size(0, 0);
        mContentOffset = new Point(0 ,0);
        mTouchPoint = new Point(0, 0);
        mScrollEnabled = true;
        mZoomEnabled = true;
        mBounces = true;
        mMinimumZoomScale = 1;
        mMaximumZoomScale = 1;
        mZoomScale = 1;
        mPinchPoint = new Point(0, 0);
        mRefreshImageColor = Color.WHITE;

        initScrollBars();
        // Clears the ViewGroup default so draw() runs for this view.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * The scroll ranges equal the content size, which is how the framework's scroll bars are sized
     * against the view's extent.
     */
    @Override
    public int computeHorizontalScrollRange() {
        return (int) mContentSize.width;
    }

    @Override
    public int computeVerticalScrollRange() {
        return (int) mContentSize.height;
    }

    /**
     * While decelerating or animating, each call advances the scroller and clamps its position to
     * the range from 0 to content minus bounds. On a scrollable axis, if the clamped position
     * equals the previous offset and the scroller has finished, or the fling's start equals its
     * end, the motion stops and scrollViewDidEndDecelerating is sent. Otherwise the view scrolls
     * to the clamped position. Any change in position is then copied into mContentOffset and
     * reported.
     */
    @Override
    public void computeScroll() {
        int x = getScrollX();
        int y = getScrollY();

        if (mDecelerating || mAnimating) {
            if (mScroller.computeScrollOffset()) {
                float maxScrollX = mContentSize.width - getBounds().width;
                float maxScrollY = mContentSize.height - getBounds().height;

                x = (int) Math.max(Math.min(mScroller.getCurrX(), maxScrollX), 0);
                y = (int) Math.max(Math.min(mScroller.getCurrY(), maxScrollY), 0);

                boolean horizontallyScrollable = (maxScrollX > 0);
                boolean verticallyScrollable = (maxScrollY > 0);
                boolean reachesToHorizontalBoundary = (x == mContentOffset.x && mScroller.isFinished());
                boolean reachesToVerticalBoundary = (y == mContentOffset.y && mScroller.isFinished());
                boolean flingHitsHorizontalBoundary = (x == mContentOffset.x && mScroller.getStartX() == mScroller.getFinalX());
                boolean flingHitsVerticalBoundary = (y == mContentOffset.y && mScroller.getStartY() == mScroller.getFinalY());

                if (!mDragging && ((horizontallyScrollable && (reachesToHorizontalBoundary || flingHitsHorizontalBoundary)) || (verticallyScrollable && (reachesToVerticalBoundary || flingHitsVerticalBoundary)))) {
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }

                    if (mDecelerating) {
                        mDecelerating = false;

                        if (mDelegate != null) {
                            mDelegate.scrollViewDidEndDecelerating(this);
                        }
                    }
                }else{
                    scrollTo(x, y);
                }
            }else{
                if (mDecelerating) {
                    mDecelerating = false;

                    if (mDelegate != null) {
                        mDelegate.scrollViewDidEndDecelerating(this);
                    }
                }
            }
        }

        // mContentOffset is updated only here, so delegates read the new offset in
        // scrollViewDidScroll.
        if (mContentOffset.x != x || mContentOffset.y != y) {
            mContentOffset.x = x;
            mContentOffset.y = y;

            if (mRefreshing && mRefreshImageView != null) {
                layoutRefreshImageView();
            }

            if (mDelegate != null) {
                mDelegate.scrollViewDidScroll(this);
            }

            if (mAnimating) {
                // An exact match works because the animated targets were clamped to the same range
                // and truncated to ints in the same way as x and y here.
                if (mOffsetToScroll.equals(mContentOffset)) {
                    if (mDelegate != null) {
                        mDelegate.scrollViewDidEndScrollingAnimation(this);
                    }

                    mOffsetToScroll = null;
                    mAnimating = false;
                }
            }
        }

        // Requests another frame while the scroller runs, and that frame calls computeScroll
        // again.
        if (!mScroller.isFinished()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Asked by an outer scroll view. It checks its own inner view first, so the question passes
     * down a chain of nested views.
     */
    public boolean canStartDragging(float dx, float dy) {
        if (mInnerScrollView != null && mInnerScrollView.canStartDragging(dx, dy)) {
            return true;
        }

        return mScrollEnabled && shouldStartDragging(dx, dy);
    }

    public boolean canStartZooming(float scale) {
        if (mInnerScrollView != null && mInnerScrollView.canStartZooming(scale)) {
            return true;
        }

        return mZoomEnabled && shouldStartZooming(scale);
    }

    private void updateRefreshImageView() {
        if (mRefreshMode) {
            if (mRefreshImageView == null) {
                mRefreshImageView = new RefreshImageView(getContext(), mRefreshImageColor);
                addView(mRefreshImageView);
            }
        }else{
            if (mRefreshImageView != null) {
                UIView.removeFromSuperview(mRefreshImageView);
                mRefreshImageView = null;
            }
        }
    }

    private void startRefreshingImage() {
        mRefreshImageView.startAnimation();
    }

    private void stopRefreshingImage() {
        mRefreshImageView.stopAnimation();
    }

    private boolean canSnapToHorizontal() {
        return mContentSize.width > getBounds().width;
    }

    private boolean canSnapToVertical() {
        return mContentSize.height > getBounds().height;
    }

    /**
     * Walks every ancestor, not just the direct parent, and returns the nearest UIScrollView.
     */
    private UIScrollView getParentScrollView() {
        ViewParent parent = getParent();

        while (parent != null) {
            if (parent instanceof UIScrollView) return (UIScrollView) parent;
            parent = parent.getParent();
        }

        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking removes the pointer index, so secondary-pointer actions compare equal to
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        switch (action){
            case MotionEvent.ACTION_DOWN:
            {
                // Registering on each down lets the outer view ask this view whether it can drag
                // or zoom before taking the gesture for itself.
                UIScrollView parentScrollView = getParentScrollView();
                if (parentScrollView != null) {
                    parentScrollView.setInnerScrollView(this);
                }

                // A touch that lands while the scroller is still moving counts as a drag at once.
                // It catches the fling and claims the gesture from the parents.
                if (!mScroller.isFinished()) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    if (mDelegate != null) {
                        mDelegate.scrollViewWillBeginDragging(this);
                    }

                    mDragging = true;
                }else{
                    mDragging = false;
                }

                // Deceleration ends without scrollViewDidEndDecelerating, because the flag is
                // cleared here before computeScroll can report it.
                mDecelerating = false;

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mTouchPoint = UIView.getLocationInView(ev, this);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Records the starting finger spacing for a two-finger pinch.
                if (ev.getPointerCount() == 2) {
                    double distance = Math.pow((ev.getX(0) - ev.getX(1)), 2) + Math.pow((ev.getY(0) - ev.getY(1)), 2);
                    mZoomDistance = (float) Math.sqrt(distance);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (ev.getPointerCount() == 2) {
                    double distance = Math.pow((ev.getX(0) - ev.getX(1)), 2) + Math.pow((ev.getY(0) - ev.getY(1)), 2);
                    float currentDistance = (float) Math.sqrt(distance);
                    float ds = currentDistance / mZoomDistance;

                    if (mZoomEnabled && shouldStartZooming(ds)) {
                        // The outer view zooms only if there is no inner view or the inner view
                        // declines. Returning true then steals the remaining events from the
                        // children.
                        if (mInnerScrollView == null || !mInnerScrollView.canStartZooming(mZoomScale - 1 + ds)) {
                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            mZoomDistance = currentDistance;
                            mZooming = true;

                            return true;
                        }
                    }
                }else{
                    Point point = UIView.getLocationInView(ev, this);

                    float dx = point.x - mTouchPoint.x;
                    float dy = point.y - mTouchPoint.y;

                    // A drag that began by catching a fling is intercepted on the first move,
                    // without checking the slop.
                    if (mDragging) {
                        return true;
                    }

                    if (mScrollEnabled && shouldStartDragging(dx, dy)) {
                        // The inner view takes priority; this view starts the drag only when the
                        // inner view cannot drag in that direction.
                        if (mInnerScrollView == null || !mInnerScrollView.canStartDragging(dx, dy)) {
                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            if (mDelegate != null) {
                                mDelegate.scrollViewWillBeginDragging(this);
                            }

                            // Restarting from the current point keeps the first drag step from
                            // jumping by the slop distance already travelled.
                            mTouchPoint = point;
                            mDragging = true;
                            mDecelerating = false;

                            return true;
                        }
                    }
                }

                return false;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // This case runs when the children consumed the whole gesture. A drag in progress
                // is marked as decelerating, and computeScroll clears it with
                // scrollViewDidEndDecelerating once the scroller reports no further offset.
                mZooming = false;

                if (mDragging && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                mInnerScrollView = null;
                mDecelerating = mDragging;
                mDragging = false;

                if (mPulling && !mRefreshing) {
                    finishPulling(false);
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Stays true only for ACTION_DOWN and for move steps that dragged or zoomed; every other
        // branch sets it to false.
        boolean handled = true;

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        switch (action){
            case MotionEvent.ACTION_DOWN:
            {
                // Mirrors the same check in onInterceptTouchEvent for gestures that reach this
                // view directly.
                if (!mScroller.isFinished()) {
                    if (mDelegate != null) {
                        mDelegate.scrollViewWillBeginDragging(this);
                    }

                    mDragging = true;
                }else{
                    mDragging = false;
                }

                mDecelerating = false;

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mTouchPoint = UIView.getLocationInView(ev, this);
                mShouldForwardTouch = true;

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                if (ev.getPointerCount() == 2) {
                    // The midpoint, in event coordinates, becomes the zoom anchor passed to
                    // zoomContent.
                    mPinchPoint.x = (ev.getX(0) + ev.getX(1)) / 2;
                    mPinchPoint.y = (ev.getY(0) + ev.getY(1)) / 2;

                    double distance = Math.pow((ev.getX(0) - ev.getX(1)), 2) + Math.pow((ev.getY(0) - ev.getY(1)), 2);
                    mZoomDistance = (float) Math.sqrt(distance);
                }

                handled = false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx, dy;

                if (ev.getPointerCount() == 2) {
                    double distance = Math.pow((ev.getX(0) - ev.getX(1)), 2) + Math.pow((ev.getY(0) - ev.getY(1)), 2);
                    float currentDistance = (float) Math.sqrt(distance);
                    float ds = currentDistance / mZoomDistance;

                    // Zoom starts once per gesture. Starting it cancels the next responder's touch
                    // and stops forwarding. A second finger during a pull ends the pull without a
                    // refresh, whether or not zoom starts.
                    if (!mZooming) {
                        if (mZoomEnabled && shouldStartZooming(ds)) {
                            // ViewにZoomが開始されたことを伝える.
                            UIResponder nextResponder = getNextResponder();
                            if (nextResponder != null) {
                                nextResponder.cancelTouchEvent(ev);
                            }

                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            mZooming = true;
                            mShouldForwardTouch = false;
                        }

                        if (mPulling) {
                            finishPulling(true);
                        }
                    }

                    if (!mDragging && mZooming) {
                        // Clamps the scale to the minimum and maximum before applying it. Example:
                        // scale 1.5, ratio 1.2 and maximum 2 give 1.8, while a ratio of 1.5 would
                        // give 2.25 and is clamped to 2. Resetting mZoomDistance makes each ratio
                        // relative to the previous step.
                        mZoomScale = zoomContent(Math.max(Math.min(mZoomScale * ds, mMaximumZoomScale), mMinimumZoomScale), mPinchPoint);

                        mZoomDistance = currentDistance;

                        if (mDelegate != null) {
                            mDelegate.scrollViewDidZoom(this);
                        }
                    }else{
                        // A pinch during a drag is left unhandled.
                        handled = false;
                    }
                }else{
                    Point point = UIView.getLocationInView(ev, this);

                    dx = point.x - mTouchPoint.x;
                    dy = point.y - mTouchPoint.y;

                    if (!mDragging && mScrollEnabled) {
                        // Once the drag starts, the deltas are zeroed so this first frame applies
                        // no movement.
                        if (shouldStartDragging(dx, dy)) {
                            // ViewにScrollが開始されたことを伝える
                            UIResponder nextResponder = getNextResponder();
                            if (nextResponder != null) {
                                nextResponder.cancelTouchEvent(ev);
                            }

                            if (getParent() != null) {
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            if (mDelegate != null) {
                                mDelegate.scrollViewWillBeginDragging(this);
                            }

                            mDragging = true;
                            mDecelerating = false;
                            mShouldForwardTouch = false;
                            dx = dy = 0;
                        }
                    }

                    // Each delta is clamped so the offset stays within the range from 0 to content
                    // minus bounds. Example: content width 1000, bounds 400 and offset 500 allow
                    // dx from -100 to 500, so a dx of -150 becomes -100 and the offset ends at
                    // 600, the maximum.
                    if (mDragging && !mZooming) {
                        float maxScrollableX = Math.min(getBounds().width, mContentSize.width);
                        float maxScrollableY = Math.min(getBounds().height, mContentSize.height);
                        float innerLeftBound = mContentOffset.x + maxScrollableX - mContentSize.width;
                        float innerTopBound = mContentOffset.y + maxScrollableY - mContentSize.height;

                        float deltaX = Math.max(Math.min(dx, mContentOffset.x), innerLeftBound);
                        float deltaY = Math.max(Math.min(dy, mContentOffset.y), innerTopBound);

                        // Vertical movement goes to the pull when there is no room left or a pull
                        // is already under way, unless a horizontal delta is being applied.
                        // Content no taller than the bounds always clamps deltaY to zero.
                        if (deltaX != 0 || (deltaY != 0 && !mPulling)) {
                            scrollBy((int) -deltaX, (int) -deltaY);
                        }else{
                            updatePulling(dy);
                        }

                        mTouchPoint = point;
                    }else{
                        handled = false;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                handled = false;
                break;
            }
            // A cancel ends any unfinished pull with cancel = true, so it never triggers a
            // refresh.
            case MotionEvent.ACTION_CANCEL:
            {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                mInnerScrollView = null;
                mDragging = false;
                mZooming = false;

                if (mPulling && !mRefreshing) {
                    finishPulling(true);
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                handled = false;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                mZooming = false;

                // Velocity is measured in px per second, capped at the maximum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();

                if (mPagingEnabled) {
                    if (mScrollEnabled) {
                        // Velocities are negated because the content scrolls opposite to the
                        // finger's motion.
                        maybeSnapPage((int) -vx, (int) -vy);
                    }
                }else{
                    if (mScrollEnabled) {
                        // The sum of the absolute axis velocities must beat the minimum fling
                        // velocity before a fling starts.
                        if (Math.abs(vx) + Math.abs(vy) > mMinimumVelocity) {
                            smoothScrollTo((int) -vx, (int) -vy);
                        }
                    }
                }

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                mInnerScrollView = null;
                mDragging = false;

                if (mPulling && !mRefreshing) {
                    finishPulling(false);
                }

                // Any nonzero truncated velocity marks the view as decelerating, even when no
                // fling or snap was started. computeScroll clears the flag when it finds the
                // scroller idle.
                mDecelerating = (int) vx != 0 || (int) vy != 0;

                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndDragging(this, mDecelerating);
                }

                if (mDecelerating && mDelegate != null) {
                    mDelegate.scrollViewWillBeginDeceleration(this);
                }

                // Schedules computeScroll through BaseKit.performBlockAfterDelay with the value
                // 100, so a decelerating flag set here without a running scroller is settled by
                // that later pass.
                BaseKit.performBlockAfterDelay(100, new Runnable() {
                    @Override
                    public void run() {
                        computeScroll();
                    }
                });

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                handled = false;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        // Until a drag or zoom clears the flag, every event of the gesture, ACTION_UP included, is
        // also given to the next responder.
        if (mShouldForwardTouch) {
            UIResponder next = getNextResponder();
            if (next != null) {
                next.handleTouchEvent(ev);
            }
        }

        return handled;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Each wheel axis unit moves 60 dp. Example: at density 2 that is 120 px per unit. The
        // clamp matches the drag step, and a positive vertical value scrolls toward the top.
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            if (action == MotionEvent.ACTION_SCROLL) {
                final float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                final float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

                final float scrollFactor = DisplayUtils.DP2PX(20) * 3;
                float dx = hScroll * scrollFactor;
                float dy = vScroll * scrollFactor;

                if (mScrollEnabled) {
                    float maxScrollableX = Math.min(getBounds().width, mContentSize.width);
                    float maxScrollableY = Math.min(getBounds().height, mContentSize.height);
                    float innerLeftBound = mContentOffset.x + maxScrollableX - mContentSize.width;
                    float innerTopBound = mContentOffset.y + maxScrollableY - mContentSize.height;

                    dx = Math.max(Math.min(dx, mContentOffset.x), innerLeftBound);
                    dy = Math.max(Math.min(dy, mContentOffset.y), innerTopBound);

                    if (dx != 0 || dy != 0) {
                        scrollBy((int) -dx, (int) -dy);
                    }else{
                        // With no room to move, the event goes to the default handling and this
                        // view does not consume it.
                        return super.onGenericMotionEvent(event);
                    }

                    return true;
                }
            }
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * The visible area in content coordinates is the bounds size placed at the current offset, and
     * the subview's frame is tested against it.
     */
    public boolean isSubviewVisible(View subview) {
        float sx = mContentOffset.x;
        float sy = mContentOffset.y;
        float sw = getBounds().width;
        float sh = getBounds().height;

        Rect frame = UIView.getFrame(subview);

        return frame.intersects(new Rect(sx, sy, sw, sh));
    }

    /**
     * The target starts at the rect's origin. When the rect extends past the right or bottom edge,
     * the target instead brings its far edge to the viewport edge, but not beyond its origin.
     * Example: bounds 400, offset 0, rect x 600 and width 100 give min(600, 300) = 300. The target
     * is then clamped to the content range.
     */
    public void scrollRectToVisible(Rect rect, boolean animated) {
        float rx = rect.x;
        float ry = rect.y;
        float cx = mContentOffset.x;
        float cy = mContentOffset.y;
        float dx = rx;
        float dy = ry;

        if (rx > cx && (rx + rect.width) > (cx + getBounds().width)) {
            dx = Math.min(rx, (rect.x + rect.width) - getBounds().width);
        }

        if (ry > cy && (ry + rect.height) > (cy + getBounds().height)) {
            dy = Math.min(ry, (rect.y + rect.height) - getBounds().height);
        }

        dx = Math.max(Math.min(dx, mContentSize.width - getBounds().width), 0);
        dy = Math.max(Math.min(dy, mContentSize.height - getBounds().height), 0);

        if (!mContentOffset.equals(new Point(dx, dy))) {
            if (animated) {
                // Uses the same velocity scaling as setContentOffset, so the duration comes out
                // near 303 ms.
                int vx = (int) ((mContentOffset.x - dx) * 3.3);
                int vy = (int) ((mContentOffset.y - dy) * 3.3);
                int velocity = (int) Math.sqrt(Math.pow(vx, 2) + Math.pow(vy, 2));

                mOffsetToScroll = new Point(dx, dy);
                mAnimating = true;
                smoothScrollTo((int) dx, (int) dy, velocity);
            }else{
                scrollTo((int) dx, (int) dy);
            }
        }
    }

    /**
     * Called by a descendant scroll view on ACTION_DOWN, and cleared by this view at the end of
     * the gesture.
     */
    public void setInnerScrollView(UIScrollView innerScrollView) {
        mInnerScrollView = innerScrollView;
    }

    /**
     * The delegate's view applies the zoom and returns the scale it used. Without a delegate, or
     * when the view is not a UIViewBase, the requested scale is returned unchanged.
     */
    private float zoomContent(float scale, Point pinchPoint) {
        View zoomableView = null;

        if (mDelegate != null) {
            zoomableView = mDelegate.getViewForZoomingInScrollView(this);
        }

        if (zoomableView instanceof UIViewBase) {
            return ((UIViewBase) zoomableView).zoomTo(this, scale, pinchPoint);
        }

        return scale;
    }

    /**
     * Only the dominant axis counts; a tie between |dx| and |dy| returns false. The finger must
     * move at least the slop, and there must be room to scroll that way. A finger moving right
     * needs a positive offset, and one moving left needs content remaining to the right.
     * Vertically, refresh mode allows the drag with no room so that a pull can begin, and a
     * downward move skips the slop while BaseKit.isBottomSheetVisible() is true.
     */
    private boolean shouldStartDragging(float dx, float dy) {
        if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
            boolean scrollable = mContentSize.width > getBounds().width;

            float scrollableLeft = mContentOffset.x;

            return Math.abs(dx) >= mTouchSlop && scrollable && scrollableLeft > 0;
        }else if (dx < 0 && Math.abs(dx) > Math.abs(dy)) {
            boolean scrollable = mContentSize.width > getBounds().width;

            float maxScrollableLeft = Math.min(getBounds().width, mContentSize.width);

            // Flooring ignores a sub-pixel remainder, so it cannot count as room to scroll.
            float scrollableRight = (float) Math.floor(mContentSize.width - (mContentOffset.x + maxScrollableLeft));

            return Math.abs(dx) >= mTouchSlop && scrollable && scrollableRight > 0;
        }else if (dy > 0 && Math.abs(dy) > Math.abs(dx)) {
            boolean scrollable = mContentSize.height > getBounds().height;

            float scrollableTop = mContentOffset.y;

            return (Math.abs(dy) >= mTouchSlop || BaseKit.isBottomSheetVisible()) && (mRefreshMode || (scrollable && scrollableTop > 0));
        }else if (dy < 0 && Math.abs(dy) > Math.abs(dx)) {
            boolean scrollable = mContentSize.height > getBounds().height;

            float maxScrollableTop = Math.min(getBounds().height, mContentSize.height);

            float scrollableBottom = (float) Math.floor(mContentSize.height - (mContentOffset.y + maxScrollableTop));

            return Math.abs(dy) >= mTouchSlop && (mRefreshMode || (scrollable && scrollableBottom > 0));
        }

        return false;
    }

    /**
     * Accepts a step only if the resulting scale stays in range. Example: scale 1, ratio 1.1 and
     * maximum 1 give 1.1, which is refused.
     */
    private boolean shouldStartZooming(float ds) {
        float currentZoomScale = mZoomScale * ds;

        return (currentZoomScale <= mMaximumZoomScale && currentZoomScale >= mMinimumZoomScale);
    }

    /**
     * The velocities arrive already negated. An axis moves one page only when its speed exceeds
     * mSnapVelocity and its content is larger than the bounds; otherwise it settles on the nearest
     * page.
     */
    private void maybeSnapPage(int vx, int vy) {
        int velocity = (int) Math.sqrt(Math.pow(vx, 2) + Math.pow(vy, 2));

        int dx = Math.abs(vx) > mSnapVelocity && canSnapToHorizontal() ? (vx > 0 ? 1 : -1) : 0;
        int dy = Math.abs(vy) > mSnapVelocity && canSnapToVertical() ? (vy > 0 ? 1 : -1) : 0;

        snapPage(dx, dy, velocity);
    }

    private void snapPage(int deltaPageX, int deltaPageY, int velocity) {
        // The nearest page index, shifted by the delta, is kept between the page at or before the
        // offset and the page after it. Example: width 400 and offset 500 give a nearest page of
        // 1; a delta of +1 gives page 2 (800), and a delta of -1 gives 0, which is raised to 1
        // (400).
        int pageX = Math.min(Math.max((int)(mContentOffset.x + (getBounds().width / 2)) / (int)getBounds().width + deltaPageX, (int)(mContentOffset.x / (int)getBounds().width)), (int)(mContentOffset.x / (int)getBounds().width) + 1);
        int pageY = Math.min(Math.max((int)(mContentOffset.y + (getBounds().height / 2)) / (int)getBounds().height + deltaPageY, (int)(mContentOffset.y / (int)getBounds().height)), (int)(mContentOffset.y / (int)getBounds().height) + 1);

        float dx = Math.min(Math.max(pageX * getBounds().width, 0), mContentSize.width - getBounds().width);
        float dy = Math.min(Math.max(pageY * getBounds().height, 0), mContentSize.height - getBounds().height);

        smoothScrollTo((int) dx, (int) dy, velocity);
    }

    /**
     * The duration comes from the longer axis distance: distance * 1000 / velocity ms, capped at
     * MAX_SCROLL_DURATION. The scroll starts from the view's actual scroll position rather than
     * mContentOffset.
     */
    private void smoothScrollTo(int vx, int vy, int velocity) {
        int dx = vx - getScrollX();
        int dy = vy - getScrollY();

        int duration = MAX_SCROLL_DURATION;

        if (velocity > 0) {
            int distance = Math.max(Math.abs(dx), Math.abs(dy));
            duration = Math.min(Math.round(distance * 1000.0F / velocity), MAX_SCROLL_DURATION);
        }

        mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);

        awakenScrollBars(duration);

        postInvalidateOnAnimation();
    }

    /**
     * Here the arguments are velocities, not positions. The fling is bounded by the range from 0
     * to content minus bounds. The value passed to awakenScrollBars is the fling's travel
     * multiplied by its velocity.
     */
    private void smoothScrollTo(int vx, int vy) {
        float maxScrollX = mContentSize.width - getBounds().width;
        float maxScrollY = mContentSize.height - getBounds().height;

        mScroller.fling(getScrollX(), getScrollY(), vx, vy, 0, (int) maxScrollX, 0, (int) maxScrollY);

        int duration = Math.max((mScroller.getFinalX() - mScroller.getStartX()) * vx, (mScroller.getFinalY() - mScroller.getStartY()) * vy);

        awakenScrollBars(duration);

        postInvalidateOnAnimation();
    }

    /**
     * A pull grows by 0.6 of the finger travel. Example: dy 50 adds 30. The length never drops
     * below zero on upward moves and stays frozen while refreshing. mPulling stays true once the
     * length reaches the slop, until finishPulling clears it.
     */
    private void updatePulling(float dy) {
        boolean prevPulling = mPulling;

        if (!mRefreshing) {
            mPullingOffset += dy * 0.6F;

            if (dy < 0) {
                mPullingOffset = Math.max(mPullingOffset, 0);
            }
        }

        mPulling = (mPullingOffset >= mTouchSlop) ? true : mPulling;

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            if (mPulling && !prevPulling) {
                // The image is shown only when pulling starts, not on every step.
                UIView.setHidden(mRefreshImageView, false);
            }
        }
    }

    private void layoutRefreshImageView() {
        // Only the pull beyond the slop counts, capped at mPullingDistance. Example: slop 16,
        // distance 240, image size 80 and pull 136 give an offset of 120, a progress of 0.5 and y
        // = 40. Below the slop, both the progress and y go negative.
        float offset = Math.min((mPullingOffset - mTouchSlop), mPullingDistance);
        float progress = offset / mPullingDistance;

        float x = (getBounds().width - mRefreshImageSize) / 2;
        float y = offset - mRefreshImageSize;
        float width = mRefreshImageSize;
        float height = mRefreshImageSize;

        if (mRefreshing) {
            // A child scrolls with the content, so adding the vertical offset keeps the image at
            // the same place in the viewport while refreshing.
            y += mContentOffset.y;
        }

        if (!mRefreshing) {
            mRefreshImageView.setProgress(progress);
        }

        Rect frame = new Rect(x, y, width, height);
        UIView.setFrame(mRefreshImageView, frame);
    }

    private void finishPulling(boolean cancel) {
        if (mRefreshMode && !cancel) {
            // A refresh starts only in refresh mode, without cancel, and past two-thirds of the
            // distance. The pull is then parked at half the distance. Example: a distance of 240
            // means a threshold of 160 and a parked offset of 120.
            if (mPullingOffset > mPullingDistance * 2.0F / 3.0F) {
                mPullingOffset = mPullingDistance / 2.0F;
                mRefreshing = true;

                if (mDelegate != null) {
                    mDelegate.scrollViewDidRequestToRefresh(this);
                }
            }else{
                mPullingOffset = 0;
            }
        }else{
            mPullingOffset = 0;
        }

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            if (mRefreshing) {
                startRefreshingImage();
            }else{
                UIView.setHidden(mRefreshImageView, true);
            }
        }

        mPulling = false;
    }

    /**
     * A bar is enabled only when its indicator flag is on and the content exceeds the bounds on
     * that axis, using the bounds at the time of the call.
     */
    private void updateScrollBars() {
        if (mShowsHorizontalScrollIndicator && mContentSize.width > getBounds().width) {
            setHorizontalScrollBarEnabled(true);
        }else{
            setHorizontalScrollBarEnabled(false);
        }

        if (mShowsVerticalScrollIndicator && mContentSize.height > getBounds().height) {
            setVerticalScrollBarEnabled(true);
        }else{
            setVerticalScrollBarEnabled(false);
        }
    }
}
