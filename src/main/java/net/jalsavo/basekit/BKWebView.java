/*
 * Wraps WKWebView and passes the engine's callbacks for fullscreen, page loads, script messages
 * and scrolling on to an optional Delegate. Each callback is skipped quietly when no delegate is
 * set. Console messages are not forwarded; they are formatted with their level and the current
 * page's host and written to the shared app delegate's log. When the error page is hidden, a
 * failed main-frame load replaces the content with an empty HTML document before the delegate
 * hears of the failure. Constructors without an AttributeSet run initAttributes and initSubviews
 * at once, while inflated views run them in onFinishInflate.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

public class BKWebView extends WKWebView {
    private Delegate mDelegate;
    private BKWebProcessPool mProcessPool;
    private boolean mErrorPageHidden;

    /**
     * Extending the scroll-view delegate lets one listener receive the scroll callbacks forwarded
     * by scrollViewDidScroll as well as the web callbacks.
     */
    public interface Delegate extends UIScrollView.Delegate {
        void webViewDidBeginFullscreen(BKWebView webView);
        void webViewDidEndFullscreen(BKWebView webView);
        void webViewDidReceiveMessageForName(BKWebView webView, String messageName, String messageContents);
        void webViewDidStartLoadingURL(BKWebView webView, Uri URL, boolean isMainFrame);
        boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri URL, boolean isMainFrame);
        void webViewDidFinishLoadingURL(BKWebView webView, Uri URL, boolean isMainFrame);
        void webViewDidFailToLoadURLWithError(BKWebView webView, Uri URL, boolean isMainFrame, int errorCode);
    }

    public BKWebView(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    /**
     * Used by layout inflation; the init hooks are not run here but later in onFinishInflate, once
     * child views exist.
     */
    public BKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKWebView(Context context, BKWebViewConfiguration configuration) {
        // The configuration must be non-null, because its wrapped WKWebViewConfiguration is read
        // before the superclass is built.
        super(context, configuration.getConfiguration());
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, Rect frame, BKWebViewConfiguration configuration) {
        super(context, frame, configuration.getConfiguration());
        initAttributes();
        initSubviews();
    }

    /**
     * Builds a Chrome-style user agent from the current system version, ending in "Mobile
     * Safari/537.36" on phones and "Safari/537.36" otherwise; with system version 10 on a phone
     * the string begins "Mozilla/5.0 (Linux; Android 10) ".
     */
    public static String getBrowserUserAgent() {
        String defaultUserAgent = (BaseKit.isPhone() ? "Mobile Safari" : "Safari");
        return "Mozilla/5.0 (Linux; Android " + UIDevice.getCurrentDevice().getSystemVersion() + ") " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.106 " + defaultUserAgent + "/537.36";
    }

    /**
     * Produces "[level - host] message", dropping the " - host" part when there is no URL or the
     * URL has no host; level "error", host example.com and message "x" give "[error - example.com]
     * x".
     */
    private void writeConsoleMessageForLevel(String level, String message, Uri baseURL) {
        String host = null;
        if (baseURL != null) {
            host = baseURL.getHost();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(level);
        if (host != null) {
            sb.append(" - ").append(host);
        }
        sb.append("] ").append(message);
        BKAppDelegate.getSharedDelegate().writeLogMessage(sb.toString());
    }

    @Override
    public void didBeginFullscreen() {
        if (mDelegate != null) {
            mDelegate.webViewDidBeginFullscreen(this);
        }
    }

    @Override
    public void didEndFullscreen() {
        if (mDelegate != null) {
            mDelegate.webViewDidEndFullscreen(this);
        }
    }

    @Override
    public void didFailToLoadURLWithError(Uri URL, boolean isMainFrame, int errorCode) {
        // Only a main-frame failure swaps the content; failures in subframes reach the delegate
        // alone.
        if (isMainFrame) {
            if (mErrorPageHidden) {
                String html = "<html></html>";
                loadHtmlString(html, null);
            }
        }
        if (mDelegate != null) {
            mDelegate.webViewDidFailToLoadURLWithError(this, URL, isMainFrame, errorCode);
        }
    }

    @Override
    public void didFinishLoadingURL(Uri URL, boolean isMainFrame) {
        if (mDelegate != null) {
            mDelegate.webViewDidFinishLoadingURL(this, URL, isMainFrame);
        }
    }

    @Override
    public void didReceiveConsoleMessageForLevel(String level, String message) {
        // The host in the log line comes from the URL the view is showing when the message
        // arrives.
        Uri baseURL = getURL();
        writeConsoleMessageForLevel(level, message, baseURL);
    }

    @Override
    public void didReceiveMessageForName(String messageName, String messageContents) {
        if (mDelegate != null) {
            mDelegate.webViewDidReceiveMessageForName(this, messageName, messageContents);
        }
    }

    @Override
    public void didStartLoadingURL(Uri URL, boolean isMainFrame) {
        if (mDelegate != null) {
            mDelegate.webViewDidStartLoadingURL(this, URL, isMainFrame);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public BKWebProcessPool getProcessPool() {
        return mProcessPool;
    }

    /**
     * Empty hook for subclasses, called from constructors; an override runs before the subclass's
     * own field initializers, so it must not rely on them.
     */
    public void initAttributes() {

    }

    /**
     * Empty hook for subclasses, called at the same points as initAttributes and always just after
     * it.
     */
    public void initSubviews() {

    }

    public boolean isErrorPageHidden() {
        return mErrorPageHidden;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initAttributes();
        initSubviews();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void scrollViewDidScroll() {
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(this);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setErrorPageHidden(boolean errorPageHidden) {
        mErrorPageHidden = errorPageHidden;
    }

    public void setProcessPool(BKWebProcessPool processPool) {
        mProcessPool = processPool;
    }

    /**
     * With a delegate, the delegate alone decides whether the load proceeds; without one, the base
     * class decides.
     */
    @Override
    public boolean shouldStartLoadingWithURL(Uri URL, boolean isMainFrame) {
        if (mDelegate != null) {
            return mDelegate.webViewShouldStartLoadingWithURL(this, URL, isMainFrame);
        } else {
            return super.shouldStartLoadingWithURL(URL, isMainFrame);
        }
    }
}
