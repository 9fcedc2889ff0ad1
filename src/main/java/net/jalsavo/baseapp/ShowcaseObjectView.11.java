package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.CGAffineTransform;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase of catalog display units, served to a tile or grid view as its data source and
 * delegate. It handles load-more, pull-to-reload, keyword search, selection, paging and toolbar
 * auto-hide.
 */
public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    public interface DataSource {
        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit);
    };

    public interface Delegate extends UIScrollView.Delegate {
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    };

    private boolean mReloadingData;
    private boolean mNoMoreCell;
    private boolean mLoadingCells;
    private UIView mReloadView;
    private UIView mLoadMoreView;
    private boolean mFocusingInitially;
    /**
     * Number of leading entries before the first cell. Cell index i maps to entry mFirstCell + i
     * in mSelectedArray, and the first range request at offset 0 is lengthened by this amount.
     */
    private int mFirstCell;
    private Uri mDataURL;
    private String mName;
    private boolean mUsesCollection;
    private boolean mLoadsMore;
    private int mMoreCount;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;
    private ArrayList<Boolean> mSelectedArray;
    private ShowcaseObjectViewImpl mShowcaseView;
    private boolean mSearchMode;
    String mKeywordToSearch;
    private boolean mClearsWhenSearch;
    /**
     * Captured when a search starts. A result is applied only if this still matches, so results
     * from a superseded search are dropped.
     */
    private int mSearchSignature;
    private ShowcaseToolbarView mToolbarView;
    private ShowcaseSearchIntroView mSearchIntroView;
    private ShowcaseEmptyView mEmptyView;
    private BKPageControl mPageControl;
    private boolean mPagingEnabled;
    private ContainerObjectView mAlternateToolbarOwner;
    private boolean mAutoHidesToolbar;
    private float mLastScrollOffsetY;
    private boolean mScrollsToForward;
    private boolean mHidesKeyboardWhenScroll;

    private boolean mControlsConfigured;
    private ArrayList<PapyrusObjectView> mEditViews;
    private ArrayList<PapyrusButton> mPurchaseButtons;
    private ArrayList<PapyrusLabel> mPriceLabels;
    private ArrayList<PapyrusLabel> mSelectedCountLabels;
    private ArrayList<CellObjectView> mSlaveCellViews;
    private ArrayList<ShowcaseViewCell> mTransientCells;
    private ArrayList<PapyrusObjectView> mScrollFollowers;

    private boolean mNeedsReloading;

    /**
     * Only views whose "type" names a collected role are removed from that role's list.
     * Scroll-follower removal is tried for every view first, whatever its type.
     */
    public void removeControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView view : views) {
            removeScrollFollowerForObjectView(view);
            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)view;
                String type = button.valueForProperty("type");
                if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                } else if (type.equals("edit")) {
                    mEditViews.remove(button);
                }
            } else if (view instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox)view;
                String type = checkBox.valueForProperty("type");
                if (type.equals("edit")) {
                    mEditViews.remove(checkBox);
                }
            } else if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)view;
                String type = label.valueForProperty("type");
                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (view instanceof CellObjectView) {
                CellObjectView slaveCellView = (CellObjectView)view;
                String type = slaveCellView.valueForProperty("type");
                if (type.equals("slave")) {
                    mSlaveCellViews.remove(slaveCellView);
                }
            }
        }
    }

    public void removeDisplayUnit(DisplayUnit displayUnit) {
    }

    public void removeScrollFollowerForObjectView(PapyrusObjectView view) {
        if (view.followsScroll())
            mScrollFollowers.remove(view);
    }

    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        int firstCell = mFirstCell;
        // Any non-null entry counts as selected. With mFirstCell 2 and 5 entries, entries 2..4
        // become cell indexes 0..2. If there are no more entries than mFirstCell, the set stays
        // empty.
        for (int i = 0, iend = mSelectedArray.size() - firstCell; i < iend;i++) {
            Boolean selected = mSelectedArray.get(firstCell + i);
            if (selected != null) {
                indexes.add(i);
            }
        }
        removeCellsAtIndexes(indexes);
    }

    @Override
    public void replaceObject(PapyrusObject oldObject, PapyrusObjectHelper objectHelper) {
        super.replaceObject(oldObject, objectHelper);
        // The collected control lists hold views of the replaced object, so they are emptied after
        // the swap.
        resetControls();
    }

    public void requestMoreCells() {
        final int lastSignature = mSearchSignature;
        // A keyword search runs here only when the data is local, meaning there is no URL or a
        // file URL.
        if (mSearchMode && mKeywordToSearch != null && (mDataURL == null || NSURL.isFileURL(mDataURL))) {
            int offset, length;
            // A reload always restarts at offset 0, so the first page is lengthened by mFirstCell.
            // With mMoreCount 20 and mFirstCell 2, the range is (0, 22). Otherwise the range
            // continues after the loaded results, e.g. (22, 20).
            if (mReloadingData) {
                offset = 0;
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            } else {
                offset = getNumberOfSearchResults();
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            }
            final NSRange neededRange = new NSRange(offset, length);
            searchDisplayUnitsForRange(neededRange, new RunBlock() {
                @Override
                public void run(Object object) {
                    ArrayList<DisplayUnit> searchedUnits = (ArrayList<DisplayUnit>)object;
                    // A null result or a stale signature leaves the current results untouched.
                    if (searchedUnits != null && lastSignature == mSearchSignature) {
                        didSearchDisplayUnits(searchedUnits, neededRange);
                    }
                }
            });
            didStartLoadingCells();
            didStartSearchingKeyword();
        } else if (mSearchMode && mClearsWhenSearch) {
            loadMoreCells();
        } else {
            // Same range rule as the search branch, counted against loaded display units instead
            // of search results.
            int offset, length;
            if (mReloadingData) {
                offset = 0;
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            } else {
                offset = getNumberOfDisplayUnits();
                length = mMoreCount;
                if (offset == 0)
                    length += mFirstCell;
            }
            final NSRange neededRange = new NSRange(offset, length);
            updateDisplayUnitsForRange(neededRange, new RunBlock() {
                @Override
                public void run(Object object) {
                    didUpdateDisplayUnits(neededRange);
                }
            });
            didStartLoadingCells();
        }
    }

    public void resetControls() {
        NSArray.removeAllObjects(mEditViews);
        NSArray.removeAllObjects(mPurchaseButtons);
        NSArray.removeAllObjects(mPriceLabels);
        NSArray.removeAllObjects(mSelectedCountLabels);
        NSArray.removeAllObjects(mSlaveCellViews);
        NSArray.removeAllObjects(mTransientCells);
        NSArray.removeAllObjects(mScrollFollowers);
        // Marks the controls as not configured once all collected lists are empty.
        mControlsConfigured = false;
    }

    /**
     * Empties the cached units and selection before the impl reloads, so the reload sees no stale
     * data. The content transform animates back to identity over 200 ms, and the reload view
     * returns to "reload" only after that animation ends.
     */
    public void resetMoreCells() {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        reloadDataForImpl();

        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mShowcaseView.getContentView().setTransform(CGAffineTransform.identity());
            }
        }, new RunBlock() {
            @Override
            public void run(Object object) {
                if (mLoadsMore)
                    loadReloadViewForType("reload");
            }
        });

        if (mLoadsMore)
            loadLoadMoreViewForType("loadmore");

        if (mLoadMoreView != null)
            mLoadMoreView.setHidden(false);

        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                playSoundForType("reloaded");
            }
        });

        // Cleared last. A requestMoreCells call made while this is still set asks for a range from
        // offset 0.
        mReloadingData = false;
    }

    /**
     * Collection and showcase data of the same name are reset through different catalog calls.
     */
    public void resetMoreData() {
        if (mUsesCollection) {
            mCatalog.resetCollectionOfName(mName);
        } else {
            mCatalog.resetShowcaseOfName(mName);
        }
    }

    @Override
    public void resumeSubviews() {
        // Header and footer may be views of other types. Only showcase header and footer views get
        // didResume.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
            headerView.didResume();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
            footerView.didResume();
        }

        if (mToolbarView != null)
            mToolbarView.didResume();

        if (mEmptyView != null)
            mEmptyView.didResume();

        if (mSearchIntroView != null)
            mSearchIntroView.didResume();

        // Every visible cell is cast to ShowcaseViewCell.
        for (View cellView : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell)cellView;
            viewCell.didResume();
        }
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object oldData) {
        if (key.equals("category")) {
            if (mCategory != null)
                return mCategory.getDataDict();
            return null;
        } else if (key.equals("keyword")) {
            if (mKeywordToSearch != null)
                return mKeywordToSearch;
            return null;
        } else if (key.equals("focused-cell")) {
            DisplayUnit displayUnit = getDisplayUnitForFocusedCell();
            return (displayUnit != null) ? displayUnit.getDataDict() : null;
        } else if (key.equals("selected-cells")) {
            ArrayList<Object> cellsData = new ArrayList<>();
            // Uses the same mFirstCell offset as removeSelectedCells. Selected cells with no
            // display unit are left out.
            for (int i = 0, iend = mSelectedArray.size() - mFirstCell; i < iend; i++) {
                if (mSelectedArray.get(mFirstCell + i) == null)
                    continue;
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null)
                    cellsData.add(displayUnit.getDataDict());
            }
            return cellsData;
        }
        return super.scriptDataForKey(context, key, oldData);
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String id) {
        if (key.equals("header")) {
            if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mShowcaseView.getHeaderView();
                return new StoreBaseView.Bridge(context, headerView);
            }
            return null;
        } else if (key.equals("footer")) {
            if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView)mShowcaseView.getFooterView();
                return new StoreBaseView.Bridge(context, footerView);
            }
            return null;
        } else if (key.equals("toolbar")) {
            if (mToolbarView != null) {
                return new StoreBaseView.Bridge(context, mToolbarView);
            }
            return null;
        } else if (key.equals("empty")) {
            if (mEmptyView != null) {
                return new StoreBaseView.Bridge(context, mEmptyView);
            }
            return null;
        } else if (key.equals("search-intro")) {
            if (mSearchIntroView != null) {
                return new StoreBaseView.Bridge(context, mSearchIntroView);
            }
            return null;
        } else if (key.equals("cell")) {
            StoreBaseView baseView = getCellForIdentifier(id);
            // A cell showing the shared transient display unit is matched by identity and is not
            // exposed to scripts.
            if (baseView == null || baseView.getDisplayUnit() == DisplayUnit.getTransient())
                return null;
            return new StoreBaseView.Bridge(context, baseView);
        }
        return super.scriptViewForKey(context, key, id);
    }

    public void scrollToFocusedCell() {
        int focusedIndex = getIndexOfFocusedCell();
        // 2147483646 marks that no cell is focused
        if (focusedIndex == 2147483646)
            return ;
        // Focusing is skipped while the view is scrolling.
        if (mShowcaseView.isScrolling())
            return ;
        DisplayUnit focusedDisplayUnit = getDisplayUnitAtIndexForCell(focusedIndex);
        String position = getPositionWhenFocusForDisplayUnit(focusedDisplayUnit);
        boolean animated = this.animatesWhenFocusForDisplayUnit(focusedDisplayUnit);
        ShowcaseViewCell focusedCell = mShowcaseView.getViewForCellAtIndex(focusedIndex);

        // Only the first focus uses "animates-when-focus@start" (default true) in place of the
        // unit's own setting. The flag is cleared so later focuses use the unit's setting.
        if (mFocusingInitially) {
            animated = this.boolValueForProperty("animates-when-focus@start", true);
            mFocusingInitially = false;
        }
        // The "-auto" positions only scroll the cell into view when its view exists and is
        // visible. Otherwise they move it to the named edge. Unknown positions just scroll it into
        // view.
        if (position.equals("top-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToTop(focusedIndex, animated);
            }
        } else if (position.equals("top")) {
            mShowcaseView.scrollCellAtIndexToTop(focusedIndex, animated);
        } else if (position.equals("bottom-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToBottom(focusedIndex, animated);
            }
        } else if (position.equals("bottom")) {
            mShowcaseView.scrollCellAtIndexToBottom(focusedIndex, animated);
        } else if (position.equals("center-auto")) {
            if (focusedCell != null && mShowcaseView.isViewForCellVisible(focusedCell, true)) {
                mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
            } else {
                mShowcaseView.scrollCellAtIndexToCenter(focusedIndex, animated);
            }
        } else if (position.equals("center")) {
            mShowcaseView.scrollCellAtIndexToCenter(focusedIndex, animated);
        } else {
            mShowcaseView.scrollCellAtIndexToVisible(focusedIndex, animated);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
            // Paging-done callbacks run 10 ms later and are reported as a user action.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    performActionWhenPagingDoneWithUserAction(true);
                    performScriptWhenPagingDoneWithUserAction(true);
                }
            });
        }
        // A reload requested by pull-to-reload waits until deceleration ends. The flag is cleared
        // whether or not a reload ran.
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            // The reload triggers once the view is pulled past the reload view's full height. With
            // a 60 px reload view, an offset of -70 triggers it and -50 does not.
            if (scrollView.getContentOffset().y < -UIView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
        performActionWhenEndDragging();
        performScriptWhenEndDragging();
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        // A scroll animation ending is treated as paging not started by the user.
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
            performActionWhenPagingDoneWithUserAction(false);
            performScriptWhenPagingDoneWithUserAction(false);
        }
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomingCell, float scale) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // 툴바 상태 변경
        if (mAutoHidesToolbar) {
            // The toolbar reacts only to moves larger than 10 dp since the last recorded offset
            // and strictly inside (0, max offset), which ignores edge bounce. The offset is
            // recorded only past that threshold, so small moves add up.
            float scrollOffsetY = scrollView.getScrollY();
            float contentHeight = scrollView.getContentSize().height - scrollView.getBounds().height;
            float diffScrollOffsetY = Math.abs(mLastScrollOffsetY - scrollOffsetY);
            if (diffScrollOffsetY > DisplayUtils.DP2PX(10) &&
                    scrollOffsetY > 0 && scrollOffsetY < contentHeight) {
                // An alternate owner, when set, holds the toolbar in place of this view.
                ContainerObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                if (mLastScrollOffsetY < scrollOffsetY) {
                    // Hiding and showing each fire at most once per change of direction, because
                    // mScrollsToForward flips after each one.
                    if (mScrollsToForward && toolbarOwner.isToolbarVisible())
                        toolbarOwner.hideToolbarAnimated(true);
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > scrollOffsetY) {
                    if (!mScrollsToForward && !toolbarOwner.isToolbarVisible())
                        toolbarOwner.showToolbarAnimated(true);
                    mScrollsToForward = true;
                }
                mLastScrollOffsetY = scrollOffsetY;
            }
        }

        // 다음 셀 불러오기
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            // mLoadingCells and mNoMoreCell keep repeated bottom hits from issuing overlapping or
            // useless requests.
            if (scrollView.reachesToBottom()) {
                requestMoreCells();
            }
        }

        // 스크롤 컨트롤
        if (mPagingEnabled) {
            // Paging is turned off at the bottom or while the footer is visible, so that region
            // scrolls freely.
            boolean scrollDisabled = scrollView.reachesToBottom();
            if (mShowcaseView.getFooterView() != null &&  UIView.isVisible(mShowcaseView.getFooterView()))
                scrollDisabled = true;
            mShowcaseView.setPagingEnabled(!scrollDisabled);
        }

        // 스크롤 따라가는 뷰 갱신
        if (mScrollFollowers.size() > 0) {
            Point offset = ((UIScrollView)scrollView).getScrollOffset();
            for (PapyrusObjectView view : mScrollFollowers) {
                view.followScrollOffset(offset);
            }
        }
        // The owner also receives scroll events when it implements the showcase delegate.
        if (getOwner() instanceof ShowcaseObjectView.Delegate) {
            ((ShowcaseObjectView.Delegate) getOwner()).scrollViewDidScroll(scrollView);
        }

        // 키보드 내림
        if (mHidesKeyboardWhenScroll) {
            if (PapyrusInputControl.hasResponderControl()) {
                PapyrusInputControl.resignResponderControl();
            }
        }
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        // Deceleration starting is reported as paging started by the user.
        if (mPagingEnabled) {
            performActionWhenPagingStartedWithUserAction(true);
            performScriptWhenPagingStartedWithUserAction(true);
        }
    }
}
