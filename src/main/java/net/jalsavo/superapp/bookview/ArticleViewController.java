/*
 * Wires the reader screen in one pass after the base load. Each panel is found by id and passed to
 * its setter on the controller, and its own children are then found by tag and set on that panel.
 * Buttons are bound by handler name either to this controller or to the panel that owns them, and
 * sliders, lists and tables get delegates along the same lines. Each getter reads back the setter
 * just above it, so the order inside each block matters. The contents, marks and message views are
 * detached, but the controller keeps them.
 */
package net.jalsavo.superapp.bookview;

import android.os.Bundle;

import java.util.ArrayList;

import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKSearchResultListView;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKTableView;
import net.jalsavo.basekit.BKVideoView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusArticleViewController;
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
import net.jalsavo.superapp.R;

public class ArticleViewController extends PapyrusArticleViewController
{
    @Override
    public void loadView(Bundle savedInstanceState)
    {
        // Runs before every lookup and binding below.
        super.loadView(savedInstanceState);

        this.setBookView(       (PapyrusBookView)               this.findViewById(R.id.bookView)                  );
        // This controller serves as both delegate and data source of the book view.
        this.getBookView().setDelegate(this);
        this.getBookView().setDataSource(this);
        this.setBrightnessMask( (UIView)                        this.findViewById(R.id.brightnessMask)            );
        // Interaction is switched off on the mask here, and nothing later in this method turns it
        // back on.
        this.getBrightnessMask().setUserInteractionEnabled(false);
        this.setTitleBar(       (PapyrusBookViewTitleBar)       this.findViewById(R.id.titleBar)                  );
        // Tags are searched inside the title bar itself, so a tag such as contentView can recur in
        // the search, contents and message views without the lookups mixing them up.
        this.getTitleBar().setContentView(      (UIView)        this.getTitleBar().findViewWithTag("contentView",   UIView.class)   );
        this.getTitleBar().setTitleLabel(       (UILabel)       this.getTitleBar().findViewWithTag("titleLabel",    UILabel.class)  );
        this.getTitleBar().setHomeButton(       (UIButton)      this.getTitleBar().findViewWithTag("homeButton",    UIButton.class) );
        this.getTitleBar().setReviewButton(     (UIButton)      this.getTitleBar().findViewWithTag("reviewButton",  UIButton.class) );
        this.getTitleBar().setSearchButton(     (UIButton)      this.getTitleBar().findViewWithTag("searchButton",  UIButton.class) );
        this.getTitleBar().setContentsButton(   (UIButton)      this.getTitleBar().findViewWithTag("contentsButton", UIButton.class) );
        this.getTitleBar().setMarksButton(      (UIButton)      this.getTitleBar().findViewWithTag("marksButton",   UIButton.class) );
        // Buttons are wired only after their setters above, because each getter reads back the
        // view set there. Handlers are given as strings, so renaming a handler method does not
        // update these calls. Every binding in this method passes the same value 2.
        this.getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
        this.getTitleBar().getReviewButton().addTargetWithAction(this, "reviewButtonPressed", 2);
        this.getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
        // The toolbar's contents and marks buttons use the same handler names, so either bar's
        // button runs the same controller method.
        this.getTitleBar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getTitleBar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);

        this.setPointsBar(      (PapyrusBookViewPointsBar)      this.findViewById(R.id.pointsBar)                 );
        this.getPointsBar().setTextLabel(       (UILabel)       this.getPointsBar().findViewWithTag("textLabel",    UILabel.class)  );
        this.getPointsBar().setInfoButton(      (UIButton)      this.getPointsBar().findViewWithTag("infoButton",   UIButton.class) );
        // The info button is the only control on the points bar that gets a handler, and it goes
        // to this controller.
        this.getPointsBar().getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", 2);

        this.setExamBar(        (PapyrusBookViewExamBar)        this.findViewById(R.id.examBar)                   );
        this.getExamBar().setTextLabel(         (UILabel)       this.getExamBar().findViewWithTag("textLabel",      UILabel.class)  );
        this.getExamBar().setStopButton(        (UIButton)      this.getExamBar().findViewWithTag("stopButton",     UIButton.class) );
        // The stop button goes to this controller, not to the exam bar that holds it.
        this.getExamBar().getStopButton().addTargetWithAction(this, "stopExamButtonPressed", 2);

        this.setVideoBar(       (PapyrusBookViewVideoBar)       this.findViewById(R.id.videoBar)                  );
        // The controller is the video bar's delegate. The time slider and, as the audio bar's, the
        // play and pause buttons report to the bar itself.
        this.getVideoBar().setDelegate(this);
        this.getVideoBar().setVideoView(        (BKVideoView)   this.getVideoBar().findViewWithTag("videoView",         BKVideoView.class) );
        this.getVideoBar().setControlBar(       (UIView)        this.getVideoBar().findViewWithTag("controlBar",        UIView.class)      );
        this.getVideoBar().setTimeSlider(       (UISlider)      this.getVideoBar().findViewWithTag("timeSlider",        UISlider.class)    );
        this.getVideoBar().setPlayingTimeLabel( (UILabel)       this.getVideoBar().findViewWithTag("playingTimeLabel",  UILabel.class)     );
        this.getVideoBar().setDuringTimeLabel(  (UILabel)       this.getVideoBar().findViewWithTag("duringTimeLabel",   UILabel.class)     );
        this.getVideoBar().setPlayButton(       (UIButton)      this.getVideoBar().findViewWithTag("playButton",        UIButton.class)    );
        this.getVideoBar().setPauseButton(      (UIButton)      this.getVideoBar().findViewWithTag("pauseButton",       UIButton.class)    );
        this.getVideoBar().getTimeSlider().setDelegate(this.getVideoBar());
        this.getVideoBar().getPlayButton().addTargetWithAction(this.getVideoBar(), "playButtonPressed", 2);
        this.getVideoBar().getPauseButton().addTargetWithAction(this.getVideoBar(), "pauseButtonPressed", 2);

        // The audio bar follows the video bar's pattern: this controller is its delegate, while
        // its own controls are wired to the bar.
        this.setAudioBar(       (PapyrusBookViewAudioBar)       this.findViewById(R.id.audioBar)                  );
        this.getAudioBar().setDelegate(this);
        this.getAudioBar().setTimeSlider(       (UISlider)      this.getAudioBar().findViewWithTag("timeSlider",        UISlider.class)    );
        this.getAudioBar().setPlayingTimeLabel( (UILabel)       this.getAudioBar().findViewWithTag("playingTimeLabel",  UILabel.class)     );
        this.getAudioBar().setDuringTimeLabel(  (UILabel)       this.getAudioBar().findViewWithTag("duringTimeLabel",   UILabel.class)     );
        this.getAudioBar().setPlayButton(       (UIButton)      this.getAudioBar().findViewWithTag("playButton",        UIButton.class)    );
        this.getAudioBar().setPauseButton(      (UIButton)      this.getAudioBar().findViewWithTag("pauseButton",       UIButton.class)    );
        this.getAudioBar().setFastForwardButton((UIButton)      this.getAudioBar().findViewWithTag("fastForwardButton", UIButton.class)    );
        this.getAudioBar().setFastRewindButton( (UIButton)      this.getAudioBar().findViewWithTag("fastRewindButton",  UIButton.class)    );
        this.getAudioBar().setNextButton(       (UIButton)      this.getAudioBar().findViewWithTag("nextButton",        UIButton.class)    );
        this.getAudioBar().setPrevButton(       (UIButton)      this.getAudioBar().findViewWithTag("prevButton",        UIButton.class)    );
        // Mute and unmute are separate buttons, and each gets its own handler on the bar below.
        this.getAudioBar().setMuteButton(       (UIButton)      this.getAudioBar().findViewWithTag("muteButton",        UIButton.class)    );
        this.getAudioBar().setUnmuteButton(     (UIButton)      this.getAudioBar().findViewWithTag("unmuteButton",      UIButton.class)    );

        this.getAudioBar().setRateButton(       (UIButton)      this.getAudioBar().findViewWithTag("rateButton",        UIButton.class)    );
        // The slider and every button except rate report to the audio bar.
        this.getAudioBar().getTimeSlider().setDelegate(this.getAudioBar());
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

        this.setSettingsView(   (PapyrusBookSettingsView)       this.findViewById(R.id.settingsView)              );
        // Only the delegate is set on the settings view, and none of its children are bound in
        // this method.
        this.getSettingsView().setDelegate(this);
        this.setSearchView(     (PapyrusSearchView)             this.findViewById(R.id.searchView)                );
        // This controller is both delegate and data source of the search view, but the parts
        // inside it are chained to each other below.
        this.getSearchView().setDelegate(this);
        this.getSearchView().setDataSource(this);
        this.getSearchView().setContentView(    (UIView)        this.getSearchView().findViewWithTag("contentView", UIView.class)          );
        this.getSearchView().setTitleBar(       (UIView)        this.getSearchView().findViewWithTag("titleBar",    UIView.class)          );
        this.getSearchView().setSearchBar(      (BKSearchBarView) this.getSearchView().findViewWithTag("searchBar",     BKSearchBarView.class) );
        this.getSearchView().setResultList(     (BKSearchResultListView) this.getSearchView().findViewWithTag("resultList",  BKSearchResultListView.class) );
        this.getSearchView().setWebView(        (BKWebView)     this.getSearchView().findViewWithTag("webView",     BKWebView.class)       );
        this.getSearchView().setTabMenu(        (BKTabMenuView) this.getSearchView().findViewWithTag("tabMenu",     BKTabMenuView.class)   );
        this.getSearchView().setCloseButton(    (UIButton)      this.getSearchView().findViewWithTag("closeButton", UIButton.class)        );

        // The search bar reports straight to this controller, skipping the search view that
        // contains it.
        this.getSearchView().getSearchBar().setDelegate(this);
        this.getSearchView().getSearchBar().setKeywordField(    (UITextField)   this.getSearchView().getSearchBar().findViewWithTag("keywordField", UITextField.class));
        this.getSearchView().getSearchBar().setClearButton(     (UIButton)      this.getSearchView().getSearchBar().findViewWithTag("clearButton", UIButton.class));
        // The clear button's handler runs on the search bar, not on the search view or this
        // controller.
        this.getSearchView().getSearchBar().getClearButton().addTargetWithAction(this.getSearchView().getSearchBar(), "clearButtonPressed", 2);
        this.getSearchView().getSearchBar().setQueryIcon(       (UIImageView)   this.getSearchView().getSearchBar().findViewWithTag("queryIcon", UIImageView.class));
        this.getSearchView().getSearchBar().setBackgroundView(  (UIImageView)   this.getSearchView().getSearchBar().findViewWithTag("backgroundView", UIImageView.class));
        this.getSearchView().getSearchBar().setBlankImageView(  (UIImageView)   this.getSearchView().getSearchBar().findViewWithTag("blankImageView", UIImageView.class));

        // Results form a chain: the result list answers to the search view, and the list's table
        // answers to the list, so each level serves the one inside it.
        this.getSearchView().getResultList().setDelegate(this.getSearchView());
        this.getSearchView().getResultList().setDataSource(this.getSearchView());
        this.getSearchView().getResultList().setResultTable((UITableView) this.getSearchView().getResultList().findViewWithTag("resultTable", BKTableView.class));
        this.getSearchView().getResultList().getResultTable().setDelegate(this.getSearchView().getResultList());
        this.getSearchView().getResultList().getResultTable().setDataSource(this.getSearchView().getResultList());

        // The order of the adds fixes each button's index: 0 bookButton, 1 dictionaryButton, 2
        // googleButton, 3 youtubeButton. Each get right after an add reads back that same button.
        ArrayList<UIButton> buttons = new ArrayList<UIButton>();

        buttons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("bookButton", UIButton.class));
        // All four tab buttons share one handler on the tab menu, and the list passed to
        // setButtons is the only per-button data this method supplies.
        buttons.get(0).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        buttons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("dictionaryButton", UIButton.class));
        buttons.get(1).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        buttons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("googleButton", UIButton.class));
        buttons.get(2).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        buttons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("youtubeButton", UIButton.class));
        buttons.get(3).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);

        this.getSearchView().getTabMenu().setButtons(buttons);
        // The tab menu's delegate is the search view, not this controller.
        this.getSearchView().getTabMenu().setDelegate(this.getSearchView());
        // The search view's close handler runs on the search view itself.
        this.getSearchView().getCloseButton().addTargetWithAction(this.getSearchView(), "closeButtonPressed", 2);

        this.setContentsView(   (PapyrusContentsView)           this.findViewById(R.id.contentsView)              );
        this.getContentsView().setDelegate(this);
        // Detached right after the setter above stores it, so the controller holds the only
        // reference kept here. The tag lookups that follow run on the detached view.
        this.getContentsView().removeFromSuperview();
        // Unlike the other panels, these lookups pass no class and cast the result directly, so a
        // tag on a view of the wrong type fails here with a ClassCastException.
        this.getContentsView().setContentView((UIView) this.getContentsView().findViewWithTag("contentView"));
        this.getContentsView().setTitleBar((UIView) this.getContentsView().findViewWithTag("titleBar"));
        this.getContentsView().setTitleLabel((UILabel) this.getContentsView().findViewWithTag("titleLabel"));
        this.getContentsView().setCloseButton((UIButton) this.getContentsView().findViewWithTag("closeButton"));
        this.getContentsView().setContentsTable((UITableView) this.getContentsView().findViewWithTag("contentsTable"));
        // The table reports to the contents view, and the close button below targets it too, so
        // closing the contents is handled by that view, not this controller.
        this.getContentsView().getContentsTable().setDelegate(this.getContentsView());
        this.getContentsView().getContentsTable().setDataSource(this.getContentsView());
        this.getContentsView().getCloseButton().addTargetWithAction(this.getContentsView(), "closeButtonPressed", 2);
        this.setMarksView(      (PapyrusMarksView)              this.findViewById(R.id.marksView)                 );
        this.getMarksView().setDelegate(this);
        this.getMarksView().removeFromSuperview();
        // The marks view's children are bound by one static helper instead of setters here, and
        // this runs after the view is detached.
        PapyrusMarksView.bindSubviews(this.getMarksView());
        this.setToolbar(        (PapyrusBookViewToolbar)        this.findViewById(R.id.toolbar)                   );
        // This controller is the toolbar's delegate and receives every toolbar button below.
        this.getToolbar().setDelegate(this);
        this.getToolbar().setPageInfoView(      (UIView)        this.getToolbar().findViewWithTag("pageInfoView",       UIView.class)       );
        this.getToolbar().setTitleLabel(        (UILabel)       this.getToolbar().findViewWithTag("titleLabel",         UILabel.class)      );
        this.getToolbar().setPageNoLabel(       (UILabel)       this.getToolbar().findViewWithTag("pageNoLabel",        UILabel.class)      );
        this.getToolbar().setButtonGroup(       (UIView)        this.getToolbar().findViewWithTag("buttonGroup",        UIView.class)       );
        this.getToolbar().setPageNavigation(    (UIView)        this.getToolbar().findViewWithTag("pageNavigation",     UIView.class)       );
        this.getToolbar().setContentsButton(    (UIButton)      this.getToolbar().findViewWithTag("contentsButton",     UIButton.class)     );
        this.getToolbar().setMarksButton(       (UIButton)      this.getToolbar().findViewWithTag("marksButton",        UIButton.class)     );
        this.getToolbar().setPrevButton(        (UIButton)      this.getToolbar().findViewWithTag("prevButton",         UIButton.class)     );
        this.getToolbar().setNextButton(        (UIButton)      this.getToolbar().findViewWithTag("nextButton",         UIButton.class)     );
        this.getToolbar().setRotateLockButton(  (UIButton)      this.getToolbar().findViewWithTag("rotateLockButton",   UIButton.class)     );
        this.getToolbar().setRotateUnlockButton((UIButton)      this.getToolbar().findViewWithTag("rotateUnlockButton", UIButton.class)     );
        this.getToolbar().setBookmarkButton(    (UIButton)      this.getToolbar().findViewWithTag("bookmarkButton",     UIButton.class)     );
        this.getToolbar().setSpeechButtonGroup( (UIView)        this.getToolbar().findViewWithTag("speechButtonGroup",  UIView.class)       );
        this.getToolbar().setSpeechStartButton( (UIButton)      this.getToolbar().findViewWithTag("speechStartButton",  UIButton.class)     );
        this.getToolbar().setSpeechStopButton(  (UIButton)      this.getToolbar().findViewWithTag("speechStopButton",   UIButton.class)     );
        this.getToolbar().setSettingsButton(    (UIButton)      this.getToolbar().findViewWithTag("settingsButton",     UIButton.class)     );
        this.getToolbar().setHistoryBackButton(    (UIButton)   this.getToolbar().findViewWithTag("historyBackButton",     UIButton.class)     );
        this.getToolbar().setPrevContentsButton(    (UIButton)  this.getToolbar().findViewWithTag("prevContentsButton",     UIButton.class)     );
        this.getToolbar().setNextContentsButton(    (UIButton)  this.getToolbar().findViewWithTag("nextContentsButton",     UIButton.class)     );
        this.getToolbar().setPageSlider(        (UISlider)      this.getToolbar().findViewWithTag("pageSlider",         UISlider.class)     );

        // The page slider reports to the toolbar itself, unlike the buttons.
        this.getToolbar().getPageSlider().setDelegate(this.getToolbar());
        this.getToolbar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getToolbar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);
        this.getToolbar().getPrevButton().addTargetWithAction(this, "prevButtonPressed", 2);
        this.getToolbar().getNextButton().addTargetWithAction(this, "nextButtonPressed", 2);
        this.getToolbar().getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", 2);
        this.getToolbar().getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", 2);
        this.getToolbar().getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", 2);
        this.getToolbar().getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", 2);
        this.getToolbar().getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", 2);
        this.getToolbar().getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", 2);
        this.getToolbar().getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", 2);
        this.getToolbar().getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", 2);
        this.getToolbar().getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", 2);
        // This block must follow the tag lookups above so that its three views replace them; moved
        // earlier, it would be overwritten by the toolbar's own views.
        if (BaseKit.isTablet()) {
            // タブレットではページ情報Viewをツールバーの外から取得する
            this.getToolbar().setPageInfoView((UIView)    this.findViewById(R.id.pageInfoView));
            this.getToolbar().setTitleLabel((UILabel)     this.findViewById(R.id.pageInfoView_titleLabel));
            this.getToolbar().setPageNoLabel((UILabel)    this.findViewById(R.id.pageInfoView_pageNoLabel));
        }

        // The message view is bound last and gets no delegate or button handlers here.
        this.setMessageView(    (PapyrusMessageView)    this.findViewById(R.id.messageView)               );
        this.getMessageView().setContentView(    (UIView)   this.getMessageView().findViewWithTag("contentView", UIView.class)       );
        this.getMessageView().setMessageLabel(   (UILabel)  this.getMessageView().findViewWithTag("messageLabel", UILabel.class)       );
        this.getMessageView().setAnimatingView(  (UIImageView)  this.getMessageView().findViewWithTag("animatingView", UIImageView.class) );
        // Detached only after its three children are bound; the controller keeps it through the
        // setter above.
        this.getMessageView().removeFromSuperview();
    }
}
