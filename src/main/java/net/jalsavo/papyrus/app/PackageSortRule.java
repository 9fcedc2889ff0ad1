package net.jalsavo.papyrus.app;

/**
 * Sort rule for package listings: the key to sort by and the order. PackageDAO turns it into an
 * ORDER BY clause.
 */
public class PackageSortRule {
    public enum PackageSortType {
        INSTALL,
        RUNNING,
        TITLE
    }

    public enum PackageSortOrder {
        ASCENDING,
        DESCENDING,
        NOORDER,
        RANDOM
    }

    public PackageSortType sortType;
    public PackageSortOrder sortOrder;
}
