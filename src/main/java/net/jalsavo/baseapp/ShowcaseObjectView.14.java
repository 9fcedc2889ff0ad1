package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;

public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {
    public interface DataSource {
        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit, int _viewIndex);
        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit);
        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit);
        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit);
        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit);
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView _showcaseView, DisplayUnit _displayUnit);
    }

    public interface Delegate extends UIScrollView.Delegate {
        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView _showcaseView, int _viewIndex);
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView _showcaseView, int _viewIndex);
    }

    private ShowcaseObjectViewImpl mShowcaseView;
    private ShowcaseToolbarView mToolbarView;
    private ShowcaseEmptyView mEmptyView;
    private ShowcaseSearchIntroView mSearchIntroView;
    private BKPageControl mPageControl;
    private ArrayList<ShowcaseViewCell> mTransientCells;

    protected HistoryList mHistoryList;
    protected MainStore mMainStore;

    private Uri mDataURL;
    private String mDataScript;

    private String mName;
    private boolean mUsesCollection;
    private DisplayUnit mCategory;
    private boolean mExtendsData;
    private boolean mLoadsImmediately;
    private boolean mTransientMode;
    private float mTransientScrollThreshold;
    private boolean mHistoryEnabled;

    private int mLoadSignature;

    private StoreCatalog mCatalog;
    CatalogSortRule mSortRule;
    private int mFirstCell;
    private int mActualNumberOfCells;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;
    private HashMap<String,DisplayUnit> mDisplayUnitCache;

    private int mFocusedIndex;
    private ArrayList<PapyrusObjectView> mEditViews;
    private ArrayList<PapyrusButton> mPurchaseButtons;
    private ArrayList<PapyrusLabel> mPriceLabels;
    private ArrayList<PapyrusLabel> mSelectedCountLabels;
    private ShowcasePurchasesHelper mPurchasesHelper;

    // suspendSubviews

    @Override
    public void suspendSubviews() {
        // The header and footer may be views of other types; only showcase header and footer views
        // receive the notification.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.didSuspend();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.didSuspend();
        }
        if (mToolbarView != null) {
            mToolbarView.didSuspend();
        }
        if (mEmptyView != null) {
            mEmptyView.didSuspend();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.didSuspend();
        }
        // Every visible cell is assumed to be a ShowcaseViewCell; the same cast is used in the
        // other broadcast methods.
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.didSuspend();
        }
    }

    // BKTileView.DataSource

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // The threshold is in dp and is converted to pixels before comparing with the scroll
        // velocity. No tile is displayed at all in transient mode.
        return !mTransientMode && !mShowcaseView.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
    }

    @Override
    public UIView tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex) {
        // While in transient mode, while extending data, or while scrolling faster than the
        // threshold, cells are not loaded synchronously. They start as placeholders and are filled
        // in later from tileViewWillDisplayCellAtIndexPath.
        boolean scrollCompensated = (mTransientMode || mExtendsData || mShowcaseView.getScrollVelocity().isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold)));
        DisplayUnit displayUnit = null;
        // Tiles at or past mActualNumberOfCells get a null display unit; only real positions get
        // the transient placeholder.
        if (tileIndex < mActualNumberOfCells) {
            displayUnit = DisplayUnit.getTransient();
        }

        if (mLoadsImmediately && !scrollCompensated && tileIndex < mActualNumberOfCells) {
            displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + tileIndex);
        }

        // Reuse a cached placeholder cell for transient units
        if (displayUnit == DisplayUnit.getTransient() && mTransientCells.size() > 0) {
            ShowcaseViewCell cell = (ShowcaseViewCell) NSArray.getLastObject(mTransientCells);
            NSArray.removeLastObject(mTransientCells);
            return cell;
        }
        else {
            return this.getCellForDisplayUnitAtIndex(displayUnit, tileIndex);
        }
    }

    // BKTileView.Delegate

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        int index = tileView.getIndexForTileAtIndexPath(indexPath);

        if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
            // The load signature is captured here so that a background result arriving after a
            // reload bumped mLoadSignature is dropped. It is also dropped when this view has been
            // destroyed in the meantime.
            final int lastSignature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                    if (displayUnit != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed() && lastSignature == mLoadSignature) {
                                    // The cache is indexed by absolute position, while index is
                                    // relative to the tile view, so mFirstCell is added back.
                                    mCachedDisplayUnits.set(mFirstCell + index, displayUnit);
                                    if (mShowcaseView.isViewForCellVisible(cell, false)) {
                                        updateDisplayUnitForCellAtIndex(displayUnit, index);
                                    }
                                    else {
                                        // A cell that scrolled away while its unit loaded is
                                        // unloaded rather than filled, so it is rebuilt with the
                                        // real unit when it comes back.
                                        mShowcaseView.unloadViewForCellAtIndex(index);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            // When cells are not loaded immediately but data is being extended, didAppear waits
            // until the extension finishes.
            if (!mLoadsImmediately && mExtendsData) {
                cell.schedulePostExtendHandler(new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        cell.didAppear();
                    }
                });
            }
        }
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if (cell != null) {
            // Placeholder cells never received didAppear, so they go back to the pool instead of
            // getting didDisappear.
            if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
                mTransientCells.add(cell);
            }
            else {
                cell.didDisappear();
            }
        }
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // didAppear is sent here only in immediate-loading mode; cells without a catalog are
        // skipped.
        if (mLoadsImmediately) {
            ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
            if (cell == null || cell.getCatalog() == null) {
                return;
            }
            cell.didAppear();
        }
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        this.didSelectCellAtIndex(index);
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        this.didLongPressCellAtIndex(index);
    }

    @Override
    public void tileViewDidRequestToRefresh(BKTileView tileView) {
        this.performActionWhenReloading();
        this.performScriptWhenReloading();
        this.reloadCells();
        this.playSoundForType("reloading");
    }

    // uncacheDisplayUnit

    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        // The cache is guarded by its own monitor; any other access to mDisplayUnitCache must lock
        // the same object.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }

        mCatalog.uncacheDisplayUnit(displayUnit);
    }

    // unfocusCell

    public void unfocusCell() {
        DisplayUnit displayUnit = this.getDisplayUnitForFocusedCell();
        if (displayUnit != null) {
            if (mHistoryEnabled && mHistoryList != null) {
                mHistoryList.removeItem(displayUnit.getIdentifier());
                mHistoryList.synchronize();
            }
            // The history entry and focus index are changed only when a focused unit exists.
            // History is touched only when it is enabled and a list is present.
            mFocusedIndex = 0x7ffffffe;
        }
    }

    // unloadOffscreenCells

    public void unloadOffscreenCells() {
        mShowcaseView.unloadOffscreenCells();
    }

    // unloadToolbarView

    public void unloadToolbarView() {
        // Assumes a toolbar is loaded; mToolbarView must not be null here.
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    // updateCollectionOfName

    public void updateCollectionOfName(String name, ArrayList<Object> data, String category, NSRange range, StoreCatalog catalog) {
        if (category != null) {
            // A range starting at 0 is a fresh first page, so the collection is reset before the
            // new data is appended; later ranges append to what is there.
            if (range.location == 0) {
                catalog.resetCategorizedCollectionOfName(name, category);
            }
            catalog.updateCategorizedCollectionOfNameWithData(name, category, data);
        }
        else {
            if (range.location == 0) {
                catalog.resetCollectionOfName(name);
            }
            catalog.updateCollectionOfNameWithData(name, data);
            // The collection's category is refreshed only for uncategorized collections.
            catalog.updateCategoryForCollectionOfName(name);
        }
    }

    // updateControls

    public void updateControls() {
        // Only buttons and check boxes mirror the editing state; destroyed controls in any list
        // are skipped.
        for (PapyrusObjectView item : mEditViews) {
            if (item instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) item;
                if (!button.isDestroyed()) {
                    button.setSelected(isEditing());
                }
            }
            else if (item instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) item;
                if (!checkBox.isDestroyed()) {
                    checkBox.setSelected(isEditing());
                }
            }
        }

        for (PapyrusButton button : mPurchaseButtons) {
            if (!button.isDestroyed()) {
                this.updatePurchaseButton(button);
            }
        }

        for (PapyrusLabel label : mPriceLabels) {
            if (!label.isDestroyed()) {
                this.updatePriceLabel(label);
            }
        }

        for (PapyrusLabel cont : mSelectedCountLabels) {
            if (!cont.isDestroyed()) {
                this.updateSelectedCountLabel(cont);
            }
        }
    }

    // updateDataOfNameWithHandler

    public void updateDataOfNameWithHandler(String name, String category, NSRange range, CatalogSortRule sortRule, StoreCatalog catalog, RunBlock handler) {
        // mUsesCollection chooses whether the store updates a collection or a showcase of this
        // name.
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    // updateDateLabels

    @Override
    public void updateDateLabels() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateDateLabels();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateDateLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateDateLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateDateLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateDateLabels();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateDateLabels();
        }
    }

    // updateDisplayUnitForCellAtIndex

    public void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int index) {
        ShowcaseViewCell newCell = (ShowcaseViewCell) this.getCellForDisplayUnitAtIndex(displayUnit, index);
        // The placeholder is swapped out only if the new cell is not already attached, has a
        // catalog and needs no further background loading; otherwise the current cell stays.
        if (newCell.getParent() == null && newCell.getCatalog() != null && !newCell.needsBackgroundLoading()) {

            mShowcaseView.replaceViewForCellAtIndex(newCell, index);
            newCell.didAppear();
        }
    }

    // updateDisplayUnitsForRange

    public void updateDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        final String category = (mCategory != null) ? mCategory.getIdentifier() : null;

        if (mDataURL != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // Loading runs off the main thread and updateWithData runs on the loader's
                    // callback thread. The caller's handler always runs on the main thread, even
                    // when data is null.
                    loadDataWithHandler(range, mSortRule, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            @SuppressWarnings("unchecked")
                            final ArrayList<Object> data = (ArrayList<Object>) arg;
                            // Null data leaves the catalog untouched but still completes the
                            // handler.
                            if (data != null) {
                                updateWithData(data, category, range);
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.run(null);
                                }
                            });
                        }
                    });
                }
            });
        }
        else {
            this.updateDataOfNameWithHandler(mName, category, range, mSortRule, mCatalog, handler);
        }
    }

    // updateEmptyView

    public void updateEmptyView() {
        // The empty view is shown only when there are no units and no search is pending; otherwise
        // any existing one is torn down.
        if (this.getNumberOfDisplayUnitsForImpl() == 0 && !this.isWaitingToSearch()) {
            if (mEmptyView == null) {
                ShowcaseEmptyView view = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, this.getEmptyDisplayUnit());
                // A view whose catalog has no valid contents is kept in mEmptyView but never
                // attached. This stops it being requested again on the next call, and it then gets
                // reloadData instead.
                if (view.getCatalog() == null || view.hasValidContents()) {
                    // Insert view right after showcaseView.
                    this.addView(view, indexOfChild((View) mShowcaseView)+1);
                }

                mEmptyView = view;
                if (mEmptyView.getParent() != null) {
                    // didAppear is sent only to an attached empty view that has a catalog.
                    if (mEmptyView.getCatalog() != null) {
                        mEmptyView.didAppear();
                    }
                }
            }
            else {
                mEmptyView.reloadData();
            }
        }
        else {
            if (mEmptyView != null) {
                // Teardown order is didDisappear, detach, release, then clear the field; the same
                // order is used for the toolbar.
                mEmptyView.didDisappear();
                mEmptyView.removeFromSuperview();
                mEmptyView.release();
                mEmptyView = null;
            }
        }
    }

    // updateExpiryLabels

    @Override
    public void updateExpiryLabels() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateExpiryLabels();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateExpiryLabels();
        }
        if (mToolbarView != null) {
            mToolbarView.updateExpiryLabels();
        }
        if (mEmptyView != null) {
            mEmptyView.updateExpiryLabels();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateExpiryLabels();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateExpiryLabels();
        }
    }

    // updateLayout

    @Override
    public void updateLayout() {
        // The toolbar is laid out before the showcase view so the showcase sees the toolbar's
        // current frame.
        if (mToolbarView != null) {
            this.layoutToolbarView();
        }
        mShowcaseView.updateLayout();
    }

    // updateMediaViews

    @Override
    public void updateMediaViews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updateMediaViews();
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updateMediaViews();
        }
        if (mToolbarView != null) {
            mToolbarView.updateMediaViews();
        }
        if (mEmptyView != null) {
            mEmptyView.updateMediaViews();
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updateMediaViews();
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updateMediaViews();
        }
    }

    // updatePackagesViewForPackage

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage pp) {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            headerView.updatePackagesViewForPackage(pp);
        }
        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footerView.updatePackagesViewForPackage(pp);
        }
        if (mToolbarView != null) {
            mToolbarView.updatePackagesViewForPackage(pp);
        }
        if (mEmptyView != null) {
            mEmptyView.updatePackagesViewForPackage(pp);
        }
        if (mSearchIntroView != null) {
            mSearchIntroView.updatePackagesViewForPackage(pp);
        }
        for (View view : mShowcaseView.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell) view;
            cell.updatePackagesViewForPackage(pp);
        }
    }

    // updatePageControl

    public void updatePageControl() {
        mPageControl.setNumberOfPages(mShowcaseView.getNumberOfPages());
        mPageControl.setCurrentPage(mShowcaseView.getCurrentPage());
        // The page control is hidden when there is one page or none.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        this.layoutPageControl();
    }

    // updatePriceLabel

    public void updatePriceLabel(PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        // Points are looked up only when the label names them; otherwise the price is queried with
        // null points.
        StorePoints points = (pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null);
        boolean ignoresCache = priceLabel.boolValueForProperty("ignores-cache", false);

        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoresCache, new RunBlock() {
            @Override
            public void run(Object arg) {
                String value = (String)arg;
                // "#_" in the format is replaced by the price. For example, format "Only #_" with
                // value "1,000" gives "Only 1,000", and a null price leaves "Only ".
                String format = priceLabel.formatForProperty("format", "#_");
                if (value == null) {
                    value = "";
                }

                // The price query may complete after the label is destroyed; in that case nothing
                // is updated and the indicator is left alone.
                if (!priceLabel.isDestroyed()) {
                    priceLabel.setText(format.replace("#_", value));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }
}
