package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;

/**
 * Resolves the display unit at a position in a named collection. Some overloads look in in-memory
 * collections first and then fall back to the catalog database. The rest go only to the database.
 * Every unit returned has passed through appendAuxiliaryForDisplayUnit.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

    /**
     * The database is consulted only when this is true and mCatalogDAO is set. Otherwise the
     * database-only overloads always return null.
     */
    private boolean mUsesDatabase;
    private CatalogDAO mCatalogDAO;

    /**
     * Maps a collection name to a list of unit maps. The map itself is also the lock for reading
     * and sorting those lists.
     */
    private HashMap<String, Object> mCollections;
    /**
     * Maps a category name to a map from collection name to a list of unit maps. The outer map is
     * the lock for every access below it.
     */
    private HashMap<String, Object> mCategorizedCollections;

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String categoryName, String collectionName) {
        HashMap collection;
        ArrayList list;
        synchronized (mCategorizedCollections) {
            collection = (HashMap)mCategorizedCollections.get(categoryName);
            if ( collection != null ) {
                list = (ArrayList)collection.get(collectionName);
                // Only the upper bound is checked. The index is expected to be zero or more,
                // because a negative value goes straight to ArrayList.get.
                if (list != null && index < list.size()) {
                    Object obj = list.get(index);
                    // Every unit built from cached data is given the resource name "collection",
                    // whatever its category.
                    String resourceName = "collection";
                    // The unit's identifier comes from the "id" entry of its cached map.
                    String identifier = NSDictionary.getStringForKey((HashMap)obj, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, resourceName, categoryName, (HashMap)obj);
                    // Runs while the cache lock is still held, so work done here delays every
                    // other reader of mCategorizedCollections.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        // Reached only when the cache has no such category, no such collection, or the index is
        // past the end. The database read runs after the lock is released, so a slow query does
        // not block cache readers.
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, categoryName, collectionName);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Filtering by purchase option is done only by the database; cached collections are never
     * consulted here.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String categoryName, String collectionName, String purchaseOption) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, categoryName, collectionName, purchaseOption);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Filtering by item identifiers is done only by the database; the cache is never read.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, categoryName, collectionName, purchaseOption, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, categoryName, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, categoryName, collectionName, purchaseOption, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, categoryName, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Filtering by series identifiers is done only by the database; the cache is never read.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, categoryName, collectionName, purchaseOption, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, categoryName, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, purchaseOption, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String categoryName, String collectionName, String purchaseOption, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, categoryName, collectionName, purchaseOption, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Cached path: sorts the category's collection by the rule, then picks the unit at index. It
     * falls back to the database only when the cache cannot supply that index.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String categoryName, String collectionName, CatalogSortRule sortRule) {
        HashMap collection;
        Comparator sortComparator;
        ArrayList list;
        synchronized (mCategorizedCollections) {
            collection = (HashMap)mCategorizedCollections.get(categoryName);
            if ( collection != null ) {
                // sortRule is dereferenced as soon as the category exists, even if the collection
                // is missing, so it must not be null on this path.
                sortComparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                list = (ArrayList)collection.get(collectionName);
                // The sort is in place on the cached list itself, so the new order persists: later
                // calls, including the unsorted overload, index into whatever order the last sort
                // rule left. Doing it inside the lock keeps other holders of this lock from seeing
                // a list mid-sort.
                if ( list != null && list.size() > 0 ) Collections.sort(list, sortComparator);
                if (list != null && index < list.size()) {
                    Object obj = list.get(index);
                    String resourceName = "collection";
                    String identifier = NSDictionary.getStringForKey((HashMap)obj, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, resourceName, categoryName, (HashMap)obj);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index, categoryName, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Takes a category name but reads only from the database.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, categoryName, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> allowedItemIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, collectionName, allowedItemIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, categoryName, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> allowedItemIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, collectionName, allowedItemIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, categoryName, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> allowedSeriesIdentifiers) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, allowedSeriesIdentifiers);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String categoryName, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, categoryName, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> allowedSeriesIdentifiers, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, allowedSeriesIdentifiers, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Database only. The overload without a category is the one that checks the flat cache first.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String categoryName, String collectionName, CatalogSortRule sortRule) {
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, categoryName, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

    /**
     * Cached path over the flat collections map: sort, then pick by index. It falls back to the
     * database only when the cache cannot supply that index.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        HashMap collection;
        Comparator sortComparator;
        ArrayList displayUnitIds;
        synchronized (mCollections) {
            // Unlike the categorized lookup, there is no outer map to miss. Only an absent
            // collection name or an out-of-range index leads to the database.
            collection = mCollections;
            // sortRule is dereferenced before the collection is looked up, so a null rule fails
            // even when nothing is cached.
            sortComparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            displayUnitIds = (ArrayList)collection.get(collectionName);
            // Sorts the shared cached list in place, so the chosen order persists for every later
            // reader of this collection name. The sort and the indexed read happen under one lock
            // so the index refers to the order just produced.
            if ( displayUnitIds != null && displayUnitIds.size() > 0 ) Collections.sort(displayUnitIds, sortComparator);
            if (displayUnitIds != null && index < displayUnitIds.size()) {
                HashMap unit = (HashMap)displayUnitIds.get(index);
                String resourceName = "collection";
                String identifier = NSDictionary.getStringForKey(unit, "id");
                // Unlike the categorized path, the collection name is passed where a category name
                // goes, since flat collections have no category.
                DisplayUnit displayUnit = new DisplayUnit(identifier, resourceName, collectionName, unit);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if ( mUsesDatabase && mCatalogDAO != null ) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
            if ( displayUnit != null ) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        return null;
    }

}
