/*
 * Sets up the sidebar over the "MainApp" catalog's "sidebar" subcatalog and picks the tablet or
 * phone layout. When the main controller reports a current subview, it adds it as CURRENT_SUBVIEW
 * to both the environment and the template variables, so SBML and templates can mark the active
 * entry.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * The base class for all sidebar view controller.
 */
public class SidebarViewBaseController extends StoreViewBaseController {

    public SidebarViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "sidebar";
    }

    public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView) {
        HashMap<String,String> environment = super.getEnvironmentForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();
        if (currentSubView != null) {
            environment.put("CURRENT_SUBVIEW", currentSubView);
        }
        return environment;
    }

    public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String,String> templateVariables = super.getTemplateVariablesForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();
        if (currentSubView != null) {
            templateVariables.put("CURRENT_SUBVIEW", currentSubView);
        }
        return templateVariables;
    }

    @Override
    public String getXmlName() {
        // Chooses the layout from the device class, either the tablet or the phone controller XML.
        if (BaseKit.isTablet()) {
            return "sidebarview_controller_tablet";
        } else {
            return "sidebarview_controller_phone";
        }
    }

    public void release() {
        super.release();
    }
}
