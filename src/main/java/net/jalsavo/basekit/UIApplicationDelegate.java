/*
 * The callbacks of the delegate UIApplication holds, in UIKit's shape. UIApplication calls the
 * delegate with no null check, so a delegate must be set before a launch URL or a push token
 * arrives.
 */
package net.jalsavo.basekit;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * The application's lifecycle, URL and notification callbacks, in UIKit's shape. BKAppDelegate
 * implements all of them.
 */
public interface UIApplicationDelegate {

    boolean applicationWillFinishLaunchingWithOptions(UIApplication application, Intent launchIntent);

    boolean applicationDidFinishLaunchingWithOptions(UIApplication application, Intent launchIntent);

    /**
     * Called from UIApplication.handleIntentURL with the URL and the intent that carried it.
     */
    boolean applicationOpenURL(UIApplication application, Uri url, Intent intent);

    void applicationDidBecomeActive(UIApplication application);

    void applicationWillResignActive(UIApplication application);

    void applicationDidEnterBackground(UIApplication application);

    void applicationWillEnterForeground(UIApplication application);

    void applicationWillTerminate(UIApplication application);

    void applicationDidReceiveMemoryWarning(UIApplication application);

    void applicationDidCompleteBooting(UIApplication application);

    /**
     * The token is the Firebase Messaging token, passed only when the fetch succeeded with a
     * non-null result.
     */
    void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken);

    void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, int error);

    void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo, RunBlock completionHandler);

    void applicationDidReceiveEventAction(UIApplication application, String eventAction, Uri eventUrl);
}
