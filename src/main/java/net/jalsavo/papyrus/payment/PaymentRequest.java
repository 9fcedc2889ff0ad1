/*
 * Describes one call to the payment server: a parameter map plus method, session key and settings.
 * getURLRequest turns these into an NSURLRequest carrying device and app headers. The URL is the
 * configured base URL plus a fixed path. Parameters go into the query string or a JSON body
 * depending on getHttpMethod, which is GET here and can be overridden. setSettings must come
 * before any URL is built. isRedirectURL and handleOpenURL recognise a returning payment URL and
 * pass its three-digit status to a handler.
 */
package net.jalsavo.papyrus.payment;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSURLRequest;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.app.AppSettings;

public class PaymentRequest {
    private AppSettings mSettings;
    /**
     * With GET or DELETE these become the query string, and with POST or PUT the JSON body. Other
     * methods send them in neither place.
     */
    private HashMap<String,Object> mParams;
    private String mAppID;
    private String mMethod;
    private String mSessionKey;

    public PaymentRequest() {
        mParams = new HashMap<>();
    }


    public AppSettings getSettings() { return mSettings; }

    public void setSettings(AppSettings settings) {
        mSettings = settings;
    }

    public String getMethod() { return mMethod; }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getSessionKey() { return mSessionKey; }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getAppID() { return mAppID; }

    public void setAppID(String appID) {
        mAppID = appID;

        // A null app ID leaves any earlier app_id entry in place; only removeValueForKey clears
        // it.
        if (mAppID != null) {
            mParams.put("app_id", mAppID);
        }
    }

    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }

    public Object getValueForKey(String key) {
        return mParams.get(key);
    }

    public void removeValueForKey(String key) {
        mParams.remove(key);
    }

    /**
     * Joins URL-encoded key=value pairs with & in HashMap iteration order, which is unspecified.
     * Two entries give k1=v1&k2=v2 in some order, with no leading &. Values are turned into text
     * by NSString.getStringWithValue.
     */
    public String getQueryString() {
        StringBuilder builder = new StringBuilder();
        Iterator it = mParams.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String value = NSString.getStringWithValue(mParams.get(key));
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(value)));
        }
        return builder.toString();
    }

    public String getBaseURL() {
        // In sandbox mode Store/Payment/Sandbox/URL is used when present; otherwise
        // Store/Payment/URL is used. A null mSettings throws here.
        if (BaseKit.usesSandbox()) {
            String value = mSettings.getStringAtPath("Store/Payment/Sandbox/URL");
            if (value != null) {
                return value;
            }
        }
        return mSettings.getStringAtPath("Store/Payment/URL");
    }

    public String getPathForURL() {
        return "payments/index.php";
    }

    public String getAbsoluteURL() {
        StringBuilder result = new StringBuilder();

        String baseURL = getBaseURL();
        String path = getPathForURL();
        String httpMethod = getHttpMethod();

        // A base B gives B/payments/index.php; a slash is always inserted between them.
        result.append(String.format("%s/%s", baseURL, path));
        if (httpMethod.equals("GET") || httpMethod.equals("DELETE")) {
            String queryString = getQueryString();
            // No ? is added when there are no parameters.
            if (queryString.length() > 0) {
                result.append(String.format("?%s", queryString));
            }
        }

        return result.toString();
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getContentType() {
        return "application/json";
    }

    public byte[] getBodyData() {
        String jsonString = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(jsonString, "UTF-8");
    }

    public NSURLRequest getURLRequest() {
        NSURLRequest urlRequest = new NSURLRequest();

        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String uuid = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String model = UIDevice.getCurrentDevice().getType();
        String systemVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String app_id = PapyrusAppInfo.getSharedInfo().getAppID();
        String version = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbml_version = PapyrusSbmlView.getSbmlVersion();
        String environment = BaseKit.usesSandbox() ? "Sandbox" : "Production";

        // Request details are logged only in debuggable builds.
        if (BaseKit.isDebuggable()) {
            Log.d("PaymentRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        urlRequest.setURL(Uri.parse(requestURL));
        urlRequest.setHTTPMethod(httpMethod);
        urlRequest.setValueForHTTPHeaderField("Payment-Environment", environment);
        urlRequest.setValueForHTTPHeaderField("Payment-Method", mMethod);
        urlRequest.setValueForHTTPHeaderField("Device-Identifier", uuid);
        urlRequest.setValueForHTTPHeaderField("Device-Type", model);
        urlRequest.setValueForHTTPHeaderField("OS-Version", systemVersion);
        urlRequest.setValueForHTTPHeaderField("App-Identifier", app_id);
        urlRequest.setValueForHTTPHeaderField("App-Version", version);
        urlRequest.setValueForHTTPHeaderField("Sbml-Version", sbml_version);
        urlRequest.setValueForHTTPHeaderField("Connection", "close");
        urlRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");

        // Session-Key is sent only once a session key has been set.
        if (mSessionKey != null) {
            urlRequest.setValueForHTTPHeaderField("Session-Key", mSessionKey);
        }

        // Only POST and PUT carry a body. Content-Length counts the UTF-8 bytes, not characters,
        // so "é" counts 2.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();

            String contentLength = String.valueOf(bodyData.length);

            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("PaymentRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            urlRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            urlRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            urlRequest.setHTTPBody(bodyData);
        }

        return urlRequest;
    }

    public boolean isRedirectURL(Uri URL) {
        String host = URL.getHost();
        // Matches on the host alone, so any URL whose host is exactly payment counts, whatever its
        // scheme or path.
        if ("payment".equals(host)) {
            return true;
        }
        return false;
    }

    public void handleOpenURL(Uri URL, RunBlock handler) {
        String urlString = NSURL.getAbsoluteString(URL);
        // The greedy .+ makes group 1 the last run of three digits after the first character. A
        // URL ending in /status/404 gives 404.
        String httpStatusString = NSString.searchStringWithPattern(urlString, ".+([0-9]{3})", 1);
        int httpStatus = NSString.integerValue(httpStatusString);
        handler.run(httpStatus);
    }
}
