package net.jalsavo.baseapp;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as data source and delegate for both a tile view and a grid view. Cell indexes are offset
 * from display-unit indexes by mFirstCell, so cell 0 is display unit mFirstCell.
 */
public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    String mKeywordToSearch;
    private UIView mReloadView;
    private boolean mSearchMode;
    protected MyBooksStorage mBooksStorage;
    protected HistoryList mHistoryList;

    private ArrayList<DisplayUnit> mSearchResults;
    private ArrayList<DisplayUnit> mDisplayUnits;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;
    private ArrayList<Integer> mSortedArray;
    private ArrayList<Boolean> mSelectedArray;

    private DisplayUnit mDisplayUnitForSubviews;

    private String mFocusedCell;
    private boolean mHistoryEnabled;
    private RunBlock mLoadingHandler;
    private int mFocusedIndex;
    private int mLoadSignature;

    private float mHeaderHeight;
    private float mHeaderWidth;

    private ShowcaseObjectViewImpl mShowcaseView;

    private int mHiddenHeaderColor;
    private UIImage mHiddenHeaderImage;

    private int mHiddenFooterColor;
    private UIImage mHiddenFooterImage;

    private ShowcaseToolbarView mToolbarView;
    private ShowcaseEmptyView mEmptyView;
    private ShowcaseSearchIntroView mSearchIntroView;

    private boolean mDataDownloadable;
    private boolean mSeriesMode;

    private int mMaxCellCount;
    private int mFirstCell;
    private int mMoreCount;

    private StoreCatalog mCatalog;
    private String mName;
    private String mMembership;
    private DisplayUnit mCategory;
    private boolean mUsesCollection;

    public UIView getLoadMoreView() {

        // A new view is built on every call. The owner must be a StoreBaseView, because its
        // delegate is handed to the view.
        ShowcaseMoreView loadMoreView = new ShowcaseMoreView(getContext(), getBounds());

        loadMoreView.setDelegate(((StoreBaseView)getOwner()).getDelegate());
        loadMoreView.setOwner(this);
        loadMoreView.setAutoresizingMask(2);
        loadMoreView.setType("loadmore", mCatalog);
        loadMoreView.sizeToFit();
        loadMoreView.didAppear();

        return loadMoreView;

    }

    public int getIndexOfCell(ShowcaseViewCell cellView) {

        // This will work only if the cell is currently visible.
        int index = mShowcaseView.getIndexOfCell(cellView);
        // 2147483646 is the not-found index used throughout this class;
        // getIndexOfCellForIdentifier returns it too.
        if (index != 2147483646) return index;

        // Use an alternative way. If the cell is ShowcaseViewCell, it can have its own index.
        return cellView.getIndex();

    }

    public float getHeaderHeight() {
        return mHeaderHeight;
    }

    public UIView getHeaderViewForDisplayUnit(DisplayUnit displayUnit) {
        return getDataSource().showcaseViewGetHeaderViewForDisplayUnit(this, displayUnit);
    }

    public int getNumberOfCells() {
        return mShowcaseView.getNumberOfCells();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {

        // Lookup order is header, footer, toolbar, empty view, search intro, then visible cells,
        // and the first non-null result wins. Only visible cells are asked, and each one is cast
        // to ShowcaseViewCell.
        if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
            HashMap<String, Object> formData = ((ShowcaseHeaderView) mShowcaseView.getHeaderView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
            HashMap<String, Object> formData = ((ShowcaseFooterView) mShowcaseView.getFooterView()).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mToolbarView != null) {
            HashMap<String, Object> formData = mToolbarView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mEmptyView != null) {
            HashMap<String, Object> formData = mEmptyView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        if (mSearchIntroView != null) {
            HashMap<String, Object> formData = mSearchIntroView.getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        for (View cellView : mShowcaseView.getVisibleCells()) {
            HashMap<String, Object> formData = ((ShowcaseViewCell)cellView).getFormDataForIdentifier(identifier);
            if (formData != null) return formData;
        }

        return super.getFormDataForIdentifier(identifier);

    }

    @Override
    public StoreBaseView getHostViewForObjectView(ContainerObjectView objectView) {

        // Same search order as getFormDataForIdentifier, done under this object's lock. The super
        // call runs after the lock is released.
        synchronized (this) {
            if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                StoreBaseView hostView = ((ShowcaseHeaderView) mShowcaseView.getHeaderView()).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                StoreBaseView hostView = ((ShowcaseFooterView) mShowcaseView.getFooterView()).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mEmptyView != null) {
                StoreBaseView hostView = mEmptyView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            if (mSearchIntroView != null) {
                StoreBaseView hostView = mSearchIntroView.getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }

            for (View cellView : mShowcaseView.getVisibleCells()) {
                StoreBaseView hostView = ((ShowcaseViewCell)cellView).getHostViewForObjectView(objectView);
                if (hostView != null) return hostView;
            }
        }

        return super.getHostViewForObjectView(objectView);

    }

    public String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {

        String formName;

        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed", "");
        if (formName.length() > 0) {
            return formName;
        }

        // The template-specific property is tried before the plain one. With template "grid" the
        // key is "form-when-long-pressed@grid". When the tag is empty, formName is still the empty
        // default from the data dict, so the code falls through to the plain property.
        String displayUnitTag = getTemplateForDisplayUnit(displayUnit);

        if (displayUnitTag.length() > 0) {
            formName = valueForProperty(String.format("form-when-long-pressed@%s", displayUnitTag));
        }

        if (formName.length() > 0) {
            return formName;
        }

        return valueForProperty("form-when-long-pressed");

    }

    public String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {

        String formName;

        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form-when-selected", "");
        if (formName.length() > 0) {
            return formName;
        }

        // Selection also accepts the generic "form" key as a second choice; long press does not.
        formName = NSDictionary.getStringForKey(displayUnit.getDataDict(), "form", "");
        if (formName.length() > 0) {
            return formName;
        }

        String displayUnitTag = getTemplateForDisplayUnit(displayUnit);

        if (displayUnitTag.length() > 0) {
            formName = valueForProperty(String.format("form-when-selected@%s", displayUnitTag));
        }

        if (formName.length() > 0) {
            return formName;
        }

        return valueForProperty("form-when-selected");

    }

    @Override
    public String getNavibarTitle() {

        DisplayUnit displayUnit = getDisplayUnitForFocusedCell();

        if (displayUnit != null) {
            String title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "navibar-title");
            // An empty "navibar-title" counts as missing, so "title" is used instead.
            if (title == null || title.length() == 0) {
                title = NSDictionary.getStringForKey(displayUnit.getDataDict(), "title");
            }
            return title;
        }

        return super.getNavibarTitle();

    }

    /*
     * The index of a cell which has its representing display unit the focused display unit.
     */
    public int getIndexOfFocusedCell() {

        // When no index is stored, a focus by name or by history is resolved with a linear scan on
        // every call. The scan returns the first match and does not store it. Otherwise the stored
        // value is returned, which may be the not-found index.
        if (mFocusedIndex == 2147483646) {
            if (mFocusedCell != null || mHistoryEnabled) {
                for (int index = 0; index < (getNumberOfDisplayUnits() - mFirstCell); index++) {
                    if (isFocusedCellForDisplayUnit(null, getDisplayUnitAtIndexForCell(index))) {
                        return index;
                    }
                }
            }
        }

        return mFocusedIndex;

    }

    /*
     * The index of a cell which represents a display unit with the given identifier.
     */
    public int getIndexOfCellForIdentifier(String identifier) {

        // In search mode, search results are checked first. If the identifier is not among them,
        // the cached display units are still searched. The identifier must be non-null because
        // equals is called on it.
        if (mSearchMode && mSearchResults != null) {
            for (int index = 0; index < (mSearchResults.size() - mFirstCell); index++) {
                // Cell index maps to list position mFirstCell + index. With mFirstCell 2, cell 0
                // is element 2. If mFirstCell exceeds the list size, the loop does not run.
                DisplayUnit displayUnit = mSearchResults.get(mFirstCell + index);
                if (identifier.equals(displayUnit.getIdentifier())) {
                    return index;
                }
            }
        }

        for (int index = 0; index < (mCachedDisplayUnits.size() - mFirstCell); index++) {
            DisplayUnit displayUnit = mCachedDisplayUnits.get(mFirstCell + index);
            if (displayUnit != null && displayUnit.getIdentifier().equals(identifier)) {
                return index;
            }
        }

        return 2147483646;

    }

    public ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {

        // Builds new dictionaries in the same order and leaves the input untouched. Every element
        // must be a HashMap<String, Object>, and every value is read as a string before decoding.
        ArrayList<Object> decodedDataArray = new ArrayList<>(dataArray.size());
        for (Object data : dataArray) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dataDict = (HashMap<String, Object>)data;
            HashMap<String, Object> decodedDataDict = new HashMap<>();
            for (String key : dataDict.keySet()) {
                String value = NSDictionary.getStringForKey(dataDict, key);
                decodedDataDict.put(key, NSString.HTMLDecodedString(value));
            }
            decodedDataArray.add(decodedDataDict);
        }

        return decodedDataArray;

    }

    public DisplayUnit getHeaderDisplayUnit() {

        // A display unit containing the data for the header.

        DisplayUnit headerDisplayUnit = null;

        // Source precedence is the "header-display-unit" property, then mCategory, then
        // mDisplayUnitForSubviews.
        String identifier = valueForProperty("header-display-unit", null);

        if (identifier != null) {
            headerDisplayUnit = getDisplayUnitForIdentifier(identifier);
            if (mDisplayUnitForSubviews != null) {
                headerDisplayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else if (mCategory != null) {
            // This is mCategory itself, not a copy, so prependDataDict changes the category unit
            // in place on every call.
            headerDisplayUnit = mCategory;
            if (mDisplayUnitForSubviews != null) {
                headerDisplayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else if (mDisplayUnitForSubviews != null) {
            headerDisplayUnit = mDisplayUnitForSubviews;
        }
        
        return headerDisplayUnit;
        
    }

    public int getNumberOfDisplayUnits() {

        // Precedence is explicit display units, then sorted indexes, then the catalog count. This
        // can differ from getNumberOfDisplayUnitsForImpl, which counts mCachedDisplayUnits.
        if (mDisplayUnits != null) {
            return mDisplayUnits.size();
        }

        if (mSortedArray != null) {
            return mSortedArray.size();
        }

        return getNumberOfDisplayUnitsInCatalog();

    }

    public int getNumberOfDisplayUnitsForImpl() {
        return mCachedDisplayUnits.size();
    }

    public float getHeaderWidth() {
        return mHeaderWidth;
    }

    public int getHiddenFooterColor() {
        return mHiddenFooterColor;
    }

    public UIImage getHiddenFooterImage() {
        return mHiddenFooterImage;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    @Override
    public UIView getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    public int getHiddenHeaderColor() {
        return mHiddenHeaderColor;
    }

    public UIImage getHiddenHeaderImage() {
        return mHiddenHeaderImage;
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        // When data can be downloaded, the reload view takes the hidden-header slot and is kept in
        // mReloadView. Otherwise the grid gets no hidden header at all.
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else
            return null;
    }

    @Override
    public UIView getHiddenViewForHeaderInTileView(BKTileView tileView) {
        if (mDataDownloadable) {
            mReloadView = getReloadView();
            return mReloadView;
        } else {
            // getHiddenHeaderView and getHiddenFooterView return null here and serve as hooks for
            // subclasses.
            return getHiddenHeaderView();
        }
    }

    public UIView getHiddenHeaderView() {
        return null;
    }

    public UIView getHiddenFooterView() {
        return null;
    }

    public RunBlock getLoadingHandler() {
        return mLoadingHandler;
    }

    public int getLoadSignature() {
        return mLoadSignature;
    }

    public int getMaxCellCount() {
        return mMaxCellCount;
    }

    public String getName() {
        return mName;
    }

    public String getMembership() {
        return mMembership;
    }

    public int getMoreCount() {
        return mMoreCount;
    }

    public IndexSet getIndexesForSelectedCells() {

        IndexSet indexes = new IndexSet();

        // A non-null entry marks a selected cell. Returned indexes are cell indexes, already
        // shifted by mFirstCell.
        for (int index = 0; index < (mSelectedArray.size() - mFirstCell); index++) {
            if (mSelectedArray.get(mFirstCell + index) != null) {
                indexes.add(index);
            }
        }

        return indexes;

    }

    public IndexSet getIndexesForActionWithParams(PapyrusActionParams params) {

        // An explicit "display-unit" parameter overrides the selection. An unknown identifier
        // yields an empty set rather than the selected cells.
        String identifier = params.valueForProperty("display-unit");
        if (identifier != null) {
            int index = getIndexOfCellForIdentifier(identifier);
            if (index != 2147483646) {
                return IndexSet.getIndexSetWithIndex(index);
            } else {
                return new IndexSet();
            }
        } else {
            return getIndexesForSelectedCells();
        }

    }

    public String getIdentifierForCurrentItem() {
        // A current item exists only in series mode with a history list; otherwise the result is
        // null.
        if (mSeriesMode && mHistoryList != null) {
            return mHistoryList.getRecentItem();
        }
        return null;
    }

    public MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {

        // "item" takes precedence over "series". If both are missing or empty, the result is null.
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }

        if (identifier.length() > 0) {
            return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
        }

        return null;

    }

    public MyBooksItem getItemForDisplayUnitAtIndex(int index) {

        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);

        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
        if (identifier.length() == 0) {
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series", "");
        }

        if (identifier.length() > 0) {
            return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
        }

        return null;

    }

    public MyBooksItem getItemForIdentifierInBookcase(String identifier, MyBooksItemList bookcase) {

        // Fall back to the storage when the bookcase doesn't hold the item.
        MyBooksItem item = bookcase.getItemForIdentifier(identifier);
        if (item == null) {
            return mBooksStorage.getItemForIdentifier(identifier);
        }

        return item;

    }

    public ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {

        final ArrayList<MyBooksItem> items = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {

                MyBooksItem item = getItemForDisplayUnitAtIndex(index);

                // Groups are flattened into their member items. Any other result, including null,
                // is added as is.
                if (item instanceof MyBooksGroup) {
                    MyBooksGroup group = (MyBooksGroup)item;
                    items.addAll(group.getItems());
                } else {
                    items.add(item);
                }

            }
        });

        return items;

    }

    public String getKeywordToSearch() {
        return mKeywordToSearch;
    }

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        int numberOfCells = getNumberOfDisplayUnitsForImpl();
        // The offset is subtracted only when there are at least mFirstCell units, and the count is
        // then capped by a positive mMaxCellCount. For example, 10 units with mFirstCell 3 and
        // mMaxCellCount 5 give min(5, 7) = 5 boxes.
        if (mFirstCell > 0 && numberOfCells >= mFirstCell) {
            numberOfCells -= mFirstCell;
        }

        if (mMaxCellCount > 0) {
            return Math.min(mMaxCellCount, numberOfCells);
        } else {
            return numberOfCells;
        }
    }

    public int getNumberOfDisplayUnitsForItemList(ArrayList<String> items) {

        // A category narrows the query to that category's identifier. mUsesCollection chooses the
        // collection query over the showcase query. Membership is passed only when it is set.
        if (mCategory != null) {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(mName, mCategory.getIdentifier(), items);
                }
            }
        } else {
            if (mUsesCollection) {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(mName, items);
                }
            } else {
                if (mMembership != null) {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, mMembership, items);
                } else {
                    return mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(mName, items);
                }
            }
        }

    }

}
