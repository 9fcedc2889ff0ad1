/*
 * A synchronized key-value store that scripts can reach through the nested Bridge. Bridge.value
 * converts the script argument to a native value and calls scriptValueForKey. That call stores a
 * non-null value and returns null, or, given null, returns the stored value, which is converted
 * back for the script. Native code uses the get, set and clear methods directly, and all of them
 * lock the same map.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class BKScriptDocument implements BKScriptDocumentExportImpl {
    /**
     * All access locks on this map, so native threads and script calls can share it.
     */
    private HashMap<String, Object> mDataDict = new HashMap<>();

    public static class Bridge extends JSObject implements BKScriptDocumentExport {
        private BKScriptDocument mDocument;

        public Bridge(BKScriptContext context, BKScriptDocument document) {
            super(context, BKScriptDocumentExport.class);
            mDocument = document;
        }

        public BKScriptDocument getDocument() {
            return mDocument;
        }

        @Override
        public Object value(String key, Object value) {
            BKScriptContext context = (BKScriptContext)getContext();
            // For example, value("a", 5) stores 5 and returns the conversion of null, and
            // value("a", null) then returns 5 converted.
            return toValue(mDocument.scriptValueForKey(context, key, toNative(value)));
        }
    }

    public void clear() {
        synchronized (mDataDict) {
            mDataDict.clear();
        }
    }

    public Object getValueForKey(String key) {
        synchronized (mDataDict) {
            return mDataDict.get(key);
        }
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        if (value != null) {
            this.setValueForKey(key, value);
            return null;
        }
        return this.getValueForKey(key);
    }

    public void setValueForKey(String key, Object value) {
        synchronized (mDataDict) {
            mDataDict.put(key, value);
        }
    }
}
