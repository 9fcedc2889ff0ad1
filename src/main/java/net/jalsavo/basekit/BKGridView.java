/*
 * Keeps one slot per box in a list and loads cell views lazily from the data source into an inner
 * scroll view. reloadData rebuilds the slots, header and footer. updateLayout places everything
 * and sets the content height, and each scroll callback then loads cells entering the viewport and
 * releases those leaving it. Scroll events reach the delegate after the grid's own bookkeeping,
 * and a single-finger tap on a loaded cell reports its row and column.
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
 * Lays out boxes row by row inside a vertical scroll view, with the header above the first row and
 * the footer below the last. The column count is the one set, or as many boxes as fit the width.
 * Only boxes in the viewport are loaded, unless eager loading is on. A zero box width or height
 * fills the view, as the tile view does.
 */
public class BKGridView extends BKView implements UIScrollView.Delegate {

    /**
     * Row and column of a box, converted to and from the flat box index through the current column
     * count.
     */
    public static class IndexPath {
        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Also receives the scroll callbacks the grid forwards, since it extends the scroll delegate.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void gridViewDidSelectCellAtIndexPath(BKGridView gridView, IndexPath index);
        void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, IndexPath index);
    }

    /**
     * The hidden header is placed just above the content top and the hidden footer at the footer's
     * position, both behind the boxes.
     */
    public interface DataSource {
        View getHiddenViewForFooterInGridView(BKGridView gridView);
        View getHiddenViewForHeaderInGridView(BKGridView gridView);
        int getNumberOfBoxesInGridView(BKGridView gridView);
        View getViewForFooterInGridView(BKGridView gridView);
        View getViewForHeaderInGridView(BKGridView gridView);
        View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index);
    }

    private DataSource mDataSource;
    private Delegate mDelegate;
    /**
     * Fed content offsets on each scroll event. It is locked for non-animated jumps and unlocked
     * again by the next scroll event.
     */
    private BKScrollVelocity mScrollVelocity;
    private BKScrollView mScrollView;
    /**
     * One slot per box, so its size is the box count. A null slot means the box is not loaded.
     */
    private ArrayList<View> mCellArray;
    private View mHeaderView;
    private View mFooterView;
    private View mHiddenHeaderView;
    private View mHiddenFooterView;
    private Size mBoxSize;
    /**
     * The same gap is used between columns and between rows, never at the outer edges.
     */
    private float mBoxSpacing;
    /**
     * A value of 0 or below means the count is computed from the width.
     */
    private int mNumberOfColumns;
    private boolean mEagerLoading;
    /**
     * Set from a drag start or an animated scroll until deceleration or the animation ends.
     * reloadBoxAtIndex skips loading while it is set.
     */
    private boolean mScrolling;
    /**
     * The loaded cell under the finger when the touch began, cleared on end or cancel.
     */
    private View mTouchedCell;

    public BKGridView(Context context) {
        super(context);
    }

    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKGridView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        mCellArray = new ArrayList<>();
        mBoxSize = new Size(0, 0);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mScrollVelocity = new BKScrollVelocity();
        setSoundEffectsEnabled(true);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The scroll view fills the bounds and resizes with them. Being its delegate lets scroll
        // events drive lazy loading.
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    // ====[ Geometry ]============================================================================

    public int getNumberOfColumns() {
        if (mNumberOfColumns > 0)
            return mNumberOfColumns;
        // Example: width 320, box width 100 and spacing 10 give (320 + 10) / (100 + 10) = 3
        // columns. The extra spacing accounts for the last box having none after it, and the max
        // keeps 1 when a box is wider than the view.
        if (mBoxSize.width > 0)
            return Math.max(1, (int) ((getBounds().width + mBoxSpacing) / (mBoxSize.width + mBoxSpacing)));
        return 1;
    }

    public int getNumberOfRows() {
        int columns = getNumberOfColumns();
        // Rounds up: 7 boxes in 3 columns give 3 rows, and 0 boxes give 0.
        return (mCellArray.size() + columns - 1) / columns;
    }

    /**
     * Example: width 320, no box width, 3 columns, spacing 10: (320 - 20) / 3 = 100.
     */
    public Size getBoxSize() {
        int columns = getNumberOfColumns();
        int rows = getNumberOfRows();
        float width = mBoxSize.width > 0 ? mBoxSize.width : (getBounds().width - (columns - 1) * mBoxSpacing) / columns;
        float height = mBoxSize.height;
        // The fill height splits what is left below the header among the rows. Example: height
        // 500, header 50, 2 rows and spacing 10 give (500 - 50 - 10) / 2 = 220. With no rows the
        // height stays 0.
        if (height == 0 && rows > 0)
            height = (getBounds().height - getHeaderHeight() - (rows - 1) * mBoxSpacing) / rows;
        return new Size(width, height);
    }

    private float getHeaderHeight() {
        return mHeaderView != null ? UIView.getBounds(mHeaderView).height : 0.0f;
    }

    public Rect getFrameForBoxAtIndex(int index) {
        Size size = getBoxSize();
        int columns = getNumberOfColumns();
        // Example: 3 columns, 100x100 boxes, spacing 10, header 50, index 4: column 1 and row 1,
        // so x = 110 and y = 50 + 110 = 160.
        float x = (size.width + mBoxSpacing) * (index % columns);
        float y = getHeaderHeight() + (size.height + mBoxSpacing) * (index / columns);
        return new Rect(x, y, size.width, size.height);
    }

    public int getIndexForBoxAtIndexPath(IndexPath indexPath) {
        // Uses the current column count, so a change of columns or width remaps index paths.
        // Example: with 3 columns, row 2 column 1 is index 7.
        return indexPath.row * getNumberOfColumns() + indexPath.column;
    }

    public IndexPath getIndexPathForBoxAtIndex(int index) {
        return new IndexPath(index / getNumberOfColumns(), index % getNumberOfColumns());
    }

    /**
     * Returns null between boxes or on a box that is not loaded. The point is in this view's
     * coordinates.
     */
    private View getCellAtPoint(Point point) {
        // Adding the content offset turns the point into scroll content coordinates, where cell
        // frames live.
        Point offset = mScrollView.getContentOffset();
        for (View cell : mCellArray) {
            if (cell != null && UIView.getFrame(cell).contains(new Point(offset.x + point.x, offset.y + point.y)))
                return cell;
        }
        return null;
    }

    // ====[ Boxes ]===============================================================================

    public int getNumberOfBoxes() {
        return mCellArray.size();
    }

    /**
     * Returns null for a box that is not loaded or an index past the box count.
     */
    public View getCellForBoxAtIndex(int index) {
        return index < mCellArray.size() ? mCellArray.get(index) : null;
    }

    /**
     * Returns -1 when the view is not a loaded cell.
     */
    public int getIndexForCell(View cell) {
        return mCellArray.indexOf(cell);
    }

    public boolean isCellVisible(View cell) {
        Point offset = mScrollView.getContentOffset();
        // The visible rect is the view's size placed at the content offset, in content
        // coordinates.
        return UIView.getFrame(cell).intersects(new Rect(offset.x, offset.y, getBounds().width, getBounds().height));
    }

    private boolean isBoxVisibleAtIndex(int index) {
        Rect frame = getFrameForBoxAtIndex(index);
        float top = mScrollView.getContentOffset().y;
        // Only vertical overlap counts. Eager loading marks every box visible, so all load and
        // none unload. A box starting exactly at the viewport's bottom edge is not visible.
        return mEagerLoading || (frame.y < top + getBounds().height && frame.y + frame.height > top);
    }

    private void loadCellForBoxAtIndex(int index) {
        // Needs a data source. The frame is set before the cell is added, and the delegate is told
        // only after the slot holds the cell.
        View cell = mDataSource.gridViewGetCellForBoxAtIndex(this, index);
        UIView.setFrame(cell, getFrameForBoxAtIndex(index));
        mScrollView.addView(cell);
        // The slot must already exist, so the index must be below the box count.
        mCellArray.set(index, cell);
        if (mDelegate != null)
            mDelegate.gridViewWillDisplayCellAtIndexPath(this, getIndexPathForBoxAtIndex(index));
    }

    public void unloadCellForBoxAtIndex(int index) {
        View cell = getCellForBoxAtIndex(index);
        if (cell != null) {
            mCellArray.set(index, null);
            UIView.removeFromSuperview(cell);
            // The grid owns loaded cells, so an unloaded cell is detached and released.
            UIView.release(cell);
        }
    }

    /**
     * Loads the boxes in the viewport and unloads the others.
     */
    public void unloadOffscreenBoxes() {
        for (int index = 0; index < mCellArray.size(); index++) {
            // Unloading happens with or without a data source, but loading needs one.
            if (!isBoxVisibleAtIndex(index))
                unloadCellForBoxAtIndex(index);
            else if (mCellArray.get(index) == null && mDataSource != null)
                loadCellForBoxAtIndex(index);
        }
    }

    public void reloadBoxAtIndex(int index) {
        unloadCellForBoxAtIndex(index);
        // While scrolling, the slot is left empty; a later scroll event's unloadOffscreenBoxes
        // loads it if it is on screen.
        if (!mScrolling && isBoxVisibleAtIndex(index))
            loadCellForBoxAtIndex(index);
    }

    /**
     * The old cell, if any, is released. The new one takes the box frame.
     */
    public void replaceCellForBoxAtIndex(View cell, int index) {
        if (index >= mCellArray.size())
            return;
        unloadCellForBoxAtIndex(index);
        // Added without a visibility check or a will-display call to the delegate; the next
        // unloadOffscreenBoxes drops it if it is off screen.
        UIView.setFrame(cell, getFrameForBoxAtIndex(index));
        mScrollView.addView(cell);
        mCellArray.set(index, cell);
    }

    public void insertBoxAtIndex(int index) {
        // The new slot starts empty. updateLayout moves later loaded cells to their new frames and
        // loads the new box if it is visible.
        mCellArray.add(index, null);
        updateLayout();
    }

    public void insertBoxesAtIndexes(IndexSet indexes) {
        // Each index applies to the list as already grown by the earlier inserts, in the set's
        // iteration order.
        for (int index : indexes)
            mCellArray.add(index, null);
        updateLayout();
    }

    public void deleteBoxAtIndex(int index) {
        unloadCellForBoxAtIndex(index);
        // Later slots shift down by one, and updateLayout moves their cells to match.
        mCellArray.remove(index);
        updateLayout();
        mScrollView.setContentOffset(mScrollView.getScrollOffset());
    }

    /**
     * Indexes refer to positions before removal.
     */
    public void deleteBoxesAtIndexes(IndexSet indexes) {
        // Unloading comes before the removal so that each index still names its original slot.
        for (int index : indexes)
            unloadCellForBoxAtIndex(index);
        NSArray.removeObjectsAtIndexes(mCellArray, indexes);
        updateLayout();
        mScrollView.setContentOffset(mScrollView.getScrollOffset());
    }

    /**
     * Needs a data source. The header loads first because box frames depend on its height.
     */
    public void reloadData() {
        // Every loaded cell is released and the slots cleared before the data source is asked for
        // the new count.
        for (int index = 0; index < mCellArray.size(); index++)
            unloadCellForBoxAtIndex(index);
        mCellArray.clear();
        loadHeaderViews();
        // Adds one empty slot per box, so a count of 0 or below leaves no boxes.
        for (int index = mDataSource.getNumberOfBoxesInGridView(this); index > 0; index--)
            mCellArray.add(null);
        loadFooterViews();
        mScrollView.setContentOffset(new Point(0, 0));
        updateLayout();
        mScrollVelocity.reset();
    }

    /**
     * Places the loaded cells, header and footer, sizes the content, then loads what is visible.
     */
    public void updateLayout() {
        for (int index = 0; index < mCellArray.size(); index++) {
            if (mCellArray.get(index) != null)
                UIView.setFrame(mCellArray.get(index), getFrameForBoxAtIndex(index));
        }
        Size size = getBoxSize();
        int rows = getNumberOfRows();
        // The content bottom is the header plus the rows minus the trailing spacing. Example:
        // header 50, 2 rows of 220 and spacing 10 give 50 + 2 × 230 - 10 = 500.
        float bottom = getHeaderHeight() + (rows > 0 ? rows * (size.height + mBoxSpacing) - mBoxSpacing : 0.0f);
        float footerHeight = mFooterView != null ? UIView.getBounds(mFooterView).height : 0.0f;
        layoutView(mHeaderView, 0.0f);
        // Placed at minus its own height so it sits just above the content top.
        layoutView(mHiddenHeaderView, mHiddenHeaderView != null ? -UIView.getBounds(mHiddenHeaderView).height : 0.0f);
        layoutView(mFooterView, bottom);
        layoutView(mHiddenFooterView, bottom);
        // The content height includes the footer, and the content width matches the view.
        mScrollView.setContentSize(new Size(getBounds().width, bottom + footerHeight));
        // Runs last so visibility is judged against the frames and content size just set.
        unloadOffscreenBoxes();
    }

    private void layoutView(View view, float y) {
        // Views keep their own size; only y changes, and x is 0.
        if (view != null)
            UIView.setViewFrame(0.0f, y, UIView.getBounds(view).width, UIView.getBounds(view).height, view);
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // Box sizes that fill the view follow the bounds.
        updateLayout();
    }

    // ====[ Header and footer ]===================================================================

    /**
     * The old view is released unless it is the new one. A hidden view goes behind the boxes.
     */
    private View swapView(View oldView, View newView, boolean behind) {
        // Passing the current view returns it unchanged, so it is not released.
        if (oldView == newView)
            return newView;
        if (oldView != null) {
            UIView.removeFromSuperview(oldView);
            UIView.release(oldView);
        }
        // Hidden views go to index 0, under every cell, while the others go on top.
        if (newView != null)
            mScrollView.addView(newView, behind ? 0 : mScrollView.getChildCount());
        return newView;
    }

    private void loadHeaderViews() {
        // Needs a data source, since both getters are called on it.
        mHeaderView = swapView(mHeaderView, mDataSource.getViewForHeaderInGridView(this), false);
        mHiddenHeaderView = swapView(mHiddenHeaderView, mDataSource.getHiddenViewForHeaderInGridView(this), true);
    }

    private void loadFooterViews() {
        mFooterView = swapView(mFooterView, mDataSource.getViewForFooterInGridView(this), false);
        mHiddenFooterView = swapView(mHiddenFooterView, mDataSource.getHiddenViewForFooterInGridView(this), true);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * The old header is released; the new one is attached at once.
     */
    public void setHeaderView(UIView headerView) {
        mHeaderView = swapView(mHeaderView, headerView, false);
        updateLayout();
    }

    public void setFooterView(UIView footerView) {
        mFooterView = swapView(mFooterView, footerView, false);
        updateLayout();
    }

    public void reloadHeaderView() {
        // Without a data source the current views stay, and only the layout runs.
        if (mDataSource != null)
            loadHeaderViews();
        updateLayout();
    }

    public void reloadFooterView() {
        if (mDataSource != null)
            loadFooterViews();
        updateLayout();
    }

    /**
     * The old header is detached without release.
     */
    public void updateHeaderView(UIView headerView) {
        // Clearing the field first means setHeaderView's swap has nothing to release.
        if (mHeaderView != null)
            mScrollView.removeView(mHeaderView);
        mHeaderView = null;
        setHeaderView(headerView);
    }

    public void updateFooterView(UIView footerView) {
        if (mFooterView != null)
            mScrollView.removeView(mFooterView);
        mFooterView = null;
        setFooterView(footerView);
    }

    // ====[ Scrolling ]===========================================================================

    /**
     * Clamped to [0, content - bounds], so content smaller than the view gives 0.
     */
    public void scrollToOffset(float y, boolean animated) {
        // Example: content 1000, bounds 400 and y 700 give 600, while y -50 gives 0.
        y = Math.max(Math.min(y, mScrollView.getContentSize().height - getBounds().height), 0.0f);
        // A non-animated jump locks the velocity; the next scroll event unlocks it.
        if (!animated)
            mScrollVelocity.lockVelocity();
        mScrollView.setContentOffset(new Point(0.0f, y), animated);
        // An animated scroll counts as scrolling until scrollViewDidEndScrollingAnimation clears
        // it.
        mScrolling = animated;
    }

    /**
     * A page is one bounds height. Any partial scroll counts as the next page.
     */
    public int getCurrentPage() {
        float height = getBounds().height;
        // Example: height 400 and offset 401 give ceil(1.0025) = 2, while offset 0 gives 0.
        return height > 0 ? (int) Math.ceil(mScrollView.getContentOffset().y / height) : 0;
    }

    /**
     * Rounds to the nearest page; 0 when nothing scrolls.
     */
    public int getNumberOfPages() {
        // Example: content 1000 and height 400 give (int) (2.5 + 0.5) = 3 pages.
        return isScrollable() && getBounds().height > 0 ? (int) (mScrollView.getContentSize().height / getBounds().height + 0.5f) : 0;
    }

    public void moveToPageAtIndex(int index, boolean animated) {
        // The page index times the view height, clamped by scrollToOffset. Nothing happens when
        // the content fits the view.
        if (isScrollable())
            scrollToOffset(getBounds().height * index, animated);
    }

    public BKScrollView getScrollView() {
        return mScrollView;
    }

    public BKScrollVelocity getScrollVelocity() {
        return mScrollVelocity;
    }

    public boolean isScrollable() {
        return mScrollView.getContentSize().height > getBounds().height;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public boolean isHorizontalDirection() {
        return false;
    }

    public boolean isVerticalDirection() {
        return true;
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean isPagingEnabled() {
        return mScrollView.isPagingEnabled();
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mScrollView.setPagingEnabled(pagingEnabled);
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    public boolean isRefreshing() {
        return mScrollView.isRefreshing();
    }

    public void finishRefreshing() {
        mScrollView.finishRefreshing();
    }

    // ====[ Settings ]============================================================================

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource source) {
        mDataSource = source;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setBoxSize(Size boxSize) {
        mBoxSize = boxSize;
    }

    public void setBoxSpacing(float boxSpacing) {
        mBoxSpacing = boxSpacing;
    }

    /**
     * 0 fits as many boxes as the width holds.
     */
    public void setNumberOfColumns(int numberOfColumns) {
        mNumberOfColumns = numberOfColumns;
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    @Override
    public void release() {
        super.release();
        // Cleared so the scroll view stops calling back into this grid.
        mScrollView.setDelegate(null);
    }

    // ====[ Touches ]=============================================================================

    @Override
    public void touchesBegan(MotionEvent event) {
        // Only single-finger touches are tracked. The cell stays null if the box is not loaded.
        if (event.getPointerCount() == 1)
            mTouchedCell = getCellAtPoint(UIView.getLocationInView(event, this));
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        mTouchedCell = null;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // The index is taken from the cell's current slot, so it reflects inserts and deletes
        // since the touch began.
        if (mTouchedCell != null && isSingleTapUp(event) && getIndexForCell(mTouchedCell) >= 0) {
            // Sound effects were enabled in initAttributes.
            playClickSound();
            if (mDelegate != null)
                mDelegate.gridViewDidSelectCellAtIndexPath(this, getIndexPathForBoxAtIndex(getIndexForCell(mTouchedCell)));
        }
        mTouchedCell = null;
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        // Do nothing.
    }

    // ====[ UIScrollView.Delegate ]===============================================================

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // Velocity and cell loading are updated before the delegate is called, so it sees the new
        // state.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrollVelocity.unlockVelocity();
        unloadOffscreenBoxes();
        if (mDelegate != null)
            mDelegate.scrollViewDidScroll(scrollView);
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        mScrolling = true;
        if (mDelegate != null)
            mDelegate.scrollViewWillBeginDragging(scrollView);
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        // Scrolling stays set only if deceleration follows, and scrollViewDidEndDecelerating
        // clears it.
        mScrolling = willDecelerate;
        if (mDelegate != null)
            mDelegate.scrollViewDidEndDragging(scrollView, willDecelerate);
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        mScrolling = false;
        if (mDelegate != null)
            mDelegate.scrollViewDidEndDecelerating(scrollView);
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        mScrolling = false;
        if (mDelegate != null)
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mDelegate != null)
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
        // Do nothing.
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
        // Do nothing.
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
        // Do nothing.
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
        // Do nothing.
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        // Do nothing.
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
        // Do nothing.
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }
}
