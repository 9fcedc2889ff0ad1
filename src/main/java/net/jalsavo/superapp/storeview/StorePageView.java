/*
 * Store page view that mirrors the catalog view's setup. On inflation it looks up and stores its
 * detail container, dim view, sbml view and navibar, then detaches the detail container and dim
 * view while the page keeps references to them. On subview initialisation, the navibar height is
 * set to the status bar height plus the DP2PX(44f) value.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.StorePageBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StorePageView extends StorePageBaseView {

    public StorePageView(Context context) {
        super(context);
    }

    public StorePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StorePageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Unlike the detail container and dim view, the navibar is used here without a null check,
        // so the layout has to provide navibarView.
        UIView.setViewFrame(
                getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                getNavibarView());
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        setDetailContainer((UIView)findViewById(R.id.detailContainer));
        setDimView((BKView)findViewById(R.id.dimView));
        setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
        setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));

        // Each detach is guarded, so layouts without these ids still inflate.
        if (getDetailContainer() != null) {
            getDetailContainer().removeFromSuperview();
        }

        if ( getDimView() != null ) {
            getDimView().removeFromSuperview();
        }
    }
}
