/*
 * Describes one tracker API call and turns it into an NSURLRequest. Subclasses choose the path,
 * HTTP method and content type by overriding the last group of methods, while parameters set
 * through setValueForKey or setAppID live in one map. getURLRequest sends that map as a URL query
 * string for GET and DELETE or as a JSON body for POST and PUT, and adds device, app and session
 * headers. Settings must be set before getURLRequest, since the base URL is read from them.
 */
package net.jalsavo.papyrus.tracker;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;

public class TrackerRequest {

    //============================================================================================
    //  Members

    private HashMap<String, Object> mParams = new HashMap<>();
    private CloudSession mSession;
    private AppSettings mSettings;
    private NSRunLoop mRunLoop;
    private String mAppID;

    //============================================================================================
    //  Properties

    public NSRunLoop getRunLoop() {
        return mRunLoop;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public String getAppID() {
        return mAppID;
    }

    //============================================================================================
    //  Public Methods (Properties)

    public void setAppID(String value) {
        mAppID = value;
        // A null ID leaves any earlier app_id parameter in place rather than removing it.
        if (mAppID != null)
            mParams.put("app_id", mAppID);
    }

    public void setRunLoop(NSRunLoop runLoop) {
        mRunLoop = runLoop;
    }

    public void setSession(CloudSession session) {
        mSession = session;
    }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    //============================================================================================
    //  Public Methods

    public String getAbsoluteURL() {
        StringBuilder composer = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        // For example, base B and path stats/users/u7 give B/stats/users/u7 before any query is
        // added.
        composer.append(String.format("%s/%s", baseURL, pathForURL));

        // Parameters go in the URL only for GET and DELETE; POST and PUT carry them in the body,
        // and any other method sends them nowhere.
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0)
                composer.append(String.format("?%s", queryString));
        }

        return composer.toString();
    }

    public byte[] getBodyData() {
        // The whole parameter map is written as one JSON object, then encoded as UTF-8.
        String params = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(params, "UTF-8");
    }

    /**
     * Keys and values are URL-encoded and joined with "&"; pairs follow HashMap iteration order,
     * which is not defined, so period=week and length=10 may come out in either order.
     */
    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        for (String key : mParams.keySet()) {
            String value = NSString.getStringWithValue(mParams.get(key));
            if (queryString.length() > 0)
                queryString.append("&");
            queryString.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }
        return queryString.toString();
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appID = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        if (BaseKit.isDebuggable())
            Log.d("TrackerRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));

        request.setURL(Uri.parse(requestURL));
        request.setHTTPMethod(httpMethod);

        request.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        request.setValueForHTTPHeaderField("Device-Type", deviceType);
        request.setValueForHTTPHeaderField("OS-Version", osVersion);
        request.setValueForHTTPHeaderField("App-Identifier", appID);
        request.setValueForHTTPHeaderField("App-Version", appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);

        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // The Session-Key header is sent only when a session is set.
        if (mSession != null)
            request.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());

        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Content-Length is the encoded byte count, which can exceed the character count for
            // non-ASCII text.
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json"))
                    Log.d("TrackerRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            request.setValueForHTTPHeaderField("Content-Type", contentType);
            request.setValueForHTTPHeaderField("Content-Length", contentLength);

            request.setHTTPBody(bodyData);
        }

        return request;
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    //============================================================================================
    //  Overridable Methods

    public String getBaseURL() {
        String baseUrl = null;

        // In sandbox mode the sandbox base URL wins and the main entry is only a fallback when it
        // is missing; outside sandbox only the main entry is read.
        if (BaseKit.usesSandbox())
            baseUrl = mSettings.getStringAtPath("Tracker/Sandbox/BaseURL");
        if (baseUrl == null)
            baseUrl = mSettings.getStringAtPath("Tracker/BaseURL");

        return baseUrl;
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getPathForURL() {
        return null;    // must override
    }

    /**
     * Used to build per-user paths; without a session requests address the "anonymous" user.
     */
    public String getUserID() {
        if (mSession != null)
            return mSession.getUserID();
        else
            return "anonymous";
    }

}
