/*
 * Hosts an animated effect inside a Papyrus object view and drives it through a child
 * PapyrusEffectViewImpl that setObject creates. setObject reads the type, url or filename, sound,
 * autoplay, repeats and lazy-loading properties. The lifecycle callbacks then load the URL either
 * when the object finishes loading or only on activation, and unload it on deactivation. Actions
 * and later property changes go through setURL and the play, pause and stop wrappers, which all
 * forward to the same child, so setObject must run before any of them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIViewBase;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusEffectView extends PapyrusObjectView {

    /**
     * Contract for the child that actually renders the effect; the host only drives it and reads
     * its state back through these calls.
     */
    public interface PapyrusEffectViewImpl extends UIViewBase {
        void loadWithURL(Uri URL);
        void play();
        void pause();
        void stop();
        void unload();
        boolean isPlaying();
        boolean isPaused();
        boolean isStopped();
        boolean repeats();
        void setRepeats(boolean value);
        Uri getURL();
    }

    private Uri mURL;
    private String mSoundName;
    private boolean mAutoplay;
    /**
     * Set in didSuspend from shouldPlayWhenResume and read in didResume to decide whether to
     * restart playback.
     */
    private boolean mShouldPlayWhenResume;
    private PapyrusEffectViewImpl mEffectView;
    /**
     * True when the lazy-loading property is false; it decides whether didLoadObject or
     * didActivate loads the stored URL.
     */
    private boolean mLoadsImmediately;

    public PapyrusEffectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Gives 0 by 0 for every helper and frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // In lazy mode the URL stored by setObject is loaded only once the view activates.
        if (mLoadsImmediately == false && mURL != null) {
            loadEffectForURL(mURL);
        }
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        unloadEffect();
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // The sound is prepared before the URL is loaded, because loading can autoplay and play
        // the sound at once.
        if (mSoundName != null) {
            prepareSoundWithName(mSoundName);
        }
        if (mLoadsImmediately && mURL != null) {
            loadEffectForURL(mURL);
        }
    }

    @Override
    public void didResume() {
        super.didResume();
        if (mShouldPlayWhenResume) play();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Must be read before pause(), because shouldPlayWhenResume defaults to isPlaying() and
        // needs the state from before pausing.
        mShouldPlayWhenResume = shouldPlayWhenResume();
        pause();
    }

    public String getSoundName() {
        return mSoundName;
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(0);
        setUserInteractionEnabled(false);
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    /**
     * State queries forward to mEffectView, so calling them before setObject throws
     * NullPointerException.
     */
    public boolean isPaused() {
        return mEffectView.isPaused();
    }

    public boolean isPlaying() {
        return mEffectView.isPlaying();
    }

    public boolean isStopped() {
        return mEffectView.isStopped();
    }

    public void loadEffectForURL(Uri URL) {
        mEffectView.loadWithURL(URL);
        // With autoplay on, each successful call to setURL or an activation load also starts
        // playback.
        if (mAutoplay) play();
    }

    public PapyrusEffectViewImpl loadEffectViewForType(String type) {
        // Both branches build the Lottie child, so any type string gives the same view; type must
        // not be null because equals is called on it.
        if (type.equals("lottie")) {
            return loadLottieEffectView();
        } else {
            return loadLottieEffectView();
        }
    }

    public void loadEffectWithParams(PapyrusActionParams params) {
        String value;
        value = params.valueForProperty("repeats");
        if ( value != null) {
            setRepeats(PapyrusObject.boolForValue(value));
        }
        // An explicit url wins; filename is resolved in the Effects subdirectory only when url is
        // absent, and a name that does not resolve leaves the current URL unchanged.
        Uri URL = params.URLForProperty("url");
        if (URL == null) {
            String filename = params.valueForProperty("filename", null);
            if (filename != null) {
                URL =  getResourceURLWithName(filename, "Effects");
            }
        }
        if (URL != null) setURL(URL);
        value = params.valueForProperty("sound");
        if (value != null) setSoundName(value);
    }

    public PapyrusEffectViewImpl loadLottieEffectView() {
        // The child fills the host bounds and resizes along with the host.
        PapyrusLottieEffectView effectView = new PapyrusLottieEffectView(getContext(), getBounds());
        effectView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        effectView.setBackgroundColor(0);
        addView(effectView);
        return effectView;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public void pause() {
        mEffectView.pause();
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("play")) {
            // Toggle only takes effect when the effect is not stopped: a playing effect pauses, or
            // stops if stop-when-paused is true, and a paused one resumes. Otherwise the params
            // are applied first, which may reload through setURL, and then playback starts.
            if (params.boolValueForProperty("toggle", false) && !isStopped()) {
                if (isPlaying()) {
                    if (params.boolValueForProperty("stop-when-paused", false)) {
                        stop();
                    } else {
                        pause();
                    }
                } else {
                    play();
                }
            } else {
                loadEffectWithParams(params);
                play();
            }
        } else if (action.equals("load")) {
            loadEffectWithParams(params);
        } else if (action.equals("pause")) {
            pause();
        } else if (action.equals("stop")) {
            stop();
        } else {
            // Any other action name is passed to the superclass.
            super.performAction(action, params);
        }
    }

    public void play() {
        if (mSoundName != null) {
            // The sound plays only when the effect is not paused, so resuming a paused effect does
            // not play the sound a second time.
            if (mEffectView.isPaused() == false) {
                playSoundWithName(mSoundName);
            }
        }
        mEffectView.play();
    }

    public boolean repeats() {
        return mEffectView.repeats();
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // The defaults are type lottie, autoplay true, repeats true and lazy-loading true; with
        // these, mLoadsImmediately ends up false.
        String type = valueForProperty("type", "lottie");
        Uri URL = URLForProperty("url");
        if (URL == null) {
            String filename = valueForProperty("filename", null);
            if (filename != null) {
                URL = getResourceURLWithName(filename, "Effects");
            }
        }
        // The URL is only stored here; loading waits for didLoadObject or didActivate.
        mURL = URL;
        String soundName = valueForProperty("sound", null);
        mSoundName = soundName;
        // The child must exist before setRepeats below, which forwards to it.
        mEffectView = loadEffectViewForType(type);
        setAutoplay(boolValueForProperty("autoplay", true));
        setRepeats(boolValueForProperty("repeats", true));
        mLoadsImmediately = boolValueForProperty("lazy-loading", true) == false;
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);
        // Each recognised key takes effect at once. Both url and filename go through setURL and
        // reload, and if both are present the key iterated last wins, because HashMap order is
        // unspecified.
        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);
            if (name.equals("repeats")) {
                setRepeats(PapyrusObject.boolForValue(value));
            } else if (name.equals("url")) {
                Uri URL = PapyrusObject.URLForValue(value);
                if (URL != null) setURL(URL);
            } else if (name.equals("filename")) {
                Uri URL = getResourceURLWithName(value, "Effects");
                if (URL != null) setURL(URL);
            } else if (name.equals("sound")) {
                setSoundName(value);
            }
        }
    }

    public void setRepeats(boolean repeats) {
        mEffectView.setRepeats(repeats);
    }

    public void setSoundName(String soundName) {
        mSoundName = soundName;
    }

    public void setURL(Uri URL) {
        mURL = URL;
        // Once the view is destroyed, a new URL is only stored and not loaded.
        if (!isDestroyed() && mURL != null) {
            loadEffectForURL(mURL);
        }
    }

    public boolean shouldPlayWhenResume() {
        // An explicit plays-when-resume property wins; without it, playback resumes only if the
        // effect was playing when it was suspended.
        boolean defaultValue = isPlaying();
        return boolValueForProperty("plays-when-resume", defaultValue);
    }

    public void stop() {
        mEffectView.stop();
    }

    public void unloadEffect() {
        mEffectView.unload();
    }
}
