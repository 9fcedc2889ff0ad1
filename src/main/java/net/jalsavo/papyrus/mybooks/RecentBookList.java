/*
 * Keeps a newest-first list of book items for each library identifier and stores it as a list of
 * item identifiers in "recentbooks.xml" under a "Books" directory. Instances are shared through a
 * static map keyed by identifier, or "__MAIN__" when the identifier is null.
 * getMainListForIdentifier creates a list on first request and locks a reference on every call,
 * releaseMainList unlocks it, and didRelease drops the storage and settings and removes the map
 * entry. Edits only mark the list as altered until synchronize writes it, and the
 * "Recent/MaxCount" setting caps its length on load and on each add.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;

public class RecentBookList extends BKSingleInstance
{
    /**
     * Creates the map exactly once, before any synchronized block locks on it.
     */
    static private DispatchOnce sMainListsOnce = new DispatchOnce();
    /**
     * Shared lists keyed by identifier or "__MAIN__"; the map also serves as the lock for lookups,
     * reference changes and removal.
     */
    static private HashMap<String, RecentBookList> sMainLists;

    // public methods
    //

    public RecentBookList(String basePath, String libraryPath, String identifier)
    {
        mBasePath = basePath;
        mIdentifier = identifier;
        
        // The base directory must exist before the list file is read or written under it.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Storage and settings are taken before loadItemList, because loading resolves identifiers
        // through mBooksStorage and truncation reads mAppSettings.
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, libraryPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, libraryPath);
        loadItemList();
    }
    
    static public RecentBookList getMainList()
    {
        // A null identifier and path select the "__MAIN__" list in the default library directory.
        return RecentBookList.getMainListForIdentifier(null, null);
    }
    
    static public RecentBookList getMainListForIdentifier(final String identifier, String libraryPath)
    {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            public void run(Object context) {
                sMainLists = new HashMap<String, RecentBookList>();
            }
        });
        
        synchronized (sMainLists) {
            String puid = (identifier != null) ? identifier : "__MAIN__";
            RecentBookList mainList = sMainLists.get(puid);
            
            if (mainList == null) {
                // For identifier "abc" with no library path the base becomes <library
                // dir>/Books/abc, while with libraryPath "/x" it is "/x/Books" whatever the
                // identifier.
                String libraryDirectory = (libraryPath != null) ? libraryPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(libraryDirectory, "Books");
                if (identifier != null) {
                    if (libraryPath == null)
                        basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                // The original libraryPath, possibly null, is passed on so storage and settings
                // are looked up the same way.
                mainList = new RecentBookList(basePath, libraryPath, identifier);
                sMainLists.put(puid, mainList);
            }
            
            // Each call locks one reference, including the call that creates the list, so each one
            // needs a matching releaseMainList.
            mainList.lockRef();
            return mainList;
        }
    }

    static public void releaseMainList(RecentBookList mainList)
    {
        // Unlocking holds the same lock that lookups hold while locking, so a lookup cannot
        // interleave with a release.
        synchronized (sMainLists) {
            mainList.unlockRef();
        }
    }

    /**
     * Gives back the storage and settings taken in the constructor and removes the map entry, so
     * the next lookup builds a fresh list. Nothing is written here, so changes not yet saved by
     * synchronize are not stored.
     */
    public void didRelease()
    {
        super.didRelease();
        
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        AppSettings.releaseMainSettings(mAppSettings);
        
        synchronized (sMainLists) {
            String puid = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainLists.remove(puid);
        }
    }

    public boolean containsItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item))
                return true;
            return false;
        }
        
    }
    
    /**
     * Moves an existing item to the front instead of duplicating it: [A,B,C] plus B gives [B,A,C],
     * and plus D with a cap of 3 gives [D,A,B].
     */
    public void addItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item))
                mItemList.remove(item);
            mItemList.add(0, item);
            truncateExtraItems();
            mItemsAltered = true;
        }
    }
    
    public String getBasePath()
    {
        return mBasePath;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public ArrayList<String> getItemIdentifiers()
    {
        synchronized (this) {
            // Identifiers come out in list order, newest first.
            ArrayList<String> identifiers = new ArrayList<String>();
            
            for (MyBooksItem item : mItemList) {
                identifiers.add(item.getIdentifier());
            }
            
            return identifiers;
        }
    }
    
    public ArrayList<MyBooksItem> getItems()
    {
        synchronized (this) {
            // Returns a copy, so callers can iterate without holding this lock while other threads
            // edit the list.
            return new ArrayList<MyBooksItem>(mItemList);
        }
    }
    
    public MyBooksItem getLatestItem()
    {
        synchronized (this) {
            // Returns null when the list is empty.
            if (mItemList.size() > 0) {
                return mItemList.get(0);
            }
            return null;
        }
    }
    
    public boolean isRecentItem(MyBooksItem item)
    {
        synchronized (this) {
            // True only for the front item; an absent item or one further back gives false.
            if (mItemList.indexOf(item) == 0)
                return true;
            return false;
        }
    }
    
    public void removeAllItems()
    {
        synchronized (this) {
            mItemList.clear();
            mItemsAltered = true;
        }
    }

    public void removeItem(MyBooksItem item)
    {
        synchronized (this) {
            if (mItemList.contains(item))
                mItemList.remove(item);
            // The list is marked altered even when the item was absent.
            mItemsAltered = true;
        }
    }

    /**
     * Unlike removeAllItems, this writes the empty list to disk at once.
     */
    public void resetItems()
    {
        synchronized (this) {
            mItemList.clear();
            saveItemList();
        }
    }
    
    public void synchronize()
    {
        synchronized (this) {
            // Writes only when something changed since the last load or save; saving clears the
            // flag.
            if (mItemsAltered)
                saveItemList();
        }
    }

    // private methods
    //

    private String getPathForItemList()
    {
        return NSString.getStringByAppendingPathComponent(mBasePath, "recentbooks.xml");
    }

    private void loadItemList()
    {
        // Each stored identifier is resolved through mBooksStorage, keeping the file's order.
        ArrayList<String> items = NSArray.getArrayWithContentsOfFile(getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>(items.size());
        for (String identifier : items) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            mItemList.add(item);
        }
        truncateExtraItems();
        // A freshly loaded list counts as unaltered, even if truncation removed entries.
        mItemsAltered = false;
    }

    private void saveItemList()
    {
        ArrayList<String> items = new ArrayList<String>(mItemList.size());
        for (MyBooksItem item : mItemList) {
            items.add(item.getIdentifier());
        }
        NSArray.writeToFile(items, getPathForItemList(), true);
        mItemsAltered = false;
    }

    private void truncateExtraItems()
    {
        // The cap defaults to 100, and a value of zero or less turns it off. With 120 items and a
        // cap of 100 the range is (100, 20), so 20 are removed; with 50 items it is (50, 0), so
        // none are.
        int maxCount = mAppSettings.getIntValueAtPath("Recent/MaxCount", 100);
        if (maxCount > 0) {
            int maxIndex = Math.min(mItemList.size(), maxCount);
            NSRange range = new NSRange(maxIndex, mItemList.size() - maxIndex);
            NSArray.removeObjectsInRange(mItemList, range);
        }
    }

    // private members
    //

    private String mBasePath;
    private String mIdentifier;
    private MyBooksStorage mBooksStorage;
    private ArrayList<MyBooksItem> mItemList;
    /**
     * Set by every edit and cleared by load and save; synchronize checks it.
     */
    private boolean mItemsAltered;
    private AppSettings mAppSettings;
}
