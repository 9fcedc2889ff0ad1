/*
 * Base class for store server requests. It gathers parameters in one map, builds the URL from a
 * configured base URL plus a path supplied by the subclass, and turns the request into an
 * NSURLRequest with device and app headers. The HTTP method decides where the parameters go: the
 * query string for GET and DELETE, a JSON body for POST and PUT. setSettings has to be called
 * before any URL is built, because getBaseURL reads from mSettings.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.AppSettings;

public class StoreRequest {
    private String mAppID;
    private String mFakeAppID;
    private String mSessionKey;
    private AppSettings mSettings;
    private NSRunLoop mRunLoop;
    /**
     * One map serves both the query string and the body, depending on the method; setAppID also
     * writes "app_id" into it.
     */
    private HashMap<String,Object> mParams;

    public StoreRequest() {
        mParams = new HashMap<String,Object>();
    }

    /**
     * With base "B", path "products/P_X" and params {app_id: "a"}, a GET gives
     * "B/products/P_X?app_id=a", while a POST gives only "B/products/P_X".
     */
    public String getAbsoluteURL() {
        StringBuilder url = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();
        url.append(String.format("%s/%s", baseURL, pathForURL));
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            // No "?" is added when there are no parameters.
            if (queryString.length() > 0) {
                url.append(String.format("?%s", queryString));
            }
        }
        return url.toString();
    }

    public String getAppID() {
        return mAppID;
    }

    public String getBaseURL() {
        // In sandbox mode the sandbox URL is used if it is set; otherwise, or outside the sandbox,
        // the main base URL is used.
        String baseURL = null;
        if (BaseKit.usesSandbox())
            baseURL = mSettings.getStringAtPath("Store/Sandbox/BaseURL");
        if (baseURL == null)
            baseURL = mSettings.getStringAtPath("Store/BaseURL");
        return baseURL;
    }

    public byte[] getBodyData() {
        String jsonString = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(jsonString, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getFakeAppID() {
        return mFakeAppID;
    }

    /**
     * Subclasses override this, and the choice also decides whether the parameters travel in the
     * URL or in the body.
     */
    public String getHttpMethod() {
        return "POST";
    }

    /**
     * Subclasses return their path relative to the base URL, as the product requests do.
     */
    public String getPathForURL() {
        return null;
    }

    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        Set<String> keys = mParams.keySet();
        // HashMap key order is unspecified, so parameter order can vary; each key and value is
        // URL-encoded on its own before joining with "&".
        for (String key : keys) {
            Object value = mParams.get(key);
            String stringValue = NSString.getStringWithValue(value);
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(stringValue)));
        }
        return queryString.toString();
    }

    public NSRunLoop getRunLoop() {
        return mRunLoop;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest request = new NSURLRequest();
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        // A fake app ID replaces only this header value; the "app_id" parameter set by setAppID is
        // separate.
        String appIdentifier = (mFakeAppID != null) ? mFakeAppID : PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        if (BaseKit.isDebuggable())
            Log.d("StoreRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));

        request.setURL(Uri.parse(requestURL));

        request.setHTTPMethod(httpMethod);
        request.setValueForHTTPHeaderField("Device-Identifier", deviceIdentifier);
        request.setValueForHTTPHeaderField("Device-Type", deviceType);
        request.setValueForHTTPHeaderField("OS-Version", osVersion);
        request.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        request.setValueForHTTPHeaderField("App-Version", appVersion);
        request.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        request.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        // The header is left out when there is no session key.
        if (mSessionKey != null)
            request.setValueForHTTPHeaderField("Session-Key", mSessionKey);

        // The body is the whole parameter map as JSON; Content-Length is the UTF-8 byte count, not
        // the character count.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable()) {
                if (contentType.equals("application/json")) {
                    Log.d("StoreRequest", String.format("jsonParams: %s", new String(bodyData)));
                }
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

    /**
     * Passing null clears the field but leaves any "app_id" parameter from an earlier call in
     * place.
     */
    public void setAppID(String appID) {
        mAppID = appID;
        if (mAppID != null)
            mParams.put("app_id", mAppID);
    }

    public void setFakeAppID(String fakeAppID) {
        mFakeAppID = fakeAppID;
    }

    public void setRunLoop(NSRunLoop runLoop) {
        mRunLoop = runLoop;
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
