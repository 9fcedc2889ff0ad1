/*
 * Holds a WKWebViewConfiguration and sends every getter and setter to it, so this object has no
 * state of its own. BKWebView constructors take the wrapped object through getConfiguration and
 * pass it to WKWebView.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;

public class BKWebViewConfiguration {
    /**
     * Created with this object and never reassigned, so every call to getConfiguration returns the
     * same instance.
     */
    private WKWebViewConfiguration mConfiguration = new WKWebViewConfiguration();

    public boolean blocksImage() {
        return mConfiguration.blocksImage();
    }

    public ArrayList<String> getBlockingURLPatterns() {
        return mConfiguration.getBlockingURLPatterns();
    }

    /**
     * Returns the live wrapped object; a change made through it or through this class's setters
     * affects the same settings.
     */
    public WKWebViewConfiguration getConfiguration() {
        return mConfiguration;
    }

    public ArrayList<String> getJavascriptInterfaces() {
        return mConfiguration.getJavascriptInterfaces();
    }

    public boolean isConsoleMessageEnabled() {
        return mConfiguration.isConsoleMessageEnabled();
    }

    public boolean isJavascriptEnabled() {
        return mConfiguration.isJavascriptEnabled();
    }

    public boolean isZoomable() {
        return mConfiguration.isZoomable();
    }

    public boolean mediaPlaybackRequiresUserAction() {
        return mConfiguration.mediaPlaybackRequiresUserAction();
    }

    public void setBlockingURLPatterns(ArrayList<String> URLPatterns) {
        mConfiguration.setBlockingURLPatterns(URLPatterns);
    }

    public void setBlocksImage(boolean blocksImage) {
        mConfiguration.setBlocksImage(blocksImage);
    }

    public void setConsoleMessageEnabled(boolean consoleMessageEnabled) {
        mConfiguration.setConsoleMessageEnabled(consoleMessageEnabled);
    }

    public void setJavascriptEnabled(boolean javascriptEnabled) {
        mConfiguration.setJavascriptEnabled(javascriptEnabled);
    }

    public void setJavascriptInterfaces(ArrayList<String> javascriptInterfaces) {
        mConfiguration.setJavascriptInterfaces(javascriptInterfaces);
    }

    public void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        mConfiguration.setMediaPlaybackRequiresUserAction(mediaPlaybackRequiresUserAction);
    }

    public void setZoomable(boolean zoomable) {
        mConfiguration.setZoomable(zoomable);
    }
}
