/*
 * Resolves a catalog's files through three loaders built at construction: a file loader over the
 * data folder, one over the resource folder, and an asset loader over the bundled assets, each
 * optionally under a module subfolder. Most lookups try the data folder first, then the resource
 * folder unless the catalog's data came from assets, then the assets, and return the first
 * non-null or non-zero result. Text found in the resource folder or the assets is cached through
 * the base class. The image registry and cache discarding belong to the data loader.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusCatalogResourceLoader extends PapyrusResourceLoader {

    private PapyrusCatalog mCatalog;
    /**
     * Sub-loaders for the resource folder, the data folder and the bundled assets; their paths are
     * fixed when this loader is built.
     */
    private PapyrusResourceLoader mResourceLoader;
    private PapyrusResourceLoader mDataLoader;
    private PapyrusResourceLoader mAssetLoader;
    /**
     * Module subfolder applied to all three sub-loaders and to the unique key; null means the
     * catalog root.
     */
    private String mModule;

    /**
     * Building the sub-loaders calls getResourcePath and getDataPath, which create those folders
     * when the paths are derived and missing.
     */
    public PapyrusCatalogResourceLoader(PapyrusCatalog catalog, String module) {
        super();

        mCatalog = catalog;
        mModule = module;

        mResourceLoader = getResourceLoaderForCatalog(catalog, module);
        mDataLoader = getDataLoaderForCatalog(catalog, module);
        mAssetLoader = getAssetLoaderForCatalog(catalog, module);
    }

    /**
     * Each of the three builders appends the module, when given, to one catalog path; e.g. module
     * "Fonts" over the resource path gives <resource path>/Fonts.
     */
    public PapyrusResourceLoader getResourceLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String catalogPath = catalog.getResourcePath();
        if (module != null) {
            catalogPath = NSString.getStringByAppendingPathComponent(catalogPath, module);
        }
        return new PapyrusFileResourceLoader(catalogPath);
    }

    public PapyrusResourceLoader getDataLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String catalogPath = catalog.getDataPath();
        if (module != null) {
            catalogPath = NSString.getStringByAppendingPathComponent(catalogPath, module);
        }
        return new PapyrusFileResourceLoader(catalogPath);
    }

    public PapyrusResourceLoader getAssetLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String catalogPath = catalog.getAssetPath();
        if (module != null) {
            catalogPath = NSString.getStringByAppendingPathComponent(catalogPath, module);
        }
        return new PapyrusAssetResourceLoader(catalogPath);
    }

    @Override
    public void discardCaches() {
        // Only the data loader's caches are discarded; the resource and asset loaders keep theirs.
        mDataLoader.discardCaches();
    }

    @Override
    public String getUniqueKey() {
        // Module loaders get separate keys this way, e.g. "com.example.news.Fonts" versus
        // "com.example.news".
        if (mModule != null) {
            return String.format("%s.%s", mCatalog.getIdentifier(), mModule);
        } else {
            return mCatalog.getIdentifier();
        }
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mDataLoader.getImageRegistry();
    }

    public String getAssetPathWithName(String name) {
        // Looks only in the assets, with no fallback to the data or resource folders.
        return mAssetLoader.getResourcePathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name) {
        // Built relative to the catalog's data root, ignoring mModule, and no folder is created.
        return NSString.getStringByAppendingPathComponent(mCatalog.getDataPath(), name);
    }

    @Override
    public String getDataPathWithName(String name, String module) {
        // Creates the module folder so the caller can write to the returned path; e.g. module
        // "Fonts" and name "a.ttf" give <data path>/Fonts/a.ttf.
        String modulePath = NSString.getStringByAppendingPathComponent(mCatalog.getDataPath(), module);
        String filePath = NSString.getStringByAppendingPathComponent(modulePath, name);

        if (!BKFileManager.directoryExistsAtPath(modulePath)) {
            BKFileManager.createDirectoryAtPath(modulePath, true);
        }
        return filePath;
    }

    @Override
    public byte[] getDataWithContentsOfFile(String name) {
        // The data folder is read first, so files written there take precedence over the catalog's
        // own copies; the resource folder is skipped for embedded catalogs.
        byte[] data = mDataLoader.getDataWithContentsOfFile(name);
        if (data == null && !mCatalog.isEmbedded()) {
            data = mResourceLoader.getDataWithContentsOfFile(name);
        }
        if (data == null) {
            data = mAssetLoader.getDataWithContentsOfFile(name);
        }
        return data;
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean landscape, boolean hiRes) {
        Size size = mDataLoader.getSizeForImageNamed(name, landscape, hiRes);
        // A zero size means the image was not found in this loader
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size) && !mCatalog.isEmbedded()) {
            size = mResourceLoader.getSizeForImageNamed(name, landscape, hiRes);
        }
        // The assets are checked whether or not the catalog is embedded.
        if (EmptySizeTest.isSizeEqual(0.0F, 0.0F, size)) {
            size = mAssetLoader.getSizeForImageNamed(name, landscape, hiRes);
        }
        return size;
    }

    @Override
    public String getStringWithContentsOfFile(String name) {
        // Only the catalog's own text (its resources and assets) is cached: the data folder and
        // files outside the catalog are written while the app runs, so they are read on every call.
        String text = mDataLoader.getStringWithContentsOfFile(name);
        // The data folder is read before the cache, so a file written there overrides cached
        // catalog text.
        if (text == null) {
            text = getCachedTextForKey(name);
        }
        if (text == null) {
            if (!mCatalog.isEmbedded()) {
                text = mResourceLoader.getStringWithContentsOfFile(name);
            }
            if (text == null) {
                text = mAssetLoader.getStringWithContentsOfFile(name);
            }
            if (text != null) {
                cacheTextForKey(name, text);
            } else {
                // When no catalog copy exists, the base class lookup is used, and its result is
                // not cached here.
                text = super.getStringWithContentsOfFile(name);
            }
        }
        return text;
    }

    @Override
    public UIImage loadImageNamed(String name, boolean landscape, boolean hiRes) {
        UIImage image = mDataLoader.loadImageNamed(name, landscape, hiRes);
        if (image == null) {
            image = mResourceLoader.loadImageNamed(name, landscape, hiRes);
        }
        if (image == null) {
            image = mAssetLoader.loadImageNamed(name, landscape, hiRes);
        }
        return image;
    }

    @Override
    public String getResourcePathWithName(String name) {
        // Follows the same data, resource and asset order as the other lookups; the module, URL
        // and image-spec variants below follow it too.
        String path = mDataLoader.getResourcePathWithName(name);
        if (path == null && !mCatalog.isEmbedded()) {
            path = mResourceLoader.getResourcePathWithName(name);
        }
        if (path == null) {
            path = mAssetLoader.getResourcePathWithName(name);
        }
        return path;
    }

    @Override
    public String getResourcePathWithName(String name, String module) {
        String path = mDataLoader.getResourcePathWithName(name, module);
        if (path == null && !mCatalog.isEmbedded()) {
            path = mResourceLoader.getResourcePathWithName(name, module);
        }
        if (path == null) {
            path = mAssetLoader.getResourcePathWithName(name, module);
        }
        return path;
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        Uri url = mDataLoader.getResourceURLWithName(name);
        if (url == null && !mCatalog.isEmbedded()) {
            url = mResourceLoader.getResourceURLWithName(name);
        }
        if (url == null) {
            url = mAssetLoader.getResourceURLWithName(name);
        }
        return url;
    }

    @Override
    public Uri getResourceURLWithName(String name, String module) {
        Uri url = mDataLoader.getResourceURLWithName(name, module);
        if (url == null && !mCatalog.isEmbedded()) {
            url = mResourceLoader.getResourceURLWithName(name, module);
        }
        if (url == null) {
            url = mAssetLoader.getResourceURLWithName(name, module);
        }
        return url;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean hiRes) {
        PapyrusImageSpec spec = mDataLoader.selectImageNamed(name, landscape, hiRes);
        if (spec == null && !mCatalog.isEmbedded()) {
            spec = mResourceLoader.selectImageNamed(name, landscape, hiRes);
        }
        if (spec == null) {
            spec = mAssetLoader.selectImageNamed(name, landscape, hiRes);
        }
        return spec;
    }
}
