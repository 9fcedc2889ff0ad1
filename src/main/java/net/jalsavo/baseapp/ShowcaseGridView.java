package net.jalsavo.baseapp;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Grid-based showcase layout. It is used wherever a ShowcaseObjectViewImpl is expected.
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
        // Stub
    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        // Stub
    }

    @Override
    public Size getCellSize() {
        return new Size(0, 0);  /* Stub */
    }

    @Override
    public UIView getContentView() {
        return null;  /* Stub */
    }

    @Override
    public int getCurrentPage() {
        return 0;  /* Stub */
    }

    @Override
    public int getDefaultMoreCount() {
        return 0;  /* Stub */
    }

    @Override
    public UIView getFooterView() {
        return null;  /* Stub */
    }

    @Override
    public UIView getHeaderView() {
        return null;  /* Stub */
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        return 0;  /* Stub */
    }

    @Override
    public int getNumberOfCells() {
        return 0;  /* Stub */
    }

    @Override
    public int getNumberOfPages() {
        return 0;  /* Stub */
    }

    @Override
    public Size getSizeForCellAtIndex(int cellIndex) {
        return new Size(0, 0);  /* Stub */
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int cellIndex) {
        return null;  /* Stub */
    }

    @Override
    public ArrayList<UIView> getVisibleCells() {
        return null;  /* Stub */
    }

    /**
     * The mask is set after the base initialisation, so it overrides any value the base class
     * assigns.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        setAutoresizingMask(18);
    }

    @Override
    public void insertCellAtIndex(int cellIndex, boolean animated) {
        // Stub
    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        // Stub
    }

    @Override
    public boolean isEagerLoading() {
        return false;  /* Stub */
    }

    @Override
    public boolean isFooterFloating() {
        return false;  /* Stub */
    }

    @Override
    public boolean isHeaderFloating() {
        return false;  /* Stub */
    }

    @Override
    public boolean isViewForCellVisible(ShowcaseViewCell cell, boolean partial) {
        return false;  /* Stub */
    }

    @Override
    public void moveToPageAtIndex(int pageIndex, boolean animated) {
        // Stub
    }

    @Override
    public boolean reachesToTop() {
        return false;  /* Stub */
    }

    @Override
    public void reloadCellAtIndex(int cellIndex) {
        // Stub
    }

    @Override
    public void reloadData() {
        // Stub
    }

    @Override
    public void replaceViewForCellAtIndex(ShowcaseViewCell cell, int cellIndex) {
        // Stub
    }

    @Override
    public void scrollCellAtIndexToBottom(int cellIndex, boolean animated) {
        // Stub
    }

    @Override
    public void scrollCellAtIndexToCenter(int cellIndex, boolean animated) {
        // Stub
    }

    @Override
    public void scrollCellAtIndexToTop(int cellIndex, boolean animated) {
        // Stub
    }

    @Override
    public void scrollCellAtIndexToVisible(int cellIndex, boolean animated) {
        // Stub
    }

    @Override
    public void scrollToBottom() {
        // Stub
    }

    @Override
    public void scrollToTop() {
        // Stub
    }

    @Override
    public void setEagerLoading(boolean eagerLoading) {
        // Stub
    }

    @Override
    public void setFooterFloating(boolean footerFloating) {
        // Stub
    }

    @Override
    public void setFooterView(UIView footerView) {
        // Stub
    }

    @Override
    public void setHeaderFloating(boolean headerFloating) {
        // Stub
    }

    @Override
    public void setHeaderView(UIView headerView) {
        // Stub
    }

    @Override
    public void unloadOffscreenCells() {
        // Stub
    }

    @Override
    public void unloadViewForCellAtIndex(int cellIndex) {
        // Stub
    }

    @Override
    public void updateLayout() {
        // Stub
    }
}
