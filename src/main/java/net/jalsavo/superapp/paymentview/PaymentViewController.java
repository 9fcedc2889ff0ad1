/*
 * Binds the payment screen's layout to its base controller. The catalog and navibar views are
 * registered, the navibar is sized and handed to the catalog view, and the detail container and,
 * on tablets, the dim view are stored on the catalog view and then detached.
 */
package net.jalsavo.superapp.paymentview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.PaymentViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class PaymentViewController extends PaymentViewBaseController {

    public PaymentViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        setCatalogView((StoreCatalogBaseView) findViewById(R.id.catalogView));
        setNavibarView((SubViewNavibarView) findViewById(R.id.navibarView));

        // Navibar height covers the status bar plus 44dp
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // x, y and width are kept and only the height is set. For example, a 24-pixel status bar
        // plus 44dp converting to 88 pixels gives 112.
        UIView.setViewFrame(getNavibarView().getFrame().x, getNavibarView().getFrame().y, getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44.0F), getNavibarView());

        getCatalogView().setNavibarView(getNavibarView());

        getCatalogView().setDetailContainer((UIView) findViewById(R.id.detailContainer));
        // Removal follows the set call, so the catalog view still holds the container while it is
        // off screen.
        getCatalogView().getDetailContainer().removeFromSuperview();

        // On phones no dim view is looked up or detached.
        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView) findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }

}
