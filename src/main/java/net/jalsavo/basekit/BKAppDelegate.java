/*
 * Acts as the application and user-notification delegate: it keeps separate audio, device and
 * network observer lists, fans events out to them, and offers toast, alert and prompt dialogs on
 * the topmost view controller. Configuration creates the lists, starts the network notifier and
 * hooks the user-notification and audio-route callbacks. It runs from the constructor when a
 * shared delegate is already known, or else from the will-launch, boot or device-token callback
 * that finds it undone, and termination unhooks the notification and audio callbacks again. Many
 * methods are empty or return fixed values so subclasses can override them.
 */
package net.jalsavo.basekit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

public class BKAppDelegate implements UIApplicationDelegate, UNUserNotificationCenter.Delegate
{
    /**
     * These lists stay null until configureApplication runs, and each list is also its own lock,
     * so add, remove and enumerate calls must come after configuration.
     */
    private ArrayList<BKAudioSession.Observer> mAudioObservers;
    private ArrayList<BKDevice.Observer> mDeviceObservers;
    private ArrayList<BKNetwork.Observer> mNetworkObservers;

    private BKViewController mViewController;

    /**
     * Static caches that getSharedDelegate and getRootController overwrite on every call; the
     * constructor reads sSharedDelegate to decide whether to configure at once.
     */
    private static BKAppDelegate sSharedDelegate;
    private static BKViewController sRootViewController;

    /**
     * Set by configureApplication and cleared on termination; the launch, boot and token callbacks
     * read it so configuration runs only when it has not yet happened.
     */
    private boolean mApplicationConfigured;

    public BKAppDelegate()
    {
        // Configures immediately only if getSharedDelegate has already stored a delegate;
        // otherwise configuration waits for a later lifecycle callback.
        if (sSharedDelegate != null)
        {
            configureApplication();
        }
    }

    /**
     * Empty analytics hook, like trackScreenForName and writeLogMessage below; subclasses override
     * them.
     */
    public void sendEventLogForCategory(String category, String action, String label, Number value)
    {

    }

    public void trackScreenForName(String name)
    {

    }

    public static BKViewController getRootController()
    {
        // Looks up the root view controller on each call and caches it, so the root controller
        // must be a BKViewController or the cast throws.
        return (sRootViewController = (BKViewController)UIApplication.getSharedApplication().getRootViewController());
    }

    public static BKAppDelegate getSharedDelegate()
    {
        // Re-reads the application's delegate on each call, so it must be a BKAppDelegate for the
        // cast to succeed.
        return (sSharedDelegate = (BKAppDelegate)UIApplication.getSharedApplication().getDelegate());
    }

    public void writeLogMessage(String message)
    {

    }

    public boolean shouldIgnoreNotificationForUserInfo(HashMap<String, Object> userInfo)
    {
        return false;
    }

    public int getNotificationPresentationOptionsForUserInfo(HashMap<String, Object> userInfo)
    {
        // Default presentation mask, handed unchanged to the will-present completion; override to
        // change how foreground notifications appear.
        return 15;
    }

    public void registerRemoteNotificationsWithHandler(RunBlock handler)
    {
        // The Boolean authorization reply is moved to the main thread before registering with the
        // application; the handler gets the granted flag in both cases, after registration when it
        // is true.
        UNUserNotificationCenter.getCurrentCenter().requestAuthorizationWithOptions(7, new RunBlock()
        {
            public void run(final Object obj)
            {
                final boolean granted = (Boolean)obj;
                BaseKit.performBlockOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        if (granted == true)
                        {
                            UIApplication.getSharedApplication().registerForRemoteNotifications();
                        }
                        handler.run(granted);
                    }
                });
            }
        });
    }

    public void unregisterRemoteNotifications()
    {
        UIApplication.getSharedApplication().unregisterForRemoteNotifications();
    }

    public void addUserNotifications()
    {
        UNUserNotificationCenter.getCurrentCenter().setDelegate(this);
    }

    public void removeUserNotifications()
    {
        UNUserNotificationCenter.getCurrentCenter().setDelegate(null);
    }

    public void addAudioNotification()
    {
        // The observer method is given as the string "didChangeAudioRoute", so renaming that
        // method detaches this hook.
        NSNotificationCenter.getDefaultCenter().addObserver(this, "didChangeAudioRoute", AVAudioSession.AVAudioSessionRouteChangeNotification, null);
    }

    public void removeAudioNotification()
    {
        NSNotificationCenter.getDefaultCenter().removeObserver(this, AVAudioSession.AVAudioSessionRouteChangeNotification, null);
    }

    public void didChangeOrientation(UIApplication.UIInterfaceOrientation orientation)
    {
        // Each device observer runs while the list lock is held; an observer that adds or removes
        // device observers during the call makes the for-each loop throw
        // ConcurrentModificationException.
        synchronized (this.mDeviceObservers)
        {
            for (BKDevice.Observer observer : this.mDeviceObservers)
                observer.deviceDidChangeOrientation(orientation);
        }
    }

    public void configureApplication()
    {
        // Replaces the lists with new empty ones, so a second call drops every registered
        // observer; the mApplicationConfigured checks keep the lifecycle callbacks from doing
        // that.
        this.mAudioObservers = new ArrayList<BKAudioSession.Observer>();
        this.mDeviceObservers = new ArrayList<BKDevice.Observer>();
        this.mNetworkObservers = new ArrayList<BKNetwork.Observer>();
        BKNetwork.startNotifier(this);
        addUserNotifications();
        addAudioNotification();
        this.mApplicationConfigured = true;
    }

    public void didTerminateApplication()
    {
        removeUserNotifications();
        removeAudioNotification();
        this.mApplicationConfigured = false;
    }

    public void addAudioObserver(BKAudioSession.Observer observer)
    {
        synchronized (this.mAudioObservers)
        {
            // contains compares with equals, so an observer equal to one already listed is not
            // added twice.
            if (this.mAudioObservers.contains(observer) == false)
                this.mAudioObservers.add(observer);
        }
    }

    public void addDeviceObserver(BKDevice.Observer observer)
    {
        synchronized (this.mDeviceObservers)
        {
            if (this.mDeviceObservers.contains(observer) == false)
                this.mDeviceObservers.add(observer);
        }
    }

    public void addNetworkObserver(BKNetwork.Observer observer)
    {
        synchronized (this.mNetworkObservers)
        {
            if (this.mNetworkObservers.contains(observer) == false)
                this.mNetworkObservers.add(observer);
        }
    }

    public void removeAudioObserver(BKAudioSession.Observer observer)
    {
        synchronized (this.mAudioObservers)
        {
            // Removes the first equal entry; an observer that is not listed leaves the list
            // unchanged.
            this.mAudioObservers.remove(observer);
        }
    }

    public void removeDeviceObserver(BKDevice.Observer observer)
    {
        synchronized (this.mDeviceObservers)
        {
            this.mDeviceObservers.remove(observer);
        }
    }

    public void removeNetworkObserver(BKNetwork.Observer observer)
    {
        synchronized (this.mNetworkObservers)
        {
            this.mNetworkObservers.remove(observer);
        }
    }

    public void enumerateAudioObserversWithHandler(RunBlock block)
    {
        // The block receives each observer in registration order while the lock is held, so it
        // must not add or remove observers of the same list.
        synchronized (this.mAudioObservers)
        {
            for (BKAudioSession.Observer observer : this.mAudioObservers)
                block.run(observer);
        }
    }

    public void enumerateDeviceObserversWithHandler(RunBlock block)
    {
        synchronized (this.mDeviceObservers)
        {
            for (BKDevice.Observer observer : this.mDeviceObservers)
                block.run(observer);
        }
    }

    public void enumerateNetworkObserversWithHandler(RunBlock block)
    {
        synchronized (this.mNetworkObservers)
        {
            for (BKNetwork.Observer observer : this.mNetworkObservers)
                block.run(observer);
        }
    }

    public void didChangeAudioRoute(NSNotification n)
    {
        HashMap<String, Object> userInfo = n.getUserInfo();
        // The reason is unboxed from the user info, so the route-change notification must carry an
        // Integer under the reason key; every audio observer then gets it.
        int reason = (Integer)userInfo.get(AVAudioSession.AVAudioSessionRouteChangeReasonKey);
        synchronized (this.mAudioObservers)
        {
            for (BKAudioSession.Observer observer : this.mAudioObservers)
                observer.audioSessionDidChangeFocusForReason(reason);
        }
    }

    public boolean applicationWillFinishLaunchingWithOptions(UIApplication application, Intent launchIntent)
    {
        // Configures here unless the constructor or an earlier callback already did, then
        // initializes the audio session.
        if (this.mApplicationConfigured == false)
        {
            configureApplication();
        }
        BKAudioSession.initialize();
        return true;
    }

    public boolean applicationDidFinishLaunchingWithOptions(UIApplication application, Intent launchIntent)
    {
        // Takes the main activity as the view controller, so that activity must be a
        // BKViewController, and tells it launching has finished.
        this.mViewController = (BKViewController)BaseKit.getMainActivity();
        this.mViewController.didFinishLaunching();
        return true;
    }

    public boolean applicationOpenURL(final UIApplication application, Uri url, Intent intent)
    {
        // Reports every URL as unhandled; subclasses override to accept links.
        return false;
    }

    public void applicationDidBecomeActive(UIApplication application)
    {

    }

    public void applicationDidEnterBackground(UIApplication application)
    {

    }

    public void applicationDidReceiveMemoryWarning(UIApplication application)
    {

    }

    public void applicationDidCompleteBooting(UIApplication application)
    {
        // Same once-only configuration check as at launch.
        if (this.mApplicationConfigured == false)
        {
            configureApplication();
        }
    }

    public void applicationWillResignActive(UIApplication application)
    {

    }

    public void applicationWillEnterForeground(UIApplication application)
    {

    }

    public void applicationWillTerminate(UIApplication application)
    {
        didTerminateApplication();
    }

    public void applicationDidRegisterForRemoteNotificationsWithDeviceToken(UIApplication application, String deviceToken)
    {
        if (this.mApplicationConfigured == false)
        {
            // Configures first if needed, then passes the token to
            // didRegisterForRemoteNotificationsWithDeviceToken, which stores it on the current
            // device unless overridden.
            configureApplication();
        }
        didRegisterForRemoteNotificationsWithDeviceToken(deviceToken);
    }

    public void applicationDidFailToRegisterForRemoteNotificationsWithError(UIApplication application, int error)
    {

    }

    public void applicationDidReceiveRemoteNotification(UIApplication application, HashMap<String, Object> userInfo, RunBlock completionHandler)
    {
        // Always completes with the no-data fetch result.
        completionHandler.run(UIApplication.UIBackgroundFetchResult.None);
    }

    public void applicationDidReceiveEventAction(UIApplication application, String eventAction, Uri eventUrl)
    {
        didReceiveEventAction(eventAction, eventUrl);
    }

    public void didReceiveEventAction(String eventAction, Uri eventUrl)
    {

    }

    public String getMessageForRemoteNotification(HashMap<String, Object> userInfo)
    {
        // Reads aps.alert.body when alert is a dictionary, else aps.alert as a string; e.g.
        // {aps:{alert:{body:"Hi"}}} and {aps:{alert:"Hi"}} both give "Hi", and a map without aps
        // gives null.
        HashMap<String, Object> apsInfo = NSDictionary.getDictionaryForKey(userInfo, "aps");
        if (apsInfo != null)
        {
            HashMap<String, Object> alertInfo = NSDictionary.getDictionaryForKey(apsInfo, "alert");
            if (alertInfo != null)
            {
                return NSDictionary.getStringForKey(alertInfo, "body");
            }
            return NSDictionary.getStringForKey(apsInfo, "alert");
        }
        return null;
    }

    public void didReceiveNotification(HashMap<String, Object> userInfo, String message)
    {

    }

    public void didRegisterForRemoteNotificationsWithDeviceToken(String deviceToken)
    {
        UIDevice.getCurrentDevice().setDeviceToken(deviceToken);
    }

    public void userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter center, UNNotificationResponse response, RunBlock completionHandler)
    {
        HashMap<String, Object> userInfo = response.getNotification().getRequest().getContent().getUserInfo();
        HashMap<String, Object> apsInfo = NSDictionary.getDictionaryForKey(userInfo, "aps");
        if (apsInfo != null)
        {
            // The message is read before aps is removed, because getMessageForRemoteNotification
            // needs that entry; afterwards didReceiveNotification gets only the other keys.
            String message = getMessageForRemoteNotification(userInfo);
            userInfo.remove("aps");
            didReceiveNotification(userInfo, message);
        }
        else
        {
            didReceiveNotification(userInfo, null);
        }
        // The completion handler runs with null after the subclass hook returns, on both branches.
        completionHandler.run(null);
    }

    public void userNotificationCenterWillPresentNotification(UNUserNotificationCenter center, UNNotification notification, final RunBlock completionHandler)
    {
        HashMap<String, Object> userInfo = notification.getRequest().getContent().getUserInfo();
        // Ignored notifications complete with option mask 0; others go through
        // willPresentNotification, whose callback must pass an Integer because it is unboxed
        // before forwarding.
        if (shouldIgnoreNotificationForUserInfo(userInfo) == false)
        {
            willPresentNotification(userInfo, new RunBlock()
            {
                public void run(final Object obj)
                {
                    int notificationOptions = (Integer)obj;
                    completionHandler.run(notificationOptions);
                }
            });
        }
        else
        {
            completionHandler.run(0);
        }
    }

    public void willPresentNotification(HashMap<String, Object> userInfo, RunBlock completionHandler)
    {
        // Forwards getNotificationPresentationOptionsForUserInfo at once; an override may call the
        // handler later, but the completion runs only when it does.
        completionHandler.run(getNotificationPresentationOptionsForUserInfo(userInfo));
    }

    public void showMessage(String message)
    {
        // The message passes through NSString.getStringByUnescapingNewline first, as in every
        // dialog below.
        new BKToast(NSString.getStringByUnescapingNewline(message)).show();
    }

    public void alertMessage(String message)
    {
        // The topmost view controller serves as the dialog's context; the single OK button only
        // dismisses, and back can also cancel the dialog.
        final UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler(String message, final Handler handler)
    {
        final UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The handler runs only from the OK button, after dismissal; cancelling with back
                // skips it.
                BaseKit.performHandler(handler);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, int error)
    {
        final UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        // Appends the code to the text, e.g. "Save failed" with 5 becomes "Save failed (ERROR=5)".
        message = String.format("%s (ERROR=%d)", message, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Indices passed to didClickButtonAtIndex count the cancel button as 0 when present, then the
     * other titles in order, the first as the positive button and the second as the neutral one;
     * e.g. cancel "No" with "Yes" and "Later" gives No 0, Yes 1, Later 2, and with no cancel Yes
     * 0, Later 1. number identifies the prompt in that callback.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... otherButtonTitles)
    {
        final UIViewController viewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0)
        {
            String positiveTitle = otherButtonTitles[0];
            builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    didClickButtonAtIndex((cancelButtonTitle != null ? 1 : 0), number);
                }
            });
        }
        if (cancelButtonTitle != null)
        {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, number);
                }
            });
        }
        if (otherButtonTitles != null)
        {
            // The loop stops at i < 2, so only the second other title becomes the neutral button;
            // all titles and the cancel title are also handed to addExtraButtons below.
            for (int i = 1; i < otherButtonTitles.length && i < 2; ++i)
            {
                String neutralTitle = otherButtonTitles[i];
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);
                builder.setNeutralButton(neutralTitle, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        // Whatever which value the extra-button listener receives is passed on unchanged as the
        // button index.
        BKSimpleViewController.addExtraButtons(dialog, cancelButtonTitle, otherButtonTitles, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                didClickButtonAtIndex(which, number);
            }
        });
        // Not cancelable, so back does not close the prompt.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Empty hook that receives the computed index and the prompt's number; subclasses override it
     * to react.
     */
    public void didClickButtonAtIndex(int buttonIndex, int buttonNumber)
    {

    }
}
