/*
 * Hosts a web view that loads a cloud login request, optionally below a navigation bar shown as a
 * popup. The web view and navigation bar are supplied through setters; initSubviews then makes
 * this view the web view's delegate, so the web view must be set before it runs.
 * loadRequestWithHandler decides whether the bar shows, lays out the web view to match, refreshes
 * the bar and only then loads the request. Navigation is filtered in
 * webViewShouldStartLoadingWithURL, while the scroll and other web view callbacks do nothing.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.cloud.AuthRequest;

public class CloudAuthBaseView extends StoreBaseView implements BKWebView.Delegate {

    /**
     * Read only when a request is loaded, so changing it affects the layout from the next
     * loadRequestWithHandler call on.
     */
    private boolean mHidesNavibar;
    private BKWebView mWebView;
    private SubViewNavibarView mNavibarView;

    public CloudAuthBaseView(Context context) {
        super(context);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAuthBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CloudAuthBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public static CloudAuthBaseView loadFromXml() {
        // The layout resource is picked by device class, and the loaded root view is expected to
        // be of this type.
        return (CloudAuthBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "cloud_authview_tablet" : "cloud_authview_phone");
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public boolean hidesNavibar() {
        return mHidesNavibar;
    }

    public void initSubviews() {
        super.initSubviews();
        // Throws if setWebView has not been called yet.
        mWebView.setDelegate(this);
        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }
    
    public void loadRequestWithHandler(AuthRequest request) {
        // The bar can be visible only when one exists and hiding is off, which keeps
        // setNavibarVisible from reading a null bar.
        setNavibarVisible((mNavibarView != null) && !mHidesNavibar);
        if (mNavibarView != null)
            this.reloadNavibar();
        mWebView.loadRequest(request.getURLRequest());
    }
    
    public void reloadNavibar() {
        // The bar is detached before it is re-bound to the containing subview and attached again
        // afterwards, and the title is set last so the re-bind does not replace it.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(this.getContainingSubview(), "page");
        mNavibarView.didAppear();
        // The second argument is the fallback text used if the localized string resource is
        // unavailable.
        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_login, "로그인"));
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View zoomView, float scale) {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View zoomView) {
    }

    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        // The bar gets the same delegate, so a bar set after this call keeps whatever delegate it
        // had.
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void setHidesNavibar(boolean hidesNavibar) {
        mHidesNavibar = hidesNavibar;
    }

    public void setNavibarView(SubViewNavibarView navibarView) {
        mNavibarView = navibarView;
    }

    public void setNavibarVisible(boolean visible) {
        // Passing true needs a non-null bar; with bounds 800 high and a bar ending at y 44, the
        // web view frame is (0, 44, width, 756), and passing false gives (0, 0, width, 800).
        float y = visible ? mNavibarView.getFrame().getMaxY() : 0;
        float width = this.getBounds().width;
        float height = this.getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
        mWebView.setFrame(new Rect(0, y, width, height));

        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }

    public void webViewDidBeginFullscreen(BKWebView webView) {
    }

    public void webViewDidEndFullscreen(BKWebView webView) {
    }

    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isMainDocumentURL,
            int error) {
    }

    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isMainDocumentURL) {
    }

    public void webViewDidReceiveMessageForName(BKWebView webView, String message, String name) {
    }

    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isMainDocumentURL) {
    }

    // Web schemes load in place; any other URL is handed to the app and loaded only if the app does not open it.
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url,
            boolean isMainDocumentURL) {
        ArrayList<String> expectedSchemes = NSArray.getArrayWithObjects(new String[] {
                "http", "https", "file", "about"
        });
        // The match is exact and case-sensitive, so "HTTPS" or a relative URL with a null scheme
        // is not in the list and goes to the app first.
        return expectedSchemes.contains(url.getScheme())
                || !((PapyrusAppDelegate) BKAppDelegate.getSharedDelegate()).applicationOpenURL(UIApplication.getSharedApplication(), url, null);
    }
}
