/*
 * Exposes a parsed Uri to scripts. The constructor copies scheme, host, port, path and query onto
 * the script object once, and params parses any query string into a script value.
 */
package net.jalsavo.basekit;

import android.net.Uri;

public class BKFetchUrl extends JSObject implements BKFetchUrlExport {

    private Uri mURL;

    public BKFetchUrl(BKScriptContext context, Uri uri) {
        super(context, BKFetchUrlExport.class);
        mURL = uri;
        JSObjectUtils.setValueForKey(context, this, "scheme", scheme());
        JSObjectUtils.setValueForKey(context, this, "host", host());
        JSObjectUtils.setValueForKey(context, this, "port", port());
        JSObjectUtils.setValueForKey(context, this, "path", path());
        JSObjectUtils.setValueForKey(context, this, "query", query());
    }

    public String host() {
        return mURL.getHost();
    }

    @Override
    public Object params(String query) {
        // Parses the string passed in, not this URL's own query.
        return toValue(NSURL.parseParams(query));
    }

    public String path() {
        return mURL.getPath();
    }

    public int port() {
        // Android's Uri.getPort returns -1 when the URI names no port.
        return mURL.getPort();
    }

    public String query() {
        return NSURL.getQuery(mURL);
    }

    public String scheme() {
        return mURL.getScheme();
    }
}
