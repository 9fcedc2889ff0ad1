/*
 * Describes one catalog named by a dotted identifier, split into an app ID (everything before the
 * last dot) and a name (the last component). It locates the catalog's bundled asset folder, its
 * resource folder and its data folder. Both constructors load the metadata right away: they read
 * catalog.bon from the resource and asset folders and keep one copy, which the accessors then
 * read, and mEmbedded records whether the asset copy won. Path getters cache their results and
 * create the resource and data folders. Resource and font loaders are built on first use; updates
 * and reloads replace the dictionary and drop the resource loader.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.ZipArchive;

public class PapyrusCatalog implements PapyrusFontLoader.Delegate {

    private String mIdentifier;
    private String mAppID;
    private String mName;

    /**
     * The asset path is relative and is read through BKAssetManager, while the resource and data
     * paths are file-system paths. All three stay null until the second constructor passes them in
     * or their getters fill them.
     */
    protected String mAssetPath;
    protected String mResourcePath;
    protected String mDataPath;

    /**
     * True when the chosen dictionary is the asset copy; the resource loader checks this before it
     * consults the resource folder.
     */
    private boolean mEmbedded;
    /**
     * Parsed catalog.bon contents chosen by loadCatalogData; an empty map when neither copy
     * exists, and null after discard.
     */
    private HashMap<String, Object> mDataDict;

    private PapyrusResourceLoader mResourceLoader;
    private PapyrusCatalogFontLoader mFontLoader;

    public PapyrusCatalog(String identifier) {
        this.mIdentifier = identifier;
        // mAppID and mName must be set before loadCatalogData, because with no paths passed in,
        // the path getters build the folders from them.
        this.mAppID = getAppIDForIdentifier(identifier);
        this.mName = getNameForIdentifier(identifier);
        loadCatalogData();
    }

    /**
     * Paths passed here are returned unchanged by the getters, so no folder is derived or created
     * for them.
     */
    public PapyrusCatalog(String identifier, String resourcePath, String dataPath, String assetPath) {
        this.mIdentifier = identifier;
        this.mResourcePath = resourcePath;
        this.mDataPath = dataPath;
        this.mAssetPath = assetPath;
        this.mAppID = getAppIDForIdentifier(identifier);
        this.mName = getNameForIdentifier(identifier);
        loadCatalogData();
    }

    //--------------------------------------------------------------------------
    // Static
    //--------------------------------------------------------------------------

    public static String getAppIDForIdentifier(String identifier) {
        // For example "com.example.news" splits into three parts with "news" last, and taking 16 -
        // 4 - 1 = 11 characters gives "com.example". An identifier with no dot has no app ID and
        // yields null, and a null identifier makes split throw.
        String[] components = identifier.split("\\.");
        if (components.length > 1) {
            String name = components[components.length - 1];
            return identifier.substring(0, identifier.length() - name.length() - 1);
        } else {
            return null;
        }
    }

    /**
     * Reverses the two splitters: ("com.example", "news") gives "com.example.news", and a null app
     * ID gives the bare name.
     */
    public static String getIdentifierForAppID(String appID, String name) {
        if (appID != null) {
            return String.format("%s.%s", appID, name);
        } else {
            return name;
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the last dot-separated component, e.g. "news" for "com.example.news"; an identifier
     * without a dot is returned whole.
     */
    public static String getNameForIdentifier(String identifier) {
        String[] components = identifier.split("\\.");
        if (components.length > 1) {
            return components[components.length - 1];
        } else {
            return identifier;
        }
    }

    /**
     * Deletes the resource and data folders and clears their cached paths, so the next getter call
     * derives them again and recreates empty folders. The dictionary stays null until
     * loadCatalogData or reloadData runs again.
     */
    public void discard() {
        if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
            BKFileManager.removeItemAtPath(getResourcePath());
            mResourcePath = null;
        }
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }

        mDataDict = null;
        mResourceLoader = null;
    }

    /**
     * Removes only the data folder; the loaded dictionary and the resource loader stay in place,
     * and the data path is derived again on next use.
     */
    public void discardData() {
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }
    }

    //--------------------------------------------------------------------------
    // Implements PapyrusFontLoader.Delegate
    //--------------------------------------------------------------------------

    @Override
    public String fontLoaderGetResourcePathWithName(PapyrusFontLoader fontLoader, String resourceName) {
        // Fonts live in the "Fonts" module, so the lookup follows the resource loader's data,
        // resource and asset order under that subfolder.
        return getResourceLoader().getResourcePathWithName(resourceName, "Fonts");
    }

    //--------------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------------

    public String getName() {
        return mName;
    }
    public String getAppID() {
        return mAppID;
    }

    public String getTitle()
    {
        return NSDictionary.getStringForKey(mDataDict, "title");
    }

    public String getType()
    {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    public String getVersion()
    {
        return NSDictionary.getStringForKey(mDataDict, "version");
    }

    public int getMajorVersion() {
        // Needs at least two components: "2.5" yields 2, while a bare "3" yields NotFound. split
        // is called on getVersion() directly, so a null version throws.
        String[] components = getVersion().split("\\.");
        if (components.length > 1) {
            return NSString.integerValue(components[0]);
        } else {
            return BaseKit.NotFound;
        }
    }

    public int getMinorVersion() {
        // Needs at least three components: "2.5.1" yields 5, and any shorter version yields
        // NotFound.
        String[] components = getVersion().split("\\.");
        if (components.length > 2) {
            return NSString.integerValue(components[1]);
        } else {
            return BaseKit.NotFound;
        }
    }

    public HashMap<String, Object> getProducts() {
        return NSDictionary.getDictionaryForKey(mDataDict, "products");
    }

    public HashMap<String, Object> getItems() {
        return NSDictionary.getDictionaryForKey(mDataDict, "items");
    }

    public HashMap<String, Object> getEvents() {
        return NSDictionary.getDictionaryForKey(mDataDict, "events");
    }

    /**
     * Fonts come from fonts.bon in the same place the dictionary came from: the assets when
     * embedded, otherwise the resource folder. The "fonts" array inside the dictionary is used
     * only when that file is missing or is not a list.
     */
    public ArrayList<Object> getFontsData() {
        ArrayList<Object> fonts;
        if (mEmbedded) {
            fonts = getAssetFontsData();
        } else {
            fonts = getResourceFontsData();
        }
        if (fonts != null) {
            return fonts;
        } else {
            return NSDictionary.getArrayForKey(mDataDict, "fonts");
        }
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    //--------------------------------------------------------------------------
    // Paths
    //--------------------------------------------------------------------------

    public String getAssetPath() {
        // Built once as a relative asset path, e.g. "catalogs/com.example/news", or
        // "catalogs/news" with no app ID. No folder is created, since bundled assets are
        // read-only.
        if (mAssetPath == null) {
            mAssetPath = "catalogs";
            if (mAppID != null) {
                mAssetPath = NSString.getStringByAppendingPathComponent(mAssetPath, mAppID);
            }
            mAssetPath = NSString.getStringByAppendingPathComponent(mAssetPath, mName);
        }
        return mAssetPath;
    }

    public String getResourcePath() {
        if (mResourcePath == null) {
            // Non-legacy storage uses "Catalogs" and legacy storage uses "catalogs", both under
            // the library directory.
            if (!BaseKit.usesLegacyStorage()) {
                mResourcePath = BaseKit.getPathForLibraryDirectory();
                mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, "Catalogs");
                if (mAppID != null)
                    mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mAppID);
            } else {
                mResourcePath = BaseKit.getPathForLibraryDirectory();
                mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, "catalogs");
                if (mAppID != null) {
                    mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mAppID);
                }
            }
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mName);

            // Any call that derives the path leaves the folder on disk, including the reads done
            // by loadCatalogData; a path passed to the constructor is never created here.
            if (!BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }
        return mResourcePath;
    }

    public String getDataPath() {
        if (mDataPath == null) {
            // Non-legacy storage puts data under library/Data/Catalogs, and legacy storage under
            // the documents directory's catalogs folder; the app ID and name follow in both cases.
            if (!BaseKit.usesLegacyStorage()) {
                mDataPath = BaseKit.getPathForLibraryDirectory();
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Data");
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Catalogs");
                if (mAppID != null) {
                    mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mAppID);
                }
            } else {
                mDataPath = BaseKit.getPathForDocumentDirectory();
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "catalogs");
                if (mAppID != null) {
                    mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mAppID);
                }
            }
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mName);

            if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }
        return mDataPath;
    }

    public String getPathForDataStorage() {
        // The removable-storage search runs only when the resource and asset paths are equal
        // strings. It returns the first removable directory whose path starts with the resource
        // path, and otherwise the library directory.
        if (mResourcePath != null && mResourcePath.equals(mAssetPath)) {
            for (String dir : NSArray.safeArray(BaseKit.getRemovableStorageDirectories())) {
                if (dir.startsWith(mResourcePath)) {
                    return dir;
                }
            }
        }
        return BaseKit.getPathForLibraryDirectory();
    }

    public String getResourcePathWithName(String name) {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String module) {
        return getResourceLoader().getResourcePathWithName(name, module);
    }

    public String getDataPathWithName(String name) {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String module) {
        return getResourceLoader().getDataPathWithName(name, module);
    }

    public HashMap<String, Object> getResourceCatalogData() {
        Object data;
        // Calling getResourcePath here creates the resource folder if it is missing. The result is
        // returned only when the file parses to a map; a missing file or another top-level type
        // gives null.
        String filePath = NSString.getStringByAppendingPathComponent(getResourcePath(), "catalog.bon");
        String text = BKFileManager.getStringWithContentsOfFile(filePath);
        if (text != null) {
            data = PapyrusBonParser.parseText(text);
        } else {
            data = null;
        }

        if (data instanceof HashMap) {
            return (HashMap <String, Object>) data;
        } else {
            return null;
        }
    }

    public ArrayList<Object> getResourceFontsData() {
        Object data;
        String filePath = NSString.getStringByAppendingPathComponent(getResourcePath(), "fonts.bon");
        String text = BKFileManager.getStringWithContentsOfFile(filePath);
        if (text != null) {
            data = PapyrusBonParser.parseText(text);
        } else {
            data = null;
        }

        if (data instanceof ArrayList) {
            return (ArrayList<Object>) data;
        } else {
            return null;
        }
    }

    /**
     * Reads through BKAssetManager from the relative asset path instead of the file system; a
     * missing file or non-map content gives null.
     */
    public HashMap<String, Object> getAssetCatalogData() {
        Object data;
        String filePath = NSString.getStringByAppendingPathComponent(getAssetPath(), "catalog.bon");
        String text = BKAssetManager.getStringWithContentsOfFile(filePath);
        if (text != null) {
            data = PapyrusBonParser.parseText(text);
        } else {
            data = null;
        }

        if (data instanceof HashMap) {
            return (HashMap <String, Object>) data;
        } else {
            return null;
        }
    }

    public ArrayList<Object> getAssetFontsData() {
        Object data;
        String filePath = NSString.getStringByAppendingPathComponent(getAssetPath(), "fonts.bon");
        String text = BKAssetManager.getStringWithContentsOfFile(filePath);
        if (text != null) {
            data = PapyrusBonParser.parseText(text);
        } else {
            data = null;
        }

        if (data instanceof ArrayList) {
            return (ArrayList<Object>) data;
        } else {
            return null;
        }
    }

    public boolean isEmbedded() {
        return mEmbedded;
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    public void loadCatalogData() {
        HashMap<String, Object> resourceCatalogData = getResourceCatalogData();
        HashMap<String, Object> assetCatalogData = getAssetCatalogData();

        HashMap<String, Object> dataDict;
        // When a resource copy exists, the versions are compared below. Otherwise the asset copy
        // is used, or an empty map when neither exists, so mDataDict is never null after this
        // call.
        if (resourceCatalogData != null) {
            String resourceVersion = NSDictionary.getStringForKey(resourceCatalogData, "version");
            String assetVersion = null;
            if (assetCatalogData != null) {
                assetVersion = NSDictionary.getStringForKey(assetCatalogData, "version");
            }

            // An existing asset copy wins when the resource copy has no version or the asset version
            // compares greater, e.g. a bundled "2.0" over a downloaded "1.5". An equal version
            // keeps the resource copy.
            if (assetCatalogData != null && (resourceVersion == null ||
                    (assetVersion != null && NSString.compareVersion(assetVersion, resourceVersion) > 0))) {
                dataDict = assetCatalogData;
            } else {
                dataDict = resourceCatalogData;
            }

        } else if (assetCatalogData == null) {
            dataDict = new HashMap<>();
        } else {
            dataDict = assetCatalogData;
        }

        mDataDict = dataDict;
        // A reference comparison: it is true only when the asset map itself was chosen. In the
        // empty-map case a new map is compared with null, which gives false.
        mEmbedded = (mDataDict == assetCatalogData);
    }

    public void updateWithZippedFile(String filePath) {
        // Unzips over the resource folder and chooses the dictionary again, so a newer bundled
        // asset copy can still win. It then clears and drops the resource loader so the next
        // lookup builds one over the new files.
        ZipArchive.unzipFileAtPath(filePath, getResourcePath());
        loadCatalogData();
        resetResourceLoader();
    }

    public void reloadData() {
        mDataDict = null;

        loadCatalogData();
        resetResourceLoader();
    }

    //--------------------------------------------------------------------------
    // ResourceLoader
    //--------------------------------------------------------------------------

    public PapyrusResourceLoader getResourceLoader() {
        // Created without a module, so it covers the catalog's root folders. Its sub-loaders
        // capture the paths current at creation, which is why updates and reloads drop it.
        if (mResourceLoader == null) {
            mResourceLoader = new PapyrusCatalogResourceLoader(this, null);
        }
        return mResourceLoader;
    }

    public void resetResourceLoader() {
        // clearCaches runs before the loader is dropped; discard drops the loader without this
        // call.
        if (mResourceLoader != null) {
            mResourceLoader.clearCaches();
            mResourceLoader = null;
        }
    }

    //--------------------------------------------------------------------------
    // FontLoader
    //--------------------------------------------------------------------------

    public PapyrusFontLoader getFontLoader() {
        // Built once from getFontsData on the first call; reloadData and updateWithZippedFile
        // leave it in place.
        if (mFontLoader == null) {
            mFontLoader = new PapyrusCatalogFontLoader(this);
        }
        return mFontLoader;
    }

    public UIImage getResourceImageNamed(String name) {
        return getResourceLoader().loadImageNamed(name);
    }

    public UIImage getResourceImageNamed(String name, boolean force) {
        return getResourceLoader().loadImageNamed(name, force);
    }

    public Uri getResourceURLWithName(String name) {
        return getResourceLoader().getResourceURLWithName(name);
    }

    public Uri getResourceURLWithName(String name, String module) {
        return getResourceLoader().getResourceURLWithName(name, module);
    }
}
