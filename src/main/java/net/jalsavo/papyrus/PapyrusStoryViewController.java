/*
 * Book view controller for the story view. It chooses a tablet or phone layout, forces every book
 * load to page 0 as a TOC page, and ties the thumbnails, settings view and status bar to the
 * toolbar's visibility. Visibility of the settings view and title bar is judged by their alpha
 * being exactly 1.
 */
package net.jalsavo.papyrus;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BaseKit;

public class PapyrusStoryViewController extends PapyrusBookViewController {

    @Override
    public String getXmlName() {
        // The layout resource name depends only on whether the device is a tablet.
        if (BaseKit.isTablet()) {
            return "storyview_controller_tablet";
        } else {
            return "storyview_controller_phone";
        }
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void initWithBook(PapyrusBook book, String identifier, long page, boolean isTocPage) {
        // Story View does not have any page.
        super.initWithBook(book, identifier, 0, true);
    }

    @Override
    public boolean isSettingsViewVisible() {
        // An alpha part-way through an animation counts as hidden.
        return this.getSettingsView().getAlpha() == 1.0f;
    }

    @Override
    public boolean isToolbarVisible() {
        return getTitleBar().getAlpha() == 1.0f;
    }

    @Override
    public void setBook(PapyrusBook book, String identifier, long page, boolean isTocPage) {
        // Story View does not have any page.
        super.setBook(book, identifier, 0, true);
    }

    @Override
    public void setSettingsViewVisible(final boolean visible, boolean animated) {
        // Skips the call when the alpha is already at its target; otherwise sets it at once, or
        // animates it with duration 300.
        if (getSettingsView().getAlpha() != (visible ? 1.0f : 0.0f)) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        getSettingsView().setAlpha(visible ? 1.0f : 0.0f);
                    }
                });
            } else {
                getSettingsView().setAlpha(visible ? 1.0f : 0.0f);
            }
        }
    }

    @Override
    public void setToolbarVisible(boolean visible, boolean animated) {
        // A single toolbar toggle also shows or hides the thumbnails, the settings view and the
        // status bar.
        super.setToolbarVisible(visible, animated);

        setThumbnailsViewVisible(visible, animated);
        setSettingsViewVisible(visible, animated);
        setStatusBarVisible(visible, animated);
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        // The scroll indicator is turned off every time the view appears.
        this.getThumbnailsView().setShowsScrollIndicator(false);
    }
}
