package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import net.jalsavo.basekit.graphics.Rect;

public class BKMapView extends BKView implements BKWebView.Delegate {

    /**
     * Plain holder for a place mark. location is created in the constructor so callers can set its
     * latitude and longitude directly.
     */
    public static class BKPlaceMark {
        public BKGeometry.BKGeoLocation location;
        public String title;
        public String subtitle;
        public BKPlaceMark() {
            location = new BKGeometry.BKGeoLocation();
        }
    }

    private BKGeometry.BKGeoLocation mLocation;
    /**
     * Sent as an integer to the page's setZoomLevel.
     */
    private int mZoomLevel;
    private BKPlaceMark mPlaceMark;
    private BKWebView mWebView;

    /**
     * True once configureMap has run for the current page. It guards every JavaScript call made
     * from a setter or from the show and hide methods.
     */
    private boolean mConfigureDone;

    public BKMapView(Context context) {
        super(context);
    }

    public BKMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMapView(Context context, AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKMapView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Defaults that stay in effect until setLocation or setZoomLevel is called; they reach the
        // map when it initializes.
        mLocation = new BKGeometry.BKGeoLocation();
        mLocation.latitude = 37.566535;
        mLocation.longitude = 126.977969;
        mZoomLevel = 17;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // The web view fills this view and reports load events and navigations back through the
        // Delegate methods below. Page loading starts right away, during construction.
        mWebView = new BKWebView(getContext(), getBounds());
        mWebView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mWebView.setDelegate(this);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        addView(mWebView);
        loadWebView();
    }

    /**
     * Reads each script from assets and runs it in the page, in list order; files that cannot be
     * read are skipped.
     */
    public void loadWebScripts() {
        ArrayList<String> paths = getPathsForScriptFiles();
        for (String path : paths) {
            String script = BKAssetManager.getStringWithContentsOfFile(path);
            if (script != null) {
                mWebView.evaluateJavascript(script);
            }
        }
    }

    public void loadWebView() {
        String html = BKAssetManager.getStringWithContentsOfFile(getPathForHtmlFile());
        if (html != null) {
            mWebView.loadHtmlString(html, getBaseURL());
        }
        mConfigureDone = false;
    }

    /**
     * Runs the page's initialize() and opens the gate for the setters.
     * webViewShouldStartLoadingWithURL calls this after loadWebScripts.
     */
    public void configureMap() {
        mWebView.loadUrl("javascript:initialize();");
        mConfigureDone = true;
    }

    public Uri getBaseURL() {
        return NSURL.getURLWithString("http://localhost");
    }

    public BKGeometry.BKGeoLocation getLocation() {
        return mLocation;
    }

    public String getPathForHtmlFile() {
        return "BaseKit/map.html";
    }

    public ArrayList<String> getPathsForScriptFiles() {
        String scripts[] = {"BaseKit/map.js"};
        return NSArray.getArrayWithObjects(scripts);
    }

    public BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Does nothing until the map is configured. Unlike the setters, this request is not stored, so
     * a call made earlier is lost.
     */
    public void hidePlaceMark() {
        if (mConfigureDone) {
            mWebView.loadUrl("javascript:hidePlaceMark()");
        }
    }

    public void reload() {
        loadWebView();
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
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

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    /**
     * Stores the location even before configuration, so initialization applies the latest value.
     */
    public void setLocation(BKGeometry.BKGeoLocation location) {
        mLocation = location;
        if (mConfigureDone) {
            updateLocation();
        }
    }

    public void setPlaceMark(BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        if (mConfigureDone) {
            updatePlaceMark();
        }
    }

    /**
     * Also applied to the web view, which is the child that receives touches.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        super.setUserInteractionEnabled(enabled);
        mWebView.setUserInteractionEnabled(enabled);
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        if (mConfigureDone) {
            updateZoomLevel();
        }
    }

    public void showPlaceMark() {
        if (mConfigureDone) {
            mWebView.loadUrl("javascript:showPlaceMark()");
        }
    }

    /**
     * Loading a blank page and clearing the delegate means later load events and map: navigations
     * no longer reach this view.
     */
    public void unloadWebView() {
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);
    }

    public void updateLocation() {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals. With the
        // defaults this gives javascript:setLocation(37.566535, 126.977969);.
        String script = String.format(Locale.US, "javascript:setLocation(%f, %f);", mLocation.latitude, mLocation.longitude);
        mWebView.loadUrl(script);
    }

    public void updatePlaceMark() {
        // Nothing is sent without a place mark. A null title or subtitle stays null through the
        // escaping and is formatted as the text null inside the quotes.
        if (mPlaceMark != null) {
            String s = String.format(Locale.US,
                    "javascript:setPlaceMark(%f, %f, '%s', '%s');",
                    mPlaceMark.location.latitude, mPlaceMark.location.longitude,
                    escapeJavaScriptString(mPlaceMark.title), escapeJavaScriptString(mPlaceMark.subtitle));
            mWebView.loadUrl(s);
        }
    }

    // Makes a string safe to embed in a single-quoted JavaScript literal
    private static String escapeJavaScriptString(String string) {
        if (string == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s.
        return string.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void updateZoomLevel() {
        // With the default zoom level this gives javascript:setZoomLevel(17);.
        String script = String.format(Locale.US, "javascript:setZoomLevel(%d);", mZoomLevel);
        mWebView.loadUrl(script);
    }

    public void webViewDidBeginFullscreen(BKWebView sender) {
    }

    public void webViewDidEndFullscreen(BKWebView sender) {
    }

    public void webViewDidFailToLoadURLWithError(BKWebView sender, Uri URL, boolean mainDocumentURL, int error) {
        stopActivityIndicator();
    }

    public void webViewDidFinishLoadingURL(BKWebView sender, Uri URL, boolean mainDocumentURL) {
        stopActivityIndicator();
    }

    public void webViewDidReceiveMessageForName(BKWebView sender, String message, String name) {
    }

    public void webViewDidStartLoadingURL(BKWebView sender, Uri URL, boolean mainDocumentURL) {
        // Shows a spinner whenever a load starts; the finish and fail callbacks above hide it.
        startActivityIndicatorWithStyle(android.R.attr.progressBarStyleSmallInverse);
    }

    /**
     * Every map: URL is cancelled by returning false, and only the host initialize triggers any
     * work. That work runs in order: scripts, initialize(), then location, zoom and place mark, so
     * the update calls run after initialize(). URLs with any other scheme load normally.
     */
    public boolean webViewShouldStartLoadingWithURL(BKWebView sender, Uri URL, boolean mainDocumentURL) {
        if (URL.getScheme().equals("map")) {
            if (URL.getHost().equals("initialize")) {
                loadWebScripts();
                configureMap();
                updateLocation();
                updateZoomLevel();
                updatePlaceMark();
            }
            return false;
        }
        return true;
    }

}
