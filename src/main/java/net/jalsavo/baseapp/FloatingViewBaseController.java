/*
 * Runs sub view controllers inside floating overlay windows, keeping one FloatingContentView per
 * sub view name alongside the inherited sub view controller map. Starting a sub view loads its
 * controller at full screen size, marks it floating, reloads and shows it, then wraps its view in
 * a window placed at the controller's floating frame. Stopping reverses this: the disappear
 * callbacks run, the controller is released, and its entries are removed from both maps before the
 * window is taken down.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class FloatingViewBaseController extends BackgroundViewController {

    private HashMap<String, FloatingContentView> mFloatingViews;

    @Override
    public void initAttributes() {
        super.initAttributes();

        mFloatingViews = new HashMap<String, FloatingContentView>();
    }

    public boolean hasFloatingViews() {
        return !mFloatingViews.isEmpty();
    }

    public void stopFloatingViewForSubView(String subViewName) {
        // Entries in the sub view controller map are cast to StoreViewBaseController, so every
        // controller stored there must be of that type.
        StoreViewBaseController oldController = (StoreViewBaseController)getSubViewControllers().get(subViewName);
        if (oldController != null) {
            oldController.viewDidDisappear();
            oldController.disappearSubviews();
            oldController.release();
            getSubViewControllers().remove(subViewName);

            FloatingContentView floatingView = mFloatingViews.get(subViewName);
            if (floatingView != null) {
                floatingView.removeFromWindow();
            }
            // The window is looked up and removed only when a controller existed for the name; an
            // unknown name changes nothing.
            mFloatingViews.remove(subViewName);
        }
    }

    public void stopAllFloatingViews() {
        for (String subViewName : getSubViewControllers().keySet()) {
            StoreViewBaseController controller = (StoreViewBaseController)getSubViewControllers().get(subViewName);
            controller.viewDidDisappear();
            controller.disappearSubviews();
            controller.release();
        }
        // The map is cleared after the loop, because removing entries while iterating its key set
        // would throw ConcurrentModificationException.
        getSubViewControllers().clear();

        for (FloatingContentView floatingView : mFloatingViews.values()) {
            floatingView.removeFromWindow();
        }
        mFloatingViews.clear();
    }

    public void startFloatingViewForSubView(String subViewName) {
        StoreViewBaseController controller = (StoreViewBaseController)getSubViewControllerForSubView(subViewName, false);
        // A null controller means nothing is started and no window is created.
        if (controller != null) {
            // 전체 화면으로 띄움.
            UIView.setFrame(controller.getView(), new Rect(BaseKit.getScreenSize()));

            controller.setSubView(subViewName);
            controller.setFloating(true);
            controller.reloadCatalogView();
            controller.viewWillAppear();

            setCurrentSubView(subViewName);

            FloatingContentView floatingView = new FloatingContentView(getApplicationContext());
            floatingView.setContentView(controller.getView());
            floatingView.addToWindow(controller.getFloatingFrame());

            // Keyed by sub view name so stopFloatingViewForSubView can find the window that
            // belongs to the controller.
            mFloatingViews.put(subViewName, floatingView);

            updateAudioSessionType();
        }
    }
}
