/*
 * Shows one subview's SBML page. loadView binds the scroll view. onInitialLayout builds the file
 * name from the subview's display unit, then loads and activates the page. The subview's catalog
 * supplies the resource loader and goes with every fired action.
 */
package net.jalsavo.superapp.sbmlpageview;

import android.os.Bundle;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.SbmlPageViewBaseController;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.superapp.R;

/**
 * A subview showing one SBML page of its catalog, catalog_SUBCATALOG.sbml; the page's actions go to
 * the main view controller.
 */
public class SbmlPageViewController extends SbmlPageViewBaseController
{
    public SbmlPageViewController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);

        // The cast throws a ClassCastException if the layout's sbmlView is not a
        // PapyrusSbmlScrollView.
        setSbmlView((PapyrusSbmlScrollView) findViewById(R.id.sbmlView));
    }

    /**
     * Loaded once laid out, as the page is laid out at the view's width.
     */
    @Override
    public void onInitialLayout()
    {
        super.onInitialLayout();

        String subcatalog = getMainViewController().getDisplayUnitForSubView(getSubView()).getIdentifier();
        // A display unit identified as "news" loads catalog_news.sbml. The identifier is inserted
        // unchanged, so its characters must match the file name exactly.
        getSbmlView().loadContentsOfFileNamed(String.format("catalog_%s.sbml", subcatalog), null);
        getSbmlView().activateObjects();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView)
    {
        return getCatalog().getResourceLoader();
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params)
    {
        getMainViewController().performActionWithParams(action, params, getCatalog(), this);
    }

    private StoreCatalog getCatalog()
    {
        // Looked up from the main view controller on every call rather than cached, so it follows
        // whatever catalog is assigned to this subview at that moment.
        return getMainViewController().getCatalogForSubView(getSubView());
    }
}
