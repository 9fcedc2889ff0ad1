package net.jalsavo.papyrus;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusBookViewController extends BKViewController
    implements PapyrusBookView.DataSource,
               PapyrusBookView.Delegate,
               PapyrusBookViewToolbar.Delegate,
               PapyrusContentsView.Delegate,
               PapyrusThumbnailsView.Delegate,
               PapyrusMarksView.Delegate,
               PapyrusBookViewMediaBar.Delegate,
               PapyrusBookViewVideoBar.Delegate,
               PapyrusAudioPlayerPopupView.Delegate,
               PapyrusBookPopupView.Delegate,
               PapyrusSbmlPopupView.Delegate,
               PapyrusBalloonView.DataSource,
               PapyrusMemoView.Delegate,
               PapyrusShareView.Delegate,
               PapyrusSearchView.DataSource,
               PapyrusSearchView.Delegate,
               BKSearchBarView.Delegate,
               PapyrusTextSearcher.Delegate,
               PapyrusTextToSpeech.Delegate,
               PapyrusBlindControlView.Delegate,
               PapyrusBookSettingsView.Delegate,
               BKAudioSession.Observer {
  private PapyrusTextToSpeech mTextToSpeech;
  private PapyrusBookViewAudioBar mAudioBar;
  private PapyrusBookViewVideoBar mVideoBar;
  private PapyrusBook mBook;
  private String mEpisode;
  private ArrayList<PapyrusLabel> mDateLabels;
  private HashMap<PapyrusLabel,Date> mDatesDict;
  private ArrayList<PapyrusLabel> mTimerLabels;
  private HashMap<PapyrusLabel,HashMap<String,Object>> mTimersDict;
  private Delegate mDelegate;
  private NSOperationQueue mOperationQueue;
  private ArrayList<NSRange> mSearchResults;
  private ArrayList<NSRange> mVisibleSearchResults;
  private PapyrusTextSearcher mTextSearcher;
  private PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
  private PapyrusHighlight mCurrentHighlight;
  private PapyrusExamSection mExamSection;
  private PapyrusMediaSyncer mMediaSyncer;
  private long mReadingDuration;
  private Timer mMediaSyncTimer;
  private long mTimePointsToConsume;
  private long mAvailableTimePoints;
  private boolean mExhaustsTimePoints;
  private long mExamTime;
  private long mLastLocation;
  private boolean mIgnoreLocation;
  private boolean mLocationLocked;
  private ArrayList<Long> mLocationHistory;
  private ArrayList<PapyrusObject> mObjectCache;
  private ArrayList<PapyrusObject> mObjectsToDeactivate;

  private PapyrusThumbnailsView mThumbnailsView;
  private PapyrusContentsView mContentsView;
  private PapyrusBookView mBookView;
  private PapyrusBookViewToolbar mToolbar;
  private PapyrusBookSettingsView mSettingsView;
  private PapyrusSearchView mSearchView;
  private PapyrusMarksView mMarksView;
  private PapyrusBookPopupView mPopupView;
  private PapyrusBookViewPointsBar mPointsBar;
  private PapyrusBookViewExamBar mExamBar;
  private NSRange mPageRange;
  private int mOffsetBeforeRotation;

  public BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
    String turnEffect = PapyrusBookSettings.getSharedSettings().getTurnEffect();

    // The book's own turn effect overrides the shared settings.
    if (mBook.getTurnEffect() != null) {
      turnEffect = mBook.getTurnEffect();
    }

    if (NSString.isEqualToStringIgnoreCase(turnEffect, "Slide") == true) {
      return BKBookView.BKPageTurnEffect.SLIDE;
    }

    if (NSString.isEqualToStringIgnoreCase(turnEffect, "Curl") == true) {
      return BKBookView.BKPageTurnEffect.CURL;
    }

    if (NSString.isEqualToStringIgnoreCase(turnEffect, "Dissolve") == true) {
      return BKBookView.BKPageTurnEffect.DISSOLVE;
    }

    if (NSString.isEqualToStringIgnoreCase(turnEffect, "None") == true) {
      return BKBookView.BKPageTurnEffect.NONE;
    }

    if (NSString.isEqualToStringIgnoreCase(turnEffect, "Scroll") == true) {
      return BKBookView.BKPageTurnEffect.SCROLL;
    }

    // Any unrecognised effect name also falls back to scrolling. Names are matched without regard
    // to case.
    return BKBookView.BKPageTurnEffect.SCROLL;
  }

  public PapyrusBookViewVideoBar getVideoBar() {
    return mVideoBar;
  }

  public long getVolumeForEpisode(String episode) {
    PapyrusEpisodeSection section = null;

    if (episode != null) {
      section = mBook.getEpisodeSectionForIdentifier(episode);
    }

    // The volume of an episode ends where its section ends.
    if (section != null) {
      // An episode's volume is the end of its section. A section at 1000 with length 500 gives
      // 1500. A null episode or an unknown identifier falls back to the whole book's volume.
      return section.getLocation() + section.getLength();
    }

    return mBook.getVolume();
  }

  @Override
  public BKWebProcessPool getWebProcessPoolForBookView(PapyrusBookView bookView) {
    return null;
  }

  @Override
  public String getXmlName() {
    if (BaseKit.isTablet() == true) {
      return "bookview_controller_tablet";
    }
    else {
      return "bookview_controller_phone";
    }
  }

  public void goBackWithHistory() {
    // setLocation is called directly rather than jumpToLocation. Going back must not push the
    // current location onto the history again. The entry is read before it is removed.
    Number location = (Number)NSArray.getLastObject(mLocationHistory);
    NSArray.removeLastObject(mLocationHistory);
    setLocation(location.longValue(), false);
    updateHistoryBackButton();
  }

  @Override
  public boolean handleBackPressed(boolean animated) {
    // The order sets priority: the delegate first, then the book view, then overlays. Each step
    // consumes the press and stops the chain.
    if (mDelegate.bookViewControllerDidRequestToHandleBackPressed(this) == true) {
      return true;
    }

    // Try to let the book view handle the back button.
    if (mBookView.handleBackPressed(animated) == true) {
      return true;
    }

    // Close the contents view if it is visible.
    if (mContentsView.getAlpha() > 0.0f) {
      dismissContentsViewAnimated(true);
      return true;
    }

    // Close the marking annotations view if it is visible.
    if (mMarksView.getAlpha() > 0) {
      dismissMarksViewAnimated(true);
      return true;
    }

    // Close the settings view if it is visible.
    if (mBook.isStory() == false) {
      if (mSettingsView.getAlpha() > 0.0f) {
        bookSettingsViewDidRequestToClose(mSettingsView);
        return true;
      }
    }

    // Close the popup view if it is visible.
    if (mPopupView != null) {
      dismissPopupViewAnimated(true);
      return true;
    }

    // Close any visible menu views if they are visible.
    if (isAnyMenuViewVisible() == true) {
      // With the toolbar showing, back leaves the book entirely. With only the settings or search
      // view showing, it just hides the menus.
      if (isToolbarVisible() == true) {
        dismissViewController(true);
      }
      else {
        hideAllMenuViewsAnimated(true);
      }

      return true;
    }

    return super.handleBackPressed(animated);
  }

  public void handleExamTimer() {
    updateExamTime();
    updateExamBar();

    // Ask to score the exam once its time limit has passed.
    if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
      final String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");
      promptMessageWithNumber(1009, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }
  }

  @Override
  public boolean handleKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Left and right keys turn pages and consume the event. All other keys go to the superclass.
      case KeyEvent.KEYCODE_DPAD_LEFT: {
        moveToPrevPage();
      }
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: {
        moveToNextPage();
      }
        break;
      default: {
        return super.handleKeyDown(keyCode, event);
      }
    }

    return true;
  }

  public void handleMediaSyncTimer() {
    updateMediaSyncBlock();
  }

  public void handleReadingTimer() {
    updateReadingDuration();

    // Reading time is processed only once it strictly exceeds the interval.
    if (mReadingDuration > getIntervalForReadingDuration()) {
      processReadingDuration();
    }
  }

  public void handleTimePointsTimer() {
    if (mExhaustsTimePoints == false) {
      updateTimePointsToConsume();
      updatePointsBarForTimePoints();

      // Points are consumed once the accrued amount passes the interval or the remaining balance,
      // whichever is smaller. With an interval of 60 and 20 points left, consumption triggers once
      // more than 20 have accrued, so the last few points are not held back for a full interval.
      if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
        consumeTimePoints();

        if (mAvailableTimePoints == 0) {
          mDelegate.bookViewControllerDidExhaustPoints(this);
          hideAllUserInterfaceElementsAnimated(true);
          // Set after the delegate call and the hiding. From then on this timer does nothing, so
          // the balance is never updated or consumed again.
          mExhaustsTimePoints = true;
        }
      }
    }
  }

  public boolean hasActiveUserInterfaceElements() {
    if (isAnyMenuViewVisible() == true) {
      return true;
    }

    if (isAnyMediaBarVisible() == true) {
      return true;
    }

    if (mBookView.isFootnoteVisible() == true) {
      return true;
    }

    return false;
  }

  public boolean hasBookmarkInVisiblePages() {
    int currentPage = mBookView.getCurrentPage();
    int pageZero = mBookView.getFirstPage();
    // getCurrentPage is relative to the first page, and bookmarks are looked up by absolute index.
    // With a first page of 10 and a current page of 3, page 13 is checked, and page 14 too when
    // the book is two-sided.
    int absoluteCurrentPage = pageZero + currentPage;

    if (mBook.hasBookmarkInPageAtIndex(absoluteCurrentPage) == true) {
      return true;
    }

    if (mBook.isTwoSided() == true) {
      if (mBook.hasBookmarkInPageAtIndex(absoluteCurrentPage + 1) == true) {
        return true;
      }
    }

    return false;
  }

  public boolean hasPausedExam() {
    return mBook.getDictionaryForKey("exam") != null;
  }

  public boolean hasVisibleSearchResults() {
    for (NSRange range : mSearchResults) {
      if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range) == true) {
        return true;
      }

      if (mBookView.isTwoSided() == true) {
        // The facing page is checked only when it exists, so an odd last page in a two-sided book
        // is not tested past the end.
        if (mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
          if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, range) == true) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public void hideAllMediaBarsAnimated(boolean animated) {
    setAudioBarVisible(false, animated);
    setVideoBarVisible(false, animated);
  }

  public void hideAllMenuViewsAnimated(boolean animated) {
    setToolbarVisible(false, animated);
    setSettingsViewVisible(false, animated);
    setSearchViewVisible(false, animated);
  }

  public void hideAllUserInterfaceElementsAnimated(boolean animated) {
    setStatusBarVisible(false, animated);
    hideAllMenuViewsAnimated(animated);
    hideAllMediaBarsAnimated(animated);
    // The footnote is always hidden without animation, whatever animated is.
    mBookView.hideFootnoteAnimated(false);
  }

  public void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
    // The block's active-color, or #ddd if it has none, becomes its highlight-color. The content
    // is then redrawn to show it.
    String color = mBook.getValueForProperty("active-color", block.getIdentifier());
    if (color == null) {
      color = "#ddd";
    }
    mBook.setValueForProperty(color, "highlight-color", block.getIdentifier());
    mBookView.redrawContent();
  }

  public void historyBackButtonPressed(View sender) {
    goBackWithHistory();
  }

  public void homeButtonPressed(View sender) {
    dismissViewController(true);
  }

  public void initWithBook(PapyrusBook book, String episode, long initialLocation, boolean ignoreLocation) {
    mBook = book;
    mEpisode = episode;
    mOperationQueue = new NSOperationQueue();
    mDateLabels = new ArrayList<>();
    mDatesDict = new HashMap<>();
    mTimerLabels = new ArrayList<>();
    mTimersDict = new HashMap<>();
    mLastLocation = initialLocation;
    mIgnoreLocation = ignoreLocation;
    // 2147483646 marks an unset offset.
    mOffsetBeforeRotation = 2147483646;
    mLocationHistory = new ArrayList<>();
    mObjectCache = new ArrayList<>();
    mObjectsToDeactivate = new ArrayList<>();
    mTextSearcher = new PapyrusTextSearcher(mBook);
    mTextSearcher.setDelegate(this);
    mSearchResults = new ArrayList<>();
    mVisibleSearchResults = new ArrayList<>();
    mTextToSpeech = new PapyrusTextToSpeech(mBook);
    mTextToSpeech.setDelegate(this);
    // The syncer receives the sync blocks of this episode only, once, at init.
    mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
    mLastMarksMode = PapyrusMarksView.PapyrusMarksViewMode.ALL;
  }

  public boolean isAnyMediaBarVisible() {
    if (isAudioBarVisible() == true) {
      return true;
    }

    if (isVideoBarVisible() == true) {
      return true;
    }

    return false;
  }

  public boolean isAnyMenuViewVisible() {
    if (isToolbarVisible() == true) {
      return true;
    }

    if (isSettingsViewVisible() == true) {
      return true;
    }

    if (isSearchViewVisible() == true) {
      return true;
    }

    return false;
  }

  public boolean isAudioBarVisible() {
    return isMediaBarVisible(mAudioBar);
  }

  @Override
  public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView settingsView) {
    return PapyrusBookSettings.getSharedSettings().isAutoPageTurn();
  }

  @Override
  public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView settingsView) {
    return PapyrusBookSettings.getSharedSettings().isAutoSync();
  }

  public boolean isBlindMode() {
    return PapyrusBookSettings.getSharedSettings().isBlindMode();
  }

  public boolean isLocationLocked() {
    return mLocationLocked;
  }

  public boolean isLocationVisible(long location) {
    // The page index is made relative to the loaded page range. For two-sided books it is rounded
    // down to the even page that starts the spread. For example, index 17 with a range starting at
    // 10 gives 7, then 6, which matches a current page of 6.
    int offset = mBook.getPageIndexForLocation(location) - (int)mPageRange.location;
    if (mBook.isTwoSided() == true) {
      offset -= offset % 2;
    }

    return offset == mBookView.getCurrentPage();
  }

  public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
    if (mediaBar.isHidden() == false) {
      if (mediaBar.getParent() != null) {
        // A bar counts as visible only if it is shown, attached to a parent, and slid fully into
        // place at y 0. A bar that is moving in or out does not count.
        if (mediaBar.getFrame().y == 0) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isRotateLocked() {
    return PapyrusBookSettings.getSharedSettings().isRotateLocked();
  }

  public boolean isScoredExamForIdentifier(String identifier) {
    if (mBook.getExamScoreForIdentifier(identifier).isScored() == true) {
      return true;
    }

    return false;
  }

  public boolean isSearchViewVisible() {
    // Only an alpha of exactly 1 counts, so a view still fading in or out reports false.
    return mSearchView.getAlpha() == 1.0f;
  }

  public boolean isSettingsViewVisible() {
    return mSettingsView.getAlpha() == 1.0f;
  }

  public boolean isStatusBarVisible() {
    return (isStatusBarHidden() == false);
  }

  public boolean isThumbnailsViewVisible() {
    return mThumbnailsView.getAlpha() == 1.0f;
  }

  public boolean isToolbarVisible() {
    return mToolbar.getAlpha() == 1.0f;
  }

  public boolean isVideoBarVisible() {
    return isMediaBarVisible(mVideoBar);
  }

  public void jumpToAnchor(String targetIdentifier, int fragmentIndex, boolean animated) {
    long location = mBook.getLocationForAnchorAtIndex(targetIdentifier, fragmentIndex);
    jumpToLocation(location, animated);
  }

  public boolean jumpToLocation(long location, boolean animated) {
    // 2147483646 marks a location that is not available in this book.
    if (location == 2147483646L) {
      // Only preview books offer a purchase prompt. Any other book returns false silently, and
      // callers such as marksViewDidSelectItemOfLocation then leave their views open.
      if (mBook.getType().equals("preview") == true) {
        final String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
        promptMessageWithNumber(1004, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null);
      }

      return false;
    }

    // The location being left is recorded first, so goBackWithHistory can return to it.
    pushLocationToHistory(mLastLocation);
    setLocation(location, animated);

    return true;
  }

  public void layoutWithInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation) {
    boolean isLandscape = UIApplication.UIInterfaceOrientation.isLandscape(orientation);
    if (BaseKit.isPhone() == true) {
      float statusBarHeight = DisplayUtils.DP2PX(36.0f);
      // The status bar offset is capped at 36dp. In portrait with a 24dp status bar, the points
      // and exam bars sit at 44 + 24 = 68dp. In landscape the base is 34dp. Tablets keep their
      // layout untouched.
      float offset = Math.min(BaseKit.getStatusBarHeight(), statusBarHeight);

      if (mPointsBar != null) {
        float cy = isLandscape ? DisplayUtils.DP2PX(34.0f) : DisplayUtils.DP2PX(44.0f);
        mPointsBar.setFrame(new Rect(mPointsBar.getFrame().x, cy + offset,
                     mPointsBar.getBounds().width, mPointsBar.getBounds().height));
      }
      if (mExamBar != null) {
        float cy = isLandscape ? DisplayUtils.DP2PX(34.0f) : DisplayUtils.DP2PX(44.0f);
        mExamBar.setFrame(new Rect(mExamBar.getFrame().x, cy + offset,
                     mExamBar.getBounds().width, mExamBar.getBounds().height));
      }
    }
  }

  public void marksButtonPressed(View sender) {
    presentMarksViewWithViewMode(mLastMarksMode);
  }

  ////////// PapyrusMarksView.Delegate //////////

  @Override
  public void marksViewDidDeleteMark(PapyrusMarksView sender, PapyrusMark mark) {
    // Deleting a highlight changes drawn marks and memo buttons. Any other mark changes only the
    // bookmark indicator.
    if (mark instanceof PapyrusHighlight) {
      mBookView.redrawHighlights();
      mBookView.reloadMemoButtons();
    }
    else {
      fixBookmarkVisibleAnimated(true);
    }
  }

  @Override
  public void marksViewDidRequestToClose(PapyrusMarksView sender) {
    dismissMarksViewAnimated(true);
  }

  @Override
  public void marksViewDidSelectItemOfLocation(PapyrusMarksView sender, long location) {
    if (jumpToLocation(location, false) == true) {
      // The toolbar hides with animation only on tablets. Nothing closes when the jump fails.
      setToolbarVisible(false, BaseKit.isTablet());
      setStatusBarVisible(false, true);
      dismissMarksViewAnimated(true);
    }
  }

  @Override
  public void marksViewDidSwitchToMode(PapyrusMarksView sender,
                      PapyrusMarksView.PapyrusMarksViewMode mode) {
  }

  ////////// PapyrusBookViewMediaBar.Delegate //////////

  @Override
  public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar sender, boolean flag) {
    if (mMediaSyncTimer != null) {
      // The next sync block is played only while media sync is running, only after playback ended
      // successfully, and only for the audio bar.
      if (flag == true) {
        if (sender == mAudioBar) {
          moveToNextMediaSyncBlock();
        }
      }
    }
  }

  @Override
  public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar sender) {
    setVisibleForMediaBar(false, sender, true);
  }

  @Override
  public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar sender) {
  }

  @Override
  public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar sender) {
  }

  ////////// PapyrusMemoView.Delegate //////////

  @Override
  public void memoViewDidRequestToClose(PapyrusMemoView sender) {
    PapyrusHighlight highlight = sender.getHighlight();

    if (highlight.getNoteText().equals(sender.getNoteText()) == false) {
      highlight.setNoteText(sender.getNoteText());
      // A changed note is marked as a local edit and the marks are flagged as altered. An
      // unchanged note leaves both untouched.
      highlight.setSource("local");

      mBook.setMarksAltered();
    }

    if (mBookView.isHighlightingForMemo() == true) {
      // Remove the highlight if no memo text is specified.
      if (highlight.getNoteText().length() == 0) {
        mBook.removeMark(highlight);
      }
      mBookView.setHighlightingForMemo(false);
    }

    mBookView.redrawHighlights();
    mBookView.reloadMemoButtons();

    dismissMemoViewAnimated(true);
  }

  @Override
  public void memoViewDidRequestToDelete(PapyrusMemoView sender) {
    // Nothing is deleted here. Prompt 1001 is shown, and the highlight is kept in
    // mCurrentHighlight until the answer arrives.
    mCurrentHighlight = sender.getHighlight();
    final String message = BKResources.getLocalizedString(R.string.msg_book_002, "메모를 삭제합니다.");
    promptMessageWithNumber(1001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_delete, "삭제"), null);
  }

  @Override
  public void memoViewDidRequestToShare(PapyrusMemoView sender) {
    String bookText = mBook.getTextInRange(sender.getHighlight().getRange());
    String text = mBookView.getShareTextForBookText(bookText, sender.getNoteText());
    presentShareViewWithText(text);
  }

  public void moveToNextContents() {
    long location = getLocationForNextContents();
    // Without a next contents entry, nothing moves and the history is left unchanged.
    if (location != 2147483646L) {
      pushLocationToHistory(mLastLocation);
      setLocation(location, false);
    }
  }
}
