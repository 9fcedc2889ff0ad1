/*
 * Base request for the YouTube API: all parameters, including the API key, sit in one map that
 * subclasses fill through setValueForKey. getURLRequest calls getAbsoluteURL and getHttpMethod,
 * which subclasses override along with getPathForURL; for GET and DELETE the map becomes the query
 * string, and for POST and PUT it is sent as a UTF-8 JSON body. Base URL and key come from the
 * settings in use.
 */
package net.jalsavo.papyrus.vendors.youtube;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.papyrus.app.AppSettings;

public class YouTubeRequest
{
    public static final String HttpGet = "GET";
    public static final String HttpPost = "POST";
    public static final String HttpPut = "PUT";
    public static final String HttpDelete = "DELETE";

    private YouTubeSession mSession;
    private NSRunLoop mRunLoop;
    private AppSettings mSettings;
    /**
     * Shared by the query string and the JSON body, so every key set here, including key, goes out
     * in whichever form the method uses.
     */
    private HashMap<String, Object> mParams;

    public YouTubeRequest()
    {
        // The map must exist before configureApiKey runs, since that call writes the key into it.
        mParams = new HashMap<String, Object>();
        mSettings = AppSettings.getMainSettings();
        configureApiKey();
    }

    public void setSettings(AppSettings settings)
    {
        mSettings = settings;
        // Stores the key from the new settings; if they hold none, the key from the earlier
        // settings stays in the map.
        configureApiKey();
    }

    public AppSettings getSettings()
    {
        return mSettings;
    }

    public void configureApiKey()
    {
        String apiKey;

        apiKey = getApiKey();
        // With no key in settings, no key parameter is added.
        if (apiKey != null) {
            mParams.put("key", apiKey);
        }
    }

    public String getApiKey()
    {
        String apiKey = mSettings.getDecryptedStringAtPath("YouTube/ApiKey");
        if (apiKey != null) {
            return apiKey;
        }
        return null;
    }

    public YouTubeSession getSession()
    {
        return mSession;
    }

    public void setSession(YouTubeSession session)
    {
        mSession = session;
    }

    public NSRunLoop getRunLoop()
    {
        return mRunLoop;
    }

    public void setRunLoop(NSRunLoop runLoop)
    {
        mRunLoop = runLoop;
    }

    /**
     * Builds the platform request from the current parameters, so every setter call must come
     * before this. All requests ask for a closed connection and no caching; only POST and PUT get
     * a body.
     */
    public NSURLRequest getURLRequest()
    {
        NSURLRequest urlRequest;
        String requestURL;
        String httpMethod;
        String contentType;
        byte[] bodyData;
        String contentLength;

        urlRequest = new NSURLRequest();

        requestURL = getAbsoluteURL();
        httpMethod = getHttpMethod();

        if (BaseKit.isDebuggable()) {
            Log.d("YouTubeRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        urlRequest.setURL(Uri.parse(requestURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        if (httpMethod.equals(HttpPost) || httpMethod.equals(HttpPut)) {
            contentType = getContentType();
            bodyData = getBodyData();
            // Length is taken from the encoded bytes, not the string, so multi-byte characters are
            // counted correctly.
            contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("YouTubeRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
            }

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public void setValueForKey(String key, Object value)
    {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key)
    {
        return mParams.get(key);
    }

    public void removeValue(String key)
    {
        mParams.remove(key);
    }

    public String getPathForURL()
    {
        return null;
    }

    public String getBaseURL()
    {
        return mSettings.getStringAtPath("YouTube/BaseURL");
    }

    /**
     * Joins base URL and path with a slash, then appends ?query for GET and DELETE when any
     * parameter is set. With base B, path videos and parameters part=id and key=K, the result is
     * B/videos followed by the two pairs joined by &, in whatever order the map yields them.
     */
    public String getAbsoluteURL()
    {
        StringBuilder absoluteURL;
        String baseURL;
        String path;
        String httpMethod;
        String queryString;

        absoluteURL = new StringBuilder();

        baseURL = getBaseURL();
        path = getPathForURL();
        httpMethod = getHttpMethod();

        absoluteURL.append(String.format("%s/%s", baseURL, path));

        // Parameters travel in the query string for methods without a body
        if (httpMethod.equals(HttpGet) || httpMethod.equals(HttpDelete)) {
            queryString = getQueryString();
            if (queryString.length() > 0) {
                absoluteURL.append(String.format("?%s", queryString));
            }
        }

        return absoluteURL.toString();
    }

    public String getHttpMethod()
    {
        return HttpPost;
    }

    public String getContentType()
    {
        return "application/json";
    }

    /**
     * Encodes each key and value and joins the pairs with &; an empty map gives an empty string,
     * which makes getAbsoluteURL skip the question mark.
     */
    public String getQueryString()
    {
        StringBuilder queryString = new StringBuilder();

        // HashMap iteration order is not insertion order, so parameter order in the URL is not
        // fixed.
        for (String key : mParams.keySet()) {
            String value = NSString.getStringWithValue(mParams.get(key));
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }

        return queryString.toString();
    }

    /**
     * Serializes the whole parameter map, key included, as one JSON object.
     */
    public byte[] getBodyData()
    {
        String jsonString = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(jsonString, "UTF-8");
    }

}
