/*
 * Wraps an NSURLRequest and its parameter map as a script object. The constructor copies url,
 * method, headers, body and params onto it once, so they are snapshots taken at construction.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class BKHttpRequest extends JSObject implements BKHttpRequestExport {

    private NSURLRequest mRequest;
    private HashMap<String, Object> mParams;

    public BKHttpRequest(BKScriptContext context, NSURLRequest request, HashMap<String,Object> params) {
        super(context, BKHttpRequest.class);
        mRequest = request;
        mParams = params;

        JSObjectUtils.setValueForKey(context, this, "url", url());
        JSObjectUtils.setValueForKey(context, this, "method", method());
        JSObjectUtils.setValueForKey(context, this, "headers", headers());
        JSObjectUtils.setValueForKey(context, this, "body", body());
        JSObjectUtils.setValueForKey(context, this, "params", params());
    }

    public String body() {
        // The raw body goes through NSData.safeData and is then turned into a string, so scripts
        // see the body as text.
        return NSString.getStringWithData(NSData.safeData(mRequest.getHTTPBody()));
    }

    public HashMap<String, String> headers() {
        return mRequest.getAllHTTPHeaderField();
    }

    public String method() {
        return mRequest.getHTTPMethod();
    }

    public HashMap<String,Object> params() {
        return mParams;
    }

    public String url() {
        return NSURL.getAbsoluteString(mRequest.getURL());
    }
}
