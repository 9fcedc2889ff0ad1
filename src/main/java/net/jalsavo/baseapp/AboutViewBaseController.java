/*
 * Store view controller for the about page. It takes the "MainApp" catalog from the main store and
 * the "about" subcatalog, picks a tablet or phone layout, and leaves release to the base class.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AboutViewBaseController extends StoreViewBaseController {
    // constructors/destructor
    public AboutViewBaseController(MainViewBaseController mainView) {
        super(mainView);
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "about";
    }

    @Override
    public String getXmlName() {
        // BaseKit.isTablet() decides which of the two layout names is inflated.
        return BaseKit.isTablet() ? "aboutview_controller_tablet" : "aboutview_controller_phone";
    }

    @Override
    public void release() {
        super.release();
    }

}
