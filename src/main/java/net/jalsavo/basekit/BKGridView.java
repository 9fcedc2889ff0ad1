package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Only the data source and delegate are stored here; the other setters keep no state and the query
 * methods return fixed values.
 */
public class BKGridView extends BKView {

    public static class IndexPath {
        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Grid delegates also receive the scroll view callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void gridViewDidSelectCellAtIndexPath(BKGridView gridView, IndexPath index);
        void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, IndexPath index);
    }

    /**
     * Supplies the box count, a cell view for each box index, and header and footer views.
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
    private BKScrollVelocity mScrollVelocity;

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

    public boolean bounces() {
        return false;
    }

    public void finishRefreshing() {
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Returns 2147483646 for every index path, whatever row and column it holds.
     */
    public int getIndexForBoxAtIndexPath(IndexPath index) {
        return 2147483646;
    }

    /**
     * mScrollVelocity is never assigned in this class.
     */
    public BKScrollVelocity getScrollVelocity() {
        return mScrollVelocity;
    }

    public boolean isHorizontalDirection() {
        return false;
    }

    public boolean isPagingEnabled() {
        return false;
    }

    public boolean isRefreshing() {
        return false;
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isScrolling() {
        return false;
    }

    public boolean isVerticalDirection() {
        return false;
    }

    public void reloadFooterView() {
    }

    public void reloadHeaderView() {
    }

    /**
     * Always false, so the grid never reports that it scrolls to top.
     */
    @Override
    public boolean scrollsToTop() {
        return false;
    }

    public void setBounces(boolean bounces) {
    }

    public void setDataSource(DataSource source) {
        mDataSource = source;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
    }

    public void setScrollEnabled(boolean scrollEnabled) {
    }

    public void setScrollsToTop() {
    }

    public void updateFooterView(UIView footerView) {
    }

    public void updateHeaderView(UIView headerView) {
    }
}
