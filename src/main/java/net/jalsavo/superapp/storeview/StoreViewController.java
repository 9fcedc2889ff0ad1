/*
 * Builds the store screen once the base controller has loaded its view. The navibar and catalog
 * view are looked up and stored, the navibar is resized, and the catalog receives the navibar and
 * a detail container. On tablets a dim view is also handed to the catalog, and both it and the
 * detail container are then detached from the layout.
 */
package net.jalsavo.superapp.storeview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.StoreViewBaseController;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class StoreViewController extends StoreViewBaseController {

    public StoreViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        this.setNavibarView((SubViewNavibarView)this.findViewById(R.id.navibarView));
        this.setCatalogView((StoreCatalogBaseView)this.findViewById(R.id.catalogView));

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // This runs before the navibar is passed to the catalog, so the catalog receives it
        // already at the status bar height plus DP2PX(44f).
        UIView.setViewFrame(
                getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                getNavibarView());

        getCatalogView().setNavibarView(getNavibarView());
        getCatalogView().setDetailContainer((UIView)this.findViewById(R.id.detailContainer));

        getCatalogView().getDetailContainer().removeFromSuperview();

        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView)findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }
}
