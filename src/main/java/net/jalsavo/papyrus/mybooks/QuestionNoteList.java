/*
 * Keeps a saved list of books that carry question marks, with one shared instance per identifier.
 * getMainListForIdentifier builds or reuses an instance from a static registry and takes a
 * reference on it with lockRef. Each lookup is balanced by releaseMainList, and didRelease removes
 * the registry entry. The list is stored as book identifiers in question-notes.xml and resolved to
 * items through the main MyBooksStorage on load. updateList rebuilds it from storage and marks it
 * altered, and synchronize writes it back only when it has been altered.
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

public class QuestionNoteList extends BKSingleInstance {
    /**
     * The once-block creates the registry map lazily. Entries are added and removed while holding
     * the lock on the map itself.
     */
    private static DispatchOnce sMainListsOnce = new DispatchOnce();
    private static HashMap<String, QuestionNoteList> sMainLists;

    private String mBasePath = null;
    private String mIdentifier = null;
    private MyBooksStorage mBooksStorage = null;
    private ArrayList<MyBooksItem> mItemList = null;
    /**
     * Set by updateList and cleared by every load or save, so synchronize can skip writing a list
     * that has not changed.
     */
    private boolean mItemsAltered = false;

    public QuestionNoteList(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        // Every instance uses the one main storage, whatever its identifier.
        mBooksStorage = MyBooksStorage.getMainStorage();
        loadItemList();
    }

    public static QuestionNoteList getMainList() {
        return QuestionNoteList.getMainListForIdentifier(null);
    }

    public static QuestionNoteList getMainListForIdentifier(String identifier) {
        sMainListsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainLists = new HashMap<String, QuestionNoteList>();
            }
        });
        // Lookup, creation and lockRef all happen under one lock, so two callers with the same key
        // share one instance.
        synchronized (sMainLists) {
            // A null identifier maps to the "__MAIN__" key, so every call with null returns the
            // same instance.
            String key = (identifier != null) ? identifier : "__MAIN__";
            QuestionNoteList myList = sMainLists.get(key);
            if (myList == null) {
                String libraryPath = BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(libraryPath, "Books");
                // With an identifier, the folder sits directly in the library directory rather
                // than under Books: identifier "x" gives <library>/x, while null gives
                // <library>/Books.
                if (identifier != null) {
                    basePath = NSString.getStringByAppendingPathComponent(libraryPath, identifier);
                }
                myList = new QuestionNoteList(basePath, identifier);
                sMainLists.put(key, myList);
            }
            myList.lockRef();
            return myList;
        }
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "question-notes.xml");
    }

    private void loadItemList() {
        String filePath = getPathForItemList();
        ArrayList<String> itemIdentifiers = NSArray.getArrayWithContentsOfFile(filePath);
        mItemList = new ArrayList<MyBooksItem>();
        // Identifiers the storage no longer resolves are dropped from memory here, but the file
        // keeps them until the next save.
        for (String identifier : itemIdentifiers) {
            MyBooksItem myItem = mBooksStorage.getItemForIdentifier(identifier);
            if (myItem != null) {
                mItemList.add(myItem);
            }
        }
        mItemsAltered = false;
    }

    /**
     * Call this once for each getMainListForIdentifier call, with the instance it returned. It
     * takes the same registry lock, so a release cannot interleave with a lookup.
     */
    public static void releaseMainList(QuestionNoteList myList) {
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
        // Identifiers are written in the current list order, so a later load restores the order
        // set by updateList.
        NSArray.writeToFile((ArrayList) itemIdentifiers, filePath, true);
        mItemsAltered = false;
    }

    @Override
    public void didRelease() {
        super.didRelease();
        synchronized (sMainLists) {
            // Builds the key the same way the lookup does, so the next lookup for this identifier
            // creates a new instance and rereads the file.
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
     * Returns a copy taken under the instance lock, so callers can iterate it while updateList
     * rebuilds the list.
     */
    public ArrayList<MyBooksItem> getItems() {
        synchronized (this) {
            return new ArrayList<MyBooksItem>(mItemList);
        }
    }

    /**
     * The emptied list is written at once rather than waiting for synchronize.
     */
    public void resetItems() {
        synchronized (this) {
            mItemList.clear();
            saveItemList();
        }
    }

    public void synchronize() {
        synchronized (this) {
            if (mItemsAltered) {
                saveItemList();
            }
        }
    }

    public void updateList() {
        synchronized (this) {
            mItemList.clear();
            // Only items whose hasQuestionMarks is true are kept. Earlier contents, including
            // items loaded from the file, are discarded.
            for (MyBooksItem myItem : mBooksStorage.getItems()) {
                if (myItem.hasQuestionMarks()) {
                    mItemList.add(myItem);
                }
            }
            Collections.sort(mItemList, new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    // Passing item2 first reverses the order NSDate.compare gives for the two last
                    // reading dates.
                    return NSDate.compare(item2.getLastReadingDate(), item1.getLastReadingDate());
                }
            });
            // The rebuilt list stays only in memory until synchronize saves it.
            mItemsAltered = true;
        }
    }
}
