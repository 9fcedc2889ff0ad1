/*
 * Hooks the privacy screen's layout into its controller while the screen loads. loadView finds the
 * catalog and navibar views and resizes the navibar to the status bar height plus a 44 dp bar. It
 * then gives the navibar and the detail container to the catalog view. The detail container, and
 * on tablets the dim view, are registered with the catalog view before removeFromSuperview is
 * called on them, so the catalog view still holds them afterwards.
 */
package net.jalsavo.superapp.privacyview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.PrivacyViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class PrivacyViewController extends PrivacyViewBaseController
{
    @Override
    public void loadView(Bundle savedInstanceState) {
        // The base class finishes loading before any lookup below runs.
        super.loadView(savedInstanceState);

        // Each cast throws ClassCastException if the layout has a different view type at that id.
        setCatalogView((StoreCatalogBaseView) findViewById(R.id.catalogView));
        // The navibar is stored before the frame call because that call reads it back through
        // getNavibarView. Only its height changes: with a 48 status bar and DP2PX(44) of 88, it
        // becomes 136.
        setNavibarView((SubViewNavibarView) findViewById(R.id.navibarView));

        // Statusbarの高さ
        float statusbarHeight = BaseKit.getStatusBarHeight();

        // custom navibarの初期化
        UIView.setViewFrame(
                getNavibarView().getFrame().x,
                getNavibarView().getFrame().y,
                getNavibarView().getBounds().width,
                statusbarHeight + DisplayUtils.DP2PX(44.0F),
                getNavibarView());

        getCatalogView().setNavibarView(getNavibarView());
        getCatalogView().setDetailContainer((UIView)findViewById(R.id.detailContainer));
        // Removal comes after registration, so getDetailContainer still returns the view.
        getCatalogView().getDetailContainer().removeFromSuperview();

        // Only tablets register and remove a dim view here.
        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView)findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }

    /**
     * Hands the owning main controller to the base class.
     */
    public PrivacyViewController(MainViewBaseController controller)
    {
        super(controller);
    }
}
