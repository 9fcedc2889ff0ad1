package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusFontLoader;

/**
 * Catalog lookups that read the in-memory maps first. The CatalogDAO is consulted only when
 * mUsesDatabase is set and mCatalogDAO is non-null; otherwise a miss yields null, or 0 for counts.
 * Each map is guarded by its own monitor, and catalog metadata reads lock mCatalog.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

    private PapyrusCatalog mCatalog;                                // ivar
    private boolean mUsesDatabase;                                  // ivar
    private CatalogDAO mCatalogDAO;                                 // ivar
    private CatalogHistory mHistory;                                // ivar
    /**
     * The per-identifier maps also act as caches: hits from the database are added to them by the
     * lookup methods.
     */
    private HashMap<String,StoreItem> mItems;                       // ivar
    private HashMap<String,StoreMembership> mMemberships;           // ivar
    private HashMap<String,StoreEvent> mEvents;                     // ivar
    private HashMap<String,StoreNotification> mNotifications;       // ivar
    /**
     * The Object-valued maps hold either lists of entry maps, or maps from category name to such
     * lists. They are cast at each use, so a value of another shape throws ClassCastException
     * there.
     */
    private HashMap<String,Object> mSubviews;                       // ivar
    private HashMap<String,Object> mCategories;                     // ivar
    private HashMap<String,Object> mPanes;                          // ivar
    private HashMap<String,Object> mCategorizedPanes;               // ivar
    private HashMap<String,Object> mBanners;                        // ivar
    private HashMap<String,Object> mCategorizedBanners;             // ivar
    private HashMap<String,Object> mShowcases;                      // ivar
    private HashMap<String,Object> mCollections;                    // ivar
    private HashMap<String,Object> mCategorizedCollections;         // ivar

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        synchronized (mShowcases) {
            Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String,Object>> array = (ArrayList<HashMap<String,Object>>)mShowcases.get(showcaseName);
            if (array != null && array.size() > 0) {
                if (comparator != null) {
                    // Sorts the cached list in place while holding the mShowcases lock. Later
                    // calls and other readers of mShowcases see this order even when they pass a
                    // different sort rule. A null comparator keeps the stored order.
                    Collections.sort(array, comparator);
                }
            }
            // An empty list, or a location at or past the end, falls through to the database
            // instead of returning an empty result. For example, location 10, length 5 and size 12
            // give the units at 10 and 11.
            if (array != null && range.location < array.size()) {
                displayUnits = new ArrayList<DisplayUnit>();
                int offset = (int)range.location;
                // The end is clamped to the list size, so a length running past the end returns
                // only what exists. The sum is formed before the int cast.
                int end = Math.min((int)(range.location + range.length), array.size());
                for (int i=offset; i<end; i++) {
                    HashMap<String,Object> map = array.get(i);
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "showcase", showcaseName, map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        // The database path neither sorts in memory nor stores its result in mShowcases, so every
        // miss queries again.
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRule);
        if (displayUnits != null) {
            Iterator<DisplayUnit> iterator = displayUnits.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                // Units from the database get the same auxiliary data as units built from memory,
                // so callers cannot tell the two sources apart.
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return displayUnits;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        synchronized (mSubviews) {
            // An empty subview map is treated as absent and falls through to the database. This
            // differs from banners and panes, where a present but empty list is returned as is.
            if (mSubviews.size() > 0) {
                ArrayList<DisplayUnit> array = new ArrayList<DisplayUnit>();
                // The units come out in HashMap key order, which is not defined, so callers must
                // not rely on their order.
                Set<String> keys = mSubviews.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String subview = iterator.next();
                    HashMap<String,Object> map = (HashMap<String,Object>)mSubviews.get(subview);
                    DisplayUnit displayUnit = new DisplayUnit(subview, "subview", "catalog", map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    array.add(displayUnit);
                }
                return array;
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsForAllSubViews();
        if (result == null) {
            // The deprecated query runs only when the primary query returns null, not when it
            // returns an empty list.
            result = mCatalogDAO.getDisplayUnitsForAllSubViews_DEPRECATED();
        }
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        synchronized (mBanners) {
            ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)mBanners.get(bannerName);
            // A present but empty list returns an empty result and never reaches the database.
            if (bannerItems != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String,Object>> iterator = bannerItems.iterator();
                while (iterator.hasNext()) {
                    HashMap<String,Object> map = iterator.next();
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "banner", bannerName, map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInBannerOfName(bannerName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    /**
     * The lookup goes banner name first, then category. A miss at either level falls back to the
     * database.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        synchronized (mCategorizedBanners) {
            HashMap<String,Object> bannerMap = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
            if (bannerMap != null) {
                ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)bannerMap.get(categoryName);
                if (bannerItems != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    Iterator<HashMap<String,Object>> iterator = bannerItems.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String,Object> map = iterator.next();
                        String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                        // Categorized units are labelled "banner" with the banner name, like
                        // uncategorized ones, so the category is not recorded in the unit.
                        DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "banner", bannerName, map);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String paneName) {
        synchronized (mPanes) {
            ArrayList<HashMap<String,Object>> panes = (ArrayList<HashMap<String,Object>>)mPanes.get(paneName);
            if (panes != null) {
                ArrayList<DisplayUnit> array = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String,Object>> iterator = panes.iterator();
                while (iterator.hasNext()) {
                    HashMap<String,Object> map = iterator.next();
                    String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "panes", paneName, map);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    array.add(displayUnit);
                }
                return array;
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInPanesOfName(paneName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        synchronized (mCategorizedPanes) {
            HashMap<String,Object> paneMap = (HashMap<String,Object>)mCategorizedPanes.get(paneName);
            if (paneMap != null) {
                ArrayList<HashMap<String,Object>> paneItems = (ArrayList<HashMap<String,Object>>)paneMap.get(categoryName);
                if (paneItems != null) {
                    ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                    Iterator<HashMap<String,Object>> iterator = paneItems.iterator();
                    while (iterator.hasNext()) {
                        HashMap<String,Object> map = iterator.next();
                        String itemIdentifier = NSDictionary.getStringForKey(map, "id");
                        DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "panes", paneName, map);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        displayUnits.add(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        ArrayList<DisplayUnit> result = mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(paneName, categoryName);
        if (result != null) {
            Iterator<DisplayUnit> iterator = result.iterator();
            while (iterator.hasNext()) {
                DisplayUnit displayUnit = iterator.next();
                appendAuxiliaryForDisplayUnit(displayUnit);
            }
            return result;
        }
        return null;
    }

    public StoreEvent getEventForIdentifier(String eventIdentifier) {
        synchronized (mEvents) {
            StoreEvent event = mEvents.get(eventIdentifier);
            if (event != null)
                return event;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        // The database lookup runs outside the lock. Two threads missing at once may both query,
        // and the later put replaces the earlier entry. A null result is never cached, so unknown
        // identifiers query again on every call.
        StoreEvent event = mCatalogDAO.getEventForIdentifier(eventIdentifier);
        if (event != null) {
            synchronized (mEvents) {
                mEvents.put(eventIdentifier, event);
                return event;
            }
        }
        return null;
    }

    /**
     * This is a snapshot copy of cached events only. Events still only in the database are not
     * listed, and changes to the copy do not affect the cache.
     */
    public ArrayList<StoreEvent> getEventList() {
        synchronized (mEvents) {
            return new ArrayList<StoreEvent>(mEvents.values());
        }
    }

    public PapyrusFontLoader getFontLoader() {
        return mCatalog.getFontLoader();
    }

    public CatalogHistory getHistory() {
        // Locks on this so that concurrent first calls create a single CatalogHistory.
        synchronized (this) {
            if (mHistory == null) {
                mHistory = new CatalogHistory(this);
            }
        }
        return mHistory;
    }

    public String getIdentifier() {
        synchronized (mCatalog) {
            return mCatalog.getIdentifier();
        }
    }

    public StoreItem getItemForIdentifier(String itemIdentifier) {
        synchronized (mItems) {
            StoreItem item = mItems.get(itemIdentifier);
            if (item != null)
                return item;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreItem item = mCatalogDAO.getItemForIdentifier(itemIdentifier);
        if (item != null) {
            synchronized (mItems) {
                mItems.put(itemIdentifier, item);
                return item;
            }
        }
        return null;
    }

    /**
     * Like the other list methods, this returns a copy of the cached items only.
     */
    public ArrayList<StoreItem> getItemList() {
        synchronized (mItems) {
            return new ArrayList<StoreItem>(mItems.values());
        }
    }

    public Date getLastUpdatedDate() {
        synchronized (mCatalog) {
            // The key depends on the catalog identifier. For an identifier "abc" it is
            // "StoreCatalog:abc:LastUpdatedDate". A missing key gives timestamp 0, the epoch.
            NSUserDefaults defaults = NSUserDefaults.getUserDefaultsWithSuiteName("StoreCatalog");
            String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
            long timestamp = defaults.getLong(key, new Date(0).getTime());
            return new Date(timestamp);
        }
    }

    /**
     * There is no in-memory table for strings. Without the database this always returns null.
     */
    public String getLocalizedStringForKey(String key, String stringTableName) {
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        String result = mCatalogDAO.getLocalizedStringForKey(key, stringTableName);
        if (result != null) {
            return result;
        }
        return null;
    }

    public int getMajorVersion() {
        synchronized (mCatalog) {
            return mCatalog.getMajorVersion();
        }
    }

    public StoreMembership getMembershipForIdentifier(String planIdentifier) {
        synchronized (mMemberships) {
            StoreMembership membership = mMemberships.get(planIdentifier);
            if (membership != null)
                return membership;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreMembership membership = mCatalogDAO.getMembershipForIdentifier(planIdentifier);
        if (membership != null) {
            synchronized (mMemberships) {
                mMemberships.put(planIdentifier, membership);
                return membership;
            }
        }
        return null;
    }

    public ArrayList<StoreMembership> getMembershipList() {
        synchronized (mMemberships) {
            return new ArrayList<StoreMembership>(mMemberships.values());
        }
    }

    public int getMinorVersion() {
        synchronized (mCatalog) {
            return mCatalog.getMinorVersion();
        }
    }

    public String getName() {
        synchronized (mCatalog) {
            return mCatalog.getName();
        }
    }

    public StoreNotification getNotificationForIdentifier(String notificationIdentifier) {
        synchronized (mNotifications) {
            StoreNotification notification = mNotifications.get(notificationIdentifier);
            if (notification != null)
                return notification;
        }
        if (!mUsesDatabase || mCatalogDAO == null) return null;
        StoreNotification notification = mCatalogDAO.getNotificationForIdentifier(notificationIdentifier);
        if (notification != null) {
            synchronized (mNotifications) {
                mNotifications.put(notificationIdentifier, notification);
                return notification;
            }
        }
        return null;
    }

    public ArrayList<StoreNotification> getNotificationList() {
        synchronized (mNotifications) {
            return new ArrayList<StoreNotification>(mNotifications.values());
        }
    }

    public int getNumberOfCategories() {
        // "__DEFAULT__" is the subcatalog key used for the default category count.
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {
        synchronized (mCategories) {
            // An empty category list counts as 0 and does not fall back to the database.
            ArrayList<String> categories = (ArrayList<String>)mCategories.get(subcatalog);
            if (categories != null) {
                return categories.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalog);
        // Negative counts from the database are reported as 0.
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        synchronized (mBanners) {
            ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)mBanners.get(bannerName);
            if (bannerItems != null) {
                return bannerItems.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        synchronized (mCategorizedBanners) {
            HashMap<String,Object> bannerMap = (HashMap<String,Object>)mCategorizedBanners.get(bannerName);
            if (bannerMap != null) {
                ArrayList<HashMap<String,Object>> bannerItems = (ArrayList<HashMap<String,Object>>)bannerMap.get(categoryName);
                if (bannerItems != null) {
                    return bannerItems.size();
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, categoryName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        synchronized (mCollections) {
            ArrayList<HashMap<String,Object>> collectionItems = (ArrayList<HashMap<String,Object>>)mCollections.get(collectionName);
            if (collectionItems != null) {
                return collectionItems.size();
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        // Only the exact value 2147483646 (one less than Integer.MAX_VALUE) is turned into 0. Any
        // other value, negatives included, is returned unchanged, unlike the category counts,
        // which clamp negatives.
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    /**
     * This overload and those below have no in-memory source. They return 0 whenever the database
     * is unavailable.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String subcategory) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, subcategory);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName) {
        synchronized (mCategorizedCollections) {
            // The lookup goes collection name first, then category. A miss at either level queries
            // the database.
            HashMap<String,Object> collectionMap = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
            if (collectionMap != null) {
                ArrayList<HashMap<String,Object>> categoryItems = (ArrayList<HashMap<String,Object>>)collectionMap.get(categoryName);
                if (categoryItems != null) {
                    return categoryItems.size();
                }
            }
        }
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName, String subcategory) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName, subcategory);
        if (count >= 0) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, String subcategory, ArrayList<String> items) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, subcategory, items);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, ArrayList<String> items) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, items);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, String subcategory, ArrayList<String> series) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, subcategory, series);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> series) {
        if (!mUsesDatabase || mCatalogDAO == null) return 0;
        int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(collectionName, categoryName, series);
        if (count != 2147483646) {
            return count;
        }
        return 0;
    }

}
