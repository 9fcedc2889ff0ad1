/*
 * Wires the web subview's layout into its catalog view. The navibar is resized to the status bar
 * plus 44 dp and linked. The detail container is handed over and then detached, and on tablets the
 * dim view is treated the same way.
 */
package net.jalsavo.superapp.webview;

import android.os.Bundle;

import net.jalsavo.baseapp.WebViewBaseController;
import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class WebViewController extends WebViewBaseController
{
    public WebViewController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);

        this.setCatalogView(     (StoreCatalogBaseView)  this.findViewById(R.id.catalogView)      );
        this.setNavibarView(     (SubViewNavibarView)    this.findViewById(R.id.navibarView)      );

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Only the height changes; x, y and width are read back from the navibar's current frame
        // and bounds.
        UIView.setViewFrame(getNavibarView().getFrame().x, getNavibarView().getFrame().y, getNavibarView().getBounds().width, DisplayUtils.DP2PX(44) + statusBarHeight, getNavibarView());
        getCatalogView().setNavibarView(getNavibarView());

        getCatalogView().setDetailContainer( (UIView) this.findViewById(R.id.detailContainer) );
        // The container must be set first, so that getDetailContainer returns the view to detach.
        getCatalogView().getDetailContainer().removeFromSuperview();
        if (BaseKit.isTablet()) {
            getCatalogView().setDimView(     (BKView) this.findViewById(R.id.dimView)            );
            getCatalogView().getDimView().removeFromSuperview();
        }
    }

}
