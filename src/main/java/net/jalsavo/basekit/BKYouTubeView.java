/*
 * Plays YouTube videos in a bundled HTML page and script, loaded against a youtube.com base URL.
 * configureVideo calls the page's initialize with the escaped video ID, the quality and a JSON
 * object of player options built from the playback flags. loadWithVideoID switches the video
 * inside an already configured player by script, and before that point falls back to a URL load.
 * After each finished load, optional scripts hiding info panels or ads are run. The class also
 * supplies URL patterns for ad and tracking requests.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;

public class BKYouTubeView extends BKWebVideoView {
    private String mVideoID;
    private boolean mFitsScreenScale;
    /**
     * Set to "default" by initAttributes; sent to the page's initialize call.
     */
    private String mQuality;
    private boolean mInfoHidden;
    private boolean mSubtitleHidden;
    private boolean mShowsRelated;
    private boolean mBlocksAds;

    public BKYouTubeView(Context context) {
        super(context);
    }

    public BKYouTubeView(Context context, Rect frame) {
        super(context, frame);
    }

    public boolean blocksAds() {
        return mBlocksAds;
    }

    @Override
    public void configureVideo() {
        HashMap<String, Object> videoOptions = getVideoOptions();
        String videoOptionsJSON = BKJsonWriter.stringWithValue(videoOptions);
        // The ID and quality are placed inside single-quoted literals, so they are escaped; the
        // options JSON is inserted as is, as an object literal. ID abc gives initialize('abc',
        // 'default', <options JSON>), and a null quality is printed as 'null'.
        String scriptString = String.format("initialize('%s', '%s', %s)", escapeScriptString(mVideoID), escapeScriptString(mQuality), videoOptionsJSON);
        evaluateJavascript(scriptString);
    }

    private static String escapeScriptString(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean fitsScreenScale() {
        return mFitsScreenScale;
    }

    @Override
    public Uri getBaseURL() {
        return NSURL.getURLWithString("https://youtube.com");
    }

    /**
     * Entries are regular-expression text, with dots escaped where a literal dot is meant; they
     * cover ad, tracking and statistics request paths and query fragments.
     */
    public ArrayList<String> getBlockingURLPatternsForAds() {
        return NSArray.getArrayWithObjects(
                "youtube\\.com/pagead/",
                "youtube\\.com/ptracking",
                "youtube\\.com/get_midroll_",
                "youtube\\.com/annotations_invideo\\?",
                "youtube\\.com/api/stats",
                "google\\.com/pagead/",
                "googlesyndication\\.com",
                "googleadservices\\.com",
                "adservice\\.google\\.",
                "doubleclick\\.com",
                "doubleclick\\.net",
                "innovid\\.com",
                "tubemogul\\.com",
                "flashtalking\\.com",
                "s0\\.2mdn\\.net/ads",
                "&ad_type=",
                "&adurl=",
                "&ad_cpn=",
                "&ctier=L",
                "-pagead-id.",
                "/ad_break",
                "/ad_status.",
                "/api/ads/",
                "api/stats/ads",
                "/googleads",
                "/pagead/gen_",
                "/pagead/lvz?",
                "/pubads.",
                "/pubads_",
                "/securepubads",
                "=adunit&");
    }

    @Override
    public String getPathForHtmlFile() {
        return "BaseKit/youtube.html";
    }

    @Override
    public ArrayList<String> getPathsForScriptFiles() {
        return NSArray.getArrayWithObjects(
                "BaseKit/youtube.js");
    }

    public String getQuality() {
        return mQuality;
    }

    public Uri getURLForVideoID(String videoID) {
        return null;
    }

    public String getVideoID() {
        return mVideoID;
    }

    /**
     * Each enabled flag adds one YouTube embed parameter as a string value. Looping also sets
     * playlist to the same ID, because the embedded player needs it to repeat one video.
     * enablejsapi is always "1" so the page script can control the player. With autoplay and
     * repeats on, ID abc and related videos left off, the map holds autoplay=1, loop=1,
     * playlist=abc, rel=0 and enablejsapi=1.
     */
    @Override
    public HashMap<String, Object> getVideoOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();
        if (isAutoplay()) {
            options.put("autoplay", "1");
        }
        if (repeats()) {
            options.put("loop", "1");
            options.put("playlist", mVideoID);
        }
        if (playsInline()) {
            options.put("playsinline", "1");
        }
        if (isControlHidden()) {
            options.put("controls", "0");
        }
        if (isFullscreenDisabled()) {
            options.put("fs", "0");
        }
        if (mSubtitleHidden) {
            options.put("captions", "0");
        }
        if (!mShowsRelated) {
            options.put("rel", "0");
        }
        options.put("enablejsapi", "1");
        return options;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Runs from the base constructors; the boolean flags simply keep Java's default of false.
        mQuality = "default";
    }

    public void insertStyleForHidingAds() {
        // The asset is script text run in the page, despite the word style in the name.
        String style = BKAssetManager.getStringWithContentsOfFile("BaseKit/youtube_hiding_ads.js");
        evaluateJavascript(style);
    }

    public void insertStyleForHidingInfo() {
        String style = BKAssetManager.getStringWithContentsOfFile("BaseKit/youtube_hiding_info.js");
        evaluateJavascript(style);
    }

    public boolean isInfoHidden() {
        return mInfoHidden;
    }

    public boolean isSubtitleHidden() {
        return mSubtitleHidden;
    }

    public void loadWithVideoID(String videoID, BKMediaTime time) {
        // Stored first so that later configureVideo calls and the loop playlist use the new ID.
        mVideoID = videoID;
        // Once the player is configured, the video is swapped by script and the start time and
        // preview are applied again; before then, a full page load carries the time.
        if (isConfigureDone()) {
            String scriptString = String.format("loadVideo('%s')", escapeScriptString(videoID));
            evaluateJavascript(scriptString);
            configureTime(time);
            configurePreview();
        } else {
            Uri contentURL = getURLForVideoID(videoID);
            loadWithURL(contentURL, time);
        }
    }

    public void setBlocksAds(boolean blocksAds) {
        mBlocksAds = blocksAds;
    }

    public void setFitsScreenScale(boolean fitsScreenScale) {
        mFitsScreenScale = fitsScreenScale;
    }

    public void setInfoHidden(boolean infoHidden) {
        mInfoHidden = infoHidden;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public void setShowsRelated(boolean showsRelated) {
        mShowsRelated = showsRelated;
    }

    public void setSubtitleHidden(boolean subtitleHidden) {
        mSubtitleHidden = subtitleHidden;
    }

    public boolean showsRelated() {
        return mShowsRelated;
    }

    /**
     * Runs on every finish callback, whether or not it is for the main frame, so the hiding
     * scripts run again on each finished load.
     */
    @Override
    public void webViewDidFinishLoadingURL(BKWebView webView, Uri URL, boolean isMainFrame) {
        super.webViewDidFinishLoadingURL(webView, URL, isMainFrame);
        if (mInfoHidden) {
            insertStyleForHidingInfo();
        }
        if (mBlocksAds) {
            insertStyleForHidingAds();
        }
    }
}
