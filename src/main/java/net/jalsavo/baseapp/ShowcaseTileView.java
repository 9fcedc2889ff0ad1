/*
 * Adapts BKTileView to the cell-based ShowcaseObjectView.ShowcaseObjectViewImpl interface by
 * mapping each cell call onto its tile counterpart. Flat cell indexes are first turned into tile
 * index paths; when no path exists, the operation does nothing or returns null or
 * BaseKit.NotFound. Every cell is given the single tile size.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class ShowcaseTileView extends BKTileView implements ShowcaseObjectView.ShowcaseObjectViewImpl {

    public ShowcaseTileView(Context context) {
        super(context);
    }

    public ShowcaseTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseTileView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void deleteCellAtIndex(int cellIndex, boolean boolValue) {
        // The boolean is passed through unchanged to the tile call.
        deleteTileAtIndex(cellIndex, boolValue);
    }

    @Override
    public void deleteCellsAtIndexes(IndexSet cellIndexes, boolean boolValue) {
        deleteTilesAtIndexes(cellIndexes, boolValue);
    }

    @Override
    public Size getCellSize() {
        return getTileSize();
    }

    @Override
    public UIView getContentView() {
        return getScrollView();
    }

    /**
     * With zero rows and a positive tile height, returns three times the number of tiles that fit
     * in the bounds' height, times the column count; e.g. height 1000, tile height 300 and 2
     * columns give 3 * ceil(3.33) * 2 = 24. The width case mirrors this with rows; otherwise the
     * result is 16.
     */
    @Override
    public int getDefaultMoreCount() {
        if (getNumberOfRows() == 0 && getTileSize().height > 0) {
            // Math.ceil counts a partly fitting tile as a whole one.
            return 3 * (int)Math.ceil(getBounds().height / getTileSize().height) * getNumberOfColumns();
        } else if (getNumberOfColumns() == 0 && getTileSize().width > 0) {
            return 3 * (int)Math.ceil(getBounds().width / getTileSize().width) * getNumberOfRows();
        } else {
            return 16;
        }
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        IndexPath indexPath = getIndexPathForCell(cell);
        if (indexPath != null)
            return getIndexForTileAtIndexPath(indexPath);
        else
            return BaseKit.NotFound; // not-found index
    }

    @Override
    public int getNumberOfCells() {
        return getNumberOfTiles();
    }

    @Override
    public Size getSizeForCellAtIndex(int cellIndex) {
        // The index is ignored; all cells share the tile size.
        return getTileSize();
    }

    /**
     * Tile cells are cast to ShowcaseViewCell, so the tile view must hold that type; a missing
     * index path yields null.
     */
    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int cellIndex) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            return (ShowcaseViewCell) getCellForTileAtIndexPath(indexPath);
        else
            return null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Flexible width and height.
        setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        // Clipping keeps tiles from drawing outside the view's bounds.
        setClipsToBounds(true);
    }

    @Override
    public void insertCellAtIndex(int cellIndex, boolean boolValue) {
        insertTileAtIndex(cellIndex, boolValue);
    }

    @Override
    public void insertCellsAtIndexes(IndexSet cellIndexes, boolean boolValue) {
        insertTilesAtIndexes(cellIndexes, boolValue);
    }

    @Override
    public boolean isViewForCellVisible(ShowcaseViewCell cell, boolean checkHalfway) {
        return isCellVisible(cell, checkHalfway);
    }

    @Override
    public boolean reachesToTop() {
        // Passes true to the tile view's own reachesToTop.
        return reachesToTop(true);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void reloadCellAtIndex(int cellIndex) {
        reloadTileAtIndex(cellIndex);
    }

    /**
     * Does nothing when the index has no tile path.
     */
    @Override
    public void replaceViewForCellAtIndex(ShowcaseViewCell cell, int cellIndex) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            replaceCellForTileAtIndexPath(cell, indexPath);
    }

    @Override
    public void scrollCellAtIndexToBottom(int cellIndex, boolean boolValue) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            scrollTileAtIndexPathToBottom(indexPath, boolValue);
    }

    @Override
    public void scrollCellAtIndexToCenter(int cellIndex, boolean boolValue) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            scrollTileAtIndexPathToCenter(indexPath, boolValue);
    }

    @Override
    public void scrollCellAtIndexToTop(int cellIndex, boolean boolValue) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            scrollTileAtIndexPathToTop(indexPath, boolValue);
    }

    @Override
    public void scrollCellAtIndexToVisible(int cellIndex, boolean boolValue) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            scrollTileAtIndexPathToVisible(indexPath, boolValue);
    }

    /**
     * The cell interface's scroll-to-top and scroll-to-bottom both pass true to the animated tile
     * calls.
     */
    @Override
    public void scrollToBottom() {
        scrollToBottomAnimated(true);
    }

    @Override
    public void scrollToTop() {
        scrollToTopAnimated(true);
    }

    @Override
    public void unloadOffscreenCells() {
        unloadOffscreenTiles();
    }

    @Override
    public void unloadViewForCellAtIndex(int cellIndex) {
        IndexPath indexPath = getIndexPathForTileAtIndex(cellIndex);
        if (indexPath != null)
            unloadCellForTileAtIndexPath(indexPath);
    }

}
