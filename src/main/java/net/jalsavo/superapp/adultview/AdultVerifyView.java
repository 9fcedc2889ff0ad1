/*
 * Adult verification view whose four constructors only forward to the base class. After inflation
 * it binds its web view and navigation bar by tag, then resizes the bar to 44 dp plus the status
 * bar height.
 */
package net.jalsavo.superapp.adultview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.AdultVerifyBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.graphics.Rect;

public class AdultVerifyView extends AdultVerifyBaseView
{
    public AdultVerifyView(Context context, Rect r)
    {
        super(context, r);
    }

    public AdultVerifyView(Context context)
    {
        super(context);
    }

    public AdultVerifyView(Context context, AttributeSet set)
    {
        super(context, set);
    }

    public AdultVerifyView(Context context, AttributeSet set, int defStyle)
    {
        super(context, set, defStyle);
    }

    @Override
    public void onInflateView()
    {
        super.onInflateView();

        // Found by tag, not id, so the inflated layout must carry exactly the tags webView and
        // navibarView.
        this.setWebView((BKWebView) findViewWithTag("webView"));
        this.setNavibarView((SubViewNavibarView) findViewWithTag("navibarView"));

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Only the height changes; position and width are read back from the bar itself.
        UIView.setViewFrame(getNavibarView().getFrame().x, getNavibarView().getFrame().y, getNavibarView().getBounds().width, DisplayUtils.DP2PX(44) + statusBarHeight, getNavibarView());
    }

}
