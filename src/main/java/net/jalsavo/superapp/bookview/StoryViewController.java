/*
 * Builds the story reader's view tree in loadView. After the base load it takes some parts from
 * the layout by resource id and creates the rest in code, filling each part's subviews by tag.
 * This controller becomes delegate and data source of the book view and search view, and delegate
 * of the audio bar, settings view and toolbar. The toolbar and thumbnails view are attached to the
 * layout's root view group, while the message view is detached from its parent.
 */
package net.jalsavo.superapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusStoryViewController;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.superapp.R;

/**
 * 스토리뷰 컨트롤러
 */
public class StoryViewController extends PapyrusStoryViewController {

    @Override
	public void loadView(Bundle bundle) {
        super.loadView(bundle);

        // android.R.id.content is the platform's container for activity content, and its first
        // child is the root of the inflated layout. That root receives the toolbar and thumbnails
        // view below, and the cast assumes it is a ViewGroup.
        ViewGroup contentLayout = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

        setBookView((PapyrusBookView)findViewById(R.id.bookView));
        getBookView().setDelegate(this);
        getBookView().setDataSource(this);
        
        // The brightness mask is created in code and is not added to any parent here.
        setBrightnessMask(new BKView(this));

        setTitleBar((PapyrusBookViewTitleBar)findViewById(R.id.titleBar));
        // Each title bar part is set before its getter is used to attach an action, so these
        // setters must stay ahead of the addTargetWithAction calls.
        getTitleBar().setContentView((UIView)getTitleBar().findViewWithTag("contentView", UIView.class));
        getTitleBar().setTitleLabel((UILabel)getTitleBar().findViewWithTag("titleLabel", UILabel.class));
        getTitleBar().setHomeButton((UIButton)getTitleBar().findViewWithTag("homeButton", UIButton.class));
        getTitleBar().setSearchButton((UIButton)getTitleBar().findViewWithTag("searchButton", UIButton.class));
        getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
        getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
        
        // The points, exam and video bars are built in code. Unlike the title and audio bars, they
        // are not taken from the layout or attached to a parent here.
        setPointsBar(new PapyrusBookViewPointsBar(this));

        setExamBar(new PapyrusBookViewExamBar(this));

        setVideoBar(new PapyrusBookViewVideoBar(this));
        
        setAudioBar((PapyrusBookViewAudioBar)findViewById(R.id.audioBar));
        getAudioBar().setTimeSlider((UISlider)getAudioBar().findViewWithTag("timeSlider", UISlider.class));
        getAudioBar().setPlayingTimeLabel((UILabel)getAudioBar().findViewWithTag("playingTimeLabel", UILabel.class));
        getAudioBar().setDuringTimeLabel((UILabel)getAudioBar().findViewWithTag("duringTimeLabel", UILabel.class));
        getAudioBar().setPlayButton((UIButton)getAudioBar().findViewWithTag("playButton", UIButton.class));
        getAudioBar().setPauseButton((UIButton)getAudioBar().findViewWithTag("pauseButton", UIButton.class));
        getAudioBar().setFastForwardButton((UIButton)getAudioBar().findViewWithTag("fastForwardButton", UIButton.class));
        getAudioBar().setFastRewindButton((UIButton)getAudioBar().findViewWithTag("fastRewindButton", UIButton.class));
        getAudioBar().setNextButton((UIButton)getAudioBar().findViewWithTag("nextButton", UIButton.class));
        getAudioBar().setPrevButton((UIButton)getAudioBar().findViewWithTag("prevButton", UIButton.class));
        getAudioBar().setMuteButton((UIButton)getAudioBar().findViewWithTag("muteButton", UIButton.class));
        getAudioBar().setUnmuteButton((UIButton)getAudioBar().findViewWithTag("unmuteButton", UIButton.class));
        getAudioBar().setRateButton((UIButton)getAudioBar().findViewWithTag("rateButton", UIButton.class));
        // These transport buttons report to the audio bar itself, not to this controller.
        getAudioBar().getPlayButton().addTargetWithAction(getAudioBar(), "playButtonPressed", 2);
        getAudioBar().getPauseButton().addTargetWithAction(getAudioBar(), "pauseButtonPressed", 2);
        getAudioBar().getFastForwardButton().addTargetWithAction(getAudioBar(), "fastForwardButtonPressed", 2);
        getAudioBar().getFastRewindButton().addTargetWithAction(getAudioBar(), "fastRewindButtonPressed", 2);
        getAudioBar().getNextButton().addTargetWithAction(getAudioBar(), "nextButtonPressed", 2);
        getAudioBar().getPrevButton().addTargetWithAction(getAudioBar(), "prevButtonPressed", 2);
        getAudioBar().getMuteButton().addTargetWithAction(getAudioBar(), "muteButtonPressed", 2);
        getAudioBar().getUnmuteButton().addTargetWithAction(getAudioBar(), "unmuteButtonPressed", 2);
        // The rate view belongs to this controller, so the rate button targets it, not the bar.
        getAudioBar().getRateButton().addTargetWithAction(this, "rateButtonPressed", 2);
        // The bar reports to this controller, while the time slider reports to the bar rather than
        // straight to the controller.
        getAudioBar().setDelegate(this);
        getAudioBar().getTimeSlider().setDelegate(getAudioBar());

        // The settings view comes from the layout and is cast to the book settings type.
        setSettingsView((PapyrusBookSettingsView) findViewById(R.id.settingsView));
        getSettingsView().setDelegate(this);

        setSearchView(new PapyrusSearchView(this));
        // As the book reader's search view, this one reports to and asks this controller.
        getSearchView().setDelegate(this);
        getSearchView().setDataSource(this);
        // Contents and marks views are created in code with no delegate set here.
        setContentsView(new PapyrusContentsView(this));
        setMarksView(new PapyrusMarksView(this));
        
        setToolbar(new PapyrusBookViewToolbar(this));
        getToolbar().setDelegate(this);
        // Alpha 0 and hidden together keep the toolbar invisible once it joins the layout.
        getToolbar().setAlpha(0.0f);
        // The shared reader code lays the toolbar out at the bottom of its parent, so it joins
        // the content layout; the story shows its title bar, thumbnails and settings instead.
        contentLayout.addView(getToolbar());
        getToolbar().setHidden(true);

        setThumbnailsView((PapyrusThumbnailsView)findViewById(R.id.thumbnailsView));
        // The thumbnails view's tile view takes the thumbnails view as both its data source and
        // its delegate.
        getThumbnailsView().getTileView().setDataSource(getThumbnailsView());
        getThumbnailsView().getTileView().setDelegate(getThumbnailsView());
        // A view can have only one parent, and ViewGroup.addView throws IllegalStateException for
        // a child that already has one. The thumbnails view is therefore detached from its
        // inflated parent before moving to the layout root.
        getThumbnailsView().removeFromSuperview();
        contentLayout.addView(getThumbnailsView());

        setMessageView((PapyrusMessageView)findViewById(R.id.messageView));
        getMessageView().setContentView((UIView)getMessageView().findViewWithTag("contentView", UIView.class));
        getMessageView().setMessageLabel((UILabel)getMessageView().findViewWithTag("messageLabel", UILabel.class));
        getMessageView().setAnimatingView((UIImageView)getMessageView().findViewWithTag("animatingView", UIImageView.class));
        // The message view is bound to its tagged parts and then detached; this method does not
        // re-add it.
        getMessageView().removeFromSuperview();
    }

}
