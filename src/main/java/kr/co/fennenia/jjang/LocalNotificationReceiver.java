/*
 * Configures the app's local notifications: the receiver passes its channel id and small icon to
 * NotificationReceiver and names NotificationResponseHandler as the intent target, while
 * createChannel registers that same channel only once, guarded by a preference flag.
 */
package kr.co.fennenia.jjang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NotificationReceiver;

public class LocalNotificationReceiver extends NotificationReceiver {
    public LocalNotificationReceiver() {
        super("02_local_notifications_channel_id",
                R.drawable.ic_notification_small_local);
    }

    @Override
    public Class getClassForNotifyIntent() {
        return NotificationResponseHandler.class;
    }

    public static void createChannel(Context context) {
        SharedPreferences pref = BaseKit.getDefaultPreferences();
        // The flag key embeds the channel id, giving
        // NotificationChannel:02_local_notifications_channel_id:created; if it is already true,
        // nothing is done.
        String createdKey = String.format("NotificationChannel:%s:created", "02_local_notifications_channel_id");
        if (pref.getBoolean(createdKey, false)) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; older versions skip creation but still get the
        // flag set below, so the check is not repeated.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String id = "02_local_notifications_channel_id";
            String name = context.getString(R.string.notification_channel_local);
            String description = context.getString(R.string.notification_channel_local_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // Vibration pattern: wait 0 ms, then vibrate 300 ms.
            mChannel.setVibrationPattern(new long[]{0l, 300l});
            // Private visibility hides the notification's content on a secure lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(mChannel);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(createdKey, true);
        editor.apply();
    }
}
