/*
 * A store view that shows a verification web page, optionally under a navigation bar. loadFromXml
 * inflates the device layout, initSubviews links a BKWebViewBridge to the web view, and
 * loadRequestWithHandler lays out the views, starts the load and keeps the handler. URLs the
 * bridge recognises are stopped in webViewShouldStartLoadingWithURL. webViewBridgeSendResult turns
 * a URL-encoded JSON fragment into a map for that handler. The web view must be set before
 * initSubviews and loadRequestWithHandler, which both dereference it.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BKWebViewBridge;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.store.AdultRequest;

public class AdultVerifyBaseView extends StoreBaseView implements BKWebView.Delegate {
    /**
     * The cast assumes the inflated layout's root is an AdultVerifyBaseView; the layout name
     * depends only on the device class.
     */
    public static AdultVerifyBaseView loadFromXml() {
        AdultVerifyBaseView view = null;
        if (BaseKit.isTablet())
            view = (AdultVerifyBaseView) BaseKit.loadFromXml("adult_verifyview_tablet");
        else
            view = (AdultVerifyBaseView) BaseKit.loadFromXml("adult_verifyview_phone");
        return view;
    }

    // Constructors/Destructor
    public AdultVerifyBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public AdultVerifyBaseView(Context context) {
        super(context);
    }

    public AdultVerifyBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdultVerifyBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // No view is offered for zooming.
        return null;
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public boolean hidesNavibar() {
        return mHidesNavibar;
    }

    @Override
    public void initSubviews() {
        // The base setup runs first. The bridge needs mWebView to be non-null here, and
        // setDelegate routes web navigation through webViewShouldStartLoadingWithURL.
        super.initSubviews();

        mWebBridge = new BKWebViewBridge();
        mWebBridge.setWebView(mWebView);
        mWebBridge.setTarget(this);

        mWebView.setDelegate(this);

        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }

    public void loadRequestWithHandler(AdultRequest request, RunBlock handler) {
        // The navibar shows only when one exists and hiding was not requested. The frames are set
        // before loading, and each call replaces the previous handler.
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);
        if (mNavibarView != null)
            reloadNavibar();

        mWebView.loadRequest(request.getURLRequest());

        mHandler = handler;
    }

    /**
     * Needs a non-null mNavibarView, which the caller checks. The disappear, rebind and appear
     * calls reattach the bar to the containing subview under "page", then set the label_payment
     * title with a literal fallback.
     */
    public void reloadNavibar() {
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();

        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_payment, "결제"));
    }

    /**
     * This and the other scroll-view callbacks below have empty bodies, so scroll, zoom and pull
     * events cause no action here.
     */
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        // Passes the same delegate to the navibar so its events reach the same listener.
        super.setDelegate(delegate);

        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void setHidesNavibar(boolean hidesNavibar) {
        mHidesNavibar = hidesNavibar;
    }

    public void setNavibarView(SubViewNavibarView view) {
        mNavibarView = view;
    }

    public void setNavibarVisible(boolean visible) {
        // Calling with visible true needs a navibar. Example: if the bar's maxY is 44 and the
        // bounds are 800 tall, the web view gets (0, 44, width, 756); when hidden it gets (0, 0,
        // width, 800).
        float navibarHeight = visible ? mNavibarView.getFrame().getMaxY() : 0f;

        // frame 설정
        Rect bounds = getBounds();
        float x = 0;
        float y = navibarHeight;
        float width = bounds.width;
        float height = getBounds().height - navibarHeight;
        Rect contentFrame = new Rect(x, y, width, height);

        mWebView.setFrame(contentFrame);

        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    public void setWebView(BKWebView view) {
        mWebView = view;
    }

    public void webViewBridgeSendResult(BKWebViewBridge webBridge, String urlFragment) {
        // The fragment is URL-decoded and parsed as JSON, and the cast expects a top-level object.
        // A null parse skips the handler, and mHandler must already be set by
        // loadRequestWithHandler.
        String text = NSString.URLDecodedString(urlFragment);
        HashMap<String, Object> result = (HashMap<String, Object>) BKJsonParser.parseText(text);

        if (result != null)
            mHandler.run(result);
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainFrame, int error) {
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String message, String name) {
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {
    }

    @Override
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url, boolean mainFrame) {
        // A URL the bridge handles is consumed and not loaded; any other URL loads normally.
        if (mWebBridge.handleURL(url))
            return false;

        return true;
    }

    /**
     * Optional bar; every use except reloadNavibar and a visible setNavibarVisible checks it for
     * null.
     */
    private SubViewNavibarView mNavibarView;
    /**
     * Defaults to false, so the navibar is shown when present.
     */
    private boolean mHidesNavibar;
    private BKWebViewBridge mWebBridge;
    private BKWebView mWebView;
    /**
     * Receives the parsed result map from webViewBridgeSendResult.
     */
    private RunBlock mHandler;
}
