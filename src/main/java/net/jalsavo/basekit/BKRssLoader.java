/*
 * Loads and parses RSS feeds as operations on a queue, keeping parsed results in a cache keyed by
 * the URL's absolute string.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.util.HashMap;

public class BKRssLoader {

    static private DispatchOnce sSharedLoaderOnce = new DispatchOnce();
    static private BKRssLoader sSharedLoader;

    /**
     * Every read and write synchronizes on the map itself, because the loads that touch it run as
     * queued operations.
     */
    private HashMap<String, HashMap<String, Object>> mCache;
    private NSOperationQueue mQueue;

    /**
     * The once-guard makes only the first call create the shared instance.
     */
    static public BKRssLoader getSharedLoader() {
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sSharedLoader = new BKRssLoader();
            }
        });
        return sSharedLoader;
    }

    public BKRssLoader() {
        mQueue = new NSOperationQueue();
        mCache = new HashMap<String, HashMap<String, Object>>();
    }

    private HashMap<String, Object> getCachedDictForURL(Uri url) {
        synchronized (mCache) {
            return mCache.get(NSURL.getAbsoluteString(url));
        }
    }

    private void cacheXmlDictForURL(HashMap<String, Object> xmldict, Uri url) {
        synchronized (mCache) {
            mCache.put(NSURL.getAbsoluteString(url), xmldict);
        }
    }

    /**
     * The work runs later as an operation on mQueue, and handler is called from there. A cached
     * result skips parsing; if parsing yields null, handler is never called.
     */
    public void loadRssAtURL(final Uri url, final HashMap<String, String> namespaces, final boolean cacheResult, final RunBlock handler) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> doc = getCachedDictForURL(url);
                if (doc == null) {
                    doc = (HashMap<String, Object>) BKXmlParser.parseContentsOfURL(url, namespaces);
                }
                if (doc != null) {
                    // When a cache hit arrives here with cacheResult set, it is stored again under
                    // the same key, which leaves the cache unchanged.
                    if (cacheResult) {
                        cacheXmlDictForURL(doc, url);
                    }
                    handler.run(doc);
                }
            }
        };
        mQueue.addOperation(runnable);
    }

}
