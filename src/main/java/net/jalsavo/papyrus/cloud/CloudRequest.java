/*
 * Base of the cloud API requests: subclasses override getPathForURL, getHttpMethod, getContentType
 * or getBodyData, and getURLRequest assembles the final NSURLRequest from them. The parameters
 * live in one map that becomes a query string for GET and DELETE or a JSON body for POST and PUT.
 * The base URL comes from the app settings, with a sandbox override. Every request carries device
 * and app identification headers, plus the session key when a session is attached.
 */
package net.jalsavo.papyrus.cloud;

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

public class CloudRequest {
    private HashMap<String, Object> mParams;
    private CloudSession mSession;
    private AppSettings mSettings;
    private NSRunLoop mRunLoop;
    private String mAppID;

    public CloudRequest() {
        mParams = new HashMap<String, Object>();
        // The settings default to the main app settings; setSettings can replace them before the
        // URL is built.
        mSettings = AppSettings.getMainSettings();
    }

    //============================================================================================================================
//  Accessors
//============================================================================================================================
    public String getAbsoluteURL() {
        StringBuilder sb = new StringBuilder();
        String baseURL = getBaseURL();
        String pathForURL = getPathForURL();
        String httpMethod = getHttpMethod();

        // Base and path are joined with exactly one slash, so base B and path 42/profile give
        // B/42/profile, and a base ending in a slash would produce a double slash.
        sb.append(String.format("%s/%s", baseURL, pathForURL));
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            if (queryString.length() > 0) {
                sb.append(String.format("?%s", queryString));
            }
        } else if (mAppID != null) {
            sb.append(String.format("?app_id=%s", mAppID));
        }
        return sb.toString();
    }

    public String getAppID() {
        return mAppID;
    }

    public String getBaseURL() {
        // The sandbox URL is used only when sandbox mode is on and that setting exists; otherwise
        // the main BaseURL is returned.
        if (BaseKit.usesSandbox()) {
            String baseURL = mSettings.getStringAtPath("Cloud/Sandbox/BaseURL");
            if (baseURL != null) {
                return baseURL;
            }
        }
        return mSettings.getStringAtPath("Cloud/BaseURL");
    }

    public byte[] getBodyData() {
        // This is always JSON, whatever getContentType says; CloudMultipartRequest overrides it
        // and wraps this JSON in a part.
        String bodyString = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(bodyString, "UTF-8");
    }

    public String getContentType() {
        return "application/json";
    }

    public String getHttpMethod() {
        return "POST";
    }

    public String getPathForURL() {
        // A null here is formatted as the text null, so the URL would end in /null unless a
        // subclass supplies a path.
        return null;
    }

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();

        // Each value is converted to text before both sides are URL-encoded, and the pairs follow
        // HashMap order.
        for (String key : mParams.keySet()) {
            String value = NSString.getStringWithValue(mParams.get(key));
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }
        return sb.toString();
    }

    public NSRunLoop getRunLoop() {
        return mRunLoop;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public AppSettings getSettings() {
        return mSettings;
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest urlRequest = new NSURLRequest();

        // 요청 매개변수 지정
        String absoluteURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        // Device and app values are read on every call, so a request reflects the device and app
        // state at the moment it is built.
        String deviceID = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();

        if (BaseKit.isDebuggable()) {
            Log.d("CloudRequest", String.format("requestURL : %s (%s)", absoluteURL, httpMethod));
        }

        // URLRequest 생성
        urlRequest.setURL(Uri.parse(absoluteURL));
        urlRequest.setHTTPMethod(httpMethod);

        // URLRequest 헤더 필드 지정
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", deviceID);
        urlRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        urlRequest.setValueForHTTPHeaderField("OS-Version", osVersion);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", appIdentifier);
        urlRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        // Connection close asks the server not to keep the socket open for reuse, and no-cache
        // asks caches to revalidate instead of serving a stored reply.
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // 세션 키 추가
        if (mSession != null) {
            // Without a session no Session-Key header is sent, and getUserID reports anonymous.
            urlRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        }

        // 요청 매개변수 적용
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            // getBodyData is called once and the same bytes feed both the Content-Length header
            // and the body, so the two always match.
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            String length = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                String string = new String(bodyData);
                Log.d("CloudRequest", String.format("jsonParams: %s", string));
            }
            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", length);
            urlRequest.setHTTPBody(bodyData);
        }
        return urlRequest;
    }

    public String getUserID() {
        if (mSession != null) {
            return mSession.getUserID();
        }
        // Requests without a session use the literal user ID anonymous, which path-building
        // subclasses put into their URLs.
        return "anonymous";
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }
//============================================================================================================================
//  Methods
//============================================================================================================================

    public boolean isRelatedToItem(CloudItem item) {
        // The base request is not related to any item.
        return false;
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    public void setAppID(String appID) {
        mAppID = appID;
        // A null app ID clears the field but leaves any app_id already in the parameter map.
        if (mAppID != null) {
            mParams.put("app_id", mAppID);
        }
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

    public void setValueForKey(String key, Object object) {
        mParams.put(key, object);
    }
}
