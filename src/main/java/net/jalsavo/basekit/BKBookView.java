/*
 * Shows a paged book of views supplied by a DataSource, one page or a two-page spread at a time,
 * and turns pages by scrolling, by swapping views or by fading them. reloadData reads the side and
 * page counts and builds one null slot per page. loadPageAtIndex then fills a window of slots
 * around the current page and unloads the pages outside it into a reuse pool. Under SLIDE and
 * SCROLL the pages sit side by side, or stacked, in a paging scroll view whose offset converts to
 * a page index and back, and scroll callbacks keep mCurrentPage and the window up to date. Under
 * the other effects pages wait hidden in the content view, and moveToPageAtIndex shows and hides
 * them directly. Swipes, edge taps and back presses drive navigation, and the Delegate hears of
 * loads, moves, drags and reaching either end.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Acts as delegate of its own scroll view and of its tap recognizer; the recognizers reach
 * didSwipeWithGestureRecognizer and didTapWithGestureRecognizer through the name strings given to
 * addTargetWithAction, so those strings must stay in step with the method names.
 */
public class BKBookView extends BKView implements UIScrollView.Delegate, UIGestureRecognizer.Delegate {

    /**
     * Full-size container that holds the scroll view and, outside SLIDE and SCROLL, the page views
     * themselves.
     */
    private BKView mContentView;
    /**
     * Paging scroll view that carries the page views under SLIDE and SCROLL; while scrolling, its
     * content offset is where mCurrentPage comes from.
     */
    private BKScrollView mScrollView;

    /**
     * Must be set before reloadData, which reads the side and page counts from it.
     */
    private DataSource mDataSource;
    private Delegate mDelegate;

    /**
     * Decides whether pages live in the scroll view or the content view, and which layout and
     * show/hide path each method takes.
     */
    private BKPageTurnEffect mTurnEffect;

    /**
     * One slot per page, sized by buildPageViewArray; a slot holds a view only while its page is
     * inside the current load window, and null otherwise.
     */
    private ArrayList<BKBookPageView> mPageViewArray;
    /**
     * Pool of unloaded views; it is created on the first enqueue, so it stays null until some page
     * has been unloaded.
     */
    private ArrayList<BKBookPageView> mReusablePageViewArray;

    /**
     * Shown page, or the first page of the shown spread, since setCurrentPage rounds odd indices
     * down in two-sided mode; BaseKit.NotFound until a page is first reached.
     */
    private int mCurrentPage;
    /**
     * Page around which loadPageAtIndex last built its window; needsToLoadPageAtIndex measures
     * scroll drift from this page's offset.
     */
    private int mLastLoadedPage;

    /**
     * True when the data source reports two sides; pages then pair into spreads and each
     * left/right step moves two pages.
     */
    private boolean mTwoSided;
    /**
     * When set, loadPageAtIndex keeps only the target page, plus its partner in two-sided mode,
     * and no neighbours.
     */
    private boolean mSkimmingMode;
    private boolean mNeedsBackside;
    /**
     * Mirrors the mapping between page index and horizontal position, so page 0 sits at the right
     * end of the content.
     */
    private boolean mReverseDirection;
    private boolean mVerticalDirection;
    /**
     * Set when a scroll ends and cleared by cacheNeighborsOfCurrentPage; while it is set, an
     * animated scroll move loads the window at once instead of waiting for the delayed pass.
     */
    private boolean mWaitToCache;
    /**
     * Set when deceleration starts at either end of the content; scrollViewDidEndDecelerating
     * reports which end was reached and clears it.
     */
    private boolean mReachesToEndOfScroll;
    /**
     * When set, the next scrollViewDidScroll leaves mCurrentPage and the load window alone and
     * clears the flag; size and content-size changes set it.
     */
    private boolean mLockLoadingPage;
    /**
     * Pages kept loaded on each side of the current page; loadPageAtIndex doubles it for spreads
     * and widens it further for CURL.
     */
    private int mCacheCount;

    /**
     * Supplies the pages; a side count of 2 turns on two-sided spreads.
     */
    public interface DataSource {

        int getNumberOfSidesInBookView(BKBookView bookView);

        int getNumberOfPagesInBookView(BKBookView bookView);

        BKBookPageView getEmptyPageViewForBookView(BKBookView bookView);

        /**
         * The returned view is framed and added to a parent straight away, so it must not be null;
         * it may come from dequeueReuablePageViewWithIdentifier.
         */
        BKBookPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int pageIndex);

    }

    /**
     * Every call site checks for null first, so setting a delegate is optional.
     */
    public interface Delegate {

        void bookViewDidReachEndOfLastPage(BKBookView bookView);

        void bookViewDidReachBeginOfFirstPage(BKBookView bookView);

        void bookViewDidTapWithGestureRecognizer(BKBookView bookView, UIGestureRecognizer gestureRecognizer);

        void bookViewWillBeginDragging(BKBookView bookView);

        void bookViewDidEndDragging(BKBookView bookView);

        void bookViewWillBeginAnimation(BKBookView bookView);

        void bookViewDidEndAnimation(BKBookView bookView);

        void bookViewDidMoveToPageAtIndex(BKBookView bookView, int newPage, boolean animated);

        void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex);

        void bookViewDidUnloadPageAtIndex(BKBookView bookView, int pageIndex);

    }

    /**
     * SLIDE and SCROLL move pages inside the scroll view, SCROLL vertically; CURL, DISSOLVE and
     * NONE swap views in the content view, and only an animated DISSOLVE fades the old page out.
     */
    public enum BKPageTurnEffect {

        SLIDE, CURL, DISSOLVE, SCROLL, NONE;
    }

    public BKBookView(Context context) {
        super(context);
    }

    public BKBookView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BKBookView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public BKBookView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Defaults are horizontal SLIDE, one cached neighbour per side and no current page; the page
     * list starts empty so size and layout code can run before reloadData.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        mPageViewArray = new ArrayList<BKBookPageView>();

        mCurrentPage = BaseKit.NotFound;

        mReverseDirection = false;
        mTurnEffect = BKPageTurnEffect.SLIDE;
        mVerticalDirection = false;
        mCacheCount = 1;

        // One swipe recognizer per direction plus a single-tap recognizer, all attached to this
        // view.
        initSwipeRecognizer();
        initTapRecognizer();
    }

    /**
     * The content view and the scroll view both fill the bounds and follow size changes through
     * the flexible autoresizing mask.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        mContentView = new BKView(getContext(), getBounds());
        mContentView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mContentView);

        mScrollView = new BKScrollView(getContext(), mContentView.getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        // Scroll callbacks come back to this view, which is how dragging updates mCurrentPage and
        // the load window.
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(true);
        mContentView.addView(mScrollView);
    }

    @Override
    public void didChangeSize(Size size) {
        super.didChangeSize(size);

        // The bounds changed, so the next scroll callback is ignored; layoutSubviews scrolls back
        // to mCurrentPage using the new page size.
        mLockLoadingPage = true;
    }

    public void initSwipeRecognizer() {
        UISwipeGestureRecognizer leftSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer rightSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer upSwipe = new UISwipeGestureRecognizer();
        UISwipeGestureRecognizer downSwipe = new UISwipeGestureRecognizer();

        leftSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        leftSwipe.setNumberOfTouchesRequired(1);
        leftSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(leftSwipe);

        rightSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        rightSwipe.setNumberOfTouchesRequired(1);
        rightSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(rightSwipe);

        upSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
        upSwipe.setNumberOfTouchesRequired(1);
        upSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(upSwipe);

        downSwipe.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        downSwipe.setNumberOfTouchesRequired(1);
        downSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        addGestureRecognizer(downSwipe);
    }

    public void initTapRecognizer() {
        UITapGestureRecognizer tapGestureRecognizer = new UITapGestureRecognizer();
        tapGestureRecognizer.setNumberOfTapsRequired(1);
        tapGestureRecognizer.setDelegate(this);
        addGestureRecognizer(tapGestureRecognizer);
        tapGestureRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
    }

    /**
     * Swipes turn against the finger's direction: a left swipe goes to the right-hand page and an
     * up swipe to the lower page. Horizontal swipes do nothing in vertical mode, and vertical
     * swipes do nothing in horizontal mode.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer recognizer) {
        UISwipeGestureRecognizer gestureRecognizer = (UISwipeGestureRecognizer) recognizer;
        if (gestureRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            if (!mVerticalDirection) {
                moveToRightPageAnimated(true);
            }
            return;
        }

        if (gestureRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            if (!mVerticalDirection) {
                moveToLeftPageAnimated(true);
            }
            return;
        }

        if (gestureRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.UP) {
            if (mVerticalDirection) {
                moveToLowerPageAnimated(true);
            }
            return;
        }

        if (gestureRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            if (mVerticalDirection) {
                moveToUpperPageAnimated(true);
            }
            return;
        }
    }

    /**
     * Edge taps turn pages, and only taps in the middle band reach the delegate. With width 1000
     * the threshold is 300: x below 300 turns left, x above 700 turns right, and anything in
     * between goes to bookViewDidTapWithGestureRecognizer. Vertical mode applies the same rule to
     * height and y.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
        UITapGestureRecognizer gestureRecognizer = (UITapGestureRecognizer) recognizer;
        Point touchPoint = gestureRecognizer.getLocationInView(this);

        float flexTurnEdge = 0;
        boolean turnEnabled = false;

        if (!mVerticalDirection) {
            flexTurnEdge = this.getPageTurnThreshold(false);
            float limit = this.getBounds().width - this.getPageTurnThreshold(false);
            if (touchPoint.x < flexTurnEdge) {
                moveToLeftPageAnimated(true);
            } else if (touchPoint.x > limit) {
                moveToRightPageAnimated(true);
            } else {
                turnEnabled = true;
            }
        } else {
            flexTurnEdge = this.getPageTurnThreshold(true);
            float limit = this.getBounds().height - this.getPageTurnThreshold(true);
            if (touchPoint.y < flexTurnEdge) {
                moveToUpperPageAnimated(true);
            } else if (touchPoint.y > limit) {
                moveToLowerPageAnimated(true);
            } else {
                turnEnabled = true;
            }
        }

        if (turnEnabled) {
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidTapWithGestureRecognizer(this, recognizer);
            }
        }
    }

    /**
     * Width of the edge band that turns pages on tap: 30% of the width, or of the height when
     * vertical.
     */
    public float getPageTurnThreshold(boolean vertical) {
        float amount;

        if (vertical) {
            amount = getBounds().height;
        } else {
            amount = getBounds().width;
        }

        return amount * 0.3f;
    }

    /**
     * Lets the tap recognizer see every touch; didTapWithGestureRecognizer sorts taps into edge
     * and middle bands afterwards.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch) {
        return true;
    }

    /**
     * Acts on every recognizer attached to this view, not only those added by initSwipeRecognizer
     * and initTapRecognizer.
     */
    public void enableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : this.getGestureRecognizers()) {
            recognizer.setEnabled(true);
        }
    }

    public void disableGestureRecognizer() {
        for (UIGestureRecognizer recognizer : this.getGestureRecognizers()) {
            recognizer.setEnabled(false);
        }
    }

    public int spineLocationForPageViewController() {
        return 0;
    }

    public void buildPageViewController() {
        // The curl drawing is a renderer, which is not written: under CURL the pages turn flat,
        // the content view holding the current page or spread (moveToPageAtIndex).
    }

    /**
     * Fills the list with one null per data-source page, because loading stores views with
     * set(index), which needs the slot to exist.
     */
    public void buildPageViewArray() {
        int numberOfPages = mDataSource.getNumberOfPagesInBookView(this);

        mPageViewArray = new ArrayList<BKBookPageView>(numberOfPages);

        for (int i = 0; i < numberOfPages; i++) {
            mPageViewArray.add(null);
        }

    }

    /**
     * Detaches and releases each loaded view and empties the list; the reuse pool is left as it
     * is.
     */
    public void destroyPageViewArray() {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
                pageView.release();
            }
        }

        mPageViewArray.clear();
    }

    /**
     * Takes the first pooled view whose reuse identifier is equal, skipping views marked
     * avoidsReusing. A match that still has a parent is detached and released before it is
     * returned, and it leaves the pool either way. Returns null when nothing matches or when the
     * pool was never created.
     */
    public BKBookPageView dequeueReuablePageViewWithIdentifier(String identifier) {
        BKBookPageView reusablePageView = null;
        int count = mReusablePageViewArray != null ? mReusablePageViewArray.size() : 0;
        for (int i = 0; i < count; i++) {
            BKBookPageView pageView = mReusablePageViewArray.get(i);
            if (pageView.avoidsReusing()) {
                continue;
            }
            if (pageView.getReuseIdentifier().equals(identifier)) {
                if (pageView.getParent() != null) {
                    pageView.removeFromSuperview();
                    pageView.release();
                }
                // Removing inside the indexed loop is fine because the loop breaks right after.
                mReusablePageViewArray.remove(i);
                reusablePageView = pageView;
                break;
            }
        }
        return reusablePageView;
    }

    /**
     * Called by unloadViewForPageAtIndex for every unloaded view, including avoidsReusing ones,
     * which dequeue later skips.
     */
    public void enqueueReusablePageView(BKBookPageView pageView) {
        if (mReusablePageViewArray == null) {
            mReusablePageViewArray = new ArrayList<BKBookPageView>();
        }
        mReusablePageViewArray.add(pageView);
    }

    public void flushReusablePageViews() {
        if (mReusablePageViewArray != null) {
            mReusablePageViewArray.clear();
        }
    }

    /**
     * Re-parents every loaded view into the given view; setTurnEffect uses it when switching to
     * the scroll view or to the content view.
     */
    public void addPageViewsToView(UIView view) {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                view.addView(pageView);
            }
        }
    }

    /**
     * Views stay in their slots; only the link to their parent is cut.
     */
    public void removePageViewsFromSuperView() {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
            }
        }
    }

    /**
     * Loads every page inside a window around pageIndex, unloads every loaded page outside it, and
     * records pageIndex as mLastLoadedPage. buildPageViewArray must have sized the slot list
     * first.
     */
    public void loadPageAtIndex(int pageIndex) {
        int firstVisibleIndex;
        int lastVisibleIndex;

        // Skimming keeps just the target page and, in two-sided mode, the page after it when one
        // exists.
        if (mSkimmingMode) {
            firstVisibleIndex = lastVisibleIndex = pageIndex;
            if (mTwoSided) {
                if (pageIndex + 1 < mPageViewArray.size()) {
                    lastVisibleIndex++;
                }
            }
        } else {
            // Backward and forward counts. With mCacheCount 1, one-sided mode gives one page each
            // way; two-sided mode gives 2 back and 3 forward, so from page 4 the window is 2 to 7,
            // the previous spread through the next one.
            int cacheCount = mCacheCount;
            if (mTwoSided) {
                cacheCount *= 2;
            }
            int forwardCacheCount = mCacheCount;
            if (mTwoSided) {
                forwardCacheCount = forwardCacheCount * 2 + 1;
            }
            // CURL widens the window: one-sided becomes 2 back and 2 forward, and two-sided
            // becomes 5 back (2+1+2) and 5 forward (3+1+1).
            if (mTurnEffect == BKPageTurnEffect.CURL) {
                cacheCount++;
                forwardCacheCount++;
                if (mTwoSided) {
                    cacheCount += 2;
                    forwardCacheCount++;
                }
            }
            // The start is clamped at 0 and the end at the last slot; for page 1 with 2 back, the
            // window starts at 0.
            firstVisibleIndex = pageIndex - Math.min(pageIndex, cacheCount);
            lastVisibleIndex = Math.min(pageIndex + forwardCacheCount, mPageViewArray.size() - 1);
        }

        for (int index = 0; index < mPageViewArray.size(); index++) {
            BKBookPageView pageView = mPageViewArray.get(index);
            if (index >= firstVisibleIndex && index <= lastVisibleIndex) {
                if (pageView == null) {
                    loadViewForPageAtIndex(index);
                }
            } else if (pageView != null) {
                unloadViewForPageAtIndex(index);
            }
        }

        mLastLoadedPage = pageIndex;
    }

    /**
     * Under SLIDE and SCROLL the view goes visible into the scroll view at its scroll offset;
     * otherwise it waits hidden and transparent until showPageAtIndex reveals it. Either way it is
     * stored in its slot before the hook and the delegate run.
     */
    public void loadViewForPageAtIndex(int pageIndex) {
        BKBookPageView pageView = mDataSource.bookViewGetViewForPageAtIndex(this, pageIndex);

        Size pageSize = getPageSize();

        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            float positionX;
            float positionY;
            if (mVerticalDirection == false) {
                positionX = getScrollOffsetForPageAtIndex(pageIndex);
                positionY = 0;
            } else {
                positionX = 0;

                // A vertical spread shares one row: the recto page goes in the right half at x
                // equal to the page width, and both use the row's y offset.
                if (mTwoSided && this.isRectoPage(pageIndex)) {
                    positionX = pageSize.width;
                }
                positionY = getScrollOffsetForPageAtIndex(pageIndex);
            }
            pageView.setFrame(new Rect(positionX, positionY, pageSize.width, pageSize.height));
            pageView.setHidden(false);
            pageView.setAlpha(1);
            mScrollView.addView(pageView);
        } else {
            float positionX = 0;
            float positionY = 0;

            // Outside the scroll view a spread fills the bounds, with the recto page in the right
            // half.
            if (mTwoSided && this.isRectoPage(pageIndex)) {
                positionX = pageSize.width;
            }

            pageView.setFrame(new Rect(positionX, positionY, pageSize.width, pageSize.height));
            pageView.setHidden(true);
            pageView.setAlpha(0);
            // Under CURL the page view is sized but gets its parent only when it is shown.
            if (mTurnEffect != BKPageTurnEffect.CURL) {
                mContentView.addView(pageView);
            }
        }

        mPageViewArray.set(pageIndex, pageView);

        // Empty here; it runs after the slot is filled and before the delegate hears of the load.
        this.updateViewForPageAtIndex(pageIndex);

        if (mDelegate != null) {
            mDelegate.bookViewDidLoadPageAtIndex(this, pageIndex);
        }
    }

    public void updateViewForPageAtIndex(int pageIndex) {
    }

    /**
     * Expects a loaded view in the slot, since loadPageAtIndex only unloads non-null slots. The
     * view is hidden, and unless it avoids reuse it is also detached and released. It joins the
     * reuse pool in both cases, and the slot goes back to null.
     */
    public void unloadViewForPageAtIndex(int pageIndex) {
        BKBookPageView pageView = mPageViewArray.get(pageIndex);
        pageView.setHidden(true);

        if (pageView.avoidsReusing() == false) {
            pageView.removeFromSuperview();
            pageView.release();
        }

        this.enqueueReusablePageView(pageView);
        mPageViewArray.set(pageIndex, null);

        if (mDelegate != null) {
            mDelegate.bookViewDidUnloadPageAtIndex(this, pageIndex);
        }
    }

    /**
     * A back press goes first to the current page, then in two-sided mode to its partner, and only
     * reaches the base view when neither handles it. An unloaded page or an index past the end
     * skips that step.
     */
    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {

        BKBookPageView panelView = this.getPageViewAtIndex(mCurrentPage);
        if (panelView != null) {
            if (panelView.handleBackPressed(backKeyPressed)) {
                return true;
            }
        }

        if (mTwoSided) {
            panelView = this.getPageViewAtIndex(mCurrentPage + 1);
            if (panelView != null) {
                if (panelView.handleBackPressed(backKeyPressed)) {
                    return true;
                }
            }
        }

        return super.handleBackPressed(backKeyPressed);
    }

    /**
     * Sizes the content so each page or spread gets its own paging slot. Horizontal, two-sided, 5
     * pages of width 400: 5×400 = 2000, plus 400 for the odd count, gives 2400, three spreads of
     * 800. Vertical, two-sided, 5 pages: 5/2 = 2 rows plus 1 for the odd page gives 3 rows. With
     * no pages the size is 0×0.
     */
    public void updateContentSize() {
        Size size = new Size(0, 0);
        if (mPageViewArray.size() > 0) {
            Size pageSize = getPageSize();
            if (!mVerticalDirection) {
                size.width = pageSize.width * mPageViewArray.size();
                size.height = pageSize.height;
                if (mTwoSided) {
                    if (mPageViewArray.size() % 2 == 1) {
                        size.width += pageSize.width;
                    }
                }
            } else {
                size.width = pageSize.width;
                size.height = pageSize.height * (mPageViewArray.size() / (mTwoSided ? 2 : 1));
                if (mTwoSided) {
                    if (mPageViewArray.size() % 2 == 1) {
                        size.height += pageSize.height;
                    }
                }
            }
            // The next scrollViewDidScroll is skipped, so a scroll event that follows the resize
            // does not recompute mCurrentPage.
            mLockLoadingPage = true;
        }
        mScrollView.setContentSize(size);
    }

    /**
     * The content size must be set before page frames, because getScrollOffsetForPageAtIndex reads
     * the content width in reverse mode.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        this.updateContentSize();
        this.layoutPageViews();
    }

    /**
     * Reframes each loaded view for the current size and effect, using the same positions as
     * loadViewForPageAtIndex, then under SLIDE and SCROLL jumps back to mCurrentPage without
     * animation.
     */
    public void layoutPageViews() {
        Size pageSize = this.getPageSize();

        for (int index = 0; index < mPageViewArray.size(); index++) {

            BKBookPageView pageView = mPageViewArray.get(index);
            if (pageView == null) {
                continue;
            }

            float positionX = 0;
            float positionY = 0;

            if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {

                if (mVerticalDirection == false) {
                    positionX = getScrollOffsetForPageAtIndex(index);
                } else {
                    if (mTwoSided) {
                        if (this.isRectoPage(index)) {
                            positionX = pageSize.width;
                        }
                    }
                    positionY = getScrollOffsetForPageAtIndex(index);
                }
            } else {
                if (mTwoSided) {
                    if (this.isRectoPage(index)) {
                        positionX = pageSize.width;
                    }
                }
            }
            pageView.setFrame(new Rect(positionX, positionY, pageSize.width, pageSize.height));
        }

        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            if (mCurrentPage != BaseKit.NotFound) {
                int pageIndex = mCurrentPage;
                // In reverse two-sided mode an even page is replaced by its odd partner, whose
                // mirrored offset is the spread's left edge. With 6 slots of width 400, page 0
                // maps to slot 5 (offset 2000, the middle of a spread) but page 1 maps to slot 4
                // (offset 1600), the start of the spread 1600 to 2400.
                if (mTwoSided && mReverseDirection && (pageIndex % 2) == 0) {
                    pageIndex++;
                }

                this.scrollToPageAtIndex(pageIndex, false);
            }
        }
    }

    /**
     * Full bounds, or half the width in two-sided mode, so 1024×768 gives 512×768.
     */
    public Size getPageSize() {
        Size pageSize = this.getBounds().size();

        if (mTwoSided) {
            pageSize.width *= 0.5f;
        }

        return pageSize;
    }

    public int getNumberOfSides() {
        return mDataSource.getNumberOfSidesInBookView(this);
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginDragging(this);
        }
    }

    /**
     * Derives the current page from the offset on each scroll event unless mLockLoadingPage asks
     * to skip one. It reloads the window only once the offset has drifted past the cached range
     * from mLastLoadedPage.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

        if (!mLockLoadingPage) {
            int pageIndex = this.getPageIndexFromScrollOffset();
            mCurrentPage = pageIndex;

            // Horizontal spreads are named by their even page, so an odd index from the offset
            // drops by one; in vertical mode getPageIndexFromScrollOffset already returns even
            // indices for spreads.
            if (!mVerticalDirection) {
                if (mTwoSided) {
                    if ((pageIndex % 2) == 1) {
                        mCurrentPage = pageIndex - 1;
                    }
                }
            }

            if (this.needsToLoadPageAtIndex(mCurrentPage)) {
                loadPageAtIndex(mCurrentPage);
            }
        }
        // The lock covers a single callback.
        mLockLoadingPage = false;
    }

    /**
     * After an animated programmatic scroll: report the end and the page, then load neighbours
     * after a delay of 300; mWaitToCache marks that this pass is still pending.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        didMoveToPageAnimated(true);
        mWaitToCache = true;

        Runnable action = new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        };

        BaseKit.performBlockAfterDelay(300, action);
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        // reachesLastPage tells which end was reached, so any stop short of the last page is
        // reported as the start of the first page.
        if (mReachesToEndOfScroll) {
            if (this.reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }

        // Ends the same way as an animated scroll: report, announce the page and schedule the
        // neighbour load.
        if (mDelegate != null) {
            mDelegate.bookViewDidEndAnimation(this);
        }
        didMoveToPageAnimated(true);
        mWaitToCache = true;

        Runnable action = new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        };

        BaseKit.performBlockAfterDelay(300, action);
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndDragging(this);
        }
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    /**
     * Notes a fling that starts at the top or bottom of the content so that
     * scrollViewDidEndDecelerating can report an end of the book.
     */
    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mScrollView.reachesToTop() || mScrollView.reachesToBottom()) {
            mReachesToEndOfScroll = true;
        }

        if (mDelegate != null) {
            mDelegate.bookViewWillBeginAnimation(this);
        }
    }

    /**
     * Hidden state and alpha change together, the same pair the show and hide methods set.
     */
    public void setPageViewsVisible(boolean visible) {

        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.setHidden(!visible);
                pageView.setAlpha(visible ? 1 : 0);
            }
        }
    }

    /**
     * Releases the loaded views and the pooled views, then clears the scroll view's delegate
     * before releasing it.
     */
    @Override
    public void release() {
        super.release();

        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.release();
            }
        }

        if (mReusablePageViewArray != null) {
            for (BKBookPageView pageView : mReusablePageViewArray) {
                pageView.release();
            }
        }

        mScrollView.setDelegate(null);
        mScrollView.release();
    }

    /**
     * Two-sided mode is decided first because page size and content size depend on it; then the
     * old views are dropped, the null slots and content size rebuilt, and the current and
     * last-loaded pages reset. No page loads until setCurrentPage or a scroll asks for one.
     */
    public void reloadData() {
        mTwoSided = this.getNumberOfSides() == 2;

        if (mPageViewArray.size() > 0) {
            this.destroyPageViewArray();
        }

        this.buildPageViewArray();
        this.buildPageViewController();
        this.updateContentSize();

        mCurrentPage = BaseKit.NotFound;
        mLastLoadedPage = BaseKit.NotFound;
    }

    /**
     * In reverse direction the right side leads toward page 0, otherwise toward getLastPage.
     */
    public boolean hasMorePagesInRightSide() {
        if (mReverseDirection) {
            return mCurrentPage > 0;
        } else {
            return mCurrentPage < getLastPage();
        }
    }

    public boolean hasMorePagesInLeftSide() {
        if (mReverseDirection) {
            return mCurrentPage < getLastPage();
        } else {
            return mCurrentPage > 0;
        }
    }

    /**
     * Vertical checks ignore the reverse flag.
     */
    public boolean hasMorePagesInUpperSide() {
        return mCurrentPage > 0;
    }

    public boolean hasMorePagesInLowerSide() {
        return mCurrentPage < getLastPage();
    }

    /**
     * Entry point for every turn. Indices at or past the page count are ignored, and in two-sided
     * mode odd indices round down to the spread's first page, so 5 becomes 4. Without animation
     * the page is also set, its window loaded and the delegate told after a delay of 10, even when
     * the page did not change.
     */
    public void setCurrentPage(int pageIndex, boolean animated) {
        if (mPageViewArray == null) {
            return;
        }

        if (pageIndex < mPageViewArray.size()) {
            if (mTwoSided) {
                if ((pageIndex % 2) == 1) {
                    pageIndex--;
                }
            }

            if (pageIndex != mCurrentPage) {
                this.moveToPageAtIndex(pageIndex, animated);
            }

            if (animated == false) {
                mCurrentPage = pageIndex;
                this.loadPageAtIndex(mCurrentPage);

                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        didMoveToPageAnimated(false);
                    }
                };

                BaseKit.performBlockAfterDelay(10, action);
            }
        }
    }

    public boolean isReverseDirection() {
        return mReverseDirection;
    }

    public void setReverseDirection(boolean reverse) {
        mReverseDirection = reverse;
    }

    public boolean isTwoSided() {
        return mTwoSided;
    }

    public boolean needsBackside() {
        return mNeedsBackside;
    }

    /**
     * Only a real change triggers the rebuild and the non-animated re-show of the current page.
     */
    public void setNeedsBackside(boolean needsBackside) {
        if (mNeedsBackside != needsBackside) {
            mNeedsBackside = needsBackside;
            this.buildPageViewController();
            if (mCurrentPage != BaseKit.NotFound) {
                this.moveToPageAtIndex(mCurrentPage, false);
            }
        }
    }

    public boolean isVerticalDirection() {
        return mVerticalDirection;
    }

    /**
     * setTurnEffect overwrites this value, so any call to this has to come after it.
     */
    public void setVerticalDirection(boolean vertical) {
        mVerticalDirection = vertical;
    }

    public BKPageTurnEffect getTurnEffect() {
        return mTurnEffect;
    }

    /**
     * The views move only when the effect actually changes, while the scroll view's visibility is
     * set on every call and the current page is re-shown without animation at the end.
     */
    public void setTurnEffect(BKPageTurnEffect turnEffect) {
        BKPageTurnEffect oldTurnEffect = mTurnEffect;
        mTurnEffect = turnEffect;

        mVerticalDirection = turnEffect == BKPageTurnEffect.SCROLL;

        // SLIDE and SCROLL keep page views inside the scroll view. CURL takes them out of any
        // parent, and moveToPageAtIndex below shows the current page in the content view. Every
        // other effect places them hidden in the content view and removes the scroll view from
        // layout.
        if (turnEffect == BKPageTurnEffect.SLIDE || turnEffect == BKPageTurnEffect.SCROLL) {
            if (oldTurnEffect != turnEffect) {
                addPageViewsToView(mScrollView);
                setPageViewsVisible(true);

                this.updateContentSize();
                layoutPageViews();
            }
            mScrollView.setHidden(false);
        } else if (turnEffect == BKPageTurnEffect.CURL) {
            if (oldTurnEffect != turnEffect) {
                this.removePageViewsFromSuperView();
                this.setPageViewsVisible(true);

                layoutPageViews();
            }

            mScrollView.setHidden(true);
        } else {
            if (oldTurnEffect != turnEffect) {
                addPageViewsToView(mContentView);
                this.setPageViewsVisible(false);

                layoutPageViews();
            }
            mScrollView.setVisibility(View.GONE);
        }

        if (mCurrentPage != BaseKit.NotFound) {
            this.moveToPageAtIndex(mCurrentPage, false);
        }
    }

    public boolean isSkimmingMode() {
        return mSkimmingMode;
    }

    /**
     * Turning skimming off reloads the full window around the current page at once; turning it on
     * waits for the next load.
     */
    public void setSkimmingMode(boolean skimmingMode) {
        if (mSkimmingMode != skimmingMode) {
            mSkimmingMode = skimmingMode;
            if (!mSkimmingMode) {
                if (mCurrentPage != BaseKit.NotFound) {
                    this.loadPageAtIndex(mCurrentPage);
                }
            }
        }
    }

    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }

    /**
     * Switches scrolling and every recognizer on this view together; isTurnEnabled reads only the
     * scroll view.
     */
    public void setTurnEnabled(boolean turnEnabled) {
        mScrollView.setScrollEnabled(turnEnabled);

        if (turnEnabled) {
            this.enableGestureRecognizer();
        } else {
            this.disableGestureRecognizer();
        }
    }

    public BKView getContentView() {
        return mContentView;
    }

    /**
     * Null for an unloaded page or for an index at or past the page count.
     */
    public BKBookPageView getPageViewAtIndex(int index) {
        if (index < mPageViewArray.size()) {
            return mPageViewArray.get(index);
        }
        return null;
    }

    public ArrayList<BKBookPageView> getPageViewArray() {
        return mPageViewArray;
    }

    /**
     * Last page, or start of the last spread: count minus 2 in two-sided mode, so 6 pages give 4,
     * otherwise count minus 1.
     */
    public int getLastPage() {
        return mPageViewArray.size() - (mTwoSided ? 2 : 1);
    }

    public int getNumberOfPages() {
        return mPageViewArray.size();
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * One step left is two pages in two-sided mode and one otherwise, with the sign flipped in
     * reverse direction; from page 4, two-sided and forward, left is 2 and right is 6.
     */
    public int getLeftPage() {
        if (mReverseDirection) {
            return mCurrentPage + (mTwoSided ? 2 : 1);
        } else {
            return mCurrentPage - (mTwoSided ? 2 : 1);
        }
    }

    public int getRightPage() {
        if (mReverseDirection) {
            return mCurrentPage - (mTwoSided ? 2 : 1);
        } else {
            return mCurrentPage + (mTwoSided ? 2 : 1);
        }
    }

    /**
     * Steps back by one in both modes; in two-sided mode setCurrentPage then rounds the odd result
     * down, so from 4 it lands on 2.
     */
    public int getUpperPage() {
        return mCurrentPage - (mTwoSided ? 1 : 1);
    }

    public int getLowerPage() {
        return mCurrentPage + (mTwoSided ? 2 : 1);
    }

    /**
     * The recto page takes the right half of a spread: odd indices normally, even ones in reverse
     * direction.
     */
    public boolean isRectoPage(int pageIndex) {
        if (mReverseDirection) {
            return (pageIndex % 2) == 0;
        } else {
            return (pageIndex % 2) == 1;
        }
    }

    /**
     * SLIDE and SCROLL scroll to the page's offset. CURL drops all page views from the content
     * view, loads the window and shows the page. The other effects hide the current spread, load
     * the window and show the new one. Every animated move tells the delegate that an animation
     * begins.
     */
    public void moveToPageAtIndex(final int pageIndex, final boolean animated) {

        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            int targetPageIndex = pageIndex;
            // In reverse two-sided mode the odd partner's mirrored offset is the spread's left
            // edge, as in layoutPageViews.
            if (mTwoSided) {
                if (mReverseDirection) {
                    targetPageIndex++;
                }
            }

            this.scrollToPageAtIndex(targetPageIndex, animated);

            // While a delayed neighbour load is still pending, load now around mCurrentPage, which
            // scrollToPageAtIndex has just set.
            if (animated) {
                if (mWaitToCache) {
                    this.loadPageAtIndex(mCurrentPage);
                }
            }

        } else {
            if (mTurnEffect == BKPageTurnEffect.CURL) {
                // The page moved to takes the place of the one before, which leaves the content
                // view first.
                this.removePageViewsFromSuperView();
                this.loadPageAtIndex(pageIndex);
                this.showPageAtIndex(pageIndex, false);
                mCurrentPage = pageIndex;
            } else {
                if (mCurrentPage != BaseKit.NotFound) {
                    this.hidePageAtIndex(mCurrentPage, animated);
                }

                this.loadPageAtIndex(pageIndex);
                this.showPageAtIndex(pageIndex, animated);

                mCurrentPage = pageIndex;
            }

            // Non-scroll moves get no scroll callback to end them, so the page change is announced
            // after a delay of 300.
            if (animated) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        didMoveToPageAnimated(animated);
                    }
                };

                BaseKit.performBlockAfterDelay(300, action);
            }
        }

        if (animated) {
            if (mDelegate != null) {
                mDelegate.bookViewWillBeginAnimation(this);
            }
        }
    }

    /**
     * At the left end, reverse direction means the book's last page was reached, otherwise the
     * first.
     */
    public void moveToLeftPageAnimated(boolean animated) {

        if (!this.hasMorePagesInLeftSide()) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
            return;
        }

        this.setCurrentPage(this.getLeftPage(), animated);
    }

    public void moveToRightPageAnimated(boolean animated) {

        if (!this.hasMorePagesInRightSide()) {
            if (mReverseDirection) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            }
            return;
        }

        this.setCurrentPage(this.getRightPage(), animated);
    }

    /**
     * In vertical mode the top is the first page and the bottom the last.
     */
    public void moveToUpperPageAnimated(boolean animated) {

        if (!this.hasMorePagesInUpperSide()) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachBeginOfFirstPage(this);
            }
            return;
        }

        this.setCurrentPage(this.getUpperPage(), animated);
    }

    public void moveToLowerPageAnimated(boolean animated) {

        if (!this.hasMorePagesInLowerSide()) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachEndOfLastPage(this);
            }
            return;
        }

        this.setCurrentPage(this.getLowerPage(), animated);
    }

    /**
     * Records the page as current at once, before any animation ends.
     */
    public void scrollToPageAtIndex(final int pageIndex, boolean animated) {
        float positionX = 0;
        float positionY = 0;

        if (mVerticalDirection == false) {
            positionX = getScrollOffsetForPageAtIndex(pageIndex);
        } else {
            positionY = getScrollOffsetForPageAtIndex(pageIndex);
        }

        mScrollView.setContentOffset(new Point(positionX, positionY), animated);
        mCurrentPage = pageIndex;
    }

    public void didMoveToPageAnimated(boolean animated) {
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }

    public boolean reachesLastPage() {
        return mCurrentPage >= getLastPage();
    }

    /**
     * True when pageIndex differs from mLastLoadedPage and the offset has moved more than the
     * cached range plus 5 from that page's offset. Horizontal, page width 400, mCacheCount 1,
     * two-sided: the limit is 400×1×2+5 = 805. Vertical uses the row offset and a limit of page
     * height × mCacheCount + 5.
     */
    public boolean needsToLoadPageAtIndex(int pageIndex) {
        if (mLastLoadedPage != pageIndex) {
            if (!mVerticalDirection) {
                float offset = this.getScrollOffsetForPageAtIndex(mLastLoadedPage);
                if (Math.abs(mScrollView.getContentOffset().x - offset) > (this.getPageSize().width * mCacheCount * (mTwoSided ? 2 : 1)) + 5) {
                    return true;
                }
            } else {
                float offset = mLastLoadedPage / (mTwoSided ? 2 : 1) * this.getPageSize().height;
                if (Math.abs(mScrollView.getContentOffset().y - offset) > (this.getPageSize().height * mCacheCount) + 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the pending flag and loads the window around the current page, if there is one.
     */
    public void cacheNeighborsOfCurrentPage() {
        mWaitToCache = false;
        if (mCurrentPage != BaseKit.NotFound) {
            loadPageAtIndex(mCurrentPage);
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Inverse of getScrollOffsetForPageAtIndex. Horizontally, offset over page width rounds to
     * nearest: 590/400 = 1.475, plus 0.5, truncates to 1. The result is capped at the last page,
     * then mirrored in reverse direction, so with 6 slots slot 1 becomes page 4. Vertically the
     * row is found the same way and doubled for spreads.
     */
    public int getPageIndexFromScrollOffset() {
        int pageIndex;

        if (!mVerticalDirection) {
            pageIndex = (int) (mScrollView.getContentOffset().x / this.getPageSize().width + 0.5f);

            if (pageIndex >= mPageViewArray.size()) {
                pageIndex = mPageViewArray.size() - 1;
            }

            int contentPageCount = (int) (mScrollView.getContentSize().width / getPageSize().width);
            if (mReverseDirection) {
                pageIndex = contentPageCount - pageIndex - 1;
            }
        } else {
            pageIndex = (int) (mScrollView.getContentOffset().y / this.getPageSize().height + 0.5f);
            if (mTwoSided) {
                pageIndex *= 2;
            }

            if (pageIndex >= mPageViewArray.size()) {
                pageIndex = mPageViewArray.size() - 1;
            }
        }

        return pageIndex;
    }

    /**
     * The horizontal offset is slot × page width, with the slot mirrored in reverse direction (6
     * slots: page 0 → slot 5 → 5×400 = 2000). The vertical offset is the row, index/2 for spreads,
     * so page 3 sits one page height down.
     */
    public float getScrollOffsetForPageAtIndex(int pageIndex) {
        int index = pageIndex;
        if (mVerticalDirection == false) {
            int contentPageCount = (int) (mScrollView.getContentSize().width / getPageSize().width);
            if (mReverseDirection) {
                index = contentPageCount - pageIndex - 1;
            }
            return index * getPageSize().width;
        }

        return (index / (mTwoSided ? 2 : 1)) * getPageSize().height;
    }

    /**
     * Shows the page and, in two-sided mode, the page after it when there is one.
     */
    public void showPageAtIndex(int pageIndex, boolean animated) {
        this.showViewForPageAtIndex(pageIndex, animated);
        if (mTwoSided) {
            if (pageIndex + 1 < mPageViewArray.size()) {
                this.showViewForPageAtIndex(pageIndex + 1, animated);
            }
        }
    }

    /**
     * Makes the page visible, and under CURL also puts it in the content view. An animated
     * DISSOLVE also adds it at child index 0, which draws first, below the page that
     * hideViewForPageAtIndex is fading out.
     */
    public void showViewForPageAtIndex(final int pageIndex, final boolean animated) {
        final BKBookPageView pageView = mPageViewArray.get(pageIndex);

        pageView.setHidden(false);
        pageView.setAlpha(1);

        if (mTurnEffect == BKPageTurnEffect.CURL) {
            mContentView.addView(pageView);
        }

        if (animated && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            mContentView.addView(pageView, 0);
        }
    }

    /**
     * Hides the page and, in two-sided mode, its partner when there is one.
     */
    public void hidePageAtIndex(int pageIndex, boolean animated) {
        this.hideViewForPageAtIndex(pageIndex, animated);
        if (mTwoSided) {
            if (pageIndex + 1 < mPageViewArray.size()) {
                this.hideViewForPageAtIndex(pageIndex + 1, animated);
            }
        }
    }

    /**
     * Hides the page at once, except for an animated DISSOLVE, where it stays visible at full
     * alpha and animates to alpha 0 over 300.
     */
    public void hideViewForPageAtIndex(final int pageIndex, final boolean animated) {
        final BKBookPageView pageView = mPageViewArray.get(pageIndex);

        pageView.setHidden(true);
        pageView.setAlpha(0);

        if (animated && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            pageView.setHidden(false);
            pageView.setAlpha(1);

            Runnable hide = new Runnable() {
                @Override
                public void run() {
                    pageView.setAlpha(0);
                }
            };

            BKAnimator.animateWithDuration(300, hide);
        }
    }
}
