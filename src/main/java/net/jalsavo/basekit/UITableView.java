/*
 * Shows a vertically scrolling table of section headers and rows inside a UIScrollView, asking a
 * DataSource for counts and views and a Delegate for heights and row selection. reloadData resets
 * the scroll offset, rebuilds per-section placeholder lists filled with nulls, sums every header
 * and row height into the content height, then creates views only for slots whose rectangle meets
 * the visible area. Each scroll, layout pass, insert or delete repeats that visible pass, which
 * creates views that come into view and releases those that leave it. A single-finger tap on a
 * loaded row is reported to the delegate as its index path.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UITableView extends UIView implements UIScrollView.Delegate {
        /**
         * Supplies the table's structure and views; counts are read once per reloadData and
         * cached, while a header or cell view is requested each time its slot scrolls into view
         * without a loaded view.
         */
        public interface DataSource
        {
            int 	getNumberOfSectionsInTableView(UITableView aTableView);
            int     tableViewGetNumberOfRowsInSection(UITableView aTableView, int aSection);
            UIView	tableViewGetCellForRowAtIndexPath(UITableView aTableView, IndexPath aIndexPath);
            UIView	tableViewGetViewForHeaderInSection(UITableView aTableView, int aSection);
        }

        /**
         * Adds row and header heights and row selection to the scroll callbacks, which the table
         * forwards from its inner scroll view; a height of 0 makes that header or row take no
         * space and never get a view.
         */
        public interface Delegate extends UIScrollView.Delegate
        {
            float	tableViewGetHeightForRowAtIndexPath(UITableView aTableView, IndexPath aIndexPath);
            float	tableViewGetHeightForHeaderInSection(UITableView aTableView, int aSection);
            void	tableViewDidSelectRowAtIndexPath(UITableView aTableView, IndexPath aIndexPath);
        }
        
        public UITableView(Context aContext) {
                super(aContext);
        }

        public UITableView(Context aContext, Rect aFrame) {
                super(aContext, aFrame);
        }

        public UITableView(Context aContext, AttributeSet aAttrs) {
                super(aContext, aAttrs);
        }

        public UITableView(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
                super(aContext, aAttrs, aDefStyleAttr);
        }

        @Override
        public void onCreateView(AttributeSet aAttrs) {
                super.onCreateView(aAttrs);

                // The scroll view fills the table's bounds and resizes with it, and has this table
                // as its delegate so that scrolling drives loading and unloading of rows.
                mScrollView = new UIScrollView(getContext(), getBounds());
                mScrollView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
                mScrollView.setBackgroundColor(Color.TRANSPARENT);
                mScrollView.setDelegate(this);
                
                addView(mScrollView);
        }
        
        @Override
        public void release() {
                super.release();

                // Detaches the table from the scroll view so it no longer receives scroll
                // callbacks after release.
                mScrollView.setDelegate(null);
        }

        @Override
        public void layoutSubviews() {
                super.layoutSubviews();

                // mCellsArrays stays null until reloadData has run, so layout before then places
                // nothing; afterwards a bounds change re-places and re-loads the visible slots.
                if (mCellsArrays != null) {
                        loadVisibleSectionAndCells();
                        appearVisibleSectionAndCells();
                }
        }

        public void 		setDataSource(DataSource aDataSource) { mDataSource = aDataSource; }
        public void 		setDelegate(Delegate aDelegate) { mDelegate = aDelegate; }

        public UIView 		getCellForRowAtIndexPath(IndexPath aIndexPath) {
                // Returns null for a section past the end or a row whose view is not loaded;
                // mCellsArrays must already exist, so this needs reloadData to have run.
                if (mCellsArrays.size() <= aIndexPath.section)
                        return null;
                else {
                        ArrayList<UIView> cellsArray = mCellsArrays.get(aIndexPath.section);
                        if (cellsArray == null) return null;

                        return cellsArray.get(aIndexPath.row);
                }
        }

        public void 		deleteRowsAtIndexPaths(ArrayList<IndexPath> aIndexPaths) {
                // Orders paths by section, then row, so the loop below can walk them from the
                // highest position down.
                Collections.sort(aIndexPaths, new Comparator<IndexPath>() {
                        @Override
                        public int compare(IndexPath lhs, IndexPath rhs) {
                                if (lhs.section < rhs.section)
                                        return -1;
                                else if (lhs.section > rhs.section)
                                        return 1;
                                else {
                                        // lhs.section == rhs.section
                                        if (lhs.row < rhs.row)
                                                return -1;
                                        else if (lhs.row > rhs.row)
                                                return 1;
                                        else
                                                return 0;
                                }
                        }
                });

                // Removed from the last path back to the first, so earlier indexes stay valid.
                for (int pathIndex = aIndexPaths.size() - 1; pathIndex >= 0; pathIndex--) {
                        IndexPath indexPath = aIndexPaths.get(pathIndex);
                        // The current view, if any, is released and removed before its slot is
                        // dropped, and the cached row count is lowered so the height pass below
                        // sees the new count; the data source is not asked again, so its own count
                        // should already match.
                        ArrayList<UIView> cellsArray = mCellsArrays.get(indexPath.section);
                        unloadCellForIndexPath(indexPath);
                        cellsArray.remove(indexPath.row);
                        mNumbersOfCells.set(indexPath.section, mNumbersOfCells.get(indexPath.section) - 1);
                }

                // Heights, content size and visible views are all recomputed, since every row
                // after a deleted one moves up.
                recalcSectionAndCellsRect();
                updateContentSize();
                loadVisibleSectionAndCells();
                appearVisibleSectionAndCells();
        }

        public void 		deselectRowAtIndexPath(IndexPath aIndexPath, boolean aAnimated) {  // TODO
        }

        public View 		dequeueReusableCellWithIdentifier(String aIdentifier) {  // TODO
                if (mReusableCell instanceof UITableViewCell) {
                        UITableViewCell reusableCell = (UITableViewCell)mReusableCell;

                        if (aIdentifier.equals(reusableCell.getReuseIdentifier())) {
                                return reusableCell;
                        }
                }

                return null;
        }

        public int 			getNumberOfRowsInSection(int aSection) { return mDataSource.tableViewGetNumberOfRowsInSection(this, aSection); }
        public int 			getNumberOfSections() { return mDataSource.getNumberOfSectionsInTableView(this); }

        public Point 		getContentOffset() { return mScrollView.getContentOffset(); }

        /**
         * Finds a cell by identity rather than equality, scanning every section; returns null when
         * the view is not a loaded cell in the table.
         */
        public IndexPath 	getIndexPathForCell(View aCell) {
                for (int sectionIndex=0; sectionIndex < mCellsArrays.size(); sectionIndex++) {
                        ArrayList<UIView> cellsArray = mCellsArrays.get(sectionIndex);
                        for (int rowIndex=0; rowIndex < cellsArray.size(); rowIndex++) {
                                if (cellsArray.get(rowIndex) == aCell) {
                                        return new IndexPath(sectionIndex, rowIndex);
                                }
                        }
                }

                return null;
        }

        public IndexPath 	getIndexPathForCellAtPoint(Point aPoint) {
                // 보이는 셀들 중에서 aPoint 위치에 있는 셀의 인덱스 경로를 반환한다.
                // 전체 셀 배열을 순회하면서 주어진 point 값이 각 셀의 프레임 영역에 포함되는 지 여부를 확인하는 방식으로 구현할 수 있다.
                // 다만, 전체 셀을 대상으로 검색하는 방식이기 때문에 셀이 아주 많은 경우에는 비효율적일 수 있다.
                // TODO 해결방법을 고민해볼 필요가 있다.

                float pointX = mScrollView.getContentOffset().x + aPoint.x;
                // Converts the point from table coordinates to content coordinates by adding the
                // scroll offset, e.g. a touch at y 50 with the content scrolled to y 200 is tested
                // at y 250.
                float pointY = mScrollView.getContentOffset().y + aPoint.y;
                Point point = new Point(pointX, pointY);
                if (mCellsArrays == null)
                        return null;
                for (int sectionIndex=0; sectionIndex < mCellsArrays.size(); sectionIndex++) {
                        ArrayList<UIView> cellsArray = mCellsArrays.get(sectionIndex);
                        for (int rowIndex=0; rowIndex < cellsArray.size(); rowIndex++) {
                                UIView cell = cellsArray.get(rowIndex);
                                // Only loaded cells can match, so a point over a row whose view is
                                // not loaded, or over a header, yields null.
                                if (cell != null && UIView.getFrame(cell).contains(point)) {
                                        // scrollview 의 contentriew 좌표계 기준으로 판단해야 된다.
                                        return new IndexPath(sectionIndex, rowIndex);
                                }
                        }
                }

                return null;
        }

        public ArrayList<View>	getVisibleCells() {  // TODO
                return null;
        }

        public void 		insertRowsAtIndexPaths(ArrayList<IndexPath> aIndexPaths) {
                // Sorted ascending so each insertion index refers to positions after the earlier
                // insertions, e.g. inserting rows 1 and 3 into [a, b, c] gives [a, null, b, c]
                // then [a, null, b, null, c].
                Collections.sort(aIndexPaths, new Comparator<IndexPath>() {
                        @Override
                        public int compare(IndexPath lhs, IndexPath rhs) {
                                if (lhs.section < rhs.section)
                                        return -1;
                                else if (lhs.section > rhs.section)
                                        return 1;
                                else {
                                        // lhs.section == rhs.section
                                        if (lhs.row < rhs.row)
                                                return -1;
                                        else if (lhs.row > rhs.row)
                                                return 1;
                                        else
                                                return 0;
                                }
                        }
                });

                for (IndexPath indexPath : aIndexPaths) {
                        ArrayList<UIView> cellsArray = mCellsArrays.get(indexPath.section);
                        // A null placeholder is inserted, so the new row's view is requested from
                        // the data source by the visible pass below, only if it lands in view.
                        cellsArray.add(indexPath.row, null);
                        mNumbersOfCells.set(indexPath.section, mNumbersOfCells.get(indexPath.section) + 1);
                }

                recalcSectionAndCellsRect();
                updateContentSize();
                loadVisibleSectionAndCells();
                appearVisibleSectionAndCells();
        }

        public boolean 		isEditing() {  // TODO
                return false;
        }

        public void 		reloadData() {
                // Scrolling back to the top before rebuilding keeps the first visible pass at the
                // start of the new content.
                mScrollView.setContentOffset(new Point(0, 0));
                if (mCellsArrays != null)
                        destroySectionAndCells();
                // Steps must run in this order: counts and placeholders first, then heights from
                // the delegate, then the content size from the summed height, then the visible
                // pass, which reads all of them.
                buildSectionAndCells();
                recalcSectionAndCellsRect();
                updateContentSize();
                loadVisibleSectionAndCells();
                appearVisibleSectionAndCells();
        }

        public void 		scrollToRowAtIndexPath(IndexPath aIndexPath, boolean aAnimated) { // TODO 아직 미구현
                // TODO 셀의 실제 위치만큼 컨텐츠 오프셋을 조정한다.
        }

        public void 		selectRowAtIndexPath(IndexPath aIndexPath, boolean aAnimated) {  // TODO
        }

        public void 		setContentOffset(Point aPoint) { mScrollView.setContentOffset(aPoint); }

        public void 		setEditing(boolean aEditing) {  // TODO
        }

        @Override
        public void touchesBegan(MotionEvent aEvent) {
                // Only single-finger touches pick a cell; the cell under the point is remembered
                // until the touch ends or is cancelled.
                if (aEvent.getPointerCount() == 1) {
                        Point point = UIView.getLocationInView(aEvent, this);
                        IndexPath indexPath = getIndexPathForCellAtPoint(point);
                        if (indexPath != null)
                                mTouchedCell = getCellForRowAtIndexPath(indexPath);
                }
        }

        @Override
        public void touchesMoved(MotionEvent aEvent) {

        }

        @Override
        public void touchesEnded(MotionEvent aEvent) {
                if (mTouchedCell != null) {
                        if (isSingleTapUp(aEvent)) {
                                // The index path is looked up again from the remembered cell, so
                                // it reflects where that cell sits when the finger lifts.
                                IndexPath indexPath = getIndexPathForCell(mTouchedCell);

                                playClickSound();

                                if (mDelegate != null)
                                        mDelegate.tableViewDidSelectRowAtIndexPath(this, indexPath);
                        }

                        mTouchedCell = null;
                }
        }

        @Override
        public void touchesCancelled(MotionEvent aEvent) {
                if (mTouchedCell != null)
                        mTouchedCell = null;
        }

        //
        // 유틸리티 메소드 : Section, Cell 관련
        //

        public void buildSectionAndCells() {
                // Asks the data source for the section count and each section's row count, and
                // fills header and cell lists with nulls of matching size; no views are created
                // here.
                mNumberOfSections = mDataSource.getNumberOfSectionsInTableView(this);
                mSections = new ArrayList<UIView>(mNumberOfSections);
                mCellsArrays = new ArrayList<ArrayList<UIView>>(mNumberOfSections);
                mNumbersOfCells = new ArrayList<Integer>(mNumberOfSections);

                for (int sectionIndex=0; sectionIndex < mNumberOfSections; sectionIndex++) {
                        int numberOfCells = mDataSource.tableViewGetNumberOfRowsInSection(this, sectionIndex);

                        mNumbersOfCells.add(numberOfCells);

                        ArrayList<UIView> cellsArray = new ArrayList<UIView>(numberOfCells);
                        for (int cellIndex=0; cellIndex < numberOfCells; cellIndex++)
                                cellsArray.add(null);

                        mSections.add(null);
                        mCellsArrays.add(cellsArray);
                }
        }

        public void destroySectionAndCells() {
                // Removes every loaded header and cell from the scroll view and drops both view
                // lists, which makes layoutSubviews skip loading until reloadData rebuilds them.
                for (View view : mSections) {
                        if (view != null) {
                                mScrollView.removeView(view);
                        }
                }

                for (ArrayList<UIView> cellsArray : mCellsArrays) {
                        for (View view : cellsArray) {
                                if (view != null) {
                                        mScrollView.removeView(view);
                                }
                        }
                }

                mSections = null;
                mCellsArrays = null;
        }

        /**
         * Queries the delegate for every header and row height, so reloadData, inserts and deletes
         * need a delegate set; mContentHeight ends as the sum, e.g. one section with a 40 header
         * and two 60 rows gives 160.
         */
        private void recalcSectionAndCellsRect() {
                mSectionHeights = new ArrayList<Float>(mNumberOfSections);
                mCellsHeights = new ArrayList<ArrayList<Float>>(mNumberOfSections);
                mContentHeight = 0;

                for (int sectionIndex = 0; sectionIndex < mNumberOfSections; sectionIndex++) {
                        float headerHeight = mDelegate.tableViewGetHeightForHeaderInSection(this, sectionIndex);

                        mContentHeight += headerHeight;
                        mSectionHeights.add(headerHeight);

                        ArrayList<Float> cellsHeights = new ArrayList<Float>();
                        int numberOfCells = mNumbersOfCells.get(sectionIndex);
                        for (int cellIndex=0; cellIndex < numberOfCells; cellIndex++) {
                                float cellHeight = mDelegate.tableViewGetHeightForRowAtIndexPath(this, new IndexPath(sectionIndex, cellIndex));

                                mContentHeight += cellHeight;
                                cellsHeights.add(cellHeight);
                        }
                        mCellsHeights.add(cellsHeights);
                }
        }

        private void loadVisibleSectionAndCells() {
                // The visible rectangle is the table's bounds placed at the current scroll offset,
                // in content coordinates.
                Rect visibleRect = new Rect(getContentOffset().x, getContentOffset().y, getBounds().width, getBounds().height);

                float marginX = 0;
                float curY = 0;
                // Every slot is laid out at x 0 with the table's width, stacked by running sum of
                // heights in the order header, then its rows, section by section.
                float cellWidth = getBounds().width;  // 스크롤되지 않도록 width 와 offset 을 고정한다.

                // 각 섹션 순회
                for (int sectionIndex = 0; sectionIndex < mNumberOfSections; sectionIndex++) {
                        float sectionHeight = mSectionHeights.get(sectionIndex);
                        View sectionView = (View)mSections.get(sectionIndex);

                        // 섹션 헤더가 존재하는 경우
                        if (sectionHeight != 0) {
                                Rect sectionBounds = new Rect(marginX, curY, cellWidth, sectionHeight);
                                curY += sectionHeight;

                                // 섹션 헤더가 보이는 영역이면...
                                if (sectionBounds.intersects(visibleRect)) {

                                        // 헤더뷰가 생성되지 않은 상태이면, 새로 생성한다.
                                        if (sectionView == null) {
                                                // E.g. with a 40 header, rows of 60 and 60, and an
                                                // 80-high view at offset 0: the header at 0 and row
                                                // 0 at 40 meet the view and are loaded, row 1 at 100
                                                // lies below it and is unloaded if present.
                                                loadHeaderForSection(sectionIndex, sectionBounds);
                                        } else {
                                                UIView.setFrame((UIView)sectionView, sectionBounds);
                                        }
                                } else {

                                        // 섹션 영역이 외부로 벗어나면, 메모리를 해제한다.
                                        if (sectionView != null)
                                                unloadHeaderForSection(sectionIndex);
                                }
                        }

                        // 셀 배열
                        int numberOfCells = mNumbersOfCells.get(sectionIndex).intValue();
                        // Heights come from the cache built by recalcSectionAndCellsRect, so this
                        // pass makes no delegate calls.
                        ArrayList<Float> cellsHeights = mCellsHeights.get(sectionIndex);
                        ArrayList<UIView> cellsArray = mCellsArrays.get(sectionIndex);

                        // 해당 섹션의 각 셀 순환
                        for (int rowIndex = 0; rowIndex < numberOfCells; rowIndex++) {
                                float cellHeight = cellsHeights.get(rowIndex);
                                View cellView = (View)cellsArray.get(rowIndex);

                                // 빈 셀 처리
                                if (cellHeight != 0) {
                                        Rect cellBounds = new Rect(marginX, curY, cellWidth, cellHeight);
                                        curY += cellHeight;

                                        // 보이는 영역이면
                                        if (cellBounds.intersects(visibleRect)) {

                                                // 셀 뷰를 생성한다.
                                                // 다만 이미 생성되 있는 경우에는 생성하지 않는다.
                                                if (cellView == null) {
                                                        IndexPath indexPath = new IndexPath(sectionIndex, rowIndex);
                                                        loadCellForIndexPath(indexPath, cellBounds);
                                                } else {
                                                        // An already loaded cell only gets its frame
                                                        // updated, which moves rows after an insert or
                                                        // delete without asking for new views.
                                                        UIView.setFrame((UIView)cellView, cellBounds);
                                                }
                                        } else {
                                                // 보이는 셀이 아니면

                                                // 메모리를 해제한다.
                                                if (cellView != null) {
                                                        unloadCellForIndexPath(new IndexPath(sectionIndex, rowIndex));
                                                }
                                        }
                                }
                        }
                }
        }

        private void appearVisibleSectionAndCells() {
        }

        private void loadCellForIndexPath(IndexPath aIndexPath, Rect aBounds) {
                // A null view from the data source leaves the slot null, so the same row is
                // requested again on the next pass while it stays visible.
                UIView view = mDataSource.tableViewGetCellForRowAtIndexPath(this, aIndexPath); // TODO View cell 로 수정 요함
                if (view != null) {
                        UIView.setFrame(view, aBounds);
                        mScrollView.addView(view);
                        ArrayList<UIView> cellsArray = mCellsArrays.get(aIndexPath.section);
                        cellsArray.set(aIndexPath.row, view);
                }
        }

        private void unloadCellForIndexPath(IndexPath aIndexPath) {
                ArrayList<UIView> cellsArray = mCellsArrays.get(aIndexPath.section);
                if (cellsArray != null) {
                        // Setting the slot back to null lets a later visible pass ask the data
                        // source for a fresh view for this row.
                        View cell = cellsArray.get(aIndexPath.row);
                        if (cell != null) {
                                // 셀이 UIView 를 상속하고 있다면, release() 를 호출한다.
                                if (cell instanceof UIViewBase) {
                                        ((UIViewBase)cell).release();
                                }

                                // 메모리를 해제한다.
                                mScrollView.removeView(cell);
                                cellsArray.set(aIndexPath.row, null);
                        }
                }
        }

        private void loadHeaderForSection(int aSection, Rect aBounds) {
                // As with cells, a null header view leaves the slot empty and is requested again
                // on later passes.
                UIView headerView = mDataSource.tableViewGetViewForHeaderInSection(this, aSection);  // TODO View 로 수정
                if (headerView != null) {
                        UIView.setFrame(headerView, aBounds);
                        mScrollView.addView(headerView);
                        mSections.set(aSection, headerView);
                }
        }

        private void unloadHeaderForSection(int aSection) {
                // Mirrors unloadCellForIndexPath for headers: release if it is a UIViewBase,
                // remove from the scroll view, clear the slot.
                View sectionView = (View)mSections.get(aSection);

                if (sectionView != null) {
                        // 섹션 헤더뷰가 UIView 를 상속받고 있다면, release() 를 호출한다.
                        if (sectionView instanceof UIViewBase) {
                                ((UIViewBase)sectionView).release();
                        }

                        // 메모리를 해제한다.
                        mScrollView.removeView(sectionView);
                        mSections.set(aSection, null);
                }
        }

        //
        // UIScrollView.Delegate
        //

        @Override
        public void scrollViewWillBeginDragging(UIScrollViewBase aScrollView) {
                // The scroll callbacks below pass through to the table's delegate when one is set;
                // pulling, refresh and zoom callbacks are ignored.
                if (mDelegate != null)
                        mDelegate.scrollViewWillBeginDragging(aScrollView);
        }

        @Override
        public void scrollViewDidRequestToRefresh(UIScrollViewBase aScrollView) {

        }

        @Override
        public void scrollViewDidEndDragging(UIScrollViewBase aScrollView, boolean aIsWillDecelerate) {
                if (mDelegate != null)
                        mDelegate.scrollViewDidEndDragging(aScrollView, aIsWillDecelerate);
        }

        @Override
        public void scrollViewWillBeginPulling(UIScrollViewBase aScrollView) {

        }

        @Override
        public void scrollViewDidEndPulling(UIScrollViewBase aScrollView, boolean refreshing) {

        }

        @Override
        public void scrollViewWillBeginDeceleration(UIScrollViewBase aScrollView) {
                if (mDelegate != null)
                        mDelegate.scrollViewWillBeginDeceleration(aScrollView);
        }

        @Override
        public void scrollViewDidEndDecelerating(UIScrollViewBase aScrollView) {
                if (mDelegate != null)
                        mDelegate.scrollViewDidEndDecelerating(aScrollView);
        }

        @Override
        public void scrollViewDidEndScrollingAnimation(UIScrollViewBase aScrollView) {
                if (mDelegate != null)
                        mDelegate.scrollViewDidEndScrollingAnimation(aScrollView);
        }

        @Override
        public void scrollViewDidScroll(UIScrollViewBase aScrollView) {
                // Visible slots are updated before the delegate hears of the scroll, so it sees
                // the rows that are now loaded.
                loadVisibleSectionAndCells();
                appearVisibleSectionAndCells();

                if (mDelegate != null)
                        mDelegate.scrollViewDidScroll(aScrollView);
        }

        @Override
        public View getViewForZoomingInScrollView(UIScrollViewBase aScrollView) {
                return null;
        }

        @Override
        public void scrollViewWillBeginZooming(UIScrollViewBase aScrollView, View aView) {

        }

        @Override
        public void scrollViewDidZoom(UIScrollViewBase aScrollView) {

        }

        @Override
        public void scrollViewDidEndZooming(UIScrollViewBase aScrollView, View aView, float aScale) {

        }

        public void updateContentSize() {
                // Width equals the table's width so content never scrolls sideways; height is the
                // sum computed by recalcSectionAndCellsRect.
                final float width = getBounds().width;
                final float height = mContentHeight;

                mScrollView.setContentSize(new Size(width, height));
        }

        private DataSource	mDataSource;
        private Delegate	mDelegate;
        protected UIView	mTouchedCell;
        /**
         * No assignment to this appears here, so dequeueReusableCellWithIdentifier returns null
         * unless it is set elsewhere.
         */
        private UIView		mReusableCell;  // TODO 임시

        protected UIScrollView mScrollView;

        protected int 		mNumberOfSections;
        /**
         * One slot per section holding its header view, or null when not loaded or off screen.
         */
        protected ArrayList<UIView>	mSections;
        protected ArrayList<ArrayList<Float>> mCellsHeights;  // 셀 높이만 저장하고, 나머지 계산은 상황에 맞게 그때 그때 진행한다.
        /**
         * One list per section with one slot per row, holding the loaded cell view or null; insert
         * and delete keep its sizes equal to mNumbersOfCells.
         */
        protected ArrayList<ArrayList<UIView>> mCellsArrays;
        protected ArrayList<Integer> mNumbersOfCells;  // 설정된 각 섹션별 셀 개수 정보를 저장한다. 다시 받아오는 비용을 줄이기 위한 것이니 캐시 비슷한 걸로 간주하면 된다.
        protected ArrayList<Float> mSectionHeights;  // 각 섹션별 헤더 높이 정보
        protected float mContentHeight;

        /**
         * A plain mutable section and row pair; it has no equals or hashCode of its own, so the
         * table compares its fields directly.
         */
        public static class IndexPath
        {
                public IndexPath(int aSection, int aRow) {
                        section = aSection;
                        row = aRow;
                }

                public int section;
                public int row;
        }

}
