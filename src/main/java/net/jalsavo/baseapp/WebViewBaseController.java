/*
 * Adds web navigation to the store view controller. The backward, forward, reload, stop and home
 * actions find a StoreWebView through the "object" parameter on the topmost store view and drive
 * it, while every other action goes to the superclass. It also sets the default catalog,
 * subcatalog and layout for this screen.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.store.StoreCatalog;

public class WebViewBaseController extends StoreViewBaseController {
    public WebViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        // Looked up once per action and used only when the action carries an "object" id.
        StoreBaseView topmostStoreView = getTopmostStoreView();

        // Each web action returns without calling super, even when no id is given or the id names
        // something other than a StoreWebView. Such an action is silently dropped instead of being
        // handled by the superclass.
        if (action.equals("backward")) {
            PapyrusObjectView objectView = null;

            String objectId = params.valueForProperty("object");
            if (objectId !=  null) {
                objectView = topmostStoreView.getObjectViewForIdentifier(objectId);
            }

            if (objectView instanceof StoreWebView) {
                StoreWebView webView = (StoreWebView)objectView;
                // At the start of the history the action does nothing rather than calling goBack;
                // forward is guarded the same way.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }

            return;
        } else if (action.equals("forward")) {
            PapyrusObjectView objectView = null;

            String objectId = params.valueForProperty("object");
            if (objectId !=  null) {
                objectView = topmostStoreView.getObjectViewForIdentifier(objectId);
            }

            if (objectView instanceof StoreWebView) {
                StoreWebView webView = (StoreWebView)objectView;
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }

            return;
        } else if (action.equals("reload")) {
            PapyrusObjectView objectView = null;

            String objectId = params.valueForProperty("object");
            if (objectId !=  null) {
                objectView = topmostStoreView.getObjectViewForIdentifier(objectId);
            }

            if (objectView instanceof StoreWebView) {
                ((StoreWebView)objectView).reload();
            }

            return;
        } else if (action.equals("stop")) {
            PapyrusObjectView objectView = null;

            String objectId = params.valueForProperty("object");
            if (objectId !=  null) {
                objectView = topmostStoreView.getObjectViewForIdentifier(objectId);
            }

            if (objectView instanceof StoreWebView) {
                ((StoreWebView)objectView).stopLoading();
            }

            return;
        } else if (action.equals("home")) {
            PapyrusObjectView objectView = null;

            String objectId = params.valueForProperty("object");
            if (objectId !=  null) {
                objectView = topmostStoreView.getObjectViewForIdentifier(objectId);
            }

            if (objectView instanceof StoreWebView) {
                ((StoreWebView)objectView).goHome();
            }

            return;
        }

        // Reached only for actions other than the five web commands.
        super.didFireAction(action, sender, params);
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        // Uses the store catalog registered as "MainApp", with "web" as the subcatalog returned
        // below.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "web";
    }

    @Override
    public String getXmlName() {
        // The layout resource name differs between tablets and phones.
        if (BaseKit.isTablet()) {
            return "webview_controller_tablet";
        } else {
            return "webview_controller_phone";
        }
    }
}
