package net.jalsavo.baseapp;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Shows catalog display units as tiles or a grid, acting as data source and delegate for both.
 * Cells, headers, footers and other decoration views come from the DataSource.
 */
public class ShowcaseObjectView extends ContainerObjectView
    implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    private String mAlternateName;
    protected BookcaseStorage mBookcaseStorage;
    private ArrayList<DisplayUnit> mCachedDisplayUnits;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private ArrayList<Drawable> mCellBackgroundColors;
    private ArrayList<Integer> mCellBorderColors;
    private float mCellBorderRadius;
    private float mCellBorderWidth;
    private String mDataKey;
    private String mDataPath;
    private String mDataScript;
    private Uri mDataURL;
    private ArrayList<DisplayUnit> mDisplayUnits;
    private int mFirstCell;
    private String mMembership;
    private String mName;
    private boolean mSearchMode;
    private ShowcaseObjectViewImpl mShowcaseView;
    CatalogSortRule mSortRule;
    private boolean mSortable;
    private ArrayList<Integer> mSortedArray;
    private String mSubcatalog;
    private boolean mUsesCollection;

    public interface DataSource {
        public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit category);

        public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit category);

        public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit category);

        public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit category);

        public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit, int index);

        public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit category);
    }

    public interface Delegate extends UIScrollView.Delegate {
        public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);

        public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
    }

    /**
     * The owner must be a StoreBaseView; any other owner makes this cast throw ClassCastException.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    public UIView getCellForDisplayUnitAtIndex(DisplayUnit displayUnit, int index) {
        return getDataSource().showcaseViewGetCellForDisplayUnit(this, displayUnit, index);
    }

    public Class getClassForCellAtIndex(int index) {
        return ShowcaseViewCell.class;
    }

    public Uri getDataURLForKeyword(String keyword, NSRange range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        // If the URL already carries a query, the extra parameters are appended with "&";
        // otherwise "?" starts a new query.
        String separator = NSURL.getQuery(mDataURL) != null ? "&" : "?";
        return NSURL.getURLWithString(String.format("%s%s%s", NSURL.getAbsoluteString(mDataURL), separator, queryString));
    }

    /**
     * In search mode indices address search results; otherwise they address the showcase data.
     */
    public DisplayUnit getDisplayUnitAtIndexForData(int index) {
        return mSearchMode ? getSearchResultAtIndex(index) : getDisplayUnitAtIndex(index);
    }

    public DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> identifiers) {
        // A sort rule is applied only when the view is sortable and no explicit sorted index array
        // is set. Otherwise the unsorted lookups are used. Each branch then picks collection or
        // showcase, with or without category. A null mMembership selects the overload that takes
        // no membership argument.
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
                }
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
            } else if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            } else {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            }
        } else if (mCategory != null) {
            if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
            }
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
        } else if (mUsesCollection) {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, mName, identifiers);
        } else {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, mName, identifiers);
        }
    }

    public DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> identifiers) {
        if (mSortable && mSortedArray == null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
                }
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, mName, mCategory.getIdentifier(), identifiers, getSortRule());
            } else if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            } else {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, mMembership, identifiers, getSortRule()) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, mName, identifiers, getSortRule());
            }
        } else if (mCategory != null) {
            if (mUsesCollection) {
                return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
            }
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, mName, mCategory.getIdentifier(), identifiers);
        } else if (mUsesCollection) {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, mName, identifiers);
        } else {
            return mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, mMembership, identifiers) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, mName, identifiers);
        }
    }

    public DisplayUnit getDisplayUnitForFocusedCell() {
        // The index is passed to getDisplayUnitAtIndexForCell, so it is relative to mFirstCell.
        int index = getIndexOfFocusedCell();
        // Integer.MAX_VALUE - 1 marks "no focused cell"
        return index != Integer.MAX_VALUE - 1 ? getDisplayUnitAtIndexForCell(index) : null;
    }

    public DisplayUnit getDisplayUnitAtIndexForCell(int index) {
        // Cell indices are relative to the first visible cell, while data indices are absolute.
        // With mFirstCell = 3, cell 0 reads data index 3.
        return mSearchMode ? getSearchResultAtIndex(mFirstCell + index) : getDisplayUnitAtIndex(mFirstCell + index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCatalog(int index) {
        if (mSortable && mSortedArray == null) {
            return mCategory != null ? mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, mName, mCategory.getIdentifier(), mSortRule) : mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, mName, mSortRule) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mMembership, mSortRule) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, mName, mSortRule);
        } else {
            return mCategory != null ? mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) : mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier()) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier(), mMembership) : mCatalog.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, mName, mCategory.getIdentifier()) : mUsesCollection ? mMembership != null ? mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName, mMembership) : mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName) : mMembership != null ? mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName, mMembership) : mCatalog.getDisplayUnitAtIndexInShowcaseOfName(index, mName);
        }
    }

    /**
     * Sources are tried in a fixed priority: an explicit list, then the sorted index array mapping
     * a position to a catalog index, then the catalog directly. The first two return null past
     * their end; the third leaves bounds to the catalog.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mDisplayUnits != null) {
            return index < mDisplayUnits.size() ? mDisplayUnits.get(index) : null;
        } else if (mSortedArray != null) {
            return index < mSortedArray.size() ? getDisplayUnitAtIndexInCatalog(mSortedArray.get(index)) : null;
        } else {
            return getDisplayUnitAtIndexInCatalog(index);
        }
    }

    /**
     * Cache slots hold null until loaded, and the list must already be at least index + 1 long,
     * since get() throws past its end. While background loading is pending, a transient
     * placeholder is returned and not cached, so a later call fetches the real unit. A null result
     * is not cached either, so that lookup repeats on every call.
     */
    public DisplayUnit getDisplayUnitAtIndexForImpl(int index) {
        if (mCachedDisplayUnits.get(index) != null) {
            return mCachedDisplayUnits.get(index);
        } else if (needsBackgroundLoading()) {
            return DisplayUnit.getTransient();
        } else {
            DisplayUnit iterator = getDisplayUnitAtIndexForData(index);
            if (iterator == null) {
                return iterator;
            }
            mCachedDisplayUnits.set(index, iterator);
            return iterator;
        }
    }

    public MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    /**
     * The category is searched in the main catalog first, and in the subcatalog only when that
     * fails and a subcatalog was given. In every other case subcatalogID becomes the catalog's own
     * identifier. When both lookups fail, a placeholder category unit is built instead of
     * returning null.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryID, String subcatalogID) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryID);
        String catalogID = mCatalog.getIdentifier();
        if (category == null && subcatalogID != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryID, subcatalogID);
        } else {
            subcatalogID = catalogID;
        }
        if (category != null) {
            return category;
        }
        // subcatalogID is reassigned above, so it cannot be captured by this anonymous
        // initializer; only categoryID, which stays effectively final, is.
        HashMap categoryProps = new HashMap<String, Object>() {
            {
                put("id", categoryID);
                put("has-own-sbml", "yes");
            }
        };
        return new DisplayUnit(categoryID, "category", subcatalogID, categoryProps);
    }

    /**
     * Here i is the cell index and mFirstCell + i is the cache index, which is why the bound is
     * size - mFirstCell. If mFirstCell is at or past the cache size, the loop never runs and null
     * is returned. Unloaded (null) slots are skipped, and the first match wins.
     */
    public ShowcaseViewCell getCellForIdentifier(String identifier) {
        for (int i = 0; i < mCachedDisplayUnits.size() - mFirstCell; i++) {
            DisplayUnit iterator = mCachedDisplayUnits.get(mFirstCell + i);
            if (iterator != null && iterator.getIdentifier().equals(identifier)) {
                return mShowcaseView.getViewForCellAtIndex(i);
            }
        }
        return null;
    }

    /**
     * This has the same lookup and fallback rules as getCategoryForIdentifierInSubcatalog, but the
     * identifiers come from the action's properties. Null is returned only when there is no
     * "category" property.
     */
    public DisplayUnit getCategoryForParams(PapyrusActionParams actionParam) {
        String category = actionParam.valueForProperty("category");
        if (category == null) {
            return null;
        }

        DisplayUnit iterator = mCatalog.getCategoryForIdentifier(category);
        String subcatalog = actionParam.valueForProperty("subcatalog");
        String catalogID = mCatalog.getIdentifier();
        if (iterator == null && subcatalog != null) {
            iterator = mCatalog.getCategoryForIdentifierInSubcatalog(category, subcatalog);
        } else {
            subcatalog = catalogID;
        }
        if (iterator != null) {
            return iterator;
        }

        // Only category is captured here because subcatalog is reassigned above.
        HashMap categoryProps = new HashMap<String, Object>() {
            {
                put("id", category);
                put("has-own-sbml", "yes");
            }
        };
        return new DisplayUnit(category, "category", subcatalog, categoryProps);
    }

    /**
     * Properties are read as cell-background-1, cell-background-2, and so on, stopping at the
     * first missing number. If only 1 and 3 are set, the result holds just one entry. With no
     * cell-background-1 the list is empty, never null.
     */
    public ArrayList<Drawable> getCellBackgroundColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Drawable> colorArray = new ArrayList<Drawable>();
        for (int i = 1; ; i++) {
            String propertyName = String.format("cell-background-%d", Integer.valueOf(i));
            String value = valueForProperty(propertyName, null);
            if (value == null) {
                return colorArray;
            }
            colorArray.add(getColorForValue(value));
        }
    }

    /**
     * This uses the same numbering rule as the background colors: the scan stops at the first
     * missing cell-border-color-N, so a gap drops every later entry.
     */
    public ArrayList<Integer> getCellBorderColorsWithHelper(PapyrusObjectHelper objectHelper) {
        ArrayList<Integer> colorArray = new ArrayList<Integer>();
        for (int i = 1; ; i++) {
            String propertyName = String.format("cell-border-color-%d", Integer.valueOf(i));
            String value = valueForProperty(propertyName, null);
            if (value == null) {
                return colorArray;
            }
            colorArray.add(Integer.valueOf(UIColor.getColorFromString(value)));
        }
    }

    /**
     * A leading "#" means a color string; anything else is tried as an image name. An unresolvable
     * value yields a transparent drawable rather than null, so every list entry stays usable and
     * keeps its position.
     */
    public Drawable getColorForValue(String stringValue) {
        if (stringValue.startsWith("#")) {
            return new ColorDrawable(UIColor.getColorFromString(stringValue));
        }
        UIImage image = this.getImageNamed(stringValue, false);
        if (image != null) {
            return image.getDrawable();
        }
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * Later puts override earlier ones. Keys from the display unit's own data dictionary replace
     * the catalog, category and alternate-name entries, and actionParam replaces everything. The
     * subcatalog is only added when a category is set. displayUnit must not be null.
     */
    public HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> actionParam, DisplayUnit displayUnit) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("display-unit", displayUnit.getIdentifier());
        p.put("catalog", mCatalog.getIdentifier());
        if (mCategory != null) {
            if (mSubcatalog != null) {
                p.put("subcatalog", mSubcatalog);
            }
            p.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName!=null) {
            p.put("alternate-name", mAlternateName);
        }
        p.putAll(displayUnit.getDataDict());
        if (actionParam != null) {
            p.putAll(actionParam);
        }
        return p;
    }

    public ArrayList<Drawable> getCellBackgroundColors() {
        return mCellBackgroundColors;
    }

    public float getCellBorderWidth() {
        return mCellBorderWidth;
    }

    public float getCellBorderRadius() {
        return mCellBorderRadius;
    }

    public Uri getDataURL() {
        return mDataURL;
    }

    public String getDataScript() {
        return mDataScript;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public ArrayList<Integer> getCellBorderColors() {
        return mCellBorderColors;
    }

}
