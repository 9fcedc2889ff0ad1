package net.jalsavo.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;

public class BKChartView extends BKView implements BKWebView.Delegate {

    private String mType;
    private HashMap<String, Object> mData;
    private HashMap<String, Object> mOptions;

    private BKWebView mWebView;

    public BKChartView(Context context) {
        super(context);
    }

    public BKChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKChartView(Context context, Rect frame) {
        super(context, frame);
    }

    // MARK: - Public methods

    public void configureChart() {
        String dataString = BKJsonWriter.stringWithValue(mData);
        String optionsString = BKJsonWriter.stringWithValue(mOptions);
        // Example: type "bar" produces initialize('bar', <data JSON>, <options JSON>); the type is
        // quoted as a string and the two maps are inserted as literal JSON.
        String javascript = String.format("initialize('%s', %s, %s);", mType, dataString, optionsString);
        mWebView.evaluateJavascript(javascript);
    }

    public Uri getBaseURL() {
        return NSURL.getURLWithString("http://localhost");
    }

    public HashMap<String, Object> getData() {
        return mData;
    }

    public HashMap<String, Object> getOptions() {
        return mOptions;
    }

    public String getPathForHtmlFile() {
        return "BaseKit/chart.html";
    }

    public ArrayList<String> getPathsForScriptFiles() {
        // loadWebScripts evaluates these in this order.
        return NSArray.getArrayWithObjects(new String[]{"BaseKit/chart.js", "BaseKit/chart.min.js"});
    }

    public String getType() {
        return mType;
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Fills the bounds and resizes with them; the transparent background lets this view's own
        // background show behind the chart.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mWebView.setDelegate(this);

        addView(mWebView);
    }

    public void loadWebScripts() {
        // A script asset that cannot be read, giving null contents, is skipped, and the rest still
        // run.
        for (String scriptFile : getPathsForScriptFiles()) {
            String scriptContents = BKAssetManager.getStringWithContentsOfFile(scriptFile);
            if (scriptContents != null) {
                mWebView.evaluateJavascript(scriptContents);
            }
        }
    }

    public void loadWebView() {
        String htmlString = BKAssetManager.getStringWithContentsOfFile(getPathForHtmlFile());
        // If the HTML asset cannot be read, nothing is loaded and the chart is never initialized.
        if (htmlString != null) {
            mWebView.loadHtmlString(htmlString, getBaseURL());
        }
    }

    public void loadWithData(HashMap<String, Object> data, String type, HashMap<String, Object> options) {
        mData = data;
        mType = type;
        mOptions = options;
        loadWebView();
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        // nop
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
        // nop
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
        // nop
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
        // nop
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
        // nop
    }

    public void unload() {
        unloadWebView();
        mData = null;
        mType = null;
        mOptions = null;
    }

    /**
     * Blanks the page and detaches the delegate, so later navigations no longer trigger
     * initialization; unload clears the fields after this.
     */
    public void unloadWebView() {
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
        // nop
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
        // nop
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean mainDocumentURL, int statusCode) {
        // nop
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean mainDocumentURL) {
        // nop
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String messageName, String message) {
        // nop
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocumentURL) {
        // nop
    }

    @Override
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url, boolean mainDocumentURL) {
        // example of url: "chart://initialize"
        if (url.getScheme().equals("chart")) {
            if (url.getHost().equals("initialize")) {
                loadWebScripts();
                configureChart();
            }
            return false;
        }
        return true;
    }
}
