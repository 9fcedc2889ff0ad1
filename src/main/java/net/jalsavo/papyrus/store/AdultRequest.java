/*
 * Builds an HTTP request to the "adult" endpoint from a parameter map and the app settings.
 * getURLRequest takes its URL from getAbsoluteURL, which joins getBaseURL and getPathForURL. For
 * GET or DELETE the parameters are appended as a query string; for POST or PUT they are sent as a
 * UTF-8 JSON body instead. Device, app and session details go into request headers. The getters
 * are public and non-final, so a subclass can change the method, path or body.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.AppSettings;

public class AdultRequest {

    private String mAppID;
    private String mSessionKey;
    private AppSettings mSettings;
    /**
     * Request parameters; depending on the HTTP method they become the query string or the JSON
     * body.
     */
    private HashMap<String,Object> mParams = new HashMap<String, Object>();

    public AdultRequest() {
        // Settings default to the main app settings; setSettings can swap them before the URL is
        // built.
        mSettings = AppSettings.getMainSettings();
    }

    public String getAbsoluteURL() {
        StringBuilder sb = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();
        // With base URL B, path "adult" and params {age: 20}, a GET yields "B/adult?age=20". When
        // there are no params, no "?" is added.
        sb.append(String.format("%s/%s", baseURL, pathForURL));

        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) sb.append(String.format("?%s", queryString));
        }

        return sb.toString();
    }

    public String getAppID() {
        return mAppID;
    }

    public String getBaseURL() {
        // In sandbox mode "Adult/Sandbox/BaseURL" wins when it is present. Otherwise, or when it
        // is missing, "Adult/BaseURL" is used.
        if (BaseKit.usesSandbox() == true) {
            String value = mSettings.getStringAtPath("Adult/Sandbox/BaseURL");
            if (value != null) return value;
        }

        return mSettings.getStringAtPath("Adult/BaseURL");
    }

    public byte[] getBodyData() {
        String stringValue = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(stringValue, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getPathForURL() {
        return "adult";
    }

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        // Pairs follow HashMap iteration order, so the parameter order in the URL is not fixed.
        // Each value is turned into a string, then the key and value are URL-encoded.
        for (String key : mParams.keySet()) {
            String value = NSString.getStringWithValue(mParams.get(key));
            if (sb.length() > 0) sb.append("&");
            sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }

        return sb.toString();
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest urlRequest = new NSURLRequest();

        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String appID = mAppID;
        // Falls back to the shared app ID when none was set on this request.
        if (mAppID == null) appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        if (BaseKit.isDebuggable()) {
            Log.d("AdultRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        Uri uri = Uri.parse(requestURL);
        urlRequest.setURL(uri);
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", appID);
        urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        // Session-Key is sent only after setSessionKey has stored a non-null value.
        if (mSessionKey != null) urlRequest.setValueForHTTPHeaderField("Session-Key", mSessionKey);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Only POST and PUT carry a body. With the default GET method, no body, Content-Type or
        // Content-Length is set.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Content-Length counts the encoded bytes, not the characters of the JSON string.
            String bodyLength = String.valueOf(bodyData.length);
            if (BaseKit.isDebuggable() && contentType.equals("application/json")) Log.d("AdultRequest", String.format("jsonParams: %s", new String(bodyData)));

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", bodyLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void handleOpenURL(Uri uri, RunBlock completionHandler) {
        // Calls the handler at once with a null argument, without reading the URI.
        completionHandler.run(null);
    }

    public boolean isRedirectURL(Uri uri) {
        String host = uri.getHost();
        // True only when the URI host is exactly "age", compared case-sensitively.
        if (host.equals("age")) return true;
        else return false;
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

}
