/*
 * Keeps a saved list of books that carry reading marks, with one shared instance per identifier.
 * getMainListForIdentifier builds or reuses an instance from a static registry and takes a
 * reference on it; releaseMainList gives that reference back. didRelease releases the book storage
 * the instance acquired and drops the registry entry. Book identifiers are saved in
 * reading-notes.xml and resolved against that storage on load. updateList rebuilds the list from
 * storage and marks it altered, and synchronize writes it only when it has been altered.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class ReadingNoteList extends BKSingleInstance {
    private static DispatchOnce sMainListsOnce = new DispatchOnce();
    private static HashMap<String, ReadingNoteList> sMainLists;

    private String mBasePath = null;
    private String mIdentifier = null;
    private MyBooksStorage mBooksStorage = null;
    private ArrayList<MyBooksItem> mItemList = null;
    /**
     * Set by updateList, cleared on every load and save, and read by synchronize.
     */
    private boolean mItemsAltered = false;

    public ReadingNoteList(String path, String storagePath, String identifier) {
        mBasePath = path;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(path)) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        // Items resolve against the storage for the same identifier and storage path, so each instance
        // only sees its own books.
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, storagePath);
        loadItemList();
    }

    public static ReadingNoteList getMainList() {
        return ReadingNoteList.getMainListForIdentifier(null, null);
    }

    public static ReadingNoteList getMainListForIdentifier(String identifier, String storagePath) {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainLists = new HashMap<String, ReadingNoteList>();
            }
        });
        synchronized (sMainLists) {
            // The key ignores storagePath, so a later call with the same identifier but another
            // storage path returns the first instance with its original paths.
            String key = (identifier != null) ? identifier : "__MAIN__";
            ReadingNoteList myList = sMainLists.get(key);
            if (myList == null) {
                // A storage path replaces the library root. The identifier subfolder is added only
                // without one: identifier "x" gives <library>/Books/x.
                String basePath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Books");
                // With a storage path "s", the identifier is not added: the list lives in s/Books
                // whatever the identifier.
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                myList = new ReadingNoteList(basePath, storagePath, identifier);
                sMainLists.put(key, myList);
            }
            // Every lookup takes a reference that releaseMainList must give back.
            myList.lockRef();
            return myList;
        }
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "reading-notes.xml");
    }

    private void loadItemList() {
        String filePath = getPathForItemList();
        ArrayList<String> itemIdentifiers = NSArray.getArrayWithContentsOfFile(filePath);
        mItemList = new ArrayList<MyBooksItem>();
        // Identifiers the storage cannot find are skipped, and they disappear from the file at the
        // next save.
        for (String identifier : itemIdentifiers) {
            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(identifier);
            if (myItem != null) {
                mItemList.add(myItem);
            }
        }
        mItemsAltered = false;
    }

    /**
     * Pass an instance from getMainListForIdentifier, once per lookup. The registry lock orders
     * the release against concurrent lookups.
     */
    public static void releaseMainList(ReadingNoteList myList) {
        synchronized (sMainLists) {
            myList.unlockRef();
        }
    }

    private void saveItemList() {
        ArrayList<String> itemIdentifiers = new ArrayList<String>();
        for (MyBooksItem myItem : mItemList) {
            itemIdentifiers.add(myItem.getIdentifier());
        }
        String filePath = getPathForItemList();
        NSArray.writeToFile((ArrayList) itemIdentifiers, filePath, true);
        mItemsAltered = false;
    }

    @Override
    public void didRelease() {
        super.didRelease();
        // Gives back the storage reference taken in the constructor, before the registry entry is
        // removed.
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        synchronized (sMainLists) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainLists.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns a copy, so later changes to the list do not show in what the caller holds.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemList);
    }

    /**
     * The emptied list is written immediately instead of waiting for synchronize.
     */
    public void resetItems() {
        mItemList.clear();
        saveItemList();
    }

    public void synchronize() {
        if (mItemsAltered) {
            saveItemList();
        }
    }

    public void updateList() {
        mItemList.clear();
        // Replaces the list with every storage item whose hasReadingMarks is true, then sorts it
        // by last reading date.
        for (MyBooksItem myItem : mBooksStorage.getItems()) {
            if (myItem.hasReadingMarks()) {
                mItemList.add(myItem);
            }
        }
        Collections.sort(mItemList, new Comparator<MyBooksItem>() {
            @Override
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                // The arguments are swapped, which reverses NSDate.compare's order for the two
                // dates.
                return NSDate.compare(item2.getLastReadingDate(), item1.getLastReadingDate());
            }
        });
        // The rebuilt list reaches disk only at the next synchronize.
        mItemsAltered = true;
    }
}
