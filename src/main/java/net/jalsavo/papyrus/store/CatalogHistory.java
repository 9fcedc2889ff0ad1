/*
 * Tracks which showcases of a StoreCatalog have history, saving only their identifiers in
 * "history.xml". Loading registers each stored identifier with a null HistoryList.
 * getShowcaseHistoryForIdentifier fills entries lazily, creating a HistoryList under the catalog's
 * "Showcases" data path on first request. synchronize writes the current identifier set through
 * the shared async writer. discard deletes the file and forgets every entry.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSDictionary;

public class CatalogHistory {

    private StoreCatalog mCatalog;
    /**
     * A null value means the identifier is known but its HistoryList has not been built yet.
     */
    private HashMap<String,HistoryList> mShowcases;

    public CatalogHistory(StoreCatalog catalog) {
        mCatalog = catalog;
        mShowcases = new HashMap<String, HistoryList>();

        loadData();
    }

    private String getPathForDataFile() {
        return mCatalog.getDataPathWithName("history.xml", "History");
    }

    private void loadData() {
        HashMap<String,Object> dataDict = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
        if (dataDict.isEmpty() == false) {
            Iterator iter = NSDictionary.getSafeArrayForKey(dataDict, "showcases").iterator();

            while (iter.hasNext()) {
                String identifier = (String)iter.next();
                mShowcases.put(identifier, null);
            }
        }
    }

    private void saveData() {
        HashMap<String,Object> dataDict = new HashMap<String, Object>();

        // showcases
        Set<String> showcaseSet = mShowcases.keySet();
        // Only the keys are saved; HistoryList contents are not part of this file.
        dataDict.put("showcases", showcaseSet);

        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), dataDict);
    }

    public void discard() {
        String filePath = getPathForDataFile();
        if (BKFileManager.fileExistsAtPath(filePath) == true) {
            BKFileManager.removeItemAtPath(filePath);
        }

        mShowcases.clear();
    }

    public HistoryList getShowcaseHistoryForIdentifier(String showcaseIdentifier) {
        HistoryList history = mShowcases.get(showcaseIdentifier);

        // This also covers identifiers loaded from the file, whose value is still null.
        if (history == null) {
            String dataPath = mCatalog.getDataPathWithName("Showcases", "History");
            history = new HistoryList(showcaseIdentifier, dataPath);
            mShowcases.put(showcaseIdentifier, history);
        }

        return history;
    }

    public void synchronize() {
        saveData();
    }

}
