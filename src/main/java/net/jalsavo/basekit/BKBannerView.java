/*
 * Shows a looping strip of pages from a DataSource inside a paging BKScrollView, changing pages by
 * sliding, fading or jumping, and optionally advancing on a timer. Pages live in slots of
 * mPageViewArray: each slot is loaded lazily through the data source and reported to the Delegate,
 * and mCurrentPage is a slot index that wraps at both ends. In SLIDE style the scroll view holds
 * three page widths with the current page in the middle, and every finished scroll commits the new
 * page and recentres. The other styles disable scrolling and change pages from the two swipe
 * recognizers. reloadData must run, with a data source set, before pages can be shown or rotation
 * started; a Handler drives auto-rotation through scheduleToRotate and cancelRotating.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Implements UIScrollView.Delegate so the inner scroll view reports drags, deceleration and scroll
 * animations back here, where they become page changes.
 */
public class BKBannerView extends BKView implements UIScrollView.Delegate {

    /**
     * SLIDE is the only style in which the scroll view pages by dragging. NONE, DISSOLVE and
     * CROSS_DISSOLVE keep scrolling disabled and change pages only on swipes or the rotation
     * timer.
     */
    public enum BKBannerTransitionStyle {
        NONE,
        SLIDE,
        DISSOLVE,
        CROSS_DISSOLVE,
    }

    //-------------------------------------------------------------------------
    // BKBannerView.Delegate
    //-------------------------------------------------------------------------

    public interface Delegate {

        /**
         * Receives the slot index, not the page index; with two pages and four slots it can be 2
         * or 3.
         */
        void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int pageIndex);
        /**
         * Called from unloadViewForPageAtIndex before the view leaves the scroll view, also with a
         * slot index.
         */
        void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int pageIndex);
        /**
         * Receives the page index, reduced modulo the page count, each time the current page
         * changes or is re-shown after a scroll.
         */
        void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int pageIndex);

    }

    // ------------------------------------------------------------------------
    // BKBannerView.DataSource
    // ------------------------------------------------------------------------

    public interface DataSource {

        /**
         * Read once per reloadData; the result sizes the slot array.
         */
        int getNumberOfPagesInBannerView(BKBannerView bannerView);
        /**
         * Called when a slot is first loaded, with that slot reduced modulo the page count. With
         * two pages, each page is therefore requested twice, and both returned views are added to
         * the scroll view.
         */
        UIView bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int pageIndex);

    }

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private BKScrollView mScrollView;
    /**
     * Page count from the data source; zero until reloadData runs.
     */
    private int mNumberOfPages;
    /**
     * Slot index into mPageViewArray. It exceeds the page count only when two pages are doubled
     * into four slots.
     */
    private int mCurrentPage;
    /**
     * Seconds between automatic advances; converted to milliseconds when the callback is posted.
     */
    private float mRotateInterval;
    private BKBannerTransitionStyle mTransitionStyle;
    /**
     * Seconds, multiplied by 1000 and truncated to int milliseconds for BKAnimator, so 0.3 gives
     * 300.
     */
    private float mTransitionDuration;
    /**
     * One slot per page, or four slots for two pages; a slot stays null until its view is loaded.
     */
    private ArrayList< UIView > mPageViewArray;
    private BKBannerView.DataSource mDataSource;
    private BKBannerView.Delegate mDelegate;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that ran
     * initAttributes.
     */
    private Handler mRotateHandler;
    /**
     * True from the start of a drag until scrollViewDidEndScroll finishes.
     */
    private boolean mScrolling;
    /**
     * Whether auto-rotation is switched on, not whether a callback is pending. Swipes and scroll
     * ends read it to decide whether to restart the timer.
     */
    private boolean mRotating;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public BKBannerView(Context context) {

        super(context);

    }

    public BKBannerView(Context context, Rect frame) {

        super(context, frame);

    }

    // ------------------------------------------------------------------------
    // Adjusting and Intercepting Touch Events
    // ------------------------------------------------------------------------

    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {

        // Both recognizers created in initSwipeRecognizer are UISwipeGestureRecognizer instances,
        // so the cast holds for calls from them.
        UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer)gestureRecognizer;

        // Dropping the pending advance first lets the timer restart from zero after the swipe,
        // instead of firing soon after it.
        if (mRotating) {
            cancelRotating();
        }
        // SLIDE has no branch because its scroll view pages by dragging and its end-of-scroll
        // callbacks commit the change. In every branch, a left swipe moves to the right neighbour
        // and a right swipe to the left one.
        if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                dissolveToRightPage();
                // The next advance is scheduled at once, so its interval is measured from the
                // start of the fade.
                if (mRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                dissolveToLeftPage();
                if (mRotating) {
                    scheduleToRotate();
                }
            }
        }
        else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                crossDissolveToRightPage();
                if (mRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                crossDissolveToLeftPage();
                if (mRotating) {
                    scheduleToRotate();
                }
            }
        }
        else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                showRightPage();
                if (mRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                showLeftPage();
                if (mRotating) {
                    scheduleToRotate();
                }
            }
        }

    }

    // ------------------------------------------------------------------------
    // Loading a Banner View
    // ------------------------------------------------------------------------

    @Override
    public void initAttributes() {

        super.initAttributes();

        mPageViewArray = new ArrayList< UIView >();
        // Replaced by reloadData, which starts at slot 0; getCurrentPage reduces it modulo the
        // page count.
        mCurrentPage = Integer.MAX_VALUE - 1;
        // Defaults are seven seconds between advances, sliding pages and 0.3-second transitions.
        mRotateInterval = 7.0f;
        mTransitionStyle = BKBannerTransitionStyle.SLIDE;
        mTransitionDuration = 0.3f;
        mRotateHandler = new Handler();

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {

        super.initSubviews();

        // Fills this view and follows its size through the flexible-size mask, so page widths
        // match the getBounds().width used for layout.
        mScrollView = new BKScrollView(this.getContext(), this.getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        // With paging on and bouncing off, a drag settles on one of the three page-wide positions
        // and cannot overscroll past the neighbours.
        mScrollView.setBounces(false);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        mScrollView.setScrollsToTop(false);
        this.addView(mScrollView);

        // Must follow the creation of mScrollView, since the recognizers are attached to it.
        this.initSwipeRecognizer();
    }

    private void initSwipeRecognizer() {

        UISwipeGestureRecognizer leftGestureRecognizer = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer rightGestureRecognizer = new UISwipeGestureRecognizer();

        leftGestureRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        leftGestureRecognizer.setNumberOfTouchesRequired(1);
        // The handler is named by a string, which the compiler does not check, so renaming
        // didSwipeWithGestureRecognizer needs both strings changed too.
        leftGestureRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        mScrollView.addGestureRecognizer(leftGestureRecognizer);

        rightGestureRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        rightGestureRecognizer.setNumberOfTouchesRequired(1);
        rightGestureRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        mScrollView.addGestureRecognizer(rightGestureRecognizer);
    }

    @Override
    public void release() {

        super.release();

        // Removes any pending rotation callback so that rotatePage cannot run after release.
        this.stopRotating();
        mScrollView.setDelegate(null);
    }

    // ------------------------------------------------------------------------
    // Managing the Delegate and Data Source
    // ------------------------------------------------------------------------

    public BKBannerView.Delegate getDelegate() {

        return mDelegate;
    }

    public void setDelegate(BKBannerView.Delegate delegate) {

        mDelegate = delegate;
        // Scroll callbacks reach this view whether or not a banner delegate is set, so recentring
        // and rescheduling after a scroll keep working.
        mScrollView.setDelegate(this);
    }


    public BKBannerView.DataSource getDataSource() {

        return mDataSource;
    }

    public void setDataSource(BKBannerView.DataSource dataSource) {

        mDataSource = dataSource;
    }


    // ------------------------------------------------------------------------
    // Reloading the Banner View
    // ------------------------------------------------------------------------

    public void reloadData() {

        // Requires a data source. The count is read before the old views are destroyed, and the
        // slot array is rebuilt from it.
        mNumberOfPages = mDataSource.getNumberOfPagesInBannerView(this);
        if (mPageViewArray.size() > 0) {
            this.destroyPageViewArray();
        }
        // The new slots are all empty, and no page is loaded here. The first view appears once
        // setCurrentPage, a swipe, a rotation or a finished scroll loads the current slot.
        this.buildPageViewArray();
        // Runs after buildPageViewArray because enabling scrolling depends on the new slot count.
        this.updateScrollView();

        // Set after the layout, so the first page shown is slot 0.
        mCurrentPage = 0;

    }

    // ------------------------------------------------------------------------
    // Managing Pages
    // ------------------------------------------------------------------------

    public int getCurrentPage() {

        // Maps a slot to a page: with two pages, slot 3 gives 3 % 2 = 1. reloadData must have
        // found at least one page, since a zero count makes the modulo throw ArithmeticException.
        return mCurrentPage % mNumberOfPages;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setCurrentPage(int pageIndex) {

        // Does nothing before reloadData or with no pages. The index is taken as a slot, so with
        // two pages only slots 0 and 1 can be chosen here.
        if (mPageViewArray.size() == 0) return;
        if (pageIndex >= mNumberOfPages) return;

        mCurrentPage = pageIndex;
        // Cancelling before the change and rescheduling after it gives the new page a full
        // rotation interval.
        if (mRotating) {
           this.cancelRotating();
        }
        // Loads and centres the chosen slot without animation, then tells the delegate.
        this.loadCurrentPageAtCenter();
        this.didSetCurrentPage();
        if (mRotating) {
            this.scheduleToRotate();
        }
    }

    public View getViewForPageAtIndex(int pageIndex) {

        // Indexes slots, not pages. Returns null both past the end and for a slot whose view is
        // not loaded yet.
        if (pageIndex < mPageViewArray.size()) {
            return mPageViewArray.get(pageIndex);
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Managing Transition Style
    // ------------------------------------------------------------------------

    public BKBannerTransitionStyle getTransitionStyle() {
        return mTransitionStyle;
    }

    public void setTransitionStyle(BKBannerTransitionStyle transitionStyle) {
        // Only stored here. updateScrollView applies it to the scroll view at the next reloadData,
        // while swipes and rotatePage read it immediately.
        mTransitionStyle = transitionStyle;
    }

    // ------------------------------------------------------------------------
    // Managing Auto Rotate and Transition Duration
    // ------------------------------------------------------------------------

    public boolean isRotating() {
        return mRotating;
    }

    public float getRotateInterval() {
        return mRotateInterval;
    }

    public void setRotateInterval(float rotateInterval) {
        // Read each time a callback is posted, so a change takes effect from the next scheduled
        // advance.
        mRotateInterval = rotateInterval;
    }

    public float getTransitionDuration() {
        return mTransitionDuration;
    }

    public void setTransitionDuration(float transitionDuration) {
        mTransitionDuration = transitionDuration;
    }

    public void startRotating() {
        // Refuses with one slot or none, since there is no other page to advance to.
        if (mRotating) return;
        if (mPageViewArray.size() <= 1) return;

        // Scheduled before the flag is set; the callback runs only after the delay, by which time
        // mRotating is true.
        this.scheduleToRotate();
        mRotating = true;
    }

    public void stopRotating() {
        if (!mRotating) return;

        // cancelRotating clears every pending callback and message on mRotateHandler.
        this.cancelRotating();
        mRotating = false;
    }

    // ------------------------------------------------------------------------
    // Zooming Views
    // ------------------------------------------------------------------------

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null leaves the scroll view with nothing to zoom.
        return null;
    }

    // ------------------------------------------------------------------------
    // tool function
    // ------------------------------------------------------------------------

    private View loadViewForPageAtIndex(int realPageIndex) {
        // Lazily fills a slot. An empty slot asks the data source for page realPageIndex %
        // mNumberOfPages, adds the view to the scroll view and keeps it. Each slot's view is
        // therefore created once until the array is destroyed.
        UIView view = mPageViewArray.get(realPageIndex);
        if (view == null) {
            view = mDataSource.bannerViewGetViewForPageAtIndex(this, realPageIndex % mNumberOfPages);
            mScrollView.addView(view);
            mPageViewArray.set(realPageIndex, view);
            if (mDelegate != null) {
                mDelegate.bannerViewDidLoadPageAtIndex(this, realPageIndex);
            }
        }
        return view;
    }

    private void unloadViewForPageAtIndex(int realPageIndex) {
        // Expects a loaded slot. The delegate hears of it before the view is detached, and the
        // emptied slot is fetched again on its next load.
        UIView view = mPageViewArray.get(realPageIndex);
        if (mDelegate != null) {
            mDelegate.bannerViewWillUnloadPageAtIndex(this, realPageIndex);
        }
        view.removeFromSuperview();
        mPageViewArray.set(realPageIndex, null);
    }

    private void updateScrollView() {
        // SLIDE content is three pages wide with the current page at offset width. For a 320-wide
        // banner that is 960 wide with offset 320, leaving the neighbours at 0 and 640.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            mScrollView.setContentSize(new Size(this.getBounds().width * 3, this.getBounds().height));
            mScrollView.setContentOffset(new Point(this.getBounds().width, 0));
            // A single slot would make all three positions the same view, so dragging is enabled
            // only with two or more slots.
            mScrollView.setScrollEnabled(false);
            if (mPageViewArray.size() > 1) {
                mScrollView.setScrollEnabled(true);
            }
        }
        else {
            // Other styles show one page-sized area with scrolling off; page changes come from
            // swipes and the timer instead.
            mScrollView.setContentSize(this.getBounds().size());
            mScrollView.setContentOffset(new Point(0, 0));
            mScrollView.setScrollEnabled(false);
        }
    }

    private void buildPageViewArray() {
        int count = mNumberOfPages;
        // With two pages, the left and right neighbours would be the same slot, and one view
        // cannot sit at both sides of the SLIDE strip. Four slots hold pages 0, 1, 0, 1, so from
        // slot 0 the left is slot 3 and the right is slot 1: two separate views, both showing page
        // 1.
        if (count == 2) count = 4;
        mPageViewArray = new ArrayList<UIView>(count);
        for (int i=0; i<count; i++) {
            mPageViewArray.add(null);
        }
    }

    private void destroyPageViewArray() {
        // Only loaded slots hold views; each is detached and released before the list is emptied.
        for (UIView view : mPageViewArray) {
            if (view != null) {
                view.removeFromSuperview();
                view.release();
            }
        }
        mPageViewArray.clear();
    }

    private int getLeftPage() {
        // Wraps from the first slot to the last, e.g. with three slots the left of 0 is 2.
        if (mCurrentPage == 0) {
            return mPageViewArray.size() - 1;
        }
        return mCurrentPage - 1;
    }

    private int getRightPage() {
        // Wraps from the last slot to the first, e.g. with three slots the right of 2 is 0.
        if (mCurrentPage < mPageViewArray.size() - 1) {
            return mCurrentPage + 1;
        }
        return 0;
    }

    private void slideToLeftPage() {
        // Animates to the left neighbour at x = 0. scrollViewDidEndScrollingAnimation then commits
        // the change through scrollViewDidEndScroll.
        mScrollView.setContentOffset(new Point(0, 0), true);
    }

    private void showLeftPage() {
        // Jumps without animation: the neighbour is moved into the centre position and raised over
        // the current view. getLeftPage is evaluated twice, both times before mCurrentPage
        // changes, so both give the same slot.
        View leftPageView = this.loadViewForPageAtIndex(this.getLeftPage());
        UIView.setFrame(leftPageView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(leftPageView);
        mCurrentPage = this.getLeftPage();
        this.didSetCurrentPage();
    }

    private void dissolveToLeftPage() {
        // The old page stays opaque while the new one, laid over it at the scroll view's bounds,
        // fades from 0 to 1.
        final View prevPageView = this.loadViewForPageAtIndex(mCurrentPage);
        final View leftPageView = this.loadViewForPageAtIndex(this.getLeftPage());
        UIView.setAlpha(prevPageView, 1);
        UIView.setFrame(leftPageView, mScrollView.getBounds());
        UIView.setAlpha(leftPageView, 0);
        mScrollView.bringChildToFront(leftPageView);

        // mCurrentPage changes only in the completion block, where getLeftPage is computed again
        // from the still-unchanged current slot.
        BKAnimator.animateWithDuration((int) (mTransitionDuration * 1000), new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(leftPageView, 1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object result) {
                mCurrentPage = getLeftPage();
                BKBannerView.this.didSetCurrentPage();
            }
        });
    }

    private void crossDissolveToLeftPage() {
        // Like dissolveToLeftPage, but the old page fades out while the new one fades in, so the
        // old view ends at alpha 0.
        final View prevPageView = this.loadViewForPageAtIndex(mCurrentPage);
        final View leftPageView = this.loadViewForPageAtIndex(this.getLeftPage());
        UIView.setAlpha(prevPageView, 1);
        UIView.setFrame(leftPageView, mScrollView.getBounds());
        UIView.setAlpha(leftPageView, 0);
        mScrollView.bringChildToFront(leftPageView);

        BKAnimator.animateWithDuration((int) (mTransitionDuration * 1000), new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(prevPageView, 0);
                UIView.setAlpha(leftPageView, 1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object result) {
                mCurrentPage = getLeftPage();
                BKBannerView.this.didSetCurrentPage();
            }
        });
    }

    private void slideToRightPage() {
        // Animates to the right neighbour at twice the width, e.g. 640 for a 320-wide banner; the
        // scroll-animation callback then commits it.
        mScrollView.setContentOffset(new Point(this.getBounds().width * 2, 0), true);
    }

    private void showRightPage() {
        // Mirrors showLeftPage, moving to the right neighbour.
        View rightPageView = this.loadViewForPageAtIndex(this.getRightPage());
        UIView.setFrame(rightPageView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(rightPageView);
        mCurrentPage = this.getRightPage();
        this.didSetCurrentPage();
    }

    private void dissolveToRightPage() {
        final View prevPageView = this.loadViewForPageAtIndex(mCurrentPage);
        final View rightPageView = this.loadViewForPageAtIndex(this.getRightPage());
        UIView.setAlpha(prevPageView, 1);
        UIView.setFrame(rightPageView, mScrollView.getBounds());
        UIView.setAlpha(rightPageView, 0);
        mScrollView.bringChildToFront(rightPageView);

        BKAnimator.animateWithDuration((int)(mTransitionDuration * 1000), new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(rightPageView, 1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object result) {
                // The right neighbour is committed only when the fade completes.
                mCurrentPage = getRightPage();
                BKBannerView.this.didSetCurrentPage();
            }
        });
    }

    private void crossDissolveToRightPage() {
        final View prevPageView = this.loadViewForPageAtIndex(mCurrentPage);
        final View rightPageView = this.loadViewForPageAtIndex(this.getRightPage());
        UIView.setAlpha(prevPageView, 1);
        UIView.setFrame(rightPageView, mScrollView.getBounds());
        UIView.setAlpha(rightPageView, 0);
        mScrollView.bringChildToFront(rightPageView);

        BKAnimator.animateWithDuration((int)(mTransitionDuration * 1000), new Runnable() {
            @Override
            public void run() {
                UIView.setAlpha(prevPageView, 0);
                UIView.setAlpha(rightPageView, 1);
            }
        }, new RunBlock() {
            @Override
            public void run(Object result) {
                mCurrentPage = getRightPage();
                BKBannerView.this.didSetCurrentPage();
            }
        });
    }

    private void scrollViewDidEndScroll(UIScrollViewBase scrollView) {
        // The halfway points decide the result. With width 320, an offset below 160 commits the
        // left neighbour, one above 480 commits the right, and anything between, such as 320,
        // keeps the current page.
        if (scrollView.getContentOffset().x < this.getBounds().width * 0.5) {
            mCurrentPage = this.getLeftPage();
        }
        if (scrollView.getContentOffset().x > this.getBounds().width * 1.5) {
            mCurrentPage = this.getRightPage();
        }
        // Recentring needs the data source, because loading an empty slot calls it.
        if (mDataSource != null) {
            this.loadCurrentPageAtCenter();
            this.didSetCurrentPage();
        }
        // Restarts the timer after a drag, which cancelled it, or after a timed slide, whose
        // callback has already run.
        if (mRotating) {
            this.scheduleToRotate();
        }
        mScrolling = false;
    }

    private void loadCurrentPageAtCenter() {
        // Places the current view at x = width. In SLIDE its neighbours go to 0 and twice the
        // width, each raised so that no older view hides it.
        View currentPageView = this.loadViewForPageAtIndex(mCurrentPage);
        UIView.setFrame(currentPageView, new Rect(this.getBounds().width, 0, this.getBounds().width, this.getBounds().height));
        mScrollView.bringChildToFront(currentPageView);
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            View leftPageView = this.loadViewForPageAtIndex(this.getLeftPage());
            View rightPageView = this.loadViewForPageAtIndex(this.getRightPage());
            UIView.setFrame(leftPageView, new Rect(0, 0, this.getBounds().width, this.getBounds().height));
            mScrollView.bringChildToFront(leftPageView);
            UIView.setFrame(rightPageView, new Rect(this.getBounds().width * 2, 0, this.getBounds().width, this.getBounds().height));
            mScrollView.bringChildToFront(rightPageView);
        }
        // The offset jumps without animation to the current view's origin. After a slide to the
        // right, the view shown at 2 × width now sits at width, and the offset moves to match, so
        // nothing visibly changes.
        mScrollView.setContentOffset(UIView.getOrigin(currentPageView));
    }

    private void didSetCurrentPage() {
        if (mDelegate != null) {
            // The modulo maps doubled slots back to pages, so listeners see only 0 to
            // mNumberOfPages − 1.
            mDelegate.bannerViewDidAppearPageAtIndex(this, mCurrentPage % mNumberOfPages);
        }
    }

    public void rotatePage() {
        // In SLIDE, scrollViewDidEndScroll schedules the next advance once the slide animation
        // ends; the other styles reschedule here. DISSOLVE advances through showRightPage, without
        // a fade.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            this.slideToRightPage();
        }
        else if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            this.showRightPage();
            this.scheduleToRotate();
        }
        else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            this.crossDissolveToRightPage();
            this.scheduleToRotate();
        }
        else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            this.showRightPage();
            this.scheduleToRotate();
        }
    }

    private void scheduleToRotate() {
        // Each call posts one more callback without removing others, which is why the swipe, drag
        // and setCurrentPage paths cancel first. The default 7.0 seconds gives a 7000 ms delay.
        mRotateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BKBannerView.this.rotatePage();
            }
        }, (long)(mRotateInterval * 1000));
    }

    private void cancelRotating() {
        // A null token removes every callback and message on this handler, not only the rotation
        // runnable.
        mRotateHandler.removeCallbacksAndMessages(null);
    }

    // ------------------------------------------------------------------------
    // scroll view delegate
    // ------------------------------------------------------------------------

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // Stops the timer so a timed slide cannot start mid-drag; scrollViewDidEndScroll restarts
        // it.
        if (mRotating) {
            this.cancelRotating();
        }
        mScrolling = true;
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        // With deceleration, the commit waits for scrollViewDidEndDecelerating, so each drag ends
        // in a single call to scrollViewDidEndScroll.
        if (willDecelerate == false) {
            this.scrollViewDidEndScroll(scrollView);
        }
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

        this.scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

        // Reached after animated offset changes such as slideToLeftPage and slideToRightPage.
        this.scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    public boolean isScrolling() {
        // True only between the start of a drag and the end of the scroll it produces.
        return mScrolling;
    }
}
