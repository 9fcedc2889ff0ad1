/*
 * Maps each cell call of the showcase object-view interface onto the grid's box call with the same
 * index, and drops the animated flag, which the box API does not take. Scrolling computes a target
 * content offset from a box's frame and this view's height, and all movement goes through
 * scrollToOffset. The floating setters do nothing, so the floating getters stay false.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Grid-based showcase layout. It is used wherever a ShowcaseObjectViewImpl is expected. Cell
 * indexes are box indexes, and every cell has the box size.
 */
public class ShowcaseGridView extends BKGridView implements ShowcaseObjectView.ShowcaseObjectViewImpl {
    public ShowcaseGridView(Context context) {
        super(context);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowcaseGridView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void deleteCellAtIndex(int cellIndex, boolean animated) {
        // The animated flag is ignored because the box deletion takes no such argument; the insert
        // methods below do the same.
        deleteBoxAtIndex(cellIndex);
    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        deleteBoxesAtIndexes(indexes);
    }

    @Override
    public Size getCellSize() {
        return getBoxSize();
    }

    @Override
    public UIView getContentView() {
        // Content is held in the grid's scroll view rather than in the grid itself.
        return getScrollView();
    }

    @Override
    public int getDefaultMoreCount() {
        // Three screens' worth of rows, as the tile view loads. Example: height 800, box height 300
        // and 2 columns give 3 × ceil(2.67) × 2 = 18. Otherwise it falls back to 16.
        if (getBoxSize().height > 0) {
            return 3 * (int)Math.ceil(getBounds().height / getBoxSize().height) * getNumberOfColumns();
        } else {
            return 16;
        }
    }

    @Override
    public UIView getFooterView() {
        // Narrowing cast: a footer that is not a UIView makes this throw ClassCastException; the
        // header getter below is the same.
        return (UIView) super.getFooterView();
    }

    @Override
    public UIView getHeaderView() {
        return (UIView) super.getHeaderView();
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        // Any negative index from the box lookup is reported as BaseKit.NotFound.
        int index = getIndexForCell(cell);
        return index >= 0 ? index : BaseKit.NotFound; // not-found index
    }

    @Override
    public int getNumberOfCells() {
        return getNumberOfBoxes();
    }

    @Override
    public Size getSizeForCellAtIndex(int cellIndex) {
        // Every cell has the same box size, whatever its index.
        return getBoxSize();
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int cellIndex) {
        return (ShowcaseViewCell) getCellForBoxAtIndex(cellIndex);
    }

    /**
     * Every loaded cell, in box order.
     */
    @Override
    public ArrayList<UIView> getVisibleCells() {
        ArrayList<UIView> visibleCells = new ArrayList<>();
        for (int index = 0; index < getNumberOfBoxes(); index++) {
            View cell = getCellForBoxAtIndex(index);
            // Unloaded boxes give null and are skipped, so positions in the returned list need not
            // equal box indexes.
            if (cell != null)
                visibleCells.add((UIView) cell);
        }
        return visibleCells;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setAutoresizingMask(UIViewAutoresizingFlexibleSize);
    }

    @Override
    public void insertCellAtIndex(int cellIndex, boolean animated) {
        insertBoxAtIndex(cellIndex);
    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        insertBoxesAtIndexes(indexes);
    }

    /**
     * The grid never floats its header or footer; they scroll with the boxes.
     */
    @Override
    public boolean isFooterFloating() {
        return false;
    }

    @Override
    public boolean isHeaderFloating() {
        return false;
    }

    @Override
    public void setFooterFloating(boolean footerFloating) {
    }

    @Override
    public void setHeaderFloating(boolean headerFloating) {
    }

    /**
     * The grid keeps no offscreen boxes, so both forms test the viewport.
     */
    @Override
    public boolean isViewForCellVisible(ShowcaseViewCell cell, boolean partial) {
        return isCellVisible(cell);
    }

    @Override
    public boolean reachesToTop() {
        return getScrollView().reachesToTop();
    }

    @Override
    public void reloadCellAtIndex(int cellIndex) {
        reloadBoxAtIndex(cellIndex);
    }

    @Override
    public void replaceViewForCellAtIndex(ShowcaseViewCell cell, int cellIndex) {
        replaceCellForBoxAtIndex(cell, cellIndex);
    }

    @Override
    public void scrollCellAtIndexToBottom(int cellIndex, boolean animated) {
        Rect frame = getFrameForBoxAtIndex(cellIndex);
        // Offset that puts the box's bottom edge at the bottom of the viewport. For example, box y
        // 1000, height 200 and view height 800 give 1000 − 600 = 400, so the viewport covers
        // 400–1200 and the box ends at 1200. A box near the top gives a negative offset, which is
        // not clamped here.
        scrollToOffset(frame.y - (getBounds().height - frame.height), animated);
    }

    @Override
    public void scrollCellAtIndexToCenter(int cellIndex, boolean animated) {
        Rect frame = getFrameForBoxAtIndex(cellIndex);
        // Half the spare height sits above the box. For example, y 1000, height 200 and view
        // height 800 give 1000 − 300 = 700, so the viewport's centre at 1100 matches the box's
        // centre.
        scrollToOffset(frame.y - (getBounds().height - frame.height) / 2, animated);
    }

    @Override
    public void scrollCellAtIndexToTop(int cellIndex, boolean animated) {
        scrollToOffset(getFrameForBoxAtIndex(cellIndex).y, animated);
    }

    /**
     * Scrolls only as far as needed: forward when the box ends past the viewport, back when it
     * starts before it.
     */
    @Override
    public void scrollCellAtIndexToVisible(int cellIndex, boolean animated) {
        Rect frame = getFrameForBoxAtIndex(cellIndex);
        // The current scroll offset is the viewport's top edge; a box already fully inside the
        // viewport leaves the offset unchanged.
        float top = getScrollView().getContentOffset().y;
        if (frame.y + frame.height > top + getBounds().height)
            scrollCellAtIndexToBottom(cellIndex, animated);
        else if (frame.y < top)
            scrollToOffset(frame.y, animated);
    }

    @Override
    public void scrollToBottom() {
        // Float.MAX_VALUE is used as a target past any content height; this and scrollToTop always
        // animate.
        scrollToOffset(Float.MAX_VALUE, true);
    }

    @Override
    public void scrollToTop() {
        scrollToOffset(0.0f, true);
    }

    @Override
    public void unloadOffscreenCells() {
        unloadOffscreenBoxes();
    }

    @Override
    public void unloadViewForCellAtIndex(int cellIndex) {
        unloadCellForBoxAtIndex(cellIndex);
    }
}
