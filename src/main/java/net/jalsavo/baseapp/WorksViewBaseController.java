/*
 * Sets up a store view controller for works: the "MainApp" catalog with its "works" subcatalog,
 * laid out from the tablet or phone controller XML depending on the device.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class WorksViewBaseController extends StoreViewBaseController {

    public WorksViewBaseController(MainViewBaseController mainVc) {
        super(mainVc);
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "works";
    }

    @Override
    public String getXmlName() {
        return BaseKit.isTablet() ? "worksview_controller_tablet" : "worksview_controller_phone";
    }

    @Override
    public void release() {
        super.release();
    }
}
