/*
 * Controller for an app view that receives its identifier, storage path and package through a
 * static hand-off. setInitialParams must be called just before construction, and the constructor
 * applies and then clears those values, so each set reaches one instance only. When the view
 * disappears it captures a screenshot and stores both a full and a thumbnail copy under its
 * identifier. On dismissal it tells the app delegate's main controller that the app closed. While
 * an owner has frozen it, back presses go to that owner first.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageStorage;

public class AppViewBaseController extends MainViewBaseController {

    public static class InitialParams {
        public String identifier;
        public String storagePath;
        public PapyrusPackage appPackage;

        private InitialParams() {}
    }

    private static InitialParams sInitialParams;

    /**
     * Owner that gets the first chance at back presses while set; unfreezeForOwner clears it
     * whichever owner is passed.
     */
    private MainViewBaseController mFreezeOwner;

    // ----------------------------------------------------------------
    // MARK: - Constructors
    // ----------------------------------------------------------------

    public AppViewBaseController() {
        // Without pending params the identifier is left unset. Clearing afterwards keeps a later
        // instance from picking up stale values.
        if (sInitialParams != null)
            setIdentifier(sInitialParams.identifier, sInitialParams.storagePath, sInitialParams.appPackage);
        sInitialParams = null;
    }

    public static void setInitialParams(String identifier, String storagePath, PapyrusPackage appPackage) {
        InitialParams params = new InitialParams();
        params.identifier = identifier;
        params.storagePath = storagePath;
        params.appPackage = appPackage;
        sInitialParams = params;
    }

    // ----------------------------------------------------------------
    // MARK: - Base Overrides
    // ----------------------------------------------------------------

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        saveScreenshotForIdentifier(getIdentifier());
    }

    @Override
    public void didDismissViewController() {
        BaseAppDelegate appDelegate = (BaseAppDelegate)BKAppDelegate.getSharedDelegate();
        // If the delegate is null the close notification is skipped; otherwise it is sent before
        // the superclass handles the dismissal.
        MainViewBaseController mainController = (appDelegate != null) ?  appDelegate.getMainController() : null;
        if (mainController != null)
            mainController.didCloseAppForIdentifier(getIdentifier());
        super.didDismissViewController();
    }

    // ----------------------------------------------------------------
    // MARK: - Freezing
    // ----------------------------------------------------------------

    public void freezeForOwner(MainViewBaseController owner) {
        mFreezeOwner = owner;
    }

    public void unfreezeForOwner(MainViewBaseController owner) {
        mFreezeOwner = null;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        if (mFreezeOwner != null && mFreezeOwner.handleBackPressed(backKeyPressed))
            return true;
        return super.handleBackPressed(backKeyPressed);
    }

    // ----------------------------------------------------------------
    // MARK: - Screenshot
    // ----------------------------------------------------------------

    public void saveScreenshotForIdentifier(final String identifier) {
        // The handler receives the captured image as its Object argument. Main storage is acquired
        // for the two saves and released after them. Flag false stores the full screenshot and
        // true the thumbnail, the same flag AppImageView reads through its "thumbnail" property.
        captureScreenshotWithHandler(new RunBlock() {
            @Override
            public void run(Object data) {
                UIImage screenshot = (UIImage)data;
                PackageStorage ps = PackageStorage.getMainStorage();
                ps.saveScreenshotForIdentifier(identifier, false, screenshot);
                ps.saveScreenshotForIdentifier(identifier, true, getThumbnailForScreenshot(screenshot));
                PackageStorage.releaseMainStorage(ps);
            }
        });
    }

    /**
     * Scales so the shorter side becomes 320 and the longer one keeps the aspect ratio. A 640x1136
     * portrait capture gives width 320 and height 1136*320/640 = 568, a 1136x640 landscape one
     * gives 568x320, and a square one gives 320x320 through the else branch.
     */
    public UIImage getThumbnailForScreenshot(UIImage screenshot) {
        float thumbnailWidth = 320;
        float thumbnailHeight = 320;

        Size screenshotSize = screenshot.getSize();
        float w = screenshotSize.width;
        float h = screenshotSize.height;

        if (w < h) {
            thumbnailHeight = h * thumbnailWidth / w;
        }
        else {
            thumbnailWidth = w * thumbnailHeight / h;
        }

        return screenshot.getResizedImageWithSize(new Size(thumbnailWidth, thumbnailHeight), true);
    }
}
