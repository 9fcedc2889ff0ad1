package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import net.jalsavo.basekit.NSDictionary;

/**
 * Resolves display units first from in-memory maps and then, when mUsesDatabase is set and a DAO
 * exists, from mCatalogDAO. The first non-null hit wins. Each map below also serves as its own
 * lock, so it must be non-null before any lookup runs.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

    /**
     * Gates every DAO lookup. When false, methods answer only from the in-memory maps, and
     * DAO-only methods always return null.
     */
    private boolean mUsesDatabase;

    private CatalogDAO mCatalogDAO;
    /**
     * Showcase name to list of unit dictionaries. Lists may be reordered in place by the index
     * lookup.
     */
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mBanners;
    private HashMap<String, Object> mSubviews;
    private HashMap<String, Object> mCategories;
    /**
     * Kind key ("items", "memberships", "points", "series") to a map from identifier to unit
     * dictionary. mPurchases and mReadings use the same layout.
     */
    private HashMap<String, Object> mPromos;
    private HashMap<String, Object> mPurchases;
    private HashMap<String, Object> mReadings;
    /**
     * Flat map from identifier to unit dictionary, like mSubviews. Units built from it use
     * "catalog" as their list name.
     */
    private HashMap<String, Object> mSubcatalogs;


    /**
     * DAO-only lookup. There is no in-memory path, so it returns null whenever the database is off
     * or the DAO finds nothing.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index_, String name_, String seriesIdentifier_, ArrayList<String> identifiers_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index_, name_, seriesIdentifier_, identifiers_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index_, String name_, ArrayList<String> identifiers_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index_, name_, identifiers_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index_, String name_, String newName_, CatalogSortRule sortRule_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index_, name_, newName_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * sortRule_ must be non-null, because its fields are read before any check. index_ must be
     * non-negative, since only the upper bound is tested before get.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index_, String name_, CatalogSortRule sortRule_) {
        // The sort and the read share one lock, so a concurrent reader never sees a half-sorted
        // list. The sorted order persists for later callers.
        synchronized (mShowcases) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule_.sortKey, sortRule_.sortOrder);

            //  the in-memory showcase list is sorted in place before picking the entry at the index
            ArrayList<HashMap<String, Object>> displayUnitList = (ArrayList<HashMap<String, Object>>) mShowcases.get(name_);
            // When getComparatorForSortKey yields null, the list keeps its stored order and the
            // index refers to that order.
            if (displayUnitList != null && displayUnitList.size() > 0 && comparator != null) {
                Collections.sort(displayUnitList, comparator);
            }

            if (displayUnitList != null) {
                // An index at or past the end, like a missing showcase, falls through to the DAO.
                // For example, with 3 entries, index 3 goes to the DAO.
                if (index_ < displayUnitList.size()) {
                    HashMap<String, Object> displayUnitInfo = displayUnitList.get(index_);
                    DisplayUnit result = new DisplayUnit(NSDictionary.getStringForKey(displayUnitInfo, "id"), "showcase", name_, displayUnitInfo);
                    this.appendAuxiliaryForDisplayUnit(result);
                    return result;
                }
            }
        }
        // This runs after the lock is released, so the DAO query never holds mShowcases.
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index_, name_, sortRule_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForIdentifier(String identifier_) {
        return this.getDisplayUnitForIdentifier(identifier_, false);
    }

    /**
     * Search order is cache, showcases, banners, categories, panes, then collections. An
     * identifier present in several places resolves to the earliest. ignoresCache_ skips only the
     * cache step.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String identifier_, boolean ignoresCache_) {
        DisplayUnit result = null;

        if (!ignoresCache_) {
            result = this.getCachedDisplayUnitForIdentifier(identifier_);
        }

        if (result == null)
            result = this.getDisplayUnitInShowcasesForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInBannersForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInCategoriesForIdentifier(identifier_);
        //  mPromos is not searched
        if (result == null)
            result = this.getDisplayUnitInPanesForIdentifier(identifier_);
        if (result == null)
            result = this.getDisplayUnitInCollectionsForIdentifier(identifier_);

        return result;
    }

    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier_, String name_) {
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier_, name_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Matches on the "item" key rather than "id", and the unit is labelled with that item
     * identifier. Unlike the id lookups, neither path calls appendAuxiliaryForDisplayUnit.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item_) {
        synchronized (mShowcases) {
            // HashMap iteration order is unspecified. If the item appears in several showcases,
            // which showcase name is returned is not fixed.
            for (String name : mShowcases.keySet()) {
                ArrayList<HashMap<String, Object>> displayUnitList = (ArrayList<HashMap<String, Object>>) mShowcases.get(name);
                for (HashMap<String, Object> displayUnitInfo : displayUnitList) {
                    String identifier = NSDictionary.getStringForKey(displayUnitInfo, "item");
                    // A null item identifier never matches here, so such items go straight to the
                    // DAO.
                    if (identifier != null && identifier.equals(item_.getIdentifier())) {
                        return new DisplayUnit(identifier, "showcase", name, displayUnitInfo);
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Looks up mPromos["items"][item id]. A missing kind map or entry defers to the DAO. No
     * auxiliary data is appended on either path, and the same holds for the other promo, purchase
     * and reading lookups.
     */
    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item_) {
        synchronized (mPromos) {
            // The kind entry is cast to a map. A non-map value under this key would throw
            // ClassCastException.
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "promo", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("memberships");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, membership_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(membership_.getIdentifier(), "promo", "memberships", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("points");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, points_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(points_.getIdentifier(), "promo", "points", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfPoints(points_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series_) {
        synchronized (mPromos) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPromos.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "promo", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPromoOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item_) {
        // Same two-level layout as the promo lookups, but with unit type "purchase".
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "purchase", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("memberships");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, membership_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(membership_.getIdentifier(), "purchase", "memberships", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("points");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, points_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(points_.getIdentifier(), "purchase", "points", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series_) {
        synchronized (mPurchases) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mPurchases.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "purchase", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item_) {
        // Same two-level layout, with unit type "reading". Only "items" and "series" kinds are
        // looked up for readings.
        synchronized (mReadings) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mReadings.get("items");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, item_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(item_.getIdentifier(), "reading", "items", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForReadingOfItem(item_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series_) {
        synchronized (mReadings) {
            HashMap<String, Object> displayUnitListInfo = (HashMap<String, Object>) mReadings.get("series");
            if (displayUnitListInfo != null) {
                HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(displayUnitListInfo, series_.getIdentifier());
                if (displayUnitInfo != null) {
                    return new DisplayUnit(series_.getIdentifier(), "reading", "series", displayUnitInfo);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForReadingOfSeries(series_);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The in-memory hit is labelled with list name "catalog" and gets auxiliary data, as does a
     * DAO hit.
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier_) {
        synchronized (mSubviews) {
            HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(mSubviews, identifier_);
            if (displayUnitInfo != null) {
                DisplayUnit result = new DisplayUnit(identifier_, "subview", "catalog", displayUnitInfo);
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForSubView(identifier_);
            //  fall back to the deprecated lookup
            if (result == null) {
                result = mCatalogDAO.getDisplayUnitForSubView_DEPRECATED(identifier_);
            }
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForSubcatalog(String identifier_) {
        synchronized (mSubcatalogs) {
            HashMap<String, Object> displayUnitInfo = NSDictionary.getDictionaryForKey(mSubcatalogs, identifier_);
            if (displayUnitInfo != null) {
                DisplayUnit result = new DisplayUnit(identifier_, "subcatalog", "catalog", displayUnitInfo);
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitForSubcatalog(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * identifier_ must be non-null, because equals is called on it. Banner entries without an "id"
     * simply never match.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier_) {
        synchronized (mBanners) {
            // When the same id appears under several banner names, the name returned depends on
            // HashMap iteration order.
            for (String name : mBanners.keySet()) {
                ArrayList<HashMap<String, Object>> dictionaryInfoArray = (ArrayList<HashMap<String, Object>>) mBanners.get(name);
                for (HashMap<String, Object> dictionaryInfo : dictionaryInfoArray) {
                    String identifier = NSDictionary.getStringForKey(dictionaryInfo, "id");
                    if (identifier_.equals(identifier)) {
                        DisplayUnit result = new DisplayUnit(identifier_, "banner", name, dictionaryInfo);
                        this.appendAuxiliaryForDisplayUnit(result);
                        return result;
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Same scan as the banners, over mCategories with unit type "category". The unit's identifier
     * comes from the entry and always equals identifier_ on a match.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier_) {
        synchronized (mCategories) {
            // The category name chosen for an id present in several categories is likewise
            // unspecified.
            for (String name : mCategories.keySet()) {
                ArrayList<HashMap<String, Object>> dictionaryInfoArray = (ArrayList<HashMap<String, Object>>) mCategories.get(name);
                for (HashMap<String, Object> dictionaryInfo : dictionaryInfoArray) {
                    String identifier = NSDictionary.getStringForKey(dictionaryInfo, "id");
                    if (identifier_.equals(identifier)) {
                        DisplayUnit result = new DisplayUnit(identifier, "category", name, dictionaryInfo);
                        this.appendAuxiliaryForDisplayUnit(result);
                        return result;
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit result = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier_);
            if (result != null) {
                this.appendAuxiliaryForDisplayUnit(result);
                return result;
            }
        }
        return null;
    }

}
