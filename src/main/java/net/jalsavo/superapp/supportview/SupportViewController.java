/*
 * Binds the support subview's catalog view and navibar from the layout. The navibar is resized and
 * linked to the catalog view. The detail container, and on tablets the dim view, are handed to the
 * catalog view and then detached.
 */
package net.jalsavo.superapp.supportview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.baseapp.SupportViewBaseController;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class SupportViewController extends SupportViewBaseController {

    public SupportViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        setCatalogView((StoreCatalogBaseView) findViewById(R.id.catalogView));
        setNavibarView((SubViewNavibarView) findViewById(R.id.navibarView));

        // Navibar height covers the status bar plus 44dp; x, y and width stay as laid out.
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // With a 24 px status bar and DP2PX(44) yielding 132 px, the navibar becomes 156 px tall.
        UIView.setViewFrame(getNavibarView().getFrame().x, getNavibarView().getFrame().y, getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44.0F), getNavibarView());
        getCatalogView().setNavibarView(getNavibarView());

        getCatalogView().setDetailContainer((UIView) findViewById(R.id.detailContainer));
        // Detached right after being handed over, so it is not shown where the layout placed it;
        // the catalog view keeps the reference.
        getCatalogView().getDetailContainer().removeFromSuperview();

        // On phones the dim view is never looked up, so the catalog view's dim view stays unset
        // here.
        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView) findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }

}
