/*
 * Keeps the record of installed packages: one shared instance per identifier owns a SQLite-backed
 * PackageDAO and holds references to the matching MainStore and MyBooksStorage. Installing a
 * package moves its bundled catalogs into Library/Catalogs/<id>, loads every catalog folder into
 * the main store, records the package and its channel in the DAO, then tells the delegate.
 * Uninstalling unloads those catalogs and deletes the package's catalogs, data directories and
 * user defaults before removing its DAO row. Zip helpers unpack an archive into a hashed folder
 * under the base path and parse package.bon into a PapyrusPackage, or build such an archive. Every
 * DAO call runs while holding the DAO object's lock, and the Bridge class gives scripts a count
 * and indexed package dictionaries.
 */
package net.jalsavo.papyrus.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.ZipArchive;
import net.jalsavo.papyrus.PapyrusBonParser;
import net.jalsavo.papyrus.PapyrusBonWriter;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Instances are shared through getMainStorageForIdentifier and reference-counted through
 * lockRef/unlockRef, so callers should obtain them there rather than through the public
 * constructor.
 */
public class PackageStorage extends BKSingleInstance implements
        PackageStorageExportImpl {

    /**
     * Maps an identifier, or "__MAIN__" when the identifier is null, to its shared instance. The
     * map is created once, guarded by synchronizing on itself, and an entry is dropped in
     * didRelease.
     */
    private static HashMap<String, PackageStorage> sMainStorages;
    /**
     * Makes sure the map is created exactly once, even when the first lookups come from several
     * threads.
     */
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();
    /**
     * The Packages directory of this instance. It holds packages.sqlite and the .pkg folder used
     * for unzipping.
     */
    private String mBasePath;
    private String mIdentifier;
    private Delegate mDelegate;
    /**
     * Besides answering queries, this object is the monitor that serializes every DAO access in
     * this class.
     */
    private PackageDAO mPackageDAO;

    // interface dependencies
    private MainStore mMainStore;
    private MyBooksStorage mBooksStorage;

    /**
     * Returns the default instance; each call takes one reference, which releaseMainStorage must
     * give back.
     */
    public static PackageStorage getMainStorage() {
        return getMainStorageForIdentifier(null, null);
    }

    /**
     * Derives the packages directory: identifier "com.a" with no libraryPath gives
     * <Library>/Packages/com.a; a null identifier gives <Library>/Packages; a libraryPath "/x"
     * gives "/x/Packages" whatever the identifier, since the identifier subfolder is appended only
     * when libraryPath is null.
     */
    static public PackageStorage getMainStorageForIdentifier(
            String identifier, String libraryPath) {
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sMainStorages = new HashMap<>();
            }
        });
        // Lookup, creation and lockRef happen under one lock, so two callers asking for the same
        // key cannot create two instances, and didRelease cannot remove the entry halfway through
        // a lookup.
        synchronized (sMainStorages) {
            String key = identifier != null ? identifier : "__MAIN__";
            PackageStorage mainStorage = sMainStorages.get(key);
            if (mainStorage == null) {
                String basePath = libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory();
                String packagesPath = NSString.getStringByAppendingPathComponent(basePath, "Packages");
                if (identifier != null && libraryPath == null) {
                    packagesPath = NSString.getStringByAppendingPathComponent(packagesPath, identifier);
                }
                // The constructor receives the original libraryPath, which may be null, so that it
                // can pass the same value on to MainStore and MyBooksStorage.
                mainStorage = new PackageStorage(packagesPath, libraryPath, identifier);
                sMainStorages.put(key, mainStorage);
            }
            // Every return takes a reference, including the call that created the instance.
            mainStorage.lockRef();
            return mainStorage;
        }
    }

    /**
     * Gives back one reference taken by a getter. didRelease is the teardown hook that removes the
     * map entry.
     */
    static public void releaseMainStorage(PackageStorage packageStorage) {
        synchronized (sMainStorages) {
            packageStorage.unlockRef();
        }
    }

    /**
     * The directory must exist before loadDatabase copies packages.sqlite into it. The store and
     * books storage taken here are released again in didRelease.
     */
    public PackageStorage(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainStore = MainStore.getMainStoreForIdentifier(identifier,
                libraryPath);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier,
                libraryPath);
        loadDatabase();
    }

    /**
     * Copies the bundled database only when no file is present, so an existing database with its
     * installed packages is kept across launches.
     */
    public void loadDatabase() {
        String resourcePath = NSString.getStringByAppendingPathComponent(mBasePath,
                "packages.sqlite");
        if (!BKFileManager.fileExistsAtPath(resourcePath)) {
            BKAssetManager.copyItemAtPath("Papyrus/packages.sqlite",
                    resourcePath);
        }
        mPackageDAO = PackageDAO.initWithResourcePath(resourcePath);
    }

    /**
     * Deletes only the file and leaves mPackageDAO as it is; a later loadDatabase starts again
     * from the bundled copy.
     */
    public void discardDatabase() {
        String resourcePath = NSString.getStringByAppendingPathComponent(mBasePath,
                "packages.sqlite");
        if (BKFileManager.fileExistsAtPath(resourcePath)) {
            BKFileManager.removeItemAtPath(resourcePath);
        }
    }

    /**
     * Releases the DAO and the two dependencies acquired in the constructor, then drops the map
     * entry using the same key formula as the lookup, so the next getter builds a fresh instance.
     */
    @Override
    public void didRelease() {
        super.didRelease();
        mPackageDAO.release();
        MainStore.releaseMainStore(mMainStore);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        synchronized (sMainStorages) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getBasePath() {
        return mBasePath;
    }

    /*
     * Package Paths
     */

    public String getResourcePathForIdentifier(String identifier) {
        // Always under the app Library directory, whatever mBasePath or libraryPath are:
        // <Library>/Catalogs/<identifier>.
        String libraryPath = BaseKit.getPathForLibraryDirectory();
        return NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(libraryPath, "Catalogs"), identifier);
    }

    public String getDataPathForIdentifier(String identifier) {
        // Gives <Library>/Data/Catalogs/<identifier>. Screenshots are stored here, so they are
        // removed together with this directory.
        String libraryPath = BaseKit.getPathForLibraryDirectory();
        return NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(
                        NSString.getStringByAppendingPathComponent(libraryPath, "Data"), "Catalogs"), identifier);
    }

    /**
     * Returns <storage>/Catalogs for the removable storage that holds rootPath and creates it when
     * missing, or null when rootPath lies on no removable storage.
     */
    public String getResourcePathForRootPath(String rootPath) {
        String basePath = getStoragePathContainsRootPath(rootPath);
        if (basePath != null) {
            String resourcePath = NSString.getStringByAppendingPathComponent(basePath, "Catalogs");
            if (!BKFileManager.directoryExistsAtPath(resourcePath)) {
                BKFileManager.createDirectoryAtPath(resourcePath, true);
            }
            return resourcePath;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as above, returning <storage>/Data/Catalogs and creating it when missing.
     */
    public String getDataPathForRootPath(String rootPath) {
        String basePath = getStoragePathContainsRootPath(rootPath);
        if (basePath != null) {
            String dataPath = NSString.getStringByAppendingPathComponent(
                    NSString.getStringByAppendingPathComponent(basePath, "Data"), "Catalogs");
            if (!BKFileManager.directoryExistsAtPath(dataPath)) {
                BKFileManager.createDirectoryAtPath(dataPath, true);
            }
            return dataPath;
        } else {
            return null;
        }
    }

    public String getStoragePathContainsRootPath(String rootPath) {
        return BaseKit.getRemovableStorageDirectoryContainsPath(rootPath);
    }

    /**
     * Points to the package's own bundled catalogs. It uses the lowercase "catalogs" name, the
     * same one used by installCatalogsForPackage and writePackageToZippedFile.
     */
    public String getAssetPathForRootPath(String rootPath) {
        return NSString.getStringByAppendingPathComponent(rootPath, "catalogs");
    }

    /**
     * Prefers the storage-level Catalogs directory when it already holds at least one valid
     * catalog; otherwise it falls back to the catalogs inside the package root.
     */
    public String getCatalogsPathForRootPath(String rootPath) {
        String resourcePath = getResourcePathForRootPath(rootPath);
        if (existsCatalogsAtPath(resourcePath)) {
            return resourcePath;
        } else {
            return getAssetPathForRootPath(rootPath);
        }
    }

    /*
     * Catalogs
     */

    public boolean existsCatalogsAtPath(String catalogsPath) {
        // An entry counts as a catalog only if it is a directory that contains catalog.bon. The
        // method returns true at the first such entry and false when none qualifies.
        String[] contentsArray = BKFileManager.getContentsOfDirectoryAtPath(catalogsPath);
        String[] catalogNames = ArrayUtils.safeArray(contentsArray, new String[0]);
        for (String catalogName : catalogNames) {
            String catalogPath = NSString.getStringByAppendingPathComponent(catalogsPath, catalogName);
            String datFilePath = NSString.getStringByAppendingPathComponent(catalogPath, "catalog.bon");
            if (BKFileManager.directoryExistsAtPath(catalogPath) == false)
                continue;
            if (BKFileManager.fileExistsAtPath(datFilePath) == false)
                continue;
            return true;
        }
        return false;
    }

    /**
     * Uses the same test as existsCatalogsAtPath and passes the block only the entry name, not its
     * full path, in directory listing order.
     */
    public void enumerateCatalogsAtPath(String catalogsPath, RunBlock block) {
        String[] contentsArray = BKFileManager.getContentsOfDirectoryAtPath(catalogsPath);
        String[] catalogNames = ArrayUtils.safeArray(contentsArray, new String[0]);
        for (String catalogName : catalogNames) {
            String catalogPath = NSString.getStringByAppendingPathComponent(catalogsPath, catalogName);
            String datFilePath = NSString.getStringByAppendingPathComponent(catalogPath, "catalog.bon");
            if (BKFileManager.directoryExistsAtPath(catalogPath) == false) {
                continue;
            }
            if (BKFileManager.fileExistsAtPath(datFilePath) == false) {
                continue;
            }
            block.run(catalogName);
        }
    }

    /**
     * With a null rootPath, catalogs come from Library/Catalogs/<id>, the asset path equals the
     * resource path, and dataPath and storagePath stay null. With a rootPath, the source is chosen
     * by getCatalogsPathForRootPath, assets come from <root>/catalogs, and data goes under the
     * storage's Data/Catalogs.
     */
    public void loadCatalogsForIdentifier(final String identifier, String rootPath) {
        String tempCatalogsPath = null;
        String tempStorageRootPath = null;
        String tempAssetRootPath = null;
        String tempDataRootPath = null;
        final String catalogsPath;
        final String storagePath;
        final String assetRootPath;
        final String dataRootPath;
        // The temporaries are assigned and then copied into finals because the anonymous RunBlock
        // can only capture effectively final locals.
        if (rootPath != null) {
            tempCatalogsPath = getCatalogsPathForRootPath(rootPath);
        } else {
            tempCatalogsPath = getResourcePathForIdentifier(identifier);
        }
        if (rootPath != null) {
            tempStorageRootPath = getStoragePathContainsRootPath(rootPath);
        }
        if (rootPath != null) {
            tempAssetRootPath = getAssetPathForRootPath(rootPath);
        }
        if (rootPath != null) {
            tempDataRootPath = getDataPathForRootPath(rootPath);
        }
        storagePath = tempStorageRootPath;
        assetRootPath = tempAssetRootPath;
        dataRootPath = tempDataRootPath;
        catalogsPath = tempCatalogsPath;
        enumerateCatalogsAtPath(catalogsPath, new RunBlock() {
            @Override
            public void run(Object catalogName) {
                // The catalog ID combines the package identifier with the folder name.
                // unloadCatalogsForIdentifier builds it the same way, so the IDs match.
                String catalogID = PapyrusCatalog.getIdentifierForAppID(identifier, (String) catalogName);
                String resourcePath = NSString.getStringByAppendingPathComponent(catalogsPath, (String) catalogName);
                String assetPath = resourcePath;
                if (assetRootPath != null) {
                    assetPath = NSString.getStringByAppendingPathComponent(assetRootPath, (String) catalogName);
                }
                String dataPath = null;
                if (dataRootPath != null) {
                    dataPath = NSString.getStringByAppendingPathComponent(dataRootPath, (String) catalogName);
                }
                StoreCatalog catalog = mMainStore.loadCatalogForIdentifier(catalogID, resourcePath, dataPath, assetPath, storagePath);
                // Each catalog is reloaded right after it is registered, so its contents are
                // current as soon as loading finishes.
                catalog.reloadData();
            }
        });
    }

    public void loadCatalogsForPackage(PapyrusPackage papPackage) {
        loadCatalogsForIdentifier(papPackage.getIdentifier(), papPackage.getRootPath());
    }

    /**
     * Must be given the same rootPath used for loading so that the same folder names are
     * enumerated. installPackage and uninstallPackage both pass null.
     */
    public void unloadCatalogsForIdentifier(final String identifier, String rootPath) {
        String directoryPath = null;
        if (rootPath != null) {
            directoryPath = getCatalogsPathForRootPath(rootPath);
        } else {
            directoryPath = getResourcePathForIdentifier(identifier);
        }
        enumerateCatalogsAtPath(directoryPath, new RunBlock() {
            @Override
            public void run(Object catalogName) {
                String identifierID = PapyrusCatalog.getIdentifierForAppID(identifier, (String) catalogName);
                mMainStore.unloadCatalogForIdentifier(identifierID);
            }
        });
    }

    /*
     * Catalogs (Extension)
     */

    public void installCatalogsForPackage(PapyrusPackage papPackage) {
        // Replaces any existing catalogs directory as a whole, moves <root>/catalogs into its
        // place, then deletes the entire package root (such as the .pkg unzip folder). After this
        // the package's rootPath no longer exists.
        String resourcePath = getResourcePathForIdentifier(papPackage.getIdentifier());
        String tempResourcePath = NSString.getStringByAppendingPathComponent(papPackage.getRootPath(), "catalogs");
        if (BKFileManager.fileExistsAtPath(resourcePath)) {
            BKFileManager.removeItemAtPath(resourcePath);
        }
        BKFileManager.moveItemAtPath(
                tempResourcePath,
                resourcePath
        );
        BKFileManager.removeItemAtPath(papPackage.getRootPath());
    }

    /**
     * Removes both the catalogs and their data directory, which includes any saved screenshots.
     */
    public void discardCatalogsForPackage(PapyrusPackage papPackage) {
        String resourcePath = getResourcePathForIdentifier(papPackage.getIdentifier());
        String dataPath = getDataPathForIdentifier(papPackage.getIdentifier());
        BKFileManager.removeItemAtPath(resourcePath);
        BKFileManager.removeItemAtPath(dataPath);
    }

    /*
     * Package Data
     */

    public void discardDataForPackage(PapyrusPackage papPackage) {
        // Removes <Library>/<name>/<id> for fourteen directory names and <Cache>/<name>/<id> for
        // three. Because "Packages" is among them, this also deletes the per-identifier packages
        // directory that getMainStorageForIdentifier creates for this id.
        for (String directoryName : NSArray.getArrayWithObjects(new String[]{"Store", "Cloud", "Packages", "Books",
                "Runtime", "ProcessPool", "Files", "WishList", "History", "Playlist", "Rights", "Analytics",
                "Settings", "AppSettings"})) {
            discardDataForPackage(papPackage, BaseKit.getPathForLibraryDirectory(), directoryName);
        }
        for (String directoryName : NSArray.getArrayWithObjects(new String[]{"Articles", "YouTube", "Facebook"})) {
            discardDataForPackage(papPackage, BaseKit.getPathForCacheDirectory(), directoryName);
        }
    }

    /**
     * Only existing directories are removed; a missing path is skipped without error.
     */
    public void discardDataForPackage(PapyrusPackage papPackage, String basePath, String directoryName) {
        String dataPath = NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(basePath, directoryName), papPackage.getIdentifier());
        if (BKFileManager.directoryExistsAtPath(dataPath)) {
            BKFileManager.removeItemAtPath(dataPath);
        }
    }

    /*
     * User Defaults
     */

    public void discardUserDefaultsForPackage(PapyrusPackage papPackage) {
        // Uses the preferences suite named after the package identifier; commit writes the cleared
        // state synchronously before returning.
        SharedPreferences userDefaults = NSUserDefaults.getUserDefaultsWithSuiteName(papPackage.getIdentifier());
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.clear();
        editor.commit();
    }


    /*
     * Package Sizes
     */

    public long getStorageSizeForPackage(PapyrusPackage papPackage) {
        return 0;
    }

    /*
     * Package Screenshots
     */

    public void saveScreenshotForIdentifier(String identifier, boolean isLandscape, UIImage screenshot) {
        // Landscape saves to <data>/Screenshot.jpg and portrait to ScreenshotThumbnail.jpg. The
        // image is also cached under a key such as "Screenshot:<id>", so the next get is served
        // from memory.
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        String dataPath = getDataPathForIdentifier(identifier);
        String screenshotFileName = isLandscape ? "Screenshot" : "ScreenshotThumbnail";
        String screenshotFilePath = NSString.getStringByAppendingPathComponent(dataPath, String.format("%s.jpg", screenshotFileName));
        UIImage.writeToFile(screenshot, screenshotFilePath);
        imageCache.setImageForKey(String.format("%s:%s", screenshotFileName, identifier), screenshot);
    }

    /**
     * Checks the cache first; with noLoad set it returns only a cached image, which may be null. A
     * file read from disk is cached, but a miss is not, so every miss reads the disk again.
     */
    public UIImage getScreenshotForIdentifier(String identifier, boolean isLandscape, boolean noLoad) {
        UIImage screenshot = null;
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        String screenshotFileName = isLandscape ? "Screenshot" : "ScreenshotThumbnail";
        screenshot = imageCache.getImageForKey(String.format("%s:%s", screenshotFileName, identifier));
        if (screenshot == null && noLoad == false) {
            String dataPath = getDataPathForIdentifier(identifier);
            String screenshotFilePath = NSString.getStringByAppendingPathComponent(dataPath, String.format("%s.jpg", screenshotFileName));
            screenshot = UIImage.getImageWithContentsOfFile(screenshotFilePath);
            if (screenshot != null) {
                imageCache.setImageForKey(String.format("%s:%s", screenshotFileName, identifier), screenshot);
            }
        }
        return screenshot;
    }

    /*
     * Package Extensions
     */

    public PapyrusPackage getPackageWithRootPath(String rootPath) {
        // Parses <root>/package.bon. A null parse result or a rejected identifier yields null;
        // otherwise the package keeps rootPath as its root.
        PapyrusPackage papPackage = null;
        String datFilePath = NSString.getStringByAppendingPathComponent(rootPath, "package.bon");
        HashMap<String, Object> dataDict = (HashMap<String, Object>) PapyrusBonParser.parseContentsOfFile(datFilePath);
        if (dataDict != null) {
            papPackage = createPackageWithDataDict(dataDict);
        }
        if (papPackage != null) {
            papPackage.setRootPath(rootPath);
        }
        return papPackage;
    }

    /**
     * Produces <base>/.pkg/<MD5 of the zip path>. The same zip path always maps to the same
     * folder, while different paths get separate folders.
     */
    public String getUnzipPathForZippedFile(String zippedPath) {
        String tempPath = NSString.getStringByAppendingPathComponent(mBasePath, ".pkg");
        if (BKFileManager.directoryExistsAtPath(tempPath) == false) {
            BKFileManager.createDirectoryAtPath(tempPath, true);
        }
        return NSString.getStringByAppendingPathComponent(tempPath, NSString.md5String(zippedPath));
    }

    public PapyrusPackage getPackageWithZippedFile(String zippedPath) {
        PapyrusPackage papPackage = null;
        String tempPath = getUnzipPathForZippedFile(zippedPath);
        String datFilePath = NSString.getStringByAppendingPathComponent(tempPath, "package.bon");
        // Clears what an earlier extraction of the same zip path left behind, so that old files
        // cannot mix with the new contents.
        if (BKFileManager.fileExistsAtPath(tempPath)) {
            BKFileManager.removeItemAtPath(tempPath);
        }
        ZipArchive.unzipFileAtPath(zippedPath, tempPath);
        if (BKFileManager.fileExistsAtPath(datFilePath) == false) {
            // a zip holding a single top-level folder is flattened into the unzip path
            String[] contentsArray = BKFileManager.getContentsOfDirectoryAtPath(tempPath);
            // Flattens only when there is exactly one entry. For example, a zip holding
            // MyPkg/package.bon has tempPath/MyPkg moved up a level. With two or more entries
            // nothing moves, so the parse finds no package.bon and the result is null.
            if (contentsArray.length == 1) {
                String subdirectoryPath = NSString.getStringByAppendingPathComponent(tempPath, contentsArray[0]);
                BKFileManager.moveItemsAtPath(subdirectoryPath, tempPath);
                BKFileManager.removeItemAtPath(subdirectoryPath);
            }
        }
        HashMap<String, Object> dataDict = (HashMap<String, Object>) PapyrusBonParser.parseContentsOfFile(datFilePath);
        if (dataDict != null) {
            papPackage = createPackageWithDataDict(dataDict);
        }
        if (papPackage != null) {
            // The root is the hashed unzip folder, which installCatalogsForPackage deletes once it
            // has moved the catalogs out.
            papPackage.setRootPath(tempPath);
        }
        return papPackage;
    }

    /**
     * Builds the same layout that the reader expects, catalogs/ plus package.bon, in the hashed
     * folder for zippedPath, zips it and deletes the folder. Any earlier extraction of that same
     * zip path is removed first.
     */
    public void writePackageToZippedFile(PapyrusPackage papPackage, String zippedPath) {
        String unzipPath = getUnzipPathForZippedFile(zippedPath);
        if (BKFileManager.fileExistsAtPath(unzipPath)) {
            BKFileManager.removeItemAtPath(unzipPath);
        }
        BKFileManager.createDirectoryAtPath(unzipPath, true);

        String tempResourcePath = NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Catalogs"),
                papPackage.getIdentifier());
        String resourcePath = NSString.getStringByAppendingPathComponent(unzipPath, "catalogs");
        String datFilePath = NSString.getStringByAppendingPathComponent(unzipPath, "package.bon");

        // The catalogs are copied from the installed Library/Catalogs/<id>, so the package must
        // already be installed.
        BKFileManager.copyItemAtPath(tempResourcePath, resourcePath);
        PapyrusBonWriter.writeValueToFile(papPackage.getDataDict(), datFilePath, true);
        ZipArchive.createZipFileAtPath(zippedPath, unzipPath);
        BKFileManager.removeItemAtPath(unzipPath);
    }

    /**
     * Requires an "id" string that passes isSinglePathComponent; otherwise the result is null.
     */
    public PapyrusPackage createPackageWithDataDict(HashMap<String, Object> dataDict) {
        PapyrusPackage papPackage = null;
        String identifier = NSDictionary.getStringForKey(dataDict, "id");
        if (identifier != null && isSinglePathComponent(identifier)) {
            papPackage = new PapyrusPackage(identifier, dataDict);
        }
        return papPackage;
    }

    /**
     * The identifier is joined as a single directory name in many paths, some of which are later
     * deleted. It is rejected when empty, "." or "..", or when it contains '/', '\\' or NUL. For
     * example, "com.a.b" passes but "../Books" is rejected.
     */
    private static boolean isSinglePathComponent(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /*
     * Primitive methods
     */

    public void installPackage(PapyrusPackage papPackage, boolean install) {
        // With install false, or with no rootPath, no files are moved and catalogs already in the
        // Library location are loaded and recorded.
        if (install) {
            if (papPackage.getRootPath() != null) {
                installCatalogsForPackage(papPackage);
            }
        }
        // Loads from Library/Catalogs/<id> (rootPath null), which is where
        // installCatalogsForPackage has just moved them.
        loadCatalogsForIdentifier(papPackage.getIdentifier(), null);
        // A package that ignores adding still has its catalogs loaded and the delegate notified;
        // only the DAO record is skipped.
        if (papPackage.ignoresAddingPackage() == false) {
            synchronized (mPackageDAO) {
                // The channel package is recorded first and only if it is absent, so several
                // packages of one channel share a single channel row.
                PapyrusPackage channelPackage = papPackage.getChannel();
                if (channelPackage != null) {
                    if (mPackageDAO.containsPackageForIdentifier(channelPackage.getIdentifier()) == false) {
                        mPackageDAO.addPackage(channelPackage);
                    }
                }

                mPackageDAO.addPackage(papPackage);
            }
        }
        if (mDelegate != null) {
            mDelegate.packageStorageDidInstallPackage(this, papPackage);
        }
    }

    /**
     * Catalogs are unloaded from the store before their files are deleted. The DAO row goes next
     * and the delegate is told last; the channel package's row is left in place.
     */
    public void uninstallPackage(PapyrusPackage papPackage) {
        unloadCatalogsForIdentifier(papPackage.getIdentifier(), null);
        discardCatalogsForPackage(papPackage);
        discardDataForPackage(papPackage);
        discardUserDefaultsForPackage(papPackage);
        synchronized (mPackageDAO) {
            mPackageDAO.removePackage(papPackage);
        }
        if (mDelegate != null) {
            mDelegate.packageStorageDidUninstallPackage(this, papPackage);
        }
    }

    /**
     * Writes the DAO first and then the in-memory package, so both hold the same flag.
     */
    public void setPinningForPackage(PapyrusPackage papPackage, boolean pinningFlag) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPinningForPackage(papPackage, pinningFlag);
        }
        papPackage.setPinning(pinningFlag);
    }

    public void updateSizeForPackage(PapyrusPackage papPackage, int size) {
        synchronized (mPackageDAO) {
            mPackageDAO.updateSizeForPackage(papPackage, size);
        }
        papPackage.setSize(size);
    }

    /**
     * Same order as pinning: the DAO first, then the in-memory package object.
     */
    public void updateOpenedDateForPackage(PapyrusPackage papPackage, Date date) {
        synchronized (mPackageDAO) {
            mPackageDAO.updateOpenedDataForPackage(papPackage, date);
        }
        papPackage.setOpenedDate(date);
    }

    /**
     * Only the DAO is changed here; the package object holds no password field to update.
     */
    public void setPasswordForPackage(PapyrusPackage papPackage, String password) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPasswordForPackage(papPackage, password);
        }
    }

    public void resetPasswordForPackage(PapyrusPackage papPackage) {
        synchronized (mPackageDAO) {
            mPackageDAO.resetPasswordForPackage(papPackage);
        }
    }

    public void resetPackages() {
        // Files are discarded only for packages counted with general true. removeAllPackages
        // then clears every stored package.
        int numberOfPackages = getNumberOfPackages(true);
        // The count is read once. The DAO is not changed inside the loop, so indices stay valid
        // even though the lock is released between calls.
        for (int i = 0; i < numberOfPackages; i++) {
            PapyrusPackage papPackage = getPackageAtIndex(i, true);
            unloadCatalogsForIdentifier(papPackage.getIdentifier(), null);
            discardCatalogsForPackage(papPackage);
            discardDataForPackage(papPackage);
            discardUserDefaultsForPackage(papPackage);
        }
        synchronized (mPackageDAO) {
            mPackageDAO.removeAllPackages();
        }
    }

    /**
     * A BaseKit.NotFound result from the DAO becomes 0, so callers' loops simply run zero times.
     */
    public int getNumberOfPackages(boolean general) {
        synchronized (mPackageDAO) {
            int numberOfPackages = mPackageDAO.getNumberOfPackages(general);
            return numberOfPackages != BaseKit.NotFound ? numberOfPackages : 0;
        }
    }

    public PapyrusPackage getPackageAtIndex(int index, boolean general) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndex(index, general);
            return papPackage != null ? papPackage : null;
        }
    }

    public PapyrusPackage getPackageForIdentifier(String identifier) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageForIdentifier(identifier);
            return papPackage != null ? papPackage : null;
        }
    }

    /**
     * Applies the same NotFound-to-0 rule as getNumberOfPackages, for one channel.
     */
    public int getNumberOfPackagesForChannel(String channel) {
        synchronized (mPackageDAO) {
            int numberOfPackages = mPackageDAO.getNumberOfPackagesForChannel(channel);
            return numberOfPackages != BaseKit.NotFound ? numberOfPackages : 0;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndexForChannel(index, channel);
            return papPackage != null ? papPackage : null;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndexForChannelWithSortRule(index, channel, sortRule);
            return papPackage != null ? papPackage : null;
        }
    }

    /**
     * Applies the same NotFound-to-0 rule, filtered by category and by the general flag.
     */
    public int getNumberOfPackagesForCategory(String category, boolean general) {
        synchronized (mPackageDAO) {
            int numberOfPackages = mPackageDAO.getNumberOfPackagesForCategory(category, general);
            return numberOfPackages != BaseKit.NotFound ? numberOfPackages : 0;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategory(int index, String category, boolean general) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndexForCategory(index, category, general);
            return papPackage != null ? papPackage : null;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule, boolean general) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndexForCategoryWithSortRule(index, category, sortRule, general);
            return papPackage != null ? papPackage : null;
        }
    }

    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule, boolean general) {
        synchronized (mPackageDAO) {
            PapyrusPackage papPackage = mPackageDAO.getPackageAtIndexWithSortRule(index, sortRule, general);
            return papPackage != null ? papPackage : null;
        }
    }

    @Override
    public int scriptNumberOfPackages(BKScriptContext context, boolean general) {
        return this.getNumberOfPackages(general);
    }

    @Override
    public Object scriptPackageAtIndex(BKScriptContext context, int index, ArrayList<Object> sortRule, boolean general) {
        PackageSortRule rule = this.getSortRuleFromValues(sortRule);
        // A script takes the package as its data (a package object has no script form).
        PapyrusPackage papPackage = this.getPackageAtIndexWithSortRule(index, rule, general);
        return papPackage != null ? papPackage.getDataDict() : null;
    }

    /**
     * Expects exactly [type, order] as strings; any other length keeps the rule's default values.
     * For example, ["running","descending"] gives RUNNING, DESCENDING, and ["date","up"] gives
     * TITLE, NOORDER.
     */
    private PackageSortRule getSortRuleFromValues(ArrayList<Object> values) {
        PackageSortRule sortRule = new PackageSortRule();
        if (values.size() == 2) {
            sortRule.sortType = this.getSortTypeForValue(NSArray.getStringAtIndex(values, 0));
            sortRule.sortOrder = this.getSortOrderForValue(NSArray.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    /**
     * Only "install" and "running" are recognised; every other value falls back to TITLE.
     */
    private PackageSortRule.PackageSortType getSortTypeForValue(String value) {
        if (value.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        } else if (value.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        } else {
            return PackageSortRule.PackageSortType.TITLE;
        }
    }

    /**
     * Values are matched exactly; anything other than the three recognised words becomes NOORDER.
     */
    private PackageSortRule.PackageSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        } else if (value.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        } else if (value.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        } else {
            return PackageSortRule.PackageSortOrder.NOORDER;
        }
    }

    /**
     * Reads images from the package's "<id>.MainApp" catalog. The name is the catalog dictionary's
     * entry for the key path, or "<path>.png" when there is none, with "<path>.jpg" as a second
     * try. For path "icon" with no entry, icon.png and then icon.jpg are looked up in the cache,
     * and only when noLoad is false are they loaded from disk in the same order.
     */
    public UIImage getImageForIdentifier(String identifier, String path, boolean noLoad) {
        String catalogID = String.format("%s.MainApp", identifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogID);
        PapyrusResourceLoader imageLoader = catalog.getResourceLoader();

        UIImage image = imageLoader.cachedImageNamed(NSDictionary.getStringForKey(catalog.getDataDict(), path, String.format("%s.png", path)));
        if (image == null)
            image = imageLoader.cachedImageNamed(String.format("%s.jpg", path));
        if (image == null && noLoad == false) {
            image = imageLoader.loadImageNamed(NSDictionary.getStringForKey(catalog.getDataDict(), path, String.format("%s.png", path)));
            if (image == null) image = imageLoader.loadImageNamed(String.format("%s.jpg", path));
        }
        return image;
    }

    /**
     * Called synchronously at the end of installPackage and uninstallPackage, on the caller's
     * thread.
     */
    static public interface Delegate {
        void packageStorageDidInstallPackage(PackageStorage packageStorage,
                                             PapyrusPackage pkg);

        void packageStorageDidUninstallPackage(PackageStorage packageStorage,
                                               PapyrusPackage pkg);
    }

    /**
     * The script-facing object: count and item forward to the wrapped storage together with this
     * object's script context, and item hands back a package's data dictionary.
     */
    static public class Bridge extends JSObject implements
            PackageStorageExport {
        private PackageStorage mPackageStorage;
        public Bridge(BKScriptContext context, PackageStorage packageStorage) {
            super(context, PackageStorageExport.class);
            mPackageStorage = packageStorage;
        }
        public int count(boolean general) {
            BKScriptContext context = (BKScriptContext) getContext();
            return mPackageStorage.scriptNumberOfPackages(context, general);
        }
        public Object item(int index, ArrayList<Object> sortRule,
                           boolean general) {
            BKScriptContext context = (BKScriptContext) getContext();
            return mPackageStorage.scriptPackageAtIndex(context, index,
                    sortRule, general);
        }
        public PackageStorage getPackageStorage() {
            return mPackageStorage;
        }
    }
}
