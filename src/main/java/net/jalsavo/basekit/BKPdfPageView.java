package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

import y3.d_2;

/**
 * Only records the URL and page; nothing here loads them. bounces is always false, and setBounces
 * and unload do nothing.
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
        return false;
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
        // Inner view starts at this view's bounds with a transparent background.
        mPdfView = new d_2(this.getContext());
        UIView.setFrame(mPdfView, this.getBounds());
        UIView.setAutoresizingMask(mPdfView, 18);
        mPdfView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mPdfView);
    }

    public void loadWithURL(Uri url, int page) {
        mURL = url;
        mPage = page;
    }

    public void setBounces(boolean enabled) {
    }

    public void unload() {
    }

}
