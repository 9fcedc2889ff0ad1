/*
 * A payment web-view screen built from inflated subviews. The four constructors only forward to
 * the base view. onInflateView then finds the web view and navibar by tag, sizes the navibar, and
 * makes this view the web view's delegate.
 */
package net.jalsavo.superapp.paymentview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.PaymentProcessBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.graphics.Rect;

public class PaymentProcessView extends PaymentProcessBaseView {

    public PaymentProcessView(Context context) {
        super(context);
    }

    public PaymentProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PaymentProcessView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        setWebView((BKWebView) findViewWithTag("webView"));
        // A tag lookup that finds nothing would make the navibar null, and the frame call below
        // would then fail.
        setNavibarView((SubViewNavibarView) findViewWithTag("navibarView"));

        // Navibar height covers the status bar plus 44dp
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Only the height changes: the status bar height plus 44dp in pixels, for example 24 + 88
        // = 112.
        UIView.setViewFrame(getNavibarView().getFrame().x, getNavibarView().getFrame().y, getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44.0F), getNavibarView());

        // This runs after setWebView, because getWebView() reads that stored reference.
        getWebView().setDelegate(this);
    }
}
