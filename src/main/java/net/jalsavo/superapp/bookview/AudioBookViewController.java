/*
 * Builds the audio book reading screen by finding each part of the inflated layout, storing it on
 * the base controller and choosing who handles that part's events. Parts are found by id on the
 * whole screen, and their children by tag inside each part. Because of that, tags that repeat
 * across parts, such as titleLabel, contentView or prevButton, do not clash. Title bar, points bar
 * and toolbar buttons call actions on this controller, while audio bar and contents view buttons
 * call actions on those views. The contents, marks and message views are taken out of the layout
 * once they are found.
 */
package net.jalsavo.superapp.bookview;

import android.os.Bundle;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusAudioBookViewController;
import net.jalsavo.papyrus.PapyrusAudioMarksView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.superapp.R;

/**
 * Keeps no state of its own. Every part lives in the base controller behind its setter and getter,
 * and this controller is passed as delegate or data source to several of them.
 */
public class AudioBookViewController extends PapyrusAudioBookViewController {
    @Override
    public void loadView(Bundle savedInstanceState) {
        // Called first, so the base setup is done before this method stores and wires parts on top
        // of it.
        super.loadView(savedInstanceState);

        // Each part is stored with its setter and then read back with its getter, so the setter
        // must run before that part's first getter call. A cast throws ClassCastException if the
        // id names a different kind of view.
        this.setBookView((PapyrusBookView)this.findViewById(R.id.bookView));
        // The controller serves the book view as both delegate and data source, as it does later
        // for the search view.
        this.getBookView().setDelegate(this);
        this.getBookView().setDataSource(this);

        this.setTitleBar((PapyrusBookViewTitleBar)this.findViewById(R.id.titleBar));
        // Children are searched inside the title bar only, which keeps them apart from the
        // toolbar's own titleLabel, contentsButton and marksButton tags.
        this.getTitleBar().setContentView((UIView)this.getTitleBar().findViewWithTag("contentView", UIView.class));
        this.getTitleBar().setTitleLabel((UILabel)this.getTitleBar().findViewWithTag("titleLabel", UILabel.class));
        this.getTitleBar().setHomeButton((UIButton)this.getTitleBar().findViewWithTag("homeButton", UIButton.class));
        this.getTitleBar().setReviewButton((UIButton)this.getTitleBar().findViewWithTag("reviewButton", UIButton.class));
        this.getTitleBar().setSearchButton((UIButton)this.getTitleBar().findViewWithTag("searchButton", UIButton.class));
        this.getTitleBar().setContentsButton((UIButton)this.getTitleBar().findViewWithTag("contentsButton", UIButton.class));
        this.getTitleBar().setMarksButton((UIButton)this.getTitleBar().findViewWithTag("marksButton", UIButton.class));
        this.getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
        this.getTitleBar().getReviewButton().addTargetWithAction(this, "reviewButtonPressed", 2);
        this.getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
        // contentsButtonPressed and marksButtonPressed are also bound to the toolbar's buttons
        // below, so the same handler runs from either bar.
        this.getTitleBar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getTitleBar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);


        this.setPointsBar((PapyrusBookViewPointsBar)this.findViewById(R.id.pointsBar));
        // Points bar parts are searched inside that bar; only its info button calls an action on
        // this controller.
        this.getPointsBar().setTextLabel((UILabel)this.getPointsBar().findViewWithTag("textLabel", UILabel.class));
        this.getPointsBar().setInfoButton((UIButton)this.getPointsBar().findViewWithTag("infoButton", UIButton.class));
        this.getPointsBar().getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", 2);

        this.setAudioBar((PapyrusBookViewAudioBar)this.findViewById(R.id.audioBar));
        // The bar reports to this controller as its delegate, yet its slider and most of its
        // buttons below are routed to the bar itself.
        this.getAudioBar().setDelegate(this);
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
        // The time slider's delegate is the bar, so slider changes are handled there rather than
        // here.
        this.getAudioBar().getTimeSlider().setDelegate(this.getAudioBar());
        this.getAudioBar().getPlayButton().addTargetWithAction(this.getAudioBar(), "playButtonPressed", 2);
        this.getAudioBar().getPauseButton().addTargetWithAction(this.getAudioBar(), "pauseButtonPressed", 2);
        this.getAudioBar().getFastForwardButton().addTargetWithAction(this.getAudioBar(), "fastForwardButtonPressed", 2);
        this.getAudioBar().getFastRewindButton().addTargetWithAction(this.getAudioBar(), "fastRewindButtonPressed", 2);
        // These next and prev actions go to the audio bar's own handlers. They are separate from
        // the toolbar's prevButtonPressed and nextButtonPressed, which are bound to the controller
        // further down.
        this.getAudioBar().getNextButton().addTargetWithAction(this.getAudioBar(), "nextButtonPressed", 2);
        this.getAudioBar().getPrevButton().addTargetWithAction(this.getAudioBar(), "prevButtonPressed", 2);
        this.getAudioBar().getMuteButton().addTargetWithAction(this.getAudioBar(), "muteButtonPressed", 2);
        this.getAudioBar().getUnmuteButton().addTargetWithAction(this.getAudioBar(), "unmuteButtonPressed", 2);
        // The rate view belongs to this controller, so the rate button targets it, not the bar.
        this.getAudioBar().getRateButton().addTargetWithAction(this, "rateButtonPressed", 2);

        this.setContentsView((PapyrusContentsView)this.findViewById(R.id.contentsView));
        this.getContentsView().setDelegate(this);
        // Detached right after its delegate is set. The child lookups that follow still work
        // because they search inside the contents view itself, not the screen.
        this.getContentsView().removeFromSuperview();
        // These one-argument lookups return an untyped view that the casts narrow, so a tag on the
        // wrong kind of view fails at the cast.
        this.getContentsView().setContentView((UIView) this.getContentsView().findViewWithTag("contentView"));
        this.getContentsView().setTitleBar((UIView) this.getContentsView().findViewWithTag("titleBar"));
        this.getContentsView().setTitleLabel((UILabel) this.getContentsView().findViewWithTag("titleLabel"));
        this.getContentsView().setCloseButton((UIButton) this.getContentsView().findViewWithTag("closeButton"));
        this.getContentsView().setContentsTable((UITableView) this.getContentsView().findViewWithTag("contentsTable"));
        // The contents view serves its own table as delegate and data source, and it handles its
        // own close button.
        this.getContentsView().getContentsTable().setDelegate(this.getContentsView());
        this.getContentsView().getContentsTable().setDataSource(this.getContentsView());
        this.getContentsView().getCloseButton().addTargetWithAction(this.getContentsView(), "closeButtonPressed", 2);

        // The settings and search views are the ones built in code; as the book reader's, they
        // report to (and the search view asks) this controller.
        this.getSettingsView().setDelegate(this);
        this.getSearchView().setDelegate(this);
        this.getSearchView().setDataSource(this);

        // Only the delegate is set before detaching; no children of the marks view are looked up
        // here.
        this.setAudioMarksView((PapyrusAudioMarksView)this.findViewById(R.id.audioMarksView));
        this.getAudioMarksView().setDelegate(this);
        this.getAudioMarksView().removeFromSuperview();

        this.setToolbar((PapyrusBookViewToolbar)this.findViewById(R.id.toolbar));
        this.getToolbar().setDelegate(this);
        // Toolbar lookups are scoped to the toolbar, so its prevButton and nextButton tags do not
        // pick up the audio bar's buttons with the same tags.
        this.getToolbar().setPageInfoView((UIView)this.getToolbar().findViewWithTag("pageInfoView", UIView.class));
        this.getToolbar().setTitleLabel((UILabel)this.getToolbar().findViewWithTag("titleLabel", UILabel.class));
        this.getToolbar().setPageNoLabel((UILabel)this.getToolbar().findViewWithTag("pageNoLabel", UILabel.class));
        this.getToolbar().setButtonGroup((UIView)this.getToolbar().findViewWithTag("buttonGroup", UIView.class));
        this.getToolbar().setPageNavigation((UIView)this.getToolbar().findViewWithTag("pageNavigation", UIView.class));
        this.getToolbar().setContentsButton((UIButton)this.getToolbar().findViewWithTag("contentsButton", UIButton.class));
        this.getToolbar().setMarksButton((UIButton)this.getToolbar().findViewWithTag("marksButton", UIButton.class));
        this.getToolbar().setPrevButton((UIButton)this.getToolbar().findViewWithTag("prevButton", UIButton.class));
        this.getToolbar().setNextButton((UIButton)this.getToolbar().findViewWithTag("nextButton", UIButton.class));
        this.getToolbar().setRotateLockButton((UIButton)this.getToolbar().findViewWithTag("rotateLockButton", UIButton.class));
        this.getToolbar().setRotateUnlockButton((UIButton)this.getToolbar().findViewWithTag("rotateUnlockButton", UIButton.class));
        this.getToolbar().setBookmarkButton((UIButton)this.getToolbar().findViewWithTag("bookmarkButton", UIButton.class));
        this.getToolbar().setSpeechButtonGroup((UIView)this.getToolbar().findViewWithTag("speechButtonGroup", UIView.class));
        this.getToolbar().setSpeechStartButton((UIButton)this.getToolbar().findViewWithTag("speechStartButton", UIButton.class));
        this.getToolbar().setSpeechStopButton((UIButton)this.getToolbar().findViewWithTag("speechStopButton", UIButton.class));
        this.getToolbar().setSettingsButton((UIButton)this.getToolbar().findViewWithTag("settingsButton", UIButton.class));
        this.getToolbar().setHistoryBackButton((UIButton)this.getToolbar().findViewWithTag("historyBackButton", UIButton.class));
        this.getToolbar().setPrevContentsButton((UIButton)this.getToolbar().findViewWithTag("prevContentsButton", UIButton.class));
        this.getToolbar().setNextContentsButton((UIButton)this.getToolbar().findViewWithTag("nextContentsButton", UIButton.class));
        this.getToolbar().setPageSlider((UISlider)this.getToolbar().findViewWithTag("pageSlider", UISlider.class));
        // The page slider reports to the toolbar, while every toolbar button below calls an action
        // on this controller.
        this.getToolbar().getPageSlider().setDelegate(this.getToolbar());
        this.getToolbar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getToolbar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);
        // These are controller actions, not the audio bar's handlers of the same names bound
        // above.
        this.getToolbar().getPrevButton().addTargetWithAction(this, "prevButtonPressed", 2);
        this.getToolbar().getNextButton().addTargetWithAction(this, "nextButtonPressed", 2);
        this.getToolbar().getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", 2);
        this.getToolbar().getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", 2);
        this.getToolbar().getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", 2);
        this.getToolbar().getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", 2);
        this.getToolbar().getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", 2);
        this.getToolbar().getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", 2);
        this.getToolbar().getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", 2);
        this.getToolbar().getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", 2);
        this.getToolbar().getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", 2);

        // On tablets, the page info view, title label and page number label assigned above are
        // replaced by views found by id on the whole screen, outside the toolbar. This block must
        // stay after the toolbar lookups, or those lookups would overwrite it. For example, on a
        // tablet getToolbar().getTitleLabel() ends up as R.id.pageInfoView_titleLabel, while on a
        // phone it stays the toolbar's titleLabel tag.
        if ( BaseKit.isTablet() ) {
            this.getToolbar().setPageInfoView((UIView) this.findViewById(R.id.pageInfoView));
            this.getToolbar().setTitleLabel((UILabel) this.findViewById(R.id.pageInfoView_titleLabel));
            this.getToolbar().setPageNoLabel((UILabel) this.findViewById(R.id.pageInfoView_pageNoLabel));
        }

        // The content, label and animating image are wired first, and only then is the view
        // detached from the layout.
        this.setMessageView((PapyrusMessageView)this.findViewById(R.id.messageView));
        this.getMessageView().setContentView((UIView)this.getMessageView().findViewWithTag("contentView", UIView.class));
        this.getMessageView().setMessageLabel((UILabel)this.getMessageView().findViewWithTag("messageLabel", UILabel.class));
        this.getMessageView().setAnimatingView((UIImageView)this.getMessageView().findViewWithTag("animatingView", UIImageView.class));
        this.getMessageView().removeFromSuperview();
    }
}
