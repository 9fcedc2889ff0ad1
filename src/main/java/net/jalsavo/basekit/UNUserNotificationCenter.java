package net.jalsavo.basekit;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Local and remote notifications. Both are posted by the app's notification receivers (the
 * classes LocalNotificationReceiver and RemoteNotificationReceiver in the app package), which read
 * the extras Identifier, Title, Subtitle, Body and UserInfo (JSON). A local request with a trigger
 * waits in AlarmManager until it is due; its identifier is remembered so that it can be removed.
 */
public class UNUserNotificationCenter {

    public interface Delegate {
        /**
         * completionHandler takes the presentation options (Integer); 0 shows nothing.
         */
        void userNotificationCenterWillPresentNotification(UNUserNotificationCenter center, UNNotification notification, RunBlock completionHandler);
        void userNotificationCenterDidReceiveNotificationResponse(UNUserNotificationCenter center, UNNotificationResponse response, RunBlock completionHandler);
    }

    // Presentation options that show the notification (alert, list, banner), as in iOS.
    private static final int PresentationOptionsShown = 4 | 8 | 16;

    private static final String PendingIdentifiersKey = "PendingIdentifiers";

    private static UNUserNotificationCenter sCurrentCenter;

    private Delegate mDelegate;

    public static synchronized UNUserNotificationCenter getCurrentCenter() {
        if (sCurrentCenter == null) {
            sCurrentCenter = new UNUserNotificationCenter();
        }
        return sCurrentCenter;
    }

    private UNUserNotificationCenter() {
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Answers the handler with a Boolean: whether notifications may be shown. From Android 13 the
     * user is asked for the notification permission first, when it is not granted yet and there
     * is an activity to ask from. The options are those of iOS and make no difference here.
     */
    public void requestAuthorizationWithOptions(int options, final RunBlock handler) {
        final Context context = BaseKit.getApplication();
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || BaseKit.getMainActivity() == null) {
            handler.run(NotificationManagerCompat.from(context).areNotificationsEnabled());
            return;
        }
        BaseKit.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, new RunBlock() {
            @Override
            public void run(Object grantedPermissions) {
                handler.run(NotificationManagerCompat.from(context).areNotificationsEnabled());
            }
        });
    }

    /**
     * Posts the request through the app's LocalNotificationReceiver: at once without a trigger,
     * else by an alarm when the trigger's interval has passed (and every interval after, when it
     * repeats). A request with the identifier of a pending one replaces it. The handler gets null
     * (no error).
     */
    public void addNotificationRequest(UNNotificationRequest request, RunBlock handler) {
        Context context = BaseKit.getApplication();
        Intent intent = getIntentForRequest(request);
        UNTimeIntervalNotificationTrigger trigger = request.getTrigger();

        if (trigger == null) {
            context.sendBroadcast(intent);
        } else {
            PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerAt = SystemClock.elapsedRealtime() + trigger.getTimeInterval();
            if (trigger.repeats()) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, trigger.getTimeInterval(), operation);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, operation);
            }
            synchronized (this) {
                Set<String> identifiers = getPendingIdentifiers();
                identifiers.add(request.getIdentifier());
                setPendingIdentifiers(identifiers);
            }
        }
        if (handler != null) {
            handler.run(null);
        }
    }

    /**
     * The identifiers of the requests added with a trigger and not removed since.
     */
    public ArrayList<String> getPendingNotificationRequestIdentifiers() {
        synchronized (this) {
            return new ArrayList<>(getPendingIdentifiers());
        }
    }

    public void removeAllPendingNotificationRequest() {
        synchronized (this) {
            cancelPendingIdentifiers(new ArrayList<>(getPendingIdentifiers()));
        }
    }

    public void removePendingNotificationRequestsWithIdentifiers(ArrayList<String> identifiers) {
        synchronized (this) {
            cancelPendingIdentifiers(identifiers);
        }
    }

    /**
     * Entry point of a remote notification, its userInfo shaped as an APNS payload (aps.alert
     * holds title, subtitle and body). The delegate decides on the main thread whether it is shown;
     * without a delegate it always is. A shown notification is posted through the app's
     * RemoteNotificationReceiver with the whole userInfo.
     */
    public void didReceiveRemoteNotification(final HashMap<String, Object> userInfo) {
        HashMap<String, Object> alertInfo = NSDictionary.getDictionaryForKey(NSDictionary.getDictionaryForKey(userInfo, "aps"), "alert");
        final UNNotificationContent content = new UNNotificationContent();
        content.setTitle(NSDictionary.getStringForKey(alertInfo, "title"));
        content.setSubtitle(NSDictionary.getStringForKey(alertInfo, "subtitle"));
        content.setBody(NSDictionary.getStringForKey(alertInfo, "body"));
        content.setUserInfo(userInfo);
        final UNNotificationRequest request = UNNotificationRequest.createRequestWithIdentifier(
                NSString.getRandomStringWithLength(8), content, null);

        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                Delegate delegate = mDelegate;
                if (delegate == null) {
                    postRemoteNotification(request);
                    return;
                }
                delegate.userNotificationCenterWillPresentNotification(UNUserNotificationCenter.this,
                        new UNNotification(request), new RunBlock() {
                    @Override
                    public void run(Object options) {
                        if (options != null && (((Integer) options) & PresentationOptionsShown) != 0) {
                            postRemoteNotification(request);
                        }
                    }
                });
            }
        });
    }

    private void postRemoteNotification(UNNotificationRequest request) {
        Intent intent = getIntentForReceiver("RemoteNotificationReceiver", request);
        BaseKit.getApplication().sendBroadcast(intent);
    }

    private static Intent getIntentForRequest(UNNotificationRequest request) {
        Intent intent = getIntentForReceiver("LocalNotificationReceiver", request);
        // The data tells the alarms of different identifiers apart, as PendingIntent ignores extras.
        intent.setData(Uri.fromParts("notification", request.getIdentifier(), null));
        return intent;
    }

    private static Intent getIntentForReceiver(String receiverName, UNNotificationRequest request) {
        UNNotificationContent content = request.getContent();
        Intent intent = BaseKit.getIntentForName(receiverName);
        intent.putExtra("Identifier", request.getIdentifier());
        intent.putExtra("Title", content.getTitle());
        intent.putExtra("Subtitle", content.getSubtitle());
        intent.putExtra("Body", content.getBody());
        if (content.getUserInfo() != null) {
            IntentUtils.putExtra(intent, "UserInfo", content.getUserInfo());
        }
        return intent;
    }

    private void cancelPendingIdentifiers(ArrayList<String> identifiers) {
        Context context = BaseKit.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Set<String> pendingIdentifiers = getPendingIdentifiers();
        for (String identifier : identifiers) {
            Intent intent = BaseKit.getIntentForName("LocalNotificationReceiver");
            intent.setData(Uri.fromParts("notification", identifier, null));
            PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation != null) {
                alarmManager.cancel(operation);
                operation.cancel();
            }
            pendingIdentifiers.remove(identifier);
        }
        setPendingIdentifiers(pendingIdentifiers);
    }

    private static SharedPreferences getPreferences() {
        return BaseKit.getSharedPreferences("UNUserNotificationCenter");
    }

    private static Set<String> getPendingIdentifiers() {
        return new HashSet<>(getPreferences().getStringSet(PendingIdentifiersKey, new HashSet<String>()));
    }

    private static void setPendingIdentifiers(Set<String> identifiers) {
        getPreferences().edit().putStringSet(PendingIdentifiersKey, identifiers).apply();
    }
}
