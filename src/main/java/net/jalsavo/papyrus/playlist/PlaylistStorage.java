/*
 * Keeps one reference-counted PlaylistStorage per identifier in a static map, and each instance
 * creates its "Playlist" directory if it is absent. getMainStorageForIdentifier builds and caches
 * an instance on first use and calls lockRef on it each time; releaseMainStorage calls unlockRef
 * to balance that. didRelease drops the map entry, so the next getter call builds a new instance.
 * DispatchOnce creates the map before its lock is first taken, and every map access and ref-count
 * change runs under that lock.
 */
package net.jalsavo.papyrus.playlist;

import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;

public class PlaylistStorage extends BKSingleInstance {

    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();
    private static HashMap<String,PlaylistStorage> sMainStorages;

    private String mBasePath;
    private String mIdentifier;

    public PlaylistStorage(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Makes sure the directory exists before any caller uses getBasePath.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
    }

    public static PlaylistStorage getMainStorage() {
        return getMainStorageForIdentifier(null, null);
    }

    public static PlaylistStorage getMainStorageForIdentifier(String identifier, String libraryPath) {
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sMainStorages = new HashMap<String, PlaylistStorage>();
            }
        });

        synchronized(sMainStorages) {
            // A null identifier maps to the shared "__MAIN__" entry.
            String key = (identifier != null) ? identifier : "__MAIN__";
            PlaylistStorage storage = sMainStorages.get(key);
            if (storage == null) {
                // The path is <libraryPath or app library>/Playlist. Only an identifier with no
                // libraryPath gets its own subfolder, so identifier "u1" gives
                // <library>/Playlist/u1. libraryPath only counts when the entry is first created.
                String basePath = NSString.getStringByAppendingPathComponent(libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory(), "Playlist");
                if (identifier != null && libraryPath == null) basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);

                storage = new PlaylistStorage(basePath, libraryPath, identifier);
                sMainStorages.put(key, storage);
            }

            // Each successful get adds one reference, which releaseMainStorage must later return.
            storage.lockRef();
            return storage;
        }
    }

    public static void releaseMainStorage(PlaylistStorage storage) {
        synchronized (sMainStorages) {
            storage.unlockRef();
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();

        synchronized (sMainStorages) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

}
