/*
 * Lays out a horizontal row of equal-size pages inside a paging BKScrollView and keeps only a
 * window of page views around the current page loaded. reloadData sizes the slot list from the
 * DataSource. Scroll callbacks then turn the content offset into mCurrentPage, and loadPageAtIndex
 * asks the DataSource for views inside the window and unloads those outside it. When a drag or
 * animated scroll ends, the Delegate is told of the move, and the window is filled 300 ms later
 * while mWaitToCache marks that pending work. Page size must be set (Rect constructor or
 * setPageSize) before layout, and the data source before reloadData.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class BKPageScrollView extends BKView implements UIScrollView.Delegate {

    /**
     * One slot per page, sized to the data source's page count; a null slot means that page's view
     * is not loaded.
     */
    private ArrayList<UIView> mPageViewArray;
    private Size mPageSize;
    private float mPageSpacing;
    /**
     * BaseKit.NotFound after reloadData until a scroll callback or setCurrentPage sets it.
     */
    private int mCurrentPage;
    /**
     * Center of the window most recently filled by loadPageAtIndex; needsToLoadPageAtIndex
     * measures the scroll distance from this page.
     */
    private int mLastLoadedPage;
    /**
     * Pages kept loaded on each side of the center page; initAttributes sets it to 1.
     */
    private int mCacheCount;
    private boolean mScrolling;
    /**
     * True from the end of a scroll until the delayed neighbor caching runs; scrollToPageAtIndex
     * checks it to run that load early.
     */
    private boolean mWaitToCache;
    private boolean mSkimmingMode;
    /**
     * Raised in scrollViewWillBeginDeceleration when the scroll view is at an edge, and cleared
     * once scrollViewDidEndDecelerating has reported it.
     */
    private boolean mReachesToEndOfScroll;
    /**
     * Set by a size change so that the next scrollViewDidScroll skips recomputing the page once.
     */
    private boolean mLockLoadingPage;

    private DataSource mDataSource;
    private Delegate mDelegate;

    private BKScrollView mScrollView;

    public BKPageScrollView(Context context) {
        super(context);
    }

    public BKPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPageScrollView(Context context, Rect frame) {
        super(context, frame);
        // Only this constructor fills mPageSize; the other two leave it for setPageSize.
        this.mPageSize = frame.size();
    }

    private void buildPageViewArray() {
        // Requires mDataSource to be set; the count read here fixes the page count until the next
        // reloadData.
        int numberOfPages = this.mDataSource.getNumberOfPagesInPageScrollView(this);
        this.mPageViewArray = new ArrayList<UIView>();
        // Nulls make every index below the count valid for the later set calls, while the views
        // themselves are only created when loaded.
        for (int i = 0; i < numberOfPages; i++) {
            this.mPageViewArray.add(null);
        }
    }

    private void cacheNeighborsOfCurrentPage() {
        // Cleared first, so scrollToPageAtIndex no longer treats this load as pending.
        this.mWaitToCache = false;
        if (this.mCurrentPage != BaseKit.NotFound)
            this.loadPageAtIndex(this.mCurrentPage);
    }

    private void destroyPageViewArray() {
        // 다 지워버려
        for (UIView pageView : this.mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
                pageView.release();
            }
        }
        // Leaves the list empty, so buildPageViewArray has to follow before any index is read.
        this.mPageViewArray.clear();
    }

    private void didMoveToPageAnimated(boolean animated) {
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidMoveToPageAtIndex(this, this.mCurrentPage, animated);
    }

    /*
     *  현재의 스크롤 위치로부터 현재의 페이지 인덱스를 구한다.
     */
    private int getPageIndeFromScrollOffset() {
        // Adding 0.5 before the int cast rounds to the nearest slot: with a slot of 300, offset
        // 450 gives 2 and offset 440 gives 1. The cast truncates toward zero, so small negative
        // offsets from bouncing still give 0.
        int pageIdx = (int) (this.mScrollView.getContentOffset().x / (this.mPageSize.width + this.mPageSpacing) + 0.5f);
        // Clamps overshoot past the last slot; an empty list yields -1.
        if (pageIdx >= this.mPageViewArray.size())
            pageIdx = this.mPageViewArray.size() - 1;
        return pageIdx;
    }

    private void layoutPageViews() {
        for (int i = 0; i < this.mPageViewArray.size(); i++) {
            View pageView = this.mPageViewArray.get(i);
            if (pageView == null)
                continue;
            float width = this.mPageSize.width;
            // Half the spacing on each side centers the page in its slot: width 300 and spacing 20
            // put page 2 at x = 2 * 320 + 10 = 650.
            float x = i * (width + this.mPageSpacing) + this.mPageSpacing / 2;
            float y = 0;
            float height = this.mPageSize.height;
            UIView.setFrame(pageView, new Rect(x, y, width, height));
        }
        // Re-scrolls without animation so the offset matches the possibly changed slot width.
        if (this.mCurrentPage != BaseKit.NotFound)
            this.scrollToPageAtIndex(this.mCurrentPage, false);
    }

    /*
     *  지정한 페이지를 중심으로 뷰를 먼저 캐시하고 나머지를 unload
     */
    private void loadPageAtIndex(int pageIdx) {
        int cacheMinIdx, cacheMaxIdx;

        if (this.mSkimmingMode) {
            cacheMinIdx = pageIdx;
            cacheMaxIdx = pageIdx;
        } else {
            // The window is clamped to the list: page 1 with cacheCount 2 and 5 pages gives
            // indices 0 through 3.
            cacheMinIdx = pageIdx - Math.min(pageIdx, this.mCacheCount);
            cacheMaxIdx = Math.min(pageIdx + this.mCacheCount, this.mPageViewArray.size() - 1);
        }

        for (int i = 0; i < this.mPageViewArray.size(); i++) {
            View pageView = this.mPageViewArray.get(i);
            // Only empty slots inside the window are loaded and only filled slots outside it are
            // unloaded, so a repeated call for the same page does nothing.
            if (i >= cacheMinIdx && i <= cacheMaxIdx) {
                if (pageView == null) // load
                    this.loadViewForPageAtIndex(i);
            } else {
                if (pageView != null) // unload
                    this.unloadViewForPageAtIndex(i);
            }
        }
        // Recorded even when nothing changed, which resets the distance check in
        // needsToLoadPageAtIndex.
        this.mLastLoadedPage = pageIdx;
    }

    /*
     *  page 인덱스에 해당하는 뷰를 로드
     */
    private void loadViewForPageAtIndex(int pageIdx) {
        UIView pageView = this.mDataSource.pageScrollViewGetViewForPageAtIndex(this, pageIdx);
        float width = this.mPageSize.width;
        // Same slot formula as layoutPageViews, so a newly loaded view lands where a relayout
        // would put it.
        float x = pageIdx * (width + this.mPageSpacing) + this.mPageSpacing / 2;
        float y = 0;
        float height = this.mPageSize.height;
        UIView.setFrame(pageView, new Rect(x, y, width, height));
        this.mScrollView.addView(pageView);
        // Stored before the delegate call, so getViewForPageAtIndex already returns the view
        // inside pageScrollViewDidLoadPageAtIndex.
        this.mPageViewArray.set(pageIdx, pageView);
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidLoadPageAtIndex(this, pageIdx);
    }

    /*
     *  해당 페이지를 중심으로 다시 로드해야 하는지 확인
     */
    private boolean needsToLoadPageAtIndex(int pageIdx) {
        // Scrolling back onto the last loaded page never reloads.
        if (this.mLastLoadedPage == pageIdx)
            return false;
        // 로드된 페이지와 현재 페이지가 바뀌었더라도 거리가 멀지 않으면 로드를 하지 않는다.
        float pageWidth = this.mPageSize.width + this.mPageSpacing;
        // Reload only once the offset has moved more than cacheCount page slots (width plus
        // spacing) plus 5 from the last loaded page. With width 300, no spacing, cacheCount 1 and
        // last page 2, that is more than 305 away from 600.
        float diff = Math.abs(this.mScrollView.getContentOffset().x - this.mLastLoadedPage * pageWidth);
        return diff > pageWidth * (mCacheCount) + 5;
    }

    // 해당 페이지로 가기 위해 스크롤 하고 스크롤이 끝나면 이웃 페이지 로딩이 필요함
    private void scrollToPageAtIndex(int pageIdx, boolean animated) {
        // No half spacing here: layoutSubviews shifts the scroll view's frame left by half the
        // spacing, so the offset is the slot start, e.g. 2 * 320 = 640.
        float x = pageIdx * (this.mPageSize.width + mPageSpacing);
        this.mScrollView.setContentOffset(new Point(x, 0), animated);
        if (animated) {
            // A neighbor load still pending from the previous scroll runs now, around the page
            // that was current before this move.
            if (this.mWaitToCache)
                this.loadPageAtIndex(this.mCurrentPage);
            if (this.mDelegate != null)
                this.mDelegate.pageScrollViewWillBeginAnimation(this);
        }
    }

    /*
     *  page 인덱스에 해당하는 뷰를 언로드
     */
    private void unloadViewForPageAtIndex(int pageIdx) {
        View pageView = this.mPageViewArray.get(pageIdx);
        // The delegate is told while the view is still in its slot and attached to the scroll
        // view.
        if (this.mDelegate != null) // 페이지가 언로드되는 경우 알림
            this.mDelegate.pageScrollViewWillUnloadPageAtIndex(this, pageIdx);
        this.mScrollView.removeView(pageView);
        UIView.release(pageView);
        this.mPageViewArray.set(pageIdx, null);
    }

    private void updateContentSize() {
        Size contentSize = new Size(0, 0);
        if (this.mPageViewArray.size() > 0) {
            // Content spans every slot, e.g. 5 pages of 300 plus 20 spacing give 1600; with no
            // pages it stays 0 by 0.
            contentSize.width = (this.mPageSize.width + this.mPageSpacing) * this.mPageViewArray.size();
            contentSize.height = this.mPageSize.height;
        }
        this.mScrollView.setContentSize(contentSize);
    }

    /*
     *  Getter / Setter
     */

    public boolean bounces() {
        return this.mScrollView.bounces();
    }

    @Override
    public boolean clipsToBounds() {
        return this.mScrollView.clipsToBounds();
    }

    @Override
    public void didChangeSize(Size deltaSize) {
        super.didChangeSize(deltaSize);
        // The lock is cleared in scrollViewDidScroll after one call.
        this.mLockLoadingPage = true;
    }

    public int getCacheCount() {
        return this.mCacheCount;
    }

    public int getCurrentPage() {
        return this.mCurrentPage;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public int getLastPage() {
        // BaseKit.NotFound when there are no pages.
        return this.mPageViewArray.size() > 0 ? this.mPageViewArray.size() - 1 : BaseKit.NotFound;
    }

    public int getNumberOfPages() {
        return this.mPageViewArray.size();
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public float getPageSpacing() {
        return mPageSpacing;
    }

    public UIView getViewForPageAtIndex(int index) {
        // Returns null both for indexes past the page count and for pages that are not loaded.
        if (mPageViewArray == null || mPageViewArray.size() <= index)
            return null;
        return mPageViewArray.get(index);
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Empty until reloadData fills it, so getters work before a data source is attached.
        this.mPageViewArray = new ArrayList<UIView>();
        this.mCacheCount = 1;
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // 실제 scroll을 담당하는 scroll view 생성
        this.mScrollView = new BKScrollView(getContext(), new Rect(0, 0, 0, 0));
        this.mScrollView.setAutoresizingMask(UIViewAutoresizingNone);
        this.mScrollView.setBackgroundColor(Color.TRANSPARENT);
        // With paging on and a frame one slot wide, each stop lands on a multiple of the slot
        // width, matching scrollToPageAtIndex and getPageIndeFromScrollOffset.
        this.mScrollView.setPagingEnabled(true);
        this.mScrollView.setDelegate(this);
        this.mScrollView.setShowsHorizontalScrollIndicator(false);
        this.mScrollView.setShowsVerticalScrollIndicator(false);
        this.addView(this.mScrollView);
    }

    public boolean isScrolling() {
        return this.mScrolling;
    }

    public boolean isSkimmingMode() {
        return mSkimmingMode;
    }

    public boolean isTurnEnabled() {
        return this.mScrollView.isScrollEnabled();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        // 스크롤 뷰 프레임 설정
        float x = (this.getBounds().width - this.mPageSize.width) / 2 - this.mPageSpacing / 2;
        float y = this.getBounds().height;
        float height = this.mPageSize.height;
        float pageFrameWidth = this.mPageSize.width + this.mPageSpacing;
        // The height is centered vertically the same way.
        this.mScrollView.setFrame(new Rect(x, (y - height) / 2, pageFrameWidth, height));

        this.updateContentSize();
        // The content size is updated before layoutPageViews re-scrolls to the current page.
        this.layoutPageViews();
    }

    public boolean reachesLastPage() {
        // Compares indexes only; it does not look at the offset.
        return this.mCurrentPage == this.getLastPage();
    }

    @Override
    public void release() {
        super.release();
        // The scroll view's delegate is cleared so it no longer calls back into this view.
        this.mScrollView.setDelegate(null);
    }

    public void reloadData() {
        // Existing views are removed and released before the slots are rebuilt.
        if (this.mPageViewArray.size() > 0)
            this.destroyPageViewArray();

        // 전체 페이지 수
        this.buildPageViewArray();

        this.updateContentSize();
        // No page is loaded here; nothing is loaded until setCurrentPage or a scroll.
        this.mCurrentPage = BaseKit.NotFound;
        // Resetting this makes the next needsToLoadPageAtIndex check differ from any real page
        // index.
        this.mLastLoadedPage = BaseKit.NotFound;
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase view) {
        // Which edge was reached is decided from the page: on the last page it reports the end,
        // otherwise the beginning of the first page.
        if (this.mReachesToEndOfScroll) {
            if (this.reachesLastPage()) {
                if (this.mDelegate != null)
                    this.mDelegate.pageScrollViewDidReachEndOfLastPage(this);
            } else {
                if (this.mDelegate != null)
                    this.mDelegate.pageScrollViewDidReachBeginOfFirstPage(this);
            }
            this.mReachesToEndOfScroll = false;
        }
        this.mScrolling = false;
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidEndAnimation(this);
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidMoveToPageAtIndex(this, this.mCurrentPage, true);
        // Marks the neighbor load as pending so an animated scrollToPageAtIndex in the next 300 ms
        // runs it at once.
        this.mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                // The data source is checked again because this runs after the delay.
                if (BKPageScrollView.this.mDataSource != null)
                    BKPageScrollView.this.cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase view, boolean decelerate) {
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidEndDragging(this);
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase view) {
        // Same ending as the deceleration case, without the edge check.
        this.mScrolling = false;
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidEndAnimation(this);
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewDidMoveToPageAtIndex(this, this.mCurrentPage, true);
        // 애니메이션이 끝나고 약간의 delay 후 이웃 페이지를 캐시
        this.mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                if (BKPageScrollView.this.mDataSource != null)
                    BKPageScrollView.this.cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase view) {
        // 현재 페이지 계산
        if (!this.mLockLoadingPage) {
            // Recomputed on every scroll event, so during an animated setCurrentPage mCurrentPage
            // follows the offset through the pages in between.
            this.mCurrentPage = this.getPageIndeFromScrollOffset();
            // Reloads only after the offset has moved far enough from the last center, so small
            // scrolls do not churn views.
            if (this.needsToLoadPageAtIndex(this.mCurrentPage)) {
                this.loadPageAtIndex(this.mCurrentPage);
            }
        }
        // Cleared unconditionally, so a size change suppresses exactly one scroll event.
        this.mLockLoadingPage = false;
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase view) {
        // The edge flag is raised only when deceleration starts at the start or end of the
        // content.
        if (this.mScrollView.reachesToTop() || this.mScrollView.reachesToBottom()) {
            this.mReachesToEndOfScroll = true;
        }
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewWillBeginAnimation(this);
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase view) {
        // Stays true until scrolling ends through deceleration or an animation.
        this.mScrolling = true;
        if (this.mDelegate != null)
            this.mDelegate.pageScrollViewWillBeginDragging(this);
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    public void setBounces(boolean enabled) {
        this.mScrollView.setBounces(enabled);
    }

    public void setCacheCount(int cacheCount) {
        // Applies at the next loadPageAtIndex; already loaded pages are not trimmed now.
        this.mCacheCount = cacheCount;
    }

    @Override
    public void setClipsToBounds(boolean enabled) {
        this.mScrollView.setClipsToBounds(enabled);
    }

    public void setCurrentPage(int index) {
        this.setCurrentPage(index, false);
    }

    /*
     *  지정한 페이지로 이동하거나 애니메이션없이 이동한 뒤 페이지 로딩
     */
    public void setCurrentPage(int index, boolean animated) {
        // Ignored when there are no pages or the index is past the last page.
        if (this.mPageViewArray.size() > 0 && index < this.mPageViewArray.size()) {
            this.scrollToPageAtIndex(index, animated);
            // For animated moves the page is updated by scrollViewDidScroll and the move is
            // reported in scrollViewDidEndScrollingAnimation instead.
            if (!animated) {
                this.mCurrentPage = index;
                this.loadPageAtIndex(this.mCurrentPage);
                // The move is reported through performBlockAfterDelay with 10 rather than within
                // this call.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        BKPageScrollView.this.didMoveToPageAnimated(false);
                    }
                });
            }
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
        // Relays out at once, re-framing the scroll view, content size and loaded pages.
        this.layoutSubviews();
    }

    public void setPageSpacing(float pageSpacing) {
        mPageSpacing = pageSpacing;
        this.layoutSubviews();
    }

    public void setSkimmingMode(boolean mode) {
        this.mSkimmingMode = mode;
        // Turning skimming off refills the full window at once; turning it on changes nothing
        // until the next load.
        if (!mode) {
            this.loadPageAtIndex(this.mCurrentPage);
        }
    }

    public void setTurnEnabled(boolean enabled) {
        this.mScrollView.setScrollEnabled(enabled);
    }

    public void unloadOffscreenPages() {
        for (int i = 0; i < this.mPageViewArray.size(); i++) {
            View pageView = this.mPageViewArray.get(i);
            // Leaves mLastLoadedPage unchanged, so neighbors return only at the next load around
            // the page.
            if (i != this.mCurrentPage && pageView != null)
                this.unloadViewForPageAtIndex(i);
        }
    }

    public interface DataSource {
        /**
         * Read once per reloadData; the view method is called each time a page enters the window,
         * including after it was unloaded.
         */
        int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView);

        UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index);
    }

    public interface Delegate {
        void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView);

        void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView);

        void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index);

        void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated);

        void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView);

        void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView);

        void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView);

        void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView);

        void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index);
    }

}
