/*
 * Wraps a local HTTP server that serves files under a base path using the given cipher key, and
 * builds loopback URLs for them. start records the port returned by startup and reports success
 * when it is positive. getURLWithFilename embeds that port and the URL-encoded filename, so it
 * yields usable URLs only between start and stop, which resets the port to 0.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.errs.HttpServer;

public class PapyrusMediaRelayServer {
    private String mBasePath;
    private byte[] mCipherKey;
    private HttpServer mDaemon;
    private int mPort;

    public PapyrusMediaRelayServer(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        mDaemon = new HttpServer();
    }

    public Uri getURLWithFilename(String filename) {
        return NSURL.getURLWithString(String.format("http://127.0.0.1:%d/%s", mPort, NSString.URLEncodedString(filename)));
    }

    public boolean start() {
        mPort = mDaemon.startup(mBasePath, mCipherKey);
        return mPort > 0 ? true : false;
    }

    public void stop() {
        mDaemon.shutdown();
        mPort = 0;
    }
}
