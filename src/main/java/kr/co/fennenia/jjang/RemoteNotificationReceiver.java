/*
 * Notification receiver bound to the general channel, whose notification taps open
 * NotificationResponseHandler, which forwards them to the main view. createGeneralChannel
 * registers that channel once, at high importance, with lights and vibration.
 */
package kr.co.fennenia.jjang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NotificationReceiver;

public class RemoteNotificationReceiver extends NotificationReceiver {

    public RemoteNotificationReceiver() {
        // The channel id passed here must match the one createGeneralChannel registers.
        super("01_general_notifications_channel_id", 2131231034);
    }

    @Override
    public final Class<?> getClassForNotifyIntent() {
        return NotificationResponseHandler.class;
    }

    static public void createGeneralChannel(Context context) {
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        // Yields "NotificationChannel:01_general_notifications_channel_id:created"; once that flag
        // is stored, later calls do nothing, even below Android O, where no channel was created.
        String created = String.format("NotificationChannel:%s:created", "01_general_notifications_channel_id");

        if (!defaults.getBoolean(created, false)) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.notification_channel_general);
                String description = context.getString(R.string.notification_channel_general_description);
                // High importance lets these notifications make sound and appear as heads-up
                // alerts, unlike the low-importance media and work channels.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("01_general_notifications_channel_id", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                // No initial delay, then a single 300 ms vibration.
                channel.setVibrationPattern(new long[]{0, 300});
                // On a secure lock screen the notification shows without its content.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(channel);
            }
            SharedPreferences.Editor editor = defaults.edit();
            editor.putBoolean(created, true);
            editor.apply();
        }
    }
}
