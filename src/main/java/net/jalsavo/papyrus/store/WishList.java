/*
 * Keeps a per-identifier, reference-counted wish list of store items, stored on disk as an array
 * of item identifiers in wishlist.xml. Callers get an instance from getMainListForIdentifier,
 * which creates and caches it or locks the cached one, and must hand it back through
 * releaseMainList. Edits change only memory and set a dirty flag, and synchronize writes the file
 * when the flag is set. On release, didRelease drops the cached entry and gives back the MainStore
 * used to turn stored identifiers into items.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class WishList extends BKSingleInstance {

    private MainStore mMainStore;

    private String mBasePath;
    private String mIdentifier;
    private ArrayList<StoreItem> mItemList;
    /**
     * Set by addItem, removeItem and removeAllItems and cleared only by loadItemList; resetItems
     * saves directly without touching it.
     */
    private boolean mItemAltered;

    public WishList(String basePath, String dataDirPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // The directory is created up front so that later saves to wishlist.xml have somewhere to
        // write.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Must come before loadItemList, which asks this store to resolve each saved identifier;
        // the matching release happens in didRelease.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, dataDirPath);

        loadItemList();
    }

    /**
     * The registry is keyed by identifier, with "__MAIN__" standing in for a null identifier; it
     * is guarded by synchronizing on the map itself.
     */
    private static HashMap<String, WishList> sMainLists;
    private static DispatchOnce sMainListsOnce = new DispatchOnce();

    public static WishList getMainList() {
        return getMainListForIdentifier(null, null);
    }

    public static WishList getMainListForIdentifier(final String identifier, String dataDirPath) {
        // The map is created exactly once before the synchronized block below; synchronizing on a
        // still-null field would throw a NullPointerException.
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object argument) {
                sMainLists = new HashMap<>();
            }
        });

        synchronized (sMainLists) {
            String key = identifier != null ? identifier : "__MAIN__";
            WishList mainList = sMainLists.get(key);

            if (mainList == null) {
                // When dataDirPath is given it is used as is, so dataDirPath "/data" with
                // identifier "acct1" gives "/data/WishList" with no identifier subfolder.
                String libDataPath = dataDirPath != null ? dataDirPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(libDataPath, "WishList");
                // /path/to/library/WishList
                if (identifier != null && dataDirPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                // /path/to/library/WishList/{ID} when only an identifier is given
                mainList = new WishList(basePath, dataDirPath, identifier);
                sMainLists.put(key, mainList);
            }

            // Every call, including a cache hit, adds one reference, so each get must be matched
            // by one releaseMainList.
            mainList.lockRef();

            return mainList;
        }
    }

    /**
     * Unlocking while the registry lock is held keeps a concurrent get from finding and locking
     * this instance while its count is being dropped.
     */
    public static void releaseMainList(WishList mainList) {
        synchronized (sMainLists) {
            mainList.unlockRef();
        }
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "wishlist.xml");
    }

    @SuppressWarnings("unchecked")
    private void loadItemList() {
        // wishlist.xml
        // +-Item: <string>
        // +-Item
        // |...

        String path = getPathForItemList();
        ArrayList<String> identifiers = NSArray.getArrayWithContentsOfFile(path);
        mItemList = new ArrayList<>(identifiers.size());

        // Identifiers the store cannot resolve are skipped, so they are missing from mItemList and
        // are left out of the file the next time it is saved.
        for (String identifier : identifiers) {
            StoreItem item = mMainStore.getItemForIdentifier(identifier);
            if (item != null)
                mItemList.add(item);
        }

        mItemAltered = false;
    }

    /**
     * Only identifiers are written, in list order, newest first; callers already hold this
     * object's lock.
     */
    private void saveItemList() {
        ArrayList<String> identifiers = new ArrayList<>();

        for (StoreItem item : mItemList) {
            identifiers.add(item.getIdentifier());
        }

        String path = getPathForItemList();
        NSArray.writeToFile(identifiers, path, true);
    }

    public void addItem(StoreItem item) {
        synchronized (this) {
            // Adding an item already present moves it to the front instead of duplicating it,
            // using StoreItem.equals: [A, B] plus B becomes [B, A].
            if (mItemList.contains(item)) {
                mItemList.remove(item);
            }
            mItemList.add(0, item);
            mItemAltered = true;
        }
    }

    public boolean containsItem(StoreItem item) {
        synchronized (this) {
            return mItemList.contains(item) ? true : false;
        }
    }

    /**
     * A later get builds a new instance that reloads from disk, so changes not written by
     * synchronize before the last release are not seen by it.
     */
    public void didRelease() {
        super.didRelease();

        MainStore.releaseMainStore(mMainStore);

        synchronized (sMainLists) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainLists.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public ArrayList<StoreItem> getItems() {
        synchronized (this) {
            // A copy is returned so callers can iterate without holding the lock while other
            // threads edit the list.
            return new ArrayList<>(mItemList);
        }
    }

    public void removeAllItems() {
        synchronized (this) {
            mItemList.clear();
            mItemAltered = true;
        }
    }

    public void removeItem(StoreItem item) {
        synchronized (this) {
            mItemList.remove(item);
            mItemAltered = true;
        }
    }

    /**
     * Unlike removeAllItems, this writes the empty list to disk at once instead of waiting for
     * synchronize.
     */
    public void resetItems() {
        synchronized (this) {
            mItemList.clear();
            saveItemList();
        }
    }

    /**
     * Call this to persist edits; without a prior change it does no file I/O.
     */
    public void synchronize() {
        synchronized (this) {
            if (mItemAltered) {
                saveItemList();
            }
        }
    }
}
