/*
 * Plays one audio file from the owning page's book inside a popup, with play and pause, 5-second
 * skips, a seek slider, elapsed and remaining time labels, and a script panel. didActivate records
 * the player and play-button frames, prepares the BKAudioPlayer from the URL that
 * getURLForAudioFile resolves, loads the script, starts playback and refreshes the display. While
 * playing, a repeating main-looper timer calls updateStatus; start and resume create it, while
 * pause, stop and finish cancel it. A slider drag sets mLockUpdatingStatus so timer ticks leave
 * the thumb alone. Closing during playback pauses and raises an alert tagged 1001 that offers to
 * continue or close.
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

import java.util.ArrayList;
import java.util.Timer;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusAudioPlayerPopupView extends PapyrusBookPopupView implements BKAudioPlayer.Delegate, UISlider.Delegate {

    public interface Delegate extends PapyrusBookPopupView.Delegate {
    }

    /**
     * When true, setAlwaysShowsScript has already hidden the script and close buttons; setting it
     * back to false restores neither.
     */
    private boolean mAlwaysShowsScript;

    @Override
    public Delegate getDelegate() {
        return (Delegate) super.getDelegate();
    }

    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Created in initAttributes with this view as its delegate; every playback, seek and time
     * query in the class goes through it.
     */
    private BKAudioPlayer mAudioPlayer;
    private PapyrusSbmlScrollView mSbmlView;
    private String mScript;
    private UIButton mScriptButton;
    private UIButton mCloseScriptButton;
    private UIView mPlayerView;
    /**
     * Captured from mPlayerView each time the popup activates, before playback starts.
     */
    private Rect mPlayerViewFrame;
    private UIButton mPlayButton;
    private Rect mPlayButtonFrame;
    private UIButton mPauseButton;
    private UIButton mFastForwardButton;
    private UIButton mFastRewindButton;
    private UISlider mTimeSlider;
    private UILabel mPlayingTimeLabel;
    private UILabel mDuringTimeLabel;
    private UIView mScriptView;
    private UIView mScriptTitleBar;
    private String mFilename;
    /**
     * Set to BKMediaTime.getFullTime() in initAttributes and passed to prepareWithURL together
     * with the audio URL.
     */
    private BKMediaTime mTime;
    /**
     * Optional extra labels; applyTheme gives them label color 2 and tolerates a null list through
     * NSArray.safeArray.
     */
    private ArrayList<UILabel> mTimeInfoLabels;
    /**
     * Non-null exactly while the refresh timer is scheduled; startPlaying and resumePlaying test
     * it so a second timer is never created.
     */
    private Timer mUpdateTimer;
    /**
     * True while the user drags the time slider; updateStatus does nothing while it is set.
     */
    private boolean mLockUpdatingStatus;

    public PapyrusAudioPlayerPopupView(Context context) {
        super(context);
    }

    public PapyrusAudioPlayerPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioPlayerPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusAudioPlayerPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public boolean alwaysShowsScript() {
        return mAlwaysShowsScript;
    }

    /**
     * Turning the flag on acts at once through forceToShowScript, so mScriptButton and
     * mCloseScriptButton must already exist.
     */
    public void setAlwaysShowsScript(boolean alwaysShowsScript) {
        mAlwaysShowsScript = alwaysShowsScript;
        if (alwaysShowsScript) {
            forceToShowScript();
        }
    }

    public UIButton getCloseScriptButton() {
        return mCloseScriptButton;
    }

    public void setCloseScriptButton(UIButton closeScriptButton) {
        mCloseScriptButton = closeScriptButton;
    }

    public UILabel getDuringTimeLabel() {
        return mDuringTimeLabel;
    }

    public void setDuringTimeLabel(UILabel duringTimeLabel) {
        mDuringTimeLabel = duringTimeLabel;
    }

    public UIButton getFastForwardButton() {
        return mFastForwardButton;
    }

    public void setFastForwardButton(UIButton fastForwardButton) {
        mFastForwardButton = fastForwardButton;
    }

    public UIButton getFastRewindButton() {
        return mFastRewindButton;
    }

    public void setFastRewindButton(UIButton fastRewindButton) {
        mFastRewindButton = fastRewindButton;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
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

    public UIView getPlayerView() {
        return mPlayerView;
    }

    public void setPlayerView(UIView playerView) {
        mPlayerView = playerView;
    }

    public UILabel getPlayingTimeLabel() {
        return mPlayingTimeLabel;
    }

    public void setPlayingTimeLabel(UILabel playingTimeLabel) {
        mPlayingTimeLabel = playingTimeLabel;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

    public String getScript() {
        return mScript;
    }

    /**
     * Only a non-empty script reveals the script button; null or "" keeps the button in whatever
     * state it was in, and initSubviews hides it at first.
     */
    public void setScript(String script) {
        mScript = script;
        if (script != null && script.length() > 0) {
            mScriptButton.setHidden(false);
        }
    }

    public UIButton getScriptButton() {
        return mScriptButton;
    }

    public void setScriptButton(UIButton scriptButton) {
        mScriptButton = scriptButton;
    }

    public UIView getScriptTitleBar() {
        return mScriptTitleBar;
    }

    public void setScriptTitleBar(UIView scriptTitleBar) {
        mScriptTitleBar = scriptTitleBar;
    }

    public UIView getScriptView() {
        return mScriptView;
    }

    public void setScriptView(UIView scriptView) {
        mScriptView = scriptView;
    }

    public BKMediaTime getTime() {
        return mTime;
    }

    public void setTime(BKMediaTime time) {
        mTime = time;
    }

    public ArrayList<UILabel> getTimeInfoLabels() {
        return mTimeInfoLabels;
    }

    public void setTimeInfoLabels(ArrayList<UILabel> timeInfoLabels) {
        mTimeInfoLabels = timeInfoLabels;
    }

    public UISlider getTimeSlider() {
        return mTimeSlider;
    }

    public void setTimeSlider(UISlider timeSlider) {
        mTimeSlider = timeSlider;
    }

    /**
     * The layout name depends on whether the device is a tablet, and the cast requires the
     * layout's root to be this class. The owner must be set before activation, because loadScript
     * and getURLForAudioFile reach the book through it.
     */
    public static PapyrusAudioPlayerPopupView loadFromXmlWithOwner(PapyrusPageView owner) {
        PapyrusAudioPlayerPopupView audioPlayerPopupView = (PapyrusAudioPlayerPopupView) BaseKit.loadFromXml(BaseKit.isTablet() ? "audioplayerpopupview_tablet" : "audioplayerpopupview_phone");
        audioPlayerPopupView.setOwner(owner);
        return audioPlayerPopupView;
    }

    /**
     * Order matters: the frames are read first, and prepareToPlay must run before startPlaying so
     * the player has a source. The final updateStatus fills the labels and slider right away
     * instead of waiting for the first timer tick.
     */
    @Override
    public void didActivate() {
        super.didActivate();

        mPlayerViewFrame = UIView.getFrame(mPlayerView);
        mPlayButtonFrame = mPlayButton.getFrame();

        this.prepareToPlay();
        this.loadScript();

        this.startPlaying();
        this.updateStatus();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Playback is stopped whenever the popup deactivates; the refresh timer is not touched
        // here.
        mAudioPlayer.stop();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mAudioPlayer = new BKAudioPlayer();
        mAudioPlayer.setDelegate(this);

        mTime = BKMediaTime.getFullTime();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The slider starts at zero; its maximum is set only once a duration is known in
        // prepareToPlay or updateStatus.
        mTimeSlider.setValue(0);
        mTimeSlider.setMinimumValue(0);

        // The script view and its button stay hidden until setScript receives a non-empty script
        // or forceToShowScript is called.
        UIView.setHidden(mScriptView, true);
        UIView.setHidden(mScriptButton, true);

        mScriptButton.setTitleForState(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"), 0);

        this.setTitle(BKResources.getLocalizedString(R.string.label_play_audio, "듣기"));

        // Play and pause buttons start in the "not playing" state, with the play button visible.
        this.showPlayButton();
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without XML attributes the view was built in code, so every subview is created here;
        // with attributes these fields are left for other code to assign.
        if (attrs == null) {
            mScriptView = new UIView(this.getContext());
            mScriptTitleBar = new UIView(this.getContext());
            mCloseScriptButton = new UIButton(this.getContext());
            mScriptButton = new UIButton(this.getContext());
            mSbmlView = new PapyrusSbmlScrollView(this.getContext());

            mPlayerView = new UIView(this.getContext());
            mPlayButton = new UIButton(this.getContext());
            mPauseButton = new UIButton(this.getContext());
            mFastForwardButton = new UIButton(this.getContext());
            mFastRewindButton = new UIButton(this.getContext());
            mTimeSlider = new UISlider(this.getContext());
            mPlayingTimeLabel = new UILabel(this.getContext());
            mDuringTimeLabel = new UILabel(this.getContext());
        }
    }

    /**
     * Hides both script toggles so the user cannot close the panel, then shows it without
     * animation.
     */
    public void forceToShowScript() {
        mScriptButton.setHidden(true);
        mCloseScriptButton.setHidden(true);
        this.showScriptViewAnimated(false);
    }

    @Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The orientation picks the landscape or portrait variant of each button and slider image
        // loaded below.
        boolean landscape;
        if (orientation == PapyrusBook.Orientation.LANDSCAPE) {
            landscape = true;
        }
        else {
            landscape = false;
        }

        mScriptView.setBackgroundColor(themeData.getBackgroundColorForTheme(theme));
        mScriptTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        UIImage closeImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseScriptButton.setImageForState(closeImage, 0);
        mSbmlView.setTheme(theme);

        mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        for (UILabel label : NSArray.safeArray(mTimeInfoLabels)) {
            label.setTextColor(themeData.getLabelColorForTheme(2, theme));
        }

        UIImage playImage = themeData.getImageNamed("bookview_popup_btn_play.png", theme, "BookView", landscape);
        mPlayButton.setImageForState(playImage, 0);
        UIImage pauseImage = themeData.getImageNamed("bookview_popup_btn_pause.png", theme, "BookView", landscape);
        mPauseButton.setImageForState(pauseImage, 0);
        UIImage forwardImage = themeData.getImageNamed("bookview_popup_btn_forward.png", theme, "BookView", landscape);
        mFastForwardButton.setImageForState(forwardImage, 0);
        UIImage rewindImage = themeData.getImageNamed("bookview_popup_btn_rewind.png", theme, "BookView", landscape);
        mFastRewindButton.setImageForState(rewindImage, 0);

        mScriptButton.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        mScriptButton.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 0);

        UIImage thumbImage = themeData.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", landscape);
        mTimeSlider.setThumbImage(thumbImage, 0);
        // Both track images are solid 1 dp swatches: translucent grey for the played part and
        // opaque white for the rest.
        UIImage minTrackImage = UIImage.getImageWithColor(Color.argb(0xB3, 0x73, 0x73, 0x73), new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mTimeSlider.setMinimumTrackImage(minTrackImage, 0);
        UIImage maxTrackImage = UIImage.getImageWithColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF), new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mTimeSlider.setMaximumTrackImage(maxTrackImage, 0);
    }

    private void startUpdateTimer() {
        // The handler runs on the main looper, so updateStatus touches the views on the UI thread.
        // The null check drops ticks still delivered after stopUpdateTimer has cleared the field.
        mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (null != mUpdateTimer) {
                    handleUpdateTimer();
                }
            }
        });
    }

    private void stopUpdateTimer() {
        // Callers must check that the timer exists; the field is cleared so later starts and ticks
        // can see that no timer is running.
        mUpdateTimer.cancel();
        mUpdateTimer = null;
    }

    private void handleUpdateTimer() {
        this.updateStatus();
    }

    /**
     * Drops milliseconds and shows hours only when there are any. For example, 3725000 ms gives
     * 3725 s, so hour 1, min 2, sec 5 and "1:02:05"; 65000 ms gives "1:05".
     */
    private String getStringFromTime(long miliseconds) {
        int time = (int) (miliseconds / 1000);
        int hour = time / 3600;
        int min = (time / 60) % 60;
        int sec = time % 60;
        String timeString;
        if (hour > 0) {
            timeString = String.format("%d:%02d:%02d", hour, min, sec);
        }
        else {
            timeString = String.format("%d:%02d", min, sec);
        }
        return timeString;
    }

    /**
     * The play and pause buttons trade visibility by cross-fading their alpha over 200 animation
     * units instead of toggling hidden.
     */
    private void showPlayButton() {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(1);
                mPauseButton.setAlpha(0);
            }
        });
    }

    private void hidePlayButton() {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mPlayButton.setAlpha(0);
                mPauseButton.setAlpha(1);
            }
        });
    }

    private void showScriptViewAnimated(boolean animated) {
    }

    private void hideScriptViewAnimated(boolean animated) {
    }

    /**
     * Each call sets the elapsed label, the remaining label (duration minus position) and the
     * slider's range and value, then picks the button from the player's real state. For example,
     * at 30000 of 90000 ms the labels read "0:30" and "1:00".
     */
    public void updateStatus() {
        if (!mLockUpdatingStatus) {
            long duration = mAudioPlayer.getDuration();
            long currTime = mAudioPlayer.getCurrentTime();
            long remainTime = duration - currTime;
            mPlayingTimeLabel.setText(this.getStringFromTime(mAudioPlayer.getCurrentTime()));
            mDuringTimeLabel.setText(this.getStringFromTime(remainTime));
            mTimeSlider.setMinimumValue(0);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(mAudioPlayer.getCurrentTime());
            if (mAudioPlayer.isPlaying()) {
                this.hidePlayButton();
            }
            else {
                this.showPlayButton();
            }
        }
    }

    /**
     * With no resolvable URL nothing is prepared and the slider keeps its previous range.
     */
    public void prepareToPlay() {
        Uri audioURL = this.getURLForAudioFile();
        if (audioURL != null) {
            mAudioPlayer.prepareWithURL(audioURL, mTime);
            mTimeSlider.setMinimumValue(0);
            mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
            mTimeSlider.setValue(0);
        }
    }

    @Override
    public void release() {
        super.release();
        // Routes through stopPlaying, so the player is rewound to zero and any running timer is
        // cancelled.
        this.stopPlaying();
    }

    public void loadScript() {
        if (mScript != null) {
            // The script string is used as a section identifier looked up in the owner's book, not
            // as text to display.
            mSbmlView.loadSectionForIdentifier(mScript, this.getOwner().getBook());
        }
    }

    public void startPlaying() {
        // Button state is set immediately; later timer ticks confirm it from isPlaying.
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        this.hidePlayButton();
    }

    public void pausePlaying() {
        mAudioPlayer.pause();
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.showPlayButton();
    }

    public void resumePlaying() {
        mAudioPlayer.play();
        if (mUpdateTimer == null) {
            this.startUpdateTimer();
        }
        this.hidePlayButton();
    }

    public void stopPlaying() {
        // Stopping is a pause plus a rewind to zero, so the next play starts from the beginning.
        mAudioPlayer.pause();
        mAudioPlayer.setCurrentTime(0);
        if (mUpdateTimer != null) {
            this.stopUpdateTimer();
        }
        this.showPlayButton();
    }

    public void jumpToForward() {
        // Skips 5000 ms ahead, clamped to the duration: at 58000 of 60000 the target 63000 becomes
        // 60000.
        long currTime = mAudioPlayer.getCurrentTime() + (5 * 1000);
        currTime = Math.min(currTime, mAudioPlayer.getDuration());
        mAudioPlayer.setCurrentTime(currTime);
        this.updateStatus();
    }

    public void jumpToBackward() {
        // Skips 5000 ms back, clamped at zero: from 3000 the target -2000 becomes 0.
        long currTime = mAudioPlayer.getCurrentTime() - (5 * 1000);
        currTime = Math.max(currTime, 0);
        mAudioPlayer.setCurrentTime(currTime);
        this.updateStatus();
    }

    // Action
    public void playButtonPressed(View sender) {
        this.startPlaying();
    }

    public void pauseButtonPressed(View sender) {
        this.pausePlaying();
    }

    public void stopButtonPressed(View sender) {
        this.stopPlaying();
    }

    public void fastForwardButtonPressed(View sender) {
        this.jumpToForward();
    }

    public void fastRewindButtonPressed(View sender) {
        this.jumpToBackward();
    }

    public void scriptButtonPressed(View sender) {
        this.showScriptViewAnimated(true);
    }

    public void closeScriptButtonPressed(View sender) {
        this.hideScriptViewAnimated(true);
    }

    public Uri getURLForAudioFile() {
        // The book's "Audios" resources are checked first. If the name is not found there, the
        // "Records" data path is tried with its extension replaced by m4a, so "memo.wav" becomes
        // "memo.m4a", and that path is used only if the file exists. Otherwise the result is null.
        Uri audioURL = this.getOwner().getBook().getResourceURLWithName(mFilename, "Audios");
        if (audioURL == null) {
            String path = this.getOwner().getBook().getDataPathWithName(mFilename, "Records");
            path = NSString.getStringByDeletingPathExtension(path);
            path = NSString.getStringByAppendingPathExtension(path, "m4a");
            if (BKFileManager.fileExistsAtPath(path)) {
                audioURL = NSURL.getFileURLWithPath(path);
            }
        }
        return audioURL;
    }

    // UISlider.Delegate
    @Override
    public void sliderTouchDown(UISlider slider) {
        // Keeps timer refreshes from pulling the thumb back to the playback position while it is
        // being dragged.
        mLockUpdatingStatus = true;
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        mLockUpdatingStatus = false;
    }

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
        // The slider works in the player's millisecond units, and the cast drops any fraction. The
        // lock is cleared and the status refreshed so labels match the new position at once.
        int currTime = (int) slider.getValue();
        mAudioPlayer.setCurrentTime(currTime);
        mLockUpdatingStatus = false;
        this.updateStatus();
    }

    // BKAudioPlayer.Delegate
    @Override
    public void audioPlayerDidReadyToPlay(BKAudioPlayer audioPlayer) {
        // NOP
    }

    @Override
    public void audioPlayerDidStartPlaying(BKAudioPlayer audioPlayer) {
        // NOP
    }

    @Override
    public void audioPlayerDidPausePlaying(BKAudioPlayer audioPlayer) {
        // NOP
    }

    @Override
    public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
        // Rewinds to the start and cancels the refresh timer; updateStatus then shows the play
        // button because the player has stopped.
        mAudioPlayer.setCurrentTime(0);
        this.stopUpdateTimer();
        this.updateStatus();
    }

    @Override
    public void didRequestToClose() {
        // The first close request during playback only pauses and asks. Picking index 1 in the
        // alert calls this method again, and with the player now paused it takes the else branch,
        // stops and closes.
        if (mAudioPlayer.isPlaying()) {
            this.pausePlaying();
            this.promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), BKResources.getLocalizedString(R.string.msg_popup_003, "재생 중입니다."), BKResources.getLocalizedString(R.string.label_continue, "계속하기"), BKResources.getLocalizedString(R.string.label_close, "닫기"), null);
        }
        else {
            this.stopPlaying();
            super.didRequestToClose();
        }
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        // 1001 is the tag of the close prompt raised in didRequestToClose; alerts with any other
        // tag go to the superclass.
        if (tag == 1001) {
            if (index == 1) {
                this.didRequestToClose();
            }
            else {
                // Any answer other than index 1 resumes from the paused position and restarts the
                // refresh timer.
                this.resumePlaying();
            }
        }
        else {
            super.didClickButtonAtIndex(index, tag);
        }
    }
}
