/*
 * Keeps a static list of Control objects, each reporting the session type it currently needs, and
 * sets the shared AVAudioSession category from the highest of them: Playback gets the playback
 * category and every other type gets ambient. initialize must run first, because it creates the
 * list once and starts the session as ambient. Activating or deactivating compares the requested
 * type with the highest type held by the other controls, changes the category only when needed,
 * notifies the registered controls, and adds or removes the caller. resignRemoteControls sends a
 * separate request to every audio observer known to the app delegate.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;

public class BKAudioSession {

    /**
     * Declaration order is the priority: comparisons use ordinal(), so None is lowest and
     * PlayAndRecord highest.
     */
    public enum BKAudioSessionType { None, Transient, Playback, Record, PlayAndRecord }

    public interface Control {
        BKAudioSessionType audioSessionGetCurrentSessionType();
        void audioSessionDidActivateWithSessionType(BKAudioSessionType sessionType, boolean ducking);
        void audioSessionDidDeactivateWithSessionType(BKAudioSessionType sessionType);
    }

    public interface Observer {
        void audioSessionDidChangeFocusForReason(int reason);
        void audioSessionDidRequestToResignRemoteControl();
    }

    /**
     * Ensures the control list is created once even if initialize runs again; the category is
     * still reset to ambient on every call.
     */
    private static DispatchOnce sAudioControlsOnce = new DispatchOnce();
    private static ArrayList<Control> sAudioControls;

    public static boolean initialize() {
        sAudioControlsOnce.dispatchOnce(new RunBlock() {
            public void run(Object value) {
                sAudioControls = new ArrayList<Control>();
            }
        });

        AVAudioSession session = AVAudioSession.getSharedInstance();
        session.setCategory(AVAudioSession.AVAudioSessionCategoryAmbient, 0);
        session.setActive(true);

        return true;
    }

    /**
     * Returns the highest type among all controls except the given one, or None if there are none;
     * e.g. others reporting Transient and Playback give Playback.
     */
    private static BKAudioSessionType getCurrentSessionTypeExceptControl(Control exceptControl) {
        BKAudioSessionType audioSessionType = BKAudioSessionType.None;

        synchronized (sAudioControls) {
            for (Control control : sAudioControls) {
                if (control != exceptControl) {
                    BKAudioSessionType sessionType = control.audioSessionGetCurrentSessionType();
                    if (sessionType.ordinal() > audioSessionType.ordinal()) {
                        audioSessionType = sessionType;
                    }
                }
            }
        }
        return audioSessionType;
    }

    private static String getAudioCategoryForSessionType(BKAudioSessionType sessionType) {
        // Only Playback maps to the playback category; Record and PlayAndRecord fall back to
        // ambient like the rest.
        if (sessionType == BKAudioSessionType.Playback) {
            return AVAudioSession.AVAudioSessionCategoryPlayback;
        }
        return AVAudioSession.AVAudioSessionCategoryAmbient;
    }

    public static void activateWithSessionType(BKAudioSessionType requestedSessionType, boolean ducking, Control control, RunBlock completionHandler) {
        AVAudioSession session = AVAudioSession.getSharedInstance();

        BKAudioSessionType currentSessionType = getCurrentSessionTypeExceptControl(control);
        // The category changes only if the request outranks every other control, e.g. requesting
        // Playback while others hold Transient switches to playback, while requesting Transient
        // while another holds Playback leaves it as it is.
        if (requestedSessionType.ordinal() > currentSessionType.ordinal()) {
            session.setCategory(getAudioCategoryForSessionType(requestedSessionType), 0);
            session.setActive(true);
        }

        synchronized (sAudioControls) {
            // Existing controls are notified before the caller is added, so the caller never
            // receives its own activation. It is inserted at the front, and activating the same
            // control twice adds it twice.
            for (Control control2 : sAudioControls) {
                control2.audioSessionDidActivateWithSessionType(requestedSessionType, ducking);
            }
            if (control != null) {
                sAudioControls.add(0, control);
            }
        }

        // Runs synchronously with null, so completionHandler must be non-null.
        completionHandler.run(null);
    }

    public static void deactivateWithSessionType(BKAudioSessionType requestedSessionType, Control control) {
        AVAudioSession session = AVAudioSession.getSharedInstance();

        BKAudioSessionType currentSessionType = getCurrentSessionTypeExceptControl(control);
        // The category falls back only if the request outranked all other controls, e.g. ending
        // Playback while others hold Transient switches to ambient, and ending it while another
        // still holds Playback changes nothing.
        if (currentSessionType.ordinal() < requestedSessionType.ordinal()) {
            session.setCategory(getAudioCategoryForSessionType(currentSessionType), 0);
            session.setActive(true);
        }

        synchronized (sAudioControls) {
            if (control != null) {
                // The caller is removed before the others are notified, so it is not told of its
                // own deactivation; remove drops only one entry if it was added twice.
                sAudioControls.remove(control);
            }
            for (Control control2 : sAudioControls) {
                control2.audioSessionDidDeactivateWithSessionType(requestedSessionType);
            }
        }
    }

    public static void resignRemoteControls() {
        BKAppDelegate delegate = BKAppDelegate.getSharedDelegate();
        delegate.enumerateAudioObserversWithHandler(new RunBlock() { public void run(Object value) {
            // Each value handed to the handler is cast to Observer, so every registered audio
            // observer must implement this interface.
            Observer observer = (Observer)value;
            observer.audioSessionDidRequestToResignRemoteControl();
        } });
    }

}
