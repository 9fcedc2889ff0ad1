/*
 * Runs work views off screen, keyed by subview name in the subview controller map.
 * startWorkViewForSubView creates a hidden full-screen StoreViewBaseController, loads its catalog,
 * sends viewWillAppear and registers it. Both stop methods send viewDidDisappear, hide subviews
 * and release each controller before dropping its entry, and hasWorkViews reports whether any
 * entry is left.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class WorkerViewBaseController extends BackgroundViewController {

    //==============================================================================================
    //
    //  MARK: - Public methods
    //
    //==============================================================================================
    public boolean hasWorkViews() {
        return (getSubViewControllers().isEmpty() == false);
    }

    public void startWorkViewForSubView(String subView) {
        // The controller class depends on the subview; the result must be a
        // StoreViewBaseController or the cast throws.
        StoreViewBaseController vc = (StoreViewBaseController)createSubViewController(getClassForSubView(subView));

        if (vc != null) {
            UIView.setFrame(vc.getView(), new Rect(BaseKit.getScreenSize()));
            // The view gets a screen-sized frame but stays hidden, so the work view runs without
            // being shown.
            UIView.setHidden(vc.getView(), true);

            // The subview is set before the catalog is loaded and before viewWillAppear is sent.
            vc.setSubView(subView);
            vc.reloadCatalogView();
            vc.viewWillAppear();

            // Only created controllers are registered; when creation fails the map is left
            // unchanged.
            getSubViewControllers().put(subView, vc);
        }
    }

    public void stopAllWorkViews() {
        for (String subView : getSubViewControllers().keySet()) {
            StoreViewBaseController vc = (StoreViewBaseController)getSubViewControllers().get(subView);

            vc.viewDidDisappear();
            vc.disappearSubviews();
            vc.release();
        }

        // The map is cleared after the loop rather than changed inside it, which would break the
        // key set iteration.
        getSubViewControllers().clear();
    }

    public void stopWorkViewForSubView(String subView) {
        // An unknown subview finds no controller and does nothing.
        StoreViewBaseController vc = (StoreViewBaseController)getSubViewControllers().get(subView);

        if (vc != null) {
            vc.viewDidDisappear();
            vc.disappearSubviews();
            vc.release();

            getSubViewControllers().remove(subView);
        }
    }

}
