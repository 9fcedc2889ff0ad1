/*
 * Keeps one reference-counted RightsManager per identifier in a static map, and each instance
 * creates its "Rights" directory if it is absent. getMainManagerForIdentifier creates and caches a
 * manager on first use and calls lockRef on every call; releaseMainManager calls unlockRef to
 * balance it. didRelease removes the map entry, so a later call builds a fresh manager. Every map
 * access and ref-count change happens under the map's lock.
 */
package net.jalsavo.papyrus.rights;

import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class RightsManager extends BKSingleInstance {

    private static DispatchOnce sMainManagersOnce = new DispatchOnce();
    private static HashMap<String,RightsManager> sMainManager;

    private String mBasePath;
    private String mIdentifier;

    public RightsManager(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
    }

    public static RightsManager getMainManager() {
        return getMainManagerForIdentifier(null, null);
    }

    public static RightsManager getMainManagerForIdentifier(String identifier, String libraryPath) {
        sMainManagersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sMainManager = new HashMap<String,RightsManager>();
            }
        });

        synchronized(sMainManager) {
            // A null identifier shares the "__MAIN__" entry.
            String key = (identifier != null) ? identifier : "__MAIN__";
            RightsManager manager = sMainManager.get(key);
            if (manager == null) {
                // This builds <libraryPath or app library>/Rights, and appends the identifier only
                // when no libraryPath is given. For example, "u1" gives <library>/Rights/u1. A
                // cached entry ignores any libraryPath passed later.
                String basePath = NSString.getStringByAppendingPathComponent(libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory(), "Rights");
                if (identifier != null && libraryPath == null) basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);

                manager = new RightsManager(basePath, libraryPath, identifier);
                sMainManager.put(key, manager);
            }

            manager.lockRef();
            return manager;
        }
    }

    public static void releaseMainManager(RightsManager manager) {
        synchronized (sMainManager) {
            manager.unlockRef();
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();

        synchronized (sMainManager) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainManager.remove(key);
        }
    }

}
