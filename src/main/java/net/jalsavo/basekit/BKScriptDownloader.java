/*
 * Downloads a URL to a file for scripts. It builds a request from an options map with the keys
 * method, body and headers, and queues the send as an operation on the script context. When the
 * fetch completes, a successful response body is written to the file path before the caller's
 * handler gets the bytes; on failure the handler gets null.
 */
package net.jalsavo.basekit;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;

public class BKScriptDownloader {

    private BKScriptContext mContext;

    public BKScriptDownloader(BKScriptContext context) {
        mContext = context;
    }

    /**
     * Options the map does not hold leave the request's defaults in place. The body is encoded
     * with String.getBytes and so uses the platform default charset.
     */
    private NSURLRequest getRequestForURL(Uri url, HashMap<String, Object> options) {
        NSURLRequest request = new NSURLRequest();

        String method = NSDictionary.getStringForKey(options, "method");
        String bodyStr = NSDictionary.getStringForKey(options, "body");
        HashMap headerDict = NSDictionary.getDictionaryForKey(options, "headers");

        request.setURL(url);
        if (method != null) {
            request.setHTTPMethod(method);
        }
        if (bodyStr != null) {
            request.setHTTPBody(bodyStr.getBytes());
        }

        for (Iterator iterator = NSDictionary.safeDictionary(headerDict).keySet().iterator(); iterator.hasNext();) {
            // Each header name and value is cast to String, so a non-string entry throws
            // ClassCastException while the request is built.
            String field = (String) iterator.next();
            request.setValueForHTTPHeaderField(field, (String) headerDict.get(field));
        }

        return request;
    }

    /**
     * Runs as an operation on the context and sends the request the options describe. The handler
     * is always called, with the bytes of a 2xx answer or with null. The file is written only when
     * data is non-null.
     */
    public void downloadFileAtURL(Uri url, String filePath, HashMap<String, Object> options, RunBlock handler) {
        Runnable fn = new Runnable() {
            @Override
            public void run() {
                new BKFetchRequest(mContext, getRequestForURL(url, options)).sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
                    @Override
                    public void onComplete(BKFetchResponse response, BKFetchError error) {
                        // data is null both when the fetch fails with no response and when the
                        // response is not ok.
                        byte[] data = (response != null && response.ok()) ? DataUtils.getDataWithArray(response.getData()) : null;

                        // The file is written before the handler runs, so the file is already
                        // there when the handler sees non-null data.
                        if (data != null) NSData.writeToFile(data, filePath, true);
                        handler.run(data);
                    }
                });
            }
        };
        mContext.addOperation(fn);
    }
}
