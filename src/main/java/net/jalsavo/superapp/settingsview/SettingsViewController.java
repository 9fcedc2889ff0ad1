/*
 * Builds the settings screen once the base controller has loaded its view. The catalog view and
 * navibar are looked up by id, the navibar is resized, and the catalog is given the navibar and a
 * detail container. The detail container, and on tablets a dim view, are then detached from the
 * layout.
 */
package net.jalsavo.superapp.settingsview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.SettingsViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class SettingsViewController extends SettingsViewBaseController {

    public SettingsViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        this.setCatalogView((StoreCatalogBaseView)findViewById(R.id.catalogView));
        this.setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));

        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Keeps the navibar's x, y and width and sets its height to the status bar height plus
        // DisplayUtils.DP2PX(44f). For example, 24 + 132 gives 156.
        UIView.setViewFrame(
                getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                getNavibarView());

        getCatalogView().setNavibarView(getNavibarView());

        getCatalogView().setDetailContainer((UIView)findViewById(R.id.detailContainer));
        // The reference is stored on the catalog before the detach, so it stays reachable
        // afterwards.
        getCatalogView().getDetailContainer().removeFromSuperview();

        // Only tablets look up a dim view here; on other devices the catalog's dim view is not set
        // by this method.
        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView) findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }
}
