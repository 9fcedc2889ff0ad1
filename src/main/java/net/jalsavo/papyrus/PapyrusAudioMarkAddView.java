/*
 * Backs a panel for adding an audio mark. It holds the playback position and total length in
 * milliseconds, shows them in a time label and a percentage label, and collects a note in a text
 * field. Callers set the delegate, the duration and the current time, then call updateStatus to
 * refresh the labels. The cancel and done handlers forward to the delegate, and done also passes
 * the text field's contents.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusAudioMarkAddView extends BKView {

    public interface Delegate {
        void audioMarkAddViewDidRequestToClose(PapyrusAudioMarkAddView audioMarkAddView);
        void audioMarkAddViewDidRequestToAddMarkWithNoteText(
                PapyrusAudioMarkAddView audioMarkAddView, String noteText);
    }

    private UILabel mTimeLabel;
    private UILabel mPositionLabel;
    private UITextField mNoteTextField;

    private Delegate mDelegate;

    /**
     * Both values are in milliseconds. Duration is the divisor for the percentage in updateStatus.
     */
    private long mDuration;
    private long mCurrentTime;

    //////////////////////////////////////////////////////////////////////

    public PapyrusAudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusAudioMarkAddView(Context context) {
        super(context);
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Subviews are built here only when there are no attributes; otherwise the fields stay
        // null until the setters assign them.
        if (attrs == null) {
            mTimeLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mNoteTextField = new UITextField(getContext());
        }
    }

    public void cancelButtonPressed(View view) {
        // A delegate must be set first, or this throws a NullPointerException.
        mDelegate.audioMarkAddViewDidRequestToClose(this);
    }

    public void doneButtonPressed(View view) {
        // Reads the note at the moment done is pressed and passes it on unchanged, without
        // trimming.
        String noteText = mNoteTextField.getText().toString();

        mDelegate.audioMarkAddViewDidRequestToAddMarkWithNoteText(this, noteText);
    }

    //////////////////////////////////////////////////////////////////////

    public Delegate getDelegate() {
        return mDelegate;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public UILabel getTimeLabel() {
        return mTimeLabel;
    }

    public UILabel getPositionLabel() {
        return mPositionLabel;
    }

    public UITextField getNoteTextField() {
        return mNoteTextField;
    }

    //////////////////////////////////////////////////////////////////////

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setTimeLabel(UILabel timeLabel) {
        mTimeLabel = timeLabel;
    }

    public void setPositionLabel(UILabel positionLabel) {
        mPositionLabel = positionLabel;
    }

    public void setNoteTextField(UITextField noteTextField) {
        mNoteTextField = noteTextField;
    }

    //////////////////////////////////////////////////////////////////////

    public String getStringFromTime(long timeInMillis) {
        // Truncates to whole seconds before splitting. For example, 3725000 ms gives 3725 s, which
        // is hours 1, minutes 2 and seconds 5, shown as "1:02:05"; 65000 ms gives "1:05" because a
        // zero hour field is dropped.
        int timeInSeconds = (int)(timeInMillis / 1000L);

        int hours = timeInSeconds / 3600;
        int minutes = (timeInSeconds / 60) % 60;
        int seconds = timeInSeconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    //////////////////////////////////////////////////////////////////////

    public static PapyrusAudioMarkAddView loadFromXml() {
        // The layout name depends only on the device type, and the cast needs the layout's root to
        // be this class.
        return (PapyrusAudioMarkAddView)BaseKit.loadFromXml(
            (BaseKit.isTablet() ?
                "audiomarkaddview_tablet" :
                "audiomarkaddview_phone")
        );
    }

    //////////////////////////////////////////////////////////////////////

    public void updateStatus() {
        // Both labels must be non-null before this is called.
        mTimeLabel.setText(getStringFromTime(mCurrentTime));
        // The percentage is truncated: 30000 of 120000 gives 0.25 * 100 = 25, shown as "25%". With
        // zero duration the float division gives NaN, which the int cast turns into 0, or
        // infinity, which becomes Integer.MAX_VALUE.
        mPositionLabel.setText(String.format("%s%%", (int)(((float)mCurrentTime / mDuration) * 100)));
    }
}
