/*
 * Holds a response's URL, numeric status code and header map, fixed at construction and read back
 * through getters; the header map is kept as passed, not copied.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.util.HashMap;

public class NSURLResponse {

    private Uri mURL;
    private int mStatusCode;
    private HashMap<String, String> mHeaderFields;

    public NSURLResponse(Uri url, int statusCode, HashMap<String, String> headerFields) {
        mURL = url;
        mStatusCode = statusCode;
        mHeaderFields = headerFields;
    }

    public HashMap<String, String> getAllHeaderFields() {
        return mHeaderFields;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Uri getURL() {
        return mURL;
    }
}
