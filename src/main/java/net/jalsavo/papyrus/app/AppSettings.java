/*
 * Keeps one reference-counted AppSettings per identifier, and lets settings from an optional
 * catalog resource override the shared PapyrusSettings. Each getter checks the auxiliary layer
 * first and falls back to the shared settings. Callers get an instance from
 * getMainSettingsForIdentifier and must balance each call with releaseMainSettings. didRelease
 * drops the cached entry under the same key. A key derived from the identifier or app ID is used
 * to decrypt base64 strings.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKHash;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusEncryptedData;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AppSettings extends BKSingleInstance {
    /**
     * Maps an identifier to its instance, with "__MAIN__" standing for a null identifier. The map
     * is also the lock for the cache and reference counts, so it has to exist before any
     * synchronized block uses it.
     */
    private static HashMap<String, AppSettings> sMainSettings;
    private static DispatchOnce sMainSettingsOnce = new DispatchOnce();

    @Override
    public void didRelease() {
        super.didRelease();

        // sMainSettings 에 관한 멀티스레드 동기화.
        synchronized (sMainSettings) {
            // Maps the key exactly as getMainSettingsForIdentifier does, so the entry removed is
            // the one that was stored.
            String key = mIdentifier;
            if ( key == null ) key = "__MAIN__";
            sMainSettings.remove(key);
        }
    }

    private String mBasePath;
    private String mIdentifier;
    private PapyrusSettings mSettings;
    private PapyrusSettings mAuxiliary;
    private byte[] mCipherKey;

    private PapyrusSettings getAuxiliarySettings() {
        // With a null identifier this is the plain "MainApp" catalog; otherwise it is looked up in
        // the main store.
        PapyrusCatalog catalog = getCatalogForIdentifier(mIdentifier);

        String name = "settings.bon";
        String path = catalog.getResourcePathWithName(name);
        // A missing resource or unparsable text leaves the auxiliary layer null, so every getter
        // reads only the shared settings.
        if ( path != null ) {
            // Read through the loader, since the path may name a bundled asset.
            HashMap<String,Object> d = (HashMap<String,Object>)BKJsonParser.parseText(catalog.getResourceLoader().getStringWithContentsOfFile(path));
            if ( d != null ) {
                return new PapyrusSettings(d);
            }
        }

        return null;
    }

    private PapyrusCatalog getCatalogForIdentifier(String identifier) {
        PapyrusCatalog catalog = null;

        if ( identifier != null ) {
            StoreCatalog storeCatalog = null;
            MainStore store = MainStore.getMainStore();
            {
                StringBuilder builder = new StringBuilder();
                builder.append(identifier);
                // The store catalog id is the identifier plus a suffix; for example "foo" becomes
                // "foo.MainApp".
                builder.append(".MainApp");
                String catalogIdentifier = builder.toString();
                storeCatalog = store.getCatalogForIdentifier(catalogIdentifier);
            }
            // The store reference is returned as soon as the lookup is done; only the catalog
            // object is kept afterwards.
            MainStore.releaseMainStore(store);
            catalog = storeCatalog.getCatalog();
        }
        else {
            catalog = new PapyrusCatalog("MainApp");
        }

        return catalog;
    }

    private byte[] getCipherKey() {
        // The MD5 digest is fed the reversed app ID and then the app ID itself; for example "abc"
        // hashes "cba" followed by "abc". If no ID is available, nothing is fed before the digest.
        BKHash h = new BKHash(BKHash.BKHashAlgorithm.MD5);

        String appID = mIdentifier;
        if ( appID == null ) {
            appID = PapyrusAppInfo.getSharedInfo().getAppID();
        }

        if ( appID != null ) {
            String reversedAppID = NSString.getReversedString(appID);
            h.updateString(reversedAppID);
            h.updateString(appID);
        }

        return h.digest();
    }

    public AppSettings(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Creates the settings directory, with intermediate directories, before anything else
        // reads or writes under it.
        if ( BKFileManager.directoryExistsAtPath(mBasePath) == false ) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        mSettings = PapyrusSettings.getSharedSettings();
        mAuxiliary = getAuxiliarySettings();
        // Reads mIdentifier, so it must run after that field is assigned.
        mCipherKey = getCipherKey();
    }

    public static AppSettings getMainSettings() {
        return getMainSettingsForIdentifier(null, null);
    }

    public static AppSettings getMainSettingsForIdentifier(String identifier, String basePath) {
        // Creates the map exactly once, even with concurrent first calls, so the synchronized
        // block below always has a lock object.
        sMainSettingsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object argument) {
                sMainSettings = new HashMap<String, AppSettings>();
            }
        });

        // sMainSettings 에 관한 멀티스레드 동기화
        synchronized (sMainSettings) {
            String key = identifier;
            if ( key == null ) key = "__MAIN__";
            AppSettings settings = sMainSettings.get(key);

            if ( settings == null ) {
                // Path examples: both arguments null gives <library>/AppSettings. Identifier "foo"
                // with a null basePath gives <library>/AppSettings/foo. An explicit basePath "/d"
                // gives "/d/AppSettings" whatever the identifier.
                String settingsPath = basePath;
                if ( settingsPath == null ) {
                    settingsPath = BaseKit.getPathForLibraryDirectory();
                }
                settingsPath = NSString.getStringByAppendingPathComponent(settingsPath, "AppSettings");
                if ( identifier != null && basePath == null ) {
                    settingsPath = NSString.getStringByAppendingPathComponent(settingsPath, identifier);
                }

                // The caller's raw basePath, which may be null, is passed as the libraryPath
                // argument.
                settings = new AppSettings(settingsPath, basePath, identifier);
                sMainSettings.put(key, settings);
            }

            // Locks the reference on a cache hit as well as on creation, so every get needs one
            // matching releaseMainSettings.
            settings.lockRef();

            return settings;
        }
    }

    public static void releaseMainSettings(AppSettings settings) {
        synchronized (sMainSettings) {
            // Unlocks while holding the map lock, so a release cannot interleave with a lookup
            // that is about to hand out the same instance.
            settings.unlockRef();
        }
    }

    public ArrayList<Object> getArrayAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            ArrayList<Object> value = null;

            // The auxiliary layer wins whenever it has a non-null array; otherwise the shared
            // settings answer, and that answer may itself be null.
            if (mAuxiliary != null) {
                value = mAuxiliary.getArrayAtPath(path);
            }

            if (value == null) {
                value = mSettings.getArrayAtPath(path);
            }

            return value;
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public boolean getBoolValueAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            // Checks for the key's presence instead of the result, because a primitive boolean
            // cannot signal absence. An auxiliary false therefore overrides a shared true.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null) {
                return mAuxiliary.getBoolValueAtPath(path);
            } else {
                return mSettings.getBoolValueAtPath(path);
            }
        }
    }

    public boolean getBoolValueAtPath(String path, boolean defaultValue) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            // The default is applied only by whichever layer was chosen. If the auxiliary layer
            // holds the key, the shared value is never consulted.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null) {
                return mAuxiliary.getBoolValueAtPath(path, defaultValue);
            } else {
                return mSettings.getBoolValueAtPath(path, defaultValue);
            }
        }
    }

    public String getDecryptedStringAtPath(String path) {
        // Reads through getStringAtPath, so an auxiliary value is decrypted in preference to a
        // shared one.
        String encryptedString = getStringAtPath(path);
        if ( encryptedString != null ) {
            // Returns null when the path is absent or the data fails to decode with this
            // instance's key.
            byte[] decryptedBytes = PapyrusEncryptedData.getDataWithBase64String(encryptedString, mCipherKey);
            if ( decryptedBytes != null ) {
                return NSString.getStringWithData(decryptedBytes);
            }
        }

        return null;
    }

    public HashMap<String,Object> getDictionaryAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            HashMap<String, Object> value = null;

            // Same override rule as getArrayAtPath: a null auxiliary result falls through to the
            // shared settings.
            if (mAuxiliary != null) {
                value = mAuxiliary.getDictionaryAtPath(path);
            }

            if (value == null) {
                value = mSettings.getDictionaryAtPath(path);
            }

            return value;
        }
    }

    public float getFloatValueAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            // Presence check as for booleans, so an auxiliary 0.0 still overrides the shared
            // value.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null) {
                return mAuxiliary.getFloatValueAtPath(path);
            } else {
                return mSettings.getFloatValueAtPath(path);
            }
        }
    }

    public float getFloatValueAtPath(String path, float defaultValue) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null) {
                return mAuxiliary.getFloatValueAtPath(path, defaultValue);
            } else {
                return mSettings.getFloatValueAtPath(path, defaultValue);
            }
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getIntValueAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            // An auxiliary 0 counts as present and overrides the shared value.
            if (mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null) {
                return mAuxiliary.getIntValueAtPath(path);
            } else {
                return mSettings.getIntValueAtPath(path);
            }
        }
    }

    public int getIntValueAtPath(String path, int defaultValue) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            // When the auxiliary layer has the key, its own conversion and default apply, and the
            // shared settings are skipped.
            if ( mAuxiliary != null && mAuxiliary.getObjectAtPath(path) != null ) {
                return mAuxiliary.getIntValueAtPath(path, defaultValue);
            } else {
                return mSettings.getIntValueAtPath(path, defaultValue);
            }
        }
    }
    
    public String getStringAtPath(String path) {
        // API 는 thread-safe 해야 하므로 multi-thread synchronization 을 위해 ...
        synchronized (this) {
            String value = null;

            // Any non-null auxiliary string overrides, including an empty one; only a null result
            // falls back.
            if (mAuxiliary != null) {
                value = mAuxiliary.getStringAtPath(path);
            }

            if (value == null) {
                value = mSettings.getStringAtPath(path);
            }

            return value;
        }
    }
}
