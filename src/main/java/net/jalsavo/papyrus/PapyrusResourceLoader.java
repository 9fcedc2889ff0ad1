/*
 * Finds resources and caches images and text for Papyrus content. Paths and URLs are looked up in
 * the asset manager first and the file system second. Images go into the image cache under keys
 * built from getUniqueKey, the name, an orientation letter and a scale digit, so caching and
 * lookup must use the same landscape and hiRes flags to hit the same entry. Size and thumbnail
 * lookups go through loadImageNamed and follow whatever it returns, which is null here. One loader
 * is shared through getSharedLoader.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusResourceLoader {

    private static PapyrusResourceLoader sSharedLoader;
    private static DispatchOnce sSharedLoaderOnce = new DispatchOnce();

    /**
     * The DispatchOnce block runs only on the first call; every later call returns the same
     * instance.
     */
    public static PapyrusResourceLoader getSharedLoader() {
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object target) {
                sSharedLoader = new PapyrusResourceLoader();
            }
        });
        return sSharedLoader;
    }

    private PapyrusImageCache mImageCache;
    private PapyrusTextCache mTextCache;

    /**
     * Both caches come from their classes' getSharedCache accessors instead of being created per
     * loader.
     */
    public PapyrusResourceLoader() {
        mImageCache = PapyrusImageCache.getSharedCache();
        mTextCache = PapyrusTextCache.getSharedCache();
    }

    /**
     * The shorter overloads pass false for landscape and hiRes.
     */
    public void cacheImageForName(UIImage image, String name) {
        cacheImageForName(image, name, false, false);
    }

    public void cacheImageForName(UIImage image, String name, boolean landscape) {
        cacheImageForName(image, name, landscape, false);
    }

    public void cacheImageForName(UIImage image, String name, boolean landscape, boolean hiRes) {
        // The key depends on the flags, so an image cached as landscape is found only by a lookup
        // that also passes landscape.
        String key = getImageKeyForName(name, landscape, hiRes);
        mImageCache.setImageForKey(key, image);
    }

    public void cacheTextForKey(String key, String text) {
        mTextCache.setTextForKey(key, text);
    }

    public UIImage cachedImageNamed(String name) {
        return cachedImageNamed(name, false, false);
    }

    public UIImage cachedImageNamed(String name, boolean landscape) {
        return cachedImageNamed(name, landscape, false);
    }

    public UIImage cachedImageNamed(String name, boolean landscape, boolean hiRes) {
        String key = getImageKeyForName(name, landscape, hiRes);
        return mImageCache.getImageForKey(key);
    }

    /**
     * Empties both the image cache and the text cache.
     */
    public void clearCaches() {
        mImageCache.clear();
        mTextCache.clear();
    }

    public void discardCaches() {
    }

    public boolean downloadAppIconForIdentifier(String identifier) {
        return false;
    }

    public boolean downloadCoverImageForIdentifier(String identifier) {
        return false;
    }

    public boolean downloadImageNamed(String name) {
        return downloadImageNamed(name, false, false);
    }

    public boolean downloadImageNamed(String name, boolean landscape) {
        return downloadImageNamed(name, landscape, false);
    }

    public boolean downloadImageNamed(String name, boolean landscape, boolean hiRes) {
        return false;
    }

    public String getCachedTextForKey(String key) {
        return mTextCache.getTextForKey(key);
    }

    public String getDataPathWithName(String fileName) {
        return null;
    }

    public String getDataPathWithName(String fileName, String base) {
        return null;
    }

    public byte[] getDataWithContentsOfFile(String path) {
        return NSData.getDataWithContentsOfFile(path);
    }

    public byte[] getDataWithContentsOfURL(Uri url) {
        return NSData.getDataWithContentsOfURL(url);
    }

    public Uri getFileURLWithPath(String path) {
        // An asset path takes priority; otherwise a file URL is built for the path without
        // checking that the file exists.
        return BKAssetManager.fileExistsAtPath(path)
                ? BKAssetManager.getFileURLAtPath(path)
                : NSURL.getFileURLWithPath(path);
    }

    public String getImageKeyForName(String name, boolean landscape, boolean hiRes) {
        String base = landscape ? "l" : "p";
        String scale = hiRes ? "2" : "1";
        // Example: name "cover.png" with landscape true and hiRes false gives
        // "resource:cover.png:l:1". Because the prefix comes from getUniqueKey, a loader that
        // returns another key keeps separate entries for the same name.
        return String.format("%s:%s:%s:%s", getUniqueKey(), name, base, scale);
    }

    public PapyrusImageRegistry getImageRegistry() {
        return null;
    }

    public String getLocalizedStringForKey(String key, String table) {
        return null;
    }

    public String getResourcePathWithName(String fileName) {
        // Joins the name to an empty base. The same path string is returned whether assets or the
        // file system holds it, and null if neither does.
        String path = NSString.getStringByAppendingPathComponent("", fileName);
        if (BKAssetManager.fileExistsAtPath(path)) {
            return path;
        } else if (BKFileManager.fileExistsAtPath(path)) {
            return path;
        } else {
            return null;
        }
    }

    public String getResourcePathWithName(String fileName, String base) {
        // Same lookup as the single-argument form, with the name placed under base.
        String path = NSString.getStringByAppendingPathComponent(base, fileName);
        if (BKAssetManager.fileExistsAtPath(path)) {
            return path;
        } else if (BKFileManager.fileExistsAtPath(path)) {
            return path;
        } else {
            return null;
        }
    }

    public Uri getResourceURLWithName(String fileName) {
        String path = NSString.getStringByAppendingPathComponent("", fileName);
        // Unlike getResourcePathWithName, the URL form differs by where the file was found: an
        // asset URL or a file URL.
        if (BKAssetManager.fileExistsAtPath(path)) {
            return BKAssetManager.getFileURLAtPath(path);
        } else if (BKFileManager.fileExistsAtPath(path)) {
            return NSURL.getFileURLWithPath(path);
        } else {
            return null;
        }
    }

    public Uri getResourceURLWithName(String fileName, String base) {
        String path = NSString.getStringByAppendingPathComponent(base, fileName);
        if (BKAssetManager.fileExistsAtPath(path)) {
            return BKAssetManager.getFileURLAtPath(path);
        } else if (BKFileManager.fileExistsAtPath(path)) {
            return NSURL.getFileURLWithPath(path);
        } else {
            return null;
        }
    }

    public Size getSizeForImageNamed(String name) {
        return getSizeForImageNamed(name, false, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscape) {
        return getSizeForImageNamed(name, landscape, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscape, boolean hiRes) {
        UIImage image = loadImageNamed(name, landscape, hiRes);
        if (image != null) {
            return image.getSize();
        } else {
            // A failed load gives a 0 x 0 size instead of null.
            return new Size(0, 0);
        }
    }

    public String getStringWithContentsOfFile(String path) {
        // Assets are read through the asset manager; any other path is read from the file system.
        if (BKAssetManager.fileExistsAtPath(path)) {
            return BKAssetManager.getStringWithContentsOfFile(path);
        } else {
            return NSString.getStringWithContentsOfFile(path);
        }
    }

    public String getStringWithContentsOfText(String text) {
        // Returns its argument unchanged.
        return text;
    }

    public String getStringWithContentsOfURL(Uri url) {
        return NSString.getStringWithContentsOfURL(url);
    }

    public String getUniqueKey() {
        return "resource";
    }

    public UIImage loadImageNamed(String name) {
        return loadImageNamed(name, false, false);
    }

    public UIImage loadImageNamed(String name, boolean landscape) {
        return loadImageNamed(name, landscape, false);
    }

    public UIImage loadImageNamed(String name, boolean landscape, boolean hiRes) {
        return null;
    }

    public UIImage loadThumbnailImageNamed(String name, Size targetSize) {
        return loadThumbnailImageNamed(name, false, false, targetSize);
    }

    public UIImage loadThumbnailImageNamed(String name, boolean landscape, Size targetSize) {
        return loadThumbnailImageNamed(name, landscape, false, targetSize);
    }

    public UIImage loadThumbnailImageNamed(String name, boolean landscape, boolean hiRes, Size targetSize) {
        // The storage is given only the last path component of name, together with the loaded
        // image and the target size.
        PapyrusThumbnailStorage storage = PapyrusThumbnailStorage.getDefaultStorage();
        UIImage image = loadImageNamed(name, landscape, hiRes);
        if (image != null) {
            return storage.getThumbnailImageNamed(NSString.getLastPathComponent(name), image, targetSize);
        } else {
            return null;
        }
    }

    /**
     * Forwards to the image cache; each retainImage call is paired with a releaseImage call.
     */
    public void releaseImage(UIImage image) {
        mImageCache.releaseImage(image);
    }

    public void retainImage(UIImage image) {
        mImageCache.retainImage(image);
    }

    public PapyrusImageSpec selectImageNamed(String name) {
        return selectImageNamed(name, false, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscape) {
        return selectImageNamed(name, landscape, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean hiRes) {
        return null;
    }

    public void writeImageForName(String name, UIImage image) {
        PapyrusImageRegistry registry = getImageRegistry();
        String filename = String.format("%s@m.%s", NSString.getStringByDeletingPathExtension(name), NSString.getPathExtension(name));
        UIImage.writeToFile(image, NSString.getStringByAppendingPathComponent(registry.getBasePath(), filename));
        registry.addFileName(filename);
    }

}
