/*
 * Shows a scrollable grid of tiles inside its own BKScrollView, asking a DataSource for each cell
 * view only when its grid slot enters a visible window and removing it again when it leaves. Which
 * count is zero sets the scroll axis: mNumberOfRows == 0 with a column count grows rows downward,
 * and mNumberOfColumns == 0 with a row count grows columns sideways. Header, footer and their
 * hidden twins sit along that axis. mCellArray and mDividerArray hold one slot per tile or
 * divider, with null meaning not loaded. Structural changes run a fixed sequence: size the divider
 * slots, recompute and push the content size, reposition loaded tiles and the footer, load visible
 * dividers, load visible tiles, then send willDisplay for queued cells. Nothing is fetched until
 * reloadData sizes mCellArray from the data source; scroll callbacks then repeat the load steps
 * and are passed on to the Delegate.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

public class BKTileView extends BKView implements UIScrollView.Delegate {
    private DataSource mDataSource;
    private Delegate mDelegate;
    private BKScrollVelocity mScrollVelocity;
    private BKScrollView mScrollView;
    /**
     * Only stored and returned here; no layout code in this class reads it.
     */
    private boolean mFooterFloating;
    private boolean mHeaderFloating;
    private UIView mFooterView;
    private UIView mHeaderView;
    /**
     * Placed just past the tile content along the scroll axis and added at child index 0, so views
     * added later draw over it.
     */
    private UIView mHiddenFooterView;
    /**
     * Placed wholly before the content origin at a negative offset, so it shows only when the
     * content is pulled past its start.
     */
    private UIView mHiddenHeaderView;
    /**
     * When true every tile frame takes mTileSize; when false only the origin comes from the grid
     * and the cell keeps its own bounds size.
     */
    private boolean mAutoresizesTiles;
    /**
     * When true loadVisibleTiles treats the whole grid as visible, so every tile is loaded
     * whatever the scroll offset.
     */
    private boolean mEagerLoading;
    /**
     * Tiles kept loaded behind the visible window, turned into whole rows or columns by integer
     * division by the fixed count: 7 with 3 columns keeps 2 rows.
     */
    private int mKeepCount;
    /**
     * When true loadVisibleTiles and loadVisibleDividers never unload anything that leaves the
     * window; unloadOffscreenTiles overrides it for one pass.
     */
    private boolean mKeepsOffscreenTiles;
    /**
     * Zero means unbounded: the column count is then derived from the tile count and the grid
     * scrolls horizontally if mNumberOfRows is set.
     */
    private int mNumberOfColumns;
    /**
     * Zero means unbounded: the row count is then derived from the tile count and the grid scrolls
     * vertically if mNumberOfColumns is set.
     */
    private int mNumberOfRows;
    /**
     * Tiles loaded ahead past the visible edge, rounded down to whole rows or columns in the same
     * way as mKeepCount.
     */
    private int mPreloadCount;
    /**
     * One slot per tile index, null while that tile is unloaded; its size is the tile count
     * getNumberOfTiles reports, so inserts and deletes change it directly.
     */
    private ArrayList<UIView> mCellArray;
    /**
     * Extent of the tile area including margins but not header or footer; updateContentSize adds
     * those before handing the size to the scroll view.
     */
    private Size mContentSize;
    private Side mMargin;
    /**
     * Size passed to setTileSize; a zero component means recalcTileSize derives that dimension
     * from the view bounds.
     */
    private Size mOriginTileSize;
    /**
     * Effective tile size read by every frame, visibility and hit-test calculation.
     */
    private Size mTileSize;
    private float mTileSpacing;
    /**
     * An empty size makes each divider take its image's size instead.
     */
    private Size mDividerSize;
    private UIImage mDividerImage;
    /**
     * One slot per divider index along the scroll axis, null while unloaded; it only grows between
     * reloads.
     */
    private ArrayList<UIImageView> mDividerArray;
    private BKGeometry.BKGravity mDividerGravity;
    /**
     * Set to 100 in initAttributes; only stored and returned in this class.
     */
    private long mCellAnimationDelay;
    /**
     * Cells loaded but not yet reported through tileViewWillDisplayCellAtIndexPath;
     * appearVisibleTiles drains the ones that are visible and allowed.
     */
    private ArrayList<UIView> mCellsToAppear;
    /**
     * Loaded dividers, newest first, because loadDividerAtIndex inserts at 0 both here and among
     * the scroll view's children.
     */
    private ArrayList<UIImageView> mVisibleDividers;
    private float mFooterSpacing;
    private float mHeaderSpacing;
    /**
     * Cell under a single-pointer touch down; a select is reported only if it is still set when a
     * single tap ends.
     */
    private UIView mTouchedCell;
    /**
     * Set when a drag starts or an animated scroll is requested and cleared when deceleration or
     * the scroll animation ends; reloadTileAtIndex leaves the slot empty while it is true.
     */
    private boolean mScrolling;
    /**
     * Pushed into each BKTileViewCell when it is loaded or replaced, and into all loaded cells by
     * setEditing.
     */
    private boolean mEditing;

    /**
     * Extends the scroll delegate so BKTileView can forward the scroll callbacks it receives from
     * its own scroll view.
     */
    public interface Delegate
            extends UIScrollView.Delegate {

        /**
         * Returning false keeps the cell queued in mCellsToAppear; the question is asked again on
         * each appearVisibleTiles pass until it returns true.
         */
        boolean tileViewCanDisplayCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);

        /**
         * Called after the cell is framed, added to the scroll view and stored in its slot, so
         * getCellForTileAtIndexPath already returns it.
         */
        void tileViewDidLoadCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);

        /**
         * Relayed from the scroll view's refresh request; finishRefreshing ends the refresh state.
         */
        void tileViewDidRequestToRefresh(BKTileView tiledView);

        /**
         * Sent from touchesEnded when a single tap ends over the cell that was under the touch
         * down.
         */
        void tileViewDidSelectCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);

        /**
         * Sent once per press, when the long-press recognizer enters its Begin state over a tile.
         */
        void tileViewDidLongPressCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);

        /**
         * Sent at most once per queued cell, once it intersects the widened visible window and
         * canDisplay allows it.
         */
        void tileViewWillDisplayCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);

        /**
         * Sent while the cell is still attached and still in its slot, just before it is removed
         * and released.
         */
        void tileViewWillUnloadCellAtIndexPath(BKTileView tiledView, IndexPath indexPath);
    }

    public interface DataSource {

        /**
         * Fetched by reloadData and reloadFooterView; the result may be null.
         */
        UIView getHiddenViewForFooterInTileView(BKTileView tiledView);

        UIView getHiddenViewForHeaderInTileView(BKTileView tiledView);

        /**
         * Read only by reloadData; later inserts and deletes change the tile count without asking
         * again.
         */
        int getNumberOfTilesInTileView(BKTileView tiledView);

        UIView getViewForFooterInTileView(BKTileView tiledView);

        UIView getViewForHeaderInTileView(BKTileView tiledView);

        /**
         * The returned view is framed and added without a null check, so it must be a view; its
         * index follows getTileIndexForRowAndColumn.
         */
        UIView tileViewGetCellForTileAtIndex(BKTileView tiledView, int index);
    }

    /**
     * Mutable row/column pair with no equals override, so compare its fields rather than
     * instances.
     */
    public static class IndexPath {
        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public BKTileView(Context context) {
        super(context);
    }

    public BKTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKTileView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Rebuilds the queue instead of removing from it while iterating; cells not yet reported are
     * carried into the new list.
     */
    private void appearVisibleTiles() {
        ArrayList<UIView> newCellsToAppear = new ArrayList<>();

        for (UIView cell : NSArray.safeArray(mCellsToAppear)) {

            // A cell no longer in mCellArray, for example after a delete, has no index path and is
            // dropped from the queue here.
            BKTileView.IndexPath indexPath = getIndexPathForCell(cell);
            if (indexPath == null)
                continue;

            // The non-strict check includes the keep and preload bands, so preloaded cells are
            // reported as displayed before they reach the screen.
            if (isCellVisible(cell, false) && canDisplayCellAtIndexPath(indexPath)) {
                willDisplayCellAtIndexPath(indexPath);
            } else {
                newCellsToAppear.add(cell);
            }
        }
        mCellsToAppear = newCellsToAppear;
    }

    /**
     * mDataSource is used without a null check, so it must be set before reloadData reaches this
     * step.
     */
    private void buildCellArray() {
        int numberOfTiles = mDataSource.getNumberOfTilesInTileView(this);
        mCellArray = new ArrayList<>(numberOfTiles);
        for (int i = 0; i < numberOfTiles; i++)
            mCellArray.add(null);
        mCellsToAppear = new ArrayList<>();
    }

    /**
     * The divider count depends on mTileSize, which is why reloadData runs recalcTileSize before
     * this.
     */
    private void buildDividerArray() {
        int numberOfDividers = getActualNumberOfDividers();
        mDividerArray = new ArrayList<>(numberOfDividers);
        for (int i = 0; i < numberOfDividers; i++)
            mDividerArray.add(null);
        mVisibleDividers = new ArrayList<>();
    }

    /**
     * Without a delegate every cell may be displayed.
     */
    private boolean canDisplayCellAtIndexPath(BKTileView.IndexPath indexPath) {
        Delegate delegate = mDelegate;
        boolean result = true;

        if (delegate != null)
            result = delegate.tileViewCanDisplayCellAtIndexPath(this, indexPath);

        return result;
    }

    /**
     * In reloadData, unloadAppearedTiles has already emptied every slot, so this loop sees only
     * nulls there; mCellsToAppear stays null until buildCellArray recreates it.
     */
    private void destroyCellArray() {
        for (UIView cell : mCellArray) {
            if (cell != null)
                cell.removeFromSuperview();
        }
        mCellArray.clear();
        mCellsToAppear = null;
    }

    /**
     * Unlike tiles, dividers are detached without any delegate callback; mVisibleDividers stays
     * null until buildDividerArray runs.
     */
    private void destroyDividerArray() {
        for (UIImageView dividerView : mDividerArray) {
            if (dividerView != null)
                dividerView.removeFromSuperview();
        }
        mDividerArray.clear();
        mVisibleDividers = null;
    }

    /**
     * Places the divider at the leading corner of the row (vertical grid) or column (horizontal
     * grid) given by index. When mDividerSize is empty, the divider takes the image's size.
     * Example: tile height 50, spacing 10, top margin 5, header height 20; row 3 gives y = 5 +
     * 60*3 + 20 = 205. The header extent is added only along the scroll axis.
     */
    private Rect getDividerFrameAtIndex(int index) {
        Size dividerSize = !EmptySizeTest.isSizeEqual(0.0F, 0.0F, mDividerSize) ?
                mDividerSize : mDividerImage.getSize();

        // With a fixed row count the divider stays in row 0, with a fixed column count in column
        // 0; the index walks along whichever count is zero.
        int row = (mNumberOfRows == 0) ? index : 0;
        int column = (mNumberOfColumns != 0) ? 0 : index;
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * column + (mNumberOfColumns == 0 ? getHeaderWidth() : 0.0f);
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * row + (mNumberOfRows == 0 ? getHeaderHeight() : 0.0f);
        float width = dividerSize.width;
        float height = dividerSize.height;

        // In a horizontal grid right gravity moves the divider to the tile's right edge (tile
        // width 80, divider width 2 adds 78) and vertical centring centres it in the view height.
        if (mNumberOfColumns == 0) {
            if (BKGeometry.BKGravity.isRight(mDividerGravity))
                x += mTileSize.width - dividerSize.width;
            if (BKGeometry.BKGravity.isVertCenter(mDividerGravity))
                y = (getBounds().height - dividerSize.height) / 2;
        }
        // In a vertical grid bottom gravity moves the divider to the tile's bottom edge and
        // horizontal centring centres it in the view width.
        if (mNumberOfRows == 0) {
            if (BKGeometry.BKGravity.isBottom(mDividerGravity))
                y += mTileSize.height - dividerSize.height;
            if (BKGeometry.BKGravity.isHorzCenter(mDividerGravity))
                x = (getBounds().width - dividerSize.width) / 2;
        }
        return new Rect(x, y, width, height);
    }

    /**
     * Ceiling division of the tile count by the fixed row count: 10 tiles in 2 rows gives 5
     * columns, 10 in 3 rows gives (10 + 2) / 3 = 4; otherwise the configured count is returned,
     * even when zero.
     */
    private int getActualNumberOfColumns() {
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            int numberOfTiles = getNumberOfTiles();
            return (numberOfTiles + mNumberOfRows - 1) / mNumberOfRows;
        }
        return mNumberOfColumns;
    }

    /**
     * Enough dividers to cover one view length plus one tile, or one per row or column if that is
     * more: bounds height 500 and tile height 100 give 600 / 100 = 6, so 4 rows still get 6.
     * Otherwise the product of the two counts, which is 0 when either is zero.
     */
    private int getActualNumberOfDividers() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0 && mTileSize.height > 0) {
            float dividerLength = getBounds().height + mTileSize.height;
            int maxDividerVisible = (int) (dividerLength / mTileSize.height);
            int actualNumberOfRows = getActualNumberOfRows();
            return Math.max(maxDividerVisible, actualNumberOfRows);
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0 && mTileSize.width > 0) {
            float dividerLength = getBounds().width + mTileSize.width;
            int maxDividerVisible = (int) (dividerLength / mTileSize.width);
            int actualNumberOfColumns = getActualNumberOfColumns();
            return Math.max(maxDividerVisible, actualNumberOfColumns);
        }
        return mNumberOfRows * mNumberOfColumns;
    }

    /**
     * Ceiling division of the tile count by the fixed column count: 10 tiles in 4 columns give (10
     * + 3) / 4 = 3 rows.
     */
    private int getActualNumberOfRows() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            int numberOfTiles = getNumberOfTiles();
            return (numberOfTiles + mNumberOfColumns - 1) / mNumberOfColumns;
        }
        return mNumberOfRows;
    }

    /**
     * Footer extent includes the footer spacing, and the spacing alone counts when there is no
     * footer view.
     */
    private float getFooterHeight() {
        if (mFooterView != null)
            return mFooterView.getBounds().height + mFooterSpacing;
        return mFooterSpacing;
    }

    private float getFooterWidth() {
        if (mFooterView != null)
            return mFooterView.getBounds().width + mFooterSpacing;
        return mFooterSpacing;
    }

    /**
     * Header extent includes the header spacing, and the spacing alone counts when there is no
     * header view; tile, footer and divider positions add it along the scroll axis.
     */
    private float getHeaderHeight() {
        if (mHeaderView != null)
            return mHeaderView.getBounds().height + mHeaderSpacing;
        return mHeaderSpacing;
    }

    private float getHeaderWidth() {
        if (mHeaderView != null)
            return mHeaderView.getBounds().width + mHeaderSpacing;
        return mHeaderSpacing;
    }

    /**
     * Right edge of the view plus the preload band, less header and left margin, divided by the
     * column pitch. Example: 2 rows, preload 4, width 90, spacing 10, offset 0, bounds 320, header
     * 20: maxX = 200 + 320 - 20 = 500, and (500 - 1) / 100 = 4. The minus one stops an edge that
     * lands exactly on a column boundary from counting the next column.
     */
    private int getMaxColumnVisible() {
        float maxX = 0.0f;
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            int nextColumn = mPreloadCount / mNumberOfRows;
            maxX = (mTileSize.width + mTileSpacing) * nextColumn;
        }
        maxX += mScrollView.getContentOffset().x + getBounds().width;
        if (mNumberOfColumns == 0)
            maxX = Math.max(maxX - (getHeaderWidth() + mMargin.left), 0.0f);
        int maxColumn = 0;
        if (mTileSize.width > 0) {
            maxColumn = (int) ((maxX - 1) / (mTileSpacing + mTileSize.width));
            // A fixed column count caps the result at its last column.
            if (mNumberOfColumns > 0 && maxColumn >= mNumberOfColumns)
                maxColumn = mNumberOfColumns - 1;
        }
        return maxColumn;
    }

    /**
     * In a fixed grid every index up to rows times columns counts as visible, so all its dividers
     * load at once.
     */
    private int getMaxDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return getMaxRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return getMaxColumnVisible();
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    /**
     * Same rule as getMaxColumnVisible on the vertical axis, using the frame height. Example: 3
     * columns, preload 6 (2 rows), tile 100, spacing 0, offset 250, height 400, header 50, top
     * margin 10: maxY = 200 + 650 - 60 = 790, so row (790 - 1) / 100 = 7.
     */
    private int getMaxRowVisible() {
        float maxY = 0.0f;
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            int nextRow = mPreloadCount / mNumberOfColumns;
            maxY = (mTileSize.height + mTileSpacing) * nextRow;
        }
        maxY += mScrollView.getContentOffset().y + getFrame().height;
        if (mNumberOfRows == 0)
            maxY = Math.max(maxY - (getHeaderHeight() + mMargin.top), 0.0f);
        int maxRow = 0;
        if (mTileSize.height > 0) {
            maxRow = (int) ((maxY - 1) / (mTileSpacing + mTileSize.height));
            if (mNumberOfRows > 0 && maxRow >= mNumberOfRows)
                maxRow = mNumberOfRows - 1;
        }
        return maxRow;
    }

    /**
     * Left edge of the view less the keep band, header and left margin, floored at 0 twice,
     * divided by the pitch. Example: 2 rows, keep 3 (1 column), pitch 100, offset 450, header 20,
     * margin 10: 450 - 100 - 30 = 320, giving column 3.
     */
    private int getMinColumnVisible() {
        float minX = 0.0f;
        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            int prevColumn = mKeepCount / mNumberOfRows;
            minX = (mTileSize.width + mTileSpacing) * prevColumn;
        }
        minX = Math.max(mScrollView.getContentOffset().x - minX, 0.0f);
        if (mNumberOfColumns == 0)
            minX = Math.max(minX - (getHeaderWidth() + mMargin.left), 0);
        int minColumn = 0;
        if (mTileSize.width > 0) {
            minColumn = (int) (minX / (mTileSpacing + mTileSize.width));
        }
        return minColumn;
    }

    /**
     * A fixed grid starts at divider 0, matching getMaxDividerVisible returning the full product.
     */
    private int getMinDividerVisible() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            return getMinRowVisible();
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            return getMinColumnVisible();
        } else {
            return 0;
        }
    }

    /**
     * Example: 4 columns, keep 8 (2 rows), tile 50, spacing 10, offset 400, header 30, top margin
     * 10: minY = 400 - 120 - 40 = 240, and 240 / 60 gives row 4.
     */
    private int getMinRowVisible() {
        float minY = 0.0f;
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            int prevRow = mKeepCount / mNumberOfColumns;
            minY = (mTileSize.height + mTileSpacing) * prevRow;
        }
        minY = Math.max(mScrollView.getContentOffset().y - minY, 0.0f);
        if (mNumberOfRows == 0)
            minY = Math.max(minY - (getHeaderHeight() + mMargin.top), 0);
        int minRow = 0;
        if (mTileSize.height > 0) {
            minRow = (int) (minY / (mTileSpacing + mTileSize.height));
        }
        return minRow;
    }

    /**
     * Position is margin plus pitch times index: left margin 8, width 100, spacing 4, column 2
     * gives x = 8 + 104 * 2 = 216. Header extent is added only on the scroll axis, where the
     * header takes room before the tiles.
     */
    private Rect getTileFrameForRowAndColumn(int row, int column) {
        float width = mTileSize.width;
        float height = mTileSize.height;
        float x = mMargin.left + (width + mTileSpacing) * column;
        float y = mMargin.top + (height + mTileSpacing) * row;

        if (mNumberOfColumns == 0)
            x += getHeaderWidth();
        if (mNumberOfRows == 0)
            y += getHeaderHeight();

        return new Rect(x, y, width, height);
    }

    /**
     * With autoresizing off the grid supplies only the origin and the cell keeps its current size.
     */
    private Rect getTileFrameForRowAndColumn(int row, int column, UIView cell) {
        Rect frame = getTileFrameForRowAndColumn(row, column);
        if (!mAutoresizesTiles)
            frame = new Rect(frame.x, frame.y, cell.getBounds().width, cell.getBounds().height);
        return frame;
    }

    /**
     * Column-major when columns are unbounded (3 rows: row 1, column 2 is index 7), row-major
     * otherwise (4 columns: row 2, column 1 is index 9); getIndexPathForTileAtIndex is the
     * inverse.
     */
    private int getTileIndexForRowAndColumn(int row, int column) {
        if (mNumberOfColumns == 0) {
            return column * mNumberOfRows + row;
        } else {
            return row * mNumberOfColumns + column;
        }
    }

    /**
     * The last entry is the earliest divider still loaded, which sits highest among the dividers
     * since each later one is inserted beneath it at child index 0.
     */
    private View getTopmostVisibleDivider() {
        if (mVisibleDividers.size() > 0)
            return (View) NSArray.getLastObject(mVisibleDividers);
        return null;
    }

    /**
     * The handler is bound by name, so renaming didLongPressWithGestureRecognizer would break the
     * binding without a compile error.
     */
    private void initLongPressRecognizer() {
        UIGestureRecognizer recognizer = new UILongPressGestureRecognizer();
        recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        addGestureRecognizer(recognizer);
    }

    /**
     * Tests the same window loadVisibleTiles uses when not eager-loading, keep and preload bands
     * included.
     */
    private boolean isTileVisibleForRowAndColumn(int row, int column) {
        if (row < getMinRowVisible())
            return false;
        if (row > getMaxRowVisible())
            return false;
        if (column < getMinColumnVisible())
            return false;
        if (column > getMaxColumnVisible())
            return false;
        return true;
    }

    /**
     * Along the scroll axis the footer follows header extent, tile content and footer spacing:
     * header 40, content 900 and spacing 10 put it at y = 950; across the axis it sits at 0.
     */
    private void layoutFooterView() {
        if (mFooterView != null) {
            float width = mFooterView.getBounds().width;
            float height = mFooterView.getBounds().height;
            float x = (mNumberOfColumns == 0) ? getHeaderWidth() + mContentSize.width + mFooterSpacing : 0.0f;
            float y = (mNumberOfRows == 0) ? getHeaderHeight() + mContentSize.height + mFooterSpacing : 0.0f;
            UIView.setViewFrame(x, y, width, height, mFooterView);
        }
    }

    /**
     * The header always sits at the content origin; tiles are pushed past it by the header extent.
     */
    private void layoutHeaderView() {
        if (mHeaderView != null) {
            float width = mHeaderView.getBounds().width;
            float height = mHeaderView.getBounds().height;
            float x = 0.0f;
            float y = 0.0f;
            UIView.setViewFrame(x, y, width, height, mHeaderView);
        }
    }

    /**
     * Sits flush against the end of the tile content, without the footer spacing the visible
     * footer gets.
     */
    private void layoutHiddenFooterView() {
        if (mHiddenFooterView != null) {
            float width = mHiddenFooterView.getBounds().width;
            float height = mHiddenFooterView.getBounds().height;
            float x = (mNumberOfColumns == 0) ? getHeaderWidth() + mContentSize.width : 0.0f;
            float y = (mNumberOfRows == 0) ? getHeaderHeight() + mContentSize.height : 0.0f;
            UIView.setViewFrame(x, y, width, height, mHiddenFooterView);
        }
    }

    /**
     * Offset by its own full width or height so its far edge meets the content origin.
     */
    private void layoutHiddenHeaderView() {
        if (mHiddenHeaderView != null) {
            float width = mHiddenHeaderView.getBounds().width;
            float height = mHiddenHeaderView.getBounds().height;
            float x = (mNumberOfColumns == 0) ? -mHiddenHeaderView.getBounds().width : 0.0f;
            float y = (mNumberOfRows == 0) ? -mHiddenHeaderView.getBounds().height : 0.0f;
            UIView.setViewFrame(x, y, width, height, mHiddenHeaderView);
        }
    }

    /**
     * Repositions only loaded cells, after inserts, deletes or header changes. The size check
     * skips grid positions past the last tile: 10 tiles in 4 columns make 3 rows, and indexes 10
     * and 11 have no slot.
     */
    private void layoutTilesAnimated(boolean animated) {
        for (int row = 0; row < getActualNumberOfRows(); row++) {
            for (int column = 0; column < getActualNumberOfColumns(); column++) {

                int index = getTileIndexForRowAndColumn(row, column);
                if (index >= mCellArray.size())
                    continue;

                UIView cell = mCellArray.get(index);
                if (cell != null) {
                    Rect aFrame = getTileFrameForRowAndColumn(row, column, cell);
                    // Skips setFrame when the frame already matches.
                    if (!aFrame.equals(cell.getFrame()))
                        cell.setFrame(aFrame);
                }
            }
        }
    }

    /**
     * Precondition: the slot is empty and mDividerImage is set; loadVisibleDividers checks both
     * before calling.
     */
    private void loadDividerAtIndex(int index) {
        UIImageView dividerView = new UIImageView(getContext());
        dividerView.setImage(mDividerImage);
        dividerView.setFrame(getDividerFrameAtIndex(index));
        // SCALE stretches the image to fill the computed frame when mDividerSize differs from the
        // image size.
        dividerView.setContentMode(UIView.UIViewContentMode.SCALE);

        // Index 0 puts the divider beneath every other child, cells included.
        mScrollView.addView(dividerView, 0);
        mDividerArray.set(index, dividerView);
        mVisibleDividers.add(0, dividerView);
    }

    /**
     * With a data source the old footer is detached, released and replaced by whatever the data
     * source returns, null included; without one, a view set through setFooterView is added as is.
     */
    private void loadFooterView() {
        if (mDataSource != null) {
            if (mFooterView != null) {
                mFooterView.removeFromSuperview();
                mFooterView.release();
            }
            mFooterView = mDataSource.getViewForFooterInTileView(this);
        }
        if (mFooterView != null)
            mScrollView.addView(mFooterView);
        layoutFooterView();
    }

    /**
     * Same replacement rule as loadFooterView, for the header.
     */
    private void loadHeaderView() {
        if (mDataSource != null) {
            if (mHeaderView != null) {
                mHeaderView.removeFromSuperview();
                mHeaderView.release();
            }
            mHeaderView = mDataSource.getViewForHeaderInTileView(this);
        }
        if (mHeaderView != null)
            mScrollView.addView(mHeaderView);
        layoutHeaderView();
    }

    /**
     * Same replacement rule, but the view goes to child index 0 so it stays behind the content.
     */
    private void loadHiddenFooterView() {
        if (mDataSource != null) {
            if (mHiddenFooterView != null) {
                mHiddenFooterView.removeFromSuperview();
                mHiddenFooterView.release();
            }
            mHiddenFooterView = mDataSource.getHiddenViewForFooterInTileView(this);
        }
        if (mHiddenFooterView != null)
            mScrollView.addView(mHiddenFooterView, 0);
        layoutHiddenFooterView();
    }

    /**
     * Same replacement rule as loadHiddenFooterView, for the hidden header.
     */
    private void loadHiddenHeaderView() {
        if (mDataSource != null) {
            if (mHiddenHeaderView != null) {
                mHiddenHeaderView.removeFromSuperview();
                mHiddenHeaderView.release();
            }
            mHiddenHeaderView = mDataSource.getHiddenViewForHeaderInTileView(this);
        }
        if (mHiddenHeaderView != null)
            mScrollView.addView(mHiddenHeaderView, 0);
        layoutHiddenHeaderView();
    }

    /**
     * Fetches, frames and stacks a cell into an empty slot, then queues it so willDisplay waits
     * for the visibility and canDisplay check in appearVisibleTiles.
     */
    private void loadTileForRowAndColumn(int row, int column) {
        int index = getTileIndexForRowAndColumn(row, column);

        UIView cell = mDataSource.tileViewGetCellForTileAtIndex(this, index);
        cell.setFrame(getTileFrameForRowAndColumn(row, column, cell));
        if (cell instanceof BKTileViewCell)
            ((BKTileViewCell) cell).setEditing(mEditing);

        // Cells are stacked directly above the topmost divider.
        int insertIndex = 0;
        View divider = getTopmostVisibleDivider();
        if (divider != null)
            insertIndex = mScrollView.indexOfChild(divider) + 1;

        // Inserting at that index, not appending, leaves views appended to the scroll view, such
        // as the header and footer, drawn above the cells.
        mScrollView.addView(cell, insertIndex);
        mCellArray.set(index, cell);
        mCellsToAppear.add(cell);

        Delegate delegate = mDelegate;
        if (delegate != null) {
            IndexPath indexPath = getIndexPathForTileAtIndex(index);
            delegate.tileViewDidLoadCellAtIndexPath(this, indexPath);
        }
    }

    /**
     * In a vertical grid the divider index is a row index, in a horizontal grid a column index, so
     * dividers load and unload with the same windows as the tiles.
     */
    private void loadVisibleDividers() {
        int minVisible = getMinDividerVisible();
        int maxVisible = getMaxDividerVisible();

        for (int i = 0; i < getActualNumberOfDividers(); i++) {
            // The divider count tracks current bounds and tile count, so it can exceed the slots
            // created by buildDividerArray or resizeDividerArray; such indexes are skipped until
            // the array grows.
            if (i >= mDividerArray.size())
                continue;

            View divider = mDividerArray.get(i);
            if (i >= minVisible && i <= maxVisible) {
                if (divider == null && mDividerImage != null)
                    loadDividerAtIndex(i);
            } else {
                if (divider != null && !mKeepsOffscreenTiles)
                    unloadDividerAtIndex(i);
            }
        }
    }

    /**
     * Walks the whole grid, not just the window, so slots outside it can be unloaded in the same
     * pass.
     */
    private void loadVisibleTiles() {
        int minRow = mEagerLoading ? 0 : getMinRowVisible();
        int maxRow = mEagerLoading ? getActualNumberOfRows() - 1 : getMaxRowVisible();
        int minColumn = mEagerLoading ? 0 : getMinColumnVisible();
        int maxColumn = mEagerLoading ? getActualNumberOfColumns() - 1 : getMaxColumnVisible();

        for (int row = 0; row < getActualNumberOfRows(); row++) {
            for (int column = 0; column < getActualNumberOfColumns(); column++) {

                int index = getTileIndexForRowAndColumn(row, column);
                if (index >= mCellArray.size())
                    continue;

                UIView cell = mCellArray.get(index);
                if (row >= minRow && row <= maxRow && column >= minColumn && column <= maxColumn) {
                    if (cell != null) {
                        // A loaded cell whose size no longer matches mTileSize, for example after
                        // recalcTileSize on a resize, is reframed in place instead of reloaded.
                        if (!(cell.getBounds().size().equals(mTileSize))) {
                            Rect aFrame = getTileFrameForRowAndColumn(row, column, cell);
                            cell.setFrame(aFrame);
                        }
                    } else {
                        loadTileForRowAndColumn(row, column);
                    }
                } else {
                    if (cell != null && !mKeepsOffscreenTiles)
                        unloadTileForRowAndColumn(row, column);
                }
            }
        }
    }

    /**
     * Tile extents minus the trailing spacing plus both margins: 3 columns of 100 with spacing 10
     * and margins 5 and 5 give 330 - 10 + 10 = 330. An axis with zero tiles gets only its margins.
     */
    private void recalcContentSize() {
        int numberOfRows = getActualNumberOfRows();
        int numberOfColumns = getActualNumberOfColumns();
        mContentSize = new Size(0, 0);
        if (numberOfRows > 0 || numberOfColumns > 0) {
            float width = (mTileSize.width + mTileSpacing) * numberOfColumns;
            if (numberOfColumns > 0)
                width -= mTileSpacing;
            width += mMargin.left + mMargin.right;
            float height = (mTileSize.height + mTileSpacing) * numberOfRows;
            if (numberOfRows > 0)
                height -= mTileSpacing;
            height += mMargin.top + mMargin.bottom;
            mContentSize = new Size(width, height);
        }
    }

    /**
     * Copies mOriginTileSize so the writes below don't change the size object passed to
     * setTileSize. A zero component is divided from the bounds so the current count fits exactly:
     * width 320, 3 columns, margins 10 and 10, spacing 5 give (320 - 20 - 10) / 3 = 96.67.
     */
    private void recalcTileSize() {
        mTileSize = new Size(mOriginTileSize.width, mOriginTileSize.height);
        if (mTileSize.width == 0) {
            int maxColumns = getActualNumberOfColumns();
            if (maxColumns > 0) {
                float viewWidth = getBounds().width;
                // In a horizontal grid the derived column count covers every tile, so all columns
                // share the view width left after the header.
                if (mNumberOfColumns == 0)
                    viewWidth -= getHeaderWidth();

                float contentWidth = viewWidth - (mMargin.left + mMargin.right) - (maxColumns - 1) * mTileSpacing;
                mTileSize.width = contentWidth / maxColumns;
            }
        }
        if (mTileSize.height == 0) {
            int maxRows = getActualNumberOfRows();
            if (maxRows > 0) {
                float viewHeight = getBounds().height;
                if (mNumberOfRows == 0)
                    viewHeight -= getHeaderHeight();

                float contentHeight = viewHeight - (mMargin.top + mMargin.bottom) - (maxRows - 1) * mTileSpacing;
                mTileSize.height = contentHeight / maxRows;
            }
        }
    }

    /**
     * reloadData always returns to the origin, so previous scroll position is lost.
     */
    private void resetContentOffset() {
        Point contentOffset = new Point(0, 0);
        mScrollView.setContentOffset(contentOffset);
    }

    /**
     * Only grows the array; slots beyond a smaller later count are kept as they are.
     */
    private void resizeDividerArray() {
        int n = Math.max(getActualNumberOfDividers() - mDividerArray.size(), 0);
        for (int i = 0; i < n; i++)
            mDividerArray.add(null);
    }

    /**
     * Unloads every loaded cell through unloadTileForRowAndColumn, so each gets its unload
     * callback before reloadData tears down the arrays.
     */
    private void unloadAppearedTiles() {
        for (int row = 0; row < getActualNumberOfRows(); row++) {
            for (int column = 0; column < getActualNumberOfColumns(); column++) {

                int index = getTileIndexForRowAndColumn(row, column);
                if (index >= mCellArray.size())
                    continue;

                View cell = mCellArray.get(index);
                if (cell != null)
                    unloadTileForRowAndColumn(row, column);
            }
        }
    }

    /**
     * Precondition: the slot holds a divider, since it is dereferenced without a check.
     */
    private void unloadDividerAtIndex(int index) {
        UIImageView divider = mDividerArray.get(index);
        divider.removeFromSuperview();
        mDividerArray.set(index, null);
        mVisibleDividers.remove(divider);
    }

    /**
     * Precondition: the slot holds a cell. The delegate is told while the cell is still attached
     * and stored, so it can still look the cell up; only then is the slot cleared and the cell
     * released.
     */
    private void unloadTileForRowAndColumn(int row, int column) {
        int index = getTileIndexForRowAndColumn(row, column);
        UIView cell = mCellArray.get(index);
        if (mCellsToAppear.contains(cell))
            mCellsToAppear.remove(cell);

        Delegate delegate = mDelegate;
        if (delegate != null) {
            IndexPath indexPath = getIndexPathForTileAtIndex(index);
            delegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);
        }
        cell.removeFromSuperview();
        mCellArray.set(index, null);
        cell.release();
    }

    /**
     * Tile content plus header and footer extents on the scroll axis: content height 900, header
     * 40 + 10 and footer 60 + 10 give 1020.
     */
    private void updateContentSize() {
        float width = mContentSize.width;
        float height = mContentSize.height;

        if (mNumberOfColumns == 0) {
            width += getHeaderWidth();
            width += getFooterWidth();
        }
        if (mNumberOfRows == 0) {
            height += getHeaderHeight();
            height += getFooterHeight();
        }
        mScrollView.setContentSize(new Size(width, height));
    }

    private void willDisplayCellAtIndexPath(BKTileView.IndexPath indexPath) {
        Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.tileViewWillDisplayCellAtIndexPath(this, indexPath);
    }

    public boolean alwaysBounceHorizontal() {
        return mScrollView.alwaysBounceHorizontal();
    }

    public boolean alwaysBounceVertical() {
        return mScrollView.alwaysBounceVertical();
    }

    public boolean autoresizesTiles() {
        return mAutoresizesTiles;
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    /**
     * Removing the slot shifts every later cell down one index, so layoutTilesAnimated moves them
     * to new grid positions; the old cell is detached without an unload callback, and
     * appearVisibleTiles drops it from the queue.
     */
    public void deleteTileAtIndex(int index, boolean animated) {
        UIView oldCell = mCellArray.get(index);
        if (oldCell != null)
            oldCell.removeFromSuperview();
        mCellArray.remove(index);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * All cells are detached before any slot is removed, because each index names a position in
     * the array as it was before the removal.
     */
    public void deleteTilesAtIndexes(IndexSet indexes, boolean animated) {
        for (int index : indexes) {
            UIView oldCell = mCellArray.get(index);
            if (oldCell != null)
                oldCell.removeFromSuperview();
        }
        NSArray.removeObjectsAtIndexes(mCellArray, indexes);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Acts only in the Begin state, so one press gives one callback; the location is in this
     * view's coordinates and getIndexPathForTileAtPoint adds the content offset.
     */
    public void didLongPressWithGestureRecognizer(UIGestureRecognizer recognizer) {
        if (recognizer.getState() == UIGestureRecognizer.State.Begin) {
            Point touchPoint = recognizer.getLocationInView(this);
            IndexPath indexPath = getIndexPathForTileAtPoint(touchPoint);
            if (indexPath != null) {
                Delegate delegate = mDelegate;
                if (delegate != null)
                    delegate.tileViewDidLongPressCellAtIndexPath(this, indexPath);
            }
        }
    }

    public void finishRefreshing() {
        mScrollView.finishRefreshing();
    }

    public long getCellAnimationDelay() {
        return mCellAnimationDelay;
    }

    /**
     * Returns null both for an unloaded slot and for an index past the last tile.
     */
    public UIView getCellForTileAtIndexPath(IndexPath indexPath) {
        int index = getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        if (index < mCellArray.size())
            return mCellArray.get(index);
        return null;
    }

    public UIGeometry.UIEdgeInsets getContentInset() {
        return mScrollView.getContentInset();
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    /**
     * Pages are one view length on the scrolling axis, vertical checked first, and a partial page
     * rounds up: height 500 and offset 750 give 1, then 750 > 500 makes it 2.
     */
    public int getCurrentPage() {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0.0f) {
            int page = (int) (mScrollView.getContentOffset().y / getBounds().height);
            if (mScrollView.getContentOffset().y > page * getBounds().height) {
                page += 1;
            }
            return page;
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0.0f) {
            int page = (int) (mScrollView.getContentOffset().x / getBounds().width);
            if (mScrollView.getContentOffset().x > page * getBounds().width) {
                page += 1;
            }
            return page;
        }
        return 0;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public BKGeometry.BKGravity getDividerGravity() {
        return mDividerGravity;
    }

    public UIImage getDividerImage() {
        return mDividerImage;
    }

    public Size getDividerSize() {
        return mDividerSize;
    }

    public float getFooterSpacing() {
        return mFooterSpacing;
    }

    public UIView getFooterView() {
        return mFooterView;
    }

    public float getHeaderSpacing() {
        return mHeaderSpacing;
    }

    public UIView getHeaderView() {
        return mHeaderView;
    }

    public UIView getHiddenFooterView() {
        return mHiddenFooterView;
    }

    public UIView getHiddenHeaderView() {
        return mHiddenHeaderView;
    }

    public int getIndexForTileAtIndexPath(BKTileView.IndexPath indexPath) {
        return getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
    }

    /**
     * Null when the cell is not in any slot, which includes cells that have been unloaded or
     * deleted.
     */
    public BKTileView.IndexPath getIndexPathForCell(View cell) {
        int index = mCellArray.indexOf(cell);
        if (index >= 0)
            return getIndexPathForTileAtIndex(index);
        return null;
    }

    /**
     * Inverse of getTileIndexForRowAndColumn: 4 columns turn index 9 into row 2, column 1; 3 rows
     * turn index 7 into row 1, column 2.
     */
    public BKTileView.IndexPath getIndexPathForTileAtIndex(int index) {
        int row, column;
        if (mNumberOfColumns > 0) {
            column = index % mNumberOfColumns;
            row = index / mNumberOfColumns;
        } else {
            row = index % mNumberOfRows;
            column = index / mNumberOfRows;
        }
        return new BKTileView.IndexPath(row, column);
    }

    /**
     * Converts a point in this view to content coordinates and returns null in the leading margin,
     * in spacing gaps and past the last tile. Tile 100, spacing 10, zero margin: offsetY 205 is
     * row 1 and within 210, a hit; 215 is also row 1 but beyond 210, so it falls in the gap.
     */
    public IndexPath getIndexPathForTileAtPoint(Point point) {
        float offsetY = mScrollView.getContentOffset().y + point.y - mMargin.top;
        if (mNumberOfRows == 0)
            offsetY -= getHeaderHeight();
        if (offsetY < 0)
            return null;
        int row = (int) (offsetY / (mTileSize.height + mTileSpacing));
        if (offsetY > row * mTileSpacing + (row + 1) * mTileSize.height)
            return null;
        float offsetX = mScrollView.getContentOffset().x + point.x - mMargin.left;
        if (mNumberOfColumns == 0)
            offsetX -= getHeaderWidth();
        int column = (int) (offsetX / (mTileSize.width + mTileSpacing));
        if (offsetX < 0)
            return null;
        if (offsetX > column * mTileSpacing + (column + 1) * mTileSize.width)
            return null;
        int index = getTileIndexForRowAndColumn(row, column);
        if (index >= mCellArray.size())
            return null;
        return new IndexPath(row, column);
    }

    public int getKeepCount() {
        return mKeepCount;
    }

    public Side getMargin() {
        return mMargin;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    /**
     * Rounds the content-to-view ratio to nearest: 1300 / 500 = 2.6 gives 3, 1200 / 500 = 2.4
     * gives 2.
     */
    public int getNumberOfPages() {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0.0f) {
            float pageCount = (mScrollView.getContentSize().height / getBounds().height) + 0.5f;
            return (int) pageCount;
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0.0f) {
            float pageCount = (mScrollView.getContentSize().width / getBounds().width) + 0.5f;
            return (int) pageCount;
        }
        return 0;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public int getNumberOfTiles() {
        return mCellArray.size();
    }

    public int getPreloadCount() {
        return mPreloadCount;
    }

    public BKScrollVelocity getScrollVelocity() {
        return mScrollVelocity;
    }

    public BKScrollView getScrollView() {
        return mScrollView;
    }

    /**
     * The size argument is not read; only a fixed count replaces the current bounds on its axis,
     * so 3 columns of 100 with spacing 10 and margins 5 and 5 give width 330.
     */
    @Override
    public Size getSizeThatFits(Size size) {
        float width = getBounds().width;
        float height = getBounds().height;

        if (mNumberOfColumns > 0) {
            width = mTileSize.width * mNumberOfColumns +
                    mTileSpacing * (mNumberOfColumns - 1) + mMargin.left + mMargin.right;
        }
        if (mNumberOfRows > 0) {
            height = mTileSize.height * mNumberOfRows +
                    mTileSpacing * (mNumberOfRows - 1) + mMargin.top + mMargin.bottom;
        }
        return new Size(width, height);
    }

    public Size getTileSize() {
        return mTileSize;
    }

    public float getTileSpacing() {
        return mTileSpacing;
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    /**
     * Every loaded cell in index order, including ones kept or preloaded outside the screen.
     */
    public ArrayList<UIView> getVisibleCells() {
        ArrayList<UIView> visibleCells = new ArrayList<>();
        for (UIView cell : mCellArray) {
            if (cell != null)
                visibleCells.add(cell);
        }
        return visibleCells;
    }

    /**
     * Tiles autoresize by default; the long-press recognizer and click sound serve
     * didLongPressWithGestureRecognizer and touchesEnded.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        mScrollVelocity = new BKScrollVelocity();
        mCellAnimationDelay = 100;
        mAutoresizesTiles = true;
        initLongPressRecognizer();
        setSoundEffectsEnabled(true);
    }

    /**
     * The scroll view fills and resizes with this view, and this view is its delegate, so its
     * scroll events drive all loading.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();
        mScrollView = new BKScrollView(getContext(), getBounds());
        mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    /**
     * Adds an empty slot without asking the data source for a count; loadVisibleTiles then fetches
     * the new tile if it lies in the window, and later cells shift one index up.
     */
    public void insertTileAtIndex(int index, boolean animated) {
        mCellArray.add(index, null);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Slots are inserted one by one, so each index counts slots already inserted: inserting 1 then
     * 3 into [a, b, c] gives [a, null, b, null, c].
     */
    public void insertTilesAtIndexes(IndexSet indexes, boolean animated) {
        for (int index : indexes)
            mCellArray.add(index, null);

        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(animated);
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Non-strict widens the viewport by the keep band before and the preload band after, in whole
     * rows or columns: 3 columns, keep 6, tile 100 and spacing 10 extend it 220 upward. Strict
     * tests the bare viewport.
     */
    public boolean isCellVisible(UIView cell, boolean strict) {
        float minDeltaWidth = 0.0f;
        float minDeltaHeight = 0.0f;
        float maxDeltaWidth = 0.0f;
        float maxDeltaHeight = 0.0f;

        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            minDeltaWidth = (mTileSize.width + mTileSpacing) * (mKeepCount / mNumberOfRows);
            maxDeltaWidth = (mTileSize.width + mTileSpacing) * (mPreloadCount / mNumberOfRows);
        }
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            minDeltaHeight = (mTileSize.height + mTileSpacing) * (mKeepCount / mNumberOfColumns);
            maxDeltaHeight = (mTileSize.height + mTileSpacing) * (mPreloadCount / mNumberOfColumns);
        }

        if (strict) {
            minDeltaWidth = 0.0f;
            minDeltaHeight = 0.0f;
            maxDeltaWidth = 0.0f;
            maxDeltaHeight = 0.0f;
        }

        float x = mScrollView.getContentOffset().x - minDeltaWidth;
        float y = mScrollView.getContentOffset().y - minDeltaHeight;
        float width = mScrollView.getBounds().width + minDeltaWidth + maxDeltaWidth;
        float height = mScrollView.getBounds().height + minDeltaHeight + maxDeltaHeight;

        return cell.getFrame().intersects(new Rect(x, y, width, height));
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public boolean isFooterFloating() {
        return mFooterFloating;
    }

    /**
     * Widened only forward by the preload band; mFooterView must be set, as it is dereferenced
     * without a check.
     */
    public boolean isFooterViewVisible() {
        float maxDeltaWidth = 0.0f;
        float maxDeltaHeight = 0.0f;

        if (mNumberOfColumns == 0 && mNumberOfRows > 0) {
            maxDeltaWidth = (mTileSize.width + mTileSpacing) * (mPreloadCount / mNumberOfRows);
        }
        if (mNumberOfRows == 0 && mNumberOfColumns > 0) {
            maxDeltaHeight = (mTileSize.height + mTileSpacing) * (mPreloadCount / mNumberOfColumns);
        }

        float x = mScrollView.getContentOffset().x;
        float y = mScrollView.getContentOffset().y;
        float width = mScrollView.getBounds().width + maxDeltaWidth;
        float height = mScrollView.getBounds().height + maxDeltaHeight;

        return mFooterView.getFrame().intersects(new Rect(x, y, width, height));
    }

    public boolean isHeaderFloating() {
        return mHeaderFloating;
    }

    /**
     * Tests the bare viewport; mHeaderView must be set.
     */
    public boolean isHeaderViewVisible() {
        float x = mScrollView.getContentOffset().x;
        float y = mScrollView.getContentOffset().y;
        float width = mScrollView.getBounds().width;
        float height = mScrollView.getBounds().height;

        return mHeaderView.getFrame().intersects(new Rect(x, y, width, height));
    }

    /**
     * False for fixed grids and for a grid with both counts zero, as is isVerticalDirection.
     */
    public boolean isHorizontalDirection() {
        return mNumberOfRows > 0 && mNumberOfColumns == 0;
    }

    public boolean isPagingEnabled() {
        return mScrollView.isPagingEnabled();
    }

    public boolean isRefreshMode() {
        return mScrollView.isRefreshMode();
    }

    public boolean isRefreshing() {
        return mScrollView.isRefreshing();
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    /**
     * True when the content exceeds this view's bounds on either axis.
     */
    public boolean isScrollable() {
        if (mScrollView.getContentSize().width > getBounds().width)
            return true;
        if (mScrollView.getContentSize().height > getBounds().height)
            return true;
        return false;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public boolean isVerticalDirection() {
        return mNumberOfColumns > 0 && mNumberOfRows == 0;
    }

    public boolean keepsOffScreenTiles() {
        return mKeepsOffscreenTiles;
    }

    /**
     * Tile size comes first because content size and every visibility test read it; existing cells
     * are resized by loadVisibleTiles, not layoutTilesAnimated, and the divider array is not grown
     * here.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        recalcTileSize();
        recalcContentSize();
        updateContentSize();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }

    /**
     * Pages are view-sized steps along the scrolling axis, vertical checked first; if neither axis
     * overflows nothing moves and mScrolling is left as it was.
     */
    public void moveToPageAtIndex(int index, boolean animated) {
        if (mScrollView.getContentSize().height > getBounds().height && getBounds().height > 0.0f) {
            float x = mScrollView.getContentOffset().x;
            float y = getBounds().height * index;
            float width = getBounds().width;
            float height = getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            // Non-animated moves lock the velocity first; scrollViewDidScroll records the new
            // offset and unlocks it again.
            if (!animated)
                mScrollVelocity.lockVelocity();
            mScrollView.scrollRectToVisible(rect, animated);
        } else if (mScrollView.getContentSize().width > getBounds().width && getBounds().width > 0.0f) {
            float x = getBounds().width * index;
            float y = mScrollView.getContentOffset().y;
            float width = getBounds().width;
            float height = getBounds().height;
            Rect rect = new Rect(x, y, width, height);
            if (!animated)
                mScrollVelocity.lockVelocity();
            mScrollView.scrollRectToVisible(rect, animated);
        } else {
            return;
        }
        // An animated move stays flagged until scrollViewDidEndScrollingAnimation clears the flag.
        mScrolling = animated;
    }

    /**
     * Empty arrays and zero sizes let layout run before reloadData: the tile count is then 0, so
     * no tiles load.
     */
    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        mDividerArray = new ArrayList<>();
        mCellArray = new ArrayList<>();
        mContentSize = new Size(0, 0);
        mMargin = new Side(0, 0, 0, 0);
        mTileSize = new Size(0, 0);
        mOriginTileSize = new Size(0, 0);
    }

    /**
     * Strict mode also treats any vertical offset within the header extent as the top.
     */
    public boolean reachesToTop(boolean strict) {
        if (strict && mScrollView.getContentOffset().y <= getHeaderHeight())
            return true;
        return mScrollView.reachesToTop();
    }

    /**
     * Detaching the delegate stops the scroll view from calling back into this view after release.
     */
    @Override
    public void release() {
        super.release();
        mScrollView.setDelegate(null);
    }

    /**
     * Order matters: the header comes before tile sizing because recalcTileSize subtracts its
     * extent, the cell array before it because derived counts read the tile count, tile size
     * before the divider count, content size before the footer, which is placed after it, and the
     * footer before updateContentSize, which adds its extent.
     */
    public void reloadData() {
        // Teardown runs only when tiles exist, which also skips it on the first call.
        if (mCellArray.size() > 0) {
            unloadAppearedTiles();
            destroyCellArray();
            destroyDividerArray();
        }
        loadHeaderView();
        loadHiddenHeaderView();
        buildCellArray();
        recalcTileSize();
        buildDividerArray();
        recalcContentSize();
        loadFooterView();
        loadHiddenFooterView();
        updateContentSize();
        resetContentOffset();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
        mScrollVelocity.reset();
    }

    public void reloadFooterView() {
        loadFooterView();
        loadHiddenFooterView();
        updateContentSize();
    }

    /**
     * A new header extent shifts tiles and footer along the scroll axis, so loaded tiles and the
     * footer are repositioned; tile size is not recomputed and no cells are refetched.
     */
    public void reloadHeaderView() {
        loadHeaderView();
        loadHiddenHeaderView();
        updateContentSize();
        layoutTilesAnimated(false);
        layoutFooterView();
        layoutHiddenFooterView();
    }

    /**
     * Precondition: the tile is loaded. While scrolling, the slot stays empty until the next load
     * pass refetches it; otherwise it is refetched at once and reported displayed immediately,
     * then removed from the queue so willDisplay does not fire twice.
     */
    public void reloadTileAtIndex(int index) {
        IndexPath indexPath = getIndexPathForTileAtIndex(index);
        unloadTileForRowAndColumn(indexPath.row, indexPath.column);
        if (!mScrolling) {
            loadTileForRowAndColumn(indexPath.row, indexPath.column);
            if (canDisplayCellAtIndexPath(indexPath)) {
                willDisplayCellAtIndexPath(indexPath);
                mCellsToAppear.remove(getCellForTileAtIndexPath(indexPath));
            }
        }
    }

    /**
     * The new cell gets the grid frame (its own size with autoresizing off) and no queued
     * willDisplay. The old cell, if any, gets the unload callback and is released.
     */
    public void replaceCellForTileAtIndexPath(UIView cell, IndexPath indexPath) {
        int index = getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        // An index past the last tile leaves everything unchanged.
        if (index >= mCellArray.size())
            return;

        // An old cell still queued in mCellsToAppear stays there until appearVisibleTiles finds no
        // index path for it and drops it.
        UIView oldCell = mCellArray.get(index);
        if (oldCell != null) {
            Delegate delegate = mDelegate;
            if (delegate != null)
                delegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);
            oldCell.removeFromSuperview();
            oldCell.release();
        }

        cell.setFrame(getTileFrameForRowAndColumn(indexPath.row, indexPath.column, cell));
        if (cell instanceof BKTileViewCell)
            ((BKTileViewCell) cell).setEditing(mEditing);

        int insertIndex = 0;
        View divider = getTopmostVisibleDivider();
        if (divider != null)
            insertIndex = mScrollView.indexOfChild(divider) + 1;

        mScrollView.addView(cell, insertIndex);
        mCellArray.set(index, cell);

        Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.tileViewDidLoadCellAtIndexPath(this, indexPath);
    }

    /**
     * Places the tile's far edge at the view's far edge. Tile 100, spacing 10, zero margin, row 3,
     * view height 400: y = 330 - 10 - 300 = 20, then clamped between 0 and content height minus
     * view height.
     */
    public void scrollTileAtIndexPathToBottom(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0.0f) - (getBounds().width - mTileSize.width);
        if (mNumberOfColumns == 0)
            x += getHeaderWidth();
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0.0f) - (getBounds().height - mTileSize.height);
        if (mNumberOfRows == 0)
            y += getHeaderHeight();

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;
        // Clamping to the maximum first and then to 0 gives offset 0 when the content is smaller
        // than the view.
        x = Math.min(x, maxX);
        y = Math.min(y, maxY);
        x = Math.max(x, 0.0f);
        y = Math.max(y, 0.0f);

        if (!animated)
            mScrollVelocity.lockVelocity();
        Point contentOffset = new Point(x, y);
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    /**
     * Centres the tile in the view: row 3 with tile 100, spacing 10 and height 400 gives 330 - 10
     * - 150 = 170 before clamping.
     */
    public void scrollTileAtIndexPathToCenter(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0.0f) - (getBounds().width - mTileSize.width) / 2;
        if (mNumberOfColumns == 0)
            x += getHeaderWidth();
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0.0f) - (getBounds().height - mTileSize.height) / 2;
        if (mNumberOfRows == 0)
            y += getHeaderHeight();

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;
        x = Math.min(x, maxX);
        y = Math.min(y, maxY);
        x = Math.max(x, 0.0f);
        y = Math.max(y, 0.0f);

        if (!animated)
            mScrollVelocity.lockVelocity();
        Point contentOffset = new Point(x, y);
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    /**
     * Row 3 with tile 100, spacing 10 and zero margin gives 330 - 10 = 320, leaving the gap above
     * the tile at the top edge, then clamped like the other scroll methods.
     */
    public void scrollTileAtIndexPathToTop(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0.0f);
        if (mNumberOfColumns == 0)
            x += getHeaderWidth();
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0.0f);
        if (mNumberOfRows == 0)
            y += getHeaderHeight();

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;
        x = Math.min(x, maxX);
        y = Math.min(y, maxY);
        x = Math.max(x, 0.0f);
        y = Math.max(y, 0.0f);

        if (!animated)
            mScrollVelocity.lockVelocity();
        Point contentOffset = new Point(x, y);
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    /**
     * Scrolls only as far as needed on each axis: a tile at 320 with offset 0 and height 400 ends
     * at 420 > 400, so y becomes 320 - (400 - 110) = 30; a tile before the offset brings the
     * offset back to it, and one already inside keeps it.
     */
    public void scrollTileAtIndexPathToVisible(IndexPath indexPath, boolean animated) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0.0f);
        if (mNumberOfColumns == 0)
            x += getHeaderWidth();
        if (x - mScrollView.getContentOffset().x + mTileSize.width > getBounds().width) {
            x -= getBounds().width - (mTileSize.width + mTileSpacing);
        } else {
            x = Math.min(x, mScrollView.getContentOffset().x);
        }
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0.0f);
        if (mNumberOfRows == 0)
            y += getHeaderHeight();
        if (y - mScrollView.getContentOffset().y + mTileSize.height > getBounds().height) {
            y -= getBounds().height - (mTileSize.height + mTileSpacing);
        } else {
            y = Math.min(y, mScrollView.getContentOffset().y);
        }

        if (!animated)
            mScrollVelocity.lockVelocity();
        Point contentOffset = new Point(x, y);
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    public void scrollToBottomAnimated(boolean animated) {
    }

    /**
     * Clears mScrolling immediately when not animated; an animated scroll stays flagged until the
     * animation ends.
     */
    public void scrollToTopAnimated(boolean animated) {
        Point contentOffset = new Point(0.0f, 0.0f);
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    /**
     * mScrolling is cleared and the load pass is scheduled through BaseKit.performBlockAfterDelay
     * with delay 10 rather than run inline; the delegate callback itself is not delayed.
     */
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrolling = false;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewDidEndDecelerating(scrollView);
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        // The flag stays set when deceleration follows, and scrollViewDidEndDecelerating clears
        // it.
        mScrolling = willDecelerate;
        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewDidEndDragging(scrollView, willDecelerate);
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
        // Do nothing.
    }

    /**
     * Same deferred load pass as after deceleration, ending scrolls started by the animated
     * methods above.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrolling = false;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                loadVisibleDividers();
                loadVisibleTiles();
                appearVisibleTiles();
            }
        });

        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewDidEndScrollingAnimation(scrollView);
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
        // Do nothing.
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
        Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.tileViewDidRequestToRefresh(this);
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // The load pass is skipped only while paging is on, the scroll view is decelerating and
        // reachesToPage reports true; the end-of-deceleration callback then runs it. A negative
        // vertical offset relays the hidden header.
        mScrollVelocity.setContentOffset(scrollView.getContentOffset());
        mScrollVelocity.unlockVelocity();
        boolean pageBoundsReached = scrollView.isPagingEnabled() &&
                scrollView.isDecelerating() && scrollView.reachesToPage();
        if (!pageBoundsReached) {
            loadVisibleDividers();
            loadVisibleTiles();
            appearVisibleTiles();
        }
        if (scrollView.getContentOffset().y < 0.0f)
            layoutHiddenHeaderView();

        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewDidScroll(scrollView);
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        // Do nothing.
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewWillBeginDeceleration(scrollView);
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // Marks scrolling so reloadTileAtIndex leaves slots empty until the drag ends.
        mScrolling = true;
        UIScrollView.Delegate delegate = mDelegate;
        if (delegate != null)
            delegate.scrollViewWillBeginDragging(scrollView);
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
        // Do nothing.
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
        // Do nothing.
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setAlwaysBounceHorizontal(boolean value) {
        mScrollView.setAlwaysBounceHorizontal(value);
    }

    public void setAlwaysBounceVertical(boolean value) {
        mScrollView.setAlwaysBounceVertical(value);
    }

    public void setAutoresizesTiles(boolean autoresizesTiles) {
        mAutoresizesTiles = autoresizesTiles;
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public void setCellAnimationDelay(long cellAnimationDelay) {
        mCellAnimationDelay = cellAnimationDelay;
    }

    public void setContentInset(UIGeometry.UIEdgeInsets contentInset) {
        mScrollView.setContentInset(contentInset);
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setContentOffset(Point contentOffset, boolean animated) {
        mScrollView.setContentOffset(contentOffset, animated);
        mScrolling = animated;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDividerGravity(BKGeometry.BKGravity dividerGravity) {
        mDividerGravity = dividerGravity;
    }

    public void setDividerImage(UIImage dividerImage) {
        mDividerImage = dividerImage;
    }

    public void setDividerSize(Size dividerSize) {
        mDividerSize = dividerSize;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    /**
     * Loaded cells, kept offscreen ones included, change now; cells loaded later pick up mEditing
     * in loadTileForRowAndColumn.
     */
    public void setEditing(boolean editing) {
        for (View view : getVisibleCells())
            if (view instanceof BKTileViewCell)
                ((BKTileViewCell) view).setEditing(editing);
        mEditing = editing;
    }

    public void setFooterFloating(boolean footerFloating) {
        mFooterFloating = footerFloating;
    }

    public void setFooterSpacing(float footerSpacing) {
        mFooterSpacing = footerSpacing;
    }

    /**
     * The previous view is detached and released, but the new one is not added; loadFooterView
     * adds it only when there is no data source, since a data source's footer replaces it.
     */
    public void setFooterView(UIView footerView) {
        if (mFooterView != null) {
            mFooterView.removeFromSuperview();
            mFooterView.release();
        }
        mFooterView = footerView;
    }

    public void setHeaderFloating(boolean headerFloating) {
        mHeaderFloating = headerFloating;
    }

    public void setHeaderSpacing(float headerSpacing) {
        mHeaderSpacing = headerSpacing;
    }

    /**
     * Same rule as setFooterView, applied through loadHeaderView.
     */
    public void setHeaderView(UIView headerView) {
        if (mHeaderView != null) {
            mHeaderView.removeFromSuperview();
            mHeaderView.release();
        }
        mHeaderView = headerView;
    }

    public void setHiddenFooterView(UIView hiddenFooterView) {
        mHiddenFooterView = hiddenFooterView;
    }

    public void setHiddenHeaderView(UIView hiddenHeaderView) {
        mHiddenHeaderView = hiddenHeaderView;
    }

    /**
     * Counted in tiles but applied in whole rows or columns, so values below the fixed count keep
     * nothing.
     */
    public void setKeepCount(int keepCount) {
        mKeepCount = keepCount;
    }

    public void setKeepsOffscreenTiles(boolean keepsOffscreenTiles) {
        mKeepsOffscreenTiles = keepsOffscreenTiles;
    }

    public void setMargin(Side margin) {
        mMargin = margin;
    }

    /**
     * Nothing is recomputed here; the new count takes effect on the next reloadData, updateLayout
     * or layout pass.
     */
    public void setNumberOfColumns(int numberOfColumns) {
        mNumberOfColumns = numberOfColumns;
    }

    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mScrollView.setPagingEnabled(pagingEnabled);
    }

    /**
     * Counted in tiles but applied in whole rows or columns, so values below the fixed count
     * preload nothing.
     */
    public void setPreloadCount(int preloadCount) {
        mPreloadCount = preloadCount;
    }

    public void setRefreshMode(boolean refreshMode) {
        mScrollView.setRefreshMode(refreshMode);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    /**
     * Sets both indicators, while showsScrollIndicator reads only the horizontal one.
     */
    public void setShowsScrollIndicator(boolean visible) {
        mScrollView.setShowsHorizontalScrollIndicator(visible);
        mScrollView.setShowsVerticalScrollIndicator(visible);
    }

    /**
     * Stored as the requested size; zero components are derived now and again on each layout pass.
     */
    public void setTileSize(Size tileSize) {
        mOriginTileSize = tileSize;
        recalcTileSize();
    }

    public void setTileSpacing(float tileSpacing) {
        mTileSpacing = tileSpacing;
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsHorizontalScrollIndicator();
    }

    @Override
    public void touchesBegan(MotionEvent event) {
        // Multi-pointer touches are ignored; a point outside every tile, or on an unloaded slot,
        // leaves no cell to select.
        if (event.getPointerCount() == 1) {
            Point point = UIView.getLocationInView(event, this);
            BKTileView.IndexPath indexPath = getIndexPathForTileAtPoint(point);
            if (indexPath != null)
                mTouchedCell = getCellForTileAtIndexPath(indexPath);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event) {
        if (mTouchedCell != null)
            mTouchedCell = null;
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // The index path is looked up again at tap-up, so a cell unloaded since touch down gives
        // null and no select, while the click sound still plays.
        if (mTouchedCell != null) {
            if (isSingleTapUp(event)) {
                IndexPath indexPath = getIndexPathForCell(mTouchedCell);
                playClickSound();
                Delegate delegate = mDelegate;
                if (delegate != null && indexPath != null)
                    delegate.tileViewDidSelectCellAtIndexPath(this, indexPath);
            }
            mTouchedCell = null;
        }
    }

    @Override
    public void touchesMoved(MotionEvent event) {
        // Do nothing.
    }

    /**
     * Public counterpart of unloadTileForRowAndColumn that tolerates an index past the end or an
     * empty slot; the unload order is the same.
     */
    public void unloadCellForTileAtIndexPath(BKTileView.IndexPath indexPath) {
        int index = getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        if (index >= mCellArray.size())
            return;

        UIView cell = mCellArray.get(index);
        if (cell != null) {
            if (mCellsToAppear.contains(cell))
                mCellsToAppear.remove(cell);

            Delegate delegate = mDelegate;
            if (delegate != null)
                delegate.tileViewWillUnloadCellAtIndexPath(this, indexPath);

            cell.removeFromSuperview();
            mCellArray.set(index, null);
            cell.release();
        }
    }

    /**
     * Turns off mKeepsOffscreenTiles for one load pass so everything outside the window is
     * unloaded, then restores the caller's setting.
     */
    public void unloadOffscreenTiles() {
        boolean prevValue = mKeepsOffscreenTiles;
        mKeepsOffscreenTiles = false;
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
        mKeepsOffscreenTiles = prevValue;
    }

    /**
     * The previous footer is removed from the scroll view but not released, unlike setFooterView;
     * the new one is added and placed at once.
     */
    public void updateFooterView(UIView footerView) {
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }
        mFooterView = footerView;
        mScrollView.addView(mFooterView);
        updateContentSize();
        layoutFooterView();
    }

    /**
     * Tiles and footer keep their positions after a header size change until updateLayout or
     * reloadHeaderView moves them.
     */
    public void updateHeaderView(UIView headerView) {
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }
        mHeaderView = headerView;
        mScrollView.addView(mHeaderView);
        updateContentSize();
        layoutHeaderView();
    }

    /**
     * Full reposition and reload pass without refetching counts or recomputing the tile size, for
     * use after header, footer or margin changes.
     */
    public void updateLayout() {
        resizeDividerArray();
        recalcContentSize();
        updateContentSize();
        layoutTilesAnimated(false);
        layoutHeaderView();
        layoutHiddenFooterView();
        layoutFooterView();
        layoutHiddenFooterView();
        loadVisibleDividers();
        loadVisibleTiles();
        appearVisibleTiles();
    }
}
