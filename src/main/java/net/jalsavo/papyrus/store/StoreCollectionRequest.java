/*
 * Builds a GET request for one page of a named collection in a catalog. The constructor turns the
 * range, the optional category and the optional sort rule into request values. The getters return
 * what was passed in, so the response code can match the reply to its handler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;

public class StoreCollectionRequest extends StoreDataRequest {
    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private NSRange mRange;
    private CatalogSortRule mSortRule;
    private RunBlock mHandler;

    public StoreCollectionRequest(StoreCatalog catalog, String name, String category, NSRange range, CatalogSortRule sortRule, RunBlock handler) {
        super();

        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mHandler = handler;

        // The range is the paging window: a range at location 20 with length 10 sends location 20
        // and length 10.
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);

        if (category != null) {
            setValueForKey("category", category);
        }

        // The sort key is sent whenever a rule is given, but the sort order is sent only when it
        // maps to one of the known words.
        if (sortRule != null) {
            String order = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);

            if (order != null) {
                setValueForKey("sortOrder",order);
            }
        }
    }

    /**
     * Maps the three known orders to their request words; any other value, including null, gives
     * null.
     */
    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) {
            return "ascending";
        }

        if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
            return "descending";
        }

        if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "random";
        }

        return null;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public NSRange getRange() {
        return mRange;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return String.format("collections/%s.%s/%s", mCatalog.getIdentifier(), "google" , mName);
    }
}
