/*
 * Hosts a BKWebView inside a Papyrus object view, drives it from the object's properties and from
 * named actions, and turns the web view's delegate callbacks into configured actions and scripts.
 * setObject reads the properties, builds a configuration and creates the web view; the first load
 * then happens in didLoadObject or in didActivate, depending on "lazy-loading". Each navigation
 * request passes through webViewShouldStartLoadingWithURL, which handles "web:" command URLs,
 * disallowed patterns and other schemes before it records the main-frame location. Loading state
 * is kept in mWaitingLoading, mLoadingDate and a repeating timer that feeds the progress views,
 * while owned buttons and progress views are kept in lists that updateControls refreshes.
 * Deactivation clears the cookies this view set, unloads the page, empties the control lists and
 * stops the timer.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAssetManager;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BKWebViewConfiguration;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.WKWebView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Becomes the BKWebView delegate once configureWebView runs. Most members forward straight to
 * mWebView, which is assigned only in configureWebView, so they depend on setObject having run
 * first.
 */
public class PapyrusWebView extends PapyrusObjectView implements BKWebView.Delegate {

    /**
     * Home URL taken from the "url" property, or from "filename" resolved as a resource; goHome,
     * setURL and activation load it again.
     */
    private Uri mURL;
    private Uri mBaseURL;
    private String mUserAgent;
    private ArrayList<String> mDisallowedURLPatterns;
    private HashMap<String, Object> mHeaders;
    private boolean mLoadsImmediately;
    private boolean mHandlesBackKey;
    /**
     * Last main-frame URL that webViewShouldStartLoadingWithURL allowed. getValue,
     * valueForProperty and the "cookie" script key prefer it over mURL.
     */
    private Uri mLocationURL;
    /**
     * Domains this view has set cookies for, kept free of duplicates by setCookieForDomain, so
     * that clearAllCookies knows what to remove.
     */
    private ArrayList<String> mCookieDomains;
    /**
     * Controls found by configureControlsForObjectViews, sorted by their "type" property;
     * resetControls empties all of these lists.
     */
    private ArrayList<PapyrusButton> mBackwardButtons;
    private ArrayList<PapyrusButton> mForwardButtons;
    private ArrayList<PapyrusButton> mReloadButtons;
    private ArrayList<PapyrusButton> mStopButtons;
    private ArrayList<PapyrusProgressView> mLoadingProgressViews;
    /**
     * Time the main frame began loading. It is null while a load is only requested and after a
     * load finishes, and updateLoadingControls uses it to estimate progress.
     */
    private Date mLoadingDate;
    /**
     * True between a load request (didPrepareLoading) and the web view reporting that loading
     * started.
     */
    private boolean mWaitingLoading;
    /**
     * Set for a short time after a history step taken for the back key, so that a second press
     * right after it does not step back again.
     */
    private boolean mBackPressed;
    /**
     * Non-null only while the progress timer runs; callers test it before starting or stopping so
     * that no second timer is created.
     */
    private Timer mLoadingTimer;

    private BKWebView mWebView;

    public PapyrusWebView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Reports no intrinsic size; the helper and frame are not used.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    /**
     * One tap fires the action. The action is given as a string, so the compiler does not check it
     * against any method name.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(tapRecognizer);
    }

    //////////////////////////////////////////////////////////////////////////

    @Override
    public void attachSlaveView(PapyrusObjectView slaveView) {
        // Wraps the single attached view in a list so it is sorted into the control lists by the
        // same type rules as owned views.
        ArrayList<PapyrusObjectView> objectViews = NSArray.getArrayWithObjects(new PapyrusObjectView[]{slaveView});
        configureControlsForObjectViews(objectViews);
    }

    public boolean bounces() {
        return mWebView.bounces();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    /**
     * Clears only the domains tracked in mCookieDomains, that is, those set through
     * setCookieForDomain; cookies the page set for other domains are not touched here.
     */
    public void clearAllCookies() {
        for (String domain : mCookieDomains) {
            mWebView.clearCookieForDomain(domain);
        }
        mCookieDomains.clear();
    }

    public void clearCookieForDomain(String domain) {
        // The web view is cleared even for a domain that was never tracked; the tracking list is
        // updated afterwards.
        mWebView.clearCookieForDomain(domain);

        if (mCookieDomains.contains(domain)) {
            mCookieDomains.remove(domain);
        }
    }

    /**
     * With no "domain" parameter every tracked domain is cleared.
     */
    public void clearCookieWithParams(PapyrusActionParams params) {
        String domain = params.valueForProperty("domain");
        if (domain != null) {
            clearCookieForDomain(domain);
        } else {
            clearAllCookies();
        }
    }

    public void clearHistory() {
        mWebView.clearHistory();
    }

    /**
     * Simulates a tap on this view: a down event at the point now, and the matching up event once
     * the delay has passed, both through dispatchTouchEvent.
     */
    public void clickAtPoint(final Point point, final long delay) {
        dispatchTouchEvent(UIView.getTouchEvent(MotionEvent.ACTION_DOWN, point));
        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                dispatchTouchEvent(UIView.getTouchEvent(MotionEvent.ACTION_UP, point));
            }
        });
    }

    /**
     * The element's bounding rect arrives through an asynchronous callback. The click is posted
     * back to the main thread and aimed at the rect's center.
     */
    public void clickElementForIdentifier(final String elementId, final long delay) {
        mWebView.getElementBoundingRectForIdentifier(elementId, new RunBlock() {
            @Override
            public void run(Object param) {
                final Rect bounds = (Rect)param;
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        clickAtPoint(bounds.getCenter(), delay);
                    }
                });
            }
        });
    }

    public void clickWebViewWithParams(PapyrusActionParams params) {
        // The delay has a floor of 10, so a missing or zero "delay" becomes 10 and down and up
        // never arrive together.
        long delay = params.timeIntervalForProperty("delay");
        delay = Math.max(delay, 10);

        String elementId = params.valueForProperty("id");
        // An "id" parameter takes precedence over "point".
        if (elementId != null) {
            clickElementForIdentifier(elementId, delay);
        } else {
            Point point = params.pointForProperty("point");
            // A point of (0, 0) counts as absent, so no click is made at the origin.
            if (!point.equals(new Point(0, 0))) {
                clickAtPoint(point, delay);
            }
        }
    }

    /**
     * Runs only when this view has a non-empty identifier. It asks the delegate for the views
     * owned by that identifier and registers them as controls.
     */
    public void configureControls() {
        String controlId = getIdentifier();
        if (controlId.length() > 0) {
            ArrayList<PapyrusObjectView> objectViews = getDelegate().objectViewGetObjectViewsForOwner(this, controlId);
            if (objectViews.size() > 0) {
                configureControlsForObjectViews(objectViews);
            }
        }
    }

    /**
     * Buttons go by their "type" of backward, forward, reload or stop, and progress views only by
     * "loading"; other types and classes are ignored. Entries are appended without a duplicate
     * check.
     */
    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton)objectView;
                String type = button.valueForProperty("type");
                if (type.equals("backward")) {
                    mBackwardButtons.add(button);
                } else if (type.equals("forward")) {
                    mForwardButtons.add(button);
                } else if (type.equals("reload")) {
                    mReloadButtons.add(button);
                } else if (type.equals("stop")) {
                    mStopButtons.add(button);
                }
            } else if (objectView instanceof PapyrusProgressView) {
                PapyrusProgressView progressView = (PapyrusProgressView)objectView;
                String type = progressView.valueForProperty("type");
                if (type.equals("loading")) {
                    mLoadingProgressViews.add(progressView);
                }
            }
        }
    }

    public void configureWebView(BKWebViewConfiguration configuration) {
        // The web view takes this view's bounds, resizes with it and has a transparent background,
        // so this view's own background shows through.
        mWebView = new BKWebView(getContext(), getBounds(), configuration);
        mWebView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The delegate is set before the view is added, so callbacks from the first load reach
        // this object.
        mWebView.setDelegate(this);

        this.addView(mWebView);
    }

    @Override
    public void didActivate() {
        super.didActivate();

        // With lazy loading the home URL is loaded on each activation. didDeactivate replaces the
        // page with an empty document, so reactivating has to load it again.
        if (!mLoadsImmediately && mURL != null) {
            loadWebViewWithURL(mURL, mBaseURL, mHeaders);
        }

        // Controls are found again on every activation because didDeactivate empties the lists.
        configureControls();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();

        // Cookies are cleared before unloading, and unloadWebView also detaches the delegate, so
        // no loading callbacks reach this view after deactivation.
        clearAllCookies();
        unloadWebView();
        resetControls();

        // stopLoadingTimer dereferences the timer, so it runs only when one exists.
        if (mLoadingTimer != null) {
            stopLoadingTimer();
        }
    }

    /**
     * Ends the loading state at once but stops the timer only after 100. If a new load set
     * mLoadingDate in that window, the timer keeps running for it.
     */
    public void didFinishLoading() {
        mLoadingDate = null;
        mWaitingLoading = false;

        BaseKit.performBlockAfterDelay(100, new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && mLoadingDate == null) {
                    if (mLoadingTimer != null) {
                        stopLoadingTimer();
                    }
                    // With mLoadingDate null and mWaitingLoading false, updateLoadingControls
                    // computes 1.0 and hides the progress views.
                    updateLoadingControls();
                }
            }
        });
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
  
        // Without lazy loading the home URL loads as soon as the object is loaded, not on
        // activation.
        if (mLoadsImmediately && mURL != null) {
            loadWebViewWithURL(mURL, mBaseURL, mHeaders);
        }
    }

    /**
     * Marks a load as requested but not yet started, and starts the progress timer if none is
     * running.
     */
    public void didPrepareLoading() {
        mWaitingLoading = true;

        if (mLoadingTimer == null) {
            startLoadingTimer();
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        mWebView.resume();
    }

    public void didStartLoading() {
        // The timestamp lets updateLoadingControls measure elapsed time; clearing mWaitingLoading
        // moves progress from the fixed 0.1 step to the timed ramp.
        mLoadingDate = new Date();
        mWaitingLoading = false;

        if (mLoadingTimer == null) {
            startLoadingTimer();
        }
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        mWebView.pause();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
    }

    /**
     * For event "start" it reads property "content-script@start"; for a null event it reads
     * "content-script". A value ending in ".js" is looked up as a resource and that file's text is
     * run. If no resource path is found, the value itself is evaluated as script, so a value such
     * as "init.js" without a matching resource runs the text "init.js".
     */
    public void evaluateContentScriptForEvent(String event, WKWebView webView) {
        String propertyName = event != null ? String.format("content-script@%s", event) : "content-script";
        String formula = this.valueForProperty(propertyName, null);
        String script;

        if (formula != null) {
            String path = null;
            if (NSString.hasSuffix(formula, ".js")) {
                path = getResourcePathWithName(formula);
            }

            script = formula;
            // a resource script that cannot be read is not evaluated at all
            if (path != null) {
                script = getStringWithContentsOfFile(path);
                if (script == null) {
                    return;
                }
            }

            // Evaluated in the web view passed by the callback, not necessarily mWebView.
            webView.evaluateJavascript(script);
        }
    }

    public void evaluateJavascript(String script) {
        mWebView.evaluateJavascript(script);
    }

    /**
     * Resolves "script" the same way as content scripts: a ".js" name with a resource path runs
     * that file, an unreadable file runs nothing, and anything else is run as script text in
     * mWebView.
     */
    public void evaluateScriptWithParams(PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        if (script != null) {
            String path = null;
            if (NSString.hasSuffix(script, ".js")) {
                path = getResourcePathWithName(script);
            }

            if (path != null) {
                script = getStringWithContentsOfFile(path);
                if (script == null) {
                    return;
                }
            }

            evaluateJavascript(script);
        }
    }

    /**
     * Defaults when a property is absent: JavaScript on, images not blocked, media playback not
     * gated on a user action, zooming on, console messages off. "javascript-bridge" names a single
     * interface.
     */
    public BKWebViewConfiguration getConfigurationWithHelper(PapyrusObjectHelper helper) {
        BKWebViewConfiguration configuration = new BKWebViewConfiguration();

        configuration.setJavascriptEnabled(boolValueForProperty("javascript-enabled", true));
        configuration.setBlockingURLPatterns(valuesForProperty("blocking-url-patterns"));
        configuration.setBlocksImage(boolValueForProperty("blocks-image", false));
        configuration.setMediaPlaybackRequiresUserAction(boolValueForProperty("media-playback-requires-user-action", false));
        configuration.setZoomable(boolValueForProperty("zoomable", true));
        configuration.setConsoleMessageEnabled(boolValueForProperty("console-message-enabled", false));

        String javascriptInterfaceName = valueForProperty("javascript-bridge", null);
        if (javascriptInterfaceName != null) {
            configuration.setJavascriptInterfaces(NSArray.getArrayWithObjects(new String[]{javascriptInterfaceName}));
        }

        return configuration;
    }

    public String getCookieForDomain(String domain) {
        return mWebView.getCookieForDomain(domain);
    }

    public ArrayList<String> getDisallowedURLPatterns() {
        return mDisallowedURLPatterns;
    }

    public int getFullscreenOrientations() {
        return mWebView.getFullscreenOrientations();
    }

    public BKWebProcessPool getProcessPool() {
        return mWebView.getProcessPool();
    }

    /**
     * Builds the parameter map for URL event scripts. "url", "scheme" and "is-for-main-frame" (as
     * "yes" or "no") are always present; host, path, query and fragment only when the URL has
     * them. "error" is added only for a non-zero code, so 0 means no error.
     */
    public HashMap<String, Object> getScriptParamsForURL(Uri url, boolean isForMainFrame, int errorCode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("url", NSURL.getAbsoluteString(url));
        params.put("scheme", url.getScheme());
        params.put("is-for-main-frame", isForMainFrame ? "yes" : "no");
        if (url.getHost() != null) params.put("host", url.getHost());
        if (url.getPath() != null) params.put("path", url.getPath());
        if (NSURL.getQuery(url) != null) params.put("query", NSURL.getQuery(url));
        if (url.getFragment() != null) params.put("fragment", url.getFragment());
        if (errorCode != 0) params.put("error", errorCode);
        return params;
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public String getValue() {
        // The current location wins over the home URL; the superclass value is used only when
        // neither is known.
        Uri url = mLocationURL != null ? mLocationURL : mURL;
        if (url != null) {
            return NSURL.getAbsoluteString(url);
        } else {
            return super.getValue();
        }
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // No view is offered for zooming by an enclosing scroll view.
        return null;
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    /**
     * Goes back to the home URL with its base URL and headers, not to the current location.
     */
    public void goHome() {
        if (mURL != null) {
            loadWebViewWithURL(mURL, mBaseURL, mHeaders);
        }
    }

    /**
     * Order of handling: configured back action and back script when the hardware key was pressed;
     * then whatever the web view handles itself; then a history step when "handles-back-key" is
     * set; then the superclass.
     */
    @Override
    public boolean handleBackPressed(final boolean backKeyPressed) {
        if (backKeyPressed && (hasActionWhenBack() || hasScriptWhenBack())) {
            performActionWhenBack();
            performScriptWhenBack();
            return true;
        }

        // If the web view consumes the press, no history step is taken.
        if (mWebView.handleBackPressed(backKeyPressed)) {
            return true;
        }
        else if (mHandlesBackKey && !mBackPressed && mWebView.canGoBack()) {
            mWebView.goBack();
            mBackPressed = true;
            BaseKit.performBlockAfterDelay(300, new Runnable() {
                @Override
                public void run() {
                    mBackPressed = false;
                }
            });
            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    /**
     * Each timer tick only refreshes the progress views.
     */
    public void handleLoadingTimer() {
        updateLoadingControls();
    }

    public boolean ignoresHardwareKey() {
        return mWebView.ignoresHardwareKey();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // The control and cookie lists are created here, before any control can be registered or
        // any cookie recorded.
        mCookieDomains = new ArrayList<>();
        mBackwardButtons = new ArrayList<>();
        mForwardButtons = new ArrayList<>();
        mReloadButtons = new ArrayList<>();
        mStopButtons = new ArrayList<>();
        mLoadingProgressViews = new ArrayList<>();
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
    }

    public boolean isErrorPageHidden() {
        return mWebView.isErrorPageHidden();
    }

    /**
     * Every URL is allowed for file inputs; setURLForFileInputWithParams asks this before setting
     * one.
     */
    public boolean isFileURLAccessAllowed(Uri url) {
        return true;
    }

    public boolean isFocusEnabled() {
        return mWebView.isFocusable();
    }

    public boolean isFullscreenInline() {
        return mWebView.isFullscreenInline();
    }

    public boolean isScrollEnabled() {
        return mWebView.isScrollEnabled();
    }

    public void loadWebViewWithFileAtPath(String path, Uri baseURL) {
        // The file is read through the resource loader and loaded as an HTML string, not through
        // loadUrl.
        String html = getResourceLoader().getStringWithContentsOfFile(path);
        if (html != null) {
            if (baseURL == null) {
                // A bundled file's path is relative to the assets (NSURL.getPath drops
                // file:///android_asset/), so its folder is named by an asset URL.
                String basePath = NSString.getStringByDeletingLastPathComponent(path);
                baseURL = path.startsWith("/") ? NSURL.getFileURLWithPath(basePath) : BKAssetManager.getFileURLAtPath(basePath + "/");
            }
            mWebView.loadHtmlString(html, baseURL);
        }
        // didPrepareLoading runs whether or not the file could be read.
        this.didPrepareLoading();
    }

    /**
     * Source order is "url", then a "filename" resource, then literal "text". The base URL always
     * comes from mBaseURL, and mURL is left unchanged, so goHome still goes back to the original
     * page.
     */
    public void loadWebViewWithParams(PapyrusActionParams params) {
        Uri url = params.URLForProperty("url");
        if (url == null) {
            String path = params.valueForProperty("filename");
            if (path != null) {
                url = getResourceURLWithName(path);
            }
        }

        if (url != null) {
            HashMap<String, Object> headers = params.paramsForProperty("headers");
            // Headers come from the action's own "headers", not from the view's stored headers.
            this.loadWebViewWithURL(url, mBaseURL, headers);
        } else {
            String html = params.valueForProperty("text");
            if (html != null) {
                loadWebViewWithText(html, mBaseURL);
            }
        }
    }

    public void loadWebViewWithText(String text, Uri baseURL) {
        mWebView.loadHtmlString(text, baseURL);
        this.didPrepareLoading();
    }

    public void loadWebViewWithURL(Uri url, Uri baseURL, HashMap<String, Object> headers) {
        // File URLs go through loadWebViewWithFileAtPath, so the headers are not used for them and
        // the base URL falls back to the file's folder.
        if (NSURL.isFileURL(url)) {
            loadWebViewWithFileAtPath(NSURL.getPath(url), baseURL);
            return;
        }

        // The header map is converted with NSDictionary.toVariables before it is passed to
        // loadUrl.
        mWebView.loadUrl(url, NSDictionary.toVariables(headers));
        this.didPrepareLoading();
    }

    /**
     * Maps action names to web view operations; names not listed here go to the superclass.
     */
    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("load")) {
            loadWebViewWithParams(params);
        }

        else if (action.equals("evaluate")) {
            evaluateScriptWithParams(params);
        }

        else if (action.equals("backward")) {
            // Backward and forward check history first, so they do nothing at either end of the
            // history.
            if (canGoBack()) {
                goBack();
            }
        }

        else if (action.equals("forward")) {
            if (canGoForward()) {
                goForward();
            }
        }

        else if (action.equals("reload")) {
            this.reload();
        }

        else if (action.equals("stop")) {
            stopLoading();
        }

        else if (action.equals("home")) {
            goHome();
        }

        else if (action.equals("cookie")) {
            setCookieWithParams(params);
        }

        else if (action.equals("clear-cookie")) {
            clearCookieWithParams(params);
        }

        else if (action.equals("clear-history")) {
            clearHistory();
        }

        else if (action.equals("file")) {
            setURLForFileInputWithParams(params);
        }

        else if (action.equals("click")) {
            clickWebViewWithParams(params);
        }

        else {
            super.performAction(action, params);
        }
    }
    /**
     * Fires the configured fullscreen action through the delegate, with
     * "params-when-begin-fullscreen" as its parameters.
     */
    public void performActionWhenBeginFullscreen() {
        String action = valueForProperty("action-when-begin-fullscreen", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-begin-fullscreen");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenEndFullscreen() {
        String action = valueForProperty("action-when-end-fullscreen", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-end-fullscreen");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Like the other URL action hooks below, it copies the configured params and adds the absolute
     * "url", so the fired action can read the URL of the event.
     */
    public void performActionWhenFailedForURL(Uri url) {
        String action = valueForProperty("action-when-failed", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-failed");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            params.setValueForProperty("url", NSURL.getAbsoluteString(url));
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenLoadedForURL(Uri url) {
        String action = valueForProperty("action-when-loaded", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-loaded");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            params.setValueForProperty("url", NSURL.getAbsoluteString(url));
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenPreventForURL(Uri url) {
        String action = valueForProperty("action-when-prevent", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-prevent");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            params.setValueForProperty("url", NSURL.getAbsoluteString(url));
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenRequestForURL(Uri url) {
        String action = valueForProperty("action-when-request", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-request");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            params.setValueForProperty("url", NSURL.getAbsoluteString(url));
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    public void performActionWhenStartForURL(Uri url) {
        String action = valueForProperty("action-when-start", null);
        if (action != null) {
            HashMap<String, Object> data = paramsForProperty("params-when-start");
            PapyrusActionParams params = new PapyrusDataActionParams(data);
            params.setValueForProperty("url", NSURL.getAbsoluteString(url));
            this.getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    /**
     * Runs commands sent by "web:" URLs, where the URL host is the command. For "app", an "action"
     * key fires that action and ends here, so "script" runs only when no action is given.
     * "history" supports only direction "back".
     */
    public void performCommandWithDataDict(String command, HashMap<String, Object> dataDict) {
        if (command.equals("app")) {
            String action = NSDictionary.getStringForKey(dataDict, "action");
            if (action != null) {
                PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
                this.getDelegate().objectViewDidFireAction(this, action, params);
                return;
            }

            String script = NSDictionary.getStringForKey(dataDict, "script");
            if (script != null) {
                this.getDelegate().objectViewDidRequestToPerformScript(this, script, dataDict);
            }
        }
        else if (command.equals("history")) {
            String direction = NSDictionary.getStringForKey(dataDict, "direction");
            if (direction != null && direction.equals("back")) {
                if (this.canGoBack()) {
                    this.goBack();
                }
            }
        }
    }

    /**
     * The script hooks below share one pattern: a "script-when-*" formula, an optional
     * "form-when-*" keyword, and a parameter map that is empty for fullscreen events and filled
     * from getScriptParamsForURL for URL events.
     */
    public void performScriptWhenBeginFullscreen() {
        String formula = valueForProperty("script-when-begin-fullscreen", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-begin-fullscreen", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            performScript(formula, keyword, scriptParams);
        }
    }

    public void performScriptWhenEndFullscreen() {
        String formula = valueForProperty("script-when-end-fullscreen", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-end-fullscreen", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            performScript(formula, keyword, scriptParams);
        }
    }

    /**
     * Only the failure hook passes the real error code; the other URL hooks pass 0, so their maps
     * have no "error" key.
     */
    public void performScriptWhenFailedForURL(Uri url, boolean isForMainFrame, int errorCode) {
        String formula = valueForProperty("script-when-failed", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-failed", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            scriptParams.putAll(getScriptParamsForURL(url, isForMainFrame, errorCode));
            performScript(formula, keyword, scriptParams);
        }
    }

    public void performScriptWhenLoadedForURL(Uri url, boolean isForMainFrame) {
        String formula = valueForProperty("script-when-loaded", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-loaded", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            scriptParams.putAll(getScriptParamsForURL(url, isForMainFrame, 0));
            performScript(formula, keyword, scriptParams);
        }
    }

    public void performScriptWhenPreventForURL(Uri url, boolean isForMainFrame) {
        String formula = valueForProperty("script-when-prevent", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-prevent", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            scriptParams.putAll(getScriptParamsForURL(url, isForMainFrame, 0));
            performScript(formula, keyword, scriptParams);
        }
    }

    public void performScriptWhenRequestForURL(Uri url, boolean isForMainFrame) {
        String formula = valueForProperty("script-when-request", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-request", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            scriptParams.putAll(getScriptParamsForURL(url, isForMainFrame, 0));
            performScript(formula, keyword, scriptParams);
        }
    }

    public void performScriptWhenStartForURL(Uri url, boolean isForMainFrame) {
        String formula = valueForProperty("script-when-start", null);
        if (formula != null) {
            String keyword = valueForProperty("form-when-start", null);
            HashMap<String, Object> scriptParams = new HashMap<>();
            scriptParams.putAll(getScriptParamsForURL(url, isForMainFrame, 0));
            performScript(formula, keyword, scriptParams);
        }
    }

    @Override
    public void release() {
        // The superclass is released before the web view.
        super.release();
        mWebView.release();
    }

    public void reload() {
        mWebView.reload();
    }

    public boolean reloadsWhenPull() {
        return mWebView.isRefreshMode();
    }

    /**
     * Empties every control list so controls found in one activation are not updated after
     * deactivation.
     */
    public void resetControls() {
        mBackwardButtons.clear();
        mForwardButtons.clear();
        mReloadButtons.clear();
        mStopButtons.clear();
        mLoadingProgressViews.clear();
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // The "cookie" key uses the host of the current location, or of the home URL. A string
        // value is stored as a cookie with no expiry date and null is returned; any other value
        // returns the current cookie string. Without a host, null is returned.
        if (key.equals("cookie")) {
            Uri url = mLocationURL != null ? mLocationURL : mURL;
            String domain = (url != null) ? url.getHost() : null;
            if (domain != null) {
                if (value instanceof String) {
                    setCookieForDomain(domain, (String)value, null);
                    return null;
                } else {
                    return getCookieForDomain(domain);
                }
            }
            return null;
        }

        return super.scriptDataForKey(scriptContext, key, value);
    }

    /**
     * The scroll callbacks from here down are accepted and do nothing.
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

    /**
     * Destroyed buttons are skipped because the lists may still hold them until resetControls
     * runs.
     */
    public void setBackwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton btn : mBackwardButtons) {
            if (!btn.isDestroyed())
                btn.setEnabled(enabled);
        }
    }

    public void setBounces(boolean enabled) {
        mWebView.setBounces(enabled);
    }

    /**
     * The domain is recorded once, so clearAllCookies can remove it later.
     */
    public void setCookieForDomain(String domain, String cookie, Date expiryDate) {
        mWebView.setCookieForDomain(domain, cookie, expiryDate);

        if (!mCookieDomains.contains(domain)) {
            mCookieDomains.add(domain);
        }
    }

    /**
     * Both "domain" and "cookie" are required. With "refresh" set, existing cookies for the domain
     * are cleared before the new one is set.
     */
    public void setCookieWithParams(PapyrusActionParams params) {
        String domain = params.valueForProperty("domain");
        String cookie = params.valueForProperty("cookie");
        if (domain != null && cookie != null) {
            Date expiryDate = params.dateForProperty("expiry-date");
            boolean refresh = params.boolValueForProperty("refresh", false);
            if (refresh) {
                this.clearCookieForDomain(domain);
            }
            this.setCookieForDomain(domain, cookie, expiryDate);
        }
    }

    /**
     * Stores the agent and applies it to the web view at once.
     */
    public void setCustomUserAgent(String userAgent) {
        mUserAgent = userAgent;
        mWebView.setCustomUserAgent(mUserAgent);
    }

    public void setDisallowedURLPatterns(ArrayList<String> patterns) {
        mDisallowedURLPatterns = patterns;
    }

    public void setErrorPageHidden(boolean isHidden) {
        mWebView.setErrorPageHidden(isHidden);
    }

    public void setFocusEnabled(boolean enabled) {
        mWebView.setFocusable(enabled);
    }

    public void setForwardButtonsEnabled(boolean enabled) {
        for (PapyrusButton btn : mForwardButtons) {
            if (!btn.isDestroyed())
                btn.setEnabled(enabled);
        }
    }

    public void setFullscreenInline(boolean isFullscreenInline) {
        mWebView.setFullscreenInline(isFullscreenInline);
    }

    public void setFullscreenOrientations(int mask) {
        mWebView.setFullscreenOrientations(mask);
    }

    public void setIgnoresHardwareKey(boolean isIgnored) {
        mWebView.setIgnoresHardwareKey(isIgnored);
    }

    /**
     * Resolves the home URL, creates the web view and applies every property to it.
     * configureWebView must come before the setters that follow, since they all forward to
     * mWebView.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        Uri url = URLForProperty("url");

        if (url == null) {
            String path = valueForProperty("filename");
            if (path != null) {
                url = getResourceURLWithName(path);
            }

            // "uses-local-server" applies only to a URL that came from "filename". The resource
            // URL's path is split into folder and file name, and the URL is replaced by the relay
            // server's URL for that file in that folder.
            if (url != null && boolValueForProperty("uses-local-server", false)) {
                String parentPath = NSString.getStringByDeletingLastPathComponent(url.getPath());
                String localPath = NSString.getLastPathComponent(url.getPath());
                url = getMediaRelayServerForBasePath(parentPath).getURLWithFilename(localPath);
            }
        }

        mURL = url;
        mBaseURL = URLForProperty("base-url");
        mHeaders = paramsForProperty("headers");

        BKWebViewConfiguration configuration = getConfigurationWithHelper(helper);
        configureWebView(configuration);
        setProcessPool(processPoolForProperty("process-pool"));
        setDisallowedURLPatterns(valuesForProperty("disallowed-url-patterns"));
        setReloadsWhenPull(boolValueForProperty("reloads-when-pull", false));
        setFullscreenInline(boolValueForProperty("fullscreen-inline", false));
        setFullscreenOrientations(orientationsForProperty("fullscreen-orientations", BKGeometry.BKOrientationMaskAll));
        setErrorPageHidden(boolValueForProperty("error-page-hidden", false));
        setIgnoresHardwareKey(boolValueForProperty("ignores-hardware-key", false));
        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setFocusEnabled(boolValueForProperty("focus-enabled", true));
        setBounces(boolValueForProperty("bounces", true));

        String userAgent = valueForProperty("user-agent", null);
        // An explicit "user-agent" wins; the browser agent is used only when none is given and
        // "uses-browser-user-agent" is set.
        if (userAgent == null && boolValueForProperty("uses-browser-user-agent", false)) {
             userAgent = BKWebView.getBrowserUserAgent();
        }
        if (userAgent != null) {
            setCustomUserAgent(userAgent);
        }

        // "lazy-loading" defaults to true, so by default the first load waits for didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);

        mHandlesBackKey = boolValueForProperty("handles-back-key", false);
    }

    public void setProcessPool(BKWebProcessPool processPool) {
        mWebView.setProcessPool(processPool);
    }

    /**
     * Each key is read as a string. Only the keys below have effects here; any other key is
     * handled only by the superclass.
     */
    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Set<String> keys = properties.keySet();
        for(String key : keys) {
            String value = NSDictionary.getStringForKey(properties, key);
            if (key.equals("url")) {
                // A new "url" keeps the current base URL and headers and loads at once through
                // setURL.
                setURL(NSURL.getURLWithString(value), mBaseURL, mHeaders);
            } else if (key.equals("user-agent")) {
                setCustomUserAgent(value);
            } else if (key.equals("disallowed-url-patterns")) {
                setDisallowedURLPatterns(NSString.values(value));
            } else if (key.equals("reloads-when-pull")) {
                setReloadsWhenPull(PapyrusObject.boolForValue(value));
            } else if (key.equals("fullscreen-inline")) {
                setFullscreenInline(PapyrusObject.boolForValue(value));
            } else if (key.equals("fullscreen-orientations")) {
                // The value is split into a list before being mapped to an orientation mask.
                setFullscreenOrientations(PapyrusObject.orientationsForValues(NSString.values(value)));
            }
        }
    }

    public void setReloadButtonsSelected(boolean selected) {
        for (PapyrusButton btn : mReloadButtons) {
            if (!btn.isDestroyed())
                btn.setSelected(selected);
        }
    }

    public void setReloadsWhenPull(boolean reloads) {
        mWebView.setRefreshMode(reloads);
    }

    public void setScrollEnabled(boolean enabled) {
        mWebView.setScrollEnabled(enabled);
    }

    public void setStopButtonsSelected(boolean selected) {
        for (PapyrusButton btn : mStopButtons) {
            if (!btn.isDestroyed())
                btn.setSelected(selected);
        }
    }

    /**
     * Replaces the home URL, base and headers, and loads them at once unless the view is destroyed
     * or the URL is null.
     */
    public void setURL(Uri url, Uri baseURL, HashMap<String, Object> headerFields) {
        mURL = url;
        mBaseURL = baseURL;
        mHeaders = headerFields;

        if (!isDestroyed() && mURL != null) {
            loadWebViewWithURL(mURL, mBaseURL, mHeaders);
        }
    }

    /**
     * Looks up the element asynchronously, sets the URL for the file input in the web view, then
     * taps the center of the element on the main thread with the minimum delay of 10. The URL is
     * set before the tap, so it is in place when the input reacts.
     */
    public void setURLForFileInputWithIdentifier(final Uri url, final String identifier) {
        mWebView.getElementBoundingRectForIdentifier(identifier, new RunBlock() {
            @Override
            public void run(Object param) {
                final Rect bounds = (Rect)param;
                mWebView.setURLForFileInput(url);

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        clickAtPoint(bounds.getCenter(), 10);
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a "url" or without an "id"; the element identifier is required.
     */
    public void setURLForFileInputWithParams(PapyrusActionParams params) {
        Uri url = params.URLForProperty("url");
        if (url != null && isFileURLAccessAllowed(url)) {
            String elementId = params.valueForProperty("id");
            if (elementId != null) {
                setURLForFileInputWithIdentifier(url, elementId);
            }
        }
    }

    @Override
    public boolean shouldSuspendWhenReuse() {
        return false;
    }

    public void startLoadingTimer() {
        // Ticks are delivered through a Handler on the main looper, so progress views are updated
        // on the UI thread. The null check drops a tick that arrives after stopLoadingTimer.
        mLoadingTimer = TimerUtils.createScheduledTimer(20, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mLoadingTimer != null) {
                    handleLoadingTimer();
                }
            }
        });
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    /**
     * Requires a running timer; callers test mLoadingTimer for null before calling.
     */
    public void stopLoadingTimer() {
        mLoadingTimer.cancel();
        mLoadingTimer = null;
    }

    /**
     * <code>unloadWebView</code>는 현재 <code>webView</code>에 로딩된 문서를 언로드한다.
     */
    public void unloadWebView() {
        // An empty document replaces the page, and the delegate is detached afterwards so no later
        // web view callbacks reach this view.
        mWebView.loadHtmlString("<html></html>", null);
        mWebView.setDelegate(null);
    }

    /**
     * Reload buttons are selected while loading and stop buttons while idle; backward and forward
     * buttons follow the history.
     */
    public void updateControls() {
        setReloadButtonsSelected(mWebView.isLoading());
        setStopButtonsSelected(!mWebView.isLoading());
        setBackwardButtonsEnabled(this.canGoBack());
        setForwardButtonsEnabled(this.canGoForward());
    }

    public void updateLoadingControls() {
        // Elapsed time, divided by 1000 below to get seconds, is 0 when no start date exists, so
        // the creep step adds nothing while waiting or after finishing.
        long usedTime = (mLoadingDate != null) ? NSDate.getTimeIntervalSinceDate(new Date(), mLoadingDate) : 0;
        float progress;

        // too complex, just rough here:
        // 1. wait controls sync with webview
        if (mWaitingLoading) {
            progress = 0.1f;
        }

        // 2. loading slowly in “6” sec to rich at 0.8
        else if (mLoadingDate != null) {
            // The ramp starts at 0.1 and reaches its 0.8 cap at 4.2 seconds; at 3 seconds it gives
            // 0.1 + 0.5 = 0.6.
            float t = (float)usedTime / 1000.0f;
            progress = Math.min(0.1f + t/6.0f, 0.8f);
        }

        // 3. last seconds wait trigger controls disappear
        else {
            progress = 1.0f;
        }

        // 4. keep creeping forward for very slow requests after 4.2 sec
        float t = (float)usedTime / 1000.0f;
        // Past 4.2 seconds an extra amount grows by 0.1 per second up to 0.19. At 6 seconds: 0.8 +
        // 0.18 = 0.98. From 6.1 seconds on it stays at 0.99, so it never reaches 1.0 before the
        // load finishes.
        if (t > 4.2f) {
            float t1 = t - 4.2f;
            progress += Math.min(t1 / 10.0f, 0.19f);
        }

        for (PapyrusProgressView progressView : mLoadingProgressViews) {
            progressView.setProgress(progress);
            // Views stay visible for any progress below 1.0, so they hide only once the finished
            // state gives exactly 1.0.
            progressView.setHidden(!(progress < 1.0f));
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        updateControls();
    }

    @Override
    public String valueForProperty(String key) {
        // URL parts come from the current location, or from the home URL before any navigation;
        // keys not listed, or no URL at all, go to the superclass.
        Uri url = mLocationURL != null ? mLocationURL : mURL;
        if (url != null) {
            if (key.equals("url")) {
                return NSURL.getAbsoluteString(url);
            } else if (key.equals("scheme")) {
                return url.getScheme();
            } else if (key.equals("host")) {
                return url.getHost();
            } else if (key.equals("path")) {
                return url.getPath();
            } else if (key.equals("query")) {
                return NSURL.getQuery(url);
            } else if (key.equals("fragment")) {
                return url.getFragment();
            }
        }
        return super.valueForProperty(key);
    }

    @Override
    public void webViewDidBeginFullscreen(BKWebView webView) {
        // Both hooks run, the action first and then the script.
        performActionWhenBeginFullscreen();
        performScriptWhenBeginFullscreen();
    }

    @Override
    public void webViewDidEndFullscreen(BKWebView webView) {
        performActionWhenEndFullscreen();
        performScriptWhenEndFullscreen();
    }

    @Override
    public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri url, boolean isForMainFrame, int errorCode) {
        // Only a main-frame failure ends the loading state; subframe failures still refresh the
        // controls and fire the failure hooks.
        if (isForMainFrame) {
            didFinishLoading();
        }
        updateControls();

        performActionWhenFailedForURL(url);
        performScriptWhenFailedForURL(url, isForMainFrame, errorCode);
    }

    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri url, boolean isForMainFrame) {
        // The helper script is read from the app's assets and injected after every finished load,
        // for any frame, before the content script.
        String s = BKAssetManager.getStringWithContentsOfFile("Papyrus/webview_helper.js");
        if (s != null) {
            webView.evaluateJavascript(s);
        }

        if (isForMainFrame) {
            didFinishLoading();
        }
        // The plain "content-script" runs for every finished load, including subframes.
        evaluateContentScriptForEvent(null, webView);
        updateControls();

        performActionWhenLoadedForURL(url);
        performScriptWhenLoadedForURL(url, isForMainFrame);
    }

    @Override
    public void webViewDidReceiveMessageForName(BKWebView webView, String name, String body) {
        // The message body is parsed as JSON into a map. As with "web:" commands, "action" takes
        // precedence over "script".
        HashMap<String, Object> params = (HashMap<String, Object>)BKJsonParser.parseText(body);

        String actionName = NSDictionary.getStringForKey(params, "action");
        if (actionName != null) {
            PapyrusActionParams actionParams = new PapyrusDataActionParams(params);
            this.getDelegate().objectViewDidFireAction(this, actionName, actionParams);
            return;
        }

        String script = NSDictionary.getStringForKey(params, "script");
        if (script != null) {
            this.getDelegate().objectViewDidRequestToPerformScript(this, script, params);
        }
    }

    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean isForMainFrame) {
        if (isForMainFrame) {
            // If no request was seen for this load, the prepare step runs here first so the timer
            // is started and the waiting state is passed through.
            if (!mWaitingLoading) {
                didPrepareLoading();
            }
            didStartLoading();
            // The "start" content script runs only for the main frame.
            evaluateContentScriptForEvent("start", webView);
            updateControls();
        }

        performActionWhenStartForURL(url);
        performScriptWhenStartForURL(url, isForMainFrame);
    }

    /**
     * Requests are checked in this order: "web:" command URLs are run and blocked; URLs matching a
     * disallowed pattern fire the prevent hooks and are blocked; schemes other than http, https,
     * file and about are given to the app delegate to open and are blocked. Only then is the
     * main-frame location recorded and the load allowed.
     */
    @Override
    public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri url, boolean isForMainFrame) {
        if (url.getScheme().equals("web")) {
            // For example, a "web:" URL with host "history" and query "direction=back" steps back
            // in the history and is not loaded.
            HashMap<String, Object> params = NSURL.parseParams(NSURL.getQuery(url));
            performCommandWithDataDict(url.getHost(), params);
            return false;
        }

        ArrayList<String> disallowedPatterns = (ArrayList<String>) NSArray.safeArray(mDisallowedURLPatterns);
        for (String pattern : disallowedPatterns) {
            // Each pattern is searched in the absolute URL string; the first match blocks the
            // request.
            String needle = NSString.searchStringWithPattern(NSURL.getAbsoluteString(url), pattern, 0);
            if (needle != null) {
                performActionWhenPreventForURL(url);
                performScriptWhenPreventForURL(url, isForMainFrame);
                return false;
            }
        }

        ArrayList<String> allowedSchemes = NSArray.getArrayWithObjects(new String[]{"http", "https", "file", "about"});
        if (!allowedSchemes.contains(url.getScheme())) {
            ((PapyrusAppDelegate)BKAppDelegate.getSharedDelegate()).openURL(url);
            return false;
        }

        if (isForMainFrame) {
            // The location is recorded when the request is allowed, before the page loads, so it
            // holds the requested URL even if loading then fails.
            mLocationURL = url;
            didPrepareLoading();
        }

        performActionWhenRequestForURL(url);
        performScriptWhenRequestForURL(url, isForMainFrame);
        return true;
    }
}
