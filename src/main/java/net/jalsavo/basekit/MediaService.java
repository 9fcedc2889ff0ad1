/*
 * An Android service that owns the app's media session. On creation it creates and activates the
 * session and registers itself with the default now-playing info center. On destruction it
 * releases the session and detaches from the center. Info passed to setNowPlayingInfo goes to the
 * session, and media button intents delivered to onStartCommand are handed to the session's
 * controller.
 */
package net.jalsavo.basekit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class MediaService extends Service {

    private MediaSession mMediaSession;

    static public String ACTION_FORWARD = "Forward";
    static public String ACTION_NEXT = "Next";
    static public String ACTION_PREV = "Prev";
    static public String ACTION_REWIND = "Rewind";
    static public String ACTION_TOGGLE_PLAY = "TogglePlay";

    public class Binder extends android.os.Binder {
    }

    private final IBinder mBinder = new Binder();

    @Override
    public void onCreate() {
        mMediaSession = new MediaSession(BaseKit.getApplication());
        mMediaSession.setActive(true);
        MPNowPlayingInfoCenter.getDefaultCenter().attachMediaService(this);
    }

    @Override
    public void onDestroy() {
        mMediaSession.release();
        MPNowPlayingInfoCenter.getDefaultCenter().detachMediaService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system sends when it restarts a sticky service, or an intent
        // with no action, takes the else branch.
        if (intent != null && intent.getAction() != null) {
            // Forward media button key events to the session's controller
            if (mMediaSession != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                    && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                MediaControllerCompat controller = mMediaSession.getController();
                if (keyEvent == null) {
                    // A media button intent whose key event extra reads as null fails here and is
                    // not dispatched.
                    throw new IllegalArgumentException("KeyEvent may not be null");
                }
                controller.dispatchMediaButtonEvent(keyEvent);
            }
        } else {
            startNotification(this, mMediaSession);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that is
        // when the null intent handled above arrives.
        return START_STICKY;
    }

    public void startNotification(Context context, MediaSession mediaSession) {
    }

    public void setNowPlayingInfo(HashMap<String,Object> values) {
        mMediaSession.setNowPlayingInfo(values);
        startNotification(this, mMediaSession);
    }

}
