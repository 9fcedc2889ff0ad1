/*
 * Holds per-download state that ArticleAgent reads and updates across its callbacks: the temp and
 * final paths, the open output stream, the byte counts, and the transfer type that decides whether
 * the body is the file itself or a URL to fetch.
 */
package net.jalsavo.papyrus.article;

import java.io.OutputStream;
import java.util.ArrayList;

public class ArticleFileRequest extends ArticleRequest
{
	private boolean mDownloadStarted;
	private String mTransferScheme;
	private String mTransferType;
	private OutputStream mFileHandle;
	/**
	 * Counts the bytes in the temp file, including those from earlier attempts; mFileSize is the
	 * expected total.
	 */
	private long mReceivedSize;
	private long mFileSize;
	private String mPath;
	private String mTempPath;
	/**
	 * Bytes of the follow-up URL, collected from the body of a remote transfer.
	 */
	private ArrayList<Byte> mRemoteURL;

	public ArticleFileRequest(String article)
	{
		super(article);
		mRemoteURL = new ArrayList<Byte>();
	}

	public void setFilename(String filename)
	{
	}

	public boolean isDownloadStarted()
	{
		return mDownloadStarted;
	}

	public void setDownloadStarted(boolean downloadStarted)
	{
		mDownloadStarted = downloadStarted;
	}

	public String getTransferType()
	{
		return mTransferType;
	}

	public void setTransferType(String newType)
	{
		mTransferType = newType;
	}

	public boolean isRemoteTransfer()
	{
		// Only the exact header value "remote" selects a remote transfer; with no header the body
		// is the file itself.
		return mTransferType != null && mTransferType.equals("remote");
	}

	public OutputStream getFileHandle()
	{
		return mFileHandle;
	}

	public void setFileHandle(OutputStream fileHandle)
	{
		mFileHandle = fileHandle;
	}

	public long getReceivedSize()
	{
		return mReceivedSize;
	}

	public void setReceivedSize(long newSize)
	{
		mReceivedSize = newSize;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public void setFileSize(long newSize)
	{
		mFileSize = newSize;
	}

	public String getPath()
	{
		return mPath;
	}

	public void setPath(String path)
	{
		mPath = path;
	}

	public String getTempPath()
	{
		return mTempPath;
	}

	public void setTempPath(String tempPath)
	{
		mTempPath = tempPath;
	}

	public ArrayList<Byte> getRemoteURL()
	{
		return mRemoteURL;
	}
}
