/*
 * Plays short sounds and vibration: sounds from file or asset URLs are loaded into a pool that can
 * play up to 10 streams at once, while the default sound id is played as a system sound effect
 * through the audio manager. A shared instance is created on first use, a one-shot 300 ms
 * vibration uses the newer effect API where present, and the nested Bridge lets script code
 * trigger that vibration.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.IOException;

public class BKSystemSound implements BKSystemSoundExportImpl {
    private static BKSystemSound sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    /**
     * Returned when a URL can't be loaded; playSound sends it to the audio manager and
     * disposeSound skips it.
     */
    public static int kDefaultSoundID;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    // JavaScript
    public static class Bridge extends JSObject implements BKSystemSoundExport {
        private BKSystemSound mSystemSound;

        public Bridge(BKScriptContext context, BKSystemSound system) {
            super(context, BKSystemSoundExport.class);
            mSystemSound = system;
        }

        @Override
        public void vibrate() {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            mSystemSound.scriptVibrate(scriptContext);
        }
    }

    public static BKSystemSound getSharedInstance() {
        // Creation is guarded by sSharedInstanceOnce, so the shared instance is built on the first
        // call.
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object value) {
                sSharedInstance = new BKSystemSound();
            }
        });
        return sSharedInstance;
    }

    public BKSystemSound() {
        mAudioManager = (AudioManager)BaseKit.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) BaseKit.getSystemService(Context.VIBRATOR_SERVICE);
        mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
    }

    public int createSoundWithURL(Uri url) {
        // Other URL schemes are not loaded and get the default id.
        if (URLUtils.isFileURL(url) || URLUtils.isAssetURL(url)) {
            if (URLUtils.isAssetURL(url)) {
                String path = BKAssetManager.getPathAtFileURL(url);
                AssetFileDescriptor afd = BKAssetManager.openFdAtPath(path);
                // A missing asset gives id 0, which the check below treats as a failure.
                int soundId = (afd != null) ? mSoundPool.load(afd, 1) : 0;
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        // The sound is already loaded, so a failed close changes nothing.
                    }
                }
                // Only a positive id counts as loaded; anything else falls through to the default
                // id.
                if (soundId > 0) {
                    return soundId;
                }
            } else {
                String path = url.getPath();
                int soundId = mSoundPool.load(path, 1);
                if (soundId > 0) {
                    return soundId;
                }
            }
        }
        return kDefaultSoundID;
    }

    public void disposeSound(int soundID) {
        // The default id never came from the pool, so there is nothing to unload.
        if (soundID != kDefaultSoundID) {
            mSoundPool.unload(soundID);
        }
    }

    public int getDefaultSound() {
        return kDefaultSoundID;
    }

    public void playSound(int soundID) {
        if (soundID != kDefaultSoundID) {
            mSoundPool.play(soundID, 1, 1, 1, 0, 1);
        } else {
            // For the default id the value itself is passed as the effect type.
            mAudioManager.playSoundEffect(soundID);
        }
    }

    public void vibrate() {
        // API 26 and up take a VibrationEffect; older releases use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            mVibrator.vibrate(300);
        }
    }

    // BKSystemSoundExportImpl
    @Override
    public void scriptVibrate(BKScriptContext context) {
        // Context is ignored; scripts vibrate exactly like Java callers.
        vibrate();
    }
}
