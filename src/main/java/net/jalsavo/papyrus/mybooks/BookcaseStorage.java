/*
 * Keeps a library's bookcases, series lists and item index, saving each as a list of identifiers
 * in its own XML file under a per-library base directory. Instances are shared per identifier
 * through a reference-counted registry. getMainStorageForIdentifier creates or reuses an instance
 * and takes a reference, and releaseMainStorage drops it. didRelease releases the dependent item
 * storage, store and settings and removes the registry entry. Mutators mark the affected list as
 * altered, and synchronize writes only the marked lists, so changes are not on disk until it runs.
 * Adding or removing an item keeps bookcases and series lists in step.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreSeries;

public class BookcaseStorage extends BKSingleInstance {

    private MyBooksStorage mBooksStorage;
    private MainStore mMainStore;
    private AppSettings mAppSettings;
    private String mBasePath;
    private String mIdentifier;
    /**
     * Ordered bookcases; getDefaultBookcase treats index 0 as the default bookcase.
     */
    private ArrayList<MyBooksItemList> mBookcaseList;
    private ArrayList<MyBooksItemList> mSeriesList;
    /**
     * Every item placed through addItemToBookcase, keyed by item identifier; this key set is what
     * itemlist.xml stores.
     */
    private HashMap<String, MyBooksItem> mItemDict;
    /**
     * Kept outside mBookcaseList, so it is neither saved to bookcases.xml nor counted by
     * getNumberOfBookcases, though getBookcaseForIdentifier still finds it.
     */
    private MyBooksItemList mPurchasesBookcase;
    /**
     * Dirty flags read by synchronize; each is cleared when its list is saved or reloaded.
     */
    private boolean mItemsAltered;
    private boolean mBookcasesAltered;
    private boolean mSeriesAltered;
    /**
     * Registry of live storages keyed by identifier, or "__MAIN__" for a null identifier; it is
     * created once and serves as the lock for lookup, release and removal.
     */
    private static HashMap<String, BookcaseStorage> sMainStorages = null;
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

    public BookcaseStorage(String basePath, String libraryPath, String identifier) {
        super();
        mBasePath = basePath;
        mIdentifier = identifier;
        // The base directory must exist before any list file under it is read or written.
        if (! BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        // Dependent shared objects come from their own registries and are given back in
        // didRelease.
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, libraryPath);
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, libraryPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, libraryPath);
        // Bookcase and series lists hold only identifiers here; MyBooksItemList builds their
        // contents from mBooksStorage.
        loadItemList();
        loadBookcaseList();
        loadSeriesList();
        // A library with no saved bookcases gets a default one, so getDefaultBookcase always has
        // an index 0 after construction.
        if (getNumberOfBookcases() == 0) {
            initDefaultBookcase();
        }
        initPurchasesBookcase();
    }

    /**
     * Puts the item at the front of each series list it names, creating and recording any list not
     * yet known. The title is refreshed from the store whenever the store knows the series,
     * existing lists included.
     */
    private void addItemToSeriesList(MyBooksItem item) {
        for (String identifier : NSArray.safeArray(item.getSeries())) {
            MyBooksItemList seriesList = getSeriesForIdentifier(identifier);
            StoreSeries series = mMainStore.getSeriesForIdentifier(identifier);
            if (seriesList == null) {
                seriesList = new MyBooksItemList(identifier, mBooksStorage);
                mSeriesList.add(seriesList);
                mSeriesAltered = true;
            }
            if (series != null) {
                seriesList.setTitle(series.getTitle());
            }
            seriesList.insertItem(item, 0);
        }
    }

    /**
     * Uses the "__MAIN__" key and the default library directory.
     */
    public static BookcaseStorage getMainStorage() {
        return BookcaseStorage.getMainStorageForIdentifier(null, null);
    }

    /**
     * Returns the shared storage for the identifier, building it on first request, and takes a
     * reference that the caller gives back through releaseMainStorage.
     */
    public static BookcaseStorage getMainStorageForIdentifier(String identifier, String libraryPath) {
        String key;
        BookcaseStorage storage = null;
        // The map is created only once so that it can serve as the lock just below.
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sMainStorages = new HashMap<String, BookcaseStorage>();
            }
        });
        synchronized (sMainStorages) {
            key = identifier != null ? identifier : "__MAIN__";
            storage = sMainStorages.get(key);
            if (storage == null) {
                // Identifier "x" with no library path gives <library dir>/Books/x, while a given
                // libraryPath always gives <libraryPath>/Books whatever the identifier.
                String basePath = libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Books");
                if (identifier != null && libraryPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                storage = new BookcaseStorage(basePath, libraryPath, identifier);
                sMainStorages.put(key, storage);
            }
            // A reference is taken for new and reused instances alike, while the registry lock is
            // held.
            storage.lockRef();
        }
        return storage;
    }

    private String getPathForBookcaseList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "bookcases.xml");
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }

    private String getPathForSeriesList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "series.xml");
    }

    /**
     * Creates the "__DEFAULT__" bookcase, titled from app settings or else the localized default
     * label, then saves and appends it. It runs only when there are no bookcases, so the new
     * bookcase lands at index 0.
     */
    private void initDefaultBookcase() {
        MyBooksItemList bookcase = new MyBooksItemList("__DEFAULT__", mBooksStorage);
        String title = mAppSettings.getStringAtPath("Bookcases/Default/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_default_bookcase, "기본 책장");
        }
        bookcase.setTitle(title);
        bookcase.synchronize();
        addBookcase(bookcase);
    }

    /**
     * Rebuilt on every construction; its identifier is never written to bookcases.xml.
     */
    private void initPurchasesBookcase() {
        MyBooksItemList bookcase = new MyBooksItemList("__PURCHASES__", mBooksStorage);
        String title = mAppSettings.getStringAtPath("Bookcases/Purchases/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_purchases_bookcase, "구매 목록");
        }
        bookcase.setTitle(title);
        bookcase.synchronize();
        mPurchasesBookcase = bookcase;
    }

    /**
     * Rebuilds bookcases from the saved identifiers in file order, which keeps the default
     * bookcase at index 0, and clears the flag because memory now matches disk.
     */
    private void loadBookcaseList() {
        ArrayList<String> contents = NSArray.getArrayWithContentsOfFile(getPathForBookcaseList());
        MyBooksItemList bookcase;
        mBookcaseList = new ArrayList<MyBooksItemList>();
        for (String identifier : contents) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseList.add(bookcase);
        }
        mBookcasesAltered = false;
    }

    /**
     * Each saved identifier is stored with whatever mBooksStorage returns for it.
     */
    private void loadItemList() {
        ArrayList<String> contents = NSArray.getArrayWithContentsOfFile(getPathForItemList());
        MyBooksItem item;
        mItemDict = new HashMap<String, MyBooksItem>();
        for (String identifier : contents) {
            item = mBooksStorage.getItemForIdentifier(identifier);
            mItemDict.put(identifier, item);
        }
        mItemsAltered = false;
    }

    private void loadSeriesList() {
        ArrayList<String> contents = NSArray.getArrayWithContentsOfFile(getPathForSeriesList());
        MyBooksItemList series;
        mSeriesList = new ArrayList<MyBooksItemList>();
        for (String identifier : contents) {
            series = new MyBooksItemList(identifier, mBooksStorage);
            mSeriesList.add(series);
        }
        mSeriesAltered = false;
    }

    /**
     * Drops the reference taken by getMainStorageForIdentifier, under the same registry lock.
     */
    public static void releaseMainStorage(BookcaseStorage storage) {
        synchronized (sMainStorages) {
            storage.unlockRef();
        }
    }

    /**
     * Removes the item from each known series list it names and skips unknown ones; lists left
     * empty remain until purgeEmptySeries.
     */
    private void removeItemInSeriesList(MyBooksItem item) {
        for (String identifier : NSArray.safeArray(item.getSeries())) {
            MyBooksItemList seriesList = getSeriesForIdentifier(identifier);
            if (seriesList != null) {
                seriesList.removeItem(item);
            }
        }
    }

    /**
     * Writes identifiers in list order, so a reload restores the same order and default position.
     */
    private void saveBookcaseList() {
        ArrayList<String> ids = new ArrayList<String>();
        for (MyBooksItemList bookcase : mBookcaseList) {
            ids.add(bookcase.getIdentifier());
        }
        NSArray.writeToFile(ids, getPathForBookcaseList(), true);
        mBookcasesAltered = false;
    }

    /**
     * File order follows HashMap iteration, which is unspecified; a reload uses only the
     * identifiers, not their order.
     */
    private void saveItemList() {
        ArrayList<String> ids = new ArrayList<String>(mItemDict.keySet().size());
        for (String key : mItemDict.keySet()) {
            ids.add(key);
        }
        NSArray.writeToFile(ids, getPathForItemList(), true);
        mItemsAltered = false;
    }

    private void saveSeriesList() {
        ArrayList<String> ids = new ArrayList<String>();
        for (MyBooksItemList series : mSeriesList) {
            ids.add(series.getIdentifier());
        }
        NSArray.writeToFile(ids, getPathForSeriesList(), true);
        mSeriesAltered = false;
    }

    public void addBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            mBookcaseList.add(bookcase);
            mBookcasesAltered = true;
        }
    }

    /**
     * Series items go in through the bookcase's series handling, while other items go to the
     * front. When the target is one of the series lists, the default bookcase also gets the item;
     * otherwise the item's series lists get it. Either way the item enters the index and items are
     * marked altered.
     */
    public void addItemToBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                bookcase.addItemToSeries(item);
            } else {
                bookcase.insertItem(item, 0);
            }
            if (mSeriesList.contains(bookcase)) {
                getDefaultBookcase().insertItem(item, 0);
            } else {
                addItemToSeriesList(item);
            }
            mItemDict.put(item.getIdentifier(), item);
            mItemsAltered = true;
        }
    }

    /**
     * Touches neither the item index nor any flag; synchronize saves the purchases bookcase on
     * every call.
     */
    public void addItemToPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                mPurchasesBookcase.addItemToSeries(item);
            } else {
                mPurchasesBookcase.insertItem(item, 0);
            }
        }
    }

    /**
     * True only when the identifier is indexed and that item's type equals itemType.
     */
    public boolean containsItemForIdentifier(String identifier, String itemType) {
        synchronized (this) {
            MyBooksItem item = mItemDict.get(identifier);
            return item != null && item.getType().equals(itemType);
        }
    }

    /**
     * Series items are checked through series membership, matching how addItemToBookcase inserted
     * them.
     */
    public boolean containsItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                return bookcase.containsItemInSeries(item);
            }
            return bookcase.containsItem(item);
        }
    }

    public boolean containsItemInPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                return mPurchasesBookcase.containsItemInSeries(item);
            }
            return mPurchasesBookcase.containsItem(item);
        }
    }

    /**
     * Releases the objects obtained in the constructor and removes the registry entry under the
     * same key rule as getMainStorageForIdentifier, so a later request builds a fresh instance.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public MyBooksItemList getBookcaseAtIndex(int index) {
        synchronized (this) {
            return mBookcaseList.get(index);
        }
    }

    /**
     * Returns the first bookcase in list order that directly contains the item, or null; the
     * purchases bookcase is not searched.
     */
    public MyBooksItemList getBookcaseContainsItem(MyBooksItem item) {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                if (bookcase.containsItem(item)) {
                    return bookcase;
                }
            }
            return null;
        }
    }

    /**
     * Normal bookcases are searched before the purchases bookcase, so an identifier shared with a
     * normal bookcase resolves to that one.
     */
    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                if (bookcase.getIdentifier().equals(identifier)) {
                    return bookcase;
                }
            }
            if (mPurchasesBookcase.getIdentifier().equals(identifier)) {
                return mPurchasesBookcase;
            }
            return null;
        }
    }

    public ArrayList<MyBooksItemList> getBookcases() {
        synchronized (this) {
            // Returns a copy, so callers can iterate while the list changes.
            return new ArrayList<MyBooksItemList>(mBookcaseList);
        }
    }

    /**
     * Throws if the list is empty, for example after removeAllBookcases.
     */
    public MyBooksItemList getDefaultBookcase() {
        synchronized (this) {
            return mBookcaseList.get(0);
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getIndexOfBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            return mBookcaseList.indexOf(bookcase);
        }
    }

    /**
     * Returns BaseKit.NotFound when no identifier matches.
     */
    public int getIndexOfBookcaseForIdentifier(String identifier) {
        synchronized (this) {
            for (int index = 0; index < mBookcaseList.size(); index++) {
                if (mBookcaseList.get(index).getIdentifier().equals(identifier)) {
                    return index;
                }
            }
            return BaseKit.NotFound;
        }
    }

    public int getIndexOfSeries(MyBooksItemList series) {
        synchronized (this) {
            return mSeriesList.indexOf(series);
        }
    }

    public int getIndexOfSeriesForIdentifier(String identifier) {
        synchronized (this) {
            for (int index = 0; index < mSeriesList.size(); index++) {
                if (mSeriesList.get(index).getIdentifier().equals(identifier)) {
                    return index;
                }
            }
            return BaseKit.NotFound;
        }
    }

    public MyBooksItem getItemForIdentifier(String identifier) {
        synchronized (this) {
            return mItemDict.get(identifier);
        }
    }

    /**
     * Snapshot of the index keys taken under the lock.
     */
    public ArrayList<String> getItemIdentifiers() {
        synchronized (this) {
            return new ArrayList<String>(mItemDict.keySet());
        }
    }

    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            return new ArrayList<MyBooksItem>(mItemDict.values());
        }
    }

    public int getNumberOfBookcases() {
        synchronized (this) {
            return mBookcaseList.size();
        }
    }

    public int getNumberOfItems() {
        synchronized (this) {
            return mItemDict.size();
        }
    }

    public int getNumberOfSeries() {
        synchronized (this) {
            return mSeriesList.size();
        }
    }

    public MyBooksItemList getPurchasesBookcase() {
        synchronized (this) {
            return mPurchasesBookcase;
        }
    }

    public MyBooksItemList getSeriesAtIndex(int index) {
        synchronized (this) {
            return mSeriesList.get(index);
        }
    }

    public MyBooksItemList getSeriesForIdentifier(String identifier) {
        synchronized (this) {
            for (MyBooksItemList series : mSeriesList) {
                if (series.getIdentifier().equals(identifier)) {
                    return series;
                }
            }
            return null;
        }
    }

    /**
     * Empty series are discarded during the loop but removed together afterwards, because removing
     * from mSeriesList while iterating it would throw ConcurrentModificationException. The flag is
     * set only when something was removed.
     */
    public void purgeEmptySeries() {
        synchronized (this) {
            ArrayList<MyBooksItemList> seriesToRemove = new ArrayList<MyBooksItemList>();
            for (MyBooksItemList series : mSeriesList) {
                if (series.getNumberOfItems() == 0) {
                    seriesToRemove.add(series);
                    series.discard();
                }
            }
            if (seriesToRemove.size() > 0) {
                mSeriesList.removeAll(seriesToRemove);
                mSeriesAltered = true;
            }
        }
    }

    public void removeAllBookcases() {
        synchronized (this) {
            mBookcaseList.clear();
            mBookcasesAltered = true;
        }
    }

    /**
     * Empties every series list in memory without marking anything altered.
     */
    public void removeAllItemsInSeriesList() {
        synchronized (this) {
            for (MyBooksItemList seriesList : mSeriesList) {
                seriesList.removeAllItems();
            }
        }
    }

    /**
     * Removing the bookcase at index 0 makes the next one the default.
     */
    public void removeBookcase(MyBooksItemList bookcase) {
        synchronized (this) {
            mBookcaseList.remove(bookcase);
            mBookcasesAltered = true;
        }
    }

    /**
     * Mirror of addItemToBookcase. It removes the item from the bookcase, then from the default
     * bookcase when the target is a series list, or from the item's series lists otherwise.
     * Finally it drops the item from the index.
     */
    public void removeItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        synchronized (this) {
            if (item.hasSeries()) {
                bookcase.removeItemInSeries(item);
            } else {
                bookcase.removeItem(item);
            }
            if (mSeriesList.contains(bookcase)) {
                getDefaultBookcase().removeItem(item);
            } else {
                removeItemInSeriesList(item);
            }
            mItemDict.remove(item.getIdentifier());
            mItemsAltered = true;
        }
    }

    public void removeItemInPurchasesBookcase(MyBooksItem item) {
        synchronized (this) {
            if (item.hasSeries()) {
                mPurchasesBookcase.removeItemInSeries(item);
            } else {
                mPurchasesBookcase.removeItem(item);
            }
        }
    }

    /**
     * Empties and saves each bookcase, discards every indexed item, clears the index and series
     * list and writes both of their files at once. It then empties and saves the purchases
     * bookcase. The bookcase list itself and its file are left unchanged.
     */
    public void resetItems() {
        synchronized (this) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                bookcase.removeAllItems();
                bookcase.synchronize();
            }
            for (MyBooksItem item : mItemDict.values()) {
                item.discard();
            }
            mItemDict.clear();
            mSeriesList.clear();
            saveItemList();
            saveSeriesList();
            mPurchasesBookcase.removeAllItems();
            mPurchasesBookcase.synchronize();
        }
    }

    /**
     * Bookcase and series contents are rewritten only when items changed, since item add and
     * remove is what alters them. List files are rewritten according to their flags. The purchases
     * bookcase is saved on every call because its changes set no flag.
     */
    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered) {
                for (MyBooksItemList bookcase : mBookcaseList) {
                    bookcase.synchronize();
                }
                for (MyBooksItemList series : mSeriesList) {
                    series.synchronize();
                }
                saveItemList();
            }
            if (mBookcasesAltered) {
                saveBookcaseList();
            }
            if (mSeriesAltered) {
                saveSeriesList();
            }
            mPurchasesBookcase.synchronize();
        }
    }

}
