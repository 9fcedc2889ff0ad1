/*
 * Runs a book popup that records audio into the book's "Records" data folder under mFilename,
 * optionally after a three-second countdown. didActivate first prepares the recorder on a ".tmp"
 * path, then either shows the countdown view, whose zero callback reveals the recorder view and
 * starts recording, or starts recording at once. The recorder's delegate callbacks start the timer
 * label after a successful start and, on finish, rename the temp file to ".m4a" and close the
 * popup. Closing while recording pauses and asks the user through alert 1001 whether to continue
 * or stop. The timer label reads its time from the recorder and takes its background from the warn
 * and limit thresholds.
 */
package net.jalsavo.papyrus;

import android.Manifest;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKCountDownView;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTimerLabel;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusAudioRecorderPopupView extends PapyrusBookPopupView implements BKAudioRecorder.Delegate, BKTimerLabel.DataSource, BKCountDownView.Delegate {
	
	private UIView mRecorderView;
	private UIImage mNormalImage;
	private UIImage mWarnImage;
	private UIImage mLimitImage;
	private boolean mCountsDown;
	private String mFilename;
	private int mWarnSeconds;
	private int mLimitSeconds;
	private BKTimerLabel mTimerLabel;
	private BKCountDownView mCountDownView;
	private UIImageView mIconView;
	private UIButton mDoneButton;
	
	private BKAudioRecorder mAudioRecorder;
	private Timer mRecordTimer;
	private BKMediaTime mTime;
	
	public PapyrusAudioRecorderPopupView(Context context) {
		super(context);
	}
    
    public PapyrusAudioRecorderPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PapyrusAudioRecorderPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public PapyrusAudioRecorderPopupView(Context context, Rect frame) {
    	super(context, frame);
    }
    
    /**
     * Picks the tablet or phone layout from BaseKit.isTablet and attaches the owner page; the cast
     * relies on that layout's root being this class.
     */
    public static PapyrusAudioRecorderPopupView loadFromXmlWithOwner(PapyrusPageView owner) {
    	String xmlName = BaseKit.isTablet() ? "audiorecorderpopupview_tablet" : "audiorecorderpopupview_phone";
    	PapyrusAudioRecorderPopupView view = (PapyrusAudioRecorderPopupView)BaseKit.loadFromXml(xmlName);
    	view.setOwner(owner);
    	return view;
    }
    
	@Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		super.applyTheme(theme, orientation);
		
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
		mNormalImage = themeData.getImageNamed("popupview_label_time_normal.png", theme, "BookView", landscape);
		mWarnImage = themeData.getImageNamed("popupview_label_time_warning.png", theme, "BookView", landscape);
		mLimitImage = themeData.getImageNamed("popupview_label_time_limit.png", theme, "BookView", landscape);
		mTimerLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
		
		ArrayList<UIImage> images = new ArrayList<UIImage>();
		// With i from 0 to 2 and %02d, the frames requested are
		// "bookview_popup_icon_recording_00.png" through "_02.png".
		for (int i = 0; i < 3; i++) {
			String filename = String.format("bookview_popup_icon_recording_%02d.png", i);
			UIImage image = themeData.getImageNamed(filename, theme, "BookView");
			if (image != null) {
				images.add(image);
			}
		}
		
		mIconView.setAnimationImages(images);
		mIconView.setAnimationDuration(1 * 1000);
		
		mDoneButton.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
		mDoneButton.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 0);
    }
    
	@Override
	public void audioRecorderDidFailForReason(BKAudioRecorder recorder, String domain, String message) {
		// A start refused for the missing permission leaves the popup open while Android asks
		// the user for it.
		if (Manifest.permission.RECORD_AUDIO.equals(domain)) {
			return;
		}
		
		// Calls the superclass close directly, so no continue-or-close prompt appears on failure.
		stopRecording();
		super.didRequestToClose();
		
		showMessage(message);
	}

	@Override
	public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean flag) {
		// Rebuilds the temp path prepareToRecord used; for a data path ".../memo1.wav" the
		// recording sits at ".../memo1.wav.tmp" and is saved as ".../memo1.m4a".
		String tmpPath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
		String path = NSString.getStringByAppendingString(tmpPath, ".tmp");
		
		String m4aPath = NSString.getStringByDeletingPathExtension(tmpPath);
		m4aPath = NSString.getStringByAppendingPathExtension(m4aPath, "m4a");
		
		// An earlier recording with the same ".m4a" name is removed first so the move can take its
		// place.
		if (BKFileManager.fileExistsAtPath(m4aPath)) {
			BKFileManager.removeItemAtPath(m4aPath);
		}
		
		BKFileManager.moveItemAtPath(path, m4aPath);
		
		didRequestToClose();
		
		String message = BKResources.getLocalizedString(R.string.msg_popup_002, "녹음 파일을 저장하였습니다.");
		showMessage(message);
	}
	
	@Override
	public void audioRecorderDidStartRecordingSuccessfully(BKAudioRecorder recorder, boolean flag) {
		// The timer label only starts counting when the recorder reports that the start succeeded.
		if (flag) {
			mTimerLabel.start();
		}
	}
	
	@Override
	public void countDownViewDidReachToZero(BKCountDownView view) {
		mCountDownView.setHidden(true);
		mRecorderView.setHidden(false);
		startRecording();
	}
	
	@Override
	public UIImage countDownViewGetImageForSecond(BKCountDownView view, int second) {
		// For second 3 this asks the theme for "bookview_popup_count_3.png".
		String imageName = String.format("bookview_popup_count_%d.png", second);
		return getThemeImageNamed(imageName);
	}

	public boolean countsDown() {
		return mCountsDown;
	}
	
	@Override
	public void didActivate() {
		super.didActivate();
		
		// The recorder gets its file URL and time range here, before either the countdown or the
		// immediate start can call record.
		prepareToRecord();
		
		if (mCountsDown) {
			UIView.setHidden(mRecorderView, true);
			
			mCountDownView.setHidden(false);
			
			mCountDownView.startWithSecond(3);
		}
		else {
			UIView.setHidden(mRecorderView, false);
			
			mCountDownView.setHidden(true);
			
			startRecording();
		}
	}
	
	@Override
	public void didClickButtonAtIndex(int buttonIndex, int alertTag) {
		switch(alertTag) {
		// Alert 1001 comes from didRequestToClose. Button index 1 stops the paused recording, whose
		// finish saves it and closes; any other button resumes the paused recording.
		case 1001:
			if (buttonIndex == 1) {
				stopRecording();
			}
			else {
				resumeRecording();
			}
			break;
		default:
			super.didClickButtonAtIndex(buttonIndex, alertTag);
		}
	}
	
	@Override
	public void didDeactivate() {
		super.didDeactivate();
		
		if (mCountsDown) {
			mCountDownView.cancel();
		}
	}
	
	@Override
	public void didRequestToClose() {
		// An active recording is paused rather than stopped, so choosing to continue can resume
		// the same file.
		if (mAudioRecorder.isRecording()) {
			pauseRecording();
			
			String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
			String message = BKResources.getLocalizedString(R.string.msg_popup_001, "녹음 중 입니다.");
			String button1 = BKResources.getLocalizedString(R.string.label_continue, "계속하기");
			String button2 = BKResources.getLocalizedString(R.string.label_close, "닫기");
			// Tag 1001 routes the user's choice to the 1001 case in didClickButtonAtIndex.
			promptMessageWithNumber(1001, title, message, button1, button2, null);
		}
		else {
			stopRecording();
			super.didRequestToClose();
		}
	}
	
	/**
	 * Saving and closing happen in the recorder's finish callback, not here.
	 */
	public void doneButtonPressed(View sender) {
		stopRecording();
	}
	
	@Override
	public UIImage getBackgroundImageInTimerLabel(BKTimerLabel label, int time) {
		if ((mLimitSeconds != -1) && (mLimitImage != null)) {
			if (time >= mLimitSeconds) {
				return mLimitImage;
			}
		}
		
		if ((mWarnSeconds != BaseKit.NotFound) && (mWarnImage != null)) {
			if (time >= mWarnSeconds) {
				return mWarnImage;
			}
		}
		
		return mNormalImage;
	}
	
	public BKCountDownView getCountDownView() {
		return mCountDownView;
	}

	public UIButton getDoneButton() {
		return mDoneButton;
	}
	
	public String getFilename() {
		return mFilename;
	}

	public UIImageView getIconView() {
		return mIconView;
	}
	
	public int getLimitSeconds() {
		return mLimitSeconds;
	}
	
	@Override
	public HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder recorder) {
		return null;
	}
	
	public UIView getRecorderView() {
		return mRecorderView;
	}

	public BKMediaTime getTime() {
		return mTime;
	}
	
	@Override
	public long getTimeIntervalInTimerLabel(BKTimerLabel label) {
		// The label shows the recorder's own current time, so pausing the recorder also holds the
		// displayed time.
		return mAudioRecorder.getCurrentTime();
	}

	public BKTimerLabel getTimerLabel() {
		return mTimerLabel;
	}
	
	public int getWarnSeconds() {
		return mWarnSeconds;
	}
	
	@Override
	public void initAttributes() {
		super.initAttributes();
		
		mAudioRecorder = new BKAudioRecorder();
		mAudioRecorder.setDelegate(this);
		
		mTime = BKMediaTime.getFullTime();
		
		mWarnSeconds = BaseKit.NotFound;
		mLimitSeconds = BaseKit.NotFound;
	}
	
	@Override
	public void initSubviews() {
		// Both the recorder view and the countdown view start hidden; didActivate shows the one
		// the countsDown setting calls for.
		super.initSubviews();
		
		mCountDownView.setDelegate(this);
		
		mTimerLabel.setDataSource(this);
		
		UIView.setHidden(mRecorderView, true);
		UIView.setHidden(mCountDownView, true);
		
		getTitleLabel().setText(BKResources.getLocalizedString(R.string.label_record_audio, "녹음하기"));
		
		mDoneButton.setTitleForState(BKResources.getLocalizedString(R.string.label_done, "완료"), 0);
	}

	@Override
	public void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);
		
		// Subviews are only created here when the view is built in code without attributes.
		if (attrs == null) {
			mCountDownView = new BKCountDownView(getContext());
			mRecorderView = new UIView(getContext());
			mIconView = new UIImageView(getContext());
			mTimerLabel = new BKTimerLabel(getContext());
			mDoneButton = new UIButton(getContext());
		}
	}
	
	/**
	 * Recorder and timer label are paused together so the displayed time stays in step with the
	 * recording.
	 */
	public void pauseRecording() {
		mAudioRecorder.pause();
		mTimerLabel.pause();
	}
	
	@Override
	public void release() {
		super.release();
		
		// Stops any recording still running when the popup is released.
		stopRecording();
	}
	
	public void resumeRecording() {
		// Resuming calls record() again on the prepared recorder, continuing the paused recording.
		mAudioRecorder.record();
		mTimerLabel.resume();
	}
	
	public void setCountDownView(BKCountDownView countDownView) {
		mCountDownView = countDownView;
	}
	
	public void setCountsDown(boolean countDown) {
		mCountsDown = countDown;
	}

	public void setDoneButton(UIButton doneButton) {
		this.mDoneButton = doneButton;
	}
	
	public void setFilename(String filename) {
		mFilename = filename;
	}

	public void setIconView(UIImageView iconView) {
		this.mIconView = iconView;
	}
	
	public void setLimitSeconds(int limitSeconds) {
		mLimitSeconds = limitSeconds;
	}
	
	public void setRecorderView(UIView recorderView) {
		this.mRecorderView = recorderView;
	}

	public void setTime(BKMediaTime time) {
		this.mTime = time;
	}
	
	public void setTimerLabel(BKTimerLabel timerLabel) {
		this.mTimerLabel = timerLabel;
	}
	
	public void setWarnSeconds(int warnSeconds) {
		mWarnSeconds = warnSeconds;
	}
	
	/**
	 * The timer label is not started here; audioRecorderDidStartRecordingSuccessfully starts it
	 * once the recorder confirms.
	 */
	public void startRecording() {
		mAudioRecorder.record();
	}
	
	public void stopRecording() {
		mAudioRecorder.stop();
		mTimerLabel.stop();
	}
	
	public void prepareToRecord() {
		// Records into a ".tmp" file next to the final name;
		// audioRecorderDidFinishRecordingSuccessfully renames it to ".m4a".
		String tmpPath = getOwner().getBook().getDataPathWithName(mFilename, "Records");
		String path = NSString.getStringByAppendingPathExtension(tmpPath, "tmp");
		
		mAudioRecorder.prepareWithURL(NSURL.getFileURLWithPath(path), mTime);
	}
	
}
