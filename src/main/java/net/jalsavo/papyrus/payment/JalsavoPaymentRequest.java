/*
 * Base for payment server requests: it holds the parameters, session, run loop, app id and
 * settings and turns them into an NSURLRequest. Subclasses override getHttpMethod and
 * getPathForURL. getAbsoluteURL joins the base URL from settings with the path. For GET and DELETE
 * it adds every parameter as a query string; for other methods the parameters go in the JSON body
 * and only app_id goes in the query. getURLRequest adds device and app headers, a session key when
 * a session is set, and the body with its headers for POST and PUT.
 */
package net.jalsavo.papyrus.payment;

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
import net.jalsavo.papyrus.cloud.CloudSession;

public class JalsavoPaymentRequest
{
    private AppSettings mSettings;
    private CloudSession mSession;
    private NSRunLoop mRunLoop;
    private String mAppID;
    private HashMap<String, Object> mParams = new HashMap<String, Object>();
    
    public JalsavoPaymentRequest()
    {
    	// Settings default to the main settings, and setSettings can replace them before the URL
    	// is built.
    	mSettings = AppSettings.getMainSettings();
    }
    
    public String getAbsoluteURL()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	String baseUrl = getBaseURL();
    	String pathForUrl = getPathForURL();
    	String httpMethod = getHttpMethod();
    	
    	// With base B and path "u1/coupons" this gives "B/u1/coupons".
    	sb.append(String.format("%s/%s", baseUrl, pathForUrl));
    	
    	// For a GET with location 0 and length 20 this appends "?location=0&length=20", in the
    	// map's iteration order.
    	if (httpMethod.equals("GET") ||
    		httpMethod.equals("DELETE"))
    	{
    		String queryString = getQueryString();
        	if (queryString.length() > 0)
        		sb.append(String.format("?%s", queryString));
    	}
    	else
    	{
    		// For body methods, setAppID has also put app_id into the parameters, so it is sent in
    		// both the query and the body.
    		if (mAppID != null)
    			sb.append(String.format("?app_id=%s", mAppID));
    	}
    	
    	return sb.toString();
    }
    
    public String getAppID()
    {
        return mAppID;
    }
    
    public String getBaseURL()
    {
    	String result = null;

    	// The sandbox URL is used only in sandbox mode. If that key is missing the production key
    	// is used, and the result is null when neither is set.
    	if (BaseKit.usesSandbox()) {
        	result = mSettings.getStringAtPath("Payment/Sandbox/BaseURL");
        }
    
        if (result == null) {
        	result = mSettings.getStringAtPath("Payment/BaseURL");
        }
    	
    	return result;
    }

    public byte[] getBodyData()
    {
        // The whole parameter map is sent as JSON in UTF-8.
        String jsonParams = BKJsonWriter.stringWithValue(mParams);
        return NSString.getDataUsingEncoding(jsonParams, "UTF-8");
    }
    
    public String getContentType()
    {
        return "application/json";
    }
    
    public String getHttpMethod()
    {
        return "POST";
    }

    public String getPathForURL()
    {
        // Subclasses override this; the base returns null.
        return null;
    }
    
    public String getQueryString()
    {
        StringBuilder sb = new StringBuilder();
        
        // Keys follow HashMap iteration order, not insertion order. Each key and value is
        // URL-encoded and the pairs are joined with "&", so an empty map gives "" and no "?" is
        // added.
        Set<String> keySet = mParams.keySet();
        
        for (String key : keySet)
		{
        	Object value = mParams.get(key);
        	String str = NSString.getStringWithValue(value);
        	
        	if (sb.length() > 0)
        		sb.append("&");
        	
        	sb.append(String.format("%s=%s", NSString.URLEncodedString(key), NSString.URLEncodedString(str)));
		}
        
        return sb.toString();
    }
    
    public NSRunLoop getRunLoop()
    {
        return mRunLoop;
    }
    
    public CloudSession getSession()
    {
        return mSession;
    }
    
    public AppSettings getSettings()
    {
    	return mSettings;
    }
    
    public NSURLRequest getURLRequest()
    {
        NSURLRequest connectionRequest = new NSURLRequest();
        
        String requestURL = getAbsoluteURL();
        String httpMethod = getHttpMethod();
        String uniqueIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String systemVersion = UIDevice.getCurrentDevice().getSystemVersion();
        String appId = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = PapyrusSbmlView.getSbmlVersion();
        
        if (BaseKit.isDebuggable()) {
            Log.d("JalsavoPaymentRequest", String.format("requestURL : %s (%s)", requestURL, httpMethod));
        }

        connectionRequest.setURL(Uri.parse(requestURL));
        connectionRequest.setHTTPMethod(httpMethod);
        connectionRequest.setValueForHTTPHeaderField("Device-Identifier", uniqueIdentifier);
        connectionRequest.setValueForHTTPHeaderField("Device-Type", deviceType);
        connectionRequest.setValueForHTTPHeaderField("OS-Version", systemVersion);
        connectionRequest.setValueForHTTPHeaderField("App-Identifier", appId);
        connectionRequest.setValueForHTTPHeaderField("App-Version", appVersion);
        connectionRequest.setValueForHTTPHeaderField("Sbml-Version", sbmlVersion);
        connectionRequest.setValueForHTTPHeaderField("Connection", "close");
        connectionRequest.setValueForHTTPHeaderField("Cache-Control", "no-cache");
        
        // The Session-Key header is sent only when a session is set.
        if (mSession != null)
            connectionRequest.setValueForHTTPHeaderField("Session-Key", mSession.getSessionKey());
        
        if (httpMethod.equals("POST") || httpMethod.equals("PUT"))
        {
            String contentType = getContentType();
            byte[] bodyData = getBodyData();
            // Content-Length counts the bytes of the UTF-8 body, not its characters.
            String contentLength = String.valueOf(bodyData.length);
            
            if (BaseKit.isDebuggable() && contentType.equals("application/json")) {
                Log.d("JalsavoPaymentRequest", String.format("jsonParams: %s", new String(bodyData)));
            }

            connectionRequest.setValueForHTTPHeaderField("Content-Type", contentType);
            connectionRequest.setValueForHTTPHeaderField("Content-Length", contentLength);
            connectionRequest.setHTTPBody(bodyData);
        }
        
        return connectionRequest;
    }
    
    public String getUserID()
    {
        if (mSession != null)
            return mSession.getUserID();
        
        // Used in subclass URL paths when no session is set.
        return "anonymous";
    }
    
    public Object getValueForKey(String key)
    {
        return mParams.get(key);
    }
    
    public void removeValue(String key)
    {
        mParams.remove(key);
    }

    public void setAppID(String appID)
    {
        mAppID = appID;
        // A null appID clears mAppID but keeps any app_id parameter set earlier.
        if (appID != null)
            mParams.put("app_id", appID);
    }

    public void setRunLoop(NSRunLoop runLoop)
    {
        mRunLoop = runLoop;
    }
    
    public void setSession(CloudSession session)
    {
        mSession = session;
    }
    
    public void setSettings(AppSettings settings) 
    {    
    	mSettings = settings;
    }
    
    public void setValueForKey(String key, Object value) {
        mParams.put(key, value);
    }
}
