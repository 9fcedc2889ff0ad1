package net.jalsavo.baseapp;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Showcase container that lists catalog display units in a tile or grid view. It also owns the
 * header, footer, toolbar, empty and search-intro views that object lookups search through.
 */
public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    /**
     * Supplies the per-display-unit views. The cell call also gets the cell index.
     */
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit, int i);
    }

    /**
     * Receives cell selection and long-press by cell index, plus the scroll callbacks it inherits.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int i);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int i);
    }

    /**
     * Number of real cells, without the padding cells. It is recorded on each tile-count query.
     */
    private int mActualNumberOfCells;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private boolean mClearsWhenSearch;
    private ShowcaseEmptyView mEmptyView;
    private int mFirstCell;
    private int mMaxCellCount;
    private String mMembership;
    private String mName;
    private float mPageControlHeight;
    private Side mPageControlMargin;
    private BKGeometry.BKGravity mPageControlPosition;
    private Size mPageDotSize;
    private float mPageDotSpacing;
    private ShowcaseSearchIntroView mSearchIntroView;
    private ArrayList<DisplayUnit> mSearchResults;
    private ShowcaseObjectViewImpl mShowcaseView;
    private ShowcaseToolbarView mToolbarView;
    private boolean mUsesCollection;

    /**
     * Picks one of eight catalog counts. It goes by whether a category is set, collection versus
     * showcase, and whether a membership is set. Only the count is restricted to the given series.
     */
    public int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList) {
        if (this.mCategory != null) {
            if (this.mUsesCollection) {
                if (this.mMembership != null) {
                    return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), this.mMembership, seriesList);
                }
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), seriesList);
            } else if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), this.mMembership, seriesList);
            } else {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(this.mName, this.mCategory.getIdentifier(), seriesList);
            }
        } else if (this.mUsesCollection) {
            if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(this.mName, this.mMembership, seriesList);
            }
            return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(this.mName, seriesList);
        } else if (this.mMembership != null) {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(this.mName, this.mMembership, seriesList);
        } else {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(this.mName, seriesList);
        }
    }

    /**
     * Same eight-way dispatch as the series count, but with no series filter.
     */
    public int getNumberOfDisplayUnitsInCatalog() {
        if (this.mCategory != null) {
            if (this.mUsesCollection) {
                if (this.mMembership != null) {
                    return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(this.mName, this.mCategory.getIdentifier(), this.mMembership);
                }
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(this.mName, this.mCategory.getIdentifier());
            } else if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(this.mName, this.mCategory.getIdentifier(), this.mMembership);
            } else {
                return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(this.mName, this.mCategory.getIdentifier());
            }
        } else if (this.mUsesCollection) {
            if (this.mMembership != null) {
                return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfName(this.mName, this.mMembership);
            }
            return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfName(this.mName);
        } else if (this.mMembership != null) {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(this.mName, this.mMembership);
        } else {
            return this.mCatalog.getNumberOfDisplayUnitsInShowcaseOfName(this.mName);
        }
    }

    /**
     * Counts the blank cells that fill out the last row, column or page, so a partial group is
     * drawn full. Views that are not tile views never get padding.
     */
    public int getNumberOfEmptyCellsForActualCount(int nActualCount) {
        int nMod;
        if (!(this.mShowcaseView instanceof BKTileView)) {
            return 0;
        }
        BKTileView bkTileView = (BKTileView) this.mShowcaseView;
        // Rows only: pad to a multiple of the row count. With 3 rows and 7 units, 7 % 3 = 1, so 2
        // empty cells.
        if (bkTileView.getNumberOfRows() > 0 && bkTileView.getNumberOfColumns() == 0) {
            nMod = nActualCount % bkTileView.getNumberOfRows();
            if (nMod > 0) {
                return bkTileView.getNumberOfRows() - nMod;
            }
            return 0;
        } else if (bkTileView.getNumberOfColumns() <= 0 || bkTileView.getNumberOfRows() != 0) {
            if (bkTileView.getNumberOfRows() <= 0 || bkTileView.getNumberOfColumns() <= 0) {
                return 0;
            }
            nMod = nActualCount % (bkTileView.getNumberOfRows() * bkTileView.getNumberOfColumns());
            if (nMod > 0) {
                return bkTileView.getNumberOfRows() * bkTileView.getNumberOfColumns() - nMod;
            }
            return 0;
        } else {
            // Columns only. With 4 columns and 10 units, 10 % 4 = 2, so 2 empty cells.
            nMod = nActualCount % bkTileView.getNumberOfColumns();
            if (nMod > 0) {
                return bkTileView.getNumberOfColumns() - nMod;
            }
            return 0;
        }
    }

    /**
     * A null result list means no search has run. Then the count is 0 when the view clears on
     * search, or the full unit count otherwise. An empty list returns 0.
     */
    public int getNumberOfSearchResults() {
        if (this.mSearchResults != null) {
            return this.mSearchResults.size();
        }
        if (this.mClearsWhenSearch) {
            return 0;
        }
        return getNumberOfDisplayUnits();
    }

    @Override // net.jalsavo.basekit.BKTileView.DataSource
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        // Drops the first mFirstCell units, then caps the rest at mMaxCellCount. A value of 0 or
        // less turns either step off. With 20 units, first cell 3 and max 10, the result is 10.
        int nCount = getNumberOfDisplayUnitsForImpl();
        if (this.mFirstCell > 0) {
            // The min keeps the count from going negative when mFirstCell exceeds the units. With
            // 5 units and first cell 8, the result is 0.
            nCount -= Math.min(this.mFirstCell, nCount);
        }
        if (this.mMaxCellCount > 0) {
            nCount = Math.min(this.mMaxCellCount, nCount);
        }
        // Must be stored before the padding is added, so it counts only real units.
        this.mActualNumberOfCells = nCount;
        return nCount + getNumberOfEmptyCellsForActualCount(nCount);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;
        // Search order is header, footer, toolbar, empty view, search intro, then visible cells,
        // and the first match wins. Cells scrolled out of view are not searched. Each visible cell
        // is cast to ShowcaseViewCell, so only such cells may appear here.
        synchronized (this) {
            if ((this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) && (objectView = ((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if ((this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) && (objectView = ((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mToolbarView != null && (objectView = this.mToolbarView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mEmptyView != null && (objectView = this.mEmptyView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            if (this.mSearchIntroView != null && (objectView = this.mSearchIntroView.getObjectViewForIdentifier(identifier)) != null) {
                return objectView;
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                PapyrusObjectView objectView2 = ((ShowcaseViewCell) cellView).getObjectViewForIdentifier(identifier);
                if (objectView2 != null) {
                    return objectView2;
                }
            }
        }
        // Reached only when no child view matched. The superclass lookup runs outside the lock.
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView;
        // Uses the same search order and first-match rule as the identifier lookup.
        synchronized (this) {
            if ((this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) && (objectView = ((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if ((this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) && (objectView = ((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mToolbarView != null && (objectView = this.mToolbarView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mEmptyView != null && (objectView = this.mEmptyView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            if (this.mSearchIntroView != null && (objectView = this.mSearchIntroView.getObjectViewForScreenshot()) != null) {
                return objectView;
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                PapyrusObjectView objectView2 = ((ShowcaseViewCell) cellView).getObjectViewForScreenshot();
                if (objectView2 != null) {
                    return objectView2;
                }
            }
        }
        return super.getObjectViewForScreenshot();
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The superclass result is extended in place with matches from every child and every
        // visible cell. Duplicates are not filtered.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                objectViews.addAll(((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewsForGroup(group));
            }
            if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                objectViews.addAll(((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewsForGroup(group));
            }
            if (this.mToolbarView != null) {
                objectViews.addAll(this.mToolbarView.getObjectViewsForGroup(group));
            }
            if (this.mEmptyView != null) {
                objectViews.addAll(this.mEmptyView.getObjectViewsForGroup(group));
            }
            if (this.mSearchIntroView != null) {
                objectViews.addAll(this.mSearchIntroView.getObjectViewsForGroup(group));
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    objectViews.addAll(((ShowcaseViewCell) cellView).getObjectViewsForGroup(group));
                }
            }
            return objectViews;
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Collects in the same order as the group lookup, with the same in-place extension of the
        // superclass list.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            if (this.mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
                objectViews.addAll(((ShowcaseHeaderView) this.mShowcaseView.getHeaderView()).getObjectViewsForOwner(owner));
            }
            if (this.mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
                objectViews.addAll(((ShowcaseFooterView) this.mShowcaseView.getFooterView()).getObjectViewsForOwner(owner));
            }
            if (this.mToolbarView != null) {
                objectViews.addAll(this.mToolbarView.getObjectViewsForOwner(owner));
            }
            if (this.mEmptyView != null) {
                objectViews.addAll(this.mEmptyView.getObjectViewsForOwner(owner));
            }
            if (this.mSearchIntroView != null) {
                objectViews.addAll(this.mSearchIntroView.getObjectViewsForOwner(owner));
            }
            for (View cellView : this.mShowcaseView.getVisibleCells()) {
                if (cellView instanceof ShowcaseViewCell) {
                    objectViews.addAll(((ShowcaseViewCell) cellView).getObjectViewsForOwner(owner));
                }
            }
            return objectViews;
        }
    }

    public float getPageControlHeight() {
        return this.mPageControlHeight;
    }

    public Side getPageControlMargin() {
        return this.mPageControlMargin;
    }

    public BKGeometry.BKGravity getPageControlPosition() {
        return this.mPageControlPosition;
    }

    public Size getPageDotSize() {
        return this.mPageDotSize;
    }

    public float getPageDotSpacing() {
        return this.mPageDotSpacing;
    }

    /**
     * Looks in the unit's own data first. Next comes the template-specific property
     * "params-when-long-pressed@<template>", then the plain property. The template must not be
     * null here.
     */
    public HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                params = paramsForProperty(String.format("params-when-long-pressed@%s", template));
            }
            if (params.size() == 0) {
                return paramsForProperty("params-when-long-pressed");
            }
        }
        return params;
    }

    public HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");
        // For selection, a bare "params" entry in the unit's data also counts before any property
        // fallback.
        if (params.size() == 0) {
            params = NSDictionary.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                params = paramsForProperty(String.format("params-when-selected@%s", template));
            }
            if (params.size() == 0) {
                return paramsForProperty("params-when-selected");
            }
        }
        return params;
    }

    public String getPositionWhenFocusForDisplayUnit(DisplayUnit displayUnit) {
        String position = NSDictionary.getStringForKey(displayUnit.getDataDict(), "position-when-focus", "");
        if (position.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            // A non-empty template with no template-specific value goes straight to the plain
            // property. A null or empty template reaches the same fallback below. Either way the
            // default is "center".
            if (!(template == null || template.length() <= 0 || (position = valueForProperty(String.format("position-when-focus@%s", template), "")).length() != 0)) {
                return valueForProperty("position-when-focus", "center");
            }
            if (position.length() == 0) {
                return valueForProperty("position-when-focus", "center");
            }
            return position;
        }
        return position;
    }

    /**
     * Builds location and length, then optional keyword, sortkey and sortorder. For location 40
     * and length 20 with no keyword or sort, the result is "location=40&length=20".
     */
    public String getQueryStringAtRange(NSRange range, String keyword, CatalogSortRule sortRule) {
        StringBuilder queryString = new StringBuilder();
        queryString.append(String.format("location=%d", Long.valueOf(range.location)));
        queryString.append("&");
        queryString.append(String.format("length=%d", Long.valueOf(range.length)));
        if (keyword != null) {
            queryString.append("&");
            // Only the keyword is URL-encoded. The sort key is inserted as given.
            queryString.append(String.format("keyword=%s", NSString.URLEncodedString(keyword)));
        }
        if (sortRule != null) {
            queryString.append("&");
            queryString.append(String.format("sortkey=%s", sortRule.sortKey));
            String sortOrderStr = valueForSortOrder(sortRule.sortOrder);
            // The sortorder parameter is left out when the sort order has no string form.
            if (sortOrderStr != null) {
                queryString.append("&");
                queryString.append(String.format("sortorder=%s", sortOrderStr));
            }
        }
        return queryString.toString();
    }

    public UIView getReloadView() {
        // The owner must be a StoreBaseView, because its delegate is handed to the reload view.
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());
        moreView.setDelegate(((StoreBaseView) getOwner()).getDelegate());
        moreView.setOwner(this);
        moreView.setAutoresizingMask(2);
        moreView.setType("reload", this.mCatalog);
        // Sized before didAppear, so the view has its final size when it appears.
        moreView.sizeToFit();
        moreView.didAppear();
        return moreView;
    }

    /**
     * Always returns five positional arguments: keyword, location, length, sort key and sort
     * order. Missing values are passed as null so the later positions do not shift.
     */
    public ArrayList<Object> getScriptArgumentsForKeyword(BKScriptContext ctx, String keyword, NSRange range, CatalogSortRule sortRule) {
        String sortOrder = null;
        ArrayList<Object> arguments = new ArrayList<>();
        arguments.add(keyword);
        arguments.add(Long.valueOf(range.location));
        arguments.add(Long.valueOf(range.length));
        if (sortRule != null) {
            arguments.add(sortRule.sortKey);
            sortOrder = valueForSortOrder(sortRule.sortOrder);
        } else {
            arguments.add(null);
        }
        arguments.add(sortOrder);
        return arguments;
    }

    public String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        // Fallback order is the unit data, then "script-when-long-pressed@<template>", then the
        // plain property. The template must not be null here.
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed", "");
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                script = valueForProperty(String.format("script-when-long-pressed@%s", template));
            }
            if (script.length() == 0) {
                return valueForProperty("script-when-long-pressed");
            }
        }
        return script;
    }

    public String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script-when-selected", "");
        // For selection, a bare "script" entry in the unit's data is tried before any property
        // fallback.
        if (script.length() == 0) {
            script = NSDictionary.getStringForKey(displayUnit.getDataDict(), "script", "");
        }
        if (script.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);
            if (template.length() > 0) {
                script = valueForProperty(String.format("script-when-selected@%s", template));
            }
            if (script.length() == 0) {
                return valueForProperty("script-when-selected");
            }
        }
        return script;
    }
}
