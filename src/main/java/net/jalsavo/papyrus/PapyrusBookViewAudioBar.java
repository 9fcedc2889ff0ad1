/*
 * Controls an audio player from a media bar and keeps the bar's controls in step with it. Button
 * handlers and the public controls call the player, then call updateStatus. That method refreshes
 * the elapsed and remaining labels, the slider, which of play/pause and mute/unmute shows, and the
 * rate title. While audio plays, a scheduled timer whose messages run on the main looper keeps
 * calling updateStatus. Play paths start the timer; pause, stop, finish and release stop it. While
 * the user holds the slider, mLockUpdatingStatus stops those refreshes, and letting go seeks the
 * player to the slider value. All times are milliseconds.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.graphics.Size;

/**
 * Acts as the player's delegate, to learn when playback ends, and as the slider's delegate, to
 * follow drags.
 */
public class PapyrusBookViewAudioBar extends PapyrusBookViewMediaBar
        implements BKAudioPlayer.Delegate, UISlider.Delegate {

    /**
     * Created and wired to this bar in initAttributes; every playback call and state query goes
     * through it.
     */
    protected BKAudioPlayer mAudioPlayer;
    /**
     * Receives next/previous requests and the end-of-playback notice; setDelegate and getDelegate
     * are overridden to use this field.
     */
    private PapyrusBookViewMediaBar.Delegate mDelegate;

    /**
     * Play and pause share a slot: updateStatus hides play while playing and hides pause
     * otherwise, so one of the two shows after each refresh.
     */
    protected UIButton mPlayButton;
    protected UIButton mPauseButton;
    protected UIButton mFastForwardButton;
    protected UIButton mFastRewindButton;
    protected UIButton mNextButton;
    protected UIButton mPrevButton;
    /**
     * Mute and unmute pair the same way: whichever matches the current muted state is hidden.
     */
    protected UIButton mMuteButton;
    protected UIButton mUnmuteButton;
    /**
     * Shows elapsed time; mDuringTimeLabel shows the time left, duration minus current time.
     */
    protected UILabel mPlayingTimeLabel;
    protected UILabel mDuringTimeLabel;
    /**
     * Ranges from 0 to the player's duration in milliseconds; its value is the playback position.
     */
    protected UISlider mTimeSlider;
    protected UIButton mRateButton;

    /**
     * Set on slider touch-down and cleared on touch-up; while it is true, updateStatus changes
     * nothing, so timer ticks do not move the thumb under the user's finger.
     */
    protected boolean mLockUpdatingStatus;

    ///////////////////////////////////////////////////////////////////////////
    // initializers
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void initAttributes() {
        super.initAttributes();

        // The player exists before any view setup, so later steps can query it.
        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);
    }

    @Override
    public void setDelegate(PapyrusBookViewMediaBar.Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public PapyrusBookViewMediaBar.Delegate getDelegate() {
        return mDelegate;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////

    public PapyrusBookViewAudioBar(Context context) {
        super(context);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewAudioBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // With no layout attributes the bar is built in code, so it creates every part itself;
        // otherwise parts come from onInflateView or the setters.
        if (attrs == null) {
            mTimeSlider = new UISlider(getContext());
            mPlayingTimeLabel = new UILabel(getContext());
            mDuringTimeLabel = new UILabel(getContext());
            mPlayButton = new UIButton(getContext());
            mPauseButton = new UIButton(getContext());
            mFastForwardButton = new UIButton(getContext());
            mFastRewindButton = new UIButton(getContext());
            mNextButton = new UIButton(getContext());
            mPrevButton = new UIButton(getContext());
            mMuteButton = new UIButton(getContext());
            mUnmuteButton = new UIButton(getContext());
            mRateButton = new UIButton(getContext());
        }
    }

    /**
     * An inflated bar finds the parts its configureSubviews sets up, as it may be inflated without
     * the reader that hands it its parts.
     */
    @Override
    public void onInflateView() {
        super.onInflateView();
        // Parts are found by tag, so a layout must use these exact tag strings.
        mTimeSlider = (UISlider) findViewWithTag("timeSlider", UISlider.class);
        mPlayingTimeLabel = (UILabel) findViewWithTag("playingTimeLabel", UILabel.class);
        mDuringTimeLabel = (UILabel) findViewWithTag("duringTimeLabel", UILabel.class);
        mRateButton = (UIButton) findViewWithTag("rateButton", UIButton.class);
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // TimeSlider
        mTimeSlider.setValue(0);
        // Only the minimum is fixed here; updateStatus sets the maximum once the player knows the
        // duration.
        mTimeSlider.setMinimumValue(0);

        // PlayingTimeLabel
        mPlayingTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mPlayingTimeLabel.getFont()));
        // DuringTimeLabel
        mDuringTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mDuringTimeLabel.getFont()));
        // RateButton
        mRateButton.getTitleLabel().setFont(BKResources.getLocalizedFont("BookViewMediaBar",
                "RateButton", mRateButton.getTitleLabel().getFont()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility
    ///////////////////////////////////////////////////////////////////////////

    private String getStringFromTime(long time) {
        // Truncates to whole seconds, then splits them; the hour field appears only when nonzero.
        // Example: 3725000 gives 3725 s, 1 h, 62 % 60 = 2 min, 5 s, so "1:02:05"; 95000 gives 95 s
        // and "1:35".
        int seconds = (int)(time / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%d:%02d", minutes, seconds);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Update Timer
    ///////////////////////////////////////////////////////////////////////////

    protected Timer mUpdateTimer;

    private void handleUpdateTimer() {
        updateStatus();
    }

    private void startUpdateTimer() {
        // The handler runs on the main looper, so updateStatus touches views on the UI thread.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message that arrives after stopUpdateTimer has cleared the field is dropped,
                // so no refresh follows a stop.
                if (mUpdateTimer != null)
                    handleUpdateTimer();
            }
        });
    }

    private void stopUpdateTimer() {
        // Cleared after cancel so the play paths' null check will start a fresh timer next time.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Theme
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Chooses the landscape or portrait version of each themed image.
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        UIImage thumbImage = themeData.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", landscape);
        mTimeSlider.setThumbImage(thumbImage, 0);

        // One 1 dp solid-colour image serves as both the minimum and maximum track, so the played
        // and unplayed parts of the track look the same.
        UIImage trackImage = UIImage.getImageWithColor(Color.argb(180, 115, 115, 115), new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mTimeSlider.setMinimumTrackImage(trackImage, 0);
        mTimeSlider.setMaximumTrackImage(trackImage, 0);

        UIImage playImage = themeData.getImageNamed("bookview_mediabar_btn_play.png", theme, "BookView", landscape);
        mPlayButton.setImageForState(playImage, 0);

        UIImage pauseImage = themeData.getImageNamed("bookview_mediabar_btn_pause.png", theme, "BookView", landscape);
        mPauseButton.setImageForState(pauseImage, 0);

        UIImage fastForwardImage = themeData.getImageNamed("bookview_mediabar_btn_fast_forward.png", theme, "BookView", landscape);
        mFastForwardButton.setImageForState(fastForwardImage, 0);

        UIImage fastRewindImage = themeData.getImageNamed("bookview_mediabar_btn_fast_rewind.png", theme, "BookView", landscape);
        mFastRewindButton.setImageForState(fastRewindImage, 0);

        UIImage nextImage = themeData.getImageNamed("bookview_mediabar_btn_next.png", theme, "BookView", landscape);
        mNextButton.setImageForState(nextImage, 0);

        UIImage prevImage = themeData.getImageNamed("bookview_mediabar_btn_prev.png", theme, "BookView", landscape);
        mPrevButton.setImageForState(prevImage, 0);

        UIImage muteImage = themeData.getImageNamed("bookview_mediabar_btn_mute.png", theme, "BookView", landscape);
        mMuteButton.setImageForState(muteImage, 0);

        UIImage unmuteImage = themeData.getImageNamed("bookview_mediabar_btn_unmute.png", theme, "BookView", landscape);
        mUnmuteButton.setImageForState(unmuteImage, 0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // implements BKAudioPlayer.Delegate
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void audioPlayerDidReadyToPlay(BKAudioPlayer player) {
    }

    /**
     * Left empty; the bar already refreshes itself through updateStatus after each play or pause
     * it issues.
     */
    @Override
    public void audioPlayerDidStartPlaying(BKAudioPlayer player) {
    }

    @Override
    public void audioPlayerDidPausePlaying(BKAudioPlayer player) {
    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean finished) {
        // Rewinds first, so the refresh below shows 0 elapsed and the full duration remaining, and
        // a later play starts from the beginning.
        mAudioPlayer.setCurrentTime(0);

        if (mUpdateTimer != null)
            stopUpdateTimer();

        updateStatus();

        // Called last, so the delegate sees the bar already stopped and rewound.
        mDelegate.mediaBarDidFinishPlayingSuccessfully(this, finished);
    }

    ///////////////////////////////////////////////////////////////////////////
    // implements UISlider.Delegate
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
        // Runs during a drag while updateStatus is locked, so the labels follow the thumb.
        // Example: maximum 60000 and value 12345.6 give ceil(47654.4) = 47655 left, shown as
        // "0:47", and "0:12" elapsed.
        long remainingTime = (long)Math.ceil(mTimeSlider.getMaximumValue() - mTimeSlider.getValue());

        mPlayingTimeLabel.setText(getStringFromTime((long)mTimeSlider.getValue()));
        mDuringTimeLabel.setText(getStringFromTime(remainingTime));
    }

    @Override
    public void sliderTouchDown(UISlider slider) {
        // Locks refreshes until the finger lifts.
        mLockUpdatingStatus = true;
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        // Seeks before unlocking, so the updateStatus below reads the new position and does not
        // snap the thumb back to the old one.
        mAudioPlayer.setCurrentTime((long)slider.getValue());
        mLockUpdatingStatus = false;
        updateStatus();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////////

    public void playButtonPressed(View v) {
        mAudioPlayer.play();

        // The null check keeps repeated presses from stacking extra timers.
        if (mUpdateTimer == null)
            startUpdateTimer();

        updateStatus();
    }

    public void pauseButtonPressed(View v) {
        mAudioPlayer.pause();

        if (mUpdateTimer != null)
            stopUpdateTimer();

        updateStatus();
    }

    public void fastForwardButtonPressed(View v) {
        // The on-screen buttons share the public jump methods.
        fastForward();
    }

    public void fastRewindButtonPressed(View v) {
        fastRewind();
    }

    public void nextButtonPressed(View v) {
        // Choosing the next or previous item is left to the delegate.
        mDelegate.mediaBarDidRequestToPlayNextMedia(this);
    }

    public void prevButtonPressed(View v) {
        mDelegate.mediaBarDidRequestToPlayPrevMedia(this);
    }

    public void muteButtonPressed(View v) {
        mAudioPlayer.mute();

        updateStatus();
    }

    public void unmuteButtonPressed(View v) {
        mAudioPlayer.unmute();

        updateStatus();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Update Status
    ///////////////////////////////////////////////////////////////////////////

    public void updateStatus() {
        // The whole refresh is skipped while the slider is held.
        if (!mLockUpdatingStatus) {
            // Remaining time in milliseconds, for example 60000 - 15000 = 45000, shown as "0:45".
            long duringTime = mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();

            mPlayingTimeLabel.setText(getStringFromTime(mAudioPlayer.getCurrentTime()));
            mDuringTimeLabel.setText(getStringFromTime(duringTime));

            // The range is reset on every refresh because loading new audio can change the
            // duration.
            mTimeSlider.setMinimumValue(0);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(mAudioPlayer.getCurrentTime());

            mPlayButton.setHidden(mAudioPlayer.isPlaying());
            mPauseButton.setHidden(!mAudioPlayer.isPlaying());

            mMuteButton.setHidden(mAudioPlayer.isMuted());
            mUnmuteButton.setHidden(!mAudioPlayer.isMuted());

            // Shows the rate to one decimal, so a rate of 1.5 reads "x 1.5".
            mRateButton.setTitleForState(String.format("x %.1f", mAudioPlayer.getRate()), 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface
    ///////////////////////////////////////////////////////////////////////////

    public void playAudioWithURL(Uri URL, BKMediaTime startTime) {
        // Prepares the given URL, then starts playback at once.
        mAudioPlayer.prepareWithURL(URL, startTime);
        mAudioPlayer.play();

        if (mUpdateTimer == null)
            startUpdateTimer();

        updateStatus();
    }

    public Uri getURLForAudioNamed(String name, PapyrusBook book) {
        // Looks for a book resource under "Audios" first; a recording is tried only when that
        // returns null.
        Uri URL = book.getResourceURLWithName(name, "Audios");

        if (URL == null) {
            String path = book.getDataPathWithName(name, "Records");

            // m4a 파일만 지원.
            String filePath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "m4a");

            // The swapped name, for example "a/b.wav" turned into "a/b.m4a", is used only if that
            // file exists; otherwise the method returns null.
            if (BKFileManager.fileExistsAtPath(filePath))
                URL = NSURL.getFileURLWithPath(filePath);
        }

        return URL;
    }

    public void playAudioNamed(String name, BKMediaTime startTime, PapyrusBook book) {
        Uri URL = getURLForAudioNamed(name, book);

        // 현재 오디오의 상태와 관계없이 무조건 새로 불러들여서 플레이한다.

        mAudioPlayer.prepareWithURL(URL, startTime);
        // Uses the same start sequence as playAudioWithURL once the URL is resolved.
        mAudioPlayer.play();

        if (mUpdateTimer == null)
            startUpdateTimer();

        updateStatus();
    }

    public void play() {
        mAudioPlayer.play();

        if (mUpdateTimer == null)
            startUpdateTimer();

        updateStatus();
    }

    public void pause() {
        mAudioPlayer.pause();

        if (mUpdateTimer != null)
            stopUpdateTimer();

        updateStatus();
    }

    /**
     * Jumps 10 seconds, clamped to the duration.
     */
    public void fastForward() {
        long currentTime = mAudioPlayer.getCurrentTime();
        // Example: at 55000 of a 60000 duration, min(65000, 60000) lands on the end.
        mAudioPlayer.setCurrentTime(Math.min(currentTime + 10000, mAudioPlayer.getDuration()));

        updateStatus();
    }

    public void fastRewind() {
        long currentTime = mAudioPlayer.getCurrentTime();
        // Example: at 4000, max(-6000, 0) lands on 0.
        mAudioPlayer.setCurrentTime(Math.max(currentTime - 10000, 0));

        updateStatus();
    }

    public void rateUp() {
        float rate = mAudioPlayer.getRate();
        // Steps by 0.1 with a ceiling of 2.0, so 1.95 becomes 2.0.
        mAudioPlayer.setRate(Math.min(rate + 0.1f, 2.0f));

        updateStatus();
    }

    public void rateDown() {
        float rate = mAudioPlayer.getRate();
        // Steps down by 0.1 with a floor of 0.7, so 0.75 becomes 0.7.
        mAudioPlayer.setRate(Math.max(rate - 0.1f, 0.7f));

        updateStatus();
    }

    /**
     * Also stops the timer, so the refresh below is the last one until play is called again.
     */
    public void stop() {
        mAudioPlayer.stop();

        if (mUpdateTimer != null)
            stopUpdateTimer();

        updateStatus();
    }

    /**
     * These overrides replace the base class's placeholder state with the player's real state.
     */
    @Override
    public long getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    @Override
    public long getDuration() {
        return mAudioPlayer.getDuration();
    }

    @Override
    public boolean isStopped() {
        return mAudioPlayer.isStopped();
    }

    @Override
    public boolean isPlaying() {
        return mAudioPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mAudioPlayer.isPaused();
    }

    @Override
    public void setCurrentTime(long time) {
        // Unlike setRate, this does not call updateStatus, so the controls show the new position
        // on the next refresh.
        mAudioPlayer.setCurrentTime(time);
    }

    public void setRate(float rate) {
        mAudioPlayer.setRate(rate);

        updateStatus();
    }

    public float getRate() {
        return mAudioPlayer.getRate();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Release
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void release() {
        super.release();

        // The timer is stopped before the player is released, so no later tick queries a released
        // player.
        if (mUpdateTimer != null)
            stopUpdateTimer();

        mAudioPlayer.release();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getter / Setter
    ///////////////////////////////////////////////////////////////////////////

    public UIButton getFastForwardButton() {
        return mFastForwardButton;
    }

    /**
     * Setters only replace the stored reference; the new view gets no font or theme images until
     * configureSubviews or applyTheme runs again.
     */
    public void setFastForwardButton(UIButton fastForwardButton) {
        mFastForwardButton = fastForwardButton;
    }

    public UIButton getFastRewindButton() {
        return mFastRewindButton;
    }

    public void setFastRewindButton(UIButton fastRewindButton) {
        mFastRewindButton = fastRewindButton;
    }

    public UIButton getMuteButton() {
        return mMuteButton;
    }

    public void setMuteButton(UIButton muteButton) {
        mMuteButton = muteButton;
    }

    public UIButton getNextButton() {
        return mNextButton;
    }

    public void setNextButton(UIButton nextButton) {
        mNextButton = nextButton;
    }

    public UIButton getPauseButton() {
        return mPauseButton;
    }

    public void setPauseButton(UIButton pauseButton) {
        mPauseButton = pauseButton;
    }

    public UIButton getPlayButton() {
        return mPlayButton;
    }

    public void setPlayButton(UIButton playButton) {
        mPlayButton = playButton;
    }

    public UILabel getDuringTimeLabel() {
        return mDuringTimeLabel;
    }

    public void setDuringTimeLabel(UILabel duringTimeLabel) {
        mDuringTimeLabel = duringTimeLabel;
    }

    public UILabel getPlayingTimeLabel() {
        return mPlayingTimeLabel;
    }

    public void setPlayingTimeLabel(UILabel playingTimeLabel) {
        mPlayingTimeLabel = playingTimeLabel;
    }

    public UISlider getTimeSlider() {
        return mTimeSlider;
    }

    public void setTimeSlider(UISlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    public UIButton getUnmuteButton() {
        return mUnmuteButton;
    }

    public void setUnmuteButton(UIButton unmuteButton) {
        mUnmuteButton = unmuteButton;
    }

    public UIButton getRateButton() {
        return mRateButton;
    }

    public void setRateButton(UIButton rateButton) {
        mRateButton = rateButton;
    }

    public UIButton getPrevButton() {
        return mPrevButton;
    }

    public void setPrevButton(UIButton prevButton) {
        this.mPrevButton = prevButton;
    }
}
