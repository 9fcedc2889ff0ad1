/*
 * Popup audio player with a script panel. After base inflation it stores the frame, the script
 * panel and the player controls, and it sends every button's action and the time slider's events
 * to this popup itself. The script panel's own parts are searched inside that panel, while the
 * script button is searched in the whole popup.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAudioPlayerPopupView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

public class AudioPlayerPopupView extends PapyrusAudioPlayerPopupView {
    public AudioPlayerPopupView(Context context) {
        super(context);
    }
    public AudioPlayerPopupView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioPlayerPopupView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public AudioPlayerPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        // The lookup asks for BKView while the setter takes UIView, so the view found must fit
        // both.
        this.setContentView((UIView)this.findViewWithTag("contentView", BKView.class));
        this.setTitleBar((UIView)this.findViewWithTag("titleBar", BKView.class));
        this.setTitleLabel((UILabel)this.findViewWithTag("titleLabel", UILabel.class));
        this.setCloseButton((UIButton)this.findViewWithTag("closeButton", UIButton.class));
        this.setScriptView((UIView)this.findViewWithTag("scriptView", UIView.class));
        // Needs the script view stored on the line above. These three one-argument lookups search
        // only inside it, and the casts narrow their untyped result.
        this.setScriptTitleBar((UIView)this.getScriptView().findViewWithTag("scriptTitleBar"));
        this.setCloseScriptButton((UIButton)this.getScriptView().findViewWithTag("closeScriptButton"));
        this.setScriptButton((UIButton)this.findViewWithTag("scriptButton", UIButton.class));
        this.setSbmlView((PapyrusSbmlScrollView)this.getScriptView().findViewWithTag("sbmlView"));
        this.setPlayerView((UIView)this.findViewWithTag("playerView", UIView.class));
        this.setPlayButton((UIButton)this.findViewWithTag("playButton", UIButton.class));
        this.setPauseButton((UIButton)this.findViewWithTag("pauseButton", UIButton.class));
        this.setFastForwardButton((UIButton)this.findViewWithTag("fastForwardButton", UIButton.class));
        this.setFastRewindButton((UIButton)this.findViewWithTag("fastRewindButton", UIButton.class));
        this.setTimeSlider((UISlider)this.findViewWithTag("timeSlider", UISlider.class));
        this.setPlayingTimeLabel((UILabel)this.findViewWithTag("playingTimeLabel", UILabel.class));
        this.setDuringTimeLabel((UILabel)this.findViewWithTag("duringTimeLabel", UILabel.class));
        // The slider reports to the popup itself, unlike the book screen's audio bar slider, which
        // reports to the bar.
        this.getTimeSlider().setDelegate(this);

        // Only seven buttons get actions; the script title bar, sbml view and player view are
        // stored without any.
        this.getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
        this.getCloseScriptButton().addTargetWithAction(this, "closeScriptButtonPressed", 2);
        this.getFastForwardButton().addTargetWithAction(this, "fastForwardButtonPressed", 2);
        this.getFastRewindButton().addTargetWithAction(this, "fastRewindButtonPressed", 2);
        this.getPlayButton().addTargetWithAction(this, "playButtonPressed", 2);
        this.getPauseButton().addTargetWithAction(this, "pauseButtonPressed", 2);
        this.getScriptButton().addTargetWithAction(this, "scriptButtonPressed", 2);
    }
}
