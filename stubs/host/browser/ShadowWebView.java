package browser;

/*
 * Stands in for the system WebView (Chromium), which Robolectric does not run: a plain browser that
 * loads a page over HTTP (or from a file or the app's assets), keeps its text, links and form
 * fields (the host prints them in the view tree), runs its inline scripts, then its load handler, with Mozilla Rhino
 * (window, location, document) and navigates as a browser does: a link, a form or a script asks
 * the WebViewClient first (shouldOverrideUrlLoading), server redirects too; a scheme it cannot load
 * is an error. evaluateJavascript runs in the page's scope and answers JSON, as Chromium does. A video
 * element plays its file on the host's clock and draws nothing.
 */
import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowWebView extends org.robolectric.shadows.ShadowWebView {

    private static final ContextFactory SCRIPTS = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };
    private static final Pattern TAG = Pattern.compile("(?s)<!--.*?-->|<![^>]*>|<(script)\\b([^>]*)>(.*?)</script>|<(/?)(\\w+)([^>]*)>");
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li br tr form title ul ol table ";

    @RealObject
    private WebView mView;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<String> mHistory = new ArrayList<>();
    /** The page of each history entry loaded as data (null for one fetched): going back to it shows it again, as a WebView's back-forward list does. */
    private final List<String> mHistoryData = new ArrayList<>();
    private int mIndex = -1;
    private String mUrl;
    private String mTitle;
    private List<Element> mElements = new ArrayList<>();
    private ScriptableObject mScope;

    /** One piece of the page: a line of text, a link, a form field, a button, or one a script made. */
    public class Element {
        public String kind;
        public String text;
        public final Map<String, String> attrs = new HashMap<>();
        Element form;
        String value;

        public String getValue() {
            return value != null ? value : "";
        }

        public String getTextContent() {
            return text;
        }

        public void setTextContent(String text) {
            this.text = text;
        }

        public Element appendChild(Element child) {
            mElements.add(child);
            return child;
        }
    }

    /** A canvas: its size as the page sets it, and a 2D context that takes the page's calls and draws nothing. */
    public class Canvas extends Element {
        public Object width;
        public Object height;

        public Scriptable getContext(String type) {
            return new NativeObject() {
                @Override
                public Object get(String name, Scriptable start) {
                    return has(name, start) ? super.get(name, start) : new BaseFunction();
                }
            };
        }
    }

    /**
     * A video: it loads its file (fires loadedmetadata with the file's duration, or error when the file can't be
     * had or is no MP4), plays (playing) and pauses (pause) on the host's clock, and at the end of its time pauses
     * and fires ended, as a browser's does. It draws nothing.
     */
    public class Video extends Element {
        public String src;
        public boolean muted;
        public double volume = 1;
        public boolean ended;
        public double duration = Double.NaN;
        public final Scriptable style = new NativeObject();
        private final Map<String, List<Function>> mListeners = new HashMap<>();
        private final Runnable mEnd = this::end;
        private double mTime;
        private double mRate = 1;
        /** The host's uptime when the current run began, or -1 while paused. */
        private long mStartedAt = -1;

        public void addEventListener(String type, Function listener) {
            mListeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
        }

        public void load() {
            final String url = resolve(src);
            new Thread(() -> {
                double seconds;
                try (InputStream in = new URL(url).openStream()) {
                    seconds = duration(in.readAllBytes());
                } catch (Exception e) {
                    seconds = Double.NaN;
                }
                final double loaded = seconds;
                mMain.post(() -> {
                    duration = loaded;
                    fire(Double.isNaN(loaded) ? "error" : "loadedmetadata");
                });
            }, "webview-video").start();
        }

        public void play() {
            if (mStartedAt < 0) {
                if (ended) {
                    mTime = 0;
                    ended = false;
                }
                start();
                fire("playing");
            }
        }

        public void pause() {
            if (mStartedAt >= 0) {
                mTime = getCurrentTime();
                mStartedAt = -1;
                mMain.removeCallbacks(mEnd);
                fire("pause");
            }
        }

        public double getCurrentTime() {
            return mStartedAt < 0 ? mTime : Math.min(duration, mTime + (SystemClock.uptimeMillis() - mStartedAt) * mRate / 1000);
        }

        public void setCurrentTime(double time) {
            mTime = time;
            ended = false;
            if (mStartedAt >= 0) {
                start();
            }
        }

        public double getPlaybackRate() {
            return mRate;
        }

        public void setPlaybackRate(double rate) {
            mTime = getCurrentTime();
            mRate = rate;
            if (mStartedAt >= 0) {
                start();
            }
        }

        /** Plays on from the time reached, its end due at the rate. */
        private void start() {
            mMain.removeCallbacks(mEnd);
            mStartedAt = SystemClock.uptimeMillis();
            mMain.postDelayed(mEnd, (long) ((duration - mTime) * 1000 / mRate));
        }

        private void end() {
            mTime = duration;
            mStartedAt = -1;
            ended = true;
            fire("pause");
            fire("ended");
        }

        /** Calls the page's listeners for the event; a page shown since keeps none of this one's. */
        private void fire(String type) {
            if (!mElements.contains(this)) {
                return;
            }
            for (Function listener : mListeners.getOrDefault(type, new ArrayList<>())) {
                Context cx = SCRIPTS.enterContext();
                try {
                    listener.call(cx, mScope, mScope, new Object[0]);
                } catch (RuntimeException e) {
                    android.util.Log.w("WebView", "script error in " + mUrl + ": " + e.getMessage());
                } finally {
                    Context.exit();
                }
            }
        }
    }

    /** The duration in seconds an MP4's movie header (mvhd) gives; NaN for a file that is no MP4. */
    private static double duration(byte[] file) {
        int at = new String(file, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0) {
            return Double.NaN;
        }
        ByteBuffer header = ByteBuffer.wrap(file, at + 4, file.length - at - 4);
        boolean wide = header.get() == 1;
        header.position(header.position() + 3 + (wide ? 16 : 8));
        long scale = header.getInt() & 0xFFFFFFFFL;
        long length = wide ? header.getLong() : header.getInt() & 0xFFFFFFFFL;
        return (double) length / scale;
    }

    /** location in the page's scripts: assigning href navigates. */
    public class Location {
        public String getHref() {
            return mUrl;
        }

        public void setHref(String url) {
            assign(url);
        }

        public void assign(String url) {
            final String target = resolve(url);
            mMain.post(() -> navigate(target, new HashMap<>(), true, false, null));
        }
    }

    /** document in the page's scripts. */
    public class Document {
        public Element createElement(String name) {
            Element element = new Element();
            element.kind = name.toLowerCase();
            return element;
        }

        /** The page itself stands for head and documentElement. */
        public Element getHead() {
            return createElement("html");
        }

        public Element getDocumentElement() {
            return getHead();
        }

        /** A block (div, p...), a canvas, a video, a form field or link with that id; null when the page has none. */
        public Element getElementById(String id) {
            for (Element element : mElements) {
                if (id.equals(element.attrs.get("id"))) {
                    return element;
                }
            }
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // WebView

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, new HashMap<>());
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        navigate(url, headers, false, false, null);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        final String url = baseUrl != null ? baseUrl : "about:blank";
        mMain.post(() -> {
            show(url, data, 200, true);
            mHistoryData.set(mIndex, data);
        });
    }

    @Implementation
    protected void reload() {
        if (mIndex >= 0 && mIndex < mHistoryData.size() && mHistoryData.get(mIndex) != null) {
            show(mUrl, mHistoryData.get(mIndex), 200, false);
        } else if (mUrl != null) {
            navigate(mUrl, new HashMap<>(), false, true, null);
        }
    }

    /** Chromium takes the frame the parent lays the view out at, as any view does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, mView).setFrame(left, top, right, bottom);
    }

    @ForType(android.view.View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected String getUrl() {
        return mUrl;
    }

    @Implementation
    protected String getOriginalUrl() {
        return mUrl;
    }

    @Implementation
    protected String getTitle() {
        return mTitle;
    }

    @Implementation
    protected boolean canGoBack() {
        return mIndex > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        return mIndex + 1 < mHistory.size();
    }

    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            mIndex--;
            revisit();
        }
    }

    @Implementation
    protected void goForward() {
        if (canGoForward()) {
            mIndex++;
            revisit();
        }
    }

    /** Shows the current history entry again: its data, or the page fetched again. */
    private void revisit() {
        if (mHistoryData.get(mIndex) != null) {
            show(mHistory.get(mIndex), mHistoryData.get(mIndex), 200, false);
        } else {
            navigate(mHistory.get(mIndex), new HashMap<>(), false, true, null);
        }
    }

    /** Runs the script in the page; the callback gets the JSON of its value, on the main thread. */
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        final String json = run(script, "javascript");
        if (callback != null) {
            mMain.post(() -> callback.onReceiveValue(json));
        }
    }

    // ------------------------------------------------------------------------------------------
    // What a finger and the host's tree reach

    /** The page as lines: text, link "..." -> href, field NAME "value", button "...". */
    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        for (Element element : mElements) {
            if ((element.kind.equals("text") || BLOCKS.contains(" " + element.kind + " ")) && !element.text.isEmpty()) {
                lines.add('"' + element.text + '"');
            } else if (element.kind.equals("a")) {
                lines.add("link \"" + element.text + "\" -> " + element.attrs.getOrDefault("href", ""));
            } else if (element.kind.equals("input")) {
                lines.add("field " + element.attrs.get("name") + " \"" + element.getValue() + "\"");
            } else if (element.kind.equals("button")) {
                lines.add("button \"" + element.text + '"');
            }
        }
        return lines;
    }

    /** Taps the link or button with that text; false when the page has none. */
    public boolean click(String text) {
        for (Element element : mElements) {
            if ((element.kind.equals("a") || element.kind.equals("button")) && text.equals(element.text)) {
                String onclick = element.attrs.get("onclick");
                if (onclick != null && "false".equals(run("(function(){" + onclick + "}).call(null)", "onclick"))) {
                    return true;
                }
                String href = element.attrs.get("href");
                if (element.kind.equals("a") && href != null && !href.startsWith("#") && !href.startsWith("javascript:")) {
                    navigate(resolve(href), new HashMap<>(), true, false, null);
                } else if (element.kind.equals("button") && element.form != null && !"button".equals(element.attrs.get("type"))) {
                    submit(element.form);
                }
                return true;
            }
        }
        return false;
    }

    /** Types into the form field of that name; false when the page has none. */
    public boolean type(String name, String text) {
        for (Element element : mElements) {
            if (element.kind.equals("input") && name.equals(element.attrs.get("name"))) {
                element.value = text;
                return true;
            }
        }
        return false;
    }

    private void submit(Element form) {
        StringBuilder query = new StringBuilder();
        for (Element element : mElements) {
            if (element.form == form && element.kind.matches("input|hidden") && element.attrs.containsKey("name")) {
                query.append(query.length() > 0 ? "&" : "").append(encode(element.attrs.get("name"))).append('=').append(encode(element.getValue()));
            }
        }
        String action = resolve(form.attrs.getOrDefault("action", mUrl));
        if ("post".equalsIgnoreCase(form.attrs.get("method"))) {
            navigate(action, new HashMap<>(), true, false, query.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            navigate(action.replaceAll("\\?.*", "") + "?" + query, new HashMap<>(), true, false, null);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Loading

    /**
     * Loads url: a navigation the page starts (link, form, script, redirect) asks the client
     * first, as Chromium does for all but POSTs; the page is fetched off the main thread. One
     * already in the history (back, forward, reload) is not added again.
     */
    private void navigate(String url, Map<String, String> headers, boolean byPage, boolean inHistory, byte[] post) {
        WebViewClient client = getWebViewClient();
        Request request = new Request(url, byPage, post != null ? "POST" : "GET", headers);
        if (byPage && post == null && client != null && client.shouldOverrideUrlLoading(mView, request)) {
            System.out.println("(web view: " + url + " taken by the app)");
            return;
        }
        String scheme = request.getUrl().getScheme();
        if ("javascript".equals(scheme)) {
            run(url.substring("javascript:".length()), url);
            return;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"file".equals(scheme)) {
            if ("about".equals(scheme)) {
                show(url, "", 200, !inHistory);
            } else {
                System.out.println("(web view: " + url + " net::ERR_UNKNOWN_URL_SCHEME)");
                if (client != null) {
                    client.onReceivedError(mView, request, new Error(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME"));
                }
            }
            return;
        }
        new Thread(() -> {
            String page;
            int status;
            String location = null;
            try {
                if ("file".equals(scheme)) {
                    // A file, or one of the app's assets (file:///android_asset/...).
                    String path = request.getUrl().getPath();
                    InputStream in = path.startsWith("/android_asset/") ? mView.getContext().getAssets().open(path.substring(15))
                            : new FileInputStream(path);
                    final String file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    in.close();
                    mMain.post(() -> show(url, file, 200, !inHistory));
                    return;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (post != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.getOutputStream().write(post);
                }
                status = connection.getResponseCode();
                location = connection.getHeaderField("Location");
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(bytes);
                }
                page = bytes.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                mMain.post(() -> {
                    System.out.println("(web view: " + url + " " + e + ")");
                    if (client != null) {
                        client.onReceivedError(mView, request, new Error("file".equals(scheme) ? WebViewClient.ERROR_FILE_NOT_FOUND
                                : WebViewClient.ERROR_CONNECT, String.valueOf(e)));
                    }
                });
                return;
            }
            final String body = page;
            final int code = status;
            final String redirect = location;
            mMain.post(() -> {
                if (code / 100 == 3 && redirect != null) {
                    navigate(resolveAgainst(url, redirect), new HashMap<>(), true, inHistory, null);
                } else {
                    show(url, body, code, !inHistory);
                }
            });
        }, "webview-load").start();
    }

    /** Shows a loaded page: parses it, runs its scripts, and tells the client as Chromium does. */
    private void show(String url, String html, int status, boolean push) {
        WebViewClient client = getWebViewClient();
        System.out.println("(web view: " + url + " " + status + ")");
        if (client != null) {
            client.onPageStarted(mView, url, null);
        }
        if (push) {
            while (mHistory.size() > mIndex + 1) {
                mHistory.remove(mHistory.size() - 1);
                mHistoryData.remove(mHistoryData.size() - 1);
            }
            mHistory.add(url);
            mHistoryData.add(null);
            mIndex = mHistory.size() - 1;
        }
        mUrl = url;
        mTitle = null;
        mElements = new ArrayList<>();
        Context cx = SCRIPTS.enterContext();
        try {
            mScope = cx.initStandardObjects();
            ScriptableObject.putProperty(mScope, "window", mScope);
            ScriptableObject.putProperty(mScope, "location", Context.javaToJS(new Location(), mScope));
            ScriptableObject.putProperty(mScope, "document", Context.javaToJS(new Document(), mScope));
        } finally {
            Context.exit();
        }
        List<String> scripts = parse(html);
        if (client != null && status >= 400) {
            client.onReceivedHttpError(mView, new Request(url, false, "GET", new HashMap<>()),
                    new WebResourceResponse("text/html", "utf-8", status, "Error", new HashMap<>(), new ByteArrayInputStream(new byte[0])));
        }
        for (String script : scripts) {
            run(script, url);
        }
        // The page has loaded: its load handler runs, as a browser's does.
        run("if (typeof window.onload == 'function') window.onload();", url);
        if (client != null) {
            client.onPageFinished(mView, url);
        }
    }

    /** Reads the page's elements; returns its inline scripts. */
    private List<String> parse(String html) {
        List<String> scripts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Element open = null;
        Element form = null;
        Matcher matcher = TAG.matcher(html);
        int last = 0;
        while (matcher.find()) {
            String between = decode(html.substring(last, matcher.start()));
            if (open != null) {
                open.text += between;
            } else {
                text.append(between);
            }
            last = matcher.end();
            if (matcher.group(1) != null) {
                scripts.add(matcher.group(3));
                continue;
            }
            if (matcher.group(5) == null) {
                continue;
            }
            String name = matcher.group(5).toLowerCase();
            boolean closing = !matcher.group(4).isEmpty();
            if (BLOCKS.contains(" " + name + " ")) {
                flush(text);
            }
            if (closing) {
                if (open != null && name.equals(open.kind)) {
                    open.text = open.text.replaceAll("\\s+", " ").trim();
                    if (name.equals("title")) {
                        mTitle = open.text;
                    }
                    open = null;
                } else if (name.equals("form")) {
                    form = null;
                }
                continue;
            }
            Element element = name.equals("canvas") ? new Canvas() : name.equals("video") ? new Video() : new Element();
            Matcher attr = ATTR.matcher(matcher.group(6));
            while (attr.find()) {
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4) != null ? attr.group(4) : attr.group(5);
                element.attrs.put(attr.group(1).toLowerCase(), decode(value));
            }
            element.kind = name;
            element.form = form;
            if (name.equals("form")) {
                form = element;
            } else if (name.equals("a") || name.equals("button") || name.equals("title")) {
                element.text = "";
                open = element;
                if (!name.equals("title")) {
                    flush(text);
                    mElements.add(element);
                }
            } else if (element.attrs.containsKey("id") && BLOCKS.contains(" " + name + " ")) {
                // A block a script can find by its id holds its own text (textContent replaces it).
                element.text = "";
                open = element;
                mElements.add(element);
            } else if (name.equals("canvas") || name.equals("video")) {
                mElements.add(element);
            } else if (name.equals("input")) {
                String type = element.attrs.getOrDefault("type", "text");
                element.value = element.attrs.get("value");
                element.kind = type.matches("submit|button") ? "button" : type.equals("hidden") ? "hidden" : "input";
                element.text = element.value;
                flush(text);
                mElements.add(element);
            }
        }
        text.append(decode(html.substring(last)));
        flush(text);
        return scripts;
    }

    private void flush(StringBuilder text) {
        String line = text.toString().replaceAll("\\s+", " ").trim();
        if (!line.isEmpty()) {
            Element element = new Element();
            element.kind = "text";
            element.text = line;
            mElements.add(element);
        }
        text.setLength(0);
    }

    /** Runs a script in the page's scope; the JSON of its value, "null" when it fails. */
    private String run(String script, String source) {
        if (mScope == null) {
            return "null";
        }
        Context cx = SCRIPTS.enterContext();
        try {
            Object value = cx.evaluateString(mScope, script, source, 1, null);
            if (value == null || value instanceof Undefined) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, mScope, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RuntimeException e) {
            android.util.Log.w("WebView", "script error in " + mUrl + ": " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private String resolve(String url) {
        return mUrl != null ? resolveAgainst(mUrl, url) : url;
    }

    private static String resolveAgainst(String base, String url) {
        try {
            return URI.create(base).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static String decode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request a navigation shows the client. */
    private static final class Request implements WebResourceRequest {
        private final Uri mUrl;
        private final boolean mGesture;
        private final String mMethod;
        private final Map<String, String> mHeaders;

        Request(String url, boolean gesture, String method, Map<String, String> headers) {
            mUrl = Uri.parse(url);
            mGesture = gesture;
            mMethod = method;
            mHeaders = headers;
        }

        public Uri getUrl() {
            return mUrl;
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return mGesture;
        }

        public String getMethod() {
            return mMethod;
        }

        public Map<String, String> getRequestHeaders() {
            return mHeaders;
        }
    }

    private static final class Error extends WebResourceError {
        private final int mCode;
        private final String mDescription;

        Error(int code, String description) {
            mCode = code;
            mDescription = description;
        }

        public int getErrorCode() {
            return mCode;
        }

        public CharSequence getDescription() {
            return mDescription;
        }
    }
}
