/*
 * Routes resource and image lookups between two loaders. A name that starts with "~/" goes to the
 * base loader with the prefix removed, and every other name goes to the module loader. Localized
 * strings, file and URL reads, downloads and the image registry always go to the base loader, so
 * the module only changes where named resources and images are looked up. The two loaders are the
 * only state, and both are set in the constructor.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusModuleResourceLoader extends PapyrusResourceLoader {
    /**
     * Handles "~/"-prefixed names, with the prefix removed, plus every call that does not route by
     * name.
     */
    private PapyrusResourceLoader mBaseLoader;
    /**
     * Default target for any name that has no "~/" prefix.
     */
    private PapyrusResourceLoader mModuleLoader;

    public PapyrusModuleResourceLoader(PapyrusResourceLoader baseLoader, PapyrusResourceLoader moduleLoader) {
        mBaseLoader = baseLoader;
        mModuleLoader = moduleLoader;
    }

    // -------------------------------------------------------------------------------------------
    // MARK: - Resource Translation

    @Override
    public String getLocalizedStringForKey(String key, String table) {
        // Localization ignores the module and always comes from the base loader.
        return mBaseLoader.getLocalizedStringForKey(key, table);
    }

    @Override
    public String getResourcePathWithName(String name) {
        // Starts with the module loader and switches only when the prefix is found, so an
        // unprefixed name never reaches the base loader. A null name throws on the startsWith
        // call.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            // Removes exactly the two prefix characters: "~/icons/star.png" reaches the base
            // loader as "icons/star.png". Only one leading "~/" is removed; "~/~/a" arrives as
            // "~/a".
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String subdirectory) {
        // Same prefix routing as the single-argument form. The subdirectory is passed through
        // unchanged to whichever loader is chosen.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getResourcePathWithName(name, subdirectory);
    }

    @Override
    public String getDataPathWithName(String name) {
        // Data paths follow the same routing rule as resource paths.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getDataPathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String subdirectory) {
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getDataPathWithName(name, subdirectory);
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        // URL lookup uses the same routing, so a prefixed name yields a URL from the base loader.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getResourceURLWithName(name);
    }

    @Override
    public Uri getResourceURLWithName(String name, String subdirectory) {
        PapyrusResourceLoader delegate = mModuleLoader;
        if (name.startsWith("~/")) {
            name = name.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getResourceURLWithName(name, subdirectory);
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        // Reads take an already resolved path, so no routing is applied and the base loader does
        // the read.
        return mBaseLoader.getStringWithContentsOfFile(path);
    }

    @Override
    public String getStringWithContentsOfURL(Uri url) {
        // URL reads, like path reads, always go to the base loader.
        return mBaseLoader.getStringWithContentsOfURL(url);
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path) {
        return mBaseLoader.getDataWithContentsOfFile(path);
    }

    @Override
    public byte[] getDataWithContentsOfURL(Uri url) {
        return mBaseLoader.getDataWithContentsOfURL(url);
    }

    // -------------------------------------------------------------------------------------------
    // MARK: - Image Handling

    @Override
    public PapyrusImageSpec selectImageNamed(String imageName, boolean landscape, boolean hiRes) {
        // Image selection follows the name routing, so "~/logo" picks a spec for "logo" from the
        // base loader.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.selectImageNamed(imageName, landscape, hiRes);
    }

    @Override
    public void cacheImageForName(UIImage image, String imageName, boolean landscape, boolean hiRes) {
        // Caching goes through the same routing as lookup, so an image stored under "~/logo" is
        // found again by cachedImageNamed("~/logo") in the base loader's cache.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        delegate.cacheImageForName(image, imageName, landscape, hiRes);
    }

    @Override
    public UIImage cachedImageNamed(String imageName, boolean landscape, boolean hiRes) {
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.cachedImageNamed(imageName, landscape, hiRes);
    }

    @Override
    public UIImage loadImageNamed(String imageName, boolean landscape, boolean hiRes) {
        // Full loads route by name the same way as the cache lookup above.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.loadImageNamed(imageName, landscape, hiRes);
    }

    @Override
    public UIImage loadThumbnailImageNamed(String imageName, boolean landscape, boolean hiRes, Size maxSize) {
        // maxSize is passed through unchanged; only the name and the target loader are affected by
        // the prefix.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.loadThumbnailImageNamed(imageName, landscape, hiRes, maxSize);
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        // Downloads by identifier always go to the base loader.
        return mBaseLoader.downloadCoverImageForIdentifier(identifier);
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        return mBaseLoader.downloadAppIconForIdentifier(identifier);
    }

    @Override
    public boolean downloadImageNamed(String imageName, boolean landscape, boolean hiRes) {
        // Goes to the base loader with the name unchanged, with no prefix check.
        return mBaseLoader.downloadImageNamed(imageName, landscape, hiRes);
    }

    @Override
    public Size getSizeForImageNamed(String imageName, boolean landscape, boolean hiRes) {
        // Size lookup routes the same way as loading, so it queries the same loader that would
        // load the image.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        return delegate.getSizeForImageNamed(imageName, landscape, hiRes);
    }

    @Override
    public void writeImageForName(String imageName, UIImage image) {
        // Writes follow the routing too, so a prefixed name is written through the base loader.
        PapyrusResourceLoader delegate = mModuleLoader;
        if (imageName.startsWith("~/")) {
            imageName = imageName.substring(2);
            delegate = mBaseLoader;
        }
        delegate.writeImageForName(imageName, image);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Only the base loader's registry is exposed; the module loader's registry is never
        // returned.
        return mBaseLoader.getImageRegistry();
    }
}
