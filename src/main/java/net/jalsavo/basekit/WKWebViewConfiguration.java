/*
 * Plain holder of web view options that the web view reads elsewhere. JavaScript and zooming
 * default to on. Image blocking, console messages and requiring a user action for media default to
 * off. The two lists stay null until set. Setters store the given list objects themselves, so
 * later changes made through either reference are shared.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;

public class WKWebViewConfiguration {

    /* WKWebViewConfiguration */

    private ArrayList<String> mBlockingURLPatterns;
    /**
     * Null unless setJavascriptInterfaces was called, so readers must handle null.
     */
    private ArrayList<String> mJavascriptInterfaces;
    private boolean mBlocksImage;
    private boolean mConsoleMessageEnabled;
    /**
     * These two default to true, while the other flags start false.
     */
    private boolean mJavascriptEnabled = true;
    private boolean mMediaPlaybackRequiresUserAction;
    private boolean mZoomable = true;

    /**
     * Returns the stored list itself, or null when none was set.
     */
    public ArrayList<String> getBlockingURLPatterns() {
        return mBlockingURLPatterns;
    }

    public ArrayList<String> getJavascriptInterfaces() {
        return mJavascriptInterfaces;
    }

    public boolean blocksImage() {
        return mBlocksImage;
    }

    public boolean isConsoleMessageEnabled() {
        return mConsoleMessageEnabled;
    }

    public boolean isJavascriptEnabled() {
        return mJavascriptEnabled;
    }

    public boolean mediaPlaybackRequiresUserAction() {
        return mMediaPlaybackRequiresUserAction;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    public void setBlockingURLPatterns(ArrayList<String> blockingURLPatterns) {
        mBlockingURLPatterns = blockingURLPatterns;
    }

    public void setBlocksImage(boolean blocksImage) {
        mBlocksImage = blocksImage;
    }

    public void setConsoleMessageEnabled(boolean consoleMessageEnabled) {
        mConsoleMessageEnabled = consoleMessageEnabled;
    }

    public void setJavascriptEnabled(boolean javascriptEnabled) {
        mJavascriptEnabled = javascriptEnabled;
    }

    public void setJavascriptInterfaces(ArrayList<String> javascriptInterfaces) {
        mJavascriptInterfaces = javascriptInterfaces;
    }

    public void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        mMediaPlaybackRequiresUserAction = mediaPlaybackRequiresUserAction;
    }

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }
}
