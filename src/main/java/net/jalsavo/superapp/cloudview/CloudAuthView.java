/*
 * Once the base class inflates the cloud sign-in view, this binds its web view and navigation bar
 * by tag. It then resizes the bar so its height equals a fixed 44 dp strip plus the status bar
 * height. The bar keeps its position and width.
 */
package net.jalsavo.superapp.cloudview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.CloudAuthBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.graphics.Rect;

public class CloudAuthView extends CloudAuthBaseView
{
    @Override
    public void onInflateView() {
        super.onInflateView();
        // Looked up by tag with no type given and then cast. A tagged view of another type throws
        // ClassCastException.
        this.setWebView((BKWebView)this.findViewWithTag("webView"));
        this.setNavibarView((SubViewNavibarView)this.findViewWithTag("navibarView"));

        // Grow the navigation bar to cover the status bar as well
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Position comes from the frame and width from the bounds, so only the height changes.
        float x = this.getNavibarView().getFrame().x;
        float y = this.getNavibarView().getFrame().y;
        float w = this.getNavibarView().getBounds().width;
        // For example, if DP2PX(44.0F) returns 88 and the status bar height is 48, then h is 136.
        float h = DisplayUtils.DP2PX(44.0F) + statusBarHeight;
        UIView.setViewFrame(x, y, w, h, this.getNavibarView());
    }

    public CloudAuthView(Context context) {
        super(context);
    }

    public CloudAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CloudAuthView(Context context, Rect frame) {
        super(context, frame);
    }
}
