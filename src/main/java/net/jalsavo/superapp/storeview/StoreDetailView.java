/*
 * Store detail view that finds and stores its sbml view and navibar when inflated, and sizes the
 * navibar when its subviews are initialised. The resize in initSubviews reads whatever navibar is
 * stored, which onInflateView sets from the navibarView id, so a navibar must be present by then.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.StoreDetailBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StoreDetailView extends StoreDetailBaseView {

    public StoreDetailView(Context context) {
        super(context);
    }

    public StoreDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // The height becomes the status bar height plus DisplayUtils.DP2PX(44f), for example 24 +
        // 132 = 156. The x, y and width are unchanged.
        UIView.setViewFrame(
                getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                getNavibarView());
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        this.setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
        this.setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));
    }
}
