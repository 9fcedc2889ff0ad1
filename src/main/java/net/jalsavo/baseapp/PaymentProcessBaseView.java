/*
 * Hosts a web page that carries out a payment and reports its outcome. A controller loads it from
 * the tablet or phone layout, initSubviews binds a web view bridge and the web view delegate to
 * this view, and loadRequest lays out the optional navigation bar, starts loading the request's
 * URL and keeps the result callback. When the page sends data back through the bridge, the
 * URL-encoded JSON is decoded and handed to that callback. Links whose scheme is outside http,
 * https, file and about are offered to the bridge and the app delegate instead of loading. The
 * scroll callbacks and most web delegate callbacks are empty.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BKWebViewBridge;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PaymentProcessBaseView extends StoreBaseView implements BKWebView.Delegate
{
    /**
     * Must be set through setWebView before initSubviews runs, because initSubviews binds the
     * bridge and the delegate to it.
     */
    private BKWebView mWebView;
    private BKWebViewBridge mWebBridge;
    private SubViewNavibarView mNavibarView;

    /**
     * Callback stored by loadRequest and run with the decoded dictionary each time the bridge
     * sends a result.
     */
    private RunBlock mHandler;
    /**
     * When true, loadRequest hides the navigation bar even if the layout provides one.
     */
    private boolean mHidesNavibar;

    public static PaymentProcessBaseView loadFromXml() {
        // The loaded view is cast, so the chosen layout must have this class or a subclass at its
        // root.
        return (PaymentProcessBaseView) BaseKit.loadFromXml((BaseKit.isTablet() ? "payment_processview_tablet" : "payment_processview_phone"));
    }

    public PaymentProcessBaseView(Context context) {
        super(context);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PaymentProcessBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    //-------------------------------------------------------------------------
    // UIScrollViewDelegate

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {}
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {}
    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) { return null; }
    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {}
    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {}
    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {}
    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {}
    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {}

    //-------------------------------------------------------------------------
    // BKWebViewDelegate

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {}
    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String path, String message) {}
    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainFrame, int errorCode) {}
    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {}
    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {}

    @Override
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url, boolean mainFrame) {
        // Returns false, cancelling the load, only for a scheme outside the list that the bridge
        // or the app delegate claims; the bridge is asked first and the app delegate only when the
        // bridge declines. http, https, file and about URLs always load, and a custom scheme that
        // neither claims is still allowed to load.
        if (!NSArray.getArrayWithObjects(new String[]{"http", "https", "file", "about"}).contains(url.getScheme())) {
            PapyrusAppDelegate appDelegate = (PapyrusAppDelegate) BKAppDelegate.getSharedDelegate();
            UIApplication application = UIApplication.getSharedApplication();
            if (mWebBridge.handleURL(url) ||
                appDelegate.applicationOpenURL(application, url, null))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainFrame) {}

    //-------------------------------------------------------------------------
    // WebViewBridgeDelegate

    public void webViewBridgeSendResult(BKWebViewBridge bridge, String encodedData) {
        // The bridge hands over URL-encoded text, which is decoded first and then parsed as JSON.
        // Only a non-null parse result reaches the handler, and the cast expects the JSON to be an
        // object.
        String data = NSString.URLDecodedString(encodedData);
        HashMap<String, Object> dataDict = (HashMap<String, Object>) BKJsonParser.parseText(data);
        if (dataDict != null) {
            mHandler.run(dataDict);
        }
    }

    //-------------------------------------------------------------------------
    // Manage View Hierarchy

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The bridge is created after super.initSubviews, with mWebView already in place; this
        // view is its target, so results arrive in webViewBridgeSendResult.
        mWebBridge = new BKWebViewBridge();
        mWebBridge.setWebView(mWebView);
        mWebBridge.setTarget(this);
        mWebView.setDelegate(this);

        if (mNavibarView != null) {
            mNavibarView.setPopupMode(true);
        }
    }

    //-------------------------------------------------------------------------
    // Accessors

    @Override
    public void setDelegate(StoreBaseView.Delegate delegate) {
        // The delegate is forwarded to the navigation bar as well, so events from the bar go to
        // the same StoreBaseView delegate.
        super.setDelegate(delegate);
        if (mNavibarView != null) {
            mNavibarView.setDelegate(delegate);
        }
    }

    public BKWebView getWebView() {
        return mWebView;
    }
    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }
    public void setNavibarView(SubViewNavibarView navibarView) {
        mNavibarView = navibarView;
    }

    public boolean hidesNavibar() {
        return mHidesNavibar;
    }
    public void setHidesNavibar(boolean hidesNavibar) {
        mHidesNavibar = hidesNavibar;
    }

    //-------------------------------------------------------------------------
    // Payment Management

    public void loadRequest(PaymentRequest paymentRequest, RunBlock result) {
        // The bar shows only if it exists and hidesNavibar is false; when hidden, the web view
        // takes the full height.
        setNavibarVisible(mNavibarView != null && !mHidesNavibar);
        if (mNavibarView != null) {
            reloadNavibar();
        }
        mWebView.loadRequest(paymentRequest.getURLRequest());
        // The handler replaces any earlier one, so only the most recent loadRequest caller
        // receives results.
        mHandler = result;
    }

    public void didFinishPayment(String method, int resultCode) {
        // Only one method name is handled. A resultCode of 200 calls the page script's auth-info
        // function and any other code calls its close function; other method names are ignored.
        if (method.equals("KakaoPay")) {
            if (resultCode == 200) {
                mWebView.evaluateJavascript("kakaopayDlp.getAuthInfo()");
            }
            else {
                mWebView.evaluateJavascript("kakaopayDlp.closeServerDlp()");
            }
        }
    }

    //-------------------------------------------------------------------------
    // Manage Navibar View

    public void setNavibarVisible(boolean visible) {
        // When visible, the web view starts at the bar's bottom edge. For example, bounds 800 high
        // and a bar maxY of 56 give a web frame at y=56 with height 744; hidden gives y=0 and
        // height 800.
        float top = (visible ? mNavibarView.getFrame().getMaxY() : 0f);
        float width = getBounds().width;
        float height = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0f);
        mWebView.setFrame(new Rect(0f, top, width, height));
        if (mNavibarView != null) {
            mNavibarView.setHidden(!visible);
        }
    }

    public void reloadNavibar() {
        // The bar is taken through didDisappear and didAppear around setSubView, so it is
        // refreshed for the containing subview under the page key before the title is set.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();

        mNavibarView.setTitle(BKResources.getLocalizedString(R.string.label_payment, "결제"));
    }
}
