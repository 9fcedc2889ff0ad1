/*
 * Recording popup. After base inflation it stores its frame, a countdown view, the recorder panel
 * with its icon and timer, and a done button. It then wires close and done to this view's own
 * actions.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKCountDownView;
import net.jalsavo.basekit.BKTimerLabel;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAudioRecorderPopupView;

public class AudioRecorderPopupView extends PapyrusAudioRecorderPopupView {
    public AudioRecorderPopupView(Context context) {
        super(context);
    }
    public AudioRecorderPopupView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioRecorderPopupView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public AudioRecorderPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        this.setContentView((UIView)this.findViewWithTag("contentView", UIView.class));
        this.setTitleBar((UIView)this.findViewWithTag("titleBar", UIView.class));
        this.setTitleLabel((UILabel)this.findViewWithTag("titleLabel", UILabel.class));
        this.setCloseButton((UIButton)this.findViewWithTag("closeButton", UIButton.class));
        this.setCountDownView((BKCountDownView)this.findViewWithTag("countDownView", BKCountDownView.class));
        this.setRecorderView((UIView)this.findViewWithTag("recorderView", UIView.class));
        this.setIconView((UIImageView)this.findViewWithTag("iconView", UIImageView.class));
        this.setTimerLabel((BKTimerLabel)this.findViewWithTag("timerLabel", BKTimerLabel.class));
        this.setDoneButton((UIButton)this.findViewWithTag("doneButton", UIButton.class));
        // These two lookups search inside the countdown view and the timer label, so the setters
        // above must come first. Each of those inner views gets its own image or text label here.
        this.getCountDownView().setImageView((UIImageView)this.getCountDownView().findViewWithTag("imageView", UIImageView.class));
        this.getTimerLabel().setTimeLabel((UILabel)this.getTimerLabel().findViewWithTag("timeLabel", UILabel.class));
        // Only close and done get actions; the recorder panel and icon are stored without any.
        this.getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
        this.getDoneButton().addTargetWithAction(this, "doneButtonPressed", 2);
    }
}
