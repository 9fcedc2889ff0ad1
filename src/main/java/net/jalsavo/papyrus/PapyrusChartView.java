/*
 * Loads chart data from a JSON resource and hands it to an embedded BKChartView that fills this
 * view. setObject resolves the source URL, from the "url" property or else from a "filename"
 * resource in "Texts", and reads the "lazy-loading" flag. In lazy mode the chart is loaded on each
 * activation and unloaded on each deactivation. Otherwise it is loaded once in didLoadObject and
 * kept. initSubviews must run before any load or unload, because those calls use the chart view it
 * creates.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKChartView;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusChartView extends PapyrusObjectView
{
    private Uri mURL;
    private boolean mLoadsImmediately;
    private BKChartView mChartView;

    public PapyrusChartView(Context context, Rect bounds) {
        super(context, bounds);
    }

    /**
     * Returns a zero size and ignores both arguments.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper properties, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The chart view covers this view's bounds. loadChartForURL, unloadChart and release all
        // dereference it, so they depend on this method having run.
        mChartView = new BKChartView(getContext(), this.getBounds());
        // Flexible width and height
        mChartView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mChartView.setBackgroundColor(0);

        this.addView(mChartView);
    }

    @Override
    public void release() {
        super.release();
        // The chart view's own release is called only after the base release.
        mChartView.release();
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // In lazy mode the chart is reloaded on every activation, provided a URL was resolved.
        if (!mLoadsImmediately && mURL != null) {
            this.loadChartForURL(mURL);
        }
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Only lazy mode unloads here, so a chart loaded immediately stays loaded across
        // deactivations.
        if (!mLoadsImmediately) {
            this.unloadChart();
        }
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper properties) {
        super.didLoadObject(object, properties);

        // Immediate mode loads exactly once, at object load, using the URL resolved in setObject.
        if (mLoadsImmediately && mURL != null) {
            this.loadChartForURL(mURL);
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // An explicit "url" takes precedence, and "filename" is consulted only when it is absent.
        // If neither is set, mURL stays null and no load is attempted.
        Uri url = this.URLForProperty("url");
        if (url == null) {
            String filename = this.valueForProperty("filename", null);
            if (filename != null) {
                url = this.getResourceURLWithName(filename, "Texts");
            }
        }
        mURL = url;

        // The default is true, so mLoadsImmediately is false unless "lazy-loading" is explicitly
        // false.
        boolean lazyLoading = this.boolValueForProperty("lazy-loading", true);
        mLoadsImmediately = !lazyLoading;
    }

    // Accessing the Chart URL

    public Uri getURL() {
        return mURL;
    }

    public void setURL(Uri url) {
        mURL = url;
        // A new URL is loaded at once whatever the lazy mode, unless the view is destroyed or the
        // URL is null.
        if (!this.isDestroyed() && mURL != null) {
            this.loadChartForURL(mURL);
        }
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> loadChartDataForURL(Uri url) {
        // The text is fetched through the delegate's resource loader for this view. A null result
        // makes the method return null.
        String text = this.getDelegate().getResourceLoaderForObjectView(this).getStringWithContentsOfURL(url);
        if (text != null) {
            // The cast assumes the JSON's top level is an object.
            return (HashMap<String,Object>)BKJsonParser.parseText(text);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void loadChartForURL(Uri url) {
        HashMap<String, Object> root = this.loadChartDataForURL(url);
        // A missing or empty root leaves whatever chart is currently shown untouched.
        if (root != null && root.size() > 0) {
            ArrayList<Object> labels = NSDictionary.getArrayForKey(root, "labels");
            ArrayList<Object> datasets = NSDictionary.getArrayForKey(root, "datasets");

            // Only "labels" and "datasets" go into the data map, while "type" and "options" are
            // passed separately. For example,
            // {"type":"bar","labels":[...],"datasets":[...],"options":{...}} becomes data {labels,
            // datasets}, type "bar" and those options.
            HashMap<String, Object> data = new HashMap<>();
            data.put("labels", labels);
            data.put("datasets", datasets);

            String type = NSDictionary.getStringForKey(root, "type");
            HashMap<String,Object> options = NSDictionary.getDictionaryForKey(root, "options");

            mChartView.loadWithData(data, type, options);
        }
    }

    public void unloadChart() {
        mChartView.unload();
    }

    // Accessing the Lazy Loading Mode

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }
}
