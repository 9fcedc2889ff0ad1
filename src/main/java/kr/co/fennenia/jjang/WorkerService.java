/*
 * Shows the ongoing foreground notification for a background work item. onCreate makes one builder
 * on the background-work channel, and startNotification reuses it for each item. It fills in
 * title, description and owner from the item map, with fallbacks, attaches a tap intent to the
 * main activity, and goes foreground under a class-wide random id. createBackgroundWorkChannel
 * registers that channel once.
 */
package kr.co.fennenia.jjang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import payload.WorkUserInfo;

import java.util.HashMap;
import java.util.Random;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BKWorkItem;
import net.jalsavo.basekit.BaseKit;

public class WorkerService extends net.jalsavo.basekit.WorkerService {

    /**
     * Created in onCreate and reused across calls, so startNotification re-sets every field it
     * depends on.
     */
    public NotificationCompat.Builder notificationBuilder;

    @Override
    public final void startNotification(Context context, HashMap<String, Object> workItem) {
        // The cast requires the main activity to be a MainViewBaseController or null; null falls
        // back to LaunchScreenViewController.
        MainViewBaseController topapp = (MainViewBaseController)BaseKit.getMainActivity();
        Class<?> mainActivityClass = topapp != null ? topapp.getClass() : LaunchScreenViewController.class;

        // 알림을 눌렀을 때 Activity를 실행하는 PendingIntent를 생성한다.
        Intent intent = new Intent(context, mainActivityClass);
        // Range is 10000..99998; a fresh request code per call keeps this PendingIntent distinct
        // from earlier ones.
        int requestCode = new Random().nextInt(89999) + 10000;
        WorkUserInfo userInfo = new WorkUserInfo();
        intent.putExtra("Notification", true);
        intent.putExtra("UserInfo", BKJsonWriter.stringWithValue(userInfo));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String titleString = null;
        String messageString = null;
        String contentInfoString = null;

        // A null workItem leaves all three strings null; title and message then fall back to
        // string resources, while the subtext stays null.
        if (workItem != null) {
            // Each property must hold a String or be absent; any other type throws
            // ClassCastException.
            titleString = (String)workItem.get(BKWorkItem.BKWorkItemPropertyTitle);
        }

        if (workItem != null) {
            messageString = (String)workItem.get(BKWorkItem.BKWorkItemPropertyDescription);
        }

        if (workItem != null) {
            contentInfoString = (String)workItem.get(BKWorkItem.BKWorkItemPropertyOwner);
        }

        if (titleString == null) titleString = context.getString(R.string.notification_channel_background_work);
        if (messageString == null) messageString = context.getString(R.string.notification_message_work_in_background);

        notificationBuilder.setSmallIcon(2131231036);
        notificationBuilder.setContentTitle(titleString);
        notificationBuilder.setContentText(messageString);
        notificationBuilder.setSubText(contentInfoString);
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing and not auto-cancelled, so the notification stays while the work runs.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setAutoCancel(false);

        // Start Notification
        Notification notification = notificationBuilder.build();
        // Later calls reuse the same id and so update the notification already shown.
        startForeground(notificationId, notification);
    }

    public static final int notificationId;
    static {
        // Set once per class load in 10000..99998, independently of MediaService's id.
        notificationId = new Random().nextInt(89999) + 10000;
    }

    static public void createBackgroundWorkChannel(Context context) {
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        // Yields "NotificationChannel:04_background_work_channel_id:created"; the flag is stored
        // even below Android O, so the block runs at most once per install.
        String created = String.format("NotificationChannel:%s:created", "04_background_work_channel_id");
        if (!defaults.getBoolean(created, false)) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.notification_channel_background_work);
                String description = context.getString(R.string.notification_channel_background_work_description);
                // Low importance keeps the work notification silent.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel("04_background_work_channel_id", name, importance);
                channel.setDescription(description);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            SharedPreferences.Editor editor = defaults.edit();
            editor.putBoolean(created, true);
            editor.apply();
        }
    }

    @Override
    public final void onCreate() {
        // Built before super.onCreate(), so the builder exists while the base class's onCreate
        // runs.
        notificationBuilder = new NotificationCompat.Builder(this, "04_background_work_channel_id");
        super.onCreate();
    }
}
