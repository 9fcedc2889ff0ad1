/*
 * Wires up the webtoon reader's screen after the base controller has loaded its layout. Each bar
 * and panel is looked up by resource id and stored through its setter. Each bar's fields are then
 * filled from subviews found by string tag inside that bar. Button presses are routed by handler
 * name. Most presses go to this controller, but the audio bar's playback buttons report to the bar
 * itself, and each of the two sliders reports to its own bar. In every chain here, a part is read
 * through its getter only after this method has stored it, so steps cannot be moved ahead of their
 * setters.
 */
package net.jalsavo.superapp.bookview;

import android.os.Bundle;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.PapyrusWebtoonViewController;
import net.jalsavo.superapp.R;

public class WebtoonViewController extends PapyrusWebtoonViewController
{
    @Override
    public void loadView(Bundle bundle) {
        // Kept first, because every step below looks up views by id after the base load has run.
        super.loadView(bundle);

        // Each lookup is followed by a cast. A view of another type under that id throws
        // ClassCastException here, during load.
        this.setBookView((PapyrusBookView)this.findViewById(R.id.bookView));
        // This controller is both delegate and data source of the book view, so that view reports
        // events to it and asks it for content.
        this.getBookView().setDelegate(this);
        this.getBookView().setDataSource(this);

        this.setBrightnessMask((UIView)this.findViewById(R.id.brightnessMask));
        // The mask is stored like the other parts, but its own touch handling is switched off.
        this.getBrightnessMask().setUserInteractionEnabled(false);

        this.setTitleBar((PapyrusBookViewTitleBar)this.findViewById(R.id.titleBar));
        // Tag lookups search only within the view they are called on. That is why "contentView"
        // can name one part in the title bar and another in the message view, and why "prevButton"
        // and "nextButton" exist in both the audio bar and the toolbar.
        this.getTitleBar().setContentView((UIView)this.getTitleBar().findViewWithTag("contentView", UIView.class));
        this.getTitleBar().setTitleLabel((UILabel)this.getTitleBar().findViewWithTag("titleLabel", UILabel.class));
        this.getTitleBar().setHomeButton((UIButton)this.getTitleBar().findViewWithTag("homeButton", UIButton.class));
        this.getTitleBar().setReviewButton((UIButton)this.getTitleBar().findViewWithTag("reviewButton", UIButton.class));
        this.getTitleBar().setSearchButton((UIButton)this.getTitleBar().findViewWithTag("searchButton", UIButton.class));
        this.getTitleBar().setContentsButton((UIButton)this.getTitleBar().findViewWithTag("contentsButton", UIButton.class));
        this.getTitleBar().setMarksButton((UIButton)this.getTitleBar().findViewWithTag("marksButton", UIButton.class));
        // Handlers are named by strings, so the compiler does not check them against real methods.
        // A renamed handler must be renamed here as well. Every binding in this method passes the
        // same event value, 2.
        this.getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
        this.getTitleBar().getReviewButton().addTargetWithAction(this, "reviewButtonPressed", 2);
        this.getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
        this.getTitleBar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getTitleBar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);

        this.setPointsBar((PapyrusBookViewPointsBar)this.findViewById(R.id.pointsBar));
        this.getPointsBar().setTextLabel((UILabel)this.getPointsBar().findViewWithTag("textLabel", UILabel.class));
        this.getPointsBar().setInfoButton((UIButton)this.getPointsBar().findViewWithTag("infoButton", UIButton.class));
        // The points bar has only one button, and it reports to this controller.
        this.getPointsBar().getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", 2);

        this.setAudioBar((PapyrusBookViewAudioBar)this.findViewById(R.id.audioBar));
        this.getAudioBar().setTimeSlider((UISlider)this.getAudioBar().findViewWithTag("timeSlider", UISlider.class));
        this.getAudioBar().setPlayingTimeLabel((UILabel)this.getAudioBar().findViewWithTag("playingTimeLabel", UILabel.class));
        this.getAudioBar().setDuringTimeLabel((UILabel)this.getAudioBar().findViewWithTag("duringTimeLabel", UILabel.class));
        this.getAudioBar().setPlayButton((UIButton)this.getAudioBar().findViewWithTag("playButton", UIButton.class));
        this.getAudioBar().setPauseButton((UIButton)this.getAudioBar().findViewWithTag("pauseButton", UIButton.class));
        this.getAudioBar().setFastForwardButton((UIButton)this.getAudioBar().findViewWithTag("fastForwardButton", UIButton.class));
        this.getAudioBar().setFastRewindButton((UIButton)this.getAudioBar().findViewWithTag("fastRewindButton", UIButton.class));
        this.getAudioBar().setNextButton((UIButton)this.getAudioBar().findViewWithTag("nextButton", UIButton.class));
        this.getAudioBar().setPrevButton((UIButton)this.getAudioBar().findViewWithTag("prevButton", UIButton.class));
        this.getAudioBar().setMuteButton((UIButton)this.getAudioBar().findViewWithTag("muteButton", UIButton.class));
        this.getAudioBar().setUnmuteButton((UIButton)this.getAudioBar().findViewWithTag("unmuteButton", UIButton.class));
        this.getAudioBar().setRateButton((UIButton)this.getAudioBar().findViewWithTag("rateButton", UIButton.class));
        // The playback, seek, track and mute buttons target the audio bar itself rather than this
        // controller. This differs from the toolbar's prev and next buttons, which share these tag
        // names.
        this.getAudioBar().getPlayButton().addTargetWithAction(this.getAudioBar(), "playButtonPressed", 2);
        this.getAudioBar().getPauseButton().addTargetWithAction(this.getAudioBar(), "pauseButtonPressed", 2);
        this.getAudioBar().getFastForwardButton().addTargetWithAction(this.getAudioBar(), "fastForwardButtonPressed", 2);
        this.getAudioBar().getFastRewindButton().addTargetWithAction(this.getAudioBar(), "fastRewindButtonPressed", 2);
        this.getAudioBar().getNextButton().addTargetWithAction(this.getAudioBar(), "nextButtonPressed", 2);
        this.getAudioBar().getPrevButton().addTargetWithAction(this.getAudioBar(), "prevButtonPressed", 2);
        this.getAudioBar().getMuteButton().addTargetWithAction(this.getAudioBar(), "muteButtonPressed", 2);
        this.getAudioBar().getUnmuteButton().addTargetWithAction(this.getAudioBar(), "unmuteButtonPressed", 2);
        // The rate view belongs to this controller, so the rate button targets it, not the bar.
        this.getAudioBar().getRateButton().addTargetWithAction(this, "rateButtonPressed", 2);
        // Set after all the audio bar's parts are bound. The bar reports to this controller, while
        // its slider reports to the bar.
        this.getAudioBar().setDelegate(this);
        // The time slider's delegate is the audio bar, not the controller.
        this.getAudioBar().getTimeSlider().setDelegate(this.getAudioBar());

        // The view under settingsView is cast to the book settings type. Whatever the layout puts
        // there must be that type or a subclass of it, or load fails.
        this.setSettingsView((PapyrusBookSettingsView)this.findViewById(R.id.settingsView));
        this.getSettingsView().setDelegate(this);

        // The view under toolbar is cast to the book toolbar type, so the layout's toolbar must be
        // that type or a subclass of it.
        this.setToolbar((PapyrusBookViewToolbar)this.findViewById(R.id.toolbar));
        // These prev and next buttons go to the controller's "prevButtonPressed" and
        // "nextButtonPressed". The same names on the audio bar go to the bar's own handlers.
        this.getToolbar().setPrevButton((UIButton)this.getToolbar().findViewWithTag("prevButton", UIButton.class));
        this.getToolbar().setNextButton((UIButton)this.getToolbar().findViewWithTag("nextButton", UIButton.class));
        this.getToolbar().setRotateLockButton((UIButton)this.getToolbar().findViewWithTag("rotateLockButton", UIButton.class));
        this.getToolbar().setRotateUnlockButton((UIButton)this.getToolbar().findViewWithTag("rotateUnlockButton", UIButton.class));
        this.getToolbar().setSettingsButton((UIButton)this.getToolbar().findViewWithTag("settingsButton", UIButton.class));
        // The shared toolbar code also sets up these parts; the webtoon layout keeps them in its
        // hidden page info, page navigation and button groups.
        this.getToolbar().setPageInfoView((UIView)this.getToolbar().findViewWithTag("pageInfoView", UIView.class));
        this.getToolbar().setTitleLabel((UILabel)this.getToolbar().findViewWithTag("titleLabel", UILabel.class));
        this.getToolbar().setPageNoLabel((UILabel)this.getToolbar().findViewWithTag("pageNoLabel", UILabel.class));
        this.getToolbar().setButtonGroup((UIView)this.getToolbar().findViewWithTag("buttonGroup", UIView.class));
        this.getToolbar().setPageNavigation((UIView)this.getToolbar().findViewWithTag("pageNavigation", UIView.class));
        this.getToolbar().setContentsButton((UIButton)this.getToolbar().findViewWithTag("contentsButton", UIButton.class));
        this.getToolbar().setMarksButton((UIButton)this.getToolbar().findViewWithTag("marksButton", UIButton.class));
        this.getToolbar().setBookmarkButton((UIButton)this.getToolbar().findViewWithTag("bookmarkButton", UIButton.class));
        this.getToolbar().setSpeechButtonGroup((UIView)this.getToolbar().findViewWithTag("speechButtonGroup", UIView.class));
        this.getToolbar().setSpeechStartButton((UIButton)this.getToolbar().findViewWithTag("speechStartButton", UIButton.class));
        this.getToolbar().setSpeechStopButton((UIButton)this.getToolbar().findViewWithTag("speechStopButton", UIButton.class));
        this.getToolbar().setHistoryBackButton((UIButton)this.getToolbar().findViewWithTag("historyBackButton", UIButton.class));
        this.getToolbar().setPrevContentsButton((UIButton)this.getToolbar().findViewWithTag("prevContentsButton", UIButton.class));
        this.getToolbar().setNextContentsButton((UIButton)this.getToolbar().findViewWithTag("nextContentsButton", UIButton.class));
        this.getToolbar().setPageSlider((UISlider)this.getToolbar().findViewWithTag("pageSlider", UISlider.class));
        // The page slider reports to the toolbar, in the same way the time slider reports to the
        // audio bar.
        this.getToolbar().getPageSlider().setDelegate(this.getToolbar());
        this.getToolbar().getPrevButton().addTargetWithAction(this, "prevButtonPressed", 2);
        this.getToolbar().getNextButton().addTargetWithAction(this, "nextButtonPressed", 2);
        this.getToolbar().getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", 2);
        this.getToolbar().getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", 2);
        this.getToolbar().getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", 2);
        // The title bar's contents and marks buttons call the same two handlers as these.
        this.getToolbar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getToolbar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);
        this.getToolbar().getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", 2);
        this.getToolbar().getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", 2);
        this.getToolbar().getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", 2);
        this.getToolbar().getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", 2);
        this.getToolbar().getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", 2);
        this.getToolbar().getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", 2);
        // Assigned only after every toolbar part is bound and targeted.
        this.getToolbar().setDelegate(this);

        // The search view is the one built in code; as the book reader's, it reports to and asks
        // this controller.
        this.getSearchView().setDelegate(this);
        this.getSearchView().setDataSource(this);

        // This part is built in code rather than found by id. It receives this controller in its
        // constructor, and no tagged subviews are bound on it here.
        this.setThumbnailsView(new PapyrusThumbnailsView(this));

        this.setMessageView((PapyrusMessageView)this.findViewById(R.id.messageView));
        this.getMessageView().setContentView((UIView)this.getMessageView().findViewWithTag("contentView", UIView.class));
        this.getMessageView().setMessageLabel((UILabel)this.getMessageView().findViewWithTag("messageLabel", UILabel.class));
        this.getMessageView().setAnimatingView((UIImageView)this.getMessageView().findViewWithTag("animatingView", UIImageView.class));
        // Detached from the layout once its parts are bound. The reference stored through
        // setMessageView still holds the view and its bound subviews after it leaves the
        // hierarchy.
        this.getMessageView().removeFromSuperview();
    }
}
