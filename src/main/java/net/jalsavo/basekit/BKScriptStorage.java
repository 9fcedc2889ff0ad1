/*
 * Keeps a string-keyed dictionary for scripts in memory and saves it as storage.xml under a base
 * directory. The constructor creates that directory if needed and reads back any saved dictionary.
 * Reads and writes lock on the dictionary, and writes and clear mark it changed. synchronize hands
 * it to the shared writer only while it is marked changed. The nested Bridge gives scripts clear,
 * synchronize and value, converting script values to native ones on the way in and results back on
 * the way out.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class BKScriptStorage implements BKScriptStorageExportImpl {
    /**
     * Set by clear and setValueForKey and reset by loadData and saveData, so synchronize saves
     * only after a change.
     */
    private boolean mDataAltered;
    private HashMap<String, Object> mDataDict;
    private String mBasePath;

    public BKScriptStorage(String basePath) {
        mBasePath = basePath;

        if(!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        loadData();
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
            mDataAltered = true;
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getPathForDataFile() {
        return (NSString.getStringByAppendingPathComponent(mBasePath, "storage.xml"));
    }

    public Object getValueForKey(String key) {
        synchronized (mDataDict) {
            return (mDataDict.get(key));
        }
    }

    public void loadData() {
        HashMap dictionary = NSDictionary.getDictionaryWithContentsOfFile(getPathForDataFile());
        // When the read gives null, an empty map starts the store, which keeps later locks on
        // mDataDict on a real object.
        mDataDict = (dictionary != null) ? dictionary : new HashMap<String, Object>();
        mDataAltered = false;
    }

    public void saveData() {
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(getPathForDataFile(), mDataDict);
        mDataAltered = false;
    }

    // region BKScriptStorageExportImpl

    public void scriptClear(BKScriptContext context) {
        clear();
    }

    public void scriptSynchronize(BKScriptContext context) {
        synchronize();
    }

    /**
     * A non-null value is stored and null is returned; a null value reads the key instead, so a
     * script cannot store null this way.
     */
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        if(value != null) {
            setValueForKey(key, value);
            return null;
        } else {
            return getValueForKey(key);
        }
    }

    // endregion

    public void setValueForKey(String key, Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
            mDataAltered = true;
        }
    }

    public void synchronize() {
        synchronized (mDataDict) {
            if(mDataAltered) {
                saveData();
            }
        }
    }

    public static class Bridge extends JSObject implements BKScriptStorageExport {
        private BKScriptStorage mStorage;

        public Bridge(BKScriptContext context, BKScriptStorage storage) {
            super(context, BKScriptStorageExport.class);
            mStorage = storage;
        }

        public void clear() {
            BKScriptContext context = (BKScriptContext)getContext();
            mStorage.scriptClear(context);
        }

        public BKScriptStorage getStorage() {
            return mStorage;
        }

        public void synchronize() {
            BKScriptContext context = (BKScriptContext)getContext();
            mStorage.scriptSynchronize(context);
        }

        public Object value(String key, Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            // The script value is converted before the null test in scriptValueForKey, and a read
            // result is converted back with toValue.
            Object result = mStorage.scriptValueForKey(context, key, toNative(value));
            return toValue(result);
        }
    }
}
