/*
 * Tracks one downloadable file: where it lives on disk, where it comes from, how much has arrived,
 * and what to do once it is done, such as unzipping it or running an action, script or sub view
 * with parameters. The on-disk path is the base path joined with the file name, and computing it
 * creates the base directory if it is missing. Progress fields are set from outside and read back
 * as a fraction.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.NSString;

public class StoreFile {
    private StoreCatalog mCatalog;
    private String mFilename;
    private Uri mURL;
    private String mBasePath;
    private long mFileSize;
    private long mReceivedSize;
    private boolean mNeedsUnzip;
    private String mActionWhenDone;
    private String mScriptWhenDone;
    private String mSubViewWhenDone;
    private HashMap<String,Object> mParamsWhenDone;
    private HashMap<String,Object> mParams;

    public StoreFile(String filename, String basePath, StoreCatalog catalog) {
        super();

        mCatalog = catalog;
        mBasePath = basePath;
        mFilename = filename;
    }

    /**
     * Deletes the file if present. Because it goes through getPath, it can create an empty base
     * directory as a side effect.
     */
    public void discard() {
        String path = getPath();

        if (BKFileManager.fileExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }
    }

    public String getActionWhenDone() {
        return mActionWhenDone;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public float getFileProgress() {
        float progress = 0;

        // A size of zero or less means the size is unknown, so progress stays 0 instead of
        // dividing by zero; 512 of 2048 bytes gives 0.25. The value is not clamped, so receiving
        // more than the size gives a result above 1.
        if (mFileSize>0) {
            progress = mReceivedSize/(float)mFileSize;
        }

        return progress;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getFilename() {
        return mFilename;
    }

    public HashMap<String,Object> getParams() {
        return mParams;
    }

    public HashMap<String,Object> getParamsWhenDone() {
        return mParamsWhenDone;
    }

    public String getPath() {
        String basePath = mBasePath;

        // Make sure the base directory exists before handing out a path inside it.
        if (!BKFileManager.fileExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath,true);
        }

        return NSString.getStringByAppendingPathComponent(basePath,mFilename);
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public String getScriptWhenDone() {
        return mScriptWhenDone;
    }

    public String getSubViewWhenDone() {
        return mSubViewWhenDone;
    }

    public Uri getURL() {
        return mURL;
    }

    public boolean isNeedsUnzip() {
        return mNeedsUnzip;
    }

    /**
     * A file counts as valid as soon as it exists on disk, whatever its size or content; the check
     * also creates the base directory through getPath.
     */
    public boolean isValid() {
        String path = getPath();

        if (BKFileManager.fileExistsAtPath(path)) {
            return true;
        }

        return false;
    }

    public void setActionWhenDone(String value) {
        mActionWhenDone = value;
    }

    public void setFileSize(long value) {
        mFileSize = value;
    }

    public void setNeedsUnzip(boolean value) {
        mNeedsUnzip = value;
    }

    public void setParams(HashMap<String,Object> params) {
        mParams = params;
    }

    public void setParamsWhenDone(HashMap<String,Object> params) {
        mParamsWhenDone = params;
    }

    public void setReceivedSize(long value) {
        mReceivedSize = value;
    }

    public void setScriptWhenDone(String value) {
        mScriptWhenDone = value;
    }

    public void setSubViewWhenDone(String value) {
        mSubViewWhenDone = value;
    }

    public void setURL(Uri value) {
        mURL = value;
    }

}
