/*
 * Records which reading series were read and in what order, with one shared instance per
 * identifier, and hands out a HistoryList for each series. getMainHistoryForIdentifier builds or
 * reuses an instance from a static registry and takes a reference on it. releaseMainHistory gives
 * that reference back, and didRelease drops the registry entry. Series identifiers are kept most
 * recent first in series-list.xml under the base path. HistoryList objects for single series are
 * created on demand against the same base path and cached. recordReadingItem updates both: it
 * saves the per-series list at once but leaves the series order to synchronize.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.HistoryList;

public class ReadingHistory extends BKSingleInstance {
    private static DispatchOnce sMainHistoriesOnce = new DispatchOnce();
    private static HashMap<String, ReadingHistory> sMainHistories;

    private String mBasePath = null;
    private String mIdentifier = null;

    /**
     * Series identifiers with the most recently read at index 0. recordReadingItem keeps each
     * identifier at most once.
     */
    private ArrayList<String> mSeriesList;
    /**
     * Set by recordReadingItem and removeSeriesForIdentifier, and cleared on every load or save.
     */
    private boolean mSeriesAltered;
    /**
     * Holds one HistoryList per series identifier, so repeated lookups return the same object.
     */
    private HashMap<String, HistoryList> mSeriesCache;

    public ReadingHistory(String path, String storagePath, String identifier) {
        mBasePath = path;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(path)) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        mSeriesCache = new HashMap<String, HistoryList>();
        loadSeriesList();
    }

    public static ReadingHistory getMainHistory() {
        return ReadingHistory.getMainHistoryForIdentifier(null, null);
    }

    public static ReadingHistory getMainHistoryForIdentifier(String identifier, String storagePath) {
        sMainHistoriesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sMainHistories = new HashMap<String, ReadingHistory>();
            }
        });
        synchronized (sMainHistories) {
            // The key ignores storagePath, so a second call with the same identifier returns the
            // first instance whatever storage path it passes.
            String key = (identifier != null) ? identifier : "__MAIN__";
            ReadingHistory myHistory = sMainHistories.get(key);
            if (myHistory == null) {
                // A storagePath replaces the library directory as the root. The identifier subfolder
                // is added only without a storage path: identifier "x" gives <library>/History/x, while
                // storage path "s" gives s/History.
                String basePath = (storagePath != null) ? storagePath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "History");
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                myHistory = new ReadingHistory(basePath, storagePath, identifier);
                sMainHistories.put(key, myHistory);
            }
            // Every lookup takes a reference that releaseMainHistory must give back.
            myHistory.lockRef();
            return myHistory;
        }
    }

    private String getPathForSeriesList() {
        return NSString.getStringByAppendingPathComponent(mBasePath, "series-list.xml");
    }

    private void loadSeriesList() {
        String filePath = getPathForSeriesList();
        ArrayList myArray = NSArray.getArrayWithContentsOfFile(filePath);
        mSeriesList = new ArrayList<String>(myArray.size());
        // The copy keeps the file's order, so the first entry read back is still the most recent
        // series.
        if (!myArray.isEmpty()) {
            mSeriesList.addAll(myArray);
        }
        mSeriesAltered = false;
    }

    /**
     * Call this once for each getMainHistoryForIdentifier call. The registry lock orders the
     * release against concurrent lookups.
     */
    public static void releaseMainHistory(ReadingHistory myHistory) {
        synchronized (sMainHistories) {
            myHistory.unlockRef();
        }
    }

    private void saveSeriesList() {
        String filePath = getPathForSeriesList();
        // The list is handed to the shared asynchronous writer instead of being written inline.
        BKAsyncWriter writer = BKAsyncWriter.getSharedWriter();
        writer.writeToFileWithObject(filePath, mSeriesList);
        mSeriesAltered = false;
    }

    public boolean containsSeriesForIdentifier(String seriesIdentifier) {
        synchronized (this) {
            return mSeriesList.contains(seriesIdentifier);
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();
        synchronized (sMainHistories) {
            // Uses the same key rule as the lookup, so a later lookup for this identifier builds a
            // new instance and rereads series-list.xml.
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainHistories.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Creates the HistoryList with mBasePath on first request and caches it. recordReadingItem
     * calls this while it already holds this lock; Java monitors are reentrant, so the nested
     * synchronized block does not block.
     */
    public HistoryList getSeriesHistoryForIdentifier(String seriesIdentifier) {
        synchronized (this) {
            HistoryList myList = mSeriesCache.get(seriesIdentifier);
            if (myList == null) {
                myList = new HistoryList(seriesIdentifier, mBasePath);
                mSeriesCache.put(seriesIdentifier, myList);
            }
            return myList;
        }
    }

    public ArrayList<String> getSeriesList() {
        synchronized (this) {
            return new ArrayList<String>(mSeriesList);
        }
    }

    /**
     * Returns true only when identifier is the series at index 0, which is the one recorded last;
     * an empty list gives false. identifier must not be null, because equals is called on it.
     */
    public boolean isRecentSeriesForIdentifier(String identifier) {
        synchronized (this) {
            if (mSeriesList.size() > 0) {
                String recent = mSeriesList.get(0);
                return identifier.equals(recent);
            }
        }
        return false;
    }

    public void recordReadingItem(MyBooksItem myItem) {
        synchronized (this) {
            // Each series of the item is handled in turn, so an item in series A and B leaves B at
            // the front and A second.
            for (String series : NSArray.safeArray(myItem.getSeries())) {
                HistoryList myList = getSeriesHistoryForIdentifier(series);
                myList.recordItem(myItem.getIdentifier());
                // The per-series history is saved immediately, unlike the series order.
                myList.synchronize();
                // Removing before inserting at 0 moves an existing entry instead of duplicating
                // it: [A, B, C] with C recorded becomes [C, A, B].
                mSeriesList.remove(series);
                mSeriesList.add(0, series);
                mSeriesAltered = true;
            }
        }
    }

    /**
     * The change stays in memory until synchronize, and the series' cached HistoryList is left in
     * place.
     */
    public void removeSeriesForIdentifier(String seriesIdentifier) {
        synchronized (this) {
            mSeriesList.remove(seriesIdentifier);
            mSeriesAltered = true;
        }
    }

    /**
     * Discards every cached HistoryList, empties the cache and the series list, and saves the
     * empty list at once instead of waiting for synchronize.
     */
    public void resetHistory() {
        synchronized (this) {
            for (HistoryList myList : mSeriesCache.values()) {
                myList.discard();
            }
            mSeriesCache.clear();
            mSeriesList.clear();
            saveSeriesList();
        }
    }

    /**
     * Writes through the shared writer only when something changed since the last load or save.
     */
    public void synchronize() {
        synchronized (this) {
            if (mSeriesAltered) {
                saveSeriesList();
            }
        }
    }
}
