/*
 * Wraps a URL response and its body bytes as a script object, with the body handled by
 * BKFetchBody. The constructor copies ok, status, statusText, url and headers onto the script
 * object once, so they are snapshots taken at construction.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKFetchResponse extends BKFetchBody implements BKFetchResponseExport {

    private NSURLResponse mResponse;

    public BKFetchResponse(BKScriptContext context, NSURLResponse response, ArrayList<Byte> bytes) {
        super(context, BKFetchResponseExport.class, bytes);
        // Set before the property copies below, since each getter reads it.
        mResponse = response;
        JSObjectUtils.setValueForKey(context, this, "ok", ok());
        JSObjectUtils.setValueForKey(context, this, "status", status());
        JSObjectUtils.setValueForKey(context, this, "statusText", statusText());
        JSObjectUtils.setValueForKey(context, this, "url", url());
        JSObjectUtils.setValueForKey(context, this, "headers", headers());
    }

    public HashMap<String, String> headers() {
        return mResponse.getAllHeaderFields();
    }

    public boolean ok() {
        // Integer division groups statuses by hundred: 204 / 100 = 2 gives true, while 304 / 100 =
        // 3 gives false.
        return (mResponse.getStatusCode() / 100) == 2;
    }

    public int status() {
        return mResponse.getStatusCode();
    }

    public String statusText() {
        return "";
    }

    public String url() {
        return NSURL.getAbsoluteString(mResponse.getURL());
    }
}
