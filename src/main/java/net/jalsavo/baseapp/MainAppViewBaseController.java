/*
 * Drives the main app screen as a store-view controller. It forwards launch and
 * background/foreground events to its catalog view, which it casts to MainAppCatalogView, and
 * picks a tablet or phone layout. It adds the main controller's current subview to the environment
 * and template variables given to store views. A callback set through setLoadingHandler runs after
 * the next catalog reload and is then cleared. Action and script jobs are handled and finished
 * here, and any other job goes to the superclass.
 */
package net.jalsavo.baseapp;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.basekit.BKJob;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppViewBaseController extends StoreViewBaseController {
    /**
     * One-shot callback that reloadCatalogView runs and then drops; null means none is pending.
     */
    private RunBlock mLoadingHandler = null;

    public MainAppViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void didEnterBackground() {
        super.didEnterBackground();
        ((MainAppCatalogView)getCatalogView()).didEnterBackground();
    }

    @Override
    public void didEnterForeground() {
        super.didEnterForeground();
        ((MainAppCatalogView)getCatalogView()).didEnterForeground();
    }

    @Override
    public boolean shouldBeOwnerForKeyEvent() {
        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------

    public void didFinishLaunching() {
        ((MainAppCatalogView)getCatalogView()).didFinishLaunching();
    }

    /**
     * The cast requires the catalog view to be a MainAppCatalogView, otherwise it throws
     * ClassCastException.
     */
    public ViewGroup getContainerView() {
        return ((MainAppCatalogView)getCatalogView()).getContainerView();
    }

    public View getDimView() {
        return getCatalogView().getDimView();
    }

    public void setLoadingHandler(RunBlock callback) {
        mLoadingHandler = callback;
    }

    public RunBlock getLoadingHandler() {
        return mLoadingHandler;
    }

    // --------------------------------------------------------------------------------------------
    // StoreViewBaseController Overrides
    // --------------------------------------------------------------------------------------------

    @Override
    public String getXmlName() {
        // Tablets get the tablet layout name and every other device gets the phone one.
        if (BaseKit.isTablet()) {
            return "mainappview_controller_tablet";
        }
        else {
            return "mainappview_controller_phone";
        }
    }

    @Override
    public HashMap<String,String> getEnvironmentForStoreView(StoreBaseView storeView) {
        HashMap<String,String> variables = super.getEnvironmentForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();
        // The key is added only when a subview is set, so with none the superclass map is returned
        // as built.
        if (currentSubView != null) {
            variables.put("CURRENT_SUBVIEW", currentSubView);
        }
        return variables;
    }

    @Override
    public HashMap<String,String> getTemplateVariablesForStoreView(StoreBaseView storeView) {
        HashMap<String,String> message = super.getTemplateVariablesForStoreView(storeView);
        String currentSubView = getMainViewController().getCurrentSubView();
        // Uses the same key and null rule as the environment map, so templates and environment see
        // the same subview.
        if (currentSubView != null) {
            message.put("CURRENT_SUBVIEW", currentSubView);
        }
        return message;
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return null;
    }

    @Override
    public void reloadCatalogView() {
        super.reloadCatalogView();
        // Runs after the superclass reload, with a null argument.
        if (mLoadingHandler != null) {
            mLoadingHandler.run(null);
        }
        // Cleared after every reload, so a handler fires at most once, and a handler set from
        // inside the callback is wiped here too.
        mLoadingHandler = null;
    }

    @Override
    public boolean handleJob(BKJob job) {
        if (job.getName().equals("MainView:PerformAction")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> context = (HashMap<String,Object>)job.getContext();
            // The context map carries the action name under "action" and its parameters under
            // "params", and the action is fired with null as the second argument.
            String actionName = NSDictionary.getStringForKey(context, "action");
            PapyrusActionParams actionParams = (PapyrusActionParams)context.get("params");
            didFireAction(actionName, null, actionParams);
        }
        else if (job.getName().equals("MainView:PerformScript")) {
            @SuppressWarnings("unchecked")
            HashMap<String,Object> context = (HashMap<String,Object>)job.getContext();
            final String scriptName = NSDictionary.getStringForKey(context, "script");
            @SuppressWarnings("unchecked")
            final HashMap<String,Object> formData = NSDictionary.getDictionaryForKey(context, "formData");
            // The script is run later as a queued operation.
            addOperation(new Runnable() {
                @Override
                public void run() {
                    getCatalogView().performScript(scriptName, formData, true);
                }
            });
        }
        else {
            return super.handleJob(job);
        }

        // Both handled branches reach this point, so a script job is finished before its queued
        // operation runs; unhandled jobs return the superclass result without being finished here.
        job.finish();
        return true;
    }
}
