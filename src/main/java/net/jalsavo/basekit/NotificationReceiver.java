/*
 * Turns a broadcast intent into a posted system notification. onReceive hands the intent to
 * handleIntent, which reads title, subtitle, body and an optional UserInfo dictionary. When that
 * dictionary exists, its "i" and "b" URLs are loaded as icon and big picture, its "r" flag picks
 * the sound, and sendNotification runs once both images have settled. sendNotification builds a
 * tap intent carrying the same fields, chooses a big-picture or big-text style, and posts under a
 * random id; the tap intent's activity class comes from getClassForNotifyIntent.
 */
package net.jalsavo.basekit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Channel given to every NotificationCompat.Builder this receiver creates; fixed at
     * construction.
     */
    private String mChannelID;
    /**
     * Drawable resource set as the small icon of every notification posted here.
     */
    private int mIconResID;

    /**
     * Builds the tap action: an activity intent holding identifier, title, subtitle and body under
     * the same extra names handleIntent reads, plus userInfo serialized to JSON under "UserInfo"
     * when it is not null.
     */
    private PendingIntent getPendingNotifyIntent(
            Context context,
            String identifier, String title, String subtitle, String body,
            HashMap<String, Object> userInfo) {

        Intent intent = new Intent(context, getClassForNotifyIntent());
        // PendingIntents with the same target and request code count as one, and
        // FLAG_UPDATE_CURRENT would overwrite its extras; a random code in 10000..99998 keeps each
        // notification's tap data apart unless two draws match.
        int requestCode = new Random().nextInt(89999) + 10000;

        intent.putExtra("Notification", true);
        intent.putExtra("Identifier", identifier);
        intent.putExtra("Title", title);
        intent.putExtra("Subtitle", subtitle);
        intent.putExtra("Body", body);

        if (userInfo != null) {
            String userInfoJSONString = BKJsonWriter.stringWithValue(userInfo);
            intent.putExtra("UserInfo", userInfoJSONString);
        }

        // Recent Android releases require every PendingIntent to state its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }

    /**
     * Calls handler once both entries are settled, icon at index 0 and big picture at index 1. An
     * absent URL keeps its null entry and counts as done straight away instead of starting a load.
     * The loads finish on loader threads, so the count is atomic and only the step that settles
     * the second entry calls handler.
     */
    private void loadImagesWithHandler(Uri iconURL, Uri bigPictureURL, RunBlock handler) {

        BKImageLoader imageLoader = BKImageLoader.getSharedLoader();
        // Two fixed slots let each callback write its own index, whichever load finishes first.
        ArrayList<Object> images = new ArrayList<Object>();
        images.add(null);
        images.add(null);
        final AtomicInteger done = new AtomicInteger();

        if (iconURL != null) {
            imageLoader.loadImageAtURL(iconURL, new RunBlock() {
                @Override
                public void run(Object arg) {
                // A failed load arrives as null and leaves the slot null, so the notification is
                // still posted, just without that image.
                BitmapDrawable drawable = (arg != null) ? (BitmapDrawable)((UIImage)arg).getDrawable() : null;
                images.set(0, drawable);
                if (done.incrementAndGet() == 2) {
                    handler.run(images);
                }
                }
            });
        } else {
            // Counted so that the two-entry check treats a missing icon as done.
            done.incrementAndGet();
        }

        if (bigPictureURL != null) {
            imageLoader.loadImageAtURL(bigPictureURL, new RunBlock() {
                @Override
                public void run(Object arg) {
                BitmapDrawable drawable = (arg != null) ? (BitmapDrawable)((UIImage)arg).getDrawable() : null;
                images.set(1, drawable);
                if (done.incrementAndGet() == 2) {
                    handler.run(images);
                }
                }
            });
        } else if (done.incrementAndGet() == 2) {
            // Reached here when the icon is settled already, or when neither URL is given, because
            // then no loader callback will ever run.
            handler.run(images);
        }
    }

    /**
     * Posts one notification. icon and bigPicture may each be null; a non-null bigPicture selects
     * the expanded picture style, and otherwise the body is shown as expandable big text.
     */
    private void sendNotification(
            Context context,
            String identifier, String title, String subtitle, String body,
            HashMap<String, Object> userInfo,
            Bitmap icon, Bitmap bigPicture,
            boolean playSound) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent notifyIntent = getPendingNotifyIntent(context, identifier, title, subtitle, body, userInfo);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mChannelID);
        // Random id in 10000..99998, so each call adds a new notification instead of replacing an
        // earlier one, unless two ids match.
        int id = new Random().nextInt(89999) + 10000;

        builder.setSmallIcon(mIconResID);
        builder.setLargeIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setSubText(subtitle);
        builder.setContentIntent(notifyIntent);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);

        // With playSound false nothing is set here; on API 26 and later the channel's own sound
        // setting governs either way.
        if (playSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationCompat.Style style;

        if (bigPicture != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bigPicture);
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(body);
            // Repeats the same large icon in the expanded picture view.
            bigPictureStyle.bigLargeIcon(icon);
            style = bigPictureStyle;
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            bigTextStyle.setBigContentTitle(title);
            style = bigTextStyle;
        }

        builder.setStyle(style);

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * On API 26 and later, channelID must name an existing notification channel for posts to
     * appear.
     */
    public NotificationReceiver(String channelID, int iconResID) {
        mChannelID = channelID;
        mIconResID = iconResID;
    }

    /**
     * Any extra may be missing and read as null. With a UserInfo dictionary the images load first
     * and the notification is posted from the loader callback, possibly on another thread; without
     * one it is posted at once.
     */
    public void handleIntent(Context context, Intent intent) {

        String identifier = intent.getStringExtra("Identifier");
        String title = intent.getStringExtra("Title");
        String subtitle = intent.getStringExtra("Subtitle");
        final String body = intent.getStringExtra("Body");
        final HashMap<String, Object> userInfo = IntentUtils.getDictionaryExtra(intent, "UserInfo");

        if (userInfo != null) {
            Uri iconURL = NSDictionary.getURLForKey(userInfo, "i");
            Uri bigPictureURL = NSDictionary.getURLForKey(userInfo, "b");
            boolean ring = NSDictionary.getBoolForKey(userInfo, "r", true);

            loadImagesWithHandler(iconURL, bigPictureURL, new RunBlock() {
                @Override
                public void run(Object arg) {
                    // Slot order matches loadImagesWithHandler: index 0 is the icon and index 1
                    // the big picture, and either may be null.
                    ArrayList<Object> images = (ArrayList<Object>)arg;
                    BitmapDrawable iconDrawable = (BitmapDrawable)images.get(0);
                    Bitmap icon = iconDrawable != null ? iconDrawable.getBitmap() : null;
                    BitmapDrawable bigPictureDrawable = (BitmapDrawable)images.get(1);
                    Bitmap bigPicture = bigPictureDrawable != null ? bigPictureDrawable.getBitmap() : null;

                    sendNotification(
                            context,
                            identifier, title, subtitle, body,
                            userInfo,
                            icon, bigPicture,
                            ring);
                }
            });
        } else {
            // With no userInfo there are no image URLs and no sound flag, so the notification is
            // posted with sound and without images.
            sendNotification(
                    context,
                    identifier, title, subtitle, body,
                    null,
                    null, null,
                    true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    /**
     * Supplies the activity class the tap intent targets; this base version returns null.
     */
    public Class getClassForNotifyIntent() {
        return null;
    }
}
