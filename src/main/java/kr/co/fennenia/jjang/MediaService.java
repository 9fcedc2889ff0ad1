/*
 * Builds and posts the foreground notification for a media session, and creates that
 * notification's channel. onCreate makes one builder tied to the playback channel, and
 * startNotification reuses it on every call, so onCreate must run first. startNotification reads
 * metadata and playback state from the session's controller, fills in text, artwork and a tap
 * intent, then adds transport buttons based on which commands the shared command center has
 * enabled. createMediaButtonIntent turns each button's PlaybackState action into a broadcast of a
 * media-button key event. The service then goes foreground under a class-wide random id.
 */
package kr.co.fennenia.jjang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import androidx.core.app.NotificationCompat;


import payload.MediaUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.MPRemoteCommandCenter;
import net.jalsavo.basekit.MediaSession;
import net.jalsavo.basekit.NotificationBuilderUtils;
import net.jalsavo.basekit.UIViewController;

public class MediaService extends net.jalsavo.basekit.MediaService {

    /**
     * Shared across calls and never rebuilt after onCreate, so every setting a call relies on must
     * be set again each time; values left over from an earlier call would otherwise persist.
     */
    public NotificationCompat.Builder notificationBuilder;

    @Override
    public final void startNotification(Context context, MediaSession mediaSession) {
        // Tapping the notification reopens the topmost controller's class, or
        // LaunchScreenViewController when no controller is on top.
        UIViewController currentViewController = UIViewController.getTopmostViewController();
        Class<?> viewControllerClass = currentViewController != null ? currentViewController.getClass() : LaunchScreenViewController.class;

        // 알림을 눌렀을 때 Activity를 실행하는 PendingIntent를 생성한다.
        Intent intent = new Intent(context, viewControllerClass);
        // nextInt(89999) yields 0..89998, so the request code falls in 10000..99998; a fresh code
        // per call keeps this PendingIntent from matching an earlier one.
        int requestCode = new Random().nextInt(89999) + 10000;
        MediaUserInfo userInfo = new MediaUserInfo();
        intent.putExtra("Notification", true);
        // Marks the launch as coming from the notification and carries a freshly constructed
        // MediaUserInfo serialized to JSON.
        intent.putExtra("UserInfo", BKJsonWriter.stringWithValue(userInfo));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Metadata can be null, so every value derived from it below is null-guarded.
        MediaMetadataCompat metadata = mediaSession.getController().getMetadata();

        // PlaybackState
        PlaybackStateCompat playbackState = mediaSession.getController().getPlaybackState();

        // MediaDescription
        MediaDescriptionCompat description = metadata != null ? metadata.getDescription() : null;

        // MediaStyle을 작성한다.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());

        // MediaDescription에서 정보를 읽어온다.
        String titleText = description != null ? (String) description.getTitle() : null;
        String subtitleText = description != null ? (String) description.getSubtitle() : null;
        String messageText = description != null ? (String) description.getDescription() : null;
        Bitmap artworkImage = description != null ? description.getIconBitmap() : null;

        // Only title and subtitle get string-resource fallbacks; the message text and artwork stay
        // null when absent.
        if (titleText == null) titleText = context.getString(R.string.notification_channel_media_playback);
        if (subtitleText == null) subtitleText = context.getString(R.string.notification_message_playing_media);

        // Compact-view indices are assigned to this same mediaStyle further down, after the
        // actions are known.
        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.setLargeIcon(artworkImage);
        notificationBuilder.setSmallIcon(2131231035);
        notificationBuilder.setContentTitle(titleText);
        notificationBuilder.setContentText(subtitleText);
        notificationBuilder.setSubText(messageText);
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing, with no timestamp and no auto-cancel, so a tap does not dismiss it while
        // playback continues.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setAutoCancel(false);
        // Because the builder is reused, actions from the previous call would accumulate without
        // this clear.
        NotificationBuilderUtils.clearActions(notificationBuilder);

        // - Media Actions
        if (playbackState != null) {
            MPRemoteCommandCenter commandCenter = MPRemoteCommandCenter.getSharedCommandCenter();
            List<NotificationCompat.Action> actions = new ArrayList<>();

            // - Action (Previous track)
            if (commandCenter.getPreviousTrackCommand().isEnabled()) {
                String actionLabel = context.getString(R.string.media_action_prev);
                PendingIntent actionIntent = createMediaButtonIntent(PlaybackState.ACTION_SKIP_TO_PREVIOUS);
                NotificationCompat.Action action = new NotificationCompat.Action(2131231071, actionLabel, actionIntent);
                actions.add(action);
            }

            // - Action (Skip Backward): 알림에는 추가하지 않는다.
            commandCenter.getSkipBackwardCommand().isEnabled();

            // - Action (Play Pause Toggle)
            int playbackStateValue = playbackState.getState();
            // Only NONE, STOPPED and PAUSED count as not playing; BUFFERING, CONNECTING or ERROR,
            // for example, count as playing and get the pause button.
            boolean playing = !(playbackStateValue == PlaybackState.STATE_NONE || playbackStateValue == PlaybackState.STATE_STOPPED || playbackStateValue == PlaybackState.STATE_PAUSED);

            String actionLabel;
            PendingIntent actionIntent;
            int actionIconResourceId;
            if (playing) {
                actionLabel = context.getString(R.string.media_action_pause);
                actionIntent = createMediaButtonIntent(PlaybackState.ACTION_PAUSE);
                actionIconResourceId = 2131231069;
            } else {
                actionLabel = context.getString(R.string.media_action_play);
                actionIntent = createMediaButtonIntent(PlaybackState.ACTION_PLAY);
                actionIconResourceId = 2131231070;
            }
            // The play/pause button is always added once a playback state exists, so the list
            // holds one to three actions, in previous, play/pause, next order.
            NotificationCompat.Action action = new NotificationCompat.Action(actionIconResourceId, actionLabel, actionIntent);
            actions.add(action);

            // - Action (Skip Forward): 알림에는 추가하지 않는다.
            commandCenter.getSkipForwardCommand().isEnabled();

            // - Action (Next track)
            if (commandCenter.getNextTrackCommand().isEnabled()) {
                String nextActionLabel = context.getString(R.string.media_action_next);
                PendingIntent nextActionIntent = createMediaButtonIntent(PlaybackState.ACTION_SKIP_TO_NEXT);
                NotificationCompat.Action nextAction = new NotificationCompat.Action(2131231068, nextActionLabel, nextActionIntent);
                actions.add(nextAction);
            }

            // - Set Actions
            for (NotificationCompat.Action notificationAction : actions) {
                if (notificationAction != null) {
                    notificationBuilder.addAction(notificationAction);
                }
            }

            // - Set compact view actions
            int[] compactViewActions;
            // Indices refer to addAction order. With previous and next both enabled there are 3
            // actions, giving {0, 1, 2}; with only next enabled there are 2, giving {0}, so the
            // compact view shows just play/pause.
            if (actions.size() >= 5) {
                compactViewActions = new int[]{1, 2, 3};
            } else if (actions.size() >= 3) {
                compactViewActions = new int[]{0, 1, 2};
            } else if (actions.size() >= 1) {
                compactViewActions = new int[]{0};
            } else {
                compactViewActions = new int[]{};
            }
            mediaStyle.setShowActionsInCompactView(compactViewActions);
        }

        // Start Notification
        Notification notification = notificationBuilder.build();
        // Reusing the same id on later calls replaces the existing notification instead of posting
        // a new one.
        startForeground(notificationId, notification);
    }

    /**
     * Picked once when the class loads, in 10000..99998, and fixed for the process lifetime; it is
     * drawn independently of WorkerService's id.
     */
    public static final int notificationId;
    static {
        notificationId = new Random().nextInt(89999) + 10000;
    }

    /**
     * Returns null either when no single media button receiver component is found or when the
     * action has no key code below; both cases log a warning.
     */
    public final PendingIntent createMediaButtonIntent(long action) {
        int keyCode = KeyEvent.KEYCODE_UNKNOWN;

        ComponentName componentName = MediaButtonReceiver.getMediaButtonReceiverComponent(this);
        PendingIntent intent = null;
        if (componentName == null) {
            Log.w("MediaButtonReceiver", "A unique media button receiver could not be found in the given context, so couldn't build a pending intent.");
        } else {
            // Matches by equality with single action constants only, so a value combining several
            // action bits maps to no key code.
            if (action == PlaybackState.ACTION_PLAY) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
            } else if (action == PlaybackState.ACTION_PAUSE) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
            } else if (action == PlaybackState.ACTION_FAST_FORWARD) {
                keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            } else if (action == PlaybackState.ACTION_REWIND) {
                keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
            } else if (action == PlaybackState.ACTION_SKIP_TO_PREVIOUS) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            } else if (action == PlaybackState.ACTION_SKIP_TO_NEXT) {
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
            } else if (action == PlaybackState.ACTION_STOP) {
                keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
            } else if (action == PlaybackState.ACTION_PLAY_PAUSE) {
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            }

            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                Log.w("MediaButtonReceiver", "Cannot build a media button pending intent with the given action: " +
                        action);
            } else {
                // The key event is ACTION_DOWN only; no matching ACTION_UP is sent.
                Intent intentMediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intentMediaButton.setComponent(componentName);
                intentMediaButton.putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));

                int pendingFlags;
                // On Android S and later a mutability flag must be stated explicitly; below S no
                // flags are passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingFlags = PendingIntent.FLAG_MUTABLE;
                } else {
                    pendingFlags = 0;
                }
                intentMediaButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The key code doubles as the request code, so each button gets its own
                // PendingIntent. Intents that differ only in their extras would otherwise match
                // one another.
                intent = PendingIntent.getBroadcast(this, keyCode, intentMediaButton, pendingFlags);
            }
        }

        return intent;
    }

    /**
     * The preference key, e.g. "NotificationChannel:03_media_playback_channel_id:created", is
     * written even below Android O, where no channel is made. After the first call, changes to
     * these channel settings do not reach existing installs.
     */
    static public void createPlaybackChannel(Context context) {
        SharedPreferences defaults = BaseKit.getDefaultPreferences();
        String created = String.format("NotificationChannel:%s:created", "03_media_playback_channel_id");
        if (!defaults.getBoolean(created, false)) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.notification_channel_media_playback);
                String description = context.getString(R.string.notification_channel_media_playback_description);
                // Low importance keeps the ongoing playback notification silent.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel("03_media_playback_channel_id", name, importance);
                channel.setDescription(description);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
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
        // Built before super.onCreate(), so the builder already exists while the base class's
        // onCreate runs.
        notificationBuilder = new NotificationCompat.Builder(this, "03_media_playback_channel_id");
        super.onCreate();
    }
}
