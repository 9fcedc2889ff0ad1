package net.jalsavo.basekit;

import android.net.Uri;

import java.util.HashMap;

public class BKScriptUploader {
    private BKScriptContext mContext;

    public BKScriptUploader(BKScriptContext context) {
        mContext = context;
    }

    /**
     * Builds a request from the "method", "body" and "headers" options. A missing method or body
     * leaves the request's own default.
     */
    private NSURLRequest getRequestForURL(Uri url, HashMap<String, Object> options) {
        NSURLRequest request = new NSURLRequest();

        String method = NSDictionary.getStringForKey(options, "method");
        String body = NSDictionary.getStringForKey(options, "body");
        HashMap headers = NSDictionary.getDictionaryForKey(options, "headers");

        request.setURL(url);
        if(method != null) request.setHTTPMethod(method);
        // getBytes() with no argument encodes the body in the platform default charset.
        if(body != null) request.setHTTPBody(body.getBytes());

        // region Headers

        HashMap<String, String> headerMap = NSDictionary.safeDictionary(headers);
        for(String key: headerMap.keySet()) {
            request.setValueForHTTPHeaderField(key, headerMap.get(key));
        }

        // endregion

        return (request);
    }

    /**
     * The parameters are final so the anonymous Runnable can capture them. The file is the
     * request's body (POST unless the options name a method); the block gets data (none) when
     * the server took it (a 2xx answer), else null.
     */
    public void uploadFileToURL(final Uri url, final String path, final HashMap<String, Object> options, final RunBlock block) {
        mContext.addOperation(new Runnable() {
            @Override
            public void run() {
                NSURLRequest request = getRequestForURL(url, options);
                if (NSDictionary.getStringForKey(options, "method") == null) request.setHTTPMethod("POST");
                request.setHTTPBody(NSData.getDataWithContentsOfFile(path));
                new BKFetchRequest(mContext, request).sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
                    @Override
                    public void onComplete(BKFetchResponse response, BKFetchError error) {
                        block.run(response != null && response.ok() ? new byte[0] : null);
                    }
                });
            }
        });
    }
}
