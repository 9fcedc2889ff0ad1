/*
 * Holds the state of a store request whose response is written to a file: the destination and
 * temporary paths, the open output stream, the expected and received byte counts, a transfer type
 * and a started flag. Other code drives the order through plain accessors. Only two members derive
 * anything: isRemoteTransfer checks the transfer type, and setFilename rewrites the last part of
 * the current path. The image and item file subclasses supply the URL path and HTTP method.
 */
package net.jalsavo.papyrus.store;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.basekit.NSString;

public class StoreFileRequest extends StoreRequest {
    private String mPath;
    private String mTempPath;
    private long mFileSize;
    private OutputStream mFileHandle;
    private long mReceivedSize;
    private String mTransferType;
    private boolean mDownloadStarted;
    /**
     * Raw bytes kept as boxed Byte values; the constructor creates it empty and there is no
     * setter, so callers fill it through the list returned by getRemoteURL.
     */
    private ArrayList<Byte> mRemoteURL;

    public StoreFileRequest() {
        super();
        mRemoteURL = new ArrayList<Byte>();
    }

    public OutputStream getFileHandle() {
        return mFileHandle;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getPath() {
        return mPath;
    }

    public long getReceivedSize() {
        return mReceivedSize;
    }

    public ArrayList<Byte> getRemoteURL() {
        return mRemoteURL;
    }

    public String getTempPath() {
        return mTempPath;
    }

    public String getTransferType() {
        return mTransferType;
    }

    public boolean isDownloadStarted() {
        return mDownloadStarted;
    }

    public boolean isRemoteTransfer() {
        // Null-safe and case-sensitive, so a null type or a value such as "Remote" gives false.
        return mTransferType != null && mTransferType.equals("remote");
    }

    public void setDownloadStarted(boolean downloadStarted) {
        mDownloadStarted = downloadStarted;
    }

    public void setFileHandle(OutputStream fileHandle) {
        mFileHandle = fileHandle;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * Reads mPath, so setPath must have been called first; StoreItemFileRequest overrides this to
     * do nothing.
     */
    public void setFilename(String filename) {
        // パスの最後の要素を指定されたファイル名に置き換える
        String dirName = NSString.getStringByDeletingLastPathComponent(mPath);
        mPath = NSString.getStringByAppendingPathComponent(dirName, filename);
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setReceivedSize(long receivedSize) {
        mReceivedSize = receivedSize;
    }

    public void setTempPath(String tempPath) {
        mTempPath = tempPath;
    }

    public void setTransferType(String transferType) {
        mTransferType = transferType;
    }
}
