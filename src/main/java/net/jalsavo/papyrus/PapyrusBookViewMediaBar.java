/*
 * Base class for the reader's media bars. It declares the delegate that hears close, next,
 * previous and end-of-playback events. It stores theme and orientation and calls the applyTheme
 * hook whenever either changes. Its playback queries are placeholders (stored values, not playing,
 * stopped) that subclasses override.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKView;

public class PapyrusBookViewMediaBar extends BKView {

    /**
     * Implemented by the owner of a bar, which decides how to close the bar, change tracks and
     * react when playback ends.
     */
    public interface Delegate {
        void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar);
        void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar);
        void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar);
        void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success);
    }

    private PapyrusBook.Orientation mOrientation;
    private String mTheme;

    /**
     * Plain stored values with no player behind them; subclasses that play media override the
     * getters.
     */
    private long mCurrentTime;
    private long mDuration;
    private Delegate mDelegate;

    ///////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////

    public PapyrusBookViewMediaBar(Context context) {
        super(context);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Theme
    ///////////////////////////////////////////////////////////////////////////

    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {

    }

    ///////////////////////////////////////////////////////////////////////////
    // interfaces
    ///////////////////////////////////////////////////////////////////////////

    public void closeButtonPressed(View v) {
        // Closing is left to the delegate; the bar does not remove itself.
        mDelegate.mediaBarDidRequestToClose(this);
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Placeholder state: neither paused nor playing, and isStopped below reports true.
     */
    public boolean isPaused() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        // Reapplies the theme each time, so subclasses restyle for the new orientation inside
        // applyTheme.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }

}
