/*
 * Adapts an Android activity to a view-controller model with present and dismiss, appear and
 * disappear callbacks, status bar control and keyboard notifications. presentViewController puts
 * this controller in a static slot before starting the next activity, and that activity's onCreate
 * takes it from the slot, linking presenter and presented both ways. onCreate loads the view and
 * registers listeners, then waits for the first global layout to run onInitialLayout,
 * onPrepareView and the present completion and to set mStarted. After that, the activity's resume,
 * pause, start and stop become viewWillAppear and viewDidDisappear, depending on whether something
 * is presented and on multi-window mode. Dismissing finishes the activity, and its completion runs
 * in onDestroy.
 */
package net.jalsavo.basekit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

import net.jalsavo.basekit.graphics.Rect;

public class UIViewController extends BaseActivity implements View.OnSystemUiVisibilityChangeListener {

    private boolean mViewLoaded;
    private boolean mStarted;
    private boolean mDismissing;
    private Runnable mDismissCompletion;

    private Runnable mPresentCompletion;
    /**
     * Handoff slot set by presentViewController just before startActivity and taken, then cleared,
     * by the next controller's onCreate; a second presentation before that onCreate overwrites it.
     */
    private static UIViewController sPresentingController;
    private UIViewController mPresentingController;
    private UIViewController mPresentedController;
    private UINativeController mNativeController;
    /**
     * Set on the presenter when its presented controller dismisses or is destroyed, so the
     * presenter's next onResume fires viewWillAppear even when a presented controller would
     * otherwise block it; onResume clears it.
     */
    private boolean mDismissingPresentedController;

    /**
     * Last keyboard state seen by mKeyboardVisibilityListener; notifications fire only when the
     * state flips.
     */
    private boolean mKeyboardVisible;
    /**
     * Result callbacks keyed by request code; each is run with the result code once, then removed,
     * in onActivityResult.
     */
    private HashMap<Integer, RunBlock> mResultHandlers;

    private Handler mVisibilityHandler;
    /**
     * ORed into every system UI visibility value that setStatusBarHidden and setStatusBarStyle
     * write.
     */
    private int mLayoutOptions;
    /**
     * 2147483646 means unlocked; any other value is forced back onto the decor view on every
     * system UI visibility change.
     */
    private int mLockedVisibility;
    private UIApplication.UIInterfaceOrientation mInterfaceOrientation;
    private boolean mEditing;
    private boolean mStatusBarHidden;
    private UIApplication.UIStatusBarStyle mStatusBarStyle;

    public static UIViewController getRootViewController() {
        return UIApplication.getSharedApplication().getRootViewController();
    }

    /**
     * Walks the presented-controller chain from the root to its last link; null if there is no
     * root controller.
     */
    public static UIViewController getTopmostViewController() {
        UIViewController vc = getRootViewController();
        while (vc != null && vc.getPresentedViewController() != null) {
            vc = vc.getPresentedViewController();
        }
        return vc;
    }

    public void configureOrientation() {
    }

    public void didDismissViewController() {
    }

    public void didReceiveMemoryWarning() {
    }

    public void didRotateFromInterfaceOrientation(UIApplication.UIInterfaceOrientation fromInterfaceOrientation) {
    }

    /**
     * Dismissal always lands on the end of the chain: with A presenting B presenting C,
     * A.dismissViewController forwards to B, then to C, and only C finishes.
     */
    public void dismissViewController(boolean animated, Runnable completion) {

        if (mPresentedController != null) {
            mPresentedController.dismissViewController(animated, completion);
            return;
        }

        if (mPresentingController != null) {
            // Unlinking and flagging the presenter here makes its next onResume report
            // viewWillAppear.
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
        }

        mPresentingController = null;
        mDismissing = true;
        // The completion is not run here; onDestroy runs it once the activity is torn down.
        mDismissCompletion = completion;

        finish();

        // Must come after finish() so that it replaces the transition finish() just queued.
        if (!animated) {
            overridePendingTransition(0, 0);
        }

    }

    public UIView getContentView() {
        ViewGroup parentView = findViewById(android.R.id.content);
        // The first child of the content frame is cast to UIView, so a non-UIView content view
        // throws here; before any content view is set this returns null.
        if (parentView != null && parentView.getChildCount() > 0) {
            return (UIView)parentView.getChildAt(0);
        }
        return null;
    }

    public UIApplication.UIInterfaceOrientation getInterfaceOrientation() {
        return mInterfaceOrientation;
    }

    public UIApplication.UIInterfaceOrientation getPreferredInterfaceOrientationForPresentation() {
        return UIApplication.UIInterfaceOrientation.Unknown;
    }

    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        return UIApplication.UIStatusBarStyle.Default;
    }

    public UIApplication.UIStatusBarAnimation getPreferredStatusBarUpdateAnimation() {
        return UIApplication.UIStatusBarAnimation.None;
    }

    public UIViewController getPresentedViewController() {
        return mPresentedController;
    }

    public UIViewController getPresentingViewController() {
        return mPresentingController;
    }

    public int getSupportedInterfaceOrientations() {
        return UIApplication.UIInterfaceOrientationMaskAll;
    }

    public UIView getView() {
        // Lazy: the first call runs onLoadView, and with it viewDidLoad, once.
        if (!mViewLoaded) {
            onLoadView();
        }
        return getContentView();
    }

    public String getXmlName() {
        return null;
    }

    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void handleOrientation() {
    }

    public boolean isBeingDismissed() {
        return mDismissing;
    }

    public boolean isEditing() {
        return mEditing;
    }

    @Override
    public boolean isInMultiWindowMode() {
        // Multi-window mode exists only from API 24; on older systems this is always false, so the
        // lifecycle checks fall back to resume and pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return super.isInMultiWindowMode();
        }
        return false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isStatusBarHidden() {
        return mStatusBarHidden;
    }

    public boolean isViewControllerPresented() {
        // Also true while an intent-based native controller is showing; onResume drops that
        // reference.
        return (mPresentedController != null || mNativeController != null);
    }

    public void loadView(Bundle savedInstanceState) {
        // getXmlName is null here, so subclasses override one of the two to supply a layout.
        setContentView(BaseKit.loadFromXml(getXmlName()));
    }

    public void lockSystemUIVisibility() {
        // The current flags become the lock value until unlockSystemUIVisibility resets the
        // sentinel.
        mLockedVisibility = getWindow().getDecorView().getSystemUiVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A registered handler takes precedence and gets only the result code; the native
        // controller sees only results that have no handler.
        if (mResultHandlers.containsKey(requestCode)) {
            mResultHandlers.get(requestCode).run(resultCode);
            mResultHandlers.remove(requestCode);
        } else if (mNativeController != null) {
            mNativeController.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // A subclass consumes back by returning true; otherwise this controller dismisses itself
        // animated, with didDismissViewController as the completion.
        if (!handleBackPressed(true)) {
            willDismissViewControllerAnimated(true);
            dismissViewController(true, new Runnable() {
                @Override
                public void run() {
                    didDismissViewController();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Device rotation and display metrics update at once; the layout callback and stored
        // orientation wait for the next global layout, so views are measured for the new
        // configuration.
        UIDevice.getCurrentDevice().didChangeRotation();
        BaseKit.configureDisplayMetrics();

        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object object) {
                viewDidLayoutSubviews();
                mInterfaceOrientation = UIApplication.getSharedApplication().getStatusBarOrientation();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Takes the handoff and clears the slot so an activity started some other way later is not
        // linked to this presenter.
        if (sPresentingController != null) {
            mPresentingController = sPresentingController;
            mPresentingController.mPresentedController = this;
            sPresentingController = null;
        }

        mInterfaceOrientation = UIApplication.getSharedApplication().getStatusBarOrientation();
        mLayoutOptions = 1280;
        // Start unlocked, the sentinel checked in onSystemUiVisibilityChange.
        mLockedVisibility = 2147483646;

        mVisibilityHandler = new Handler();
        mResultHandlers = new HashMap<>();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        // Runs before loadView and reads only the overridable prefers and preferred methods.
        setNeedsStatusBarAppearanceUpdate();

        onPreCreate();
        loadView(savedInstanceState);
        // loadView must have set a UIView content view, or getContentView returns null here.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardVisibilityListener);
        registerSystemSettingsObserver(Settings.System.ACCELEROMETER_ROTATION, true, mRotationObserver);

        // Deferred to the first global layout so views have sizes; mStarted becomes true only
        // then, and until then lifecycle callbacks send no appear or disappear events.
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object object) {
                onInitialLayout();
                onPrepareView();
                if (mPresentingController != null) {
                    onPresentComplete();
                }
                mStarted = true;
            }
        });

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Same unlinking as in dismissViewController, for an activity finished by the system or by
        // finish() directly.
        if (mPresentingController != null) {
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
        }

        // Dismissals that went through dismissViewController leave didDismissViewController to the
        // completion they were given, as onBackPressed does.
        if (!mDismissing){
            didDismissViewController();
        }

        mPresentingController = null;
        mDismissing = false;

        // Runs after the links and flags are reset, so the completion sees this controller as
        // fully dismissed.
        if (mDismissCompletion != null) {
            mDismissCompletion.run();
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        // getContentView must still return the same view so the exact listener registered in
        // onCreate is removed.
        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardVisibilityListener);
        unregisterSystemSettingsObserver(mRotationObserver);

        release();

    }

    public void onInitialLayout() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (handleKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (handleKeyUp(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    public void onKeyboardVisibilityChanged(boolean visible) {

        NSNotificationCenter Notification = NSNotificationCenter.getDefaultCenter();
        HashMap<String, Object> userInfo = new HashMap<>();
        // Only the rect's last argument carries data, the keyboard height measured on the content
        // view; the other three are zero.
        userInfo.put(UIWindow.UIKeyboardFrameEndUserInfoKey, new Rect(0, 0, 0, KeyboardUtils.getKeyboardHeight(getContentView())));
        Notification.fireNotification(visible ? UIWindow.UIKeyboardWillShowNotification : UIWindow.UIKeyboardWillHideNotification, userInfo);

    }

    public void onLoadView() {
        mViewLoaded = true;
        viewDidLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing means disappearing only when nothing is presented on top and not in multi-window
        // mode, where onStop handles it; a finishing activity always reports it.
        if (mStarted && ((mPresentedController == null && !isInMultiWindowMode()) || isFinishing())) {
            viewDidDisappear(true);
        }
    }

    public void onPreCreate() {
    }

    public void onPrepareView() {

        // Loads the view if getView never did, then lays out and announces the first appearance.
        if (!mViewLoaded) {
            onLoadView();
        }

        viewDidLayoutSubviews();
        viewWillAppear(true);

    }

    public void onPresentComplete() {
        // Runs the completion the presenter stored in presentViewController; onCreate's layout
        // callback calls this only when a presenter was linked.
        if (mPresentingController.mPresentCompletion != null) {
            mPresentingController.mPresentCompletion.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mNativeController != null) {
            mNativeController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStarted) {
            // Appears when returning with nothing presented outside multi-window mode, or right
            // after the presented controller dismissed; a native controller counts as finished
            // once this activity resumes.
            if ((mPresentedController == null && !isInMultiWindowMode()) || mDismissingPresentedController) {
                viewWillAppear(true);
            }
            mDismissingPresentedController = false;
            mNativeController = null;
        }
        setNeedsStatusBarAppearanceUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // In multi-window mode the activity can be visible while paused, so start and stop drive
        // appearance instead.
        if (mStarted && mPresentedController == null && isInMultiWindowMode()) {
            viewWillAppear(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mStarted && mPresentedController == null && isInMultiWindowMode()) {
            viewDidDisappear(true);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {

        // While locked, the flags are reapplied at once and again from a posted runnable, so a
        // change made after this callback returns is overwritten too.
        if (mLockedVisibility != 2147483646) {
            getWindow().getDecorView().setSystemUiVisibility(mLockedVisibility);
            mVisibilityHandler.post(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(mLockedVisibility);
                }
            });
        } else {
            getContentView().requestLayout();
        }

        UIViewController visibleController = getTopmostViewController();
        // Forwards the change to the topmost controller; the identity check stops it from
        // forwarding to itself again.
        if (visibleController != null && visibleController != this) {
            visibleController.onSystemUiVisibilityChange(visibility);
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        didReceiveMemoryWarning();
    }

    public boolean prefersIdleTimerDisabled() {
        return false;
    }

    public boolean prefersScreenCaptureDisabled() {
        return false;
    }

    public boolean prefersStatusBarHidden() {
        return false;
    }

    public void presentViewController(Intent intent, boolean animated, Runnable completion) {

        // A UINativeController is an Intent that starts itself; its completion runs through
        // performBlockAfterDelay(10), and results and permission replies are routed to it until
        // the next onResume.
        if (intent instanceof UINativeController) {
            UINativeController controller = (UINativeController)intent;
            controller.startActivity(this);
            if (completion != null) {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        completion.run();
                    }
                });
            }
            mNativeController = controller;
        } else {
            // A plain intent goes through the static slot; the completion runs from the new
            // controller's onPresentComplete after its first layout.
            sPresentingController = this;
            mPresentCompletion = completion;
            startActivity(intent);
        }

        // After the start call, so the transition just queued is replaced.
        if (!animated) {
            overridePendingTransition(0, 0);
        }

    }

    public void registerSystemSettingsObserver(String settingKey, boolean notifyForDescendants, ContentObserver observer) {
        getContentResolver().registerContentObserver(Settings.System.getUriFor(settingKey), notifyForDescendants, observer);
    }

    public void release() {
    }

    public void requestOverlayPermission(final RunBlock handler) {

        final Context context = BaseKit.getApplication();
        // If overlays are already allowed, the handler gets true at once; otherwise the system
        // overlay settings open for this package, and on return the handler gets the current
        // permission state, ignoring the result code.
        if (!Settings.canDrawOverlays(context)) {
            Uri uri = Uri.fromParts("package", BaseKit.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            // The request code is random in 0 to 1023.
            startActivityForResult(intent, (int)(Math.random() * 1024), new RunBlock() {
                @Override
                public void run(Object result) {
                    handler.run(Settings.canDrawOverlays(context));
                }
            });
        } else {
            handler.run(true);
        }

    }

    public void runOnGlobalLayout(final RunBlock handler)  {
        // One-shot: the listener removes itself on the first global layout, then runs the handler
        // with null.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public void setNeedsIdleTimerStatusUpdate() {
        UIApplication.getSharedApplication().setIdleTimerDisabled(prefersIdleTimerDisabled());
    }

    public void setNeedsScreenCaptureStatusUpdate() {
        UIApplication.getSharedApplication().setScreenCaptureDisabled(prefersScreenCaptureDisabled());
    }

    public void setNeedsStatusBarAppearanceUpdate() {
        setStatusBarHidden(prefersStatusBarHidden(), getPreferredStatusBarUpdateAnimation());
        setStatusBarStyle(getPreferredStatusBarStyle());
    }

    public void setStatusBarHidden(boolean hidden, UIApplication.UIStatusBarAnimation animation) {

        // Flags are rebuilt from zero: hidden adds hide-navigation, fullscreen and
        // immersive-sticky, and any style but LightContent adds the light-status-bar flag. Hidden
        // with the Default style writes all four plus mLayoutOptions.
        int visibility = 0;

        if (hidden) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        if (mStatusBarStyle == UIApplication.UIStatusBarStyle.LightContent) {
            // Light content keeps the default (light) status bar icons.
        } else {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        getWindow().getDecorView().setSystemUiVisibility(visibility | mLayoutOptions);
        mStatusBarHidden = hidden;

    }

    public void setStatusBarHidden(boolean hidden, boolean animated) {
    }

    public void setStatusBarStyle(UIApplication.UIStatusBarStyle statusBarStyle) {

        int visibility = 0;

        // Uses the stored hidden state, so the style setter keeps the status bar hidden or shown;
        // setNeedsStatusBarAppearanceUpdate calls both setters, and this second write reflects
        // both new values.
        if (mStatusBarHidden) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        if (statusBarStyle == UIApplication.UIStatusBarStyle.LightContent) {
            // Light content keeps the default (light) status bar icons.
        } else {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        getWindow().getDecorView().setSystemUiVisibility(visibility | mLayoutOptions);
        mStatusBarStyle = statusBarStyle;

    }

    public boolean shouldAutorotate() {
        return !BaseKit.isRotationLocked();
    }

    public boolean shouldAutorotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation toInterfaceOrientation) {
        return true;
    }

    public void startActivityForResult(Intent intent, int requestCode, RunBlock handler) {
        // The handler is stored after launching; a repeated request code replaces the earlier
        // handler.
        startActivityForResult(intent, requestCode);
        mResultHandlers.put(requestCode, handler);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // Before API 26, startForegroundService does not exist, so a plain service start is used.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return startService(service);
        } else {
            return super.startForegroundService(service);
        }
    }

    public void unlockSystemUIVisibility() {
        mLockedVisibility = 2147483646;
    }

    public void unregisterSystemSettingsObserver(ContentObserver observer) {
        getContentResolver().unregisterContentObserver(observer);
    }

    public void viewDidDisappear(boolean animated) {
    }

    public void viewDidLayoutSubviews() {
    }

    public void viewDidLoad() {
    }

    public void viewWillAppear(boolean animated) {
    }

    public void willDismissViewControllerAnimated(boolean animated) {
    }

    public void willRotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation toInterfaceOrientation, int duration) {
    }

    /**
     * Re-runs configureOrientation whenever the auto-rotate setting changes; registered in
     * onCreate and unregistered in onDestroy.
     */
    private ContentObserver mRotationObserver = new ContentObserver(new android.os.Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            configureOrientation();
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on every global layout but reports only a change in KeyboardUtils' result,
            // flipping mKeyboardVisible first; multi-window mode is skipped entirely.
            if (!isInMultiWindowMode()) {
                boolean isKeyboardVisible = KeyboardUtils.isKeyboardVisible(getContentView());
                if (mKeyboardVisible != isKeyboardVisible) {
                    onKeyboardVisibilityChanged(mKeyboardVisible = !mKeyboardVisible);
                }
            }
        }
    };

}
