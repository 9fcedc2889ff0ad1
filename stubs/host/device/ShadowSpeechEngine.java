package device;

/*
 * Stands in for the device's text-to-speech engine behind android.speech.tts.TextToSpeech.
 * Robolectric's TextToSpeech never reports itself ready and finishes each utterance at once. Here,
 * as on a device, the engine reports ready (onInit SUCCESS) once bound, and speaks in real time:
 * an utterance starts when the one before it is over (QUEUE_FLUSH cuts that one off), lasts as
 * long as its text takes to say, and its listener hears onStart and onDone then.
 */
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    /** A voice says about 15 characters a second. */
    private static final int CHARACTERS_PER_SECOND = 15;
    private static String sSpoken;
    private final Handler mVoice = new Handler(Looper.getMainLooper());
    /** When the voice is free again (uptime, ms). */
    private long mFreeAt;

    /** The text the device's voice is saying or said last. */
    public static String getLastSpoken() {
        return sSpoken;
    }

    @Override
    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        mVoice.post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int result = super.speak(text, queueMode, params, null);
        long now = SystemClock.uptimeMillis();
        if (queueMode == TextToSpeech.QUEUE_FLUSH) {
            mVoice.removeCallbacksAndMessages(null);
            mFreeAt = now;
        }
        long start = Math.max(now, mFreeAt);
        mFreeAt = start + 1000L * text.length() / CHARACTERS_PER_SECOND;
        mVoice.postAtTime(() -> {
            sSpoken = text.toString();
            if (utteranceId != null && getUtteranceProgressListener() != null) {
                getUtteranceProgressListener().onStart(utteranceId);
            }
        }, start);
        mVoice.postAtTime(() -> {
            if (utteranceId != null && getUtteranceProgressListener() != null) {
                getUtteranceProgressListener().onDone(utteranceId);
            }
        }, mFreeAt);
        return result;
    }

    @Override
    @Implementation
    protected int stop() {
        mVoice.removeCallbacksAndMessages(null);
        return super.stop();
    }
}
