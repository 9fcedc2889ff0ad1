/*
 * Shows one page of a PDF inside an object view, taking the document location and page number from
 * the object's properties. With lazy loading, which is the default, the page loads when the view
 * is activated; otherwise it loads as soon as the object is loaded. Deactivation always unloads
 * the PDF, and setURL reloads at once. The inner PDF view is created in initSubviews, so calls
 * that use it need that step done first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.basekit.BKPdfPageView;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusPdfPageView extends PapyrusObjectView {

    private BKPdfPageView mPdfView;
    private Uri mURL;
    private int mPage;
    private boolean mLoadsImmediately;

    public PapyrusPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * One-tap recognizer that sends taps to didTapWithGestureRecognizer on this view, which is
     * also its delegate.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(tapRecognizer);
    }

    public boolean bounces() {
        return mPdfView.bounces();
    }

    /**
     * Lazy path: the page is loaded only when the view becomes active, and it is reloaded on every
     * reactivation because didDeactivate unloads it.
     */
    @Override
    public void didActivate() {
        super.didActivate();
        if (! mLoadsImmediately) {
            if (mURL != null) {
                mPdfView.loadWithURL(mURL, mPage);
            }
        }
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Unloads even in immediate mode, so an eager view that is deactivated only comes back
        // through a later didActivate if lazy loading is on.
        mPdfView.unload();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        if (mLoadsImmediately) {
            if (mURL != null) {
                mPdfView.loadWithURL(mURL, mPage);
            }
        }
    }

    public int getPage() {
        return mPage;
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mPdfView = new BKPdfPageView(getContext(), getBounds());
        mPdfView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        this.addView(mPdfView);
    }

    @Override
    public void release() {
        super.release();
    }

    public void setBounces(boolean bounces) {
        mPdfView.setBounces(bounces);
    }

    /**
     * An explicit "url" property wins; otherwise "filename" is resolved as a bundled resource. If
     * neither exists, mURL stays null and no load is ever attempted.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        Uri url = URLForProperty("url");
        if (url == null) {
            String filename = valueForProperty("filename", null);
            if (filename != null) {
                url = getResourceURLWithName(filename);
            }
        }
        mURL = url;
        // Pages default to 1 when "page" is missing.
        mPage = intValueForProperty("page", 1);
        // "lazy-loading" defaults to true, so mLoadsImmediately is false unless the object turns
        // lazy loading off.
        mLoadsImmediately = ! boolValueForProperty("lazy-loading", true);
    }

    /**
     * Replaces the document and loads it right away unless the view is destroyed, whatever the
     * lazy-loading setting.
     */
    public void setURL(Uri url, int page) {
        mURL = url;
        mPage = page;
        if (! isDestroyed()) {
            if (mURL != null) {
                mPdfView.loadWithURL(mURL, mPage);
            }
        }
    }
}
