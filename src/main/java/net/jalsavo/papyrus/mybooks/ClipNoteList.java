/*
 * Keeps an ordered list of book items that carry clip marks and persists it as a list of item
 * identifiers in "clip-notes.xml" under a base directory. The constructor resolves saved
 * identifiers against the shared MyBooksStorage, and updateList rebuilds the list from that
 * storage. Changes are written back either at once by resetItems or later by synchronize, which
 * saves only when updateList has marked the list altered.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSString;

public class ClipNoteList {

    /**
     * Shared instance, created on first call to getMainList.
     */
    private static ClipNoteList sMainList = null;

    private String mBasePath;
    private MyBooksStorage mBooksStorage;
    private ArrayList<MyBooksItem> mItemList;
    /**
     * Set by updateList and cleared after each load or save, so synchronize can skip unneeded
     * writes.
     */
    private boolean mItemsAltered;

    //////////////////////////
    // ClipNoteList constructor
    //////
    public ClipNoteList(String basePath) {
        mBasePath = basePath;
        // Creating the directory up front lets saveItemList write the file later.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mBooksStorage = MyBooksStorage.getMainStorage();
        // Must follow the storage lookup, because loading resolves identifiers through
        // mBooksStorage.
        loadItemList();
    } // ClipNoteList

    //////////////////////////
    // getMainList (class method)
    //////
    public static ClipNoteList getMainList() {
        // This lazy creation takes no lock, unlike the instance methods below.
        if (sMainList == null) {
            String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Books");
            sMainList = new ClipNoteList(basePath);
        }
        return sMainList;
    } // getMainList

    //////////////////////////
    // getPathForItemList
    //////
    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "clip-notes.xml");
    } // getPathForItemList

    //////////////////////////
    // loadItemList
    //////
    private void loadItemList() {
        // The file stores only identifiers; each is mapped back to a live item below.
        ArrayList<String> itemList = NSArray.getArrayWithContentsOfFile(getPathForItemList());

        // identifiers that no longer exist in the storage are skipped
        mItemList = new ArrayList<MyBooksItem>();
        Iterator<String> iter = itemList.iterator();
        while (iter.hasNext()) {
            String identifier = iter.next();
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null)
                mItemList.add(item);
        }
        // The list now matches the file, so there is nothing pending to save.
        mItemsAltered = false;
    } // loadItemList

    //////////////////////////
    // saveItemList
    //////
    private void saveItemList() {
        ArrayList<String> identifiers = new ArrayList<>();
        for (MyBooksItem item : mItemList) {
            identifiers.add(item.getIdentifier());
        }
        NSArray.writeToFile(identifiers, getPathForItemList(), true);
        mItemsAltered = false;
    } // saveItemList

    //////////////////////////
    // getItems
    //////
    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            // A copy is returned, so callers can't change the list's contents or order, though the
            // items themselves are shared.
            return new ArrayList<MyBooksItem>(mItemList);
        }
    } // getItems

    //////////////////////////
    // resetItems
    //////
    public void resetItems() {
        synchronized (this) {
            mItemList.clear();
            // Saves immediately instead of waiting for synchronize.
            saveItemList();
        }
    } // resetItems

    //////////////////////////
    // synchronize
    //////
    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered)
                saveItemList();
        }
    } // synchronize

    //////////////////////////
    // updateList
    //////
    public void updateList() {
        synchronized (this) {
            mItemList.clear();
            ArrayList<MyBooksItem> itemList = mBooksStorage.getItems();
            for (MyBooksItem item : itemList) {
                // Only items with clip marks belong in this list.
                if (!item.hasClipMarks())
                    continue;
                mItemList.add(item);
            }

            // sort by LastReadingDate, most recent first
            Collections.sort(mItemList, new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem obj1, MyBooksItem obj2) {
                    // The arguments are swapped to sort in descending order, so a book read
                    // yesterday comes before one read last week.
                    return NSDate.compare(obj2.getLastReadingDate(), obj1.getLastReadingDate());
                }
            });
            // Nothing is written here; the new list reaches disk on the next synchronize call.
            mItemsAltered = true;
        }
    } // updateList
}
