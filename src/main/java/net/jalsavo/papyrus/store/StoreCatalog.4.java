package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;

/**
 * Every lookup here checks the in-memory maps first and asks mCatalogDAO only on a miss. A miss is
 * a missing name, a missing category, or an index at or past the list size. A hit from memory is
 * returned without consulting the database. The result is null when both sources miss or the
 * database is off.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

    /**
     * Each map is also the lock for its own reads, so these fields must be non-null before any
     * lookup runs. Code that fills or replaces their contents needs to lock the same object for
     * readers to see a consistent list.
     */
    private HashMap<String, Object> mPanes;
    /**
     * Two levels of nesting: the name key maps to a HashMap, and the category key maps to an
     * ArrayList of item HashMaps.
     */
    private HashMap<String, Object> mCategorizedPanes;
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mCategorizedShowcases;
    private boolean mUsesDatabase;
    private CatalogDAO mCatalogDAO;

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String nameKey) {
        synchronized (mPanes) {
            ArrayList<HashMap> panes = (ArrayList<HashMap>)mPanes.get(nameKey);
            // An out-of-range index does not end the lookup here. It falls through to the database
            // path, so memory and database may hold different lengths for the same name.
            if (panes != null && index < panes.size()) {
                HashMap pane = panes.get(index);
                String identifier = NSDictionary.getStringForKey(pane, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", nameKey, pane);
                // Auxiliary data is added on both the memory and database paths, so callers get
                // the same shape of unit from either source. On this path it runs while the map
                // lock is still held.
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        // Both conditions are required: mUsesDatabase can be true while mCatalogDAO is still null,
        // and that case is treated as a miss rather than an error.
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, nameKey);
            // A null from the DAO is passed on as null, so callers cannot tell a database miss
            // from a disabled database.
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String nameKey, String categoryKey) {
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedPanes.get(nameKey);
            if (categorized != null) {
                ArrayList<HashMap> panes = (ArrayList<HashMap>)categorized.get(categoryKey);
                if (panes != null && index < panes.size()) {
                    HashMap pane = panes.get(index);
                    String identifier = NSDictionary.getStringForKey(pane, "id");
                    // The unit is tagged "panes" with the name key only, and the category is not
                    // recorded. A unit from a categorized lookup therefore looks the same as one
                    // from an uncategorized lookup.
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", nameKey, pane);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String nameKey) {
        synchronized (mShowcases) {
            ArrayList<HashMap> showcase = (ArrayList<HashMap>)mShowcases.get(nameKey);
            if (showcase != null && index < showcase.size()) {
                HashMap item = showcase.get(index);
                String identifier = NSDictionary.getStringForKey(item, "id");
                // The "showcase" tag and name key travel with the unit. Showcase and pane units
                // with the same identifier are told apart only by this tag.
                DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, nameKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * This overload has no in-memory path even though mCategorizedShowcases holds categorized
     * data. It returns a result only when the database is enabled and a DAO is set.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String nameKey, String categoryKey) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String nameKey, String categoryKey) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedShowcases.get(nameKey);
            if (categorized != null) {
                ArrayList<HashMap> showcase = (ArrayList<HashMap>)categorized.get(categoryKey);
                if (showcase != null && index < showcase.size()) {
                    HashMap item = showcase.get(index);
                    String identifier = NSDictionary.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, nameKey, categoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Subcategory lookups exist only in the database, and every overload with subcategoryKey
     * returns null when mUsesDatabase is false.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String nameKey, String categoryKey, String subcategoryKey) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, nameKey, categoryKey, subcategoryKey);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Lookups filtered by item or series identifiers go only to the DAO. How the identifier list
     * narrows or orders the result is decided there, not here.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, nameKey, categoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index, nameKey, categoryKey, subcategoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, nameKey, categoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(index, nameKey, categoryKey, subcategoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, nameKey, categoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, nameKey, categoryKey, subcategoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, nameKey, categoryKey, seriesIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, nameKey, categoryKey, subcategoryKey, seriesIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String nameKey, String categoryKey, String subcategoryKey, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, nameKey, categoryKey, subcategoryKey, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String nameKey, String categoryKey, CatalogSortRule sortRule) {
        // Unlike the other categorized showcase lookups, this one sorts the cached list before
        // indexing. The index is a position in the sorted order, not in the order the items were
        // loaded.
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> categorized = (HashMap<String, Object>)mCategorizedShowcases.get(nameKey);
            if (categorized != null) {
                // sortRule is dereferenced here whenever the name has a categorized entry, so it
                // must be non-null on that path. If getComparatorForSortKey returns null, the list
                // keeps its current order and the lookup still runs.
                Comparator comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap> showcase = (ArrayList<HashMap>)categorized.get(categoryKey);
                // The cached list is sorted in place before the lookup.
                if (showcase != null && showcase.size() > 0 && comparator != null)
                    Collections.sort(showcase, comparator);
                // Because the sort above reorders the shared cached list, later unsorted lookups
                // on the same category see the order left by the last sorted call. The sort and
                // this read happen under the same lock, so the index refers to the order just
                // produced.
                if (showcase != null && index < showcase.size()) {
                    HashMap item = showcase.get(index);
                    String identifier = NSDictionary.getStringForKey(item, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", nameKey, item);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, nameKey, categoryKey, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, nameKey, categoryKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String nameKey, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, nameKey, itemIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String nameKey, String categoryKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, nameKey, categoryKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String nameKey, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index, nameKey, itemIdentifiers, sortRule);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String nameKey, String categoryKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, nameKey, categoryKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String nameKey, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, nameKey, seriesIdentifiers);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

}
