/*
 * Store catalog view that looks up its detail container, dim view, sbml view and navibar by id
 * when it is inflated. It stores all four, then detaches the detail container and dim view from
 * the layout while keeping their references. When subviews are initialised, the navibar's height
 * is set to the status bar height plus the DP2PX(44f) value. Each of these steps is null-checked,
 * so a layout without the view is skipped rather than failing.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StoreCatalogView extends StoreCatalogBaseView {

    public StoreCatalogView(Context context) {
        super(context);
    }

    public StoreCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreCatalogView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        float statusBarHeight = BaseKit.getStatusBarHeight();

        // Skipped when no navibar has been set. Otherwise x, y and width stay the same, and a
        // status bar of 24 with a DP2PX result of 132 gives a height of 156.
        if (this.getNavibarView() != null) {
            UIView.setViewFrame(
                    getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                    getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                    getNavibarView());
        }
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        setDetailContainer((UIView)findViewById(R.id.detailContainer));
        setDimView((BKView)findViewById(R.id.dimView));
        setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
        setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));

        // The stored reference survives the detach, so the getter still returns the view
        // afterwards.
        if (getDetailContainer() != null) {
            getDetailContainer().removeFromSuperview();
        }

        if (getDimView() != null) {
            getDimView().removeFromSuperview();
        }
    }
}
