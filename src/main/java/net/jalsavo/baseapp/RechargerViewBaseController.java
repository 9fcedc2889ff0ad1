/*
 * Store controller that opens the "recharger" subcatalog of the "MainApp" catalog and picks a
 * tablet or phone layout name depending on the device type. Its release override only calls the
 * superclass.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public abstract class RechargerViewBaseController extends StoreViewBaseController {
    public RechargerViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "recharger";
    }

    @Override
    public String getXmlName() {
        if (BaseKit.isTablet()) {
            return "rechargerview_controller_tablet";
        } else {
            return "rechargerview_controller_phone";
        }
    }

    @Override
    public void release() {
        super.release();
    }
}
