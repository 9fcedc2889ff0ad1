/*
 * Carries the state of a file transfer on top of CloudRequest: the target and temporary paths, the
 * output stream being written, the expected and received sizes, a transfer type, and a flag for
 * whether the download has begun. Other code sets and reads these fields as the transfer proceeds.
 * No method here writes to the stream or updates the sizes itself.
 */
package net.jalsavo.papyrus.cloud;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.basekit.NSString;

public class CloudFileRequest extends CloudRequest
{
	private OutputStream mFileHandle;
	private String mTransferType;
	private String mTransferScheme;
	private long mFileSize;
	private long mReceivedSize;
	private ArrayList<Byte> mRemoteURL;
	private String mPath;
	private String mTempPath;
	private boolean mDownloadStarted;

	public CloudFileRequest()
	{
		super();
		// The remote URL is kept as a growable byte list that starts empty rather than null, so it
		// can be filled in pieces.
		mRemoteURL = new ArrayList<Byte>();
	}
//============================================================================================================================
//  Accessors
//============================================================================================================================
	public OutputStream getFileHandle()
	{
		return mFileHandle;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public String getPath()
	{
		return mPath;
	}

	public long getReceivedSize()
	{
		return mReceivedSize;
	}

	public ArrayList<Byte> getRemoteURL()
	{
		return mRemoteURL;
	}

	public String getTempPath()
	{
		return mTempPath;
	}

	public String getTransferType()
	{
		return mTransferType;
	}

	public boolean isDownloadStarted()
	{
		return mDownloadStarted;
	}

	public boolean isRemoteTransfer()
	{
		// Only the exact string remote counts; a null type or any other value, including a
		// differently cased one, gives false.
		if (mTransferType != null && mTransferType.equals("remote")) {
			return true;
		}
		return false;
	}

	public void setDownloadStarted(boolean downloadStarted)
	{
		mDownloadStarted = downloadStarted;
	}

	public void setFileHandle(OutputStream fileHandle)
	{
		mFileHandle = fileHandle;
	}

	public void setFileSize(long fileSize)
	{
		mFileSize = fileSize;
	}

	public void setFilename(String filename)
	{
		// Only the last path component is replaced and the directory is kept, so a path of
		// docs/a.pdf with filename b.pdf becomes docs/b.pdf. setPath must therefore have run
		// first.
		mPath = NSString.getStringByAppendingPathComponent(NSString.getStringByDeletingLastPathComponent(mPath), filename);
	}

	public void setPath(String path)
	{
		mPath = path;
	}

	public void setReceivedSize(long receivedSize)
	{
		mReceivedSize = receivedSize;
	}

	public void setTempPath(String tempPath)
	{
		mTempPath = tempPath;
	}

	public void setTransferType(String transferType)
	{
		mTransferType = transferType;
	}
}
