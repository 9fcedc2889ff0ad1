/*
 * Builds the comic reader screen by wiring views from the inflated layout into the library's base
 * controller. loadView finds each top-level panel by resource id and hands it to the base class
 * through its setter. It then finds that panel's child views by tag, assigns them to the panel,
 * and binds buttons and delegates. Screen-wide actions go to this controller. Actions that stay
 * inside one panel, such as playback, tab menus, sorting or closing a list, go to that panel,
 * whose own delegate leads back here. Each panel is read back through its getter right after its
 * setter, so the setter must come first.
 */
package net.jalsavo.superapp.bookview;

import android.os.Bundle;
import android.view.View;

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
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusComicViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.superapp.R;

public class ComicViewController extends PapyrusComicViewController {

  @Override
  public void loadView(Bundle savedInstanceState) {
    // Runs before any lookup, so whatever the parent prepares in loadView is in place before the
    // resource ids below are resolved.
    super.loadView(savedInstanceState);

    // The book view gets this controller as both delegate and data source, so its event callbacks
    // and its data queries both land here or in the base class.
    setBookView((PapyrusBookView) findViewById(R.id.bookView));
    getBookView().setDelegate(this);
    getBookView().setDataSource(this);

    setBrightnessMask((UIView) findViewById(R.id.brightnessMask));
    // With user interaction switched off, the mask can lie over the page without catching touches
    // meant for the views beneath it.
    getBrightnessMask().setUserInteractionEnabled(false);

    setTitleBar((PapyrusBookViewTitleBar) findViewById(R.id.titleBar));
    // Each child lookup passes a tag and an expected class, but the cast in front is still a Java
    // cast. A non-null view of another type throws ClassCastException here, not later.
    getTitleBar().setContentView((UIView) getTitleBar().findViewWithTag("contentView", UIView.class));
    getTitleBar().setTitleLabel((UILabel) getTitleBar().findViewWithTag("titleLabel", UILabel.class));
    getTitleBar().setHomeButton((UIButton) getTitleBar().findViewWithTag("homeButton", UIButton.class));
    getTitleBar().setContentsButton((UIButton) getTitleBar().findViewWithTag("contentsButton", UIButton.class));
    getTitleBar().setMarksButton((UIButton) getTitleBar().findViewWithTag("marksButton", UIButton.class));
    getTitleBar().setReviewButton((UIButton) getTitleBar().findViewWithTag("reviewButton", UIButton.class));
    getTitleBar().setSearchButton((UIButton) getTitleBar().findViewWithTag("searchButton", UIButton.class));
    // These bindings must follow the setters above, because each button is reached through the
    // bar's getter. contentsButtonPressed and marksButtonPressed are bound again from the toolbar
    // below, so both bars reach the same two handlers on this controller.
    getTitleBar().getHomeButton().addTargetWithAction(this, "homeButtonPressed", 2);
    getTitleBar().getReviewButton().addTargetWithAction(this, "reviewButtonPressed", 2);
    getTitleBar().getSearchButton().addTargetWithAction(this, "searchButtonPressed", 2);
    getTitleBar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
    getTitleBar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);

    setPointsBar((PapyrusBookViewPointsBar) findViewById(R.id.pointsBar));
    // The points bar and exam bar each get a label and a single button. Both buttons report to
    // this controller, not to their own bar.
    getPointsBar().setTextLabel((UILabel) getPointsBar().findViewWithTag("textLabel", UILabel.class));
    getPointsBar().setInfoButton((UIButton) getPointsBar().findViewWithTag("infoButton", UIButton.class));
    getPointsBar().getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed", 2);

    setExamBar((PapyrusBookViewExamBar) findViewById(R.id.examBar));
    getExamBar().setTextLabel((UILabel) getExamBar().findViewWithTag("textLabel", UILabel.class));
    getExamBar().setStopButton((UIButton) getExamBar().findViewWithTag("stopButton", UIButton.class));
    getExamBar().getStopButton().addTargetWithAction(this, "stopExamButtonPressed", 2);

    // Video Bar

    setVideoBar((PapyrusBookViewVideoBar) findViewById(R.id.videoBar));
    // Unlike the audio bar, whose delegate is set before its children, this bar's delegate is set
    // only after all seven children are assigned.
    getVideoBar().setVideoView((BKVideoView) getVideoBar().findViewWithTag("videoView", BKVideoView.class));
    getVideoBar().setControlBar((UIView) getVideoBar().findViewWithTag("controlBar", UIView.class));
    getVideoBar().setTimeSlider((UISlider) getVideoBar().findViewWithTag("timeSlider", UISlider.class));
    getVideoBar().setPlayingTimeLabel((UILabel) getVideoBar().findViewWithTag("playingTimeLabel", UILabel.class));
    getVideoBar().setDuringTimeLabel((UILabel) getVideoBar().findViewWithTag("duringTimeLabel", UILabel.class));
    getVideoBar().setPlayButton((UIButton) getVideoBar().findViewWithTag("playButton", UIButton.class));
    getVideoBar().setPauseButton((UIButton) getVideoBar().findViewWithTag("pauseButton", UIButton.class));

    getVideoBar().setDelegate(this);
    // The time slider reports to the video bar, not to this controller. The bar in turn reports
    // here through the delegate set just above.
    getVideoBar().getTimeSlider().setDelegate(getVideoBar());
    // As the audio bar's, the play and pause buttons target the bar itself.
    getVideoBar().getPlayButton().addTargetWithAction(getVideoBar(), "playButtonPressed", 2);
    getVideoBar().getPauseButton().addTargetWithAction(getVideoBar(), "pauseButtonPressed", 2);

    // Audio Bar

    setAudioBar((PapyrusBookViewAudioBar) findViewById(R.id.audioBar));
    // The delegate is set before the buttons exist on the bar, which is harmless because nothing
    // in this method reads it between these steps.
    getAudioBar().setDelegate(this);
    getAudioBar().setTimeSlider((UISlider) getAudioBar().findViewWithTag("timeSlider", UISlider.class));
    getAudioBar().setPlayingTimeLabel((UILabel) getAudioBar().findViewWithTag("playingTimeLabel", UILabel.class));
    getAudioBar().setDuringTimeLabel((UILabel) getAudioBar().findViewWithTag("duringTimeLabel", UILabel.class));
    getAudioBar().setPlayButton((UIButton) getAudioBar().findViewWithTag("playButton", UIButton.class));
    getAudioBar().setPauseButton((UIButton) getAudioBar().findViewWithTag("pauseButton", UIButton.class));
    // Seek, skip and mute come as pairs of separate buttons (fast forward and rewind, next and
    // previous, mute and unmute), each with its own action name on the bar.
    getAudioBar().setFastForwardButton((UIButton) getAudioBar().findViewWithTag("fastForwardButton", UIButton.class));
    getAudioBar().setFastRewindButton((UIButton) getAudioBar().findViewWithTag("fastRewindButton", UIButton.class));
    getAudioBar().setNextButton((UIButton) getAudioBar().findViewWithTag("nextButton", UIButton.class));
    getAudioBar().setPrevButton((UIButton) getAudioBar().findViewWithTag("prevButton", UIButton.class));
    getAudioBar().setMuteButton((UIButton) getAudioBar().findViewWithTag("muteButton", UIButton.class));
    getAudioBar().setUnmuteButton((UIButton) getAudioBar().findViewWithTag("unmuteButton", UIButton.class));
    getAudioBar().setRateButton((UIButton) getAudioBar().findViewWithTag("rateButton", UIButton.class));
    // As with the video bar, the slider's delegate is its own bar, and only the bar talks to this
    // controller.
    getAudioBar().getTimeSlider().setDelegate(getAudioBar());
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

    // Settings View

    setSettingsView((PapyrusBookSettingsView) findViewById(R.id.settingsView));
    // The settings view gets only a delegate. None of its children are looked up or assigned here,
    // unlike the bars and lists around it.
    getSettingsView().setDelegate(this);

    // Search View

    setSearchView((PapyrusSearchView) findViewById(R.id.searchView));
    // The search view nests three levels of delegates. The result table reports to the result
    // list, the list reports to the search view, and the search view reports to this controller.
    getSearchView().setContentView((UIView) getSearchView().findViewWithTag("contentView", UIView.class));
    getSearchView().setTitleBar((UIView) getSearchView().findViewWithTag("titleBar", UIView.class));
    getSearchView().setSearchBar((BKSearchBarView) getSearchView().findViewWithTag("searchBar", BKSearchBarView.class));
    getSearchView().setResultList((BKSearchResultListView) getSearchView().findViewWithTag("resultList", BKSearchResultListView.class));
    getSearchView().setWebView((BKWebView) getSearchView().findViewWithTag("webView", BKWebView.class));
    getSearchView().setTabMenu((BKTabMenuView) getSearchView().findViewWithTag("tabMenu", BKTabMenuView.class));
    getSearchView().setCloseButton((UIButton) getSearchView().findViewWithTag("closeButton", UIButton.class));
    getSearchView().getSearchBar().setKeywordField((UITextField) getSearchView().getSearchBar().findViewWithTag("keywordField", UITextField.class));
    getSearchView().getSearchBar().setClearButton((UIButton) getSearchView().getSearchBar().findViewWithTag("clearButton", UIButton.class));
    // The clear button is handled by the search bar itself. The bar's delegate, set at the end of
    // this block, is this controller, not the search view that contains it.
    getSearchView().getSearchBar().getClearButton().addTargetWithAction(getSearchView().getSearchBar(), "clearButtonPressed", 2);
    getSearchView().getSearchBar().setQueryIcon((UIImageView) getSearchView().getSearchBar().findViewWithTag("queryIcon", UIImageView.class));
    getSearchView().getSearchBar().setBackgroundView((UIImageView) getSearchView().getSearchBar().findViewWithTag("backgroundView", UIImageView.class));
    getSearchView().getSearchBar().setBlankImageView((UIImageView) getSearchView().getSearchBar().findViewWithTag("blankImageView", UIImageView.class));
    // The table is looked up by the BKTableView class but cast to and stored as a UITableView. The
    // marks view's content view and title bar below likewise use a different lookup class than the
    // cast.
    getSearchView().getResultList().setResultTable((UITableView) getSearchView().getResultList().findViewWithTag("resultTable", BKTableView.class));
    // The table is delegated to and fed by the result list that holds it. The list is wired the
    // same way to the search view on the next two lines.
    getSearchView().getResultList().getResultTable().setDelegate(getSearchView().getResultList());
    getSearchView().getResultList().getResultTable().setDataSource(getSearchView().getResultList());
    getSearchView().getResultList().setDelegate(getSearchView());
    getSearchView().getResultList().setDataSource(getSearchView());
    // Each button is added and then read back with get at the index it was just placed at, so
    // indexes 0 to 3 follow the add order: bookButton, dictionaryButton, googleButton,
    // youtubeButton. All four share the tab menu's menuButtonPressed action, and setButtons
    // receives the list in that order.
    ArrayList<UIButton> searchViewMenuButtons = new ArrayList<UIButton>();
    searchViewMenuButtons.add((UIButton) getSearchView().getTabMenu().findViewWithTag("bookButton", UIButton.class));
    searchViewMenuButtons.get(0).addTargetWithAction(getSearchView().getTabMenu(), "menuButtonPressed", 2);
    searchViewMenuButtons.add((UIButton) getSearchView().getTabMenu().findViewWithTag("dictionaryButton", UIButton.class));
    searchViewMenuButtons.get(1).addTargetWithAction(getSearchView().getTabMenu(), "menuButtonPressed", 2);
    searchViewMenuButtons.add((UIButton) getSearchView().getTabMenu().findViewWithTag("googleButton", UIButton.class));
    searchViewMenuButtons.get(2).addTargetWithAction(getSearchView().getTabMenu(), "menuButtonPressed", 2);
    searchViewMenuButtons.add((UIButton) getSearchView().getTabMenu().findViewWithTag("youtubeButton", UIButton.class));
    searchViewMenuButtons.get(3).addTargetWithAction(getSearchView().getTabMenu(), "menuButtonPressed", 2);
    getSearchView().getTabMenu().setButtons(searchViewMenuButtons);
    getSearchView().getTabMenu().setDelegate(getSearchView());
    // The close button targets the search view, so closing is handled inside the panel, not by
    // this controller.
    getSearchView().getCloseButton().addTargetWithAction(getSearchView(), "closeButtonPressed", 2);
    getSearchView().setDelegate(this);
    getSearchView().setDataSource(this);
    // The search bar reports straight to this controller, skipping the search view that holds it.
    getSearchView().getSearchBar().setDelegate(this);

    // Contents View

    setContentsView((PapyrusContentsView) findViewById(R.id.contentsView));
    getContentsView().setDelegate(this);
    // The contents view is detached from its parent right after it is stored, so it is off screen
    // until something adds it back. The lookups below still find its children, because the
    // one-argument Android findViewWithTag searches the view and its own descendants.
    getContentsView().removeFromSuperview();
    // These lookups pass no class, so only the Java cast checks each view's type.
    getContentsView().setContentView((UIView) getContentsView().findViewWithTag("contentView"));
    getContentsView().setTitleBar((UIView) getContentsView().findViewWithTag("titleBar"));
    getContentsView().setTitleLabel((UILabel) getContentsView().findViewWithTag("titleLabel"));
    getContentsView().setCloseButton((UIButton) getContentsView().findViewWithTag("closeButton"));
    getContentsView().setContentsTable((UITableView) getContentsView().findViewWithTag("contentsTable"));
    // Table events and data queries go to the contents view, and so does the close button below.
    // Only the contents view's own delegate, set above, reaches this controller.
    getContentsView().getContentsTable().setDelegate(getContentsView());
    getContentsView().getContentsTable().setDataSource(getContentsView());
    getContentsView().getCloseButton().addTargetWithAction(getContentsView(), "closeButtonPressed", 2);

    // Marks View

    setMarksView((PapyrusMarksView) findViewById(R.id.marksView));
    getMarksView().setDelegate(this);
    // Detached in the same way as the contents view, before its children are looked up.
    getMarksView().removeFromSuperview();
    // The content view and title bar are searched as plain View and then cast to UIView.
    getMarksView().setContentView((UIView) getMarksView().findViewWithTag("contentView", View.class));
    getMarksView().setTitleBar((UIView) getMarksView().findViewWithTag("titleBar", View.class));
    getMarksView().setTitleLabel((UILabel) getMarksView().findViewWithTag("titleLabel", UILabel.class));
    getMarksView().setCloseButton((UIButton) getMarksView().findViewWithTag("closeButton", UIButton.class));
    getMarksView().setSortButton((UIButton) getMarksView().findViewWithTag("sortButton", UIButton.class));
    getMarksView().setSortMenu((BKTabMenuView) getMarksView().findViewWithTag("sortMenu", BKTabMenuView.class));
    getMarksView().setModeMenu((BKTabMenuView) getMarksView().findViewWithTag("modeMenu", BKTabMenuView.class));
    getMarksView().setColorButton((UIButton) getMarksView().findViewWithTag("colorButton", UIButton.class));
    getMarksView().setCloseColorButton((UIButton) getMarksView().findViewWithTag("closeColorButton", UIButton.class));
    getMarksView().setColorMenu((BKTabMenuView) getMarksView().findViewWithTag("colorMenu", BKTabMenuView.class));
    getMarksView().setMarksTable((UITableView) getMarksView().findViewWithTag("marksTable", UITableView.class));
    // Same pattern as the search tabs: index 0 is bookButton and index 1 is recentButton, each
    // fetched back right after it is added.
    ArrayList<UIButton> markMenuButtons = new ArrayList<UIButton>();
    markMenuButtons.add((UIButton) getMarksView().getSortMenu().findViewWithTag("bookButton", UIButton.class));
    markMenuButtons.get(0).addTargetWithAction(getMarksView().getSortMenu(), "menuButtonPressed", 2);
    markMenuButtons.add((UIButton) getMarksView().getSortMenu().findViewWithTag("recentButton", UIButton.class));
    markMenuButtons.get(1).addTargetWithAction(getMarksView().getSortMenu(), "menuButtonPressed", 2);
    getMarksView().getSortMenu().setButtons(markMenuButtons);
    getMarksView().getSortMenu().setDelegate(getMarksView());
    // Indexes 0 to 3 are allButton, underlineButton, memoButton and bookmarkButton, in add order.
    ArrayList<UIButton> modeMenuButtons = new ArrayList<UIButton>();
    modeMenuButtons.add((UIButton) getMarksView().getModeMenu().findViewWithTag("allButton", UIButton.class));
    modeMenuButtons.get(0).addTargetWithAction(getMarksView().getModeMenu(), "menuButtonPressed", 2);
    modeMenuButtons.add((UIButton) getMarksView().getModeMenu().findViewWithTag("underlineButton", UIButton.class));
    modeMenuButtons.get(1).addTargetWithAction(getMarksView().getModeMenu(), "menuButtonPressed", 2);
    modeMenuButtons.add((UIButton) getMarksView().getModeMenu().findViewWithTag("memoButton", UIButton.class));
    modeMenuButtons.get(2).addTargetWithAction(getMarksView().getModeMenu(), "menuButtonPressed", 2);
    modeMenuButtons.add((UIButton) getMarksView().getModeMenu().findViewWithTag("bookmarkButton", UIButton.class));
    modeMenuButtons.get(3).addTargetWithAction(getMarksView().getModeMenu(), "menuButtonPressed", 2);
    getMarksView().getModeMenu().setButtons(modeMenuButtons);
    getMarksView().getModeMenu().setDelegate(getMarksView());
    // Seven color buttons are added in tag order, so each index is one less than the number in its
    // tag. For example, colorButton05 is added fifth and read back with get(4).
    ArrayList<UIButton> colorMenuButtons = new ArrayList<UIButton>();
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton01", UIButton.class));
    colorMenuButtons.get(0).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton02", UIButton.class));
    colorMenuButtons.get(1).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton03", UIButton.class));
    colorMenuButtons.get(2).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton04", UIButton.class));
    colorMenuButtons.get(3).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton05", UIButton.class));
    colorMenuButtons.get(4).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton06", UIButton.class));
    colorMenuButtons.get(5).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    colorMenuButtons.add((UIButton) getMarksView().getColorMenu().findViewWithTag("colorButton07", UIButton.class));
    colorMenuButtons.get(6).addTargetWithAction(getMarksView().getColorMenu(), "menuButtonPressed", 2);
    getMarksView().getColorMenu().setButtons(colorMenuButtons);
    // All three menus, the marks table and the four buttons below report to the marks view. Only
    // the marks view itself reports to this controller, through the delegate set above.
    getMarksView().getColorMenu().setDelegate(getMarksView());
    getMarksView().getMarksTable().setDelegate(getMarksView());
    getMarksView().getMarksTable().setDataSource(getMarksView());
    getMarksView().getSortButton().addTargetWithAction(getMarksView(), "sortButtonPressed", 2);
    getMarksView().getColorButton().addTargetWithAction(getMarksView(), "colorButtonPressed", 2);
    getMarksView().getCloseColorButton().addTargetWithAction(getMarksView(), "closeColorButtonPressed", 2);
    getMarksView().getCloseButton().addTargetWithAction(getMarksView(), "closeButtonPressed", 2);

    // Toolbar

    setToolbar((PapyrusBookViewToolbar) findViewById(R.id.toolbar));
    // The toolbar's delegate is this controller, and every toolbar button below targets this
    // controller too. The page slider, by contrast, reports to the toolbar.
    getToolbar().setDelegate(this);
    getToolbar().setPageInfoView((UIView) getToolbar().findViewWithTag("pageInfoView", UIView.class));
    getToolbar().setTitleLabel((UILabel) getToolbar().findViewWithTag("titleLabel", UILabel.class));
    getToolbar().setPageNoLabel((UILabel) getToolbar().findViewWithTag("pageNoLabel", UILabel.class));
    getToolbar().setButtonGroup((UIView) getToolbar().findViewWithTag("buttonGroup", UIView.class));
    getToolbar().setPageNavigation((UIView) getToolbar().findViewWithTag("pageNavigation", UIView.class));
    getToolbar().setContentsButton((UIButton) getToolbar().findViewWithTag("contentsButton", UIButton.class));
    getToolbar().setMarksButton((UIButton) getToolbar().findViewWithTag("marksButton", UIButton.class));
    getToolbar().setPrevButton((UIButton) getToolbar().findViewWithTag("prevButton", UIButton.class));
    getToolbar().setNextButton((UIButton) getToolbar().findViewWithTag("nextButton", UIButton.class));
    getToolbar().setRotateLockButton((UIButton) getToolbar().findViewWithTag("rotateLockButton", UIButton.class));
    getToolbar().setRotateUnlockButton((UIButton) getToolbar().findViewWithTag("rotateUnlockButton", UIButton.class));
    getToolbar().setBookmarkButton((UIButton) getToolbar().findViewWithTag("bookmarkButton", UIButton.class));
    getToolbar().setSpeechButtonGroup((UIView) getToolbar().findViewWithTag("speechButtonGroup", UIView.class));
    getToolbar().setSpeechStartButton((UIButton) getToolbar().findViewWithTag("speechStartButton", UIButton.class));
    getToolbar().setSpeechStopButton((UIButton) getToolbar().findViewWithTag("speechStopButton", UIButton.class));
    getToolbar().setSettingsButton((UIButton) getToolbar().findViewWithTag("settingsButton", UIButton.class));
    getToolbar().setHistoryBackButton((UIButton) getToolbar().findViewWithTag("historyBackButton", UIButton.class));
    getToolbar().setPrevContentsButton((UIButton) getToolbar().findViewWithTag("prevContentsButton", UIButton.class));
    getToolbar().setNextContentsButton((UIButton) getToolbar().findViewWithTag("nextContentsButton", UIButton.class));
    getToolbar().setPageSlider((UISlider) getToolbar().findViewWithTag("pageSlider", UISlider.class));
    getToolbar().getPageSlider().setDelegate(getToolbar());
    // The contents and marks actions are the same ones bound from the title bar above, so either
    // bar opens the same panels.
    getToolbar().getContentsButton().addTargetWithAction(this, "contentsButtonPressed", 2);
    getToolbar().getMarksButton().addTargetWithAction(this, "marksButtonPressed", 2);
    getToolbar().getPrevButton().addTargetWithAction(this, "prevButtonPressed", 2);
    getToolbar().getNextButton().addTargetWithAction(this, "nextButtonPressed", 2);
    getToolbar().getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed", 2);
    getToolbar().getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed", 2);
    getToolbar().getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed", 2);
    getToolbar().getSpeechStartButton().addTargetWithAction(this, "speechStartButtonPressed", 2);
    getToolbar().getSpeechStopButton().addTargetWithAction(this, "speechStopButtonPressed", 2);
    getToolbar().getSettingsButton().addTargetWithAction(this, "settingsButtonPressed", 2);
    getToolbar().getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed", 2);
    getToolbar().getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed", 2);
    getToolbar().getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed", 2);
    // On tablets the page info view and its two labels are replaced by views found by id on the
    // whole screen, outside the toolbar. The tagged views assigned above are overwritten, so later
    // calls to these getters return the screen-level views.
    if (BaseKit.isTablet()) {
      getToolbar().setPageInfoView((UIView) findViewById(R.id.pageInfoView));
      getToolbar().setTitleLabel((UILabel) findViewById(R.id.pageInfoView_titleLabel));
      getToolbar().setPageNoLabel((UILabel) findViewById(R.id.pageInfoView_pageNoLabel));
    }

    // Message View

    setMessageView((PapyrusMessageView) findViewById(R.id.messageView));
    // The message view gets a content view, a label and an image view, but no buttons, delegate or
    // data source.
    getMessageView().setContentView((UIView) getMessageView().findViewWithTag("contentView", UIView.class));
    getMessageView().setMessageLabel((UILabel) getMessageView().findViewWithTag("messageLabel", UILabel.class));
    getMessageView().setAnimatingView((UIImageView) getMessageView().findViewWithTag("animatingView", UIImageView.class));
    // The message view is detached only after its children are assigned, the reverse of the order
    // used for the contents and marks views.
    getMessageView().removeFromSuperview();
  }

}
