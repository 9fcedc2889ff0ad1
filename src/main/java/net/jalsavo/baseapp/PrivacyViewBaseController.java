/*
 * Controller for the privacy screen, shown from the main view controller. It points the store view
 * at the "privacy" subcatalog of the "MainApp" catalog, picks a tablet or phone layout name by
 * device type, and handles the back action by closing the popup and telling the main store to
 * ignore the privacy notice.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.MainStore;

public class PrivacyViewBaseController extends StoreViewBaseController {

    public PrivacyViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return this.getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "privacy";
    }

    @Override
    public String getXmlName() {
        String xmlName;
        // The layout name is chosen on each call, so the result follows BaseKit.isTablet at that
        // moment.
        if ( BaseKit.isTablet() )
        {
            xmlName = "privacyview_controller_tablet";
        } else {
            xmlName = "privacyview_controller_phone";
        }
        return xmlName;
    }

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams aparams) {

        // The action must be non-null, since equals is called on it.
        if ( action.equals("subview-back") ) {
            // ---- Back action: close the popup and dismiss the privacy notice
            MainViewBaseController mainViewController = this.getMainViewController();
            mainViewController.dismissPopupViewController();
            MainStore mainStore = this.getMainStore();
            mainStore.ignorePrivacyNotice();

        } else {
            // Any other action goes to the superclass unchanged.
            super.didFireAction(action, dispatcher, aparams);
        }
    }

}
