package device;

/*
 * Stands in for Android's media session service, the part that keeps the sessions apps create
 * (android.media.session.MediaSession). Robolectric's sessions are known to no one, so a key a
 * controller dispatches reaches none; here each session is kept, so that ShadowMediaButtons can
 * hand a controller's key to the session its token names, as the system does, and with it the
 * metadata the app last set, which the system hands the session's controllers.
 */
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaSession.class)
public class ShadowMediaSessions extends ShadowMediaSession {
    private static final List<MediaSession> sSessions = new CopyOnWriteArrayList<>();
    @RealObject
    private MediaSession mSession;
    private MediaMetadata mMetadata;

    /** The session whose token this is, or null. */
    static MediaSession forToken(MediaSession.Token token) {
        for (MediaSession session : sSessions) {
            if (session.getSessionToken().equals(token)) {
                return session;
            }
        }
        return null;
    }

    /** Each form of the constructor comes here (the two-argument one hands on to it). */
    @Implementation
    protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
        Shadow.invokeConstructor(MediaSession.class, mSession, ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
        sSessions.add(mSession);
    }

    /** The metadata as the system keeps it for the session's controllers. */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        reflector(SessionReflector.class, mSession).setMetadata(metadata);
        mMetadata = metadata;
    }

    /** The metadata the session last set, or null. */
    static MediaMetadata metadataOf(MediaSession session) {
        return ((ShadowMediaSessions) Shadow.extract(session)).mMetadata;
    }

    @ForType(MediaSession.class)
    private interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata metadata);
    }
}
