/*
 * An Intent subclass that describes a native screen, starts it from a given context, and lets
 * callers report background and foreground changes straight to the application delegate. The
 * result and permission callbacks are empty hooks for subclasses to fill in.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.Intent;

public class UINativeController extends Intent {

    //------------------------------------------------------------
    //
    //     Public Interface
    //
    //------------------------------------------------------------

    public void startActivity(Context context) {
        context.startActivity(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void didEnterBackground() {
        // Reports unconditionally, unlike UIMainViewController's lifecycle path, which skips these
        // events in multi-window mode.
        UIApplication application = UIApplication.getSharedApplication();
        UIApplicationDelegate delegate = application.getDelegate();
        delegate.applicationDidEnterBackground(application);
    }

    public void didEnterForeground() {
        UIApplication application = UIApplication.getSharedApplication();
        UIApplicationDelegate delegate = application.getDelegate();
        delegate.applicationWillEnterForeground(application);
    }
}
