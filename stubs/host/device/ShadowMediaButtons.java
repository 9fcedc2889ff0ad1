package device;

/*
 * Stands in for the routing of media keys in Android's media session service: a key an app's
 * controller dispatches (MediaController.dispatchMediaButtonEvent, e.g. from its media button
 * service) goes to the session the controller's token names, as a media button intent from this
 * app, which the session's callback gets (onMediaButtonEvent, then onPause, onPlay...); and the
 * controller reads that session's metadata (the notification's title). Robolectric's controller
 * drops the key and answers no metadata.
 */
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaController.class)
public class ShadowMediaButtons extends ShadowMediaController {
    @RealObject
    private MediaController mController;

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        MediaSession session = ShadowMediaSessions.forToken(mController.getSessionToken());
        if (session == null) {
            return false;
        }
        RemoteUserInfo caller = new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo.class, caller), ClassParameter.from(Intent.class, button));
        return true;
    }

    @Implementation
    protected MediaMetadata getMetadata() {
        MediaSession session = ShadowMediaSessions.forToken(mController.getSessionToken());
        return session == null ? null : ShadowMediaSessions.metadataOf(session);
    }
}
