/*
 * Describes one outgoing authentication call, made from a target Uri, a parameter map, an HTTP
 * method (GET by default) and a content type (JSON by default), and turns it into an NSURLRequest.
 * getURLRequest uses getAbsoluteURL, which appends the parameters as a query string for GET and
 * DELETE. For POST and PUT it attaches getBodyData instead, which encodes the same parameters as
 * JSON or form data depending on the content type. The script and browser flag are only stored
 * here, handleOpenURL just forwards the Uri, and isRedirectURL accepts every Uri.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSURLRequest;

public class AuthRequest
{
	private HashMap<String,Object> mParams;
	private boolean mUsesBrowser;
	private String mHttpMethod;
	private String mContentType;
	private String mScript;
	private Uri mURL;

	public AuthRequest(Uri url, HashMap<String,Object> params)
	{
		mURL = url;
		mParams = params;
		mHttpMethod = "GET";
		mContentType = "application/json";
	}

	public String getAbsoluteURL()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(NSURL.getAbsoluteString(mURL));
		// For GET and DELETE the parameters go in the URL; POST and PUT carry them in the body
		// instead, and any other method sends them in neither place.
		if (mHttpMethod.equals("GET") || mHttpMethod.equals("DELETE")) {
			String queryString = getQueryString();
			if (queryString.length() > 0) {
				sb.append(String.format("?%s", queryString));
			}
		}
		return sb.toString();
	}

	public byte[] getBodyData()
	{
		String bodyString = getBodyString();
		if (bodyString != null) {
			return NSString.getDataUsingEncoding(bodyString, "UTF-8");
		}
		// When there is no body string, because the content type is neither JSON nor form-encoded,
		// an empty array is returned, so callers get a Content-Length of 0 rather than a null
		// body.
		return new byte[0];
	}

	public String getBodyString()
	{
		// JSON and form-encoded bodies are built. Any other content type yields null here.
		if (mContentType.equals("application/json")) {
			return BKJsonWriter.stringWithValue(mParams);
		}
		// startsWith lets a value with a suffix such as a charset parameter still match the
		// form-encoded case.
		if (mContentType.startsWith("application/x-www-form-urlencoded")) {
			return getQueryString();
		}
		return null;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public String getHttpMethod()
	{
		return mHttpMethod;
	}

	public HashMap<String,Object> getParams()
	{
		return mParams;
	}

	public String getQueryString()
	{
		StringBuilder sb = new StringBuilder();

		// Pairs follow HashMap iteration order, so their order is not fixed; two entries give
		// k1=v1&k2=v2 in whichever order the map yields, with each key and value URL-encoded.
		for (String key : mParams.keySet()) {
			String field = NSString.getStringWithValue(mParams.get(key));
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(field)));
		}
		return sb.toString();
	}

	public String getScript()
	{
		return mScript;
	}

	public Uri getURL()
	{
		return mURL;
	}

	public NSURLRequest getURLRequest()
	{
		NSURLRequest urlRequest = new NSURLRequest();

		urlRequest.setURL(Uri.parse(getAbsoluteURL()));
		urlRequest.setHTTPMethod(mHttpMethod);
		urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

		// Content-Type and Content-Length are set only when a body is sent, and the length counts
		// encoded bytes, not characters.
		if (mHttpMethod.equals("POST") || mHttpMethod.equals("PUT")) {
			byte[] bodyData = getBodyData();
			String length = String.valueOf(bodyData.length);
			urlRequest.setValueForHTTPHeaderField("Content-Type", mContentType);
			urlRequest.setValueForHTTPHeaderField("Content-Length", length);
			urlRequest.setHTTPBody(bodyData);
		}
		return urlRequest;
	}

	public void handleOpenURL(Uri url, Handler handler)
	{
		// The Uri is handed to the handler through BaseKit.performHandler without being parsed
		// here.
		BaseKit.performHandler(handler, url);
	}

	public boolean isRedirectURL(Uri url)
	{
		return true;
	}

	public void setContentType(String contentType)
	{
		mContentType = contentType;
	}

	public void setHttpMethod(String httpMethod)
	{
		mHttpMethod = httpMethod;
	}

	public void setScript(String script)
	{
		mScript = script;
	}

	public void setUsesBrowser(boolean usesBrowser)
	{
		mUsesBrowser = usesBrowser;
	}

	public boolean usesBrowser()
	{
		return mUsesBrowser;
	}
}
