package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * Script-facing catalog of store records, one identifier-keyed map per kind. Writes go to memory
 * first, then to the database when one is in use.
 */
public class StoreCatalog implements StoreCatalogExportImpl {

    private PapyrusCatalog mCatalog;
    private HashMap<String, StoreProduct> mProducts;
    private HashMap<String, StoreSeries> mSeries;
    private HashMap<String, StoreItem> mItems;
    private HashMap<String, StoreMembership> mMemberships;
    private HashMap<String, StorePoints> mPoints;
    private HashMap<String, StoreEvent> mEvents;
    private HashMap<String, StoreApp> mApps;
    private HashMap<String, StoreAd> mAds;
    private HashMap<String, StoreNotification> mNotifications;
    /**
     * Display units cached by the display unit's own identifier. The setDisplayUnit* methods evict
     * from this map and never insert into it.
     */
    private HashMap<String, Object> mDisplayUnitCache;

    private CatalogDAO mCatalogDAO;
    /**
     * Plain flag with no locking. Writes from one thread may not be seen right away by another.
     */
    private boolean mNeedsToUpdate;
    /**
     * Persistence needs both this flag and a non-null mCatalogDAO. If either is missing, the
     * setters change memory only.
     */
    private boolean mUsesDatabase;

    @Override
    public HashMap<String, Object> scriptValueForKey(BKScriptContext scriptContext, String collection, String name, String identifier) {
        // A null collection means a lookup by identifier alone, with no showcase, collection,
        // panes or banner to scope it.
        if (collection == null) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(identifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("showcase")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("collection")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInCollectionOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("panes")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInPanesOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("banner")) {
            DisplayUnit displayUnit = this.getDisplayUnitForIdentifierInBannerOfName(identifier, name);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("subcatalog")) {
            DisplayUnit displayUnit = this.getDisplayUnitForSubcatalog(identifier);
            return displayUnit != null ? displayUnit.getDataDict() : null;
        } else if (collection.equals("product")) {
            StoreProduct product = this.getProductForIdentifier(identifier);
            return product != null ? product.getDataDict() : null;
        } else if (collection.equals("series")) {
            StoreSeries series = this.getSeriesForIdentifier(identifier);
            return series != null ? series.getDataDict() : null;
        } else if (collection.equals("item")) {
            StoreItem item = this.getItemForIdentifier(identifier);
            return item != null ? item.getDataDict() : null;
        } else if (collection.equals("membership")) {
            StoreMembership membership = this.getMembershipForIdentifier(identifier);
            return membership != null ? membership.getDataDict() : null;
        } else if (collection.equals("points")) {
            StorePoints points = this.getPointsForIdentifier(identifier);
            return points != null ? points.getDataDict() : null;
        } else if (collection.equals("event")) {
            StoreEvent event = this.getEventForIdentifier(identifier);
            return event != null ? event.getDataDict() : null;
        } else if (collection.equals("app")) {
            StoreApp app = this.getAppForIdentifier(identifier);
            return app != null ? app.getDataDict() : null;
        } else if (collection.equals("ad")) {
            StoreAd ad = this.getAdForIdentifier(identifier);
            return ad != null ? ad.getDataDict() : null;
        } else if (collection.equals("notification")) {
            StoreNotification notification = this.getNotificationForIdentifier(identifier);
            return notification != null ? notification.getDataDict() : null;
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext scriptContext, String collection, String name, String filter, String identifier, ArrayList<Object> rangeValues, ArrayList<Object> sortRuleValues) {
        // Unlike scriptValueForKey, collection must not be null here, because equals is called on
        // it directly.
        if (collection.equals("showcase")) {
            // For showcase and collection, filter picks a category variant, identifier is passed
            // through when present, and sortRuleValues picks a sort-rule variant. That gives eight
            // overloads per collection.
            if (filter != null) {
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(this.getRangeFromValues(rangeValues), name, filter, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(this.getRangeFromValues(rangeValues), name, filter, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    NSRange range = this.getRangeFromValues(rangeValues);
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, name, filter, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, name, filter);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            } else {
                NSRange range = this.getRangeFromValues(rangeValues);
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, name, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, name, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, name, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, name);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            }
        } else if (collection.equals("collection")) {
            if (filter != null) {
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(this.getRangeFromValues(rangeValues), name, filter, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(this.getRangeFromValues(rangeValues), name, filter, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    NSRange range = this.getRangeFromValues(rangeValues);
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(range, name, filter, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, name, filter);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            } else {
                NSRange range = this.getRangeFromValues(rangeValues);
                if (identifier != null) {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, name, identifier, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(range, name, identifier);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                } else {
                    if (sortRuleValues != null) {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, name, this.getSortRuleFromValues(sortRuleValues));
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    } else {
                        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(range, name);
                        if (displayUnits != null) {
                            return this.getDataArrayFromDisplayUnits(displayUnits);
                        }
                    }
                }
            }
        } else if (collection.equals("panes")) {
            NSRange range = this.getRangeFromValues(rangeValues);
            if (filter != null) {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, name, filter);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            } else {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInPanesOfName(range, name);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            }
        } else if (collection.equals("banner")) {
            NSRange range = this.getRangeFromValues(rangeValues);
            if (filter != null) {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, name, filter);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            } else {
                ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInBannerOfName(range, name);
                if (displayUnits != null) {
                    return this.getDataArrayFromDisplayUnits(displayUnits);
                }
            }
        }

        // Reached for unknown collections and whenever the chosen lookup returned null. A null
        // list is never turned into an empty one.
        return null;
    }

    /**
     * Merges into an existing ad in place, so references other code already holds see the new
     * values. A new ad is stored only when none has this identifier yet.
     */
    public void setAd(StoreAd ad) {
        synchronized (mAds) {
            StoreAd existingAd = mAds.get(ad.getIdentifier());
            if (existingAd != null) {
                existingAd.updateWithAd(ad);
            } else {
                mAds.put(ad.getIdentifier(), ad);
            }
        }

        // The database write happens outside the map lock. It is given the incoming ad, not the
        // merged entry kept in memory.
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setAd(ad);
        }
    }

    /**
     * Same merge-then-persist order as setAd, locked on mApps.
     */
    public void setApp(StoreApp app) {
        synchronized (mApps) {
            StoreApp existingApp = mApps.get(app.getIdentifier());
            if (existingApp != null) {
                existingApp.updateWithApp(app);
            } else {
                mApps.put(app.getIdentifier(), app);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setApp(app);
        }
    }

    /**
     * The identifier argument goes only to the DAO. The cache eviction uses the display unit's own
     * identifier instead.
     */
    public void setDisplayUnitForSubView(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitForSubView(displayUnit, identifier);
        }

        // Eviction runs even when nothing was persisted, so the next read rebuilds the unit
        // instead of serving the stale cached one.
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Same persist-then-evict order as setDisplayUnitForSubView.
     */
    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitForSubcatalog(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Same persist-then-evict order as setDisplayUnitForSubView.
     */
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Same persist-then-evict order as setDisplayUnitForSubView.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Same persist-then-evict order as setDisplayUnitForSubView.
     */
    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Same persist-then-evict order as setDisplayUnitForSubView.
     */
    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, identifier);
        }

        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Merges into an existing event in place, or stores a new one. The incoming event, not the
     * merged entry, is sent to the database.
     */
    public void setEvent(StoreEvent event) {
        synchronized (mEvents) {
            StoreEvent existingEvent = mEvents.get(event.getIdentifier());
            if (existingEvent != null) {
                existingEvent.updateWithEvent(event);
            } else {
                mEvents.put(event.getIdentifier(), event);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setEvent(event);
        }
    }

    /**
     * Merges into an existing item in place, or stores a new one. The incoming item, not the
     * merged entry, is sent to the database.
     */
    public void setItem(StoreItem item) {
        synchronized (mItems) {
            StoreItem existingItem = mItems.get(item.getIdentifier());
            if (existingItem != null) {
                existingItem.updateWithItem(item);
            } else {
                mItems.put(item.getIdentifier(), item);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setItem(item);
        }
    }

    /**
     * lastUpdatedDate must not be null, because its time is read without a check. The value is
     * stored in preferences, not in the catalog database.
     */
    public void setLastUpdatedDate(Date lastUpdatedDate) {
        synchronized (mCatalog) {
            String suiteName = "StoreCatalog";
            // The key is scoped per catalog so several catalogs can share one preferences suite.
            // For a catalog with identifier "main", the key is
            // "StoreCatalog:main:LastUpdatedDate".
            String key = String.format("%s:%s:%s", suiteName, mCatalog.getIdentifier(), "LastUpdatedDate");
            SharedPreferences userDefaults = NSUserDefaults.getUserDefaultsWithSuiteName(suiteName);
            SharedPreferences.Editor editor = userDefaults.edit();
            // Stored as milliseconds since the epoch. For example, a Date of 1000 ms after the
            // epoch is saved as 1000L.
            editor.putLong(key, lastUpdatedDate.getTime());
            // apply() commits to memory at once and writes to disk in the background. A read right
            // after this call sees the new value, even before it reaches disk.
            editor.apply();
        }
    }

    /**
     * Merges into an existing membership in place, or stores a new one. The incoming membership is
     * what gets persisted.
     */
    public void setMembership(StoreMembership membership) {
        synchronized (mMemberships) {
            StoreMembership existingMembership = mMemberships.get(membership.getIdentifier());
            if (existingMembership != null) {
                existingMembership.updateWithMembership(membership);
            } else {
                mMemberships.put(membership.getIdentifier(), membership);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setMembership(membership);
        }
    }

    public void setNeedsToUpdate(boolean flag) {
        mNeedsToUpdate = flag;
    }

    /**
     * Merges into an existing notification in place, or stores a new one. The incoming
     * notification is what gets persisted.
     */
    public void setNotification(StoreNotification notification) {
        synchronized (mNotifications) {
            StoreNotification existingNotification = mNotifications.get(notification.getIdentifier());
            if (existingNotification != null) {
                existingNotification.updateWithNotification(notification);
            } else {
                mNotifications.put(notification.getIdentifier(), notification);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setNotification(notification);
        }
    }

    /**
     * Merges into an existing points record in place, or stores a new one. The incoming record is
     * what gets persisted.
     */
    public void setPoints(StorePoints points) {
        synchronized (mPoints) {
            StorePoints existingPoints = mPoints.get(points.getIdentifier());
            if (existingPoints != null) {
                existingPoints.updateWithPoints(points);
            } else {
                mPoints.put(points.getIdentifier(), points);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setPoints(points);
        }
    }

    /**
     * Merges into an existing product in place, or stores a new one. The incoming product is what
     * gets persisted.
     */
    public void setProduct(StoreProduct product) {
        synchronized (mProducts) {
            StoreProduct existingProduct = mProducts.get(product.getIdentifier());
            if (existingProduct != null) {
                existingProduct.updateWithProduct(product);
            } else {
                mProducts.put(product.getIdentifier(), product);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setProduct(product);
        }
    }

    /**
     * Merges into an existing series in place, or stores a new one. The incoming series is what
     * gets persisted.
     */
    public void setSeries(StoreSeries series) {
        synchronized (mSeries) {
            StoreSeries existingSeries = mSeries.get(series.getIdentifier());
            if (existingSeries != null) {
                existingSeries.updateWithSeries(series);
            } else {
                mSeries.put(series.getIdentifier(), series);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setSeries(series);
        }
    }

    /**
     * State params are kept only in the database, never in memory. Without the database this call
     * has no effect.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> stateParams, String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setStateParamsForIdentifier(stateParams, identifier);
        }
    }

}
