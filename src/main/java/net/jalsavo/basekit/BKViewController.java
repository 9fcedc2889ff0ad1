/*
 * Base screen controller that adds status-bar state, orientation handling, audio-session tracking,
 * chained dismissal, alert dialogs and keyboard toolbars on top of UIMainViewController.
 * Orientation support is an int bitmask with one bit per UIInterfaceOrientation ordinal.
 * configureOrientation, handleOrientation and getPreferredInterfaceOrientation each test
 * orientations against the mask from getAvailableInterfaceOrientations, and handleOrientation
 * records the last applied orientation for getInterfaceOrientation. viewDidLoad registers window
 * notifications and tracks the screen; didDismissViewController undoes this through viewDidUnload,
 * which also deactivates any audio session that setNeedsAudioSessionTypeUpdate activated. Prompts
 * report taps back through didClickButtonAtIndex along with the caller's prompt number.
 */
package net.jalsavo.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

public class BKViewController extends UIMainViewController implements BKJobHandler, BKAudioSession.Control {
    /**
     * Held for callers; this class only stores and returns it.
     */
    private UIResponder mTouchResponder;

    /**
     * Read by prefersStatusBarHidden and isStatusBarHidden; setStatusBarHidden sets it together
     * with mStatusBarAnimation.
     */
    private boolean mStatusBarHidden;
    private UIApplication.UIStatusBarAnimation mStatusBarAnimation;
    private boolean mDismissInProgress;
    /**
     * Checked inside the dismissal completions: while true, didDismissViewController is skipped.
     * Both dismissViewController variants clear it after handing the dismissal to the superclass.
     */
    private boolean mDismissCancelled;
    /**
     * Only stored and returned here.
     */
    private boolean mDropsTouches;
    /**
     * Last orientation applied by handleOrientation. It stays Unknown until the first rotation,
     * which lets the first layout pass rotate even when autorotation is refused, and which makes
     * getInterfaceOrientation fall back to the application's status bar orientation.
     */
    private UIApplication.UIInterfaceOrientation mLastStatusBarOrientation;
    /**
     * Toolbars added by attachKeyboardToolbar. The list is created in initAttributes, so an
     * override of that hook that skips super leaves it null and attach or detach would throw.
     */
    private ArrayList<UIView> mKeyboardToolbars;
    private BKJob mDoingJob;
    /**
     * Audio session type last requested by setNeedsAudioSessionTypeUpdate. None means
     * viewDidUnload has nothing to deactivate.
     */
    private BKAudioSession.BKAudioSessionType mAudionSessionType;

    /**
     * Each orientation maps to the bit 1 << ordinal, so membership is tested as mask & (1 <<
     * o.ordinal()) != 0. The combined masks OR these bits: LandscapeAll holds both landscape bits,
     * and AllButUpsideDown is All without the upside-down portrait bit.
     */
    public static final int BKInterfaceOrientationMaskNone = 0;
    public static final int BKInterfaceOrientationMaskPortrait = (1 << UIApplication.UIInterfaceOrientation.Portrait.ordinal());
    public static final int BKInterfaceOrientationMaskPortraitUpsideDown = (1 << UIApplication.UIInterfaceOrientation.PortraitUpsideDown.ordinal());
    public static final int BKInterfaceOrientationMaskPortraitAll = (BKInterfaceOrientationMaskPortraitUpsideDown | BKInterfaceOrientationMaskPortrait);
    public static final int BKInterfaceOrientationMaskLandscapeLeft = (1 << UIApplication.UIInterfaceOrientation.LandscapeLeft.ordinal());
    public static final int BKInterfaceOrientationMaskLandscapeRight = (1 << UIApplication.UIInterfaceOrientation.LandscapeRight.ordinal());
    public static final int BKInterfaceOrientationMaskLandscapeAll = (BKInterfaceOrientationMaskLandscapeRight | BKInterfaceOrientationMaskLandscapeLeft);
    public static final int BKInterfaceOrientationMaskAll = (BKInterfaceOrientationMaskPortraitAll | BKInterfaceOrientationMaskLandscapeAll);
    public static final int BKInterfaceOrientationMaskAllButUpsideDown = (BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskLandscapeAll);

    /**
     * Defaults are set before the two init hooks run. Subclass overrides of those hooks run before
     * the subclass's own field initializers, as with any call made from a Java superclass
     * constructor.
     */
    public BKViewController() {
        super();

        mLastStatusBarOrientation = UIApplication.UIInterfaceOrientation.Unknown;
        mStatusBarAnimation = UIApplication.UIStatusBarAnimation.None;
        mAudionSessionType = BKAudioSession.BKAudioSessionType.None;

        initAttributes();
        initTransition();
    }

    /**
     * Returns the superclass mask unchanged. getSupportedInterfaceOrientations is overridden below
     * and may report a dismissing child's mask instead, so the orientation logic in this class
     * reads this method to get its own mask.
     */
    public int getAvailableInterfaceOrientations() {
        return super.getSupportedInterfaceOrientations();
    }

    public void setDropsTouches(boolean dropsTouches) {
        mDropsTouches = dropsTouches;
    }

    public boolean dropsTouches() {
        return mDropsTouches;
    }

    public void setDoingJob(BKJob job) {
        mDoingJob = job;
    }

    public BKJob getDoingJob() {
        return mDoingJob;
    }

    public void setTouchResponder(UIResponder touchResponder) {
        mTouchResponder = touchResponder;
    }

    public UIResponder getTouchResponder() {
        return mTouchResponder;
    }

    public void initAttributes() {
        mKeyboardToolbars = new ArrayList<UIView>();
    }

    public void initTransition() {
        // Override.
    }

    public void addWindowNotifications() {
        // Override.
    }

    public void removeWindowNotifications() {
        // Override.
    }

    public boolean prefersStatusBarHidden() {
        return mStatusBarHidden;
    }

    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        return UIApplication.UIStatusBarStyle.Default;
    }

    public UIApplication.UIStatusBarAnimation getPreferredStatusBarUpdateAnimation() {
        return mStatusBarAnimation;
    }

    public boolean isStatusBarHidden() {
        return mStatusBarHidden;
    }

    /**
     * Animated changes store Slide, which getPreferredStatusBarUpdateAnimation then reports. The
     * value persists until the next call, so later appearance updates use the same animation.
     */
    public void setStatusBarHidden(boolean hidden, boolean animated) {
        mStatusBarHidden = hidden;
        mStatusBarAnimation = (animated ? UIApplication.UIStatusBarAnimation.Slide : UIApplication.UIStatusBarAnimation.None);

        setNeedsStatusBarAppearanceUpdate();
    }

    /**
     * Public entry points that forward to the matching setNeeds... methods; updateAudioSessionType
     * reaches the override of setNeedsAudioSessionTypeUpdate defined below.
     */
    public void updateScreenCaptureStatus() {
        setNeedsScreenCaptureStatusUpdate();
    }

    public void updateIdleTimerStatus() {
        setNeedsIdleTimerStatusUpdate();
    }

    public void updateStatusBarAppearance() {
        setNeedsStatusBarAppearanceUpdate();
    }

    public void updateAudioSessionType() {
        setNeedsAudioSessionTypeUpdate();
    }

    public UIView getRootView() {
        return getView();
    }

    /**
     * If this controller presents another BKViewController, the request is passed down the chain
     * so the deepest one dismisses itself. For example, if A presents B and B presents C, calling
     * A.dismissViewController reaches C. Otherwise the superclass dismisses this controller, and
     * its completion runs didDismissViewController.
     */
    public void dismissViewController(final boolean animated) {
        UIViewController presentedViewController = getPresentedViewController();
        if (presentedViewController instanceof BKViewController) {
            ((BKViewController)presentedViewController).dismissViewController(animated);
            return;
        }

        super.dismissViewController(animated, new Runnable() {

            @Override
            public void run() {
                if (!mDismissCancelled) {
                    didDismissViewController();
                }
            }

        });

        mDismissCancelled = false;
    }

    /**
     * Unlike the one-argument form, this variant does not walk the presented chain. It runs
     * didDismissViewController (unless cancelled) before the caller's completion, and it calls
     * completion without a null check, so completion must not be null.
     */
    public void dismissViewController(final boolean animated, final Runnable completion) {
        super.dismissViewController(animated, new Runnable() {

            @Override
            public void run() {
                if (!mDismissCancelled) {
                    didDismissViewController();
                }

                completion.run();
            }

        });

        mDismissCancelled = false;
    }

    public void willDismissViewControllerAnimated(boolean animated) {
        getPresentingViewController();
    }

    /**
     * Refreshes the presenting controller first: viewWillAppear, then configureOrientation so it
     * picks an orientation under its own mask. After that the background hook runs, followed by
     * viewDidUnload, which deactivates audio and removes window notifications.
     */
    public void didDismissViewController() {
        UIViewController presentingViewController = getPresentingViewController();
        if (presentingViewController != null) {
            presentingViewController.viewWillAppear(true);
            presentingViewController.configureOrientation();
        }

        didEnterBackground();
        viewDidUnload();
    }

    /**
     * The presentation is routed through the topmost controller unless that controller is this one
     * or is being dismissed, so a request from lower in the stack still appears on top. The
     * completion wrappers let callers pass null.
     */
    public void presentViewController(Intent viewControllerToPresent, boolean animated, final Runnable completion) {
        UIViewController topmostViewController = UIViewController.getTopmostViewController();

        if ((topmostViewController != this) && (topmostViewController.isBeingDismissed() == false)) {
            topmostViewController.presentViewController(viewControllerToPresent, animated, new Runnable() {

                public void run() {
                    if (completion != null) {
                        completion.run();
                    }
                }

            });
        } else {
            super.presentViewController(viewControllerToPresent, animated, new Runnable() {

                public void run() {
                    if (completion != null) {
                        completion.run();
                    }
                }

            });
        }
    }

    public void release() {
        super.release();
    }

    /**
     * Window notifications are registered and the screen is tracked once per load.
     * removeWindowNotifications in viewDidUnload is the counterpart.
     */
    public void viewDidLoad() {
        super.viewDidLoad();

        addWindowNotifications();

        trackScreenView();
    }

    public void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();

        // Orientation is rechecked after every layout pass; handleOrientation returns early when
        // nothing changed.
        handleOrientation();
    }

    public void viewDidUnload() {
        // Audio Session.
        if (mAudionSessionType != BKAudioSession.BKAudioSessionType.None) {
            BKAudioSession.deactivateWithSessionType(mAudionSessionType, this);
        }

        removeWindowNotifications();
    }

    public void didEnterBackground() {
        // Override.
    }

    public void didEnterForeground() {
        // Override.
    }

    public void windowDidBecomeHidden() {
        configureOrientation();
    }

    /**
     * Keeps the device orientation when its bit is in the mask and otherwise falls back to
     * getPreferredInterfaceOrientation. For example, with a Portrait-only mask and the device in
     * LandscapeLeft, the bit test fails. The result is then the current interface orientation if
     * that is portrait, or else Portrait.
     */
    public void configureOrientation() {
        UIApplication.UIInterfaceOrientation targetOrientation;
        UIApplication.UIInterfaceOrientation deviceOrientation;
        int supportedInterfaceOrientations;

        supportedInterfaceOrientations = getAvailableInterfaceOrientations();

        deviceOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();
        if ((supportedInterfaceOrientations & (1 << deviceOrientation.ordinal())) != 0) {
            targetOrientation = deviceOrientation;
        } else {
            targetOrientation = getPreferredInterfaceOrientation();
        }

        UIDevice.getCurrentDevice().setInterfaceOrientation(targetOrientation);
    }

    /**
     * Acts only when nothing is presented over this controller and the device orientation differs
     * from the recorded one. The rotation is announced with a 200 ms duration, and
     * didRotateFromInterfaceOrientation receives the old orientation after that same 200 ms delay.
     */
    public void handleOrientation() {
        final UIApplication.UIInterfaceOrientation fromOrientation = mLastStatusBarOrientation;
        UIApplication.UIInterfaceOrientation deviceOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();
        boolean should;

        if ((getPresentedViewController() == null) && (deviceOrientation != fromOrientation)) {
            // The first pass (from Unknown) always proceeds. For example, from Unknown with the
            // device in LandscapeLeft and a portrait-only mask, should is true but autorotation is
            // refused, so toOrientation becomes the preferred orientation.
            should = ((fromOrientation == UIApplication.UIInterfaceOrientation.Unknown) || shouldAutorotateToInterfaceOrientation(deviceOrientation));
            if (should) {
                final UIApplication.UIInterfaceOrientation toOrientation;
                if (shouldAutorotateToInterfaceOrientation(deviceOrientation)) {
                    toOrientation = deviceOrientation;
                } else {
                    toOrientation = getPreferredInterfaceOrientation();
                }

                this.willRotateToInterfaceOrientation(toOrientation, 200);

                BaseKit.performBlockAfterDelay(200, new Runnable() {

                    public void run() {
                        didRotateFromInterfaceOrientation(fromOrientation);
                    }

                });

                // The new value is recorded immediately rather than in the delayed block, so
                // layout passes during the 200 ms compare against it and do not start the rotation
                // again.
                mLastStatusBarOrientation = toOrientation;
            }
        }
    }

    /**
     * Reports the presented controller's mask while that controller is being dismissed; otherwise
     * reports this controller's own mask.
     */
    public int getSupportedInterfaceOrientations() {
        UIViewController presentedViewController;
        int supportedInterfaceOrientations;

        presentedViewController = getPresentedViewController();
        if ((presentedViewController != null) && presentedViewController.isBeingDismissed()) {
            supportedInterfaceOrientations = presentedViewController.getSupportedInterfaceOrientations();
        } else {
            supportedInterfaceOrientations = getAvailableInterfaceOrientations();
        }

        return supportedInterfaceOrientations;
    }

    public UIApplication.UIInterfaceOrientation getPreferredInterfaceOrientationForPresentation() {
        UIViewController presentedViewController = getPresentedViewController();
        if ((presentedViewController != null) && presentedViewController.isBeingDismissed()) {
            return presentedViewController.getPreferredInterfaceOrientationForPresentation();
        } else {
            return getPreferredInterfaceOrientation();
        }
    }

    /**
     * True only when shouldAutorotate allows it and the orientation's bit is in the mask.
     */
    public boolean shouldAutorotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation toInterfaceOrientation) {
        boolean shouldAuto = false;
        if (shouldAutorotate()) {
            int supportedInterfaceOrientations = getAvailableInterfaceOrientations();
            if ((supportedInterfaceOrientations & (1 << toInterfaceOrientation.ordinal())) != 0) {
                shouldAuto = true;
            }
        }
        return shouldAuto;
    }

    public UIApplication.UIInterfaceOrientation getInterfaceOrientation() {
        UIApplication.UIInterfaceOrientation interfaceOrientation;

        if (mLastStatusBarOrientation != UIApplication.UIInterfaceOrientation.Unknown) {
            interfaceOrientation = mLastStatusBarOrientation;
        } else {
            interfaceOrientation = UIApplication.getSharedApplication().getStatusBarOrientation();
        }

        return interfaceOrientation;
    }

    /**
     * Landscape support is checked first: the current interface orientation if it is landscape,
     * then the device orientation if it is landscape, then portrait candidates if portrait is also
     * supported, else LandscapeRight. A portrait-only mask picks the current or device portrait,
     * else Portrait, and an empty mask gives Portrait. For example, with mask All, interface
     * Portrait and device LandscapeLeft, the result is LandscapeLeft.
     */
    public UIApplication.UIInterfaceOrientation getPreferredInterfaceOrientation() {
        int supportedInterfaceOrientations;
        UIApplication.UIInterfaceOrientation orientation;
        UIApplication.UIInterfaceOrientation currentOrientation = UIDevice.getCurrentDevice().getInterfaceOrientation();
        UIApplication.UIInterfaceOrientation deviceOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();

        supportedInterfaceOrientations = getAvailableInterfaceOrientations();

        if ((supportedInterfaceOrientations & BKInterfaceOrientationMaskLandscapeAll) != 0) {
            if (UIApplication.UIInterfaceOrientation.isLandscape(currentOrientation)) {
                orientation = currentOrientation;
            } else if (UIApplication.UIInterfaceOrientation.isLandscape(deviceOrientation)) {
                orientation = deviceOrientation;
            } else if ((supportedInterfaceOrientations & BKInterfaceOrientationMaskPortraitAll) != 0) {
                if (UIApplication.UIInterfaceOrientation.isPortrait(currentOrientation)) {
                    orientation = currentOrientation;
                } else if (UIApplication.UIInterfaceOrientation.isPortrait(deviceOrientation)) {
                    orientation = deviceOrientation;
                } else {
                    orientation = UIApplication.UIInterfaceOrientation.LandscapeRight;
                }
            } else {
                orientation = UIApplication.UIInterfaceOrientation.LandscapeRight;
            }
        } else if ((supportedInterfaceOrientations & BKInterfaceOrientationMaskPortraitAll) != 0) {
            if (UIApplication.UIInterfaceOrientation.isPortrait(currentOrientation)) {
                orientation = currentOrientation;
            } else if (UIApplication.UIInterfaceOrientation.isPortrait(deviceOrientation)) {
                orientation = deviceOrientation;
            } else {
                orientation = UIApplication.UIInterfaceOrientation.Portrait;
            }
        } else {
            orientation = UIApplication.UIInterfaceOrientation.Portrait;
        }

        return orientation;
    }

    /**
     * Defaults for subclasses: no capture blocking, no idle-timer override and no audio session.
     */
    public boolean prefersScreenCaptureDisabled() {
        return false;
    }

    public boolean prefersIdleTimerDisabled() {
        return false;
    }

    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        return BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * Activates the preferred type unless it is None, passing false and ignoring the completion
     * argument. The type is recorded even when it is None, so that viewDidUnload knows whether to
     * deactivate.
     */
    public void setNeedsAudioSessionTypeUpdate() {
        BKAudioSession.BKAudioSessionType audionSessionType;

        audionSessionType = getPreferredAudioSessionType();
        if (audionSessionType != BKAudioSession.BKAudioSessionType.None) {
            BKAudioSession.activateWithSessionType(audionSessionType, false, this, new RunBlock() {

                @Override
                public void run(Object arg) {
                    // Nothing to do.
                }

            });
        }

        mAudionSessionType = audionSessionType;
    }

    /**
     * Part of the BKAudioSession.Control interface; reports the type recorded above.
     */
    public BKAudioSession.BKAudioSessionType audioSessionGetCurrentSessionType() {
        return mAudionSessionType;
    }

    public void audioSessionDidActivateWithSessionType(BKAudioSession.BKAudioSessionType sessionType, boolean force) {
    }

    public void audioSessionDidDeactivateWithSessionType(BKAudioSession.BKAudioSessionType sessionType) {
    }

    /**
     * Tracks the screen only when getScreenName returns non-null. The base version returns null,
     * so a screen is tracked only if a subclass names it.
     */
    public void trackScreenView() {
        BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
        String screenName = getScreenName();

        if (screenName != null) {
            appDelegate.trackScreenForName(screenName);
        }
    }

    public String getScreenName() {
        return null;
    }

    /**
     * Builds the dialog on the topmost controller. Because setCancelable is true, it can also be
     * closed without pressing OK.
     */
    public void alertMessage(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UIViewController.getTopmostViewController());

        alertDialog.setTitle(R.string.alert_notify);

        message = NSString.getStringByUnescapingNewline(message);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        Dialog alert = alertDialog.create();
        alert.setCancelable(true);
        alert.show();
    }

    public void alertMessageWithError(String message, final int error) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        // The code is appended before unescaping; for example, "Load failed" with 42 becomes "Load
        // failed (ERROR=42)".
        message = String.format("%s (ERROR=%d)", message, error);

        alertDialog.setTitle(R.string.alert_notify);
        message = NSString.getStringByUnescapingNewline(message);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        Dialog alert = alertDialog.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * handler is called with null after dismissal, and only from OK. Cancelling the dialog another
     * way does not call it, since no cancel listener is set.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UIViewController.getTopmostViewController());

        alertDialog.setTitle(R.string.alert_notify);
        message = NSString.getStringByUnescapingNewline(message);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                handler.run(null);
            }

        });

        Dialog alert = alertDialog.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Button indexes: cancel is 0, and the other titles follow from 1 when a cancel title exists,
     * or from 0 when it doesn't. For example, cancel "No" with others {"Yes","Maybe"} gives No=0,
     * Yes=1, Maybe=2. The first other title goes on the positive button and the second on the
     * neutral button. The dialog is not cancelable, so a tap is the only way to close it.
     */
    public void promptMessageWithNumber(final int promptNumber, String title, String message, final String cancelButtonTitle, String... otherButtonTitles) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UIViewController.getTopmostViewController());

        alertDialog.setTitle(title);
        message = NSString.getStringByUnescapingNewline(message);
        alertDialog.setMessage(message);

        if ((otherButtonTitles != null) && (otherButtonTitles.length > 0)) {
            alertDialog.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    int index = (cancelButtonTitle != null ? 1 : 0);

                    dialog.dismiss();
                    didClickButtonAtIndex(index, promptNumber);
                }

            });
        }

        if (cancelButtonTitle != null) {
            alertDialog.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, promptNumber);
                }

            });
        }

        if (otherButtonTitles != null) {
            for (int i = 1; i < otherButtonTitles.length && i < 2; i++) {
                final int index = (i + (cancelButtonTitle != null ? 1 : 0));

                // AlertDialog.Builder holds a single neutral button, so it takes the second
                // title; later titles go to addExtraButtons.
                alertDialog.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        didClickButtonAtIndex(index, promptNumber);
                    }

                });
            }
        }

        AlertDialog alert = alertDialog.create();
        // The which value from addExtraButtons goes to didClickButtonAtIndex unchanged.
        BKSimpleViewController.addExtraButtons(alert, cancelButtonTitle, otherButtonTitles, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(which, promptNumber);
            }

        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Subclass hook that receives the index scheme described for promptMessageWithNumber.
     */
    public void didClickButtonAtIndex(int index, int promptNumber) {
    }

    /**
     * Default BKJobHandler answer: this controller handles no job.
     */
    public boolean handleJob(BKJob job) {
        return false;
    }

    public void showMessage(String message) {
        new BKToast(NSString.getStringByUnescapingNewline(message)).show();
    }

    /**
     * Places the toolbar flush above the keyboard at x=0, keeping its own size: y = viewHeight −
     * (toolbarHeight + keyboardHeight). For example, 800 − (44 + 300) = 456. The position is
     * computed once, at attach time.
     */
    public void attachKeyboardToolbar(UIView keyboardToolbar) {
        float keyboardHeight = getKeyboardHeight();

        UIView.setViewFrame(
                0,
                (getView().getBounds().height - (keyboardToolbar.getBounds().height + keyboardHeight)),
                keyboardToolbar.getBounds().width,
                keyboardToolbar.getBounds().height,
                keyboardToolbar);

        getView().addView(keyboardToolbar);

        mKeyboardToolbars.add(keyboardToolbar);
    }

    /**
     * Removes the toolbar both from the view and from the tracking list, mirroring
     * attachKeyboardToolbar.
     */
    public void detachKeyboardToolbar(UIView keyboardToolbar) {
        keyboardToolbar.removeFromSuperview();

        mKeyboardToolbars.remove(keyboardToolbar);
    }

    public float getKeyboardHeight() {
        float keyboardHeight;

        keyboardHeight = KeyboardUtils.getKeyboardHeight(getContentView());

        return keyboardHeight;
    }

}
