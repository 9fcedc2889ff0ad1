/*
 * Sends caller-given values by POST to a fixed absolute URL. The constructor passes every postData
 * entry to the inherited setValueForKey, so postData must not be null. getAbsoluteURL returns the
 * whole stored URL.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.NSURL;

public class GenericDataRequest extends StoreDataRequest {

    private Uri mURL;
    private HashMap<String,Object> mPostData;

    public GenericDataRequest(Uri url, HashMap<String,Object> postData) {
        mURL = url;
        mPostData = postData;

        for (String key : postData.keySet()) {
            setValueForKey(key, postData.get(key));
        }
    }

    @Override
    public String getAbsoluteURL() {
        return NSURL.getAbsoluteString(mURL);
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return mURL.getPath();
    }

    public HashMap<String,Object> getPostData() {
        return mPostData;
    }

    public Uri getURL() {
        return mURL;
    }

}
