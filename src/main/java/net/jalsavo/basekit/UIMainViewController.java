/*
 * Activity base that forwards Android lifecycle callbacks to the shared application delegate. The
 * subclass whose isMainActivity returns true does several jobs: it registers as the main activity
 * in onPreCreate, runs the launch and terminate callbacks, and dispatches URL and notification
 * intents. Any other instance closes itself in onCreate if no main activity is registered. Every
 * started instance, main or not, reports pause and resume as background and foreground changes,
 * except in multi-window mode.
 */
package net.jalsavo.basekit;

import android.content.Intent;
import android.os.Bundle;

public class UIMainViewController extends UIViewController {

    //------------------------------------------------------------
    //
    //     Public Interface
    //
    //------------------------------------------------------------

    public boolean isMainActivity() {
        // Subclasses return true to mark the launching activity; the default false makes an
        // instance a secondary screen.
        return false;
    }

    public void didFinishLaunching() {
        onPrepareView();
    }

    @Override
    public void onPrepareView() {
        // View preparation runs for the main activity, or for a secondary one only while a main
        // activity is registered; otherwise it is skipped, matching onCreate, which finishes such
        // a screen.
        if (isMainActivity() || BaseKit.getMainActivity() != null) {
            super.onPrepareView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            Intent intent = getIntent();
            // The delegate gets will-finish, did-finish and did-become-active in that order, all
            // with the launch intent, before any link or notification carried by that intent is
            // dispatched.
            delegate.applicationWillFinishLaunchingWithOptions(application, intent);
            delegate.applicationDidFinishLaunchingWithOptions(application, intent);
            delegate.applicationDidBecomeActive(application);

            if (intent != null) {
                if (intent.getData() != null) {
                    application.handleIntentURL(intent, intent.getData());
                }
                if (intent.getBooleanExtra("Notification", false)) {
                    application.handleNotifyIntent(intent);
                }
                // Clears the data URI after dispatch so later reads of this same intent no longer
                // carry the link.
                intent.setData(null);
            }

        } else {
            // A secondary screen started while no main activity is registered closes itself at
            // once.
            if (BaseKit.getMainActivity() == null) {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            delegate.applicationWillTerminate(application);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isStarted()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            // In multi-window mode an activity can pause while it is still visible, so background
            // and foreground events are not reported then.
            if (isInMultiWindowMode() == false) {
                delegate.applicationDidEnterBackground(application);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isStarted()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            if (isInMultiWindowMode() == false) {
                delegate.applicationWillEnterForeground(application);
            }
        }
    }

    @Override
    public void onPreCreate() {
        super.onPreCreate();

        if (isMainActivity()) {
            BaseKit.setMainActivity(this);
        }

        // Every instance, main or not, is recorded as the topmost activity.
        BaseKit.setTopmostActivity(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            // A new intent delivered to the running main activity counts as a return to the
            // foreground, and its link and notification flag are then handled as at launch.
            if (isInMultiWindowMode() == false) {
                delegate.applicationWillEnterForeground(application);
            }
            if (intent.getData() != null) {
                application.handleIntentURL(intent, intent.getData());
            }
            if (intent.getBooleanExtra("Notification", false)) {
                application.handleNotifyIntent(intent);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (isMainActivity()) {
            // Only the main activity forwards permission results to the kit-wide handler.
            BaseKit.didReceivePermissions (requestCode, permissions, grantResults);
        }
    }
}
