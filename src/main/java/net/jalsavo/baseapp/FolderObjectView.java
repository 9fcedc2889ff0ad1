/*
 * Shows the entries of a directory under getBasePath as showcase display units. buildDisplayUnits
 * lists that directory into mItems, keeping names that pass the "filter" property and, if set, the
 * whole-name "pattern". Counts, ranges and index lookups all read from mItems, so mItems must be
 * built before any of them runs. Each name is wrapped on demand in a cached DisplayUnit whose
 * identifier is "FOLDER:" plus the full path. sortDisplayUnits reorders mItems in place by name or
 * modification date, and changing the filter or pattern while the view is activated clears the
 * subviews and reloads.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class FolderObjectView extends ShowcaseObjectView {

    private String mFilter;
    private Pattern mPattern;
    private ArrayList<String> mItems;

    public FolderObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The filter defaults to "all"; any value other than "folder" or "file" keeps every entry.
        mFilter = valueForProperty("filter", "all");
        final String pattern = valueForProperty("pattern", null);
        if (pattern != null) {
            mPattern = Pattern.compile(pattern);
        }
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mItems.size();
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange indexRange) {
        // Produces one unit per index in ascending order, so every index in the range must fall
        // within mItems.
        final IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(indexRange);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                String item = mItems.get(index);

                DisplayUnit displayUnit = getDisplayUnitForItem(item);
                displayUnits.add(displayUnit);
            }
        });

        return displayUnits;
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        String item = mItems.get(index);
        return getDisplayUnitForItem(item);
    }

    public DisplayUnit getDisplayUnitForItem(String item) {
        final HashMap<String, Object> params = new HashMap<>();
        final String path = NSString.getStringByAppendingPathComponent(getBasePath(), item);
        final String identifier = String.format("FOLDER:%s", path);

        // Returning the cached unit means the same item under the same base path always yields the
        // same DisplayUnit object.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit != null) {
            return displayUnit;
        }

        params.put("id", identifier);
        params.put("path", path);
        params.put("name", item);

        // Each unit carries its identifier, full path and bare entry name as parameters.
        displayUnit = new DisplayUnit(identifier, "showcase", "folder", params);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @Override
    public void buildDisplayUnits() {
        super.buildDisplayUnits();
        // The superclass step runs first, then the item list is rebuilt from the current filter
        // and pattern.
        mItems = getItemListAtPath(getBasePath());
    }

    public ArrayList<String> getItemListAtPath(String path) {
        final ArrayList<String> items = new ArrayList<>();
        final String[] contents = BKFileManager.getContentsOfDirectoryAtPath(path);

        // The filter is checked first and the pattern only for entries that pass; items stay in
        // directory listing order until sortDisplayUnits runs.
        for (String entry : ArrayUtils.safeArray(contents, new String[0])) {
            if (isItemFiltered(entry, path, mFilter)) {
                if ((mPattern == null) || matchesPatternForItem(mPattern, entry)) {
                    items.add(entry);
                }
            }
        }

        return items;
    }

    public boolean isItemFiltered(String item, String path, String filter) {
        // "folder" keeps only directories, while "file" keeps every entry that is not a directory.
        if (filter.equals("folder")) {
            final String filePath = NSString.getStringByAppendingPathComponent(path, item);
            if (BKFileManager.directoryExistsAtPath(filePath)) {
                return true;
            } else {
                return false;
            }
        } else if (filter.equals("file")) {
            final String filePath = NSString.getStringByAppendingPathComponent(path, item);
            if (BKFileManager.directoryExistsAtPath(filePath)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public boolean matchesPatternForItem(Pattern pattern, String item) {
        Matcher matcher = pattern.matcher(item);
        // Requiring the first match to equal the whole name makes the pattern apply to the full
        // entry, so "ch\d+" keeps "ch12" but rejects "ch12.txt".
        return matcher.find() && matcher.group(0).equals(item);
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        super.performAction(action, params);
    }

    @Override
    public void sortDisplayUnits() {
        // An unknown sort key gives a null comparator, which leaves the listing order unchanged.
        final Comparator<String> comparator = getComparatorForSortRule(getSortRule());
        if (comparator != null) {
            Collections.sort(mItems, comparator);
        }
    }

    public Comparator<String> getComparatorForSortRule(final CatalogSortRule sortRule) {
        // A null sort key is treated as empty, which selects neither rule.
        final String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";

        if (sortKey.equals("date")) {
            return new Comparator<String>() {
                @Override
                public int compare(String item1, String item2) {
                    int result;
                    // Modification dates are read from the file system on every comparison rather
                    // than once per item.
                    Date date1 = BKFileManager.getModifiedDateAtPath(NSString.getStringByAppendingPathComponent(getBasePath(), item1));
                    Date date2 = BKFileManager.getModifiedDateAtPath(NSString.getStringByAppendingPathComponent(getBasePath(), item2));
                    // Descending order is produced by swapping the operands rather than negating
                    // the result.
                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        result = date2.compareTo(date1);
                    } else {
                        result = date1.compareTo(date2);
                    }

                    return result;
                }
            };
        } else if (sortKey.equals("name")) {
            return new Comparator<String>() {
                @Override
                public int compare(String item1, String item2) {
                    int result;

                    if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) {
                        // String.compareTo compares character codes, so uppercase names sort
                        // before lowercase ones ("B" before "a").
                        result = item2.compareTo(item1);
                    } else {
                        result = item1.compareTo(item2);
                    }

                    return result;
                }
            };
        } else {
            return null;
        }
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;

        // When the view is not activated, only the field changes, and the new filter applies at
        // the next buildDisplayUnits.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }

    public Pattern getPattern() {
        return mPattern;
    }

    public void setPattern(Pattern pattern) {
        mPattern = pattern;

        // Same rule as setFilter: reload immediately only while the view is activated.
        if (isActivated()) {
            disappearSubviews();
            reloadData();
        }
    }
}
