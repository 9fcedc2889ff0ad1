/*
 * Runs article network requests on a shared operation queue and reports each outcome to a
 * delegate. The public request methods build an ArticleRequest, attach the current settings and
 * pass it to sendRequest. The task that sendRequest queues creates a connection on its own
 * thread's run loop and keeps that loop running until a terminal callback or a cancel stops it.
 * mRequests links each live connection or stream to its request, so the delegate callbacks can
 * find, update and finally drop it. File downloads either write the body to a temporary file that
 * is moved into place at the end, or read the body as a URL and continue through a stream on the
 * same run loop.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.FileHandle;
import net.jalsavo.basekit.HttpStream;
import net.jalsavo.basekit.NSInputStream;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSStream;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.papyrus.app.AppSettings;


public class ArticleAgent
	implements NSURLConnection.Delegate, NSStream.Delegate
{
	/**
	 * Every failure callback carries one of three codes: an HTTP status other than 200,
	 * BaseKit.NetworkError, or 501 when a data reply does not parse to a JSON object or array.
	 */
	public interface Delegate {
		/**
		 * Asked on each new request; when a delegate is set, its answer replaces the settings
		 * loaded in the constructor.
		 */
		public AppSettings getSettingsForArticleAgent(ArticleAgent sender);
		public void articleAgentDidFailToDownloadArticleWithError(ArticleAgent sender, String article, int errorCode);
		public void articleAgentDidFailToLikeArticleWithError(ArticleAgent sender, String article, int errorCode);
		public void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent sender, String article, int errorCode);
		public void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent sender, String article, int errorCode);
		public void articleAgentDidFinishDownloadArticle(ArticleAgent sender, String article);
		public void articleAgentDidLikeArticle(ArticleAgent sender, String article);
		public void articleAgentDidReceiveStatusForArticle(ArticleAgent sender, HashMap<String, Object> dataDict, String article);
		public void articleAgentDidReceiveRecommendListForArticle(ArticleAgent sender, ArrayList<Object> dataArray, String article);
		/**
		 * receivedSize is the running byte count in the temporary file, including bytes kept from
		 * an earlier partial attempt.
		 */
		public void articleAgentDidReceivePortionOfArticle(ArticleAgent sender, String article, long receivedSize);
		/**
		 * fileSize is the expected total, i.e. bytes already on disk plus the length the server
		 * announced.
		 */
		public void articleAgentWillStartDownloadArticle(ArticleAgent sender, String article, long fileSize);
	}

	private String mIdentifier;
	private AppSettings mAppSettings;
	private Delegate mDelegate;

	/**
	 * A remote file request is briefly under both keys while it moves from its connection to its
	 * stream. Every access locks the map because request tasks run on several queue threads.
	 */
	private HashMap<Object, ArticleRequest> mRequests; /* [NSURLConnection, NSStream]:ArticleRequest */
	/**
	 * Each operation stays inside NSRunLoop.run until its request stops the loop, so at most four
	 * requests are in flight and later ones wait in the queue.
	 */
	private NSOperationQueue mOperationQueue;

	public ArticleAgent(String identifier)
	{
		mIdentifier = identifier;
		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, null);
		mRequests = new HashMap<Object, ArticleRequest>();
		mOperationQueue = new NSOperationQueue();
		mOperationQueue.setMaxConcurrentOperationCount(4);
	}

	/**
	 * Balances the settings lookup in the constructor; it does not cancel requests that are still
	 * running.
	 */
	public void release()
	{
		AppSettings.releaseMainSettings(mAppSettings);
	}

	//
	// Accessors
	//

	public Delegate getDelegate()
	{
		return mDelegate;
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	private AppSettings getSettings()
	{
		if (mDelegate != null)
			return mDelegate.getSettingsForArticleAgent(this);
		else
			return mAppSettings;
	}

	//
	// Article Request
	//

	public boolean isArticleDownloading(String article)
	{
		// Only download requests are found here. The request is registered only when its queued
		// task starts, so this is false between downloadArticle and that moment.
		return getArticleRequestForArticle(article) != null;
	}

	/**
	 * Downloads resume: an existing temp file at path + ".tmp" is kept and its size is sent as
	 * "offset", e.g. a 40000-byte leftover gives offset "40000".
	 */
	public void downloadArticle(String article, String path)
	{
		ArticleDownloadRequest request = new ArticleDownloadRequest(article);

		String tempPath = NSString.getStringByAppendingString(path, ".tmp");

		// Creates the parent directories and an empty temp file on a fresh download, so the offset
		// read below is 0.
		if (!BKFileManager.fileExistsAtPath(tempPath)) {
			String dir = NSString.getStringByDeletingLastPathComponent(tempPath);
			BKFileManager.createDirectoryAtPath(dir, true);
			BKFileManager.createFileAtPath(tempPath, null);
		}

		request.setPath(path);
		request.setTempPath(tempPath);
		request.setValueForKey("offset", String.valueOf(BKFileManager.getFileSizeAtPath(tempPath)));
		request.setSettings(getSettings());

		sendRequest(request);
	}

	/**
	 * Tears down whichever of the connection or stream is registered, closes the file, deletes the
	 * temp file so the next attempt starts at offset 0, and stops the run loop so the queue
	 * operation ends. Does nothing if the task has not registered the request yet.
	 */
	public void cancelDownloadingArticle(String article)
	{
		ArticleDownloadRequest request = getArticleRequestForArticle(article);

		if (request != null) {

			//
			// Close connection or stream.
			//

			NSURLConnection connection = getConnectionForRequest(request);

			if (connection != null) {
				connection.unscheduleFromRunLoop(request.getRunLoop());
				connection.cancel();
				removeRequestForConnection(connection);
			}

			NSStream stream = getStreamForRequest(request);

			if (stream != null) {
				stream.removeFromRunLoop(request.getRunLoop());
				stream.close();
				removeRequestForStream(stream);
			}

			//
			// FileHandle
			//

			if (request.getFileHandle() != null)
				FileHandle.closeFile(request.getFileHandle());

			//
			// Temporary File
			//

			BKFileManager.removeItemAtPath(request.getTempPath());

			//
			// Run Loop
			//

			stopRunLoopForRequest(request);
		}
	}

	public void queryStatusForArticle(String article)
	{
		ArticleRequest request = new ArticleStatusRequest(article);
		request.setSettings(getSettings());
		sendRequest(request);
	}

	public void queryRecommendListForArticle(String article)
	{
		ArticleRequest request = new RecommendListRequest(article);
		request.setSettings(getSettings());
		sendRequest(request);
	}

	/**
	 * Success is reported only when the reply body parses as JSON in connectionDidFinishLoading.
	 */
	public void likeArticle(String article)
	{
		ArticleRequest request = new ArticleLikeRequest(article);
		request.setSettings(getSettings());
		sendRequest(request);
	}

	//
	// Helper Methods
	//

	private void sendRequest(final ArticleRequest request)
	{
		// Everything inside run happens on a queue thread; the run loop captured here is reused
		// for stream scheduling, cancelling and stopping.
		Runnable task = new Runnable() {
			@Override
			public void run() {

				NSURLConnection connection = new NSURLConnection(request.getPostRequest(), ArticleAgent.this, false);
				request.setRunLoop(NSRunLoop.getCurrentRunLoop());

				// Registered before start so the first delegate callback can already find the
				// request.
				setRequestForConnection(request, connection);

				connection.scheduleInRunLoop(request.getRunLoop());
				connection.start();

				// Returns only after stopRunLoopForRequest stops this loop, from a terminal
				// callback or from cancelDownloadingArticle.
				NSRunLoop.run();
			}
		};

		mOperationQueue.addOperation(task);
	}

	/**
	 * Linear scan that returns the first match, so with two downloads of one article only one of
	 * them is found.
	 */
	private ArticleDownloadRequest getArticleRequestForArticle(String article)
	{
		synchronized (mRequests) {
			for (ArticleRequest request : mRequests.values()) {
				if (request instanceof ArticleDownloadRequest) {
					ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
					if (downloadRequest.getArticle().equals(article))
						return downloadRequest;
				}
			}
			return null;
		}
	}

	private ArticleRequest getRequestForConnection(NSURLConnection connection)
	{
		synchronized (mRequests) {
			return mRequests.get(connection);
		}
	}

	private void setRequestForConnection(ArticleRequest request, NSURLConnection connection)
	{
		synchronized (mRequests) {
			mRequests.put(connection, request);
		}
	}

	private void removeRequestForConnection(NSURLConnection connection)
	{
		synchronized (mRequests) {
			mRequests.remove(connection);
		}
	}

	/**
	 * Reverse lookup by identity; costs a scan of all live entries.
	 */
	private NSURLConnection getConnectionForRequest(ArticleRequest request)
	{
		synchronized (mRequests) {
			for (Object key : mRequests.keySet()) {
				if (key instanceof NSURLConnection) {
					NSURLConnection connection = (NSURLConnection) key;
					if (mRequests.get(connection) == request)
						return connection;
				}
			}
			return null;
		}
	}

	private ArticleRequest getRequestForStream(NSStream stream)
	{
		synchronized (mRequests) {
			return mRequests.get(stream);
		}
	}

	private void setRequestForStream(ArticleRequest request, NSStream stream)
	{
		synchronized (mRequests) {
			mRequests.put(stream, request);
		}
	}

	private void removeRequestForStream(NSStream stream)
	{
		synchronized (mRequests) {
			mRequests.remove(stream);
		}
	}

	private NSStream getStreamForRequest(ArticleRequest request)
	{
		synchronized (mRequests) {
			for (Object key : mRequests.keySet()) {
				if (key instanceof NSStream) {
					NSStream stream = (NSStream) key;
					if (mRequests.get(stream) == request)
						return stream;
				}
			}
			return null;
		}
	}

	/**
	 * The run loop is set in sendRequest's task before the request is registered, so any request
	 * found in the map has one.
	 */
	private void stopRunLoopForRequest(ArticleRequest request)
	{
		request.getRunLoop().stop();
	}

	//
	// NSURLConnectionDelegate
	//

	@Override
	public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response)
	{
		ArticleRequest request = getRequestForConnection(connection);
		int statusCode = response.getStatusCode();

		if (BaseKit.isDebuggable()) {
			Log.d("ArticleAgent", String.format("statusCode: %d", statusCode));
			Log.d("ArticleAgent", String.format("pathForURL: %s", request.getPathForURL()));
		}

		if (statusCode != 200) {
			if (request != null) {
				didFailToRequestWithError(request, statusCode);
				removeRequestForConnection(connection);
				stopRunLoopForRequest(request);
			}
			return;
		}

		if (request instanceof ArticleFileRequest) {

			ArticleFileRequest fileRequest = (ArticleFileRequest) request;
			HashMap<String, String> headerFields = response.getAllHeaderFields();

			//
			// Content Transfer Type
			//

			fileRequest.setTransferType(headerFields.get("Content-Transfer-Type"));

			//
			// File Handle
			//

			fileRequest.setFileHandle(FileHandle.getFileHandleForUpdatingAtPath(fileRequest.getTempPath()));
			fileRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(fileRequest.getTempPath()));

			//
			// File Size
			//

			if (fileRequest.isRemoteTransfer()) {
				// In a remote transfer the body is the file's URL, not the file, so the size comes
				// from this header and the willStart callback waits until the stream delivers
				// data.
				fileRequest.setFileSize(NSString.longValue(headerFields.get("Remote-Content-Length")));
			} else {
				String s = headerFields.get("Content-Length");
				// E.g. 40000 bytes already on disk plus Content-Length 60000 gives a total of
				// 100000.
				long contentLength = fileRequest.getReceivedSize() + NSString.longValue(s);
				fileRequest.setFileSize(contentLength);
				willStartDownloadForRequest(fileRequest);
			}

			//
			// Filename
			//

			String field = headerFields.get("Content-Disposition");

			if (field != null) {
				// Captures everything after "filename=", including any quotes around it.
				String filename = NSString.searchStringWithPattern(field, "attachment;[ \\t]*filename=(.+)", 1);
				if (filename != null)
					fileRequest.setFilename(filename);
			}
		}
	}

	@Override
	public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int length)
	{
		ArticleRequest request = getRequestForConnection(connection);

		if (request instanceof ArticleFileRequest) {

			ArticleFileRequest fileRequest = (ArticleFileRequest) request;

			if (fileRequest.isRemoteTransfer()) {
				ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();
				for (int i = 0; i < length; i++)
					remoteURL.add(data[i]);
			} else {
				FileHandle.writeData(fileRequest.getFileHandle(), data, 0, length);
				fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
				didReceiveDataForRequest(fileRequest);
			}

		} else if (request instanceof ArticleDataRequest) {

			ArticleDataRequest dataRequest = (ArticleDataRequest) request;

			if (length > 0)
				dataRequest.appendData(data, length);
		}
	}

	@Override
	public void connectionDidFailWithError(NSURLConnection connection, int errorCode)
	{
		ArticleRequest request = getRequestForConnection(connection);

		if (request instanceof ArticleFileRequest) {
			ArticleFileRequest fileRequest = (ArticleFileRequest) request;
			FileHandle.closeFile(fileRequest.getFileHandle());
			didFailToRequestWithError(fileRequest, BaseKit.NetworkError);
			removeRequestForConnection(connection);
			stopRunLoopForRequest(fileRequest);
		} else if (request != null) {
			didFailToRequestWithError(request, errorCode);
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	@Override
	public void connectionDidFinishLoading(NSURLConnection connection)
	{
		ArticleRequest request = getRequestForConnection(connection);

		if (request instanceof ArticleFileRequest) {

			ArticleFileRequest fileRequest = (ArticleFileRequest) request;

			if (fileRequest.isRemoteTransfer()) {

				Uri fileURL = NSURL.getURLWithString(NSString.getStringWithByteArray(fileRequest.getRemoteURL()));
				NSStream stream = null;

				if (NSURL.isEqualToScheme(fileURL, "http") || NSURL.isEqualToScheme(fileURL, "https"))
					stream = getHttpStreamToDownloadFileWithURL(fileURL, fileRequest.getReceivedSize());

				else if (NSURL.isEqualToScheme(fileURL, "ftp"))
					stream = getFtpStreamToDownloadFileWithURL(fileURL, fileRequest.getReceivedSize());

				stream.setDelegate(this);

				stream.scheduleInRunLoop(fileRequest.getRunLoop());
				stream.open();

				// The stream is added before the connection entry is removed, so the request never
				// drops out of the map and isArticleDownloading stays true throughout.
				setRequestForStream(fileRequest, stream);
				removeRequestForConnection(connection);
			} else {
				// The temp file is closed before it is moved to its final path.
				FileHandle.closeFile(fileRequest.getFileHandle());
				BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
				didFinishDownloadForRequest(fileRequest);
				removeRequestForConnection(connection);
				stopRunLoopForRequest(fileRequest);
			}

		} else if (request instanceof ArticleDataRequest) {
			ArticleDataRequest dataRequest = (ArticleDataRequest) request;

			// A body that is neither a JSON object nor an array is reported as error 501.
			if (!dataRequest.buildData()) {
				didFailToRequestWithError(dataRequest, 501);
			} else {
				didFinishToRequest(dataRequest);
			}

			removeRequestForConnection(connection);
			stopRunLoopForRequest(dataRequest);

		} else if (request != null) {
			didFinishToRequest(request);
			removeRequestForConnection(connection);
			stopRunLoopForRequest(request);
		}
	}

	//
	// Helper Methods
	//

	private void didFinishDownloadForRequest(ArticleRequest request)
	{
		if (request instanceof ArticleDownloadRequest) {
			ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFinishDownloadArticle(this, downloadRequest.getArticle());
		}
	}

	private void didReceiveDataForRequest(ArticleFileRequest request)
	{
		if (request instanceof ArticleDownloadRequest) {
			ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidReceivePortionOfArticle(this, downloadRequest.getArticle(), downloadRequest.getReceivedSize());
		}
	}

	private void willStartDownloadForRequest(ArticleFileRequest request)
	{
		if (request instanceof ArticleDownloadRequest) {
			ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentWillStartDownloadArticle(this, downloadRequest.getArticle(), downloadRequest.getFileSize());
		}
	}

	/**
	 * Download-only failure report, used by the stream paths, whose request is always a file
	 * request.
	 */
	private void didFailToDownloadForRequestWithError(ArticleRequest request, int errorCode)
	{
		if (request instanceof ArticleDownloadRequest) {
			ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFailToDownloadArticleWithError(this, downloadRequest.getArticle(), errorCode);
		}
	}

	private void didFinishToRequest(ArticleRequest request)
	{
		if (request instanceof ArticleLikeRequest) {
			ArticleLikeRequest likeRequest = (ArticleLikeRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidLikeArticle(this, likeRequest.getArticle());
		} else if (request instanceof ArticleStatusRequest) {
			ArticleStatusRequest statusRequest = (ArticleStatusRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidReceiveStatusForArticle(this, statusRequest.getDataDict(), statusRequest.getArticle());
		} else if (request instanceof RecommendListRequest) {
			RecommendListRequest articleListRequest = (RecommendListRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidReceiveRecommendListForArticle(this, articleListRequest.getDataArray(), articleListRequest.getArticle());
		}
	}

	private void didFailToRequestWithError(ArticleRequest request, int errorCode)
	{
		if (request instanceof ArticleDownloadRequest) {
			ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFailToDownloadArticleWithError(this, downloadRequest.getArticle(), errorCode);
		} else if (request instanceof ArticleLikeRequest) {
			ArticleLikeRequest likeRequest = (ArticleLikeRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFailToLikeArticleWithError(this, likeRequest.getArticle(), errorCode);
		} else if (request instanceof ArticleStatusRequest) {
			ArticleStatusRequest statusRequest = (ArticleStatusRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFailToReceiveStatusForArticleWithError(this, statusRequest.getArticle(), errorCode);
		} else if (request instanceof RecommendListRequest) {
			RecommendListRequest articleListRequest = (RecommendListRequest) request;
			if (mDelegate != null)
				mDelegate.articleAgentDidFailToReceiveRecommendListForArticleWithError(this, articleListRequest.getArticle(), errorCode);
		}
	}

	private NSStream getHttpStreamToDownloadFileWithURL(Uri fileURL, long offset)
	{
		return null;
	}

	private NSStream getFtpStreamToDownloadFileWithURL(Uri fileURL, long offset)
	{
		return null;
	}

	//
	// NSStream.Delegate
	//

	@Override
	public void streamHandleEvent(NSStream stream, NSStream.Event event)
	{
		ArticleFileRequest request = (ArticleFileRequest) getRequestForStream(stream);
		// Resolves back to the same stream object, cast so it can be read.
		NSInputStream inputStream = (NSInputStream) getStreamForRequest(request);

		if (event == NSStream.Event.HasBytesAvailable) {
			if (!request.isDownloadStarted()) {

				// On the first readable event an HTTP stream's Content-Length, added to the bytes
				// already on disk, replaces the total taken from Remote-Content-Length.
				if (stream instanceof HttpStream) {
					HttpStream httpStream = (HttpStream) stream;
					String contentLength = httpStream.getHeaderField("Content-Length");

					if (contentLength != null)
						request.setFileSize(request.getReceivedSize() + NSString.longValue(contentLength));
				}

				willStartDownloadForRequest(request);
				request.setDownloadStarted(true);
			}

			byte[] buffer = new byte[32768];
			// A read of 0 bytes does nothing and waits for the next event.
			int length = inputStream.read(buffer, buffer.length);
			if (length > 0) {
				FileHandle.writeData(request.getFileHandle(), buffer, 0, length);
				request.setReceivedSize(request.getReceivedSize() + length);
				didReceiveDataForRequest(request);
			} else if (length < 0) {
				inputStream.removeFromRunLoop(request.getRunLoop());
				inputStream.close();
				FileHandle.closeFile(request.getFileHandle());
				didFailToDownloadForRequestWithError(request, BaseKit.NetworkError);
				removeRequestForStream(inputStream);
				stopRunLoopForRequest(request);
			}

		} else if (event == NSStream.Event.EndEncountered) {
			inputStream.removeFromRunLoop(request.getRunLoop());
			inputStream.close();
			FileHandle.closeFile(request.getFileHandle());

			BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath());

			didFinishDownloadForRequest(request);

			removeRequestForStream(inputStream);
			stopRunLoopForRequest(request);

		} else if (event == NSStream.Event.ErrorOccurred) {
			inputStream.removeFromRunLoop(request.getRunLoop());
			inputStream.close();
			FileHandle.closeFile(request.getFileHandle());

			didFailToDownloadForRequestWithError(request, BaseKit.NetworkError);

			removeRequestForStream(inputStream);
			stopRunLoopForRequest(request);
		}
	}
}
