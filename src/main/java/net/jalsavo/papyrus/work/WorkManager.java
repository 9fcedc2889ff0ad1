/*
 * Keeps one WorkManager per identifier in a shared registry and routes work records to a single
 * SQLite-backed store. In its constructor only the main manager, registered under "__MAIN__",
 * opens the database and gets a WorkDAO. A manager with an identifier instead holds the main
 * manager and forwards its subview calls there, using its identifier as the app key. Main-manager
 * queries and writes synchronize on mWorkDAO. getWorkManagerForIdentifier calls lockRef on each
 * instance it hands out, releaseWorkManager calls unlockRef, and didRelease drops the registry
 * entry and releases the main manager.
 */
package net.jalsavo.papyrus.work;

import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class WorkManager extends BKSingleInstance implements WorkManagerExportImpl {
    /**
     * Registry keyed by identifier, or "__MAIN__" for the main manager; the map itself is also the
     * lock for lookups and releases.
     */
    private static HashMap<String, WorkManager> sWorkManagers;
    private static DispatchOnce sWorkManagersOnce = new DispatchOnce();

    private String mBasePath;
    private String mIdentifier;
    /**
     * Set only in managers with an identifier; it stays null in the main manager, which uses
     * mWorkDAO instead.
     */
    private WorkManager mMainManager;
    /**
     * Set only through loadDatabase and null if opening failed. Every main-manager data call
     * synchronizes on it, so a null value makes those calls throw NullPointerException.
     */
    private WorkDAO mWorkDAO;

    public WorkManager(String basePath, String storagePath, String identifier) {
        super();

        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        // A secondary manager fetches the main one while its caller still holds sWorkManagers.
        // Java monitors are reentrant, so this nested lookup does not deadlock, and it creates the
        // main manager if none exists yet.
        if (mIdentifier != null)
            mMainManager = WorkManager.getWorkManager();
        else
            loadDatabase();
    }

    public static WorkManager getWorkManager() {
        return getWorkManagerForIdentifier(null, null);
    }

    public static WorkManager getWorkManagerForIdentifier(String identifier, String storagePath) {
        WorkManager result;

        // The registry is created exactly once, before the synchronized block, because
        // synchronizing on a null map would throw.
        sWorkManagersOnce.dispatchOnce(new RunBlock() {
            public void run(Object var) {
                sWorkManagers = new HashMap<>();
            }
        });

        synchronized(sWorkManagers) {
            // storagePath is not part of the key, so a later call with the same identifier but
            // another storagePath returns the cached instance unchanged.
            final String key = (identifier != null) ? identifier : "__MAIN__";
            result = sWorkManagers.get(key);
            if (result == null) {
                String basePath = null;
                // With library directory L, the main manager gets L/Workers and identifier
                // "reader" with no storagePath gets L/Workers/reader. Any storagePath S gives
                // S/Workers, whether or not an identifier is set.
                if (storagePath != null) {
                    basePath = NSString.getStringByAppendingPathComponent(storagePath, "Workers");
                } else {
                    basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Workers");
                }
                if (identifier != null && storagePath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                result = new WorkManager(basePath, storagePath, identifier);
                sWorkManagers.put(key, result);
            }
            // lockRef runs on every lookup, cached or new, and releaseWorkManager makes the
            // matching unlockRef call.
            result.lockRef();
        }

        return result;
    }

    public static void releaseWorkManager(WorkManager workManager) {
        // Relies on the registry already existing, which holds once any
        // getWorkManagerForIdentifier call has run.
        synchronized (sWorkManagers) {
            workManager.unlockRef();
        }
    }

    /**
     * ForAppIdentifier methods act only on the main manager; on a manager with an identifier they
     * do nothing or return false, 0 or null.
     */
    public void addWorkForAppIdentifier(String appIdentifier, String subview, HashMap<String, Object> attr) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.addWorkForAppIdentifier(appIdentifier, subview, attr);
            }
        }
    }

    /**
     * ForSubView methods stay within this manager's rows: a secondary manager forwards with its
     * own identifier as the app key, while the main manager uses "__MAIN__".
     */
    public void addWorkForSubView(String subview, HashMap<String, Object> attr) {
        if (mIdentifier != null) {
            mMainManager.addWorkForAppIdentifier(mIdentifier, subview, attr);
        } else {
            synchronized (mWorkDAO) {
                mWorkDAO.addWorkForAppIdentifier("__MAIN__", subview, attr);
            }
        }
    }

    public boolean containsWorkForAppIdentifier(String appIdentifier, String subview) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.containsWorkForAppIdentifier(appIdentifier, subview);
            }
        } else {
            return false;
        }
    }

    public boolean containsWorkForSubView(String subview) {
        if (mIdentifier != null) {
            return mMainManager.containsWorkForAppIdentifier(mIdentifier, subview);
        } else {
            synchronized (mWorkDAO) {
                return mWorkDAO.containsWorkForAppIdentifier("__MAIN__", subview);
            }
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();

        // Removes the entry by key, not by instance, and releases the main manager this instance
        // fetched in its constructor.
        synchronized (sWorkManagers) {
            final String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            if (mMainManager != null) releaseWorkManager(mMainManager);
            sWorkManagers.remove(key);
        }
    }

    /**
     * Deletes only the file; mWorkDAO is left as it is, and a later loadDatabase copies the
     * bundled asset again.
     */
    public void discardDatabase() {
        String databasePath = NSString.getStringByAppendingPathComponent(mBasePath, "works.sqlite");
        if (BKFileManager.fileExistsAtPath(databasePath)) {
            BKFileManager.removeItemAtPath(databasePath);
        }
    }

    public int getNumberOfAllWorks() {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorks();
            }
        } else {
            return 0;
        }
    }

    /**
     * For the main manager this counts only its own "__MAIN__" rows, while getNumberOfAllWorks
     * counts the rows of every app.
     */
    public int getNumberOfWorks() {
        if (mIdentifier != null) {
            return mMainManager.getNumberOfWorksForAppIdentifier(mIdentifier);
        } else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorksForAppIdentifier("__MAIN__");
            }
        }
    }

    public int getNumberOfWorksForAppIdentifier(String appIdentifier) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorksForAppIdentifier(appIdentifier);
            }
        } else {
            return 0;
        }
    }

    /**
     * index is a zero-based offset among this manager's own rows, so index 0 is its first row.
     */
    public WorkItem getWorkAtIndex(int index) {
        if (mIdentifier != null) {
            return mMainManager.getWorkAtIndexForAppIdentifier(index, mIdentifier);
        } else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndexForAppIdentifier(index, "__MAIN__");
            }
        }
    }

    public WorkItem getWorkAtIndexForAllWorks(int index) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndex(index);
            }
        } else {
            return null;
        }
    }

    public WorkItem getWorkAtIndexForAppIdentifier(int index, String appIdentifier) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndexForAppIdentifier(index, appIdentifier);
            }
        } else {
            return null;
        }
    }

    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subview) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkForAppIdentifier(appIdentifier, subview);
            }
        } else {
            return null;
        }
    }

    public WorkItem getWorkForSubView(String subview) {
        if (mIdentifier != null) {
            return mMainManager.getWorkForAppIdentifier(mIdentifier, subview);
        } else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkForAppIdentifier("__MAIN__", subview);
            }
        }
    }

    public boolean isPausedForAppIdentifier(String appIdentifier, String subview) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.isPausedForAppIdentifier(appIdentifier, subview);
            }
        } else {
            return false;
        }
    }

    public boolean isPausedForSubView(String subview) {
        if (mIdentifier != null) {
            return mMainManager.isPausedForAppIdentifier(mIdentifier, subview);
        } else {
            synchronized (mWorkDAO) {
                return mWorkDAO.isPausedForAppIdentifier("__MAIN__", subview);
            }
        }
    }

    public void loadDatabase() {
        String databasePath = NSString.getStringByAppendingPathComponent(mBasePath, "works.sqlite");
        // The bundled asset is copied only when the file is absent, because WorkDAO opens without
        // creating a missing file.
        if (!BKFileManager.fileExistsAtPath(databasePath)) {
            BKAssetManager.copyItemAtPath("Papyrus/works.sqlite", databasePath);
        }

        mWorkDAO = WorkDAO.initWithResourcePath(databasePath);
    }

    public void removeAllWorksForAppIdentifier(String appIdentifier) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.removeAllWorksForAppIdentifier(appIdentifier);
            }
        }
    }

    public void removeWorkForAppIdentifier(String appIdentifier, String subview) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.removeWorkForAppIdentifier(appIdentifier, subview);
            }
        }
    }

    public void removeWorkForSubView(String subview) {
        if (mIdentifier != null) {
            mMainManager.removeWorkForAppIdentifier(mIdentifier, subview);
        } else {
            synchronized (mWorkDAO) {
                mWorkDAO.removeWorkForAppIdentifier("__MAIN__", subview);
            }
        }
    }

    public void setPausedForAppIdentifier(String appIdentifier, String subview, boolean paused) {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.setPausedForAppIdentifier(appIdentifier, subview, paused);
            }
        }
    }

    public void setPausedForSubView(String subview, boolean paused) {
        if (mIdentifier != null) {
            mMainManager.setPausedForAppIdentifier(mIdentifier, subview, paused);
        } else {
            synchronized (mWorkDAO) {
                mWorkDAO.setPausedForAppIdentifier("__MAIN__", subview, paused);
            }
        }
    }

    /**
     * Script-facing wrapper that passes WorkManagerExport.class to the JSObject constructor for a
     * BKScriptContext and keeps the WorkManager it wraps.
     */
    public static class Bridge extends JSObject implements WorkManagerExport {
        private WorkManager mWorkManager;

        public Bridge(BKScriptContext scriptContext, WorkManager workManager) {
            super(scriptContext, WorkManagerExport.class);
            mWorkManager = workManager;
        }
    }
}
