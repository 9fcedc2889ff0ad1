package net.jalsavo.basekit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

/**
 * The Android Application in UIKit's shape: it initialises BaseKit, holds the delegate and hands
 * launch URLs, notification taps and push tokens on to it.
 */
public class UIApplication extends Application {

    /**
     * UIKit's raw order: each orientation's mask bit is 1 << ordinal (BKViewController), so the
     * order must not change.
     */
    public enum UIInterfaceOrientation {
        Unknown, Portrait, PortraitUpsideDown, LandscapeRight, LandscapeLeft;

        public static boolean isLandscape(UIInterfaceOrientation orientation) {
            return orientation == LandscapeLeft || orientation == LandscapeRight;
        }

        public static boolean isPortrait(UIInterfaceOrientation orientation) {
            return orientation == Portrait || orientation == PortraitUpsideDown;
        }
    }

    public enum UIStatusBarStyle {
        Default, LightContent, DarkContent
    }

    public enum UIStatusBarAnimation {
        None, Fade, Slide
    }

    /**
     * UIKit's NewData, NoData, Failed, with NoData under the name the callers use.
     */
    public enum UIBackgroundFetchResult {
        NewData, None, Failed
    }

    public static final int UIInterfaceOrientationMaskAll =
            (1 << UIInterfaceOrientation.Portrait.ordinal())
            | (1 << UIInterfaceOrientation.PortraitUpsideDown.ordinal())
            | (1 << UIInterfaceOrientation.LandscapeRight.ordinal())
            | (1 << UIInterfaceOrientation.LandscapeLeft.ordinal());

    private static UIApplication sSharedApplication;

    private UIApplicationDelegate mDelegate;
    private boolean mIdleTimerDisabled;

    public static UIApplication getSharedApplication() {
        return sSharedApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSharedApplication = this;
        BaseKit.initialize(this);
    }

    public UIApplicationDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(UIApplicationDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The main activity, once it has registered itself (UIMainViewController.onPreCreate).
     */
    public UIViewController getRootViewController() {
        return (UIViewController) BaseKit.getMainActivity();
    }

    public UIInterfaceOrientation getStatusBarOrientation() {
        return UIDevice.readDeviceOrientation();
    }

    public boolean canOpenURL(Uri url) {
        return BaseKit.canOpenURL(url);
    }

    public void openURL(Uri url) {
        BaseKit.openURL(url);
    }

    /**
     * A URL the app was opened or brought back with.
     */
    public void handleIntentURL(Intent intent, Uri url) {
        mDelegate.applicationOpenURL(this, url, intent);
    }

    /**
     * A tap on a posted notification: the extras NotificationReceiver put on the intent become a
     * notification response for the notification center's delegate.
     */
    public void handleNotifyIntent(Intent intent) {
        UNNotificationContent content = new UNNotificationContent();
        content.setTitle(intent.getStringExtra("Title"));
        content.setSubtitle(intent.getStringExtra("Subtitle"));
        content.setBody(intent.getStringExtra("Body"));
        HashMap<String, Object> userInfo = IntentUtils.getDictionaryExtra(intent, "UserInfo");
        content.setUserInfo(userInfo != null ? userInfo : new HashMap<String, Object>());

        UNNotificationRequest request = UNNotificationRequest.createRequestWithIdentifier(intent.getStringExtra("Identifier"), content, null);
        UNNotificationResponse response = new UNNotificationResponse(new UNNotification(request));

        UNUserNotificationCenter center = UNUserNotificationCenter.getCurrentCenter();
        UNUserNotificationCenter.Delegate delegate = center.getDelegate();
        if (delegate != null) {
            delegate.userNotificationCenterDidReceiveNotificationResponse(center, response, new RunBlock() {
                @Override
                public void run(Object arg) {
                }
            });
        }
    }

    public void didReceiveDeviceToken(String deviceToken) {
        mDelegate.applicationDidRegisterForRemoteNotificationsWithDeviceToken(this, deviceToken);
    }

    /**
     * Asks Firebase Messaging for the push token; the token comes back through
     * didReceiveDeviceToken.
     */
    public void registerForRemoteNotifications() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                didReceiveDeviceToken(task.getResult());
            }
        });
    }

    public void unregisterForRemoteNotifications() {
        FirebaseMessaging.getInstance().deleteToken();
    }

    public boolean isIdleTimerDisabled() {
        return mIdleTimerDisabled;
    }

    /**
     * Keeps the screen on (FLAG_KEEP_SCREEN_ON) on the topmost activity's window while disabled.
     */
    public void setIdleTimerDisabled(boolean disabled) {
        mIdleTimerDisabled = disabled;
        setTopmostWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, disabled);
    }

    /**
     * Sets FLAG_SECURE on the topmost activity's window, which keeps its content out of
     * screenshots, recordings and the recent-apps preview.
     */
    public void setScreenCaptureDisabled(boolean disabled) {
        setTopmostWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, disabled);
    }

    private void setTopmostWindowFlag(int flag, boolean set) {
        final Activity activity = BaseKit.getTopmostActivity();
        if (activity == null) {
            return;
        }
        if (set) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }

    /**
     * The app's MediaService (package of the app), started without an action so that it posts
     * its playback notification.
     */
    public void startMediaService() {
        startServiceForName("MediaService");
    }

    public void stopMediaService() {
        stopServiceForName("MediaService");
    }

    /**
     * The app's WorkerService, started without an action so that it posts its work notification.
     */
    public void startWorkerService() {
        startServiceForName("WorkerService");
    }

    public void stopWorkerService() {
        stopServiceForName("WorkerService");
    }

    private void startServiceForName(String serviceName) {
        Intent intent = BaseKit.getIntentForName(serviceName);
        if (intent != null) {
            startForegroundService(intent);
        }
    }

    private void stopServiceForName(String serviceName) {
        Intent intent = BaseKit.getIntentForName(serviceName);
        if (intent != null) {
            stopService(intent);
        }
    }
}
