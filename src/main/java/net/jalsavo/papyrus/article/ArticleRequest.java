/*
 * Builds an HTTP request for one article: the URL is a base URL read from application settings
 * plus a command path, and the parameters are five fixed device and app fields followed by
 * caller-set key/value pairs, starting with article_id. getPostRequest sends those parameters as a
 * UTF-8 form body, while getRequestURL appends them as a query string. Both call getAbsoluteURL
 * and getParamsString afresh, so parameter or settings changes made beforehand take effect.
 * getCommand returns null here, so a real path needs an overriding getCommand or getPathForURL.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.app.AppSettings;

public class ArticleRequest {
    private String mArticle;
    private NSRunLoop mRunLoop;
    private AppSettings mSettings;
    private String mAppID;
    /**
     * Caller-set parameters. Their values are URL-encoded at build time but their keys are not,
     * and HashMap gives no fixed order, so they follow the fixed fields in arbitrary order.
     */
    private HashMap<String, String> mParams = new HashMap<String, String>();

    public ArticleRequest(String article) {
        mArticle = article;
        // Settings are taken at construction; setSettings can swap them later, and getBaseURL
        // reads whichever is current.
        mSettings = AppSettings.getMainSettings();
        // Every request carries article_id from the start; removeValueForKey can drop it and
        // setValueForKey can replace it.
        setValueForKey("article_id", mArticle);
    }

    public String getArticle() {
        return mArticle;
    }

    public String getCommand() {
        // With null here, getAbsoluteURL yields the base URL followed by "/null", because
        // String.format prints null as that text.
        return null;
    }

    public String getBaseURL() {
        String url = null;

        // In sandbox mode the sandbox URL wins, but a missing sandbox entry falls back to
        // Article/BaseURL, which may itself be null.
        if (BaseKit.usesSandbox()) {
            url = mSettings.getStringAtPath("Article/Sandbox/BaseURL");
            if (url != null) return url;
        }

        url = mSettings.getStringAtPath("Article/BaseURL");
        return url;
    }

    public String getParamsString() {
        StringBuilder builder = new StringBuilder();

        String deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String value;

        // The five device and app fields always lead and are inserted unencoded, e.g.
        // device_id=A&device_type=B&os_version=C&app_id=D&app_version=E, then &article_id=42 and
        // any other pairs.
        builder.append(String.format("device_id=%s", deviceID));
        builder.append("&");
        builder.append(String.format("device_type=%s", deviceType));
        builder.append("&");
        builder.append(String.format("os_version=%s", osVersion));
        builder.append("&");
        builder.append(String.format("app_id=%s", appID));
        builder.append("&");
        builder.append(String.format("app_version=%s", appVersion));

        for (String key : mParams.keySet()) {
            value = mParams.get(key);
            // Only values are encoded here, so keys must already be URL-safe.
            value = NSString.URLEncodedString(value);
            builder.append("&");
            builder.append(String.format("%s=%s", key, value));
        }

        // The string is rebuilt on every call, so in debuggable builds each getPostRequest or
        // getRequestURL logs the full parameter string.
        if (BaseKit.isDebuggable()) {
            Log.d("ArticleRequest", builder.toString());
        }

        return builder.toString();
    }

    public String getPathForURL() {
        // getAbsoluteURL goes through this hook rather than calling getCommand directly, so a
        // subclass can build a path that differs from the bare command.
        return getCommand();
    }

    public String getAbsoluteURL() {
        String url;
        String baseURL = getBaseURL();
        String command = getPathForURL();

        // A base B and command status give B/status; a base that ends in a slash would produce a
        // doubled slash.
        url = String.format("%s/%s", baseURL, command);
        return url;
    }

    public NSURLRequest getPostRequest() {
        NSURLRequest request = new NSURLRequest();
        String url = getAbsoluteURL();
        String paramsString = getParamsString();
        // Content-Length is the byte count of the UTF-8 body rather than the string length; the
        // two differ whenever the text holds non-ASCII characters.
        byte[] body = NSString.getDataUsingEncoding(paramsString, "UTF-8");
        String contentLength = String.valueOf(body.length);

        request.setURL(Uri.parse(url));
        request.setHTTPMethod("POST");
        request.setValueForHTTPHeaderField("Content-Type", "application/x-www-form-urlencoded");
        request.setValueForHTTPHeaderField("Connection", "close");
        request.setValueForHTTPHeaderField("Content-Length", contentLength);
        request.setHTTPBody(body);

        return request;
    }

    public Uri getRequestURL() {
        String absoluteURL = getAbsoluteURL();
        // Same parameters as the POST body, placed after '?', giving B/command?device_id=... and
        // so on.
        return Uri.parse(String.format("%s?%s", absoluteURL, getParamsString()));
    }

    public void setValueForKey(String key, String value) {
        // Putting an existing key replaces its value.
        mParams.put(key, value);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public String getValueForKey(String key) {
        return mParams.get(key);
    }

    public String getAppID() {
        // Only stored here; getParamsString takes app_id from PapyrusAppInfo, not from this field.
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public NSRunLoop getRunLoop() {
        // Stored for callers only; nothing in this class reads it.
        return mRunLoop;
    }

    public void setRunLoop(NSRunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }
}
