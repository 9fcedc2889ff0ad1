package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase view backed by a store catalog, a data URL or a script function; it also serves as data
 * source and delegate for both the tile and grid views it wraps.
 */
public class ShowcaseObjectView extends ContainerObjectView
        implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Extends the scroll delegate with long press and selection callbacks, which pass the cell
     * index.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    /**
     * Supplies the cell and each auxiliary view for a display unit.
     */
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    // references
    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;

    // interfaces
    private ShowcaseObjectViewImpl mShowcaseView;

    // properties - values
    private String mAppearance;
    private boolean mDataDownloadable;
    private boolean mUsesCollection;
    private Uri mDataURL;
    private String mDataScript;
    private String mDataPath;
    private UIImage mDividerImage;
    private boolean mDecodesHtml;
    private boolean mAutofocus;
    private String mFocusedCell;
    /**
     * Number of leading entries in the results, cache and selection lists that are not shown as
     * cells.
     */
    private int mFirstCell;
    private boolean mHasPageControl;
    private boolean mAutoHidesToolbar;
    private boolean mAutoMinimizesToolbar;
    private boolean mAnimatesToolbar;
    private boolean mExpiryLabelsHidden;
    private boolean mHistoryEnabled;
    private boolean mExtendsData;
    private boolean mClearsWhenReload;
    private boolean mClearsWhenSearch;
    private boolean mBackgroundLoading;
    private boolean mEagerLoading;
    private boolean mLoadsMore;
    private RunBlock mLoadingHandler;
    private UIImage mHiddenHeaderImage;
    private int mHiddenHeaderColor;
    private UIImage mHiddenFooterImage;
    private int mHiddenFooterColor;

    // properties - business objects
    private StoreCatalog mCatalog;

    // properties - search related
    private String mName;
    String mKeywordToSearch;
    private ArrayList<String> mSearchKeys;
    CatalogSortRule mSortRule;

    // miscellaneous
    private DisplayUnit mCategory;
    private String mSubcatalog;
    /**
     * Changed on each load. Background blocks compare it to discard stale work.
     */
    private int mLoadSignature;
    /**
     * Changed on each keyword search. Background blocks compare it to discard stale work.
     */
    private int mSearchSignature;
    private boolean mSearchMode;
    private boolean mSearchingKeyword;

    private ArrayList<DisplayUnit> mSearchResults;
    /**
     * Chunk size for the local search scan.
     */
    private int mMoreCount;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * One entry per cached unit. null means unselected and true means selected.
     */
    private ArrayList<Boolean> mSelectedArray;
    private int mSelectedCount;
    private int mActualNumberOfCells;
    private ShowcasePurchasesHelper mPurchasesHelper;

    public void setExpiryLabelsHidden(boolean expiryLabelsHidden) {
        mExpiryLabelsHidden = expiryLabelsHidden;

        // 보여지고 있는 셀뷰들에 전파
        for (View cell : mShowcaseView.getVisibleCells()) {
            ((ShowcaseViewCell)cell).setExpiryLabelsHidden(mExpiryLabelsHidden);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // BKScrollViewDelegate
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // The action runs before the script.
        performActionWhenBeginDragging();
        performScriptWhenBeginDragging();
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public boolean scrollsToTop() {
        return mShowcaseView.scrollsToTop();
    }

    public void searchDataOfNameWithHandler(String name, String keyword, String categoryIdentifier, NSRange range, CatalogSortRule sortRule,
                                            StoreCatalog catalog, RunBlock handler) {
        // Collections and showcases are searched through separate store calls with the same
        // arguments.
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, categoryIdentifier, range, sortRule, catalog, handler);
        } else {
            mMainStore.searchShowcaseOfName(name, keyword, categoryIdentifier, range, sortRule, catalog, handler);
        }
    }

    public void searchDataWithHandler(final String keyword, final NSRange range, final CatalogSortRule sortRule, final RunBlock handler) {
        if (mDataScript != null) {
            // 스크립트 함수를 호출해서 결과를 핸들러로 전달함
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext) object;

                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            // The script function is looked up by the name held in mDataScript. If
                            // it is missing, the handler is never called.
                            Object fn = context.getObjectForKeyedSubscript(mDataScript);

                            if (fn != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, keyword, range, sortRule);
                                // The callback is always the last argument. The handler receives
                                // the whole argument list the script passes back.
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(ArrayList<Object> arguments) {
                                        handler.run(arguments);
                                    }
                                });

                                context.callWithArguments(fn, arguments);
                                // The function value is released only after the call returns.
                                context.releaseValue(fn);
                            }
                        }
                    });
                }
            });
        } else {
            Uri dataURL = getDataURLForKeyword(mKeywordToSearch, range, mSortRule);
            Object root = BKJsonParser.parseContentsOfURL(dataURL);
            // A top-level array is used as it is. A dictionary yields the array at mDataPath. Any
            // other result, or a dictionary with no mDataPath, passes null to the handler.
            ArrayList<Object> array = (root instanceof ArrayList) ? (ArrayList<Object>) root : null;

            if (root instanceof HashMap) {
                if (mDataPath != null) {
                    array = NSDictionary.getArrayForKey((HashMap<String, Object>) root, mDataPath);
                }
            }

            handler.run(array);
        }
    }

    public void searchDisplayUnits() {
        final int lastSignature = mSearchSignature;

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> keywords = NSArray.getArrayWithObjects(mKeywordToSearch.split(" "));
                int count = 0, total = getNumberOfDisplayUnits();

                // Scans the whole list in chunks of mMoreCount and stops early once a newer search
                // replaces the signature. With total 45 and mMoreCount 20 the ranges are (0,20),
                // (20,20) and (40,5).
                while (lastSignature == mSearchSignature && total > count) {
                    int moreCount = Math.min(mMoreCount, total - count);
                    NSRange range = new NSRange(count, moreCount);
                    ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(range);

                    for (final DisplayUnit displayUnit : NSArray.<DisplayUnit>safeArray(displayUnits)) {
                        if (displayUnit.containsKeywords(keywords, mSearchKeys)) {
                            performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread, because a new search may
                                    // have started after this block was posted and before it ran.
                                    if (lastSignature == mSearchSignature) {
                                        mSearchResults.add(displayUnit);

                                        // The cache and the selection list grow in step with the
                                        // results, so one index is valid in all three. A null
                                        // selection entry means the cell is not selected.
                                        mCachedDisplayUnits.add(displayUnit);
                                        mSelectedArray.add(null);

                                        // The first mFirstCell results are not shown as cells, so
                                        // the new cell goes at count minus one. With 5 results and
                                        // mFirstCell 2 there are 3 cells, and the new one is
                                        // inserted at index 2.
                                        mActualNumberOfCells = mSearchResults.size() - mFirstCell;
                                        mShowcaseView.insertCellAtIndex(mActualNumberOfCells - 1, true);

                                        updateEmptyView();
                                    }
                                }
                            });
                        }

                        if (lastSignature != mSearchSignature) {
                            break;
                        }

                        ++count;
                    }
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastSignature == mSearchSignature) {
                            int numberOfEmptyCells = getNumberOfEmptyCellsForActualCount(mSearchResults.size() - mFirstCell);

                            // Padding cells are added only to the tile view, after the last real
                            // result.
                            if (numberOfEmptyCells > 0 && mShowcaseView instanceof BKTileView) {
                                IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(
                                        new NSRange(mSearchResults.size() - mFirstCell, numberOfEmptyCells));

                                mShowcaseView.insertCellsAtIndexes(indexSet, true);
                            }

                            // The flag is cleared before updateSubviews, so the subviews are
                            // rebuilt for a finished search.
                            mSearchingKeyword = false;
                            updateSubviews();

                            if (mHasPageControl) {
                                updatePageControl();
                            }
                        }
                    }
                });
            }
        });
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForItemList(NSRange range, String keyword, ArrayList<String> keys) {
        return new ArrayList<>();
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeForSeriesList(NSRange range, String keyword, ArrayList<String> keys) {
        return new ArrayList<>();
    }

    public ArrayList<DisplayUnit> searchDisplayUnitsAtRangeInCatalog(NSRange range, String identifier) {
        return new ArrayList<>();
    }

    public void searchDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        String categoryIdentifier = mCategory != null ? mCategory.getIdentifier() : null;

        // A remote URL or a script is fetched off the main thread. A file URL, or no URL, goes to
        // the store search by name.
        if ((mDataURL != null && !NSURL.isFileURL(mDataURL)) || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    searchDataWithHandler(mKeywordToSearch, range, mSortRule, handler);
                }
            });
        } else {
            searchDataOfNameWithHandler(mName, mKeywordToSearch, categoryIdentifier, range, mSortRule, mCatalog, handler);
        }
    }

    public void searchKeywordForSearchKey(String keyword, ArrayList<String> searchKeys) {
        mKeywordToSearch = keyword != null ? NSString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchKeys = new ArrayList<>(NSArray.safeArray(searchKeys));
        mSearchResults = new ArrayList<>();

        // Cleared before the reload, so the cache and the selection list start empty and stay
        // aligned with the new mSearchResults.
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        // A fresh signature makes any background search still running drop its results, because
        // every posted block compares it with its own copy.
        mSearchSignature = (int) NSDate.getTimeIntervalSinceReferenceDate(new Date());
        mSearchingKeyword = true;

        disappearSubviews();
        reloadData();

        // The search runs locally only when nothing is downloaded, no URL or script supplies data
        // and paging is off. In every other case the reload fetches the results.
        if (!mDataDownloadable && mDataURL == null && mDataScript == null) {
            if (!mLoadsMore) {
                searchDisplayUnits();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // selectCell
    //
    ////////////////////////////////////////////////////////////////////////////////

    public void selectAllCells() {
        for (View cell : mShowcaseView.getVisibleCells()) {
            if (((ShowcaseViewCell)cell).getDisplayUnit() != null) {
                ((ShowcaseViewCell) cell).setSelected(true);
            }
        }

        // Selection entries are offset by mFirstCell. Cell i lives at mFirstCell + i.
        for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
            mSelectedArray.set(mFirstCell + i, true);
        }

        final int lastSignature = mLoadSignature;

        // The helper stays locked until commit runs. Commit is queued after every addDisplayUnit
        // block this method posts.
        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSelectedArray.size() - mFirstCell; ++i) {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    final int index = i;

                    if (displayUnit != null) {
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Units resolved for an older load are dropped, so they cannot
                                // land in a cache that was rebuilt since.
                                if (lastSignature == mLoadSignature) {
                                    mCachedDisplayUnits.set(mFirstCell + index, displayUnit);

                                    // A cell deselected while its unit was being resolved is not
                                    // added to the purchases helper.
                                    if (mSelectedArray.get(mFirstCell + index) != null) {
                                        mPurchasesHelper.addDisplayUnit(displayUnit);
                                    }
                                }
                            }
                        });
                    }
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });

        // Clamped at zero for when there are fewer entries than mFirstCell.
        mSelectedCount = Math.max(mSelectedArray.size() - mFirstCell, 0);
    }

    public void selectCellAtIndex(final int index) {
        // The cell may be off screen (null), but its selection entry is still updated.
        ShowcaseViewCell cell = mShowcaseView.getViewForCellAtIndex(index);

        if (cell != null && cell.getDisplayUnit() != null) {
            cell.setSelected(true);
        }

        // The count rises only on a change from unselected to selected, so selecting the same cell
        // twice counts once.
        if (mSelectedArray.get(mFirstCell + index) == null) {
            ++mSelectedCount;
        }

        mSelectedArray.set(mFirstCell + index, true);

        final int lastSignature = mLoadSignature;

        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

                if (displayUnit != null) {
                    performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSignature == mLoadSignature) {
                                mCachedDisplayUnits.set(mFirstCell + index, displayUnit);

                                if (mSelectedArray.get(mFirstCell + index) != null) {
                                    mPurchasesHelper.addDisplayUnit(displayUnit);
                                }
                            }
                        }
                    });
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Analytics events for cell
    //
    ////////////////////////////////////////////////////////////////////////////////

    public void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());

        // A null or empty event sends nothing.
        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value"));
        }
    }

    public void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> event = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        if (event != null && event.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    NSDictionary.getStringForKey(event, "category"),
                    NSDictionary.getStringForKey(event, "action"),
                    NSDictionary.getStringForKey(event, "label"),
                    NSDictionary.getNumberForKey(event, "value"));
        }
    }

    public void setAnimatesToolbar(boolean animatesToolbar) {
        mAnimatesToolbar = animatesToolbar;
    }

    public void setAppearance(String appearance) {
        mAppearance = appearance;
    }

    public void setAutoHidesToolbar(boolean autoHidesToolbar) {
        mAutoHidesToolbar = autoHidesToolbar;
    }

    public void setAutoMinimizesToolbar(boolean autoMinimizesToolbar) {
        mAutoMinimizesToolbar = autoMinimizesToolbar;
    }

    public void setAutofocus(boolean autofocus) {
        mAutofocus = autofocus;
    }

    public void setBackgroundLoading(boolean backgroundLoading) {
        mBackgroundLoading = backgroundLoading;
    }

    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        // While inactive only the values are stored. Once active, search mode reruns the current
        // keyword and keys against the new category, and otherwise the data is reloaded.
        if (isActivated()) {
            if (mSearchMode) {
                searchKeywordForSearchKey(mKeywordToSearch, mSearchKeys);
            } else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    public void setClearsWhenReload(boolean clearsWhenReload) {
        mClearsWhenReload = clearsWhenReload;
    }

    public void setClearsWhenSearch(boolean clearsWhenSearch) {
        mClearsWhenSearch = clearsWhenSearch;
    }

    public void setDataDownloadable(boolean dataDownloadable) {
        mDataDownloadable = dataDownloadable;
    }

    public void setDecodesHtml(boolean decodesHtml) {
        mDecodesHtml = decodesHtml;
    }

    public void setDividerImage(UIImage dividerImage) {
        mDividerImage = dividerImage;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    @Override
    public void setEditing(boolean editing) {
        super.setEditing(editing);

        // Cells are rebuilt so they reflect the new editing state.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public void setExtendsData(boolean extendsData) {
        mExtendsData = extendsData;
    }

    public void setFirstCell(int firstCell) {
        mFirstCell = firstCell;
    }

    public void setFocusedCell(String focusedCell) {
        mFocusedCell = focusedCell;
    }

    public void setHiddenFooterColor(int hiddenFooterColor) {
        mHiddenFooterColor = hiddenFooterColor;
    }

    public void setHiddenFooterImage(UIImage hiddenFooterImage) {
        mHiddenFooterImage = hiddenFooterImage;
    }

    public void setHiddenHeaderColor(int hiddenHeaderColor) {
        mHiddenHeaderColor = hiddenHeaderColor;
    }

    public void setHiddenHeaderImage(UIImage hiddenHeaderImage) {
        mHiddenHeaderImage = hiddenHeaderImage;
    }

    public void setHistoryEnabled(boolean historyEnabled) {
        mHistoryEnabled = historyEnabled;
    }

    public void setKeywordToSearch(String keywordToSearch) {
        mKeywordToSearch = keywordToSearch;
    }

    public void setLayout(String layout) {
        // The owner must be a StoreBaseView. It is taken down, given the new layout, reloaded and
        // shown again, in that order.
        StoreBaseView ownerView = (StoreBaseView) getOwner();

        ownerView.didDisappear();
        ownerView.setLayout(layout);
        ownerView.reloadData();
        ownerView.didAppear();
    }

    public void setLoadingHandler(RunBlock loadingHandler) {
        mLoadingHandler = loadingHandler;
    }

    public void setLoadsMore(boolean loadsMore) {
        mLoadsMore = loadsMore;
    }
}
