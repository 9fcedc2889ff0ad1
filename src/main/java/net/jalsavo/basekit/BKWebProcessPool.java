/*
 * Reference-counted registry of process-pool holders, keyed by identifier, where a null identifier
 * maps to the main entry. Each holder owns a directory and a map of WKProcessPool objects by key.
 * getProcessPoolForIdentifier creates or reuses an entry under the static map's lock and takes one
 * reference. releaseProcessPool drops a reference, and didRelease removes the entry, so a later
 * get builds a fresh one.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class BKWebProcessPool extends BKSingleInstance {
    private String mBasePath;
    private String mIdentifier;
    private HashMap<String, WKProcessPool> mProcessPools;
    static private DispatchOnce sProcessPoolsOnce;
    static private HashMap<String, BKWebProcessPool> sProcessPools;

    static {
        sProcessPoolsOnce = new DispatchOnce();
    }

    /**
     * The base directory is created if missing, so getBasePath always names an existing directory
     * after construction.
     */
    public BKWebProcessPool(String basePath, String identifier) {
        mProcessPools = new HashMap<String, WKProcessPool>();

        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
    }

    public static BKWebProcessPool getProcessPool() {
        return BKWebProcessPool.getProcessPoolForIdentifier(null, null);
    }

    public static BKWebProcessPool getProcessPoolForIdentifier(String identifier, String basePath) {
        BKWebProcessPool webProcessPool = null;

        // The map is created once, before the lock, because the map itself is the lock object.
        // releaseProcessPool and didRelease also lock on it, so a get must have run before either
        // is used.
        sProcessPoolsOnce.dispatchOnce(new RunBlock() {

            @Override
            public void run(Object arg) {
                sProcessPools = new HashMap<String, BKWebProcessPool>();
            }

        });

        synchronized (sProcessPools) {
            String key = (identifier != null ? identifier : "__MAIN__");

            webProcessPool = sProcessPools.get(key);
            if (webProcessPool == null) {
                String cachePath;

                // For example, identifier "shop" with a null basePath gives
                // <library>/ProcessPool/shop. A non-null basePath gives <basePath>/ProcessPool
                // whatever the identifier. basePath only matters when the entry is first created;
                // later calls return the existing entry.
                cachePath = (basePath != null ? basePath : BaseKit.getPathForLibraryDirectory());
                cachePath = NSString.getStringByAppendingPathComponent(cachePath, "ProcessPool");
                if ((identifier != null) && (basePath == null)) {
                    cachePath = NSString.getStringByAppendingPathComponent(cachePath, identifier);
                }

                webProcessPool = new BKWebProcessPool(cachePath, identifier);

                sProcessPools.put(key, webProcessPool);
            }

            // Each get takes one reference, which the caller balances with releaseProcessPool.
            webProcessPool.lockRef();
        }

        return webProcessPool;
    }

    public static void releaseProcessPool(BKWebProcessPool processPool) {
        // The reference is dropped under the registry lock, so a concurrent get cannot take a
        // pool that is being released.
        synchronized (sProcessPools) {
            processPool.unlockRef();
        }
    }

    public void didRelease() {
        super.didRelease();

        synchronized (sProcessPools) {
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");

            sProcessPools.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * The cache subdirectory is created on demand, on any call that finds it missing.
     */
    public String getCachePath() {
        String cachePath = NSString.getStringByAppendingPathComponent(mBasePath, "cache");

        if (!BKFileManager.directoryExistsAtPath(cachePath)) {
            BKFileManager.createDirectoryAtPath(cachePath, true);
        }

        return cachePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns null for a key that was never set, following HashMap.get.
     */
    public WKProcessPool getProcessPoolForKey(String key) {
        return mProcessPools.get(key);
    }

    public void setProcessPoolForKey(String key, WKProcessPool processPool) {
        mProcessPools.put(key, processPool);
    }
}
