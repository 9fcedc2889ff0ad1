package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;

/**
 * Catalog lookups that search the in-memory maps first and fall back to the DAO only when
 * mUsesDatabase is set and mCatalogDAO is non-null. Most units returned get
 * appendAuxiliaryForDisplayUnit applied; pane units never do.
 */
public class StoreCatalog implements StoreCatalogExportImpl {
    // 目录数据库持久层对象
    private CatalogDAO mCatalogDAO;
    /**
     * Both this flag and a non-null mCatalogDAO are required before any database query runs.
     * Otherwise a memory miss returns null.
     */
    private boolean mUsesDatabase;

    /**
     * Each of these maps is read while holding that map's own monitor. A writer must lock the same
     * map object for the lock to keep it out.
     */
    private HashMap<String, Object> mPanes;
    /**
     * Values are expected to be ArrayLists of HashMap item dictionaries. A differently shaped
     * value fails with ClassCastException when read.
     */
    private HashMap<String, Object> mBanners;
    /**
     * Values are HashMaps from category to ArrayList of item dictionaries, one level deeper than
     * mBanners.
     */
    private HashMap<String, Object> mCategorizedBanners;
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mCollections;
    private HashMap<String, Object> mCategorizedCollections;

    /**
     * Returns the first in-memory item whose "id" equals identifier. The DAO is consulted only
     * when no collection holds it.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        // 在内存中搜索
        synchronized (mCollections) {
            // HashMap key order is unspecified, so if two collections hold the same id, which one
            // is returned is not fixed.
            for (String key : mCollections.keySet()) {
                ArrayList<Object> categorizedItems = (ArrayList<Object>) mCollections.get(key);
                for (Object item : categorizedItems) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    // identifier must not be null, since equals is called on it.
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        // The matching collection's key becomes the unit's group name.
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", key, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && this.mCatalogDAO != null) {
            // A null from the DAO falls through to return null without calling
            // appendAuxiliaryForDisplayUnit.
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Unlike the other lookups, pane units are returned without appendAuxiliaryForDisplayUnit,
     * both from memory and from the database.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        // 在内存中搜索
        synchronized (mPanes) {
            for (String key : mPanes.keySet()) {
                ArrayList<Object> items = (ArrayList<Object>) mPanes.get(key);
                for (Object item : items) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        // The type string here is "panes", not singular like "collection",
                        // "showcase" or "banner".
                        return new DisplayUnit(identifier, "panes", key, itemDict);
                    }
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            // The DAO result, null included, is passed straight back.
            return mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
        }

        return null;
    }

    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        // 在内存中搜索
        synchronized (mShowcases) {
            for (String key : mShowcases.keySet()) {
                ArrayList<Object> items = (ArrayList<Object>) mShowcases.get(key);
                for (Object item : items) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) item;
                    if (identifier.equals(NSDictionary.getStringForKey(itemDict, "id"))) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", key, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        // 如果使用数据库，在内存中找不到即在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Builds units for the slice of the named banner covered by range. The in-memory list wins
     * whenever the name exists and range.location falls inside it.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String bannerName) {
        // 在内存中搜索
        synchronized (mBanners) {
            ArrayList<Object> items = (ArrayList<Object>) mBanners.get(bannerName);
            // An unknown name, an empty list, or a location at or past the end skips memory and
            // goes to the database. Paging past the end of a memory list is therefore answered by
            // the DAO.
            if (items != null && range.location < items.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                // The end is clamped to the list size. For example, size 10 with location 8 and
                // length 5 gives max = min(13, 10) = 10, so only indexes 8 and 9 are read. A
                // length of 0 returns an empty list without consulting the database.
                int max = Math.min((int) (range.location + range.length), items.size());
                // range.location must not be negative, or items.get throws.
                for (int index = (int) range.location; index < max; index++) {
                    // 构造并保存DisplayUnit对象
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                    String identifier = NSDictionary.getStringForKey(itemDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner",
                            bannerName, itemDict);
                    // The auxiliary step runs while the mBanners lock is still held.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            // The list from the DAO is the one returned. Its units are updated in place.
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
            // A null list from the DAO makes the method return null, not an empty list.
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Same slicing as getDisplayUnitsAtRangeInBannerOfName, but within one category of the banner.
     * A missing banner or category falls back to the database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String bannerName, String category) {
        // 在内存中搜索
        synchronized (mCategorizedBanners) {
            // Inner maps are keyed by category.
            HashMap<String, Object> organizedItems = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
            if (organizedItems != null) {
                ArrayList<Object> items = (ArrayList<Object>) organizedItems.get(category);
                if (items != null && range.location < items.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    int max = Math.min((int) (range.location + range.length), items.size());
                    for (int index = (int) range.location; index < max; index++) {
                        HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                        String identifier = NSDictionary.getStringForKey(itemDict, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner",
                                bannerName, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, bannerName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Same slicing as the banner lookup, over mCollections.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName) {
        // 在内存中搜索
        synchronized (mCollections) {
            ArrayList<Object> items = (ArrayList<Object>) mCollections.get(collectionName);
            if (items != null && range.location < items.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                int max = Math.min((int) (range.location + range.length), items.size());
                for (int index = (int) range.location; index < max; index++) {
                    HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                    String identifier = NSDictionary.getStringForKey(itemDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "collection",
                            collectionName, itemDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * This overload takes a category but never reads mCategorizedCollections. It returns null
     * whenever the database is not in use.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collectionName, String category) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * The categories list is passed to the DAO unchanged. The filtering it applies is decided
     * there.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String collectionName, ArrayList<String> categories) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(range, collectionName, categories);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, with ordering set by catalogSortRule in the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String collectionName, ArrayList<String> categories, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categories, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * In-memory lookup by collection and then category, with the same clamping as the
     * uncategorized slice. A location past the end is answered by the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category) {
        // 在内存中搜索
        synchronized (mCategorizedCollections) {
            // A collection missing here is looked up in the database even if mCollections holds
            // it.
            HashMap<String, Object> organizedItems = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
            if (organizedItems != null) {
                ArrayList<Object> items = (ArrayList<Object>) organizedItems.get(category);
                if (items != null && range.location < items.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    int max = Math.min((int) (range.location + range.length), items.size());
                    for (int index = (int) range.location; index < max; index++) {
                        HashMap<String, Object> itemDict = (HashMap<String, Object>) items.get(index);
                        String identifier = NSDictionary.getStringForKey(itemDict, "id");
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "collection",
                                collectionName, itemDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        // 如果使用数据库且在内存中没有找到记录，则在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }

        return null;
    }

    /**
     * Database-only. itemIdentifier is forwarded to the DAO together with the category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String category, String itemIdentifier) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category, itemIdentifier);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only. This overload adds subCategory; the one without it calls a different DAO
     * overload.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> itemIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, category, subCategory, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, without subCategory.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String category, ArrayList<String> itemIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, category, itemIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, with subCategory and catalogSortRule forwarded.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> itemIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, category, subCategory, itemIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, with catalogSortRule but no subCategory.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String category, ArrayList<String> itemIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, category, itemIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only. Selects by series identifiers, with subCategory forwarded.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> seriesIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, category, subCategory, seriesIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, series identifiers without subCategory.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, collectionName, category, seriesIdentifiers);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, series identifiers with subCategory and catalogSortRule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String category, String subCategory, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, category, subCategory, seriesIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    /**
     * Database-only, series identifiers with catalogSortRule but no subCategory.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule catalogSortRule) {
        // 仅在数据库中搜索
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, collectionName, category, seriesIdentifiers, catalogSortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

}
