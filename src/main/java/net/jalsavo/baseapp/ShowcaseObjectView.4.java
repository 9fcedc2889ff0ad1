package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Lays out display units from a StoreCatalog, or from an explicit list, as tiles or a grid. It
 * serves as data source and delegate for both BKTileView and BKGridView.
 */
public class ShowcaseObjectView extends ContainerObjectView implements BKTileView.DataSource, BKTileView.Delegate,  BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the views for each display unit. Cells are also chosen by an integer cell type.
     */
    public interface DataSource {
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellType);
    }

    /**
     * Receives cell selection and long-press events by cell index, on top of the scroll view
     * callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);
    }

    private StoreCatalog mCatalog = null;
    private DisplayUnit mCategory = null;
    private DisplayUnit mDisplayUnitForSubviews = null;
    private String mName;
    private String mMembership = null;
    private boolean mUsesCollection = false;
    private boolean mSearchMode = false;
    private String mSubcatalog = null;
    private boolean mSeriesMode = false;

    private ArrayList<DisplayUnit> mDisplayUnits = null;
    private ArrayList<Integer> mSortedArray = null;

    protected HistoryList mHistoryList = null;

    private int mActualNumberOfCells;
    private float mFooterHeight = 0f;
    private float mFooterWidth = 0f;
    private UIImage mDividerImage = null;
    private boolean mSortable = false;
    private String mAppearance;
    private boolean mSearchingKeyword = false;
    CatalogSortRule mSortRule;
    private String mFocusedCell;
    private int mFirstCell;
    private boolean mLoadingCells = false;

    /**
     * Never returns null. An identifier the catalog does not know becomes a "showcase" unit named
     * after this view, carrying the identifier and marked as having its own SBML.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String displayUnitID) {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitID);
        if (displayUnit == null) {
            // Not in the catalog: build a showcase unit that carries its own SBML
            displayUnit = new DisplayUnit(displayUnitID, "showcase", mName, new HashMap<String, Object>() {{
                put("id", displayUnitID);
                put("has-own-sbml", "yes");
            }});
        }
        return displayUnit;
    }

    /**
     * Both "id" and "series" hold the history list identifier. "recent-item" is added only when
     * the list has one, so consumers must handle its absence.
     */
    public DisplayUnit getDisplayUnitForSeries(HistoryList historyList) {
        HashMap<String, Object> dataDict = new HashMap<>();
        dataDict.put("id", historyList.getIdentifier());
        dataDict.put("series", historyList.getIdentifier());
        if (historyList.getRecentItem() != null) {
            dataDict.put("recent-item", historyList.getRecentItem());
        }
        return new DisplayUnit(historyList.getIdentifier(), "showcase", "series", dataDict);
    }

    public DisplayUnit getDisplayUnitForSubviews() {
        // Returns null unless series mode is on and a history list is set; callers of the empty
        // and footer units fall back to this.
        if (mSeriesMode && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        }
        return null;
    }

    /*
     * mDisplayUnitsが非nilならそれを、そうでなければcatalogから取得する。
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Once mDisplayUnits is set, it takes over from the catalog entirely, even if it is empty.
        if (mDisplayUnits != null) {
            IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
            // Accepts a range whose end equals the list size, since the end is exclusive. With 10
            // units, location 8 and length 2 give max 10 and pass. Max 11 returns null rather than
            // a shortened list.
            if (range.getMax() < mDisplayUnits.size()+1) {
                return NSArray.getObjectsAtIndexes(mDisplayUnits, indexSet);
            } else {
                return null;
            }
        } else {
            return getDisplayUnitsAtRangeInCatalog(range);
        }
    }

    /**
     * Picks one of eight catalog queries from three switches: category or none, collection or
     * showcase, and with or without a membership. Each query gets both the range and the item
     * identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemIdentifiers) {
        // The sort rule is applied only when sorting is enabled and mSortedArray is null. In every
        // other case the unsorted catalog query is used, even when mSortable is true.
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                // カテゴリー＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリー＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), itemIdentifiers, getSortRule());
                    }
                }
            } else {
                // カテゴリーなし＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, mMembership, itemIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, mName, itemIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            // Unsorted path, reached when sorting is off or mSortedArray is already set.
            if (mCategory != null) {
                // カテゴリー＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                } else {
                    // カテゴリー＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, mName, mCategory.getIdentifier(), itemIdentifiers);
                    }
                }
            } else {
                // カテゴリーなし＋アイテムリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋アイテムリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, mMembership, itemIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, mName, itemIdentifiers);
                    }
                }
            }
        }
    }

    /**
     * Same selection as getDisplayUnitsAtRangeForItemList, but filtered by series identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesIdentifiers) {
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                // カテゴリー＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリー＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, mName, mCategory.getIdentifier(), seriesIdentifiers, getSortRule());
                    }
                }
            } else {
                // カテゴリーなし＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, mMembership, seriesIdentifiers, getSortRule());
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, mName, seriesIdentifiers, getSortRule());
                    }
                }
            }
        } else {
            if (mCategory != null) {
                // カテゴリー＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリー＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                } else {
                    // カテゴリー＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, mName, mCategory.getIdentifier(), seriesIdentifiers);
                    }
                }
            } else {
                // カテゴリーなし＋シリーズリスト。
                if (mUsesCollection) {
                    // カテゴリーなし＋コレクション＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                } else {
                    // カテゴリーなし＋ショーケース＋シリーズリスト
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, mMembership, seriesIdentifiers);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, mName, seriesIdentifiers);
                    }
                }
            }
        }
    }

    /**
     * Same three switches as the list variants, with no identifier filter.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCatalog(NSRange range) {
        // Same gate as the item and series variants, but this one passes mSortRule directly
        // instead of going through getSortRule().
        if (mSortable && mSortedArray==null) {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, mName, mCategory.getIdentifier(), mSortRule);
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, mName, mSortRule);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mMembership, mSortRule);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, mName, mSortRule);
                    }
                }
            }
        } else {
            if (mCategory != null) {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier(), mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, mName, mCategory.getIdentifier());
                    }
                }
            } else {
                if (mUsesCollection) {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInCollectionOfName(range, mName);
                    }
                } else {
                    if (mMembership != null) {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName, mMembership);
                    } else {
                        return mCatalog.getDisplayUnitsAtRangeInShowcaseOfName(range, mName);
                    }
                }
            }
        }
    }

    public UIImage getDividerImage() {
        return mDividerImage;
    }

    /**
     * Lookup order: the "empty-display-unit" property first, then the category, then the series
     * unit. The result is null when none of these apply.
     */
    public DisplayUnit getEmptyDisplayUnit() {
        DisplayUnit displayUnit = null;
        // A null default means the property is absent, which moves the lookup to the category.
        String displayUnitID = valueForProperty("empty-display-unit", null);
        if (displayUnitID != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitID);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else {
            if (mCategory != null) {
                displayUnit = mCategory;
                if (mDisplayUnitForSubviews != null) {
                    // prependDataDict is called on mCategory itself, not on a copy, so the
                    // category unit held by this view receives the subview data on every call.
                    displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
                }
            } else {
                // This may be null when series mode is off or no history list is set.
                displayUnit = mDisplayUnitForSubviews;
            }
        }
        return displayUnit;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        // The base class may return null, so a fresh map is created. The result is never null.
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        if (mSubcatalog != null) {
            environment.put("SUBCATALOG", mCategory.getIdentifier());
        }
        if (mCategory != null) {
            environment.put("CATEGORY", mCategory.getIdentifier());
        }
        if (mAppearance != null) {
            environment.put("APPEARANCE", mAppearance);
        }
        if (mSortable) {
            // When mSortable is true, mSortRule is dereferenced without a check, so it must be
            // non-null whenever sorting is enabled.
            String sortKey = mSortRule.sortKey;
            if (sortKey != null) {
                environment.put("SORT_KEY", sortKey);
            }
            // SORT_ORDER is always set for a sortable view, while SORT_KEY is added only when the
            // rule has a key.
            environment.put("SORT_ORDER", valueForSortOrder(mSortRule.sortOrder));
        }
        if (mSearchMode) {
            environment.put("SEARCH_MODE", "yes");
        }
        if (isEditing()) {
            environment.put("EDITING", "yes");
        }
        if (mLoadingCells)  {
            environment.put("LOADING", "yes");
        }
        if (mSearchingKeyword) {
            environment.put("SEARCHING", "yes");
        }
        // IS_EMPTY comes from the display unit count, while CELL_COUNT below comes from
        // mActualNumberOfCells. The two are computed separately.
        if (getNumberOfDisplayUnitsForImpl() == 0) {
            environment.put("IS_EMPTY", "yes");
        }
        // CELL_COUNT is always present, so a value of "0" still appears for an empty showcase.
        environment.put("CELL_COUNT", NSString.getStringWithInteger(mActualNumberOfCells));
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Adds nothing of its own. It only guarantees a non-null map for callers that write into
        // it.
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        return environment;
    }

    public int getFirstCell() {
        return mFirstCell;
    }

    public String getFocusedCell() {
        return mFocusedCell;
    }

    /**
     * Same lookup order as getEmptyDisplayUnit, but keyed on the "footer-display-unit" property.
     */
    public DisplayUnit getFooterDisplayUnit() {
        DisplayUnit displayUnit = null;
        String displayUnitID = valueForProperty("footer-display-unit", null);
        if (displayUnitID != null) {
            displayUnit = getDisplayUnitForIdentifier(displayUnitID);
            if (mDisplayUnitForSubviews != null) {
                displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
            }
        } else {
            if (mCategory != null) {
                displayUnit = mCategory;
                if (mDisplayUnitForSubviews != null) {
                    // As in getEmptyDisplayUnit, the subview data goes into mCategory itself, not
                    // into a copy.
                    displayUnit.prependDataDict(mDisplayUnitForSubviews.getDataDict());
                }
            } else {
                displayUnit = mDisplayUnitForSubviews;
            }
        }
        return displayUnit;
    }

    public float getFooterHeight() {
        return mFooterHeight;
    }

    public UIView getFooterViewForDisplayUnit(DisplayUnit displayUnit) {
        // getDataSource() is not null-checked, so a data source must be set before footers are
        // requested.
        return getDataSource().showcaseViewGetFooterViewForDisplayUnit(this, displayUnit);
    }

    public float getFooterWidth() {
        return mFooterWidth;
    }
}
