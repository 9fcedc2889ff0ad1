package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;

/**
 * Serves pages of display units for panes, showcases and collections. Lookups that have an
 * in-memory list answer from it. Otherwise, or when the page starts at or past the end of that
 * list, they fall back to the catalog DAO if the database is enabled. Every returned unit, from
 * either source, first goes through appendAuxiliaryForDisplayUnit, so callers get the same shape
 * either way. A null result means neither source produced a page.
 */
public class StoreCatalog implements StoreCatalogExportImpl {
    private CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    /**
     * Maps a category name to a list of item dictionaries, each read for its "id". The map object
     * is also the lock held while its lists are read or sorted.
     */
    private HashMap<String, Object> mPanes;
    /**
     * Maps a category name to a map of subcategory name to such a list. The outer map is the only
     * lock, so one lock covers every subcategory.
     */
    private HashMap<String, Object> mCategorizedPanes;
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mCategorizedShowcases;
    private HashMap<String, Object> mCollections;
    private HashMap<String, Object> mCategorizedCollections;

    // Panes //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String categoryName) {
        ArrayList<DisplayUnit> result = null;
        synchronized (mPanes) {
            // The stored value must be an ArrayList of maps, or this cast fails with a
            // ClassCastException.
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mPanes.get(categoryName);
            // A start at or past the end, including any start on an empty list, never indexes the
            // list. It falls through to the database instead.
            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                // The page end is clamped to the list size. For example, with 10 items, location 8
                // and length 5 yield indices 8 and 9. A length of zero yields an empty list rather
                // than null.
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "panes", categoryName, dict);
                    appendAuxiliaryForDisplayUnit(unit);
                    result.add(unit);
                }
                // Returning here releases the lock. The database path below runs without holding
                // it.
                return result;
            }
        }

        // Both the flag and a DAO are required. If either is missing, the method returns null.
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, categoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                // The DAO's own list is returned after each unit is augmented in place.
                return units;
            }
        }

        // result is always null here, because the in-memory path returns its own list.
        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        synchronized (mCategorizedPanes) {
            // A missing category and a missing subcategory are treated alike: both fall back to
            // the database.
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedPanes.get(categoryName);
            if (dict != null) {
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        // The unit records the category name only. The subcategory that selected
                        // the list is not stored on it.
                        DisplayUnit unit = new DisplayUnit(identifier, "panes", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    // Showcases //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String categoryName) {
        ArrayList<DisplayUnit> result = null;

        // Not categorized
        synchronized (mShowcases) {
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mShowcases.get(categoryName);
            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "showcase", categoryName, dict);
                    appendAuxiliaryForDisplayUnit(unit);
                    result.add(unit);
                }
                return result;
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, categoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String categoryName, String subcategoryName) {
        ArrayList<DisplayUnit> result = null;

        // Categorized
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedShowcases.get(categoryName);
            if (dict != null) {
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        DisplayUnit unit = new DisplayUnit(identifier, "showcase", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, categoryName, subcategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String categoryName, String subcategoryName, String detailCategoryName) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, categoryName, subcategoryName, detailCategoryName);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String categoryName, String subcategoryName, String detailCategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range,
                    categoryName, subcategoryName, detailCategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    // Collections //

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String categoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // Not categorized
        synchronized (mCollections) {
            // sortRule is dereferenced before the list is looked up. It must be non-null even when
            // the category has no in-memory list and the call would go on to the database.
            Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)mCollections.get(categoryName);
            if (dicts != null && dicts.size() > 0) {
                // Sorts the cached list in place while holding the lock. The order persists for
                // later reads of this list until another call sorts it by a different rule.
                // Sorting before slicing makes the page come from the requested order, so
                // consecutive pages under one rule do not overlap.
                Collections.sort(dicts, comparator);
            }

            // Sorting does not change the size, so the same bounds rule as the unsorted lookups
            // applies.
            if (dicts != null && range.location < dicts.size()) {
                result = new ArrayList<DisplayUnit>();
                int limit = Math.min((int)(range.location + range.length), dicts.size());
                for (int i=(int)range.location; i<limit; i++) {
                    HashMap<String, Object> dict = dicts.get(i);
                    String identifier = NSDictionary.getStringForKey(dict, "id");
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", categoryName, dict);
                    appendAuxiliaryForDisplayUnit(unit);
                    result.add(unit);
                }
                return result;
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, categoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // In database only
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, categoryName, subcategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String categoryName, String subcategoryName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        // Categorized
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> dict = (HashMap<String, Object>)mCategorizedCollections.get(categoryName);
            if (dict != null) {
                // Here the sort rule is only read once the category exists in the map. A null
                // sortRule therefore passes through when the category is absent.
                Comparator<HashMap<String, Object>> comparator = StoreCatalog.getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap<String, Object>> dicts = (ArrayList<HashMap<String, Object>>)dict.get(subcategoryName);
                if (dicts != null && dicts.size() > 0) {
                    // The sort is in place on the shared subcategory list, under the same lock
                    // that guards reads of every subcategory.
                    Collections.sort(dicts, comparator);
                }

                if (dicts != null && range.location < dicts.size()) {
                    result = new ArrayList<DisplayUnit>();
                    int limit = Math.min((int)(range.location + range.length), dicts.size());
                    for (int i=(int)range.location; i<limit; i++) {
                        HashMap<String, Object> aDict = dicts.get(i);
                        String identifier = NSDictionary.getStringForKey(aDict, "id");
                        DisplayUnit unit = new DisplayUnit(identifier, "collection", categoryName, aDict);
                        appendAuxiliaryForDisplayUnit(unit);
                        result.add(unit);
                    }
                    return result;
                }
            }
        }

        // In database
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, categoryName, subcategoryName, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String categoryName, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, categoryName, itemIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String categoryName, String subcategoryName, ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, categoryName, subcategoryName, itemIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String categoryName, String subcategoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, categoryName, subcategoryName, seriesIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String categoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, categoryName, seriesIdentifiers);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String categoryName, String subcategoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, categoryName, subcategoryName, seriesIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, categoryName, seriesIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, categoryName, itemIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String categoryName, String subcategoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> result = null;

        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> units = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, categoryName, subcategoryName, itemIdentifiers, sortRule);
            if (units != null) {
                for (DisplayUnit unit : units) {
                    appendAuxiliaryForDisplayUnit(unit);
                }
                return units;
            }
        }

        return result;
    }
}
