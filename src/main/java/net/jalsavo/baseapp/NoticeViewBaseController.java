/*
 * Notice screen controller: it shows the "notice" subcatalog of the "MainApp" catalog and picks a
 * tablet or phone layout. Each time it appears, it snoozes new notices for its catalog and then
 * asks the main controller to refresh the catalog view.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class NoticeViewBaseController extends StoreViewBaseController {

    public NoticeViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "notice";
    }

    @Override
    public String getXmlName() {
        if (BaseKit.isTablet())
            return "noticeview_controller_tablet";
        else
            return "noticeview_controller_phone";
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Snoozing runs before the refresh, so the catalog view is redrawn after the notices are
        // already snoozed.
        getMainStore().snoozeNewNoticesForCatalog(getCatalog());
        getMainViewController().updateCatalogView();
    }

}
