package net.jalsavo.baseapp;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScrollVelocity;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewBase;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;

public class ShowcaseObjectView extends ContainerObjectView
        implements
        BKTileView.DataSource,
        BKTileView.Delegate,
        BKGridView.DataSource,
        BKGridView.Delegate {

    private StoreCatalog mCatalog;

    private String mName;

    private boolean mUsesCollection;

    private boolean mClearsWhenSearch;

    protected MainStore mMainStore;

    private DisplayUnit mDisplayUnitForSubviews;

    private DisplayUnit mDisplayUnitForSlaveCell;

    private ArrayList<CellObjectView> mSlaveCellViews;

    private ShowcasePurchasesHelper mPurchasesHelper;

    private boolean mDecodesHtml;

    private int mSelectedCount;

    private ShowcaseObjectViewImpl mShowcaseView;

    private ShowcaseToolbarView mToolbarView;

    private ShowcaseSearchIntroView mSearchIntroView;

    private ShowcaseEmptyView mEmptyView;

    /**
     * Asks the purchases helper for a price and sets the button from the answer. The "product-key"
     * property defaults to "product"; points are looked up only when a "points" property is given.
     * The handler may run after the button is destroyed, so it checks isDestroyed() first. A null
     * answer changes nothing, not even the activity indicator.
     */
    public void updatePurchaseButton(final PapyrusButton purchaseButton) {
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        StorePoints points = (pointsIdentifier != null ? mMainStore.getPointsForIdentifier(pointsIdentifier) : null);
        boolean ignoresCache = purchaseButton.boolValueForProperty("ignores-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoresCache, new RunBlock() {
            @Override
            public void run(Object arg) {
                String priceDescription = (String) arg;
                if (priceDescription != null && !purchaseButton.isDestroyed()) {
                    // A non-empty string is a price to show, and the button stays usable. An empty
                    // string means the product is already bought, so the button shows the
                    // localized "done" label and is disabled.
                    if (priceDescription.length() > 0) {
                        purchaseButton.setLabel(priceDescription);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }
                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Shows the search intro only while waiting to search and when the showcase clears on search.
     * Otherwise it tears down any intro that is present.
     */
    public void updateSearchIntroView() {
        if (isWaitingToSearch() && mClearsWhenSearch) {
            if (mSearchIntroView == null) {
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());
                // An intro with a catalog but no valid contents is never added to the hierarchy.
                // It is still stored below, so later calls reload it instead of creating it again.
                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    int showcaseViewIndex = this.indexOfChild((View) mShowcaseView);
                    // Inserted just after the showcase view so that it draws above it. The toolbar
                    // is hidden while the intro covers the showcase.
                    this.addView(searchIntroView, showcaseViewIndex + 1);
                    if (mToolbarView != null) {
                        mToolbarView.setHidden(true);
                    }
                }
                mSearchIntroView = searchIntroView;
                // didAppear is sent only when the intro was really added and has a catalog, which
                // matches the checks above.
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            } else {
                mSearchIntroView.reloadData();
            }
        } else {
            if (mSearchIntroView != null) {
                // didDisappear comes before detaching. The toolbar is shown again before the view
                // is released and the reference cleared, so a later call starts fresh.
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null) {
                    mToolbarView.setHidden(false);
                }
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    public void updateSelectedCountLabel(PapyrusLabel countLabel) {
        // Every "#_" in the format is replaced by the selected count. For example, "#_ items" with
        // 3 selected gives "3 items". With no format property, the label shows just the number.
        String format = countLabel.formatForProperty("format", "#_");
        String countString = NSString.getStringWithInteger(mSelectedCount);
        String text = format.replace("#_", countString);
        countLabel.setText(text);
    }

    /**
     * A range starting at 0 is a first page, so the stored showcase is reset before the data is
     * added. Later pages are appended to what is already stored.
     */
    public void updateShowcaseOfName(String showcaseName, ArrayList<Object> data, String categoryName, NSRange range, StoreCatalog catalog) {
        if (categoryName != null) {
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(showcaseName, categoryName);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(showcaseName, categoryName, data);
        } else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(showcaseName);
            }
            catalog.updateShowcaseOfNameWithData(showcaseName, data);
            // Only the uncategorized path recomputes the showcase's category.
            catalog.updateCategoryForShowcaseOfName(showcaseName);
        }
    }

    /**
     * Stores the unit so that slave cells created later can be given the same one.
     */
    public void updateSlaveCellsWithDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = this.getDisplayUnitAtIndexForCell(index);
        for (CellObjectView slaveCell : mSlaveCellViews) {
            slaveCell.setDisplayUnit(displayUnit);
        }
        mDisplayUnitForSlaveCell = displayUnit;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Header and footer refresh only when they are the showcase header and footer types. Other
        // views in those slots are left alone.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            header.updateStatus();
            header.updateSubviews();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footer.updateStatus();
            footer.updateSubviews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateStatus();
            mToolbarView.updateSubviews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateStatus();
            mEmptyView.updateSubviews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateStatus();
            mSearchIntroView.updateSubviews();
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            // Every visible cell must be a ShowcaseViewCell, or this cast throws.
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            // Selection and focus are recomputed only for cells that have a display unit. Every
            // cell still gets a status and subview update.
            if (viewCell.getDisplayUnit() != null) {
                viewCell.setSelected(isSelectedCellForDisplayUnit(viewCell, viewCell.getDisplayUnit()));
                viewCell.setFocused(isFocusedCellForDisplayUnit(viewCell, viewCell.getDisplayUnit()));
            }
            viewCell.updateStatus();
            viewCell.updateSubviews();
        }

        // Controls are updated last, after all subviews reflect the new status.
        this.updateControls();
    }

    /**
     * When the subview already has a unit, the new unit's data dict is merged into the old one via
     * prependDataDict. The old unit object is then kept rather than swapped out. The subview is
     * told it disappears and appears again around the change.
     */
    public void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit prevDisplayUnit = subview.getDisplayUnit();
        if (prevDisplayUnit != null) {
            prevDisplayUnit.prependDataDict(displayUnit.getDataDict());
            displayUnit = prevDisplayUnit;
        }

        subview.didDisappear();
        subview.setDisplayUnit(displayUnit, subview.getCatalog());
        subview.didAppear();
    }

    public void updateSubviews() {
        // Header and footer are checked against ShowcaseBaseView here, so any base-view subclass
        // is reloaded, not only the header and footer types.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView header = (ShowcaseBaseView) mShowcaseView.getHeaderView();
            header.reloadData();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView footer = (ShowcaseBaseView) mShowcaseView.getFooterView();
            footer.reloadData();
        }

        if (mToolbarView != null) {
            mToolbarView.reloadData();
        }

        if (mEmptyView != null) {
            mEmptyView.reloadData();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.reloadData();
        }
    }

    public void updateSubviewsWithDisplayUnit(DisplayUnit displayUnit) {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView header = (ShowcaseBaseView) mShowcaseView.getHeaderView();
            this.updateSubviewWithDisplayUnit(header, displayUnit);
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseBaseView) {
            ShowcaseBaseView footer = (ShowcaseBaseView) mShowcaseView.getFooterView();
            this.updateSubviewWithDisplayUnit(footer, displayUnit);
        }

        if (mToolbarView != null) {
            this.updateSubviewWithDisplayUnit(mToolbarView, displayUnit);
        }

        if (mEmptyView != null) {
            this.updateSubviewWithDisplayUnit(mEmptyView, displayUnit);
        }

        if (mSearchIntroView != null) {
            this.updateSubviewWithDisplayUnit(mSearchIntroView, displayUnit);
        }

        // Kept so that subviews made later can use the same unit.
        mDisplayUnitForSubviews = displayUnit;
    }

    @Override
    public void updateTimeViews() {
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            header.updateTimeViews();
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            footer.updateTimeViews();
        }

        if (mToolbarView != null) {
            mToolbarView.updateTimeViews();
        }

        if (mEmptyView != null) {
            mEmptyView.updateTimeViews();
        }

        if (mSearchIntroView != null) {
            mSearchIntroView.updateTimeViews();
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            viewCell.updateTimeViews();
        }
    }

    public void updateWithData(ArrayList<Object> data, String categoryName, NSRange range) {
        // Identifiers are assigned before HTML decoding, so decoding works on the array that
        // already carries identifiers.
        data = assignIdentifierToDataArray(data);
        if (mDecodesHtml) {
            data = getHTMLDecodedDataArray(data);
        }
        boolean usesCollection = mUsesCollection;
        String showcaseName = mName;
        StoreCatalog catalog = mCatalog;
        // Collections and plain showcases are stored through separate catalog paths, chosen by
        // mUsesCollection.
        if (usesCollection) {
            this.updateCollectionOfName(showcaseName, data, categoryName, range, catalog);
        } else {
            this.updateShowcaseOfName(showcaseName, data, categoryName, range, catalog);
        }
    }

    public boolean usesCollection() {
        return mUsesCollection;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        // Checks run in a fixed order: header, footer, toolbar, empty view, search intro, visible
        // cells, then the superclass. The first failure returns false, and nothing after it is
        // checked. Only visible cells are validated.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView header = (ShowcaseHeaderView) mShowcaseView.getHeaderView();
            if (!header.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footer = (ShowcaseFooterView) mShowcaseView.getFooterView();
            if (!footer.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mToolbarView != null) {
            if (!mToolbarView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mEmptyView != null) {
            if (!mEmptyView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        if (mSearchIntroView != null) {
            if (!mSearchIntroView.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        ArrayList<UIView> mVisibleCells = mShowcaseView.getVisibleCells();
        for (UIView view : mVisibleCells) {
            ShowcaseViewCell viewCell = (ShowcaseViewCell) view;
            if (!viewCell.validateFormDataForIdentifier(formIdentifier)) {
                return false;
            }
        }

        return super.validateFormDataForIdentifier(formIdentifier);
    }

    /**
     * Maps a sort order to its string name. Null or any order without a case gives "noorder".
     */
    public String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        } else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }
        return "noorder";
    }

    public static interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    }

    /**
     * Calls that the showcase makes on its tile- or grid-backed content view.
     */
    public static interface ShowcaseObjectViewImpl extends UIViewBase {
        void setEagerLoading(boolean eagerLoading);
        boolean isEagerLoading();

        Size getCellSize();
        int getNumberOfCells();
        int getNumberOfPages();
        int getIndexOfCell(ShowcaseViewCell cell);
        int getCurrentPage();
        void finishRefreshing();

        // views
        UIView getContentView();
        UIView getHeaderView();
        UIView getFooterView();

        // cells
        ArrayList<UIView> getVisibleCells();
        ShowcaseViewCell getViewForCellAtIndex(int index);
        void reloadCellAtIndex(int index);
        boolean isViewForCellVisible(ShowcaseViewCell cell, boolean partially);
        Size getSizeForCellAtIndex(int index);
        void replaceViewForCellAtIndex(ShowcaseViewCell cell, int index);
        void unloadViewForCellAtIndex(int index);
        void unloadOffscreenCells();
        // scrolling
        void scrollToTop();
        void scrollToBottom();
        void scrollCellAtIndexToTop(int index, boolean animated);
        void scrollCellAtIndexToCenter(int index, boolean animated);
        void scrollCellAtIndexToBottom(int index, boolean animated);
        void scrollCellAtIndexToVisible(int index, boolean animated);
        void setScrollsToTop(boolean scrollsToTop);
        boolean scrollsToTop();
        BKScrollVelocity getScrollVelocity();
        boolean isScrollable();
        void setPagingEnabled(boolean pagingEnabled);
        boolean isPagingEnabled();
        void moveToPageAtIndex(int index, boolean animated);
        void reloadData();
        void setScrollEnabled(boolean scrollEnabled);
        boolean isScrollEnabled();
        void setBounces(boolean bounces);
        boolean bounces();
        boolean reachesToTop();

        // refreshing
        boolean isRefreshing();

        // headerView / footerView
        boolean isVerticalDirection();
        boolean isHorizontalDirection();
        boolean isHeaderFloating();
        void setHeaderFloating(boolean isHeaderFloating);
        boolean isFooterFloating();
        void setFooterFloating(boolean isFooterFloating);
        int getDefaultMoreCount();

        void insertCellAtIndex(int index, boolean animated);
        void deleteCellAtIndex(int index, boolean animated);

        void insertCellsAtIndexes(IndexSet indexes, boolean animated);
        void deleteCellsAtIndexes(IndexSet indexes, boolean animated);

        // reset views dimension
        void updateLayout();
        void updateHeaderView(UIView view);
        void setHeaderView(UIView headerView);
        void reloadHeaderView();
        void updateFooterView(UIView view);
        void setFooterView(UIView footerView);
        void reloadFooterView();
        boolean isScrolling();

        @Override
        void release();
    };

    /**
     * Supplies the cells and auxiliary views for a display unit. The search intro view returned
     * here is used without a null check, so it must not return null.
     */
    public static interface DataSource {
          ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
          ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
          ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
          ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
          ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
          ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    };
}
