/*
 * Plays a book's videos in a BKVideoView and holds the control parts around it: a control bar, a
 * time slider, two time labels and play and pause buttons. These parts are built in code only when
 * the bar has no XML attributes, and can otherwise be set through the setters. A video name is
 * resolved first as a Videos resource of the book, then as an .mp4 file with the same base name
 * under the book's Records data path. Playback calls all go straight to the video view. The slider
 * callbacks are empty, so moving the time slider does nothing in this class.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKVideoView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;

public class PapyrusBookViewVideoBar extends PapyrusBookViewMediaBar implements UISlider.Delegate
{
    //region Inner Structures

    public interface Delegate extends PapyrusBookViewMediaBar.Delegate
    {
    }

    //endregion

    //region Member Variables

    private Delegate mDelegate;
    /**
     * Receives every load, play, pause and stop call; it must be set before any playback method or
     * button handler runs.
     */
    private BKVideoView mVideoView;
    private UIView mControlBar;
    private UISlider mTimeSlider;
    private UILabel mPlayingTimeLabel;
    private UILabel mDuringTimeLabel;
    private UIButton mPlayButton;
    private UIButton mPauseButton;

    //endregion

    //region Constructors

    public PapyrusBookViewVideoBar(Context context) {
        super(context);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewVideoBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);
        // Parts are created only for a code-built bar; an inflated bar must receive them through
        // the setters.
        if (attrs == null) {
            mVideoView = new BKVideoView(getContext());
            // The control bar is a plain BKView, held under the UIView type.
            mControlBar = new BKView(getContext());
            mTimeSlider = new UISlider(getContext());
            mPlayingTimeLabel = new UILabel(getContext());
            mDuringTimeLabel = new UILabel(getContext());
            mPlayButton = new UIButton(getContext());
            mPauseButton = new UIButton(getContext());
        }
    }

    //endregion

    //region Properties

    @Override
    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public void setDelegate(Delegate value)
    {
        mDelegate = value;
    }

    public BKVideoView getVideoView()
    {
        return mVideoView;
    }

    public void setVideoView(BKVideoView value)
    {
        mVideoView = value;
    }

    public UIView getControlBar()
    {
        return mControlBar;
    }

    public void setControlBar(UIView value)
    {
        mControlBar = value;
    }

    public UISlider getTimeSlider()
    {
        return mTimeSlider;
    }

    public void setTimeSlider(UISlider value)
    {
        mTimeSlider = value;
    }

    public UILabel getPlayingTimeLabel()
    {
        return mPlayingTimeLabel;
    }

    public void setPlayingTimeLabel(UILabel value)
    {
        mPlayingTimeLabel = value;
    }

    public UILabel getDuringTimeLabel()
    {
        return mDuringTimeLabel;
    }

    public void setDuringTimeLabel(UILabel value)
    {
        mDuringTimeLabel = value;
    }

    public UIButton getPlayButton()
    {
        return mPlayButton;
    }

    public void setPlayButton(UIButton value)
    {
        mPlayButton = value;
    }

    public UIButton getPauseButton()
    {
        return mPauseButton;
    }

    public void setPauseButton(UIButton value)
    {
        mPauseButton = value;
    }

    //endregion

    //region Play Control

    /**
     *  Get URL for video file named.
     */
    public Uri getURLForVideoNamed(String videoName, PapyrusBook book)
    {
        // try standard videos path before anything
        Uri uri = book.getResourceURLWithName(videoName, "Videos");
        // A video stored as a book resource wins over any recording with the same name.
        if (uri != null) {
            return uri;
        }

        // specified video not found. try video in Records folder with the same name.
        String path = book.getDataPathWithName(videoName, "Records");
        // Swaps the extension for mp4, so a path ending in clip.mov becomes clip.mp4 before the
        // existence check.
        path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "mp4");
        if (BKFileManager.fileExistsAtPath(path)) {
            return NSURL.getFileURLWithPath(path);
        }

        // found none
        return null;
    }

    public void playVideoNamed(String videoName, PapyrusBook book) {
        Uri uri = getURLForVideoNamed(videoName, book);
        if (uri != null) {
            // When neither location holds the video, nothing is loaded and the current video keeps
            // playing or stays paused.
            mVideoView.loadWithURL(uri, BKMediaTime.getFullTime(), null);
            mVideoView.play();
        }
    }

    public void playVideoWithURL(Uri videoURL) {
        // Skips name resolution; the given URI is loaded and played as is.
        mVideoView.loadWithURL(videoURL, BKMediaTime.getFullTime(), null);
        mVideoView.play();
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stop() {
        mVideoView.stop();
    }

    //endregion

    //region Event Handlers

    public void playButtonPressed(View v) {
        // Resumes the loaded video; play and pause buttons are not shown or hidden here.
        mVideoView.play();
    }

    public void pauseButtonPressed(View v) {
        mVideoView.pause();
    }

    //endregion

    //region UISliderDelegate

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
    }

    @Override
    public void sliderTouchDown(UISlider slider) {
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
    }

    //endregion
}
