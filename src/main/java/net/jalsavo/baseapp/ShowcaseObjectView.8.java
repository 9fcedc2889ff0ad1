package net.jalsavo.baseapp;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    private String mName;
    private DisplayUnit mCategory;
    private boolean mHistoryEnabled;
    private String mFocusedCell;
    private int mFocusedIndex;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private boolean mSelectable;
    private boolean mSortable;
    private boolean mSearchMode;
    private boolean mSearchingKeyword;
    private boolean mNeedsSearching;
    private boolean mReloadingData;
    private boolean mDataDownloadable;
    private ArrayList<String> mSearchKeys;
    private boolean mSeriesMode;
    private String mDataPath;
    private String mDataScript;

    private boolean mAutoHidesToolbar;
    private BKGeometry.BKGravity mToolbarPosition;
    private float mToolbarHeight;

    String mKeywordToSearch;
    CatalogSortRule mSortRule;

    private boolean mEagerLoading;
    private boolean mBackgroundLoading;
    private boolean mLockBackgroundLoading;
    private boolean mLoadingCells;
    private boolean mLoadsMore;
    private boolean mExpiryLabelsHidden;

    private boolean mTransientMode;
    private boolean mLoadsImmediately;
    private boolean mPagingEnabled;
    private boolean mInnerPageControl;

    private ShowcaseObjectViewImpl mShowcaseView;
    private ShowcaseEmptyView mEmptyView;
    private ShowcaseSearchIntroView mSearchIntroView;
    private UIImage mDividerImage;

    private int mFirstCell;
    private int mActualNumberOfCells;
    private int mMaxCellCount;
    private int mMoreCount;
    private ShowcaseToolbarView mToolbarView;
    private boolean mHasPageControl;

    //////////////////////////////////////////////////////////////////////////////////////
    // Selection
    private ArrayList<Boolean> mSelectedArray;

    //////////////////////////////////////////////////////////////////////////////////////
    // Load-more
    private UIView mLoadMoreView;
    private UIView mReloadView;

    protected HistoryList mHistoryList;

    public interface DataSource
    {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit category);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit item, int index);
    }

    public interface Delegate extends UIScrollView.Delegate
    {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    public boolean isBackgroundLoading()
    {
        return mBackgroundLoading;
    }

    public boolean isDataDownloadable()
    {
        return mDataDownloadable;
    }

    public boolean isEagerLoading()
    {
        return mEagerLoading;
    }

    @Override
    public boolean isEqualToObjectView(ContainerObjectView objectView)
    {
        if (objectView instanceof ShowcaseObjectView) {
            ShowcaseObjectView showcaseView = (ShowcaseObjectView)objectView;
            // Name and catalog identifier must always match, so mName, mCatalog and the other
            // view's catalog must be non-null. Alternate name, subcatalog and category are
            // compared only when both sides have one, so a missing value on either side matches
            // anything.
            if (!mName.equals(showcaseView.getName())) {
                return false;
            }
            if (mAlternateName != null && showcaseView.getAlternateName() != null && !mAlternateName.equals(showcaseView.getAlternateName())) {
                return false;
            }
            if (!mCatalog.getIdentifier().equals(showcaseView.getCatalog().getIdentifier())) {
                return false;
            }
            if (mSubcatalog != null && showcaseView.getSubcatalog() != null && !mSubcatalog.equals(showcaseView.getSubcatalog())) {
                return false;
            }
            if (mCategory != null && showcaseView.getCategory() != null && !mCategory.getIdentifier().equals(showcaseView.getCategory().getIdentifier())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isExpiryLabelsHidden()
    {
        return mExpiryLabelsHidden;
    }

    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (!isEditing()) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.isRecentItem(displayUnit.getIdentifier())) {
                    return true;
                }
            }
            if (mSeriesMode && mHistoryList != null) {
                String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(identifier)) {
                    return true;
                }
            }
            int index = mFocusedIndex;
            // This value is treated as "no index" here and in isSelectedCellForDisplayUnit, so an
            // unset focus index never matches a cell. The checks run in order (recent history,
            // recent series item, focus index, focus identifier), and the first match wins. All of
            // them are skipped while editing.
            if (index != 2147483646 && index == getIndexOfCell(cell)) {
                return true;
            }
            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public boolean isHistoryEnabled()
    {
        return mHistoryEnabled;
    }

    public boolean isHorizontalDirection()
    {
        return mShowcaseView.isHorizontalDirection();
    }

    public boolean isInnerPageControl()
    {
        return mInnerPageControl;
    }

    public boolean isLoadingCells()
    {
        return mLoadingCells;
    }

    public boolean isPagingEnabled()
    {
        return mPagingEnabled;
    }

    public boolean isReloadingData()
    {
        return mReloadingData;
    }

    public boolean isSearchMode()
    {
        return mSearchMode;
    }

    public boolean isSearchingKeyword()
    {
        return mSearchingKeyword;
    }

    public boolean isSelectable()
    {
        return mSelectable;
    }

    public boolean isSelectedCellAtIndex(int index)
    {
        // The index is relative to the shown cells, while mSelectedArray also holds the entries
        // before mFirstCell. With mFirstCell 3, index 0 reads entry 3. An entry counts as selected
        // whenever it is non-null, and an index past the array's end throws.
        return mSelectedArray.get(index + mFirstCell) != null;
    }

    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit)
    {
        if (!isEditing()) {
            // Use stored identifiers for history and series items.
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.containsItem(displayUnit.getIdentifier())) {
                    return true;
                }
            }
            if (mSeriesMode && mHistoryList != null) {
                String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(identifier)) {
                    return true;
                }
            }

        } else {
            // In editing mode, selection comes from mSelectedArray. When the tile view has no
            // index for the cell, the cell's own index is used instead.
            int index = mShowcaseView.getIndexOfCell(cell);
            if (index == 2147483646) {
                index = cell.getIndex();
            }
            return (mSelectedArray.get(index + mFirstCell) != null);
        }
        return false;
    }

    public boolean isSeriesMode()
    {
        return mSeriesMode;
    }

    public boolean isSortable()
    {
        return mSortable;
    }

    public boolean isToolbarHidden()
    {
        // With no toolbar, the toolbar counts as hidden and not visible.
        boolean hidden = true;
        if (mToolbarView != null) {
            hidden = mToolbarView.isHidden();
        }
        return hidden;
    }

    @Override
    public boolean isToolbarVisible()
    {
        boolean visible = false;
        if (mToolbarView != null) {
            visible = mToolbarView.isVisible();
        }
        return visible;
    }

    public boolean isTransientMode()
    {
        return mTransientMode;
    }

    public boolean isVerticalDirection()
    {
        return mShowcaseView.isVerticalDirection();
    }

    public boolean isWaitingToSearch()
    {
        // Search mode with no keyword search under way means the view is waiting for input.
        return (mSearchMode && !mSearchingKeyword);
    }

    @Override
    public void keyboardWillHide()
    {
        super.keyboardWillHide();

        // 헤더 또는 풋터가 키보드를 이벤트를 받는 경우를 위해
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.keyboardWillHide();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.keyboardWillHide();
        }

        // 툴바 또는 빈 상태 뷰에 대한 처리
        if (mToolbarView != null) {
            mToolbarView.keyboardWillHide();
        }
        if (mEmptyView != null) {
            mEmptyView.keyboardWillHide();
        }

        // 검색 인트로 뷰 처리
        if (mSearchIntroView != null) {
            mSearchIntroView.keyboardWillHide();
        }

        // 현재 화면에 보이는 셀에 대한 처리
        for (UIView _cell : mShowcaseView.getVisibleCells()) {
            // Every visible cell must be a ShowcaseViewCell, or the cast throws.
            ShowcaseViewCell cell = (ShowcaseViewCell)_cell;
            cell.keyboardWillHide();
        }
    }

    @Override
    public void keyboardWillShowForHeight(float height)
    {
        super.keyboardWillShowForHeight(height);

        // 헤더 또는 풋터가 키보드를 이벤트를 받는 경우를 위해
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.keyboardWillShowForHeight(height);
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.keyboardWillShowForHeight(height);
        }

        // 툴바 또는 빈 상태 뷰에 대한 처리
        if (mToolbarView != null) {
            mToolbarView.keyboardWillShowForHeight(height);
        }
        if (mEmptyView != null) {
            mEmptyView.keyboardWillShowForHeight(height);
        }

        // 검색 인트로 뷰 처리
        if (mSearchIntroView != null) {
            mSearchIntroView.keyboardWillShowForHeight(height);
        }

        // 현재 화면에 보이는 셀에 대한 처리
        for (UIView _cell : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)_cell;
            cell.keyboardWillShowForHeight(height);
        }
    }

    @Override
    public void layoutSubviews()
    {
        super.layoutSubviews();
        // The page control is laid out only when one exists, after the normal layout pass.
        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    public void layoutToolbarView()
    {
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        // Without a toolbar view, the configured mToolbarHeight still reserves the space. For
        // example, with height 600 and toolbar 44 at the bottom, the toolbar sits at y 556 and the
        // cells fill y 0 to 556; at the top, the cells start at y 44 with height 556.
        float toolbarHeight = ((mToolbarView != null) ? mToolbarView.getBounds().height : mToolbarHeight);
        float toolbarY = (top ? 0 : getBounds().height - toolbarHeight);
        float toolbarWidth = getBounds().width;
        float toolbarViewHeight = toolbarHeight;

        if (mToolbarView != null) {
            Rect frame = new Rect(0, toolbarY, toolbarWidth, toolbarViewHeight);
            mToolbarView.setFrame(frame);
        }

        // When the toolbar auto-hides, the showcase frame is left alone, so the toolbar covers the
        // cells.
        if (!mAutoHidesToolbar) {
            float cellY = (top ? toolbarHeight : 0);
            float cellWidth = getBounds().width;
            float cellHeight = getBounds().height - toolbarHeight;
            Rect frame = new Rect(0, cellY, cellWidth, cellHeight);
            mShowcaseView.setFrame(frame);
        }
    }

    public void loadDataInitially()
    {
        if (mNeedsSearching) {
            searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
        } else {
            reloadData();
        }
        // The pending search is consumed by the first load, so later loads fall back to
        // reloadData.
        mNeedsSearching = false;
    }

    public void loadDataWithHandler(final NSRange range, final CatalogSortRule sortRule, final RunBlock handler)
    {
        if (mDataScript != null) {
            // The script runs as an operation on the script context, so the handler is called
            // later with the script's callback arguments. If the named script object is absent,
            // the handler is never called.
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object data) {
                    final BKScriptContext context = (BKScriptContext)data;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object scriptObject = context.getObjectForKeyedSubscript(mDataScript);
                            if (scriptObject != null) {
                                ArrayList<Object> args = getScriptArgumentsForKeyword(context, null, range, sortRule);
                                JSFunction function = new JSFunction(context, "function") {
                                    public void function(ArrayList<Object> params) {
                                        handler.run(params);
                                    }
                                };
                                args.add(function);
                                context.callWithArguments(scriptObject, args);
                                // The script object is released only after the call, since the
                                // call needs it alive.
                                context.releaseValue(scriptObject);
                            }
                        }
                    });
                }
            });
        } else {
            // This branch runs synchronously and uses mSortRule. If the top-level JSON is a
            // dictionary but no data path is set, or it is neither an array nor a dictionary, the
            // handler receives null.
            Object object = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(null, range, mSortRule));
            ArrayList<Object> data = null;
            if (object instanceof ArrayList) {
                data = (ArrayList<Object>)object;
            }
            if (object instanceof HashMap && mDataPath != null) {
                data = NSDictionary.getArrayForKey((HashMap<String,Object>)object, mDataPath);
            }
            handler.run(data);
        }
    }

    public void loadGridViewWithHelper(PapyrusObjectHelper helper)
    {
    }

    public void loadLoadMoreViewForType(String type)
    {
        // mLoadMoreView must be a ShowcaseMoreView. It gets didDisappear before its type changes
        // and didAppear after resizing so its content refreshes.
        ShowcaseMoreView moreView = (ShowcaseMoreView)mLoadMoreView;
        moreView.didDisappear();
        moreView.setType(type, mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();
    }

    public void loadMoreCells()
    {
        int contentCount = (mSearchMode ? getNumberOfSearchResults() : getNumberOfDisplayUnits());
        boolean hasUpDown = (mActualNumberOfCells > 0);

        if (mMaxCellCount > 0) {
            contentCount = Math.min(mMaxCellCount, contentCount);
        }
        contentCount -= mActualNumberOfCells;

        if (mShowcaseView.getNumberOfCells() == 0) {
            // On the first load no cells exist yet, so entries before mFirstCell are not shown and
            // must not be counted. With 20 items and mFirstCell 5, only 15 cells are created.
            contentCount -= mFirstCell;
        }

        if (contentCount > 0) {
            // New cells take the indexes right after the existing ones. For example, with 50
            // results, mMaxCellCount 30 and 10 cells already shown, this covers indexes 10 to 29,
            // and mActualNumberOfCells becomes 30.
            final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(new NSRange(mActualNumberOfCells, contentCount));
            mActualNumberOfCells += contentCount;
            prepareCellsForCount(contentCount);
            // When cells already exist, each new cell is inserted on its own on the main thread.
            // Only the first batch into an empty view goes in as one insertion.
            if (hasUpDown) {
                indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                    @Override
                    public void run(final int index, BooleanPtr stop) {
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mShowcaseView.insertCellAtIndex(index, false);
                            }
                        });
                    }
                });
            } else {
                mShowcaseView.insertCellsAtIndexes(indexes, false);
            }
            performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // If the inserted cells still don't fill the view, no scroll will trigger
                    // another load, so loading is ended here instead.
                    if (!mShowcaseView.isScrollable()) {
                        if (mLoadsMore) {
                            loadLoadMoreViewForType("nomore");
                        }
                        didEndMoreCells();
                    }
                }
            });
        } else {
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            didEndMoreCells();
        }

        // The load-more view is shown after every load attempt, whether or not cells were added.
        if (mLoadMoreView != null) {
            mLoadMoreView.setHidden(false);
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        updateEmptyView();
        updateSearchIntroView();
    }

    public void loadReloadViewForType(String type)
    {
        // The same sequence as loadLoadMoreViewForType, applied to the reload view, which must
        // also be a ShowcaseMoreView.
        ShowcaseMoreView reloadView = (ShowcaseMoreView)mReloadView;
        reloadView.didDisappear();
        reloadView.setType(type, mCatalog);
        reloadView.sizeToFit();
        reloadView.didAppear();
    }

    public void loadShowcaseViewWithHelper(PapyrusObjectHelper helper)
    {
        // Any display type other than "grid", including a missing one, gives a tile view.
        String type = helper.valueForProperty("display-type", "tile");
        if (type.equals("grid")) {
            loadGridViewWithHelper(helper);
        } else {
            loadTileViewWithHelper(helper);
        }
    }

    public void loadTileViewWithHelper(PapyrusObjectHelper helper)
    {
        ShowcaseTileView view = new ShowcaseTileView(getContext(), getBounds());
        view.setNumberOfRows(intValueForProperty("row-count", 0));
        view.setNumberOfColumns(intValueForProperty("column-count", 0));
        view.setTileSize(helper.resolveSizeForProperty("cell-size"));
        view.setTileSpacing(helper.resolveLengthForProperty("cell-spacing"));
        view.setHeaderSpacing(helper.resolveLengthForProperty("header-spacing"));
        view.setFooterSpacing(helper.resolveLengthForProperty("footer-spacing"));
        view.setMargin(helper.resolveSideForProperty("content-margin"));

        // 셀 로딩 전략
        view.setPreloadCount(intValueForProperty("preload-count", 0));
        view.setKeepCount(intValueForProperty("keep-count", 0));

        // 스타일
        view.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        view.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        view.setHeaderFloating(boolValueForProperty("header-floating", false));
        view.setFooterFloating(boolValueForProperty("footer-floating", false));

        // 구분자 관련
        view.setDividerImage(mDividerImage);
        view.setDividerSize(helper.resolveSizeForProperty("divider-size"));
        view.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));

        // 기타 미화 속성들
        view.setAutoresizesTiles(boolValueForProperty("autoresizes-cells", false));
        view.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        view.setBounces(boolValueForProperty("bounces", true));

        if (mPagingEnabled) {
            view.setPagingEnabled(true);
            // Paging turns bounce off after the "bounces" property has been applied, so this must
            // stay after setBounces above.
            view.setBounces(false);
        }
        if (mEagerLoading) {
            view.setEagerLoading(true);
        }
        // Pull-to-refresh mode is enabled either for load-more or for reload on pull.
        if (mLoadsMore || boolValueForProperty("reloads-when-pull", false)) {
            view.setRefreshMode(true);
        }

        // A more-count of zero means none was configured, so the tile view's default is used.
        if (mMoreCount == 0) {
            mMoreCount = view.getDefaultMoreCount();
        }

        view.setDataSource(this);
        view.setDelegate(this);
        addView(view);
        // Most other methods read mShowcaseView without a null check, so this view must be loaded
        // before they run.
        mShowcaseView = view;
    }

    public void loadToolbarView()
    {
        // The data source must return a toolbar, since its bounds are read right away.
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, getToolbarDisplayUnit());

        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        float toolbarY = (top ? 0 : getBounds().height - toolbarView.getBounds().height);
        float toolbarWidth = toolbarView.getBounds().width;
        float toolbarHeight = toolbarView.getBounds().height;

        Rect frame = new Rect(0, toolbarY, toolbarWidth, toolbarHeight);
        toolbarView.setFrame(frame);

        if (!mAutoHidesToolbar) {
            float cellY = (top ? toolbarView.getBounds().height : 0);
            float cellWidth = getBounds().width;
            float cellHeight = getBounds().height - toolbarView.getBounds().height;
            frame = new Rect(0, cellY, cellWidth, cellHeight);
            mShowcaseView.setFrame(frame);
        }

        // The toolbar is placed just above the showcase view in drawing order. When the toolbar
        // auto-hides, it overlays the cells instead of shrinking them.
        addView(toolbarView, indexOfChild((View)mShowcaseView) + 1);
        mToolbarView = toolbarView;

        // didAppear is sent only when the toolbar has a catalog.
        if (mToolbarView.getCatalog() != null) {
            mToolbarView.didAppear();
        }
    }

    public boolean loadsImmediately()
    {
        return mLoadsImmediately;
    }

    public boolean loadsMore()
    {
        return mLoadsMore;
    }

    public void moveToNextPage()
    {
        int lastPage = mShowcaseView.getNumberOfPages() - 1;
        int currentPage = mShowcaseView.getCurrentPage();
        if (currentPage < lastPage) {
            mShowcaseView.moveToPageAtIndex(currentPage + 1, true);
        }
        // The paging callbacks run even when the page did not change, such as at the last page.
        // The false flag marks the move as not started by the user.
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    public void moveToPrevPage()
    {
        int currentPage = mShowcaseView.getCurrentPage();
        if (currentPage > 0) {
            mShowcaseView.moveToPageAtIndex(currentPage - 1, true);
        }
        performActionWhenPagingStartedWithUserAction(false);
        performScriptWhenPagingStartedWithUserAction(false);
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // Background loading is forced while the view scrolls, and otherwise applies only when
        // enabled and not locked.
        if ((mBackgroundLoading && !mLockBackgroundLoading) || mShowcaseView.isScrolling()) {
            return true;
        }
        return super.needsBackgroundLoading();
    }
}
