/*
 * Binds the sidebar's catalog view after the base load, then stores and detaches its detail
 * container and, on tablets only, its dim view. The catalog view must be set first, because the
 * later steps reach it through getCatalogView().
 */
package net.jalsavo.superapp.mainview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.SidebarViewBaseController;
import net.jalsavo.baseapp.StoreCatalogBaseView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;
import net.jalsavo.superapp.R;

public class SidebarViewController extends SidebarViewBaseController {

    public SidebarViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        setCatalogView((StoreCatalogBaseView) findViewById(R.id.catalogView));

        getCatalogView().setDetailContainer((UIView) findViewById(R.id.detailContainer));
        // The container is stored on the catalog view before removal, so it stays reachable while
        // out of the view tree.
        getCatalogView().getDetailContainer().removeFromSuperview();

        if (BaseKit.isTablet()) {
            getCatalogView().setDimView((BKView) findViewById(R.id.dimView));
            getCatalogView().getDimView().removeFromSuperview();
        }
    }

}
