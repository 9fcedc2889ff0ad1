package net.jalsavo.basekit;

import android.webkit.JavascriptInterface;

/**
 * A script message handler added to a web view under its name: the page sends with
 * window.NAME.postMessage(message), and onMessage receives it on the main thread.
 */
public abstract class JavascriptBridge {

    private final String mName;

    public JavascriptBridge(String name) {
        mName = name;
    }

    public abstract void onMessage(String name, String message);

    /**
     * Called by the page, on the web view's script thread.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                onMessage(mName, message);
            }
        });
    }
}
