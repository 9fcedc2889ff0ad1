package net.jalsavo.basekit;

import android.net.Uri;

import java.util.HashMap;

/**
 * An HTTP request for NSURLConnection: URL, method ("GET" unless set), header fields and body.
 */
public class NSURLRequest {

    private Uri mURL;
    private String mHTTPMethod;
    private byte[] mHTTPBody;
    private HashMap<String, String> mHeaderFields;

    public NSURLRequest() {
        mHTTPMethod = "GET";
        mHeaderFields = new HashMap<>();
    }

    public static NSURLRequest getRequestWithURL(Uri url) {
        NSURLRequest request = new NSURLRequest();
        request.setURL(url);
        return request;
    }

    /**
     * The map itself, not a copy.
     */
    public HashMap<String, String> getAllHTTPHeaderField() {
        return mHeaderFields;
    }

    public byte[] getHTTPBody() {
        return mHTTPBody;
    }

    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    public Uri getURL() {
        return mURL;
    }

    public void setHTTPBody(byte[] body) {
        mHTTPBody = body;
    }

    public void setHTTPMethod(String method) {
        mHTTPMethod = method;
    }

    public void setURL(Uri url) {
        mURL = url;
    }

    /**
     * The field name comes first, then its value. A null value removes the field.
     */
    public void setValueForHTTPHeaderField(String field, String value) {
        if (value != null) {
            mHeaderFields.put(field, value);
        } else {
            mHeaderFields.remove(field);
        }
    }
}
