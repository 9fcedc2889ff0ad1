package net.jalsavo.papyrus.store;

/**
 * Sort rule for showcases and collections: a data-dict key to sort by and the order. Requests send
 * it as the "sortkey" and "sortOrder" parameters.
 */
public class CatalogSortRule {
    public String sortKey;
    public StoreCatalog.ShowcaseSortOrder sortOrder;
}
