package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;

/**
 * Front for catalog queries. Every database-backed lookup follows one rule: it returns null when
 * mUsesDatabase is false, when no DAO is set, or when the DAO returns null. Otherwise every unit
 * gets appendAuxiliaryForDisplayUnit before the list is returned.
 */
public class StoreCatalog implements StoreCatalogExportImpl {
    private CatalogDAO mCatalogDAO;
    /**
     * Maps showcase name to a map of category name to a list of item maps. It is also the lock for
     * everything reached through it, so writers must synchronize on it too.
     */
    private HashMap<String,Object> mCategorizedShowcases;
    /**
     * Database lookups run only when this is true and mCatalogDAO is set; both are checked on
     * every call.
     */
    private boolean mUsesDatabase;

    /**
     * The overloads with itemTypeName pass it to the DAO as an extra filter. Otherwise they behave
     * like the overloads without it.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, showcaseName, categoryName, itemTypeName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        // Callers get null, not an empty list, when the database is off or has no answer.
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(range, showcaseName, categoryName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, showcaseName, categoryName, itemTypeName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(range, showcaseName, categoryName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, categoryName, itemTypeName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, categoryName, localizations);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, categoryName, itemTypeName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, ArrayList<String> localizations, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, categoryName, localizations, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String categoryName, String itemTypeName, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, categoryName, itemTypeName, sortRule);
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
     * This is the only lookup with an in-memory path. That path runs only if the showcase is in
     * mCategorizedShowcases, the category has a list, and range.location falls inside that list.
     * Otherwise it falls through to the database, so a range past the end still queries the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String categoryName, CatalogSortRule sortRule) {
        // In-memory categorized showcases are served first; the database is the fallback.
        synchronized (mCategorizedShowcases) {
            // The casts are unchecked. A showcase or category stored as any other type throws
            // ClassCastException here or below.
            HashMap<String,Object> categorizedShowcase = (HashMap<String,Object>)mCategorizedShowcases.get(showcaseName);
            if (categorizedShowcase != null) {
                // sortRule is dereferenced only once the showcase is found in memory. A null
                // sortRule throws here, but not on the database path.
                Comparator cmp = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
                ArrayList<HashMap<String,Object>> categorizedShowcaseItems = (ArrayList<HashMap<String,Object>>)categorizedShowcase.get(categoryName);
                // A null comparator leaves the stored order as is. Empty or missing lists are
                // never sorted.
                if (categorizedShowcaseItems != null && categorizedShowcaseItems.size()>0 && cmp != null) {
                    // The sort is in place on the shared list, so the new order persists for later
                    // calls and other sort rules. It runs under the lock so no reader sees a
                    // half-sorted list.
                    Collections.sort(categorizedShowcaseItems, cmp);
                }
                // An empty list always fails this test (0 < 0), so an empty category is served by
                // the database instead of returning an empty result.
                if (categorizedShowcaseItems != null && range.location < categorizedShowcaseItems.size()) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    // The end is clamped to the list size. For example, location 10, length 20 and
                    // size 25 give last = 25, so items 10 to 24 make 15 units.
                    int last = Math.min((int)(range.location + range.length), categorizedShowcaseItems.size());
                    for (int j = (int)range.location; j < last; j++) {
                        HashMap<String,Object> showcaseItem = categorizedShowcaseItems.get(j);
                        // The unit identifier comes from the item's "id" entry. The whole item map
                        // is passed along as the unit's data.
                        String identifier = NSDictionary.getStringForKey(showcaseItem,"id");
                        // In-memory units are built with the type "showcase" and the showcase
                        // name, unlike units built by the DAO.
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, showcaseItem);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        // Reached when the showcase or category is not in memory, or the range starts past its
        // end. The lock is released before the DAO is called.
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, categoryName, sortRule);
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
     * ids restricts results to those item identifiers. The range is applied by the DAO, not here.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, showcaseName, itemTypeName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range, showcaseName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, showcaseName, itemTypeName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(range, showcaseName, ids, sortRule);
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
     * Same as the item-identifier lookup, but ids are matched as series identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, itemTypeName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, ArrayList<String> ids) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, ids);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String itemTypeName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, itemTypeName, ids, sortRule);
            if (displayUnits != null) {
                for (DisplayUnit displayUnit : displayUnits) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
                return displayUnits;
            }
        }
        return null;
    }
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> ids, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, ids, sortRule);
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
     * Whole-showcase lookup with no category or identifier filter. It is served only from the
     * database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, String itemTypeName, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, itemTypeName, sortRule);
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
