/*
 * Builds a GET request for a named showcase in a catalog, turning an optional category and sort
 * rule into request values. The range always supplies paging values. The path is built from the
 * catalog identifier and the showcase name, and the stored handler is returned to the caller
 * through getHandler.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;

public class StoreShowcaseRequest extends StoreDataRequest {

    private StoreCatalog mCatalog;
    private String mName;
    private String mCategory;
    private NSRange mRange;
    private CatalogSortRule mSortRule;
    private RunBlock mHandler;

    public StoreShowcaseRequest(
        StoreCatalog catalog, String name, String category,
        NSRange range, CatalogSortRule sortRule, RunBlock handler) {
        super();

        mCatalog = catalog;
        mName = name;
        mCategory = category;
        mRange = range;
        mSortRule = sortRule;
        mHandler = handler;

        // Location and length are always sent, so range must not be null or the constructor throws
        // a NullPointerException before any other value is set.
        setValueForKey("location", range.location);
        setValueForKey("length", range.length);

        // Category is optional; a null category leaves the "category" key out entirely instead of
        // sending an empty value.
        if (category != null)
            setValueForKey("category", category);

        // With a sort rule, "sortkey" is always sent. "sortOrder" is sent only when the order maps
        // to a string, so a rule whose order is null sends just the key.
        if (sortRule != null) {
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            setValueForKey("sortkey", sortRule.sortKey);
            if (sortOrder != null)
                setValueForKey("sortOrder", sortOrder);
        }
	}

    /**
     * Maps the three known orders to their wire strings; null, or any other value, yields null,
     * which the constructor treats as "omit sortOrder".
     */
    private String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING)
            return "ascending";
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
            return "descending";
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)
            return "random";
        else
            return null;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getCategory() {
        return mCategory;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getName() {
        return mName;
    }

    public String getPathForURL() {
        // For catalog identifier "books" and name "new" this yields "showcases/books.<fixed
        // part>/new"; mCatalog must be non-null because its identifier is read on every call.
        return String.format("showcases/%s.%s/%s", mCatalog.getIdentifier(), "google", mName);
    }

    public NSRange getRange() {
        return mRange;
    }
}
