package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusCatalog;

/**
 * Store catalog backed by in-memory maps and, when mUsesDatabase is set and a CatalogDAO exists,
 * by the database. Lookups check the maps first and fall back to the DAO. Each map is also the
 * lock for its own contents.
 */
public class StoreCatalog implements StoreCatalogExportImpl {
    public enum ShowcaseSortOrder {
        ASCENDING, DESCENDING, RANDOM, NOORDER
    }

    private PapyrusCatalog mCatalog;

    /**
     * Subviews, categories, panes and showcases hold raw dictionaries and lists. The categorized
     * maps nest a second level, name to category to list.
     */
    private HashMap<String, Object> mSubviews;
    private HashMap<String, Object> mCategories;
    private HashMap<String, Object> mPanes;
    private HashMap<String, Object> mCategorizedPanes;
    private HashMap<String, Object> mShowcases;
    private HashMap<String, Object> mCategorizedShowcases;

    /**
     * Caches of typed objects. Lookups that hit the DAO add their result here, so the list getters
     * return only what has been loaded or fetched so far.
     */
    private HashMap<String, StoreProduct> mProducts;
    private HashMap<String, StoreSeries> mSeries;
    private HashMap<String, StorePoints> mPoints;

    private boolean mUsesDatabase;
    private CatalogDAO mCatalogDAO;

    private StoreResourceLoader mResourceLoader;

    private String mStoragePath;

    /**
     * Database-only count. Returns 0 without a DAO, and also when the DAO answers 2147483646. Any
     * other value, negative ones included, is passed through unchanged.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, String URL, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, URL, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(collectionName, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String sortOrder, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, sortOrder, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    /**
     * An in-memory pane list wins even when it is empty, so a size of 0 there never reaches the
     * DAO.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String panesName) {
        synchronized(mPanes) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList)mPanes.get(panesName);
            if (panes != null) {
                return panes.size();
            }
        }
        // The DAO is queried outside the lock, so a slow query does not hold mPanes.
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(panesName);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Both levels must exist in memory, the panes name and then the category. Otherwise the DAO is
     * asked.
     */
    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        synchronized(mCategorizedPanes) {
            HashMap<String, ArrayList<HashMap<String, Object>>> categorizedPanes = (HashMap)mCategorizedPanes.get(panesName);
            if (categorizedPanes != null) {
                ArrayList<HashMap<String, Object>> panes = categorizedPanes.get(category);
                if (panes != null) {
                    return panes.size();
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(panesName, category);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        synchronized(mShowcases) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList)mShowcases.get(showcaseName);
            if (showcase != null) {
                return showcase.size();
            }
        }
        // Showcase counts use a different guard from the item and series counts. Negative counts
        // become 0, and 2147483646 is returned as is.
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Unlike the ForCategory variant, this overload skips the in-memory showcases and asks only
     * the DAO.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, category);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        synchronized(mCategorizedShowcases) {
            HashMap<String, ArrayList<HashMap<String, Object>>> categorizedShowcase = (HashMap)mCategorizedShowcases.get(showcaseName);
            if (categorizedShowcase != null) {
                ArrayList<HashMap<String, Object>> showcase = categorizedShowcase.get(category);
                if (showcase != null) {
                    return showcase.size();
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String URL) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, URL);
            if (count >= 0) {
                return count;
            }
        }
        return 0;
    }

    /**
     * URL comes before category here, which is the reverse of the names used elsewhere. Callers
     * must keep the argument order.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String URL, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, URL, category, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName, category, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String URL, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, URL, category, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, String category, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, category, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> itemIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, itemIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, category, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> seriesIds) {
        if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, seriesIds);
            if (count != 2147483646) {
                return count;
            }
        }
        return 0;
    }

    public ArrayList<String> getOrientations() {
        synchronized(mCatalog) {
            // Falls back to getArrayForKey when getValuesForKey yields null. The result is null
            // when neither finds "orientations".
            ArrayList<String> orientations = NSDictionary.<String>getValuesForKey(mCatalog.getDataDict(), "orientations");
            if (orientations == null) {
                orientations = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "orientations");
            }
            return orientations;
        }
    }

    public StorePoints getPointsForIdentifier(String identifier) {
        synchronized (mPoints) {
            StorePoints points = mPoints.get(identifier);
            if (points != null) {
                return points;
            }
        }
        // The mPoints lock is released during the DAO call, so two threads missing the same
        // identifier may both query. The later put replaces the earlier entry.
        if (mUsesDatabase && mCatalogDAO != null) {
            StorePoints points = mCatalogDAO.getPointsForIdentifier(identifier);
            if (points != null) {
                synchronized (mPoints) {
                    mPoints.put(identifier, points);
                }
                return points;
            }
        }
        return null;
    }

    public ArrayList<StorePoints> getPointsList() {
        synchronized (mPoints) {
            // Returns a copy, so callers can iterate without holding mPoints.
            return new ArrayList<StorePoints>(mPoints.values());
        }
    }

    public String getPrivacyVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "privacy-version");
        }
    }

    /**
     * Same cache-then-DAO pattern as points. A null result is not cached, so misses query the DAO
     * every time.
     */
    public StoreProduct getProductForIdentifier(String identifier) {
        synchronized (mProducts) {
            StoreProduct product = mProducts.get(identifier);
            if (product != null) {
                return product;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            StoreProduct product = mCatalogDAO.getProductForIdentifier(identifier);
            if (product != null) {
                synchronized (mProducts) {
                    mProducts.put(identifier, product);
                }
                return product;
            }
        }
        return null;
    }

    public ArrayList<StoreProduct> getProductList() {
        synchronized (mProducts) {
            return new ArrayList<StoreProduct>(mProducts.values());
        }
    }

    /**
     * Needs exactly two numbers, location then length. For example, [3, 10] gives location 3 and
     * length 10. Any other size returns a default NSRange.
     */
    public NSRange getRangeFromValues(ArrayList<Object> values) {
        NSRange range = new NSRange();
        if (values.size() == 2) {
            range.location = NSArray.getNumberAtIndex(values, 0).longValue();
            range.length = NSArray.getNumberAtIndex(values, 1).longValue();
        }
        return range;
    }

    public String getRecentAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
        }
    }

    public ArrayList<String> getRelatedCatalogs() {
        synchronized(mCatalog) {
            ArrayList<String> relatedCatalogs = NSDictionary.<String>getValuesForKey(mCatalog.getDataDict(), "related-catalogs");
            if (relatedCatalogs == null) {
                relatedCatalogs = NSDictionary.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
            }
            return relatedCatalogs;
        }
    }

    public String getRequiredAppVersion() {
        synchronized(mCatalog) {
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "required-app-version");
        }
    }

    public UIImage getResourceImageNamed(String imageName) {
        return getResourceLoader().loadImageNamed(imageName);
    }

    public UIImage getResourceImageNamed(String imageName, boolean shouldCache) {
        return getResourceLoader().loadImageNamed(imageName, shouldCache);
    }

    public StoreResourceLoader getResourceLoader() {
        // Created once, on first use, under the instance lock. The shown code never clears it.
        synchronized (this) {
            if (mResourceLoader == null) {
                mResourceLoader = new StoreResourceLoader(this);
            }
        }
        return mResourceLoader;
    }

    public String getResourcePath() {
        synchronized (mCatalog) {
            return mCatalog.getResourcePath();
        }
    }

    public String getResourcePathWithName(String resourceName) {
        return getResourceLoader().getResourcePathWithName(resourceName);
    }

    public String getResourcePathWithName(String resourceName, String type) {
        return getResourceLoader().getResourcePathWithName(resourceName, type);
    }

    public Uri getResourceURLWithName(String resourceName) {
        return getResourceLoader().getResourceURLWithName(resourceName);
    }

    public Uri getResourceURLWithName(String resourceName, String type) {
        return getResourceLoader().getResourceURLWithName(resourceName, type);
    }

    public StoreSeries getSeriesForIdentifier(String identifier) {
        synchronized (mSeries) {
            StoreSeries series = mSeries.get(identifier);
            if (series != null) {
                return series;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            StoreSeries series = mCatalogDAO.getSeriesForIdentifier(identifier);
            if (series != null) {
                synchronized (mSeries) {
                    mSeries.put(identifier, series);
                }
                return series;
            }
        }
        return null;
    }

    public ArrayList<StoreSeries> getSeriesList() {
        synchronized (mSeries) {
            return new ArrayList<StoreSeries>(mSeries.values());
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Ascending" maps to NOORDER. A null value throws
     * NullPointerException.
     */
    public ShowcaseSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return ShowcaseSortOrder.ASCENDING;
        }
        if (value.equals("descending")) {
            return ShowcaseSortOrder.DESCENDING;
        }
        if (value.equals("random")) {
            return ShowcaseSortOrder.RANDOM;
        }
        return ShowcaseSortOrder.NOORDER;
    }

    /**
     * Expects [key, order]. For example, ["title", "descending"] gives sortKey "title" and
     * DESCENDING. Any other size returns a default rule.
     */
    public CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();
        if (values.size() == 2) {
            sortRule.sortKey = NSArray.getStringAtIndex(values, 0);
            sortRule.sortOrder = getSortOrderForValue(NSArray.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    /**
     * No in-memory copy exists, so this is null whenever the database is not in use.
     */
    public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
        if (mUsesDatabase && mCatalogDAO != null) {
            return mCatalogDAO.getStateParamsForIdentifier(identifier);
        }
        return null;
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    public String getSubViewForType(String type) {
        synchronized (mSubviews) {
            // HashMap iteration order is unspecified. When several subviews share a type, which
            // identifier is returned is not defined.
            for (String viewId : mSubviews.keySet()) {
                HashMap<String, Object> view = NSDictionary.getDictionaryForKey(mSubviews, viewId);
                String viewType = NSDictionary.getStringForKey(view, "type");
                if (viewType != null && viewType.equals(type)) {
                    return viewId;
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            String identifier = mCatalogDAO.getSubViewForType(type);
            // The deprecated lookup is tried only when the current one finds nothing.
            if (identifier == null) {
                identifier = mCatalogDAO.getSubViewForType_DEPRECATED(type);
            }
            if (identifier != null) {
                return identifier;
            }
        }
        return null;
    }

    public String getSubcatalogContainsCategory(DisplayUnit category) {
        synchronized (mCategories) {
            // Returns the first subcatalog whose category list has an entry whose "id" equals the
            // category's identifier. The iteration order across subcatalogs is unspecified.
            for (String subcatalogContentID : mCategories.keySet()) {
                ArrayList<HashMap<String, Object>> categories = (ArrayList)mCategories.get(subcatalogContentID);
                for (HashMap<String, Object> item : categories) {
                    String unitId = NSDictionary.getStringForKey(item, "id");
                    if (category.getIdentifier().equals(unitId)) {
                        return subcatalogContentID;
                    }
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            String subcatalog = mCatalogDAO.getSubcatalogContainsCategory(category);
            if (subcatalog != null) {
                return subcatalog;
            }
        }
        return null;
    }

    public String getTitle() {
        synchronized(mCatalog) {
            return mCatalog.getTitle();
        }
    }

    public String getTrackCode() {
        synchronized(mCatalog) {
            // The catalog identifier is passed as the fallback when "track-code" is absent.
            return NSDictionary.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
        }
    }

    public String getUniqueKey() {
        synchronized(mCatalog) {
            // Identifier and version joined by a colon. For example, "books" and "3" give
            // "books:3".
            return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
        }
    }

    public String getVersion() {
        synchronized(mCatalog) {
            return mCatalog.getVersion();
        }
    }

}
