/*
 * Controller for the purchases screen, built on StoreViewBaseController. It picks a tablet or
 * phone layout name depending on the device, and by default opens the main store's "MainApp"
 * catalog at its "purchases" subcatalog.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * 구매 목록 컨트롤러
 */

public class PurchasesViewBaseController extends StoreViewBaseController {

    private boolean mRestoring; // 복원 요청 중 여부

    public PurchasesViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    //
    // Mamory Management
    //

    @Override
    public void release() {
        super.release();
    }

    //
    // Accessors
    //

    @Override
    public String getXmlName() {
        return (BaseKit.isTablet() ? "purchasesview_controller_tablet" : "purchasesview_controller_phone");
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "purchases";
    }

}
