/*
 * Shows search results in a one-section table, acting as that table's delegate and data source and
 * passing row questions on to its own DataSource and Delegate. When built without layout
 * attributes it creates its background and table itself and wires the table to itself; otherwise
 * the setters supply the subviews. Row counts and cells come from the data source, while heights
 * and selections go to the delegate. Rows are 44 dp high when no delegate is set. The scroll
 * callbacks are empty, and no zoom view is given.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;

public class BKSearchResultListView extends BKView implements UITableView.Delegate, UITableView.DataSource {
    private UIImageView mBackgroundView;
    private DataSource mDataSource;
    private Delegate mDelegate;
    private UITableView mResultTable;

    public BKSearchResultListView(Context context) {
        super(context);
    }

    public BKSearchResultListView(Context context, AttributeSet set) {
        super(context, set);
    }

    public BKSearchResultListView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public BKSearchResultListView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Inserts a new row at the given index of the result table.
     * @param index The place where the new row should be inserted.
     */
    public void addResultAtIndex(int index) {
        // The single new row is wrapped in a list because the table's insert call takes a list of
        // index paths.
        ArrayList indexPaths = NSArray.getArrayWithObjects(new UITableView.IndexPath[]{new UITableView.IndexPath(0, index)});
        // Without a table the call does nothing.
        if(mResultTable != null) mResultTable.insertRowsAtIndexPaths(indexPaths);
    }

    public UIImageView getBackgroundView() {
        return (mBackgroundView);
    }

    public DataSource getDataSource() {
        return (mDataSource);
    }

    public Delegate getDelegate() {
        return (mDelegate);
    }

    public UITableView getResultTable() {
        return (mResultTable);
    }

    // region Nib

    /**
     * Creates the subviews when no attribute set is given.
     * @param attrs The attribute set from the layout resource file, or null.
     */
    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A view built from a layout skips this, so its table is not wired to this list here.
        if(attrs == null) {
            mBackgroundView = new UIImageView(getContext());
            mResultTable = new UITableView(getContext());
            // The table reports to this list, as the readers join a list from a layout.
            mResultTable.setDelegate(this);
            mResultTable.setDataSource(this);
        }
    }

    // endregion

    /**
     * Tells the result table to reload its contents.
     */
    public void reloadData() {
        if(mResultTable != null) mResultTable.reloadData();
    }

    public void setBackgroundView(UIImageView backgroundView) {
        mBackgroundView = backgroundView;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Replacing the table does not set its delegate or data source, so the caller has to point
     * them at this list for rows to reach the DataSource.
     */
    public void setResultTable(UITableView resultTable) {
        mResultTable = resultTable;
    }

    // region UIScrollView.Delegate

    public void scrollViewDidEndDecelerating(UIScrollViewBase sender) {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase sender, boolean decelerate) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase sender) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase sender, View zoomView, float scroll) {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase sender) {
    }

    public void scrollViewDidScroll(UIScrollViewBase sender) {
    }

    public void scrollViewDidZoom(UIScrollViewBase sender) {
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase sender) {
        return (null);
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase sender) {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase sender) {
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase sender, View zoomView) {
    }

    // endregion

    // region UITableView.Delegate

    public void tableViewDidSelectRowAtIndexPath(UITableView sender, UITableView.IndexPath indexPath) {
        // Only the row is passed on, since the list has a single section.
        if(mDelegate != null) mDelegate.searchViewDidSelectSearchResultAtIndex(this, indexPath.row);
    }

    public float tableViewGetHeightForRowAtIndexPath(UITableView sender, UITableView.IndexPath indexPath) {
        if(mDelegate != null) {
            return (mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, indexPath.row));
        } else {
            // Without a delegate every row is 44 dp, converted to pixels for the display.
            return (DisplayUtils.DP2PX(44.0f));
        }
    }

    public UIView tableViewGetViewForHeaderInSection(UITableView sender, int section) {
        return (null);
    }

    public float tableViewGetHeightForHeaderInSection(UITableView sender, int section) {
        return (0);
    }

    // endregion

    // region UITableView.DataSource

    public int getNumberOfSectionsInTableView(UITableView sender) {
        // One section, so the row index alone names a result.
        return (1);
    }

    public int tableViewGetNumberOfRowsInSection(UITableView sender, int section) {
        // A data source has to be set before the table loads rows, since the count is asked of it
        // directly.
        return (mDataSource.getNumberOfResultsInSearchResultListView(this));
    }

    public UIView tableViewGetCellForRowAtIndexPath(UITableView sender, UITableView.IndexPath indexPath) {
        // The row index is the result index given to the data source.
        return (mDataSource.searchResultListViewGetCellForResultAtIndex(this, indexPath.row));
    }

    // endregion

    public interface DataSource {
        /**
         * Gives how many rows the table shows.
         */
        int getNumberOfResultsInSearchResultListView(BKSearchResultListView sender);
        /**
         * Builds the cell view for the result at the given row index.
         */
        UIView searchResultListViewGetCellForResultAtIndex(BKSearchResultListView sender, int index);
    }

    public interface Delegate {
        /**
         * Gives the row height in the same pixel units as the 44 dp default.
         */
        float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView sender, int index);
        /**
         * Called with the row index when a result row is selected.
         */
        void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView sender, int index);
    }
}
