/*
 * Stores articles like books, but under an Articles folder in the app cache directory, with one
 * folder per identifier holding Cache and Data subfolders. Each path getter builds its path on
 * first use, creates the directory if it is missing, and keeps the result in the inherited field.
 * discardAllCache deletes every entry under Articles.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.ArrayUtils;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;

public class PapyrusArticle extends PapyrusBook
{
    //------------------------------------------------------------------------------------------------
    // Static methods.
    //------------------------------------------------------------------------------------------------
    public static void discardAllCache() {
        String cachePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Articles");
        // With an empty default array, the loop simply does nothing when the Articles folder has
        // no listing.
        String[] itemPaths = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(cachePath), new String[0]);

        for(String itemPath : itemPaths) {
            // Listing entries are plain names, so each one is joined to cachePath before it is
            // removed.
            BKFileManager.removeItemAtPath(NSString.getStringByAppendingPathComponent(cachePath, itemPath));
        }
    }

    //------------------------------------------------------------------------------------------------
    // Constructors.
    //------------------------------------------------------------------------------------------------
    public PapyrusArticle(String identifier) {
        super(identifier);
    }

    //------------------------------------------------------------------------------------------------
    // Paths.
    //------------------------------------------------------------------------------------------------
    public String getCachePath() {
        // Computed once and stored in mCachePath; for identifier "a1" it becomes
        // <cache>/Articles/a1/Cache. Later calls return the stored path without checking that the
        // directory still exists, for example after discardAllCache.
        if(mCachePath == null) {
            mCachePath = BaseKit.getPathForCacheDirectory();
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Articles");
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, this.getIdentifier());
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Cache");
            if(!BKFileManager.directoryExistsAtPath(mCachePath)) {
                BKFileManager.createDirectoryAtPath(mCachePath, true);
            }
        }
        return mCachePath;
    }

    public String getDataPath() {
        // Uses the same lazy pattern, giving <cache>/Articles/a1/Data for identifier "a1".
        if(mDataPath == null) {
            mDataPath = BaseKit.getPathForCacheDirectory();
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Articles");
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, this.getIdentifier());
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Data");
            if(!BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }
        return mDataPath;
    }

    public String getResourcePath() {
        // The resource path is the article folder itself, the parent of Cache and Data, so all
        // three sit under the app cache directory.
        if(mResourcePath == null) {
            mResourcePath = BaseKit.getPathForCacheDirectory();
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, "Articles");
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, this.getIdentifier());
            if(!BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }
        return mResourcePath;
    }
}
