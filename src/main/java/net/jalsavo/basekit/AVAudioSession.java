/*
 * Keeps a single app-wide audio category and options and turns them into Android audio focus and
 * media service calls when activated. setCategory only stores values, and setActive reads them to
 * request or abandon focus and to start or stop the media service through UIApplication. The focus
 * request built on activation is kept in mFocusRequest so that deactivation abandons that same
 * request. Focus changes are rebroadcast through NSNotificationCenter.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;


import java.util.HashMap;


public class AVAudioSession implements AudioManager.OnAudioFocusChangeListener {
    // private
    private String mCategory;
    /**
     * Bit set of the option constants below, stored by setCategory and read only when
     * setActive(true) requests focus.
     */
    private int mOptions;
    private AudioFocusRequest mFocusRequest;

    // categories
    public static String AVAudioSessionCategoryAmbient = "Ambient";
    public static String AVAudioSessionCategoryPlayAndRecord = "PlayAndRecord";
    public static String AVAudioSessionCategoryPlayback = "Playback";
    public static String AVAudioSessionCategoryRecord = "Record";
    public static String AVAudioSessionCategorySoloAmbient = "SoloAmbient";

    // options
    public static final int AVAudioSessionCategoryOptionMixWithOthers = 0x1;
    public static final int AVAudioSessionCategoryOptionDuckOthers = 0x2;

    // route change
    public static String AVAudioSessionRouteChangeNotification = "AudioSessionRouteChange";
    public static String AVAudioSessionRouteChangeReasonKey = "RouteChangeReason";
    
    // shared instance
    private static AVAudioSession sSharedInstance;
    /**
     * getSharedInstance creates the instance inside the block passed to this DispatchOnce and then
     * returns the field.
     */
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    public static AVAudioSession getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sSharedInstance = new AVAudioSession();
            }
        });
        return sSharedInstance;
    }

    private AVAudioSession() {
        super();
        // SoloAmbient is the starting category and requests no focus, so setActive(true) before
        // any setCategory call abandons focus and stops the media service.
        mCategory = AVAudioSessionCategorySoloAmbient;
    }

    /**
     * Returns null below Android O, where AudioFocusRequest does not exist, and for the
     * mix-with-others option, so focus is then neither requested nor abandoned.
     */
    private AudioFocusRequest getAudioFocusRequestForCategory(String category, int options) {
        AudioAttributes attributes;
        {
            attributes = new AudioAttributes.Builder()
                .setUsage(/*AudioAttributes.USAGE_MEDIA*/AudioAttributes.USAGE_MEDIA)
                .setContentType(/*AudioAttributes.CONTENT_TYPE_MUSIC*/AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        }
        AudioFocusRequest focusRequest = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && (options & AVAudioSessionCategoryOptionMixWithOthers) == 0) {
            // Options 0x2 ask for transient focus that lets others duck, and options 0 ask for
            // full focus. Any value with bit 0x1 set, such as 0x3, never reaches the builder, so
            // the method returns null.
            int focusGain = (options & AVAudioSessionCategoryOptionDuckOthers) != 0
                ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN;
            focusRequest = new AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(this)
                .setAcceptsDelayedFocusGain(true)
                .build();
        }
        return focusRequest;
    }

    // request audio focus
    private void requestAudioFocusForCategory(String category, int options) {
        AudioManager am = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusRequest focusRequest = getAudioFocusRequestForCategory(category, options);
        if (focusRequest != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            am.requestAudioFocus(focusRequest);
        }
        // Kept so that abandonAudioFocus releases the same request. It is null below O or when mixing.
        mFocusRequest = focusRequest;
    }

    // abandon audio focus
    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusRequest focusRequest = mFocusRequest;
        if (focusRequest != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            am.abandonAudioFocusRequest(focusRequest);
        }
        mFocusRequest = null;
    }

    // start media service
    private void startMediaService() {
        UIApplication.getSharedApplication().startMediaService();
    }

    // stop media service
    private void stopMediaService() {
        UIApplication.getSharedApplication().stopMediaService();
    }
    
    private boolean shouldRequestAudioFocusForCategory(String category) {
        // Ambient and SoloAmbient skip focus, and every other string, including unknown ones,
        // requests it. equals is called on category, so it must be non-null when setActive(true)
        // runs.
        if (category.equals(AVAudioSessionCategorySoloAmbient)) {
            return false;
        }
        else if (category.equals(AVAudioSessionCategoryAmbient)) {
            return false;
        }
        return true;
    }

    private boolean shouldStartMediaServiceForCategory(String category) {
        // Only Playback and PlayAndRecord keep the media service running; Record gets focus, but
        // the service is stopped.
        if (category.equals(AVAudioSessionCategoryPlayback)) {
            return true;
        }
        else if (category.equals(AVAudioSessionCategoryPlayAndRecord)) {
            return true;
        }
        return false;
    }

    public String getCategory() {
        return mCategory;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        NSNotificationCenter nc = NSNotificationCenter.getDefaultCenter();
        HashMap<String, Object> userInfo = new HashMap<>();
        // The raw AudioManager focus-change code is sent as the reason, under the route-change
        // notification name.
        userInfo.put(AVAudioSessionRouteChangeReasonKey, focusChange);
        nc.fireNotification(AVAudioSessionRouteChangeNotification, userInfo);
    }

    public boolean setActive(boolean active) {
        // Traced cases: activating Playback requests focus, starts the service and returns, while
        // activating Record requests focus and falls through to stopMediaService. Activating
        // Ambient or SoloAmbient takes the else branch like any deactivation, abandoning focus and
        // stopping the service. Every path returns true.
        if (active && shouldRequestAudioFocusForCategory(mCategory)) {
            requestAudioFocusForCategory(mCategory, mOptions);
            if (shouldStartMediaServiceForCategory(mCategory)) {
                startMediaService();
                return true;
            }
        } else {
            abandonAudioFocus();
        }
        stopMediaService();
        return true;
    }

    public boolean setCategory(String category, int options) {
        // Takes effect only on the next setActive call; an active session keeps its current focus
        // request until then.
        mCategory = category;
        mOptions = options;
        return true;
    }
}
