/*
 * Binds the book reader screen once the base controller has loaded. Each bar and panel is found in
 * the layout by resource id and stored through the inherited setters. The parts inside each one
 * are found by string tag within that bar or panel. Delegates, data sources and button targets are
 * then set, so a touch goes either straight to this controller or to the owning bar or panel,
 * which reports up through its own delegate. Each getter here returns what an earlier setter in
 * the same method stored, so a block must come after the setter it reads from. The contents, marks
 * and message panels are removed from the view tree after binding and are reached only through
 * their getters.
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
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewController;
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

/**
 * Declares no fields of its own and adds only loadView. Action names passed with this as target,
 * such as homeButtonPressed or rateButtonPressed, are not declared in this class, so they must
 * exist on PapyrusBookViewController or above it.
 */
public class BookViewController extends PapyrusBookViewController {

    /**
     * Everything is bound in one pass. Each chain of the form getX().findViewWithTag(...) or
     * getX().getY() needs setX, and setY where one is used, to have run first, so moving a block
     * above the setter it reads from breaks that chain.
     */
    @Override
    public void loadView(Bundle bundle) {
        // Runs the base class's loading before any view is looked up or attached to its
        // properties.
        super.loadView(bundle);

        /* <net.jalsavo.papyrus.PapyrusBookView> */
        this.setBookView((PapyrusBookView) findViewById(R.id.bookView));
        // The book view gets this controller both as delegate and as data source, so it reports
        // events and asks for its data from the same object.
        this.getBookView().setDelegate(this);
        this.getBookView().setDataSource(this);

        // The brightness mask is a plain UIView found by id. No part lookup or handler is attached
        // to it here.
        this.setBrightnessMask((UIView) findViewById(R.id.brightnessMask));
        // User interaction is switched off on the mask, so it does not take touches itself.
        this.getBrightnessMask().setUserInteractionEnabled(false);

        /* <net.jalsavo.papyrus.PapyrusBookViewTitleBar> */
        this.setTitleBar((PapyrusBookViewTitleBar) findViewById(R.id.titleBar));
        // Title bar parts are looked up by tag inside the bar itself. A tag only has to be unique
        // within its own bar; the points bar and the exam bar, for example, both use "textLabel".
        this.getTitleBar().setContentView((UIView) this.getTitleBar().findViewWithTag("contentView", UIView.class));
        this.getTitleBar().setTitleLabel((UILabel) this.getTitleBar().findViewWithTag("titleLabel", UILabel.class));
        this.getTitleBar().setContentsButton((UIButton) this.getTitleBar().findViewWithTag("contentsButton", UIButton.class));
        this.getTitleBar().setMarksButton((UIButton) this.getTitleBar().findViewWithTag("marksButton", UIButton.class));

        // Home, review and search are stored on the bar before the addTargetWithAction calls
        // below, which read them back through the bar's getters.
        this.getTitleBar().setHomeButton((UIButton) this.getTitleBar().findViewWithTag("homeButton", UIButton.class));
        this.getTitleBar().setReviewButton((UIButton) this.getTitleBar().findViewWithTag("reviewButton", UIButton.class));
        this.getTitleBar().setSearchButton((UIButton) this.getTitleBar().findViewWithTag("searchButton", UIButton.class));
        this.getTitleBar().setContentsButton((UIButton) this.getTitleBar().findViewWithTag("contentsButton", UIButton.class));
        this.getTitleBar().setMarksButton((UIButton) this.getTitleBar().findViewWithTag("marksButton", UIButton.class));
        // Each title bar button gets this controller as target and its handler as a string name,
        // with the value 2 used for every button in this method. Renaming a handler method without
        // changing its string here silently breaks the link.
        this.getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
        this.getTitleBar().getReviewButton().addTargetWithAction(this, "reviewButtonPressed", 2);
        this.getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
        // The toolbar's contents and marks buttons call these same two handlers, so
        // either bar opens the same panel.
        this.getTitleBar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getTitleBar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusBookViewPointsBar> */
        this.setPointsBar((PapyrusBookViewPointsBar) findViewById(R.id.pointsBar));
        // The points bar has only a text label and an info button. Only the button gets a handler,
        // and it goes to this controller.
        this.getPointsBar().setTextLabel((UILabel) this.getPointsBar().findViewWithTag("textLabel", UILabel.class));
        this.getPointsBar().setInfoButton((UIButton) this.getPointsBar().findViewWithTag("infoButton", UIButton.class));
        this.getPointsBar().getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusBookViewExamBar> */
        this.setExamBar((PapyrusBookViewExamBar) findViewById(R.id.examBar));
        // The exam bar has the same shape as the points bar. Its stop button calls
        // stopExamButtonPressed on this controller.
        this.getExamBar().setTextLabel((UILabel) this.getExamBar().findViewWithTag("textLabel", UILabel.class));
        this.getExamBar().setStopButton((UIButton) this.getExamBar().findViewWithTag("stopButton", UIButton.class));
        this.getExamBar().getStopButton().addTargetWithAction(this, "stopExamButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusBookViewVideoBar> */
        this.setVideoBar((PapyrusBookViewVideoBar) findViewById(R.id.videoBar));
        // The video bar reports to this controller as delegate, while its own play, pause and
        // slider controls are wired to the bar further down.
        this.getVideoBar().setDelegate(this);
        // The video view, control bar, time slider, the two time labels and the play and pause
        // buttons are all found by tag inside the video bar.
        this.getVideoBar().setVideoView((BKVideoView) this.getVideoBar().findViewWithTag("videoView", BKVideoView.class));
        this.getVideoBar().setControlBar((UIView) this.getVideoBar().findViewWithTag("controlBar", UIView.class));
        this.getVideoBar().setTimeSlider((UISlider) this.getVideoBar().findViewWithTag("timeSlider", UISlider.class));
        this.getVideoBar().setPlayingTimeLabel((UILabel) this.getVideoBar().findViewWithTag("playingTimeLabel", UILabel.class));
        this.getVideoBar().setDuringTimeLabel((UILabel) this.getVideoBar().findViewWithTag("duringTimeLabel", UILabel.class));
        this.getVideoBar().setPlayButton((UIButton) this.getVideoBar().findViewWithTag("playButton", UIButton.class));
        this.getVideoBar().setPauseButton((UIButton) this.getVideoBar().findViewWithTag("pauseButton", UIButton.class));

        // The slider reports to the video bar, so seeking is handled inside the bar. The bar
        // itself reports to this controller.
        this.getVideoBar().getTimeSlider().setDelegate(this.getVideoBar());
        // As the audio bar's, the play and pause buttons target the bar itself.
        this.getVideoBar().getPlayButton().addTargetWithAction(this.getVideoBar(), "playButtonPressed", 2);
        this.getVideoBar().getPauseButton().addTargetWithAction(this.getVideoBar(), "pauseButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusBookViewAudioBar> */
        this.setAudioBar((PapyrusBookViewAudioBar) findViewById(R.id.audioBar));
        // The audio bar also reports to this controller. It has no video view or control bar, but
        // adds fast forward, rewind, next, previous, mute, unmute and rate buttons to the slider,
        // labels, play and pause it shares with the video bar.
        this.getAudioBar().setDelegate(this);
        this.getAudioBar().setTimeSlider((UISlider) this.getAudioBar().findViewWithTag("timeSlider", UISlider.class));
        this.getAudioBar().setPlayingTimeLabel((UILabel) this.getAudioBar().findViewWithTag("playingTimeLabel", UILabel.class));
        this.getAudioBar().setDuringTimeLabel((UILabel) this.getAudioBar().findViewWithTag("duringTimeLabel", UILabel.class));
        this.getAudioBar().setPlayButton((UIButton) this.getAudioBar().findViewWithTag("playButton", UIButton.class));
        this.getAudioBar().setPauseButton((UIButton) this.getAudioBar().findViewWithTag("pauseButton", UIButton.class));
        this.getAudioBar().setFastForwardButton((UIButton) this.getAudioBar().findViewWithTag("fastForwardButton", UIButton.class));
        this.getAudioBar().setFastRewindButton((UIButton) this.getAudioBar().findViewWithTag("fastRewindButton", UIButton.class));
        this.getAudioBar().setNextButton((UIButton) this.getAudioBar().findViewWithTag("nextButton", UIButton.class));
        this.getAudioBar().setPrevButton((UIButton) this.getAudioBar().findViewWithTag("prevButton", UIButton.class));
        // Mute and unmute are two separate buttons, each with its own action, as are play and
        // pause.
        this.getAudioBar().setMuteButton((UIButton) this.getAudioBar().findViewWithTag("muteButton", UIButton.class));
        this.getAudioBar().setUnmuteButton((UIButton) this.getAudioBar().findViewWithTag("unmuteButton", UIButton.class));
        this.getAudioBar().setRateButton((UIButton) this.getAudioBar().findViewWithTag("rateButton", UIButton.class));

        // Unlike the title bar and toolbar, audio buttons and the slider target the audio bar.
        // Only the bar's own delegate calls reach this controller.
        this.getAudioBar().getTimeSlider().setDelegate(this.getAudioBar());
        // Each of the eight playback buttons below calls an action of the same name on the audio
        // bar, so those names must match methods on PapyrusBookViewAudioBar.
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

        /* <net.jalsavo.papyrus.PapyrusBookSettingsView> */
        this.setSettingsView((PapyrusBookSettingsView) findViewById(R.id.settingsView));
        // The settings panel only gets this controller as delegate. None of its parts are looked
        // up here.
        this.getSettingsView().setDelegate(this);

        /* <net.jalsavo.papyrus.PapyrusSearchView> */
        this.setSearchView((PapyrusSearchView) findViewById(R.id.searchView));
        // As with the book view, this controller is both delegate and data source of the search
        // view.
        this.getSearchView().setDelegate(this);
        this.getSearchView().setDataSource(this);
        // Seven parts of the search panel are found by tag: content view, title bar, search bar,
        // result list, web view, tab menu and close button. The later wiring reaches each one
        // through these getters.
        this.getSearchView().setContentView((UIView) this.getSearchView().findViewWithTag("contentView", UIView.class));
        this.getSearchView().setTitleBar((UIView) this.getSearchView().findViewWithTag("titleBar", UIView.class));
        this.getSearchView().setSearchBar((BKSearchBarView) this.getSearchView().findViewWithTag("searchBar", BKSearchBarView.class));
        this.getSearchView().setResultList((BKSearchResultListView) this.getSearchView().findViewWithTag("resultList", BKSearchResultListView.class));
        this.getSearchView().setWebView((BKWebView) this.getSearchView().findViewWithTag("webView", BKWebView.class));
        this.getSearchView().setTabMenu((BKTabMenuView) this.getSearchView().findViewWithTag("tabMenu", BKTabMenuView.class));
        this.getSearchView().setCloseButton((UIButton) this.getSearchView().findViewWithTag("closeButton", UIButton.class));

        // The search bar reports straight to this controller. The result list and tab menu report
        // to the search view instead.
        this.getSearchView().getSearchBar().setDelegate(this);
        this.getSearchView().getSearchBar().setKeywordField((UITextField) this.getSearchView().getSearchBar().findViewWithTag("keywordField", UITextField.class));
        this.getSearchView().getSearchBar().setClearButton((UIButton) this.getSearchView().getSearchBar().findViewWithTag("clearButton", UIButton.class));
        // The clear button targets the search bar itself, so clearing the keyword field is handled
        // inside the bar, not here.
        this.getSearchView().getSearchBar().getClearButton().addTargetWithAction(this.getSearchView().getSearchBar(), "clearButtonPressed", 2);

        // The query icon, background view and blank image view are only stored on the search bar.
        // None of them gets a handler.
        this.getSearchView().getSearchBar().setQueryIcon((UIImageView) this.getSearchView().getSearchBar().findViewWithTag("queryIcon", UIImageView.class));
        this.getSearchView().getSearchBar().setBackgroundView((UIImageView) this.getSearchView().getSearchBar().findViewWithTag("backgroundView", UIImageView.class));
        this.getSearchView().getSearchBar().setBlankImageView((UIImageView) this.getSearchView().getSearchBar().findViewWithTag("blankImageView", UIImageView.class));

        // Delegation runs in a chain here. The result table reports to the result list, the list
        // reports to the search view, and the search view reports to this controller.
        this.getSearchView().getResultList().setDelegate(this.getSearchView());
        this.getSearchView().getResultList().setDataSource(this.getSearchView());
        // The result table is looked up inside the result list, not the search view. Its delegate
        // and data source can therefore only be set after this line stores it.
        this.getSearchView().getResultList().setResultTable((UITableView) this.getSearchView().getResultList().findViewWithTag("resultTable", BKTableView.class));

        this.getSearchView().getResultList().getResultTable().setDelegate(this.getSearchView().getResultList());
        this.getSearchView().getResultList().getResultTable().setDataSource(this.getSearchView().getResultList());

        // The tab buttons are gathered into a list. Each one is added and then wired at once
        // through get(i), so each index must equal the number of buttons added before it: book is
        // 0, dictionary 1, and the other two 2 and 3. The same order is handed to setButtons.
        ArrayList<UIButton> tabButtons = new ArrayList<UIButton>();
        tabButtons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("bookButton", UIButton.class));
        // Every tab button targets the tab menu with the same action, menuButtonPressed, so
        // telling the tabs apart is left to the tab menu.
        tabButtons.get(0).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        tabButtons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("dictionaryButton", UIButton.class));
        tabButtons.get(1).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        tabButtons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("googleButton", UIButton.class));
        tabButtons.get(2).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        tabButtons.add((UIButton) this.getSearchView().getTabMenu().findViewWithTag("youtubeButton", UIButton.class));
        tabButtons.get(3).addTargetWithAction(this.getSearchView().getTabMenu(), "menuButtonPressed", 2);
        // The delegate is set only after setButtons receives the full list of four. The tab menu
        // then reports to the search view, not to this controller.
        this.getSearchView().getTabMenu().setButtons(tabButtons);
        this.getSearchView().getTabMenu().setDelegate(this.getSearchView());

        // The search panel's close button targets the search view itself, so closing search is
        // handled there.
        this.getSearchView().getCloseButton().addTargetWithAction(this.getSearchView(), "closeButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusContentsView> */
        this.setContentsView((PapyrusContentsView) findViewById(R.id.contentsView));
        // The contents panel reports to this controller as delegate.
        this.getContentsView().setDelegate(this);
        // The panel is removed from its parent right after the id lookup. The tag lookups below
        // search the panel's own subtree, so its parts are still found after removal.
        this.getContentsView().removeFromSuperview();
        // These lookups pass only the tag, without a class argument. The type of each part comes
        // from the cast alone: UIView, UILabel, UIButton or UITableView.
        this.getContentsView().setContentView((UIView) this.getContentsView().findViewWithTag("contentView"));
        this.getContentsView().setTitleBar((UIView) this.getContentsView().findViewWithTag("titleBar"));
        this.getContentsView().setTitleLabel((UILabel) this.getContentsView().findViewWithTag("titleLabel"));
        this.getContentsView().setCloseButton((UIButton) this.getContentsView().findViewWithTag("closeButton"));
        this.getContentsView().setContentsTable((UITableView) this.getContentsView().findViewWithTag("contentsTable"));
        // The contents table uses the contents panel as delegate and data source, so rows and
        // selections are handled by the panel.
        this.getContentsView().getContentsTable().setDelegate(this.getContentsView());
        this.getContentsView().getContentsTable().setDataSource(this.getContentsView());
        // Closing is handled by the contents panel itself, and its table reports to the panel too.
        // Only the panel's delegate reaches this controller.
        this.getContentsView().getCloseButton().addTargetWithAction(this.getContentsView(), "closeButtonPressed", 2);

        /* <net.jalsavo.papyrus.PapyrusMarksView> */
        this.setMarksView((PapyrusMarksView) findViewById(R.id.marksView));
        // The marks panel reports to this controller, and like the contents panel it is removed
        // from its parent after the id lookup.
        this.getMarksView().setDelegate(this);
        this.getMarksView().removeFromSuperview();
        // The table, the three menus and the four buttons all report to the marks panel. Only the
        // panel's delegate reaches this controller.
        PapyrusMarksView.bindSubviews(this.getMarksView());

        /* <net.jalsavo.papyrus.PapyrusBookViewToolbar> */
        this.setToolbar((PapyrusBookViewToolbar) findViewById(R.id.toolbar));
        // The toolbar reports to this controller. About twenty of its parts are then found by tag
        // inside it, including three groups (page info, button group, page navigation, speech
        // buttons) and the page slider.
        this.getToolbar().setDelegate(this);
        this.getToolbar().setPageInfoView((UIView) this.getToolbar().findViewWithTag("pageInfoView", UIView.class));
        this.getToolbar().setTitleLabel((UILabel) this.getToolbar().findViewWithTag("titleLabel", UILabel.class));
        this.getToolbar().setPageNoLabel((UILabel) this.getToolbar().findViewWithTag("pageNoLabel", UILabel.class));
        this.getToolbar().setButtonGroup((UIView) this.getToolbar().findViewWithTag("buttonGroup", UIView.class));
        this.getToolbar().setPageNavigation((UIView) this.getToolbar().findViewWithTag("pageNavigation", UIView.class));
        this.getToolbar().setContentsButton((UIButton) this.getToolbar().findViewWithTag("contentsButton", UIButton.class));
        this.getToolbar().setMarksButton((UIButton) this.getToolbar().findViewWithTag("marksButton", UIButton.class));
        this.getToolbar().setPrevButton((UIButton) this.getToolbar().findViewWithTag("prevButton", UIButton.class));
        this.getToolbar().setNextButton((UIButton) this.getToolbar().findViewWithTag("nextButton", UIButton.class));
        this.getToolbar().setRotateLockButton((UIButton) this.getToolbar().findViewWithTag("rotateLockButton", UIButton.class));
        this.getToolbar().setRotateUnlockButton((UIButton) this.getToolbar().findViewWithTag("rotateUnlockButton", UIButton.class));
        this.getToolbar().setBookmarkButton((UIButton) this.getToolbar().findViewWithTag("bookmarkButton", UIButton.class));
        this.getToolbar().setSpeechButtonGroup((UIView) this.getToolbar().findViewWithTag("speechButtonGroup", UIView.class));
        this.getToolbar().setSpeechStartButton((UIButton) this.getToolbar().findViewWithTag("speechStartButton", UIButton.class));
        this.getToolbar().setSpeechStopButton((UIButton) this.getToolbar().findViewWithTag("speechStopButton", UIButton.class));
        this.getToolbar().setSettingsButton((UIButton) this.getToolbar().findViewWithTag("settingsButton", UIButton.class));
        this.getToolbar().setHistoryBackButton((UIButton) this.getToolbar().findViewWithTag("historyBackButton", UIButton.class));
        this.getToolbar().setPrevContentsButton((UIButton) this.getToolbar().findViewWithTag("prevContentsButton", UIButton.class));
        this.getToolbar().setNextContentsButton((UIButton) this.getToolbar().findViewWithTag("nextContentsButton", UIButton.class));
        this.getToolbar().setPageSlider((UISlider) this.getToolbar().findViewWithTag("pageSlider", UISlider.class));
        // The page slider reports to the toolbar, so slider changes reach the toolbar first rather
        // than this controller.
        this.getToolbar().getPageSlider().setDelegate(this.getToolbar());

        // All thirteen toolbar buttons target this controller directly, unlike the audio and video
        // bars, whose playback buttons target the bar.
        this.getToolbar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
        this.getToolbar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);
        this.getToolbar().getPrevButton().addTargetWithAction(this, "prevButtonPressed", 2);
        this.getToolbar().getNextButton().addTargetWithAction(this, "nextButtonPressed", 2);
        // Rotate lock and unlock are separate buttons with their own handlers, as are speech start
        // and stop.
        this.getToolbar().getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", 2);
        this.getToolbar().getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", 2);
        this.getToolbar().getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", 2);
        this.getToolbar().getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", 2);
        this.getToolbar().getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", 2);
        this.getToolbar().getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", 2);
        this.getToolbar().getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", 2);
        this.getToolbar().getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", 2);
        this.getToolbar().getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", 2);

        // On tablets the page info view, title label and page number label are replaced with views
        // found by id in the whole layout, not inside the toolbar. This block must stay after the
        // toolbar's tag lookups, or those lookups would overwrite the tablet views. On other
        // devices the toolbar keeps its own tagged views.
        if (BaseKit.isTablet()) {
            this.getToolbar().setPageInfoView((UIView) findViewById(R.id.pageInfoView));
            this.getToolbar().setTitleLabel((UILabel) findViewById(R.id.pageInfoView_titleLabel));
            this.getToolbar().setPageNoLabel((UILabel)findViewById(R.id.pageInfoView_pageNoLabel));
        }

        /* <net.jalsavo.papyrus.PapyrusMessageView> */
        this.setMessageView((PapyrusMessageView) findViewById(R.id.messageView));
        // The message panel gets no delegate and no handlers here. Only its content view, message
        // label and animating image view are stored.
        this.getMessageView().setContentView((UIView) this.getMessageView().findViewWithTag("contentView", UIView.class));
        this.getMessageView().setMessageLabel((UILabel) this.getMessageView().findViewWithTag("messageLabel", UILabel.class));
        this.getMessageView().setAnimatingView((UIImageView) this.getMessageView().findViewWithTag("animatingView", UIImageView.class));
        // The message panel is removed from the view tree only after its three parts are stored.
        // It stays reachable through getMessageView.
        this.getMessageView().removeFromSuperview();
    }
}
