/*
 * A WebView subclass that adds frame-based geometry, pull-to-refresh, cookie helpers and
 * overridable load and message hooks. Geometry setters call layout(Point, Size), which stores a
 * pending frame in mFrameToChange; onLayoutChange then commits it to mFrame, and a one-shot global
 * layout listener enables onLayoutChanged and layoutSubviews calls. Touch handling feeds pull
 * distance into updatePulling and finishPulling, which position a RefreshImageView placed in the
 * parent and may call reload. The inner WKWebViewClient tracks mLoading, ends a refresh when a
 * page starts or fails, and forwards each event to empty did... methods that subclasses override.
 * Settings and the chrome client are installed in onCreateView, so every constructor sets
 * mConfiguration before calling it.
 */
package net.jalsavo.basekit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class WKWebView extends WebView implements UIScrollViewBase, View.OnLayoutChangeListener, WKWebChromeClient.Delegate, DownloadListener {
    /**
     * Pull distance, in dp, that the refresh indicator travels; configureView converts it to
     * pixels as mPullingDistance.
     */
    private static final int REFRESH_TRIGGER_DISTANCE = 120;
    /**
     * Side length of the refresh indicator in dp; converted to pixels as mRefreshImageSize.
     */
    private static final int REFRESH_IMAGE_SIZE = 40;
    /**
     * Created on first use by getDefaultConfiguration and shared by every view built without its
     * own configuration.
     */
    private static WKWebViewConfiguration sDefaultConfiguration;
    /**
     * Holds the user agent that was in effect before the first custom one was set; non-null only
     * while a custom agent is active.
     */
    private String mOriginalUserAgent;
    /**
     * Set by disableGlobalLayout so a pending one-shot global layout listener skips its callbacks.
     */
    private boolean mLayoutCancelled;
    /**
     * Becomes true once the first global layout pass has run; until then onLayoutChange does not
     * call onLayoutChanged or layoutSubviews.
     */
    private boolean mGlobalLayout;
    /**
     * Set in onSizeChanged and cleared at the end of onLayoutChange, so only layout changes that
     * also changed the size notify subclasses.
     */
    private boolean mSizeChanged;
    private Rect mFrame;
    /**
     * Frame requested by layout(Point, Size) and not yet committed; getFrame prefers it so callers
     * see the new geometry before onLayoutChange runs.
     */
    private Rect mFrameToChange;
    private WKWebViewConfiguration mConfiguration;
    private WKWebChromeClient mChromeClient;
    private WKWebViewClient mWebViewClient;
    private int mLastOverscrollMode;
    /**
     * Damped pull distance in pixels, measured from the top of the content; zero when no pull or
     * refresh is in progress.
     */
    private float mPullingOffset;
    /**
     * Set by onOverScrolled when the content is clamped at the top, and cleared on touch up or
     * cancel, so a pull can only start from the top edge.
     */
    private boolean mPullingEnabled;
    private boolean mPulling;
    private boolean mRefreshing;
    private boolean mLoading;
    private Point mContentOffset;
    private Point mTouchPoint;
    private boolean mBounces;
    private boolean mUserInteractionEnabled;
    private boolean mRefreshMode;
    private boolean mScrollEnabled;
    private int mRefreshImageColor;
    private int mRefreshImageSize;
    private int mTouchSlop;
    private int mPullingDistance;
    private RefreshImageView mRefreshImageView;
    private Uri mURLForFileInput;
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;
    private int mBackgroundColor;
    private boolean mIgnoresHardwareKey;
    private boolean mFullscreenInline;
    private int mFullscreenOrientations;

    /**
     * Each constructor sets mConfiguration before onCreateView, because configureSettings reads it
     * there.
     */
    public WKWebView(Context context) {
        super(context);

        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        mConfiguration = getDefaultConfiguration();
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    /**
     * Inflated views take their frame from layout attributes and wait for onFinishInflate to
     * register the global layout listener.
     */
    public WKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mConfiguration = getDefaultConfiguration();
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        configureView(getConfiguration());
    }

    public WKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        mConfiguration = getDefaultConfiguration();
        setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
        onCreateView(attrs);
        configureView(getConfiguration());
    }

    public WKWebView(Context context, Rect frame) {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;
        mConfiguration = getDefaultConfiguration();
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    public WKWebView(Context context, WKWebViewConfiguration config) {
        super(context);

        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        mConfiguration = config;
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    public WKWebView(Context context, Rect frame, WKWebViewConfiguration config) {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;
        mConfiguration = config;
        setLayoutParams(new UIView.UILayoutParams(mFrame));
        onCreateView(null);
        configureView(getConfiguration());
        enableGlobalLayout();
    }

    /**
     * A committed pull past two thirds of mPullingDistance parks the indicator at half that
     * distance and reloads; with a distance of 360 px, a release at 300 px passes the 240 px
     * threshold and sets the offset to 180. A shorter or cancelled pull resets the offset and
     * restores the overscroll mode saved when pulling began. Refreshing ends later in
     * finishRefreshing, called from the web view client.
     */
    private void finishPulling(boolean cancelled) {
        if (mRefreshMode && !cancelled) {
            if (mPullingOffset > (mPullingDistance * 2.0f / 3.0f)) {
                mPullingOffset = mPullingDistance / 2.0f;
                mRefreshing = true;
                reload();
            } else {
                mPullingOffset = 0;
                setOverScrollMode(mLastOverscrollMode);
            }
        } else {
            mPullingOffset = 0;
            setOverScrollMode(mLastOverscrollMode);
        }

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            // While refreshing, the indicator stays visible and animates; otherwise it is hidden
            // until the next pull.
            if (mRefreshing) {
                startRefreshingImage();
            } else {
                UIView.setHidden(mRefreshImageView, true);
            }
        }
        mPulling = false;
    }

    /**
     * Undoes everything a pull set up: offset, overscroll mode and indicator visibility, then
     * clears both flags so the next touch can start a new pull.
     */
    private void finishRefreshing() {
        mPullingOffset = 0;
        setOverScrollMode(mLastOverscrollMode);

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            if (mRefreshing) {
                stopRefreshingImage();
            }
            UIView.setHidden(mRefreshImageView, true);
        }
        mRefreshing = false;
        mPulling = false;
    }

    /**
     * The shared formatter is locked because its locale and pattern are changed before formatting
     * and other callers may use it too. The en_US locale keeps day and month names in English, the
     * form cookie expiry dates use.
     */
    private String getCookieExpiresString(Date date) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatter();
        synchronized (formatter) {
            formatter.setLocale(NSLocale.getLocaleWithIdentifier("en_US"));
            formatter.setDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
            return formatter.getStringFromDate(date);
        }
    }

    /**
     * Maps the WebView console level to a label; TIP and LOG both fall through to "LOG".
     */
    private String getLevelForConsoleMessage(ConsoleMessage message) {
        ConsoleMessage.MessageLevel level = message.messageLevel();

        if (level == ConsoleMessage.MessageLevel.DEBUG) {
            return "DEBUG";
        }
        if (level == ConsoleMessage.MessageLevel.WARNING) {
            return "WARNING";
        }
        if (level == ConsoleMessage.MessageLevel.ERROR) {
            return "ERROR";
        }
        return "LOG";
    }

    /**
     * Places the indicator from the pull offset minus the touch slop, capped at mPullingDistance,
     * and uses that fraction as progress. With offset 200, slop 24, distance 360 and size 120, y
     * is 176, progress about 0.49, and the frame top 56. On a 1080 px wide view x is (1080 - 120)
     * / 2 = 480. Progress is frozen while refreshing so the spinner is not redrawn as a partial
     * pull.
     */
    private void layoutRefreshImageView() {
        float y = Math.min(mPullingOffset - mTouchSlop, mPullingDistance);
        float alpha = y / mPullingDistance;
        float x = (getBounds().width - mRefreshImageSize) / 2;

        y -= mRefreshImageSize;

        if (!mRefreshing) {
            mRefreshImageView.setProgress(alpha);
        }
        UIView.setFrame(mRefreshImageView, new Rect(x, y, mRefreshImageSize, mRefreshImageSize));
    }

    /**
     * Builds a rectangle drawable from the stored colour, radius and border; a positive border
     * below one pixel is widened to 1, so 0.4 draws a 1 px stroke.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(mBackgroundColor);

        if (mCornerRadius > 0) {
            shape.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0) {
            shape.setStroke((int) Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(shape);
    }

    private void startRefreshingImage() {
        mRefreshImageView.startAnimation();
    }

    private void stopRefreshingImage() {
        mRefreshImageView.stopAnimation();
    }

    /**
     * Called with the vertical finger movement since the last move event. Only 60 percent of each
     * move is applied, so a 50 px drag adds 30 px; upward moves cannot push the offset below zero.
     * Once the offset passes the touch slop the view counts as pulling for the rest of the
     * gesture, and on that first transition the current overscroll mode is saved and overscroll
     * turned off so the glow does not compete with the indicator.
     */
    private void updatePulling(float delta) {
        boolean pulling = mPulling;

        if (!mRefreshing) {
            // The pull distance follows the finger at a damped rate
            mPullingOffset = (mPullingOffset + (delta * 0.6f));
            if (delta < 0) {
                mPullingOffset = Math.max(mPullingOffset, 0);
            }
        }
        mPulling = (mPullingOffset > mTouchSlop) || mPulling;
        if (mPulling && !pulling) {
            mLastOverscrollMode = getOverScrollMode();
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        if (mRefreshImageView != null) {
            layoutRefreshImageView();

            // The indicator is shown only on the transition into pulling, not on every move.
            if (mPulling && !pulling) {
                UIView.setHidden(mRefreshImageView, false);
            }
        }
    }

    /**
     * The indicator is created lazily and added to the parent, not inside the web view, so it sits
     * above the content; turning refresh mode off removes and drops it.
     */
    private void updateRefreshImageView() {
        if (mRefreshMode) {
            if (mRefreshImageView == null) {
                mRefreshImageView = new RefreshImageView(getContext(), mRefreshImageColor);
                if (getParent() != null) {
                    UIView.addView(getParent(), mRefreshImageView);
                }
            }
        } else {
            if (mRefreshImageView != null) {
                UIView.removeFromSuperview(mRefreshImageView);
                mRefreshImageView = null;
            }
        }
    }

    /**
     * Registers a bridge under the given name; messages it receives reach
     * didReceiveMessageForName.
     */
    public void addJavascriptInterfaceWithName(String name) {
        addJavascriptInterface(new WKJavascriptBridge(name), name);
    }

    public boolean bounces() {
        return mBounces;
    }

    /**
     * Every name/value pair in the stored cookie string is rewritten with an empty value and a
     * past expiry, so "a=1; b=2" becomes two writes for "a" and "b".
     */
    public void clearCookieForDomain(String urlString) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = NSString.safeString(cookieManager.getCookie(urlString));

        // Expire each cookie by giving it a date in the past
        for (String cookie : cookies.split(";")) {
            String[] components = cookie.trim().split("=");
            cookie = components[0] + "=; Expires=Thu, 21 Sep 1979 00:00:01 UTC";
            cookieManager.setCookie(urlString, cookie);
        }
    }

    /**
     * Skipping the base call while scrolling is disabled stops fling animations from moving the
     * content.
     */
    @Override
    public void computeScroll() {
        if (mScrollEnabled) {
            super.computeScroll();
        }
    }

    /**
     * Text zoom is pinned to 100 so the system font scale does not resize page text, and zoom
     * gestures stay on while the on-screen buttons are hidden. Images are switched off both for
     * loading and for network fetching when the configuration blocks them. Every name in the
     * configuration's interface list gets its own bridge.
     */
    public void configureSettings(WKWebViewConfiguration config) {
        WebSettings settings = getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportMultipleWindows(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptEnabled(config.isJavascriptEnabled());
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(!config.blocksImage());
        settings.setBlockNetworkImage(config.blocksImage());
        settings.setMediaPlaybackRequiresUserGesture(config.mediaPlaybackRequiresUserAction());
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(config.isZoomable());
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);

        for (String name : NSArray.safeArray(config.getJavascriptInterfaces())) {
            addJavascriptInterface(new WKJavascriptBridge(name), name);
        }
    }

    /**
     * Converts the dp constants to pixels for the current display and reads the platform touch
     * slop used to tell a pull from a tap.
     */
    public void configureView(ViewConfiguration config) {
        mTouchSlop = config.getScaledTouchSlop();
        mPullingDistance = (int) DisplayUtils.DP2PX(REFRESH_TRIGGER_DISTANCE);
        mRefreshImageSize = (int) DisplayUtils.DP2PX(REFRESH_IMAGE_SIZE);
    }

    /**
     * Overridable factories called once from onCreateView; a client of another type still
     * installs, but the setters below only keep references to these types.
     */
    public WebChromeClient createWebChromeClient() {
        return new WKWebChromeClient(this);
    }

    public WebViewClient createWebViewClient() {
        return new WKWebViewClient();
    }

    /**
     * Empty hooks for subclasses; the web view client, chrome client delegate, bridge and attach
     * and detach calls invoke them.
     */
    public void didBeginFullscreen() {
    }

    public void didEndFullscreen() {
    }

    public void didFailToLoadURLWithError(Uri url, boolean mainFrame, int errorCode) {
    }

    public void didFinishLoadingURL(Uri url,boolean mainFrame) {
    }

    public void didMoveToSuperview() {
    }

    public void didReceiveConsoleMessageForLevel(String level, String message) {
    }

    public void didReceiveMessageForName(String name, String message) {
    }

    public void didStartLoadingURL(Uri url, boolean mainFrame) {
    }

    /**
     * Prevents a listener not yet fired from running and turns off later layout notifications from
     * onLayoutChange.
     */
    public void disableGlobalLayout() {
        mLayoutCancelled = true;

        if (mGlobalLayout) {
            mGlobalLayout = false;
        }
    }

    /**
     * When interaction is disabled or hardware keys are ignored, the event is reported as
     * unhandled so it goes to other handlers.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mUserInteractionEnabled && !mIgnoresHardwareKey) {
            return super.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * The listener removes itself on its first callback, so it fires once per registration. It
     * runs onLayoutChanged and layoutSubviews after the first full layout, then sets mGlobalLayout
     * so later size changes are reported from onLayoutChange.
     */
    public void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!mLayoutCancelled) {
                    onLayoutChanged();
                    layoutSubviews();

                    mGlobalLayout = true;
                }
            }
        });
    }

    public void evaluateJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Returns 0 when the layout params are not UILayoutParams.
     */
    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            return ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        return 0;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * Bounds always start at the origin and take the size of the current, possibly pending, frame.
     */
    @Override
    public Rect getBounds() {
        return new Rect(getFrame().size());
    }

    @Override
    public Point getCenter() {
        Rect frame = getFrame();
        float centerX = frame.x + (frame.width / 2);
        float centerY = frame.y + (frame.height / 2);
        return new Point(centerX, centerY);
    }

    public ViewConfiguration getConfiguration() {
        return ViewConfiguration.get(getContext());
    }

    @Override
    public Point getContentOffset() {
        return mContentOffset;
    }

    /**
     * Width is the view width; height is the content height scaled by the view's vertical scale.
     */
    @Override
    public Size getContentSize() {
        return new Size(getBounds().width, getContentHeight() * getScaleY());
    }

    public String getCookieForDomain(String urlString) {
        String cookie = CookieManager.getInstance().getCookie(urlString);
        if (cookie != null) {
            return cookie;
        }
        return null;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * Returns the current agent string only while a custom one is active, otherwise null.
     */
    public String getCustomUserAgent() {
        if (mOriginalUserAgent != null) {
            return getSettings().getUserAgentString();
        }
        return null;
    }

    public WKWebViewConfiguration getDefaultConfiguration() {
        if (sDefaultConfiguration == null) {
            sDefaultConfiguration = new WKWebViewConfiguration();
        }
        return sDefaultConfiguration;
    }

    /**
     * The handler gets a rectangle built from the x, y, width and height fields of the JSON the
     * script returns, read from the parsed map.
     */
    public void getElementBoundingRectForIdentifier(String elementId, RunBlock handler) {
        // Escape the identifier so it stays inside the quoted script literal
        String escapedId = (elementId != null) ? elementId.replace("\\", "\\\\").replace("'", "\\'") : null;
        String javascript = String.format("JSON.stringify(document.getElementById('%s').getBoundingClientRect())", escapedId);

        evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                HashMap<String,Object> json = (HashMap<String,Object>) BKJsonParser.parseText(value);
                float x = NSDictionary.getFloatForKey(json, "x");
                float y = NSDictionary.getFloatForKey(json, "y");
                float width = NSDictionary.getFloatForKey(json, "width");
                float height = NSDictionary.getFloatForKey(json, "height");
                handler.run(new Rect(x, y, width, height));
            }
        });
    }

    /**
     * A frame set through layout(Point, Size) is reported here until onLayoutChange commits it.
     */
    @Override
    public Rect getFrame() {
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    public int getFullscreenOrientations() {
        return mFullscreenOrientations;
    }

    /**
     * Reads position and size from the layout attributes in pixels, defaulting each to 0; any
     * failure while reading yields a zero rectangle.
     */
    public Rect getLayoutFrame(Context context,AttributeSet attrs) {
        try {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIView);
            float x = ta.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
            float y = ta.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
            float width = ta.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
            float height = ta.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);
            ta.recycle();
            return new Rect(x, y, width, height);
        } catch (Exception e) {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public Point getOrigin() {
        Rect frame = getFrame();
        return new Point(frame.x, frame.y);
    }

    public int getRefreshImageColor() {
        return mRefreshImageColor;
    }

    @Override
    public Size getSizeThatFits(Size size) {
        return getFrame().size();
    }

    /**
     * Without an animation context, reports the identity transform.
     */
    @Override
    public CGAffineTransform getTransform() {
        if (UIAnimation.isReadyToAnimate()) {
            return UIAnimation.getTransform(this);
        }
        return CGAffineTransform.identity();
    }

    /**
     * Wraps the current URL string from the base WebView.
     */
    public Uri getURL() {
        return NSURL.getURLWithString(getUrl());
    }

    public Uri getURLForFileInput() {
        return mURLForFileInput;
    }

    @Override
    public float getZoomScale() {
        return 1;
    }

    /**
     * Only the chrome client can consume back presses; without one this returns false.
     */
    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return mChromeClient != null && mChromeClient.handleBackPressed(backKeyPressed);
    }

    public boolean ignoresHardwareKey() {
        return mIgnoresHardwareKey;
    }

    /**
     * Both scripts are loaded from bundled assets and run in the current page; onPageFinished runs
     * them after every page load.
     */
    public void importWebViewHelper() {
        evaluateJavascript(BKAssetManager.getStringWithContentsOfFile("BaseKit/webview_helper.js"));
    }

    public void insertStyleForHoHighlight() {
        evaluateJavascript(BKAssetManager.getStringWithContentsOfFile("BaseKit/webview_no_highlight.js"));
    }

    @Override
    public boolean isDecelerating() {
        return false;
    }

    public boolean isFullscreenInline() {
        return mFullscreenInline;
    }

    /**
     * A visibility saved in sVisibilities by setHidden or setAlpha wins over the view's own value,
     * so a view faded to zero alpha still reports its stored state.
     */
    @Override
    public boolean isHidden() {
        int visibility = getVisibility();
        if (UIView.sVisibilities.containsKey(this)) {
            visibility = UIView.sVisibilities.get(this);
        }
        return visibility != VISIBLE;
    }

    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    public boolean isRefreshMode() {
        return mRefreshMode;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /**
     * Converts a float frame to the edge coordinates View.layout expects, rounding each by adding
     * 0.5. Origin (10.4, 20.6) and size (100, 50) give left 10, top 21, right 110 and bottom 71;
     * the variables named width and height hold the right and bottom edges. The exact float frame
     * is kept as pending so onLayoutChange can commit it without rounding loss.
     */
    public void layout(Point origin, Size size) {
        int x = (int) (origin.x + 0.5f);
        int y = (int) (origin.y + 0.5f);
        int width = (int) (origin.x + size.width + 0.5f);
        int height = (int) (origin.y + size.height + 0.5f);

        mFrameToChange = new Rect(origin, size);

        layout(x, y, width, height);
    }

    public void layoutSubviews() {
    }

    /**
     * A base URL without a trailing slash gets one, so a base ending in "docs" becomes "docs/" and
     * relative links resolve inside that directory.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (baseUrl != null && !baseUrl.endsWith("/")) {
            baseUrl = String.format("%s/", baseUrl);
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * The URL serves as the base for relative links in the HTML; no history URL is passed.
     */
    public void loadHtmlString(String text, Uri url) {
        loadDataWithBaseURL(NSURL.getAbsoluteString(url), text, "text/html", "utf-8", null);
    }

    /**
     * Loads the request's URL with all of its header fields.
     */
    public void loadRequest(NSURLRequest request) {
        loadUrl(Uri.parse(request.getURL().toString()), request.getAllHTTPHeaderField());
    }

    public void loadUrl(Uri uri) {
        loadUrl(uri.toString());
    }

    public void loadUrl(Uri uri, HashMap<String,String> headers) {
        loadUrl(NSURL.getAbsoluteString(uri), headers);
    }

    /**
     * Attach and detach both call didMoveToSuperview, so subclasses can check getParent() there to
     * tell which happened.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    /**
     * Sets the default scroll, refresh and fullscreen state, applies WebSettings from
     * mConfiguration, then installs the clients and listeners that drive the rest of this class.
     */
    public void onCreateView(AttributeSet attrs) {
        mContentOffset = new Point(0,0);
        mTouchPoint = new Point(0,0);
        mScrollEnabled = true;
        mRefreshImageColor = Color.WHITE;
        mFullscreenOrientations = BKGeometry.BKOrientationMaskAll;

        configureSettings(mConfiguration);

        setWebChromeClient(createWebChromeClient());
        setWebViewClient(createWebViewClient());
        addOnLayoutChangeListener(this);
        setDownloadListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    /**
     * A download start is reported through the page-start path, which ends any refresh, sets
     * mLoading and calls didStartLoadingURL.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (mWebViewClient != null) {
            mWebViewClient.onPageStarted(this, url, null);
        }
    }

    /**
     * Inflated views register the global layout listener here, after their children and attributes
     * are in place.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        onInflateView();
        enableGlobalLayout();
    }

    /**
     * Generic motion events follow the same gate as key events.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mUserInteractionEnabled && !mIgnoresHardwareKey) {
            return super.onGenericMotionEvent(event);
        }
        return false;
    }

    public void onInflateView() {
    }

    /**
     * A pending frame from layout(Point, Size) is committed as is; otherwise the frame is rebuilt
     * from the new edges, e.g. left 10 and right 110 give width 100. Subclass hooks run only after
     * the first global layout and only when onSizeChanged fired in the same pass.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        float width = right - left;
        float height = bottom - top;
        Size sizeIncrement = new Size(0, 0);

        if (mFrameToChange == null) {
            sizeIncrement.width = width - mFrame.width;
            sizeIncrement.height = height - mFrame.height;

            mFrame = new Rect(left, top, width, height);
        } else {
            sizeIncrement.width = mFrameToChange.width - mFrame.width;
            sizeIncrement.height = mFrameToChange.height - mFrame.height;

            mFrame = mFrameToChange;
        }
        mFrameToChange = null;

        if (mSizeChanged && mGlobalLayout) {
            onLayoutChanged();
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    public void onLayoutChanged() {
    }

    /**
     * Reaching the top edge with vertical clamping arms pulling for the current gesture;
     * onTouchEvent clears it on up or cancel.
     */
    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (clampedY && (scrollY == 0)) {
            mPullingEnabled = true;
        }
    }

    /**
     * While pulling, the content is pinned to the top so the page does not scroll under the
     * indicator; the tracked offset is updated first, so it may briefly hold the scrolled value.
     */
    @Override
    public void onScrollChanged(int currentX, int currentY, int previousX, int previousY) {
        super.onScrollChanged(currentX, currentY, previousX, previousY);

        mContentOffset = new Point(currentX, currentY);

        if (mPulling && (mContentOffset.y > 0)) {
            scrollTo(currentX, 0);
        }
        scrollViewDidScroll();
    }

    @Override
    public void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);

        mSizeChanged = true;
    }

    /**
     * The touch point is updated on every move so each delta is incremental. Only a single-finger
     * move can advance a pull, and only in refresh mode, not while refreshing, and after reaching
     * the top edge; a second finger cancels it. Up commits and cancel abandons. Events still reach
     * the base class so normal scrolling and taps keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUserInteractionEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchPoint = UIView.getLocationInView(event, this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Point touchPoint = UIView.getLocationInView(event, this);
                    int pointerCount = event.getPointerCount();
                    float delta = touchPoint.y - mTouchPoint.y;

                    if (pointerCount == 1) {
                        if (mRefreshMode && !mRefreshing) {
                            if (mPullingEnabled) {
                                updatePulling(delta);
                            }
                        }
                    } else if (mPulling && !mRefreshing) {
                        finishPulling(true);
                    }
                    mTouchPoint = touchPoint;
                    break;

                case MotionEvent.ACTION_UP:
                    if (mPulling && !mRefreshing) {
                        finishPulling(false);
                    }
                    mPullingEnabled = false;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (mPulling && !mRefreshing) {
                        finishPulling(true);
                    }
                    mPullingEnabled = false;
                    break;
            }
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * GONE is not forwarded at all, and any other visibility is passed to the base class as
     * VISIBLE.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        if (visibility != GONE) {
            super.onWindowVisibilityChanged(VISIBLE);
        }
    }

    /**
     * Returning false while scrolling is disabled leaves the scroll position unchanged.
     */
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (mScrollEnabled) {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return false;
    }

    /**
     * Thin wrappers over WebView.onPause and onResume.
     */
    public void pause() {
        onPause();
    }

    @Override
    public boolean reachesToBottom() {
        return false;
    }

    @Override
    public boolean reachesToPage() {
        return false;
    }

    @Override
    public boolean reachesToTop() {
        return false;
    }

    /**
     * Stops pending layout callbacks and lets the chrome client release its own state.
     */
    @Override
    public void release() {
        disableGlobalLayout();

        if (mChromeClient != null) {
            mChromeClient.release();
        }
    }

    /**
     * Detaching goes through onDetachedFromWindow, which calls didMoveToSuperview.
     */
    @Override
    public void removeFromSuperview() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public void resume() {
        onResume();
    }

    /**
     * Programmatic scrolls are ignored while scrolling is disabled; this also makes the pinning in
     * onScrollChanged do nothing.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (mScrollEnabled) {
            super.scrollTo(x, y);
        }
    }

    public void scrollViewDidScroll() {
    }

    /**
     * With an animation context, a positive alpha becomes 0 when the saved visibility is not
     * VISIBLE, so a hidden view does not fade in. Without one, alpha 0 saves the current
     * visibility and makes the view INVISIBLE, while a positive alpha restores the saved
     * visibility or VISIBLE. Saving is skipped when the view is already INVISIBLE, so an earlier
     * saved value is not overwritten.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (UIAnimation.isReadyToAnimate()) {
            int visibility = VISIBLE;

            if (UIView.sVisibilities.containsKey(this)) {
                visibility = UIView.sVisibilities.get(this);
            } else {
                visibility = VISIBLE;
            }

            if ((alpha > 0.0f) && (visibility != VISIBLE)) {
                alpha = 0.0f;
            }
            UIAnimation.setAlpha(this, alpha);
        } else {
            if (alpha > 0.0f) {
                int visibility = VISIBLE;

                if (UIView.sVisibilities.containsKey(this)) {
                    visibility = UIView.sVisibilities.get(this);
                } else {
                    visibility = VISIBLE;
                }
                setVisibility(visibility);
            } else {
                if (getVisibility() != INVISIBLE) {
                    UIView.sVisibilities.put(this, getVisibility());
                }
                setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Non-UILayoutParams are replaced with a zero frame before the mask is stored.
     */
    public void setAutoresizingMask(int mask) {
        if (!(getLayoutParams() instanceof UIView.UILayoutParams)) {
            setLayoutParams(new UIView.UILayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask = mask;
    }

    /**
     * A border or corner radius needs a shape drawable; otherwise the plain colour setter is used.
     * The colour is stored either way so later border or radius changes rebuild with it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(color);
        }
    }

    /**
     * Border and radius setters rebuild the drawable only when a border or radius is in effect;
     * setting both back to 0 keeps the last drawable.
     */
    public void setBorderColor(int color) {
        mBorderColor = color;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public void setBorderWidth(float width) {
        mBorderWidth = width;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    /**
     * Maps the flag to an overscroll mode; a later pull saves and restores whatever mode is
     * active.
     */
    public void setBounces(boolean bounces) {
        setOverScrollMode(bounces ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
        mBounces = bounces;
    }

    /**
     * Keeps the current origin and applies only the size of the given bounds.
     */
    @Override
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();

        layout(frame.origin(), bounds.size());
        setLayoutParams(frame.origin(), bounds.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setBounds(this, bounds);
        }
    }

    /**
     * Moves the origin so the current size is centred on the point; a 100 x 50 frame centred at
     * (200, 300) gets origin (150, 275).
     */
    @Override
    public void setCenter(Point center) {
        Rect frame = getFrame();
        float x = center.x - (frame.width / 2);
        float y = center.y - (frame.height / 2);

        layout(new Point(x, y), frame.size());
        setLayoutParams(new Point(x, y), frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setCenter(this, center);
        }
    }

    /**
     * Each pair in the cookie string is written separately with Path=/ and, when given, an expiry;
     * "a=1; b=2" becomes "a=1; Path=/" and "b=2; Path=/". The cookie string must not be null,
     * since it is split at once.
     */
    public void setCookieForDomain(String urlString, String cookie, Date expires) {
        CookieManager cookieManager = CookieManager.getInstance();
        String extraString = "; Path=/";

        if (expires != null) {
            extraString = String.format("%s; Expires=%s;", extraString, getCookieExpiresString(expires));
        }

        for (String value : cookie.split(";")) {
            cookieManager.setCookie(urlString, value.trim() + extraString);
        }
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    /**
     * The first custom agent saves the original so passing null can restore it; later custom
     * agents do not replace the saved value.
     */
    public void setCustomUserAgent(String userAgent) {
        if (userAgent != null) {
            if (mOriginalUserAgent == null) {
                mOriginalUserAgent = getSettings().getUserAgentString();
            }
            getSettings().setUserAgentString(userAgent);
        } else {
            if (mOriginalUserAgent != null) {
                getSettings().setUserAgentString(mOriginalUserAgent);
            }
            mOriginalUserAgent = null;
        }
    }

    /**
     * Applies geometry at once and in the layout params, so a later parent layout pass keeps the
     * same frame.
     */
    @Override
    public void setFrame(Rect frame) {
        layout(frame.origin(), frame.size());
        setLayoutParams(frame);

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setFrame(this, frame);
        }
    }

    public void setFullscreenInline(boolean inline) {
        mFullscreenInline = inline;
    }

    public void setFullscreenOrientations(int orientations) {
        mFullscreenOrientations = orientations;
    }

    /**
     * The chosen visibility is also saved in sVisibilities so isHidden and setAlpha see it.
     */
    @Override
    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
        UIView.sVisibilities.put(this, getVisibility());
    }

    public void setIgnoresHardwareKey(boolean ignoresHardwareKey) {
        mIgnoresHardwareKey = ignoresHardwareKey;
    }

    /**
     * Both overloads build new params from the frame but keep the autoresizing mask of the params
     * they replace.
     */
    public void setLayoutParams(Point origin, Size size) {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(origin, size);

        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            lp.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    public void setLayoutParams(Rect frame) {
        UIView.UILayoutParams lp = new UIView.UILayoutParams(frame);

        if (getLayoutParams() instanceof UIView.UILayoutParams) {
            lp.autoresizingMask = ((UIView.UILayoutParams) getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(lp);
    }

    /**
     * Keeps the current size and moves only the origin.
     */
    @Override
    public void setOrigin(Point origin) {
        Rect frame = getFrame();

        layout(origin, frame.size());
        setLayoutParams(origin, frame.size());

        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setOrigin(this, origin);
        }
    }

    /**
     * Only an existing indicator is recoloured; a new one gets the stored colour when it is
     * created.
     */
    public void setRefreshImageColor(int color) {
        mRefreshImageColor = color;

        if (mRefreshImageView != null) {
            mRefreshImageView.setBackgroundColor(color);
        }
    }

    /**
     * Creates or removes the indicator to match the new mode.
     */
    public void setRefreshMode(boolean refreshMode) {
        mRefreshMode = refreshMode;
        updateRefreshImageView();
    }

    /**
     * Scroll bars follow the flag; computeScroll, overScrollBy and scrollTo check it to block
     * motion.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;

        setHorizontalScrollBarEnabled(mScrollEnabled);
        setVerticalScrollBarEnabled(mScrollEnabled);
    }

    @Override
    public void setTransform(CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
    }

    public void setURLForFileInput(Uri url) {
        mURLForFileInput = url;
    }

    public void setUserInteractionEnabled(boolean flag) {
        mUserInteractionEnabled = flag;
    }

    /**
     * Only WKWebChromeClient instances are kept and given this view as delegate; another type
     * leaves the previous reference in place.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);

        if (client instanceof  WKWebChromeClient) {
            mChromeClient = (WKWebChromeClient) client;
            mChromeClient.setDelegate(this);
        }
    }

    /**
     * Only WKWebViewClient instances are kept; onDownloadStart uses this reference.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);

        if (client instanceof  WKWebViewClient) {
            mWebViewClient = (WKWebViewClient) client;
        }
    }

    /**
     * Returning false cancels the navigation through shouldOverrideUrlLoading.
     */
    public boolean shouldStartLoadingWithURL(Uri url, boolean mainFrame) {
        return true;
    }

    /**
     * getSizeThatFits returns the current frame size, so this keeps the size and reapplies it at
     * the same origin.
     */
    @Override
    public void sizeToFit() {
        Rect bounds = getBounds();
        Size size = getSizeThatFits(bounds.size());
        Rect frame = getFrame();

        layout(frame.origin(), size);
        setLayoutParams(frame.origin(), size);
    }

    @Override
    public void webChromeClientDidBeginFullscreen(WKWebChromeClient client) {
        didBeginFullscreen();
    }

    @Override
    public void webChromeClientDidEndFullscreen(WKWebChromeClient client) {
        didEndFullscreen();
    }

    /**
     * Console output reaches subclasses only when the configuration enables it.
     */
    @Override
    public void webChromeClientDidReceiveConsoleMessage(WKWebChromeClient client, ConsoleMessage message) {
        if (mConfiguration.isConsoleMessageEnabled()) {
            didReceiveConsoleMessageForLevel(getLevelForConsoleMessage(message),message.message());
        }
    }

    @Override
    public float zoomTo(UIScrollView scrollView, float newScale, Point newPoint) {
        return newScale;
    }

    /**
     * Routes every message received through the base bridge to didReceiveMessageForName on the
     * owning view.
     */
    public class WKJavascriptBridge extends JavascriptBridge {
        public WKJavascriptBridge(String name) {
            super(name);
        }

        @Override
        public void onMessage(String name, String message) {
            WKWebView.this.didReceiveMessageForName(name, message);
        }
    }

    public class WKWebViewClient extends WebViewClient {
        /**
         * After each finished page the helper scripts are injected, loading is cleared, and the
         * hook is called as a main-frame load.
         */
        @Override
        public void onPageFinished(WebView view, String urlString) {
            super.onPageFinished(view, urlString);

            importWebViewHelper();
            insertStyleForHoHighlight();

            mLoading = false;

            Uri url = NSURL.getURLWithString(urlString);
            didFinishLoadingURL(url, true);
        }

        /**
         * A new page start ends any refresh, so the indicator hides once the reload begins rather
         * than when it completes.
         */
        @Override
        public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
            super.onPageStarted(view, urlString, favicon);

            if (mRefreshing) {
                finishRefreshing();
            }
            mLoading = true;

            Uri url = NSURL.getURLWithString(urlString);
            didStartLoadingURL(url, true);
        }

        /**
         * Network errors pass the WebView error code, while HTTP errors below pass the status
         * code; both reach the same hook as errorCode.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (mRefreshing) {
                finishRefreshing();
            }
            mLoading = false;

            Uri url = request.getUrl();
            didFailToLoadURLWithError(url, request.isForMainFrame(), error.getErrorCode());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);

            if (mRefreshing) {
                finishRefreshing();
            }
            mLoading = false;

            Uri url = request.getUrl();
            didFailToLoadURLWithError(url, request.isForMainFrame(), response.getStatusCode());
        }

        /**
         * WebView calls this off the main thread, so the subresource hook is posted to the main
         * thread. A URL matching any blocking pattern gets an empty HTML response with no body,
         * and no hook is called for it.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            final Uri url = request.getUrl();

            for (String pattern : NSArray.safeArray(mConfiguration.getBlockingURLPatterns())) {
                if (NSString.searchStringWithPattern(NSURL.getAbsoluteString(url), pattern) != null) {
                    return new WebResourceResponse("text/html", "UTF-8", null);
                }
            }

            if (!request.isForMainFrame()) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        didStartLoadingURL(url, false);
                    }
                });
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * The base method returns false by default, so the result is the inverse of
         * shouldStartLoadingWithURL; true cancels the load.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!super.shouldOverrideUrlLoading(view, request)) {
                Uri url = request.getUrl();
                return !shouldStartLoadingWithURL(url, request.isForMainFrame());
            }
            return true;
        }

        /**
         * The string form carries no frame information, so the URL is treated as a main-frame
         * load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (!super.shouldOverrideUrlLoading(view, urlString)) {
                Uri url = NSURL.getURLWithString(urlString);
                return !shouldStartLoadingWithURL(url, true);
            }
            return true;
        }
    }
}
