/*
 * Sets up the cloud catalog screen after the base controller loads. It stores the catalog view and
 * navigation bar found by id, and heightens the bar by the status bar height in the same way as
 * the sign-in view. It then gives the catalog its bar, a detail container and, on tablets only, a
 * dim view.
 */
package net.jalsavo.superapp.cloudview;

import android.os.Bundle;

import net.jalsavo.baseapp.CloudViewBaseController;
import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class CloudViewController extends CloudViewBaseController
{
    public CloudViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        this.setCatalogView((StoreCatalogBaseView)this.findViewById(R.id.catalogView));
        this.setNavibarView((SubViewNavibarView)this.findViewById(R.id.navibarView));

        // Grow the navigation bar to cover the status bar as well
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x = this.getNavibarView().getFrame().x;
        float y = this.getNavibarView().getFrame().y;
        float w = this.getNavibarView().getBounds().width;
        // For example, with DP2PX(44.0F) at 88 and a status bar height of 48, the bar becomes 136
        // tall.
        float h = DisplayUtils.DP2PX(44.0F) + statusBarHeight;
        UIView.setViewFrame(x, y, w, h, this.getNavibarView());

        this.getCatalogView().setNavibarView(this.getNavibarView());
        this.getCatalogView().setDetailContainer((UIView)this.findViewById(R.id.detailContainer));
        // The container is handed to the catalog first and detached from the layout right after.
        // The catalog's stored reference keeps it.
        this.getCatalogView().getDetailContainer().removeFromSuperview();

        // On non-tablets this block is skipped, so no dim view is set or detached here.
        if (BaseKit.isTablet()) {
            this.getCatalogView().setDimView((BKView)this.findViewById(R.id.dimView));
            this.getCatalogView().getDimView().removeFromSuperview();
        }
    }
}
