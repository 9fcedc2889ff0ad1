/*
 * Turns reading history into showcase display units in one of three modes: the series of
 * mReadingHistory, the items of the single series in mHistoryList, or the items of mRecentBooks.
 * buildDisplayUnits fills exactly one of mItemList or mSeriesList with the identifiers that pass
 * the current filter and sets the other to null. The count, index, range, sort and removal methods
 * all branch on which of the two lists is non-null. Display units are built on demand from those
 * identifiers and cached under a "READINGS:" key. setObject supplies the filter and hide flags
 * that the list building reads, so it has to run before buildDisplayUnits.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog.ShowcaseSortOrder;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class ReadingsObjectView extends ShowcaseObjectView {
    /**
     * Identifiers of the stored items shown when not listing series, kept in display order; null
     * while mSeriesList is in use.
     */
    private ArrayList<String> mItemList;
    /**
     * Identifiers of the series shown at the top level of series mode; null otherwise, which is
     * what the dispatching methods test.
     */
    private ArrayList<String> mSeriesList;
    /**
     * Filter keyword read by isItemFiltered and isSeriesFiltered: "all", "complete" or
     * "incomplete"; it defaults to "all" in setObject.
     */
    private String mFilter;
    private boolean mHidesExpiredItems;
    private boolean mHidesPreviewItems;

    public ReadingsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void buildDisplayUnits() {
        // Exactly one list is left non-null in each branch, so later dispatch on mSeriesList picks
        // the right source.
        if (isSeriesMode()) {
            // With no selected series, the top level lists whole series; once a series is chosen
            // its history list supplies the items instead.
            if (mHistoryList == null) {
                ArrayList<String> seriesList = mReadingHistory.getSeriesList();
                mSeriesList = getSeriesListForIdentifiers(seriesList, mFilter);
                mItemList = null;
            } else {
                ArrayList<String> itemList = mHistoryList.getItems();
                mItemList = getItemListForIdentifiers(itemList, mFilter);
                mSeriesList = null;
            }
        } else {
            ArrayList<String> itemIdentifiers = mRecentBooks.getItemIdentifiers();
            mItemList = getItemListForIdentifiers(itemIdentifiers, mFilter);
            mSeriesList = null;
        }
    }

    /**
     * Maps the sort rule to a MyBooks sort type and order once, then compares identifiers by
     * looking up their stored items and applying the MyBooks comparator to them.
     */
    public Comparator<String> getComparatorForItemWithSortRule(CatalogSortRule sortRule) {
        final MyBooksSortType sortType;
        final MyBooksSortOrder sortOrder;

        sortType = getSortTypeForSortRule(sortRule);
        sortOrder = getSortOrderForSortRule(sortRule);

        return new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                MyBooksItem item1 = mBooksStorage.getItemForIdentifier(identifier1);
                MyBooksItem item2 = mBooksStorage.getItemForIdentifier(identifier2);

                return comparator.compare(item1, item2);
            }
        };
    }

    /**
     * Series are ordered by their most recent item. When a series has no recent item, null is
     * handed to the MyBooks comparator in its place.
     */
    public Comparator<String> getComparatorForSeriesWithSortRule(CatalogSortRule sortRule) {
        final MyBooksSortType sortType;
        final MyBooksSortOrder sortOrder;

        sortType = getSortTypeForSortRule(sortRule);
        sortOrder = getSortOrderForSortRule(sortRule);

        return new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                HistoryList series1 = mReadingHistory.getSeriesHistoryForIdentifier(identifier1);
                HistoryList series2 = mReadingHistory.getSeriesHistoryForIdentifier(identifier2);
                MyBooksItem item1 = series1.getRecentItem() != null ? mBooksStorage.getItemForIdentifier(series1.getRecentItem()) : null;
                MyBooksItem item2 = series2.getRecentItem() != null ? mBooksStorage.getItemForIdentifier(series2.getRecentItem()) : null;
                return comparator.compare(item1, item2);
            }
        };
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        // A non-null series list means the top level of series mode; every other case indexes into
        // mItemList.
        if (mSeriesList != null) {
            return getDisplayUnitAtIndexForSeriesList(index, mSeriesList);
        } else {
            return getDisplayUnitAtIndexForItemList(index, mItemList);
        }
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
        // Only the object named "__DEFAULT__" maps each identifier to one unit; any other name
        // defers to the showcase behaviour.
        if (getName().equals("__DEFAULT__")) {
            String identifier = itemList.get(index);
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            return getDisplayUnitForItem(item);
        } else {
            return super.getDisplayUnitAtIndexForItemList(index, itemList);
        }
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesList) {
        if (getName().equals("__DEFAULT__")) {
            String identifier = seriesList.get(index);
            HistoryList series = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
            return getDisplayUnitForSeries(series);
        } else {
            return super.getDisplayUnitAtIndexForSeriesList(index, seriesList);
        }
    }

    /**
     * Builds the unit once per item and caches it under "READINGS:" plus the item identifier, so
     * an item "b12" maps to "READINGS:b12". Later calls return the cached unit without rereading
     * title, author or product, so those params keep the values from when the unit was first made.
     */
    public DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
        HashMap<String, Object> params = new HashMap<>();
        String identifier = String.format("READINGS:%s", item.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        } else {
            params.put("id", identifier);
            params.put("item", item.getIdentifier());
            // The item type doubles as the template name; getTemplateForDisplayUnit falls back to
            // the same value.
            params.put("template", item.getType());
            // Optional fields are left out rather than stored as null, so readers of the data
            // dictionary see an absent key.
            if (item.getTitle() != null) {
                params.put("title", item.getTitle());
            }
            if (item.getAuthor() != null) {
                params.put("author", item.getAuthor());
            }
            if (item.getProduct() != null) {
                params.put("product", item.getProduct());
            }
            displayUnit = new DisplayUnit(identifier, "showcase", "readings", params);
            cacheDisplayUnit(displayUnit);
            return displayUnit;
        }
    }

    @Override
    public DisplayUnit getDisplayUnitForSeries(HistoryList series) {
        HashMap<String, Object> params = new HashMap<>();
        DisplayUnit displayUnit;
        // Uses the same "READINGS:" prefix and cache as items, with a fixed "series" template and
        // the recent item as an optional param.
        String identifier = String.format("READINGS:%s", series.getIdentifier());
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        } else {
            params.put("id", identifier);
            params.put("series", series.getIdentifier());
            params.put("template", "series");
            if (series.getRecentItem() != null) {
                params.put("recent-item", series.getRecentItem());
            }
            displayUnit = new DisplayUnit(identifier, "showcase", "readings", params);
            cacheDisplayUnit(displayUnit);
            return displayUnit;
        }
    }

    @Override
    public DisplayUnit getDisplayUnitForSubviews() {
        // Inside a chosen series the header unit describes that series; otherwise the superclass
        // decides.
        if (isSeriesMode() && mHistoryList != null) {
            return getDisplayUnitForSeries(mHistoryList);
        } else {
            return super.getDisplayUnitForSubviews();
        }
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        if (mSeriesList != null) {
            return getDisplayUnitsAtRangeForSeriesList(range, mSeriesList);
        } else {
            return getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(NSRange range, ArrayList<String> itemList) {
        // The loop runs from range.location up to, but not including, range.getMax(); with
        // location 3 and a max of 5 it builds units for indexes 3 and 4.
        if (getName().equals("__DEFAULT__")) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            for (int i = (int)range.location; i < range.getMax(); i++) {
                String identifier = itemList.get(i);
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                displayUnits.add(getDisplayUnitForItem(item));
            }
            return displayUnits;
        } else {
            return super.getDisplayUnitsAtRangeForItemList(range, itemList);
        }
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(NSRange range, ArrayList<String> seriesList) {
        if (getName().equals("__DEFAULT__")) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            for (int i = (int)range.location; i < range.getMax(); i++) {
                String identifier = seriesList.get(i);
                HistoryList series = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
                displayUnits.add(getDisplayUnitForSeries(series));
            }
            return displayUnits;
        } else {
            return super.getDisplayUnitsAtRangeForSeriesList(range, seriesList);
        }
    }

    public String getFilter() {
        return mFilter;
    }

    /**
     * Keeps the order of the given identifiers, skips any that have no stored item, and drops
     * items that isItemFiltered rejects.
     */
    public ArrayList<String> getItemListForIdentifiers(ArrayList<String> identifiers, String filter) {
        ArrayList<String> itemList = new ArrayList<>();
        for (String identifier : identifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null && isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        if (mSeriesList != null) {
            return getNumberOfDisplayUnitsForSeriesList(mSeriesList);
        } else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    @Override
    public int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList) {
        // For the default object the count is just the list size, matching the
        // one-unit-per-identifier mapping used by the index methods.
        if (getName().equals("__DEFAULT__")) {
            return itemList.size();
        } else {
            return super.getNumberOfDisplayUnitsForItemList(itemList);
        }
    }

    @Override
    public int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList) {
        if (getName().equals("__DEFAULT__")) {
            return seriesList.size();
        } else {
            return super.getNumberOfDisplayUnitsForSeriesList(seriesList);
        }
    }

    /**
     * Since isSeriesFiltered accepts only "all", any other filter yields an empty series list.
     */
    public ArrayList<String> getSeriesListForIdentifiers(ArrayList<String> identifiers, String filter) {
        ArrayList<String> seriesList = new ArrayList<>();
        for (String identifier : identifiers) {
            HistoryList series = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
            if (isSeriesFiltered(series, filter)) {
                seriesList.add(series.getIdentifier());
            }
        }
        return seriesList;
    }

    /**
     * Any showcase order other than ASCENDING or DESCENDING, including an unset one, becomes
     * NOORDER.
     */
    public MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        if (sortRule.sortOrder == ShowcaseSortOrder.ASCENDING) {
            return MyBooksSortOrder.ASCENDING;
        } else if (sortRule.sortOrder == ShowcaseSortOrder.DESCENDING) {
            return MyBooksSortOrder.DESCENDING;
        } else {
            return MyBooksSortOrder.NOORDER;
        }
    }

    public MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        String sortKey = sortRule.sortKey;
        // A missing key is treated as empty so the equals checks below are safe; it then falls
        // through to BOOKCASE.
        if (sortKey == null) {
            sortKey = "";
        }
        // Keys map one to one, so "title" gives TITLE, while an unlisted key such as "rating" also
        // ends at BOOKCASE.
        if (sortKey.equals("id")) {
            return MyBooksSortType.IDENTIFIER;
        } else if (sortKey.equals("date")) {
            return MyBooksSortType.DATE;
        } else if (sortKey.equals("title")) {
            return MyBooksSortType.TITLE;
        } else if (sortKey.equals("author")) {
            return MyBooksSortType.AUTHOR;
        } else if (sortKey.equals("reading")) {
            return MyBooksSortType.READING;
        } else if (sortKey.equals("expired")) {
            return MyBooksSortType.EXPIRED;
        } else if (sortKey.equals("download")) {
            return MyBooksSortType.DOWNLOAD;
        } else {
            return MyBooksSortType.BOOKCASE;
        }
    }

    @Override
    public String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        String template = super.getTemplateForDisplayUnit(displayUnit);
        // An empty template from the superclass falls back to the type of the item named by the
        // unit's "item" entry; units without that entry, or whose item is gone, keep the empty
        // string.
        if (template.length() == 0) {
            MyBooksItem item;
            String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item", "");
            if (identifier.length() > 0) {
                item = mBooksStorage.getItemForIdentifier(identifier);
            } else {
                item = null;
            }
            if (item != null) {
                template = item.getType();
            }
        }
        return template;
    }

    public boolean hidesExpiredItem() {
        return mHidesExpiredItems;
    }

    public boolean hidesPreviewItems() {
        return mHidesPreviewItems;
    }

    /**
     * Returns true when the item should be shown. The hide flags are checked first, then the
     * filter: with filter "complete" an item at progress 0.5 gives false and one at exactly 1.0
     * gives true, and an unknown filter word rejects every item.
     */
    public boolean isItemFiltered(MyBooksItem item, String filter) {
        // Exclude expired items.
        if (mHidesExpiredItems) {
            if (item.isExpired()) {
                return false;
            }
        }

        // Exclude preview items.
        if (mHidesPreviewItems) {
            if (item.getType().equals("preview")) {
                return false;
            }
        }

        // Complete?
        if (filter.equals("complete")) {
            return item.getReadingProgress() == 1.0f;
        }
        // Incomplete?
        if (filter.equals("incomplete")) {
            return item.getReadingProgress() < 1.0f;
        }
        // All:
        if (filter.equals("all")) {
            return true;
        }
        return false;
    }

    public boolean isSeriesFiltered(HistoryList series, String filter) {
        if (filter.equals("all")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams actionParams) {
        // "open" is passed through unchanged; "preview" is checked against purchases; every other
        // action goes to the superclass.
        if (actionName.equals("open")) {
            didFireAction(actionName, actionParams);
        } else if (actionName.equals("preview")) {
            // Check if the preview item is already bought:
            StoreItem item = null;
            String identifier = actionParams.valueForProperty("item");
            final StoreProduct product;
            if (identifier != null) {
                item = getMainStore().getItemForIdentifier(identifier);
            }
            if (item != null) {
                // If a purchased product already contains the previewed store item, the full book
                // can be opened instead of the preview.
                product = getPurchasedProductContainsItem(item);
            } else {
                product = null;
            }
            if (product != null) {
                // Replace 'preview' action with 'open':
                didFireAction("open", actionParams);
            } else {
                didFireAction(actionName, actionParams);
            }
        } else {
            super.performAction(actionName, actionParams);
        }
    }

    @Override
    public void reloadReadingsView() {
        // The superclass reload runs first, then a further reload is scheduled for this view.
        super.reloadReadingsView();
        scheduleToReload();
    }

    @Override
    public void removeCellsAtIndexes(final IndexSet indexSet) {
        // All units are collected before anything is removed, because each removal shifts later
        // positions. Removing indexes 1 and 2 from [a, b, c, d] would otherwise look up d after b
        // is gone.
        final HashMap<Integer, DisplayUnit> displayUnits = new HashMap<>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                displayUnits.put(index, getDisplayUnitAtIndex(index));
            }
        });
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                DisplayUnit displayUnit;
                String seriesIdentifier;
                String itemIdentifier;

                displayUnit = displayUnits.get(index);
                // The identifiers come from the unit's data dictionary, so they stay valid even
                // after the lists have shifted.
                seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series");
                itemIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");

                // Remove from the series (or list).
                if (isSeriesMode()) {
                    // At the top level of series mode the whole series is dropped and the method
                    // returns early, because mItemList is null there.
                    if (mHistoryList == null) {
                        mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                        mSeriesList.remove(seriesIdentifier);
                        return;
                    } else {
                        mHistoryList.removeItem(itemIdentifier);
                    }
                } else {
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    // An identifier whose stored item no longer exists is left in place and
                    // skipped.
                    if (item == null) {
                        return;
                    }
                    mRecentBooks.removeItem(item);
                }

                mItemList.remove(itemIdentifier);
            }
        });
        // The superclass removes the cells only after the backing lists are updated, so counts and
        // indexes agree.
        super.removeCellsAtIndexes(indexSet);
    }

    @Override
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        String seriesIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "series");
        String itemIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "item");

        // Remove from the series (or list).
        if (isSeriesMode()) {
            if (mHistoryList == null) {
                mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                mSeriesList.remove(seriesIdentifier);
                return;
            } else {
                mHistoryList.removeItem(itemIdentifier);
            }
        } else {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            if (item == null) {
                return;
            }
            mRecentBooks.removeItem(item);
        }

        mItemList.remove(itemIdentifier);
    }

    public void setFilter(String filter) {
        mFilter = filter;
        // When the view is inactive the new filter is only stored and takes effect the next time
        // the lists are built.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public void setHidesExpiredItem(boolean hidesExpiredItem) {
        mHidesExpiredItems = hidesExpiredItem;
    }

    public void setHidesPreviewItems(boolean hidesPreviewItems) {
        mHidesPreviewItems = hidesPreviewItems;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // The superclass sets the object first so the property lookups below can read from it;
        // missing properties give "all", false and false.
        super.setObject(object, objectHelper);
        mFilter = valueForProperty("filter", "all");
        mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    @Override
    public void sortDisplayUnits() {
        // Only the default object sorts its readings.
        if (getName().equals("__DEFAULT__")) {
            Comparator<String> comparator;

            if (mSeriesList != null) {
                comparator = getComparatorForSeriesWithSortRule(getSortRule());
                mSeriesList = NSArray.getSortedArrayUsingComparator(mSeriesList, comparator);
            } else {
                comparator = getComparatorForItemWithSortRule(getSortRule());
                mItemList = NSArray.getSortedArrayUsingComparator(mItemList, comparator);
            }
        }
    }
}
