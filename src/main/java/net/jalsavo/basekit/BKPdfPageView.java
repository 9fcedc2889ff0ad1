/*
 * Stores the URL and page number and hands them, with bounce and unload requests, to a single
 * child view that fills its bounds.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

import y3.d_2;

/**
 * Shows one page of a PDF: its PDF view renders the page of the file at the URL. It bounces when
 * set to, which the PDF view's over-scroll mode keeps.
 */
public class BKPdfPageView extends BKView {

    private Uri mURL;
    private int mPage;

    private d_2 mPdfView;

    public BKPdfPageView(Context context) {
        super(context);
    }

    public BKPdfPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public boolean bounces() {
        // Only OVER_SCROLL_ALWAYS reads as bouncing; any other over-scroll mode reports false.
        return mPdfView.getOverScrollMode() == View.OVER_SCROLL_ALWAYS;
    }

    public int getPage() {
        return mPage;
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mPdfView = new d_2(this.getContext());
        // Sized to the bounds at creation, and the flexible autoresizing mask keeps it matched
        // when this view resizes.
        UIView.setFrame(mPdfView, this.getBounds());
        UIView.setAutoresizingMask(mPdfView, UIViewAutoresizingFlexibleSize);
        mPdfView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mPdfView);
    }

    public void loadWithURL(Uri url, int page) {
        // Stored before the load call, so getURL and getPage report the last request.
        mURL = url;
        mPage = page;
        mPdfView.load(url, page);
    }

    public void setBounces(boolean enabled) {
        mPdfView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    public void unload() {
        // mURL and mPage are not cleared here, so the getters still return the last loaded values.
        mPdfView.recycle();
    }

}
