/*
 * Keeps one named bookcase list of books and series groups, loaded from and saved to a bookcase
 * data file under the storage base path. mBookcaseItems holds the manual order that gets saved,
 * and mItemList holds the displayed order. The displayed order matches the bookcase order in
 * BOOKCASE mode and is a sorted copy otherwise. On disk, series are flattened to member
 * identifiers and regrouped on load, and mSeriesList indexes the groups in the list. Mutators set
 * a dirty flag, and synchronize() folds displayed edits back into the bookcase order and writes
 * the file if dirty. The nested Bridge forwards script calls to the script* methods.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreSeries;

public class MyBooksItemList implements MyBooksItemListExportImpl {

    /**
     * Names this list and chooses its data file; see getPathForDataFile.
     */
    private String mIdentifier;
    private String mBasePath;
    protected MyBooksStorage mBooksStorage;
    private String mTitle;
    /**
     * Current sort type; BOOKCASE means the manual order is shown as it is.
     */
    private MyBooksItem.MyBooksSortType mSortType;
    private MyBooksItem.MyBooksSortOrder mSortOrder;
    /**
     * Manual order, the one saveData writes. Edits update it directly only outside BOOKCASE mode;
     * in that mode synchronize() or setSortType refreshes it from mItemList.
     */
    protected ArrayList<MyBooksItem> mBookcaseItems;
    /**
     * Displayed order that every index-based getter uses. After loading, books in a series are
     * held by their group rather than listed here.
     */
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Maps a series identifier to its group entry in the list, so series members can be found or
     * added without scanning.
     */
    protected HashMap<String, MyBooksGroup> mSeriesList;
    /**
     * Free key-value data set by callers or scripts, saved under "dataDict".
     */
    protected HashMap<String, Object> mDataDict;
    /**
     * Dirty flag checked by synchronize(). The mutators set it, and load and save clear it.
     */
    protected boolean mDataAltered;

    public MyBooksItemList(String identifier, MyBooksStorage booksStorage) {
        mIdentifier = identifier;
        mBasePath = booksStorage.getBasePath();
        mBooksStorage = booksStorage;
        mTitle = "__UNTITLED__";
        mSortType = MyBooksItem.MyBooksSortType.BOOKCASE;
        mSortOrder = MyBooksItem.MyBooksSortOrder.NOORDER;
        mBookcaseItems = new ArrayList<MyBooksItem>();
        mItemList = new ArrayList<MyBooksItem>();
        mSeriesList = new HashMap<String, MyBooksGroup>();
        mDataDict = new HashMap<String, Object>();
        // Loading happens at construction, so the defaults set above stay for any field the file
        // does not provide.
        loadData();
    }

    /**
     * Takes the group object from storage. When the main store knows the series, it copies title,
     * author, publisher and publication date onto the group; otherwise the group is returned as
     * storage gave it.
     */
    private MyBooksGroup createSeriesForIdentifier(String identifier) {
        MyBooksGroup series = mBooksStorage.getGroupForIdentifier(identifier);
        StoreSeries storeSeries = MainStore.getMainStore().getSeriesForIdentifier(identifier);
        if (storeSeries != null) {
            series.setTitle(storeSeries.getTitle());
            series.setAuthor(storeSeries.getAuthor());
            series.setPublisher(storeSeries.getPublisher());
            series.setPublicationDate(storeSeries.getPublicationDate());

        }
        return series;
    }

    /**
     * DESCENDING swaps the operands, while ASCENDING and NOORDER both sort ascending. For READING,
     * EXPIRED and DOWNLOAD, a missing date counts as the epoch, so undated items come first when
     * ascending and last when descending. BOOKCASE, or any other type, yields null, and callers
     * then leave the order alone.
     */
    static public Comparator<MyBooksItem> getComparatorForSortType(MyBooksItem.MyBooksSortType sortType, final MyBooksItem.MyBooksSortOrder sortOrder) {
        if (sortType == MyBooksItem.MyBooksSortType.TITLE) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSString.compare(o2.getTitle(), o1.getTitle()) : NSString.compare(o1.getTitle(), o2.getTitle()));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.AUTHOR) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSString.compare(o2.getAuthor(), o1.getAuthor()) : NSString.compare(o1.getAuthor(), o2.getAuthor()));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.DATE) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSDate.compare(o2.getPublicationDate(), o1.getPublicationDate()) : NSDate.compare(o1.getPublicationDate(), o2.getPublicationDate()));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.IDENTIFIER) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSString.compare(o2.getIdentifier(), o1.getIdentifier()) : NSString.compare(o1.getIdentifier(), o2.getIdentifier()));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.READING) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    Date lastReadingDate1 = (o1.getLastReadingDate() != null ? o1.getLastReadingDate() : new Date(0));
                    Date lastReadingDate2 = (o2.getLastReadingDate() != null ? o2.getLastReadingDate() : new Date(0));
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSDate.compare(lastReadingDate2, lastReadingDate1) : NSDate.compare(lastReadingDate1, lastReadingDate2));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.EXPIRED) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    Date expiredDate1 = (o1.getExpiredDate() != null ? o1.getExpiredDate() : new Date(0));
                    Date expiredDate2 = (o2.getExpiredDate() != null ? o2.getExpiredDate() : new Date(0));
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSDate.compare(expiredDate2, expiredDate1) : NSDate.compare(expiredDate1, expiredDate2));
                }
            };
        } else if (sortType == MyBooksItem.MyBooksSortType.DOWNLOAD) {
            return new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem o1, MyBooksItem o2) {
                    Date downloadDate2 = (o2.getDownloadDate() != null ? o2.getDownloadDate() : new Date(0));
                    Date downloadDate1 = (o1.getDownloadDate() != null ? o1.getDownloadDate() : new Date(0));
                    return (sortOrder == MyBooksItem.MyBooksSortOrder.DESCENDING ? NSDate.compare(downloadDate2, downloadDate1) : NSDate.compare(downloadDate1, downloadDate2));
                }
            };
        }
        return null;
    }

    /**
     * Flattens the list for saving: a group contributes each member's identifier in the group's
     * order, and a plain item contributes its own. For example, [a, group S(b, c)] gives [a, b,
     * c].
     */
    private ArrayList<String> getIdentifiersForItemList(ArrayList<MyBooksItem> items) {
        ArrayList<String> identifiers = new ArrayList<String>(items.size());
        for (MyBooksItem item : NSArray.safeArray(items)) {
            if (item instanceof MyBooksGroup) {
                MyBooksGroup group = (MyBooksGroup)item;
                for (MyBooksItem itemInSeries : group.getItems()) {
                    identifiers.add(itemInSeries.getIdentifier());
                }
            } else {
                identifiers.add(item.getIdentifier());
            }
        }
        return identifiers;
    }

    /**
     * Inverse of getIdentifiersForItemList. Items without series are added as they are, and each
     * series becomes one group placed where its first member appears, with later members appended
     * to it. Example: [a, b, c] with b and c in series S gives [a, group S(b, c)]. An item in
     * several series is added to each of their groups.
     */
    private ArrayList<MyBooksItem> getItemListForIdentifiers(ArrayList<String> identifiers) {
        ArrayList<MyBooksItem> items = new ArrayList<MyBooksItem>();
        HashMap<String, MyBooksGroup> seriesItems = new HashMap<String, MyBooksGroup>();
        for (String identifier : NSArray.safeArray(identifiers)) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item.hasSeries()) {
                for (String seriesIdentifier : item.getSeries()) {
                    MyBooksGroup series = seriesItems.get(seriesIdentifier);
                    if (series == null) {
                        series = createSeriesForIdentifier(seriesIdentifier);
                        seriesItems.put(seriesIdentifier, series);
                        items.add(series);
                    }
                    series.addItem(item);
                }
            } else {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The default list uses bookcase.xml, and any other identifier is embedded in the name, so
     * "kids" gives bookcase_kids.xml; both live under mBasePath.
     */
    private String getPathForDataFile() {
        String fileName;
        if (mIdentifier.equals("__DEFAULT__") || mIdentifier.equals("Default")) {
            fileName = "bookcase.xml";
        } else {
            fileName = String.format("bookcase_%s.xml", mIdentifier);
        }
        return NSString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    /**
     * Collects groups by identifier, checking top-level entries only.
     */
    private HashMap<String, MyBooksGroup> getSeriesListForItemList(ArrayList<MyBooksItem> items) {
        HashMap<String, MyBooksGroup> seriesList = new HashMap<String, MyBooksGroup>();
        for (MyBooksItem item : NSArray.safeArray(items)) {
            if (item instanceof MyBooksGroup) {
                seriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
        }
        return seriesList;
    }

    @SuppressWarnings("unchecked")
    private void loadData() {
        HashMap<String, Object> dict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
        // When the dictionary is empty, every field keeps the constructor's default.
        if (dict.isEmpty() == false) {
            String title = NSDictionary.getStringForKey(dict, "title");
            mTitle = (title != null ? title : mTitle);
            Number sortType = NSDictionary.getNumberForKey(dict, "sortType");
            // Sort type and order are stored as enum ordinals by saveData. Reordering the enum
            // constants therefore changes what saved files mean, and an ordinal beyond the enum's
            // range throws.
            mSortType = (sortType != null ? MyBooksItem.MyBooksSortType.values()[sortType.intValue()] : mSortType);
            Number sortOrder = NSDictionary.getNumberForKey(dict, "sortOrder");
            mSortOrder = (sortOrder != null ? MyBooksItem.MyBooksSortOrder.values()[sortOrder.intValue()] : mSortOrder);
            HashMap<String, Object> dataDict = NSDictionary.getDictionaryForKey(dict, "dataDict");
            NSDictionary.setDictionary(mDataDict, NSDictionary.safeDictionary(dataDict));
            ArrayList<String> identifiers = NSDictionary.getArrayForKey(dict, "items");
            ArrayList<MyBooksItem> itemList = getItemListForIdentifiers(identifiers);
            HashMap<String, MyBooksGroup> seriesList = getSeriesListForItemList(itemList);
            // Both orders start from the same saved bookcase order but in separate ArrayLists, so
            // later edits to one do not show in the other.
            mBookcaseItems = new ArrayList<MyBooksItem>(itemList);
            mItemList = new ArrayList<MyBooksItem>(itemList);
            mSeriesList = new HashMap<String, MyBooksGroup>(seriesList);
            // Applies the saved sort to the displayed list. This sets mDataAltered, which is why
            // the flag is cleared again below.
            sortItemsBySortType(mSortType, mSortOrder);
        }
        mDataAltered = false;
    }

    private void saveData() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        // Only the bookcase order is saved, not the sorted display order. In BOOKCASE mode
        // synchronize() first copies mItemList into it, so recent edits are included.
        final ArrayList<String> identifiers = getIdentifiersForItemList(mBookcaseItems);
        dict.put("title", mTitle);
        dict.put("sortType", mSortType.ordinal());
        dict.put("sortOrder", mSortOrder.ordinal());
        dict.put("dataDict", mDataDict);
        dict.put("items", identifiers);
        // The write goes through the shared asynchronous writer, so the file may be updated after
        // this returns. The dirty flag is cleared right away regardless.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dict);
        mDataAltered = false;
    }

    /**
     * For each series of the item, finds its group, or creates one and inserts it at index 0 (its
     * sorted place when a sort is active), then adds the item to the group. insertItem registers
     * the new group in mSeriesList, so later lookups find it. The monitor is reentrant, so the
     * nested synchronized call is allowed.
     */
    public void addItemToSeries(MyBooksItem item) {
        synchronized (this) {
            for (String seriesIdentifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup series = mSeriesList.get(seriesIdentifier);
                if (series == null) {
                    series = createSeriesForIdentifier(seriesIdentifier);
                    insertItem(series, 0);
                }
                series.addItem(item);
            }
            mDataAltered = true;
        }
    }

    /**
     * Checks top-level entries only; a book inside a group is not found here, which is what
     * containsItemInSeries is for.
     */
    public boolean containsItem(MyBooksItem item) {
        boolean isPresent;
        synchronized (this) {
            isPresent = mItemList.contains(item);
        }
        return isPresent;
    }

    /**
     * True when a group in this list for one of the item's series contains the item.
     */
    public boolean containsItemInSeries(MyBooksItem item) {
        boolean isPresent = false;
        synchronized (this) {
            for (String seriesIdentifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup series = mSeriesList.get(seriesIdentifier);
                if (series != null && series.containsItem(item)) {
                    isPresent = true;
                    break;
                }
            }
        }
        return isPresent;
    }

    /**
     * Deletes only the data file and leaves in-memory items and the dirty flag as they are. A
     * later synchronize() with unsaved changes therefore writes the file again.
     */
    public void discard() {
        synchronized (this) {
            String path = getPathForDataFile();
            if (BKFileManager.fileExistsAtPath(path)) {
                BKFileManager.removeItemAtPath(path);
            }
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the position in the displayed order, or -1 when the item is not a top-level entry.
     */
    public int getIndexOfItem(MyBooksItem item) {
        int index;
        synchronized (this) {
            index = mItemList.indexOf(item);
        }
        return index;
    }

    /**
     * The index is into the displayed order; out-of-range values throw from ArrayList.get.
     */
    public MyBooksItem getItemAtIndex(int index) {
        MyBooksItem item;
        synchronized (this) {
            item = mItemList.get(index);
        }
        return item;
    }

    /**
     * Linear scan of top-level entries, so a group matches by its series identifier and books
     * inside groups do not match. Returns null when nothing matches.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        MyBooksItem item = null;
        synchronized (this) {
            for (MyBooksItem myBooksItem : mItemList) {
                if (myBooksItem.getIdentifier().equals(identifier)) {
                    item = myBooksItem;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while the list changes.
     */
    public ArrayList<MyBooksItem> getItems() {
        ArrayList<MyBooksItem> itemList;
        synchronized (this) {
            itemList = new ArrayList<MyBooksItem>(mItemList);
        }
        return itemList;
    }

    public int getNumberOfItems() {
        int count;
        synchronized (this) {
            count = mItemList.size();
        }
        return count;
    }

    /**
     * Counts top-level entries whose hasValidBook() is true, with each group counted as a single
     * entry.
     */
    public int getNumberOfValidBooks() {
        int nItems = 0;
        synchronized (this) {
            for (MyBooksItem item : mItemList) {
                if (item.hasValidBook()) {
                    nItems++;
                }
            }
        }
        return nItems;
    }

    public Object getObjectForKey(String key) {
        Object object;
        synchronized (this) {
            object = mDataDict.get(key);
        }
        return object;
    }

    public MyBooksItem.MyBooksSortOrder getSortOrder() {
        return mSortOrder;
    }

    public MyBooksItem.MyBooksSortType getSortType() {
        return mSortType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * True when some top-level entry has an expiry date and is not yet expired; entries without a
     * date are skipped.
     */
    public boolean hasExpiryItems() {
        boolean hasExpiry = false;
        synchronized (this) {
            for (MyBooksItem item : mItemList) {
                if (item.getExpiredDate() != null && item.isExpired() == false) {
                    hasExpiry = true;
                    break;
                }
            }
        }
        return hasExpiry;
    }

    /**
     * Outside BOOKCASE mode, the item goes into mBookcaseItems at the given index, so that index
     * is a bookcase position and must be within its size. In mItemList it goes wherever the
     * current comparator places it. In BOOKCASE mode, it goes only into mItemList at the given
     * index. Groups are also registered in mSeriesList.
     */
    public void insertItem(MyBooksItem item, int index) {
        synchronized (this) {
            // In bookcase order, mBookcaseItems is refreshed from mItemList on synchronize()
            if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems.add(index, item);
            }
            if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
                Comparator<MyBooksItem> c = getComparatorForSortType(mSortType, mSortOrder);
                if (c != null) {
                    // Replaces the caller's index with the position from the sorted-array lookup,
                    // so mItemList stays sorted.
                    index = NSArray.getIndexOfObjectInSortedArrayUsingComparator(mItemList, item, c);
                }
            }
            mItemList.add(index, item);
            if (item instanceof MyBooksGroup) {
                mSeriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
            mDataAltered = true;
        }
    }

    /**
     * In BOOKCASE mode only mItemList is cleared here; synchronize() later copies the empty list
     * over mBookcaseItems.
     */
    public void removeAllItems() {
        synchronized (this) {
            if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems.clear();
            }
            mItemList.clear();
            mSeriesList.clear();
            mDataAltered = true;
        }
    }

    /**
     * Same split as insertItem: the bookcase list is edited directly only outside BOOKCASE mode. A
     * removed group is also dropped from mSeriesList.
     */
    public void removeItem(MyBooksItem item) {
        synchronized (this) {
            if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems.remove(item);
            }
            mItemList.remove(item);
            if (item instanceof MyBooksGroup) {
                mSeriesList.remove(item.getIdentifier());
            }
            mDataAltered = true;
        }
    }

    /**
     * The index is into the displayed order, which can differ from the bookcase order. The item is
     * therefore fetched first and removed from mBookcaseItems by object.
     */
    public void removeItemAtIndex(int index) {
        synchronized (this) {
            MyBooksItem item = mItemList.get(index);
            if (mSortType != MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems.remove(item);
            }
            mItemList.remove(index);
            if (item instanceof MyBooksGroup) {
                mSeriesList.remove(item.getIdentifier());
            }
            mDataAltered = true;
        }
    }

    /**
     * Removes the item from each of its series groups in this list. Any group left empty is
     * removed through removeItem, which also unregisters it from mSeriesList. Series with no group
     * in this list are skipped.
     */
    public void removeItemInSeries(MyBooksItem item) {
        synchronized (this) {
            for (String seriesIdentifier : NSArray.safeArray(item.getSeries())) {
                MyBooksGroup series = mSeriesList.get(seriesIdentifier);
                if (series != null) {
                    series.removeItem(item);
                    if (series.getNumberOfItems() == 0) {
                        removeItem(series);
                    }
                }
            }
            mDataAltered = true;
        }
    }

    public void removeObjectForKey(String key) {
        synchronized (this) {
            mDataDict.remove(key);
            mDataAltered = true;
        }
    }

    /**
     * Scripts get the identifier, not the item; for a group this is its series identifier.
     */
    @Override
    public Object scriptItemAtIndex(BKScriptContext context, int index) {
        return getItemAtIndex(index).getIdentifier();
    }

    @Override
    public int scriptNumberOfItems(BKScriptContext context) {
        return getNumberOfItems();
    }

    /**
     * Maps a script key to a sort type, with ascending false meaning DESCENDING. An unknown key
     * falls back to BOOKCASE, which restores the bookcase order. Unlike setSortType, this leaves
     * mSortType and mSortOrder as they are, so the saved sort is unchanged.
     */
    @Override
    public void scriptSortItemsBySortKey(BKScriptContext context, String sortKey, boolean ascending) {
        MyBooksItem.MyBooksSortOrder sortOrder = (ascending ? MyBooksItem.MyBooksSortOrder.ASCENDING : MyBooksItem.MyBooksSortOrder.DESCENDING);
        MyBooksItem.MyBooksSortType sortType = (sortKey.equals("id") ? MyBooksItem.MyBooksSortType.IDENTIFIER :
                sortKey.equals("date") ? MyBooksItem.MyBooksSortType.DATE :
                        sortKey.equals("title") ? MyBooksItem.MyBooksSortType.TITLE :
                                sortKey.equals("author") ? MyBooksItem.MyBooksSortType.AUTHOR :
                                        sortKey.equals("reading") ? MyBooksItem.MyBooksSortType.READING :
                                                sortKey.equals("expired") ? MyBooksItem.MyBooksSortType.EXPIRED :
                                                        sortKey.equals("download") ? MyBooksItem.MyBooksSortType.DOWNLOAD : MyBooksItem.MyBooksSortType.BOOKCASE);
        sortItemsBySortType(sortType, sortOrder);
    }

    @Override
    public void scriptSynchronize(BKScriptContext context) {
        synchronize();
    }

    /**
     * One call serves as both getter and setter: a null value reads, and a non-null value writes
     * and returns null. "title" is read-only here, so a value passed for it is ignored. Other keys
     * go to mDataDict, and a key cannot be removed this way.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext context, String keyName, Object value) {
        if (keyName.equals("title")) {
            if (value != null) {
                return null;
            } else {
                return mTitle;
            }
        }
        if (value != null) {
            setObjectForKey(keyName, value);
            return null;
        } else {
            return getObjectForKey(keyName);
        }
    }

    public void setObjectForKey(String key, Object value) {
        synchronized (this) {
            mDataDict.put(key, value);
            mDataAltered = true;
        }
    }

    /**
     * Does nothing when neither part changes. When leaving BOOKCASE mode, the displayed list is
     * first copied into mBookcaseItems, since edits in that mode reached only mItemList. Example:
     * bookcase [c, a, b] sorted by TITLE ascending shows [a, b, c], and setting BOOKCASE again
     * restores [c, a, b] through sortItemsBySortType.
     */
    public void setSortType(MyBooksItem.MyBooksSortType sortType, MyBooksItem.MyBooksSortOrder sortOrder) {
        synchronized (this) {
            if (mSortType != sortType || mSortOrder != sortOrder) {
                if (mSortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
                    mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
                }
                mSortType = sortType;
                mSortOrder = sortOrder;
                sortItemsBySortType(sortType, sortOrder);
            }
        }
    }

    public void setTitle(String title) {
        synchronized (this) {
            mTitle = title;
            mDataAltered = true;
        }
    }

    /**
     * BOOKCASE replaces mItemList with a fresh copy of mBookcaseItems. Other types sort mItemList
     * in place, and because Collections.sort is stable, items that compare equal keep their
     * earlier relative order. Both paths mark the list dirty.
     */
    public void sortItemsBySortType(MyBooksItem.MyBooksSortType sortType, MyBooksItem.MyBooksSortOrder sortOrder) {
        synchronized (this) {
            if (sortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
                mItemList = new ArrayList<MyBooksItem>(mBookcaseItems);
            } else {
                Comparator<MyBooksItem> c = getComparatorForSortType(sortType, sortOrder);
                if (c != null) {
                    Collections.sort(mItemList, c);
                }
            }
            mDataAltered = true;
        }
    }

    /**
     * Call after edits to persist them. In BOOKCASE mode the displayed list is copied into
     * mBookcaseItems first, because saveData writes only that list. The file is written only when
     * something is marked altered.
     */
    public void synchronize() {
        synchronized (this) {
            if (mSortType == MyBooksItem.MyBooksSortType.BOOKCASE) {
                mBookcaseItems = new ArrayList<MyBooksItem>(mItemList);
            }
            if (mDataAltered) {
                saveData();
            }
        }
    }

    /**
     * Script-side wrapper built for the MyBooksItemListExport interface. Each call takes the
     * current context and forwards to the matching script* method, passing values through toNative
     * and toValue.
     */
    static public class Bridge extends JSObject implements MyBooksItemListExport {

        private MyBooksItemList mItemList;

        public Bridge(BKScriptContext context, MyBooksItemList itemList) {
            super(context, MyBooksItemListExport.class);
            mItemList = itemList;
        }

        @Override
        public int count() {
            BKScriptContext context = (BKScriptContext)getContext();
            return mItemList.scriptNumberOfItems(context);
        }

        public MyBooksItemList getItemList() {
            return mItemList;
        }

        @Override
        public Object item(int index) {
            BKScriptContext context = (BKScriptContext)getContext();
            return toValue(mItemList.scriptItemAtIndex(context, index));
        }

        @Override
        public void sort(String sortKey, boolean ascending) {
            BKScriptContext context = (BKScriptContext)getContext();
            mItemList.scriptSortItemsBySortKey(context, sortKey, ascending);
        }

        @Override
        public void synchronize() {
            BKScriptContext context = (BKScriptContext)getContext();
            mItemList.scriptSynchronize(context);
        }

        @Override
        public Object value(String keyName, Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            return toValue(mItemList.scriptValueForKey(context, keyName, toNative(value)));
        }
    }
}
