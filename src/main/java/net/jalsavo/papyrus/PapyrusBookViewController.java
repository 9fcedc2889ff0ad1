/*
 * Runs the reading screen for one PapyrusBook. It feeds page counts and page views to a
 * PapyrusBookView, reacts to its page moves, and layers menus, overlays, media bars, exams, search
 * and timed point use on top. Setup takes several steps: setInitialParams stores the book before
 * construction, the constructor passes it to initWithBook, onPreCreate builds the views,
 * viewDidLoad configures them, and viewWillAppear lays out pages and starts reading. Each page
 * move in bookViewDidMoveToPageAtIndex records the location, activates the objects on the visible
 * pages and queues them for teardown on the next real move, while mObjectCache keeps object views
 * alive across rotations and reloads. Timers for reading, time points, exams and media sync post
 * their ticks to the main thread and add up elapsed milliseconds between Date stamps, and numbered
 * prompts send their button clicks back through didClickButtonAtIndex.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookPageView;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKImageLoader;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKMessageView;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIPasteboard;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.UIView;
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
    PapyrusAudioRateView.Delegate,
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
	/**
	 * Carries the arguments for the next constructor, which takes none; setInitialParams fills it.
	 * Its private constructor means only this class can create one, so the static slot below is
	 * the only way in.
	 */
	public static class InitialParams {
		public PapyrusBook book;
		public String episode;
		public long location;
		public boolean ignoresLocation;
		public PapyrusBookViewController.Delegate delegate;

		private InitialParams() {}
	}
	/**
	 * Hand-off slot read once by the next constructor and then cleared. A controller built without
	 * a fresh setInitialParams call therefore gets no book and no delegate, and every method that
	 * reads mBook or mDelegate depends on that call having been made.
	 */
	private static InitialParams sInitialParams;

	private PapyrusBook mBook;
	private PapyrusBookView mBookView;
	private String mEpisode;
	/**
	 * Start location of the current episode, or 0 without one. It is recomputed on each layout and
	 * reload, and bookViewDidMoveToPageAtIndex never records a location below it.
	 */
	private long mBeginLocation;
	/**
	 * When true, didUpdateLocationForEpisode never offers to jump to a location reported for the
	 * episode; set from the ignoreLocation argument of initWithBook or setBook.
	 */
	private boolean mIgnoreLocation;
	/**
	 * Location of the page last reached. It is pushed to history before jumps, restored after
	 * reloads and layout changes, reported to the delegate on every page move, and used as the
	 * start point for text to speech.
	 */
	private long mLastLocation;
	/**
	 * Location offered by prompt 1002; it is read only when that prompt's confirm button arrives
	 * in didClickButtonAtIndex.
	 */
	private long mLocationToUpdate;
	/**
	 * Pages of the whole book that the book view shows. location is the first whole-book page
	 * index and length is the page count, so a book-view page index plus location gives the
	 * whole-book index.
	 */
	private NSRange mPageRange;
	/**
	 * Whole-book index of the page last reached. The visible-object helpers act on this page and,
	 * for two-sided books, on the page after it when that page exists.
	 */
	private int mLastPageIndex;
	/**
	 * Target page remembered while the page slider is dragged without live page moves;
	 * setCurrentPage applies it when dragging ends.
	 */
	private int mScrollThumbPage;
	/**
	 * Location saved by willRotateToInterfaceOrientation and restored by
	 * didRotateFromInterfaceOrientation. It is kept only while BaseKit.NotFound is not stored, and
	 * is reset on the first page move made without the location lock.
	 */
	private int mOffsetBeforeRotation;
	private PapyrusBookViewTitleBar mTitleBar;
	private PapyrusBookViewToolbar mToolbar;
	private PapyrusBookViewAudioBar mAudioBar;
	private PapyrusBookViewVideoBar mVideoBar;
	private PapyrusBookViewExamBar mExamBar;
	/**
	 * Media bar most recently slid into view. Hiding a bar does not clear this field, so
	 * setToolbarVisible keeps fading the last shown bar along with the title bar.
	 */
	private PapyrusBookViewMediaBar mVisibleMediaBar;
	private PapyrusBookViewPointsBar mPointsBar;
	private PapyrusMessageView mMessageView;
	private PapyrusContentsView mContentsView;
	private PapyrusThumbnailsView mThumbnailsView;
	private PapyrusMarksView mMarksView;
	private PapyrusSearchView mSearchView;
	private PapyrusMemoView mMemoView;
	private PapyrusShareView mShareView;
	private PapyrusBookSettingsView mSettingsView;
	private PapyrusBlindControlView mBlindControlView;
	private PapyrusAudioRateView mAudioRateView;
	private UIView mBrightnessMask;
	private PapyrusActionDispatcher mActionDispatcher;
	/**
	 * Objects of pages that were visible, queued when a page is reached.
	 * deactivateScheduledObjects later tears down those whose views have left the book view and
	 * keeps the others suspended for a later pass.
	 */
	private ArrayList<PapyrusObject> mObjectsToDeactivate;
	/**
	 * Objects saved before a rotation or reload so that bookViewCreateViewForObject can hand their
	 * existing views back to the book view. purgeCachedObjects releases whatever was not reused.
	 */
	private ArrayList<PapyrusObject> mObjectCache;
	private Delegate mDelegate;
	private Timer mReadingTimer;
	private Date mUpdateDateForReading;
	/**
	 * Milliseconds of reading not yet reported, added between the stamps in mUpdateDateForReading
	 * and reset by processReadingDuration.
	 */
	private long mReadingDuration;
	private Timer mTimePointsTimer;
	private Date mUpdateDateForTimePoints;
	private boolean mUsesTimePoints;
	/**
	 * Remaining time in milliseconds: the delegate's point total times 1000. Example: a total of
	 * 300 points gives 300000 ms, five minutes of reading.
	 */
	private long mAvailableTimePoints;
	/**
	 * Set once the remaining time reaches zero. handleTimePointsTimer then does nothing more, and
	 * verifyTimePoints closes the screen on the next page move.
	 */
	private boolean mExhaustsTimePoints;
	/**
	 * Elapsed milliseconds not yet taken from mAvailableTimePoints; consumeTimePoints reports them
	 * to the delegate and sets this back to 0.
	 */
	private long mTimePointsToConsume;
	private ArrayList<PapyrusLabel> mTimerLabels;
	/**
	 * Per-label timer state. startScheduledTimers writes a fresh startDate into a label's
	 * dictionary on each page move, unless the label's autoplay property is false.
	 */
	private HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	private ArrayList<PapyrusLabel> mDateLabels;
	private HashMap<PapyrusLabel, Date> mDatesDict;
	private Timer mExamTimer;
	private Date mUpdateDateForExam;
	/**
	 * Elapsed exam time in milliseconds, added between stamps in mUpdateDateForExam. It is also
	 * the position at which exam audio starts, and it is stored as the "time" entry when an exam
	 * is paused.
	 */
	private long mExamTime;
	/**
	 * The running exam, or null. Both pauseExam and stopCurrentExam clear it, so a paused exam
	 * exists only as the "exam" entry in the book.
	 */
	private PapyrusExamSection mExamSection;
	private NSOperationQueue mOperationQueue;
	private ArrayList<NSRange> mSearchResults;
	private ArrayList<NSRange> mVisibleSearchResults;
	private PapyrusTextSearcher mTextSearcher;
	/**
	 * Chooses how the page slider works: true moves pages live in skimming mode during the drag,
	 * false only remembers the target page in mScrollThumbPage until the drag ends.
	 */
	private boolean mMovePageWhileScrolling;
	/**
	 * Keyword held while a running book search is being cancelled; textSearcherDidFinishSearching
	 * starts it once the searcher reports success, then clears it.
	 */
	private String mDeferredKeyword;
	private PapyrusTextToSpeech mTextToSpeech;
	private PapyrusMediaSyncer mMediaSyncer;
	/**
	 * Set when media sync turns the page itself, so the page move that results does not restart
	 * sync from the start of the new page. Every page move clears it.
	 */
	private boolean mLockSyncLocation;
	private Timer mMediaSyncTimer;
	/**
	 * Sync block highlighted last. Comparisons with the syncer's current block are by identity and
	 * detect when the audio has moved into another block.
	 */
	private PapyrusMediaSyncBlock mCurrentSyncBlock;
	private PapyrusHighlight mCurrentHighlight;
	private PapyrusBookPopupView mPopupView;
	/**
	 * Exam section waiting for an answer to prompt 1008 (start an exam) or prompt 1011 (reset a
	 * scored exam).
	 */
	private String mSectionToPrompt;
	/**
	 * Set by willRotateToInterfaceOrientation so that the page move a rotation causes skips the
	 * points check, skips media sync and keeps the saved rotation location. Every page move clears
	 * it.
	 */
	private boolean mLocationLocked;
	/**
	 * When true, shouldAutorotate refuses rotation. It combines the book's rotatable flag with the
	 * user's lock, and the two rotate buttons toggle it.
	 */
	private boolean mRotateLocked;
	private boolean mViewAppeared;
	/**
	 * Back stack for the history button. pushLocationToHistory drops a location equal to the
	 * current top, and goBackWithHistory pops from the end.
	 */
	private ArrayList<Long> mLocationHistory;
	private PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
	private UIApplication.UIInterfaceOrientation mLastOrientation;

	/**
	 * Opens the memo editor for a highlight over the whole controller view. The preview shows the
	 * highlighted text, and the share button shows only for shareable books. The content panel
	 * starts below the bottom edge and rises to the center over 300 ms. The keyboard opens only
	 * when the note is still empty, which is the case for a new memo. Menus are hidden at the end
	 * and the status bar is shown.
	 */
	public void presentMemoViewWithHighlight(PapyrusHighlight highlight) {
		mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
		mMemoView.setDelegate(this);
		mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
		mMemoView.getShareButton().setHidden(!mBook.isShareable());
		mMemoView.setFrame(UIView.getBounds(getView()));
		mMemoView.setOrientation(mBook.getOrientation());
		mMemoView.setTheme(getThemeForBook());

		// The y value equals the memo view's full height, so the content panel starts just below
		// the visible area; the animation below then moves its center to the memo view's center.
		UIView.setViewFrame(mMemoView.getBounds().width-mMemoView.getContentView().getBounds().width/2.0f,
						   mMemoView.getBounds().height,
						   mMemoView.getContentView().getBounds().width,
						   mMemoView.getContentView().getBounds().height, mMemoView.getContentView());

		getView().addView(mMemoView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				mMemoView.getContentView().setCenter(mMemoView.getCenter());
			}
		});

		if (highlight.getNoteText().length() == 0) {
			mMemoView.becomeFirstResponder();
		}

		setStatusBarVisible(true, true);
		hideAllMenuViewsAnimated(true);
	}

	/**
	 * Only the latest call counts: each call builds a new parameter object and replaces any that
	 * no constructor has taken yet.
	 */
	public static void setInitialParams(PapyrusBook book, String episode, long location, boolean ignoresLocation, Delegate delegate) {
		InitialParams params = new InitialParams();
		params.book = book;
		params.episode = episode;
		params.location = location;
		params.ignoresLocation = ignoresLocation;
		params.delegate = delegate;
		sInitialParams = params;
	}

	/**
	 * Runs initWithBook with the pending parameters when there are some, and clears them in every
	 * case so that they serve exactly one instance.
	 */
	public PapyrusBookViewController() {
		if (sInitialParams != null) {
			initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoresLocation);
			setDelegate(sInitialParams.delegate);
		}
		sInitialParams = null;
	}

	/**
	 * Moves a reading step's recorded position forward when the reader is allowed onto a page
	 * inside that step that lies past the position. It runs after mLastPageIndex has been set to
	 * this page, so the position advances to the start of the next page or spread, but never
	 * beyond the step's end. Pages outside any step, and pages the position already covers, change
	 * nothing.
	 */
	private void advanceReadingStepToPage(int pageIndex) {
		long location = mBook.getLocationOfPageAtIndex(pageIndex);
		PapyrusReadingStep step = mBook.getReadingStepContainsLocation(location);

		/* No step. */
		if (step == null) {
			return;
		}

		/* Skipped reading. */
		if (step.getPosition() < location) {
			// Next page or spread after the visible one. A location of -1 from the book means that
			// page does not exist, and the whole book volume is used as the end instead.
			int followPageIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
			long followLocation = mBook.getLocationOfPageAtIndex(followPageIndex);
			if (followLocation == -1) {
				followLocation = mBook.getVolume();
			}
			long srcEffectiveLocation = step.getLocation();
			long dstEffectiveLocation = srcEffectiveLocation + step.getLength();
			// Example: a step at 1000 with length 5000 and the next page at 2200 moves the
			// position to 2200; if the next page were at 7000, the step's end, 6000, would be
			// used. setReadingStepsAltered then flags the steps as changed.
			dstEffectiveLocation = Math.min(followLocation, dstEffectiveLocation);
			step.setPosition(dstEffectiveLocation);
			mBook.setReadingStepsAltered();
		}
	}

	/**
	 * Starts the objects of one page. Views that are already activated only resume, and the others
	 * activate for the first time. Statuses are refreshed afterwards through updateObjectsInPage,
	 * which itself does nothing when the page view is not loaded.
	 */
	public void activateObjectsInPage(int pageIndex) {
		PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);

		if (pageView != null) {
			for (PapyrusObject object: NSArray.safeArray(pageView.getObjects())) {
				PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
				if (objectView != null) {
					if (objectView.isActivated()) {
						objectView.resume();
					}
					else {
						objectView.activate();
					}
				}
			}
		}

		updateObjectsInPage(pageIndex);
	}

	/**
	 * Covers the page last reached and, for two-sided books, the page after it when the book view
	 * has that many pages. The cache, schedule, resume, suspend and update helpers below use the
	 * same rule.
	 */
	public void activateVisibleObjects() {
		activateObjectsInPage(mLastPageIndex);
		if (mBook.isTwoSided() && (mLastPageIndex+1 < mBookView.getNumberOfPages())) {
			activateObjectsInPage(mLastPageIndex+1);
		}
	}

	public void addAudioObserver() {
		BKAppDelegate.getSharedDelegate().addAudioObserver(this);
	}

	/**
	 * Puts the bar just under the title bar and makes it fully transparent, so that the toolbar's
	 * fade brings it in together with the title bar instead of sliding it.
	 */
	public void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(0);
	}

	@Override
	public void audioRateViewDidRequestToClose(PapyrusAudioRateView audioRateView) {
		dismissAudioRateViewAnimated(true);
	}

	@Override
	public void audioRateViewDidSelectToRate(PapyrusAudioRateView audioRateView, float rate) {
		PapyrusBookSettings.getSharedSettings().setAudioRate(rate);
		getAudioBar().setRate(getAudioRateForBook());
	}

	/**
	 * Reacts only to focus reasons -1 and -2 and ignores all others. A playing audio or video bar
	 * is paused and brought into view so that the reader can resume it by hand.
	 */
	@Override
	public void audioSessionDidChangeFocusForReason(int reason) {
		if (reason == -1 || reason == -2) {

			if (mAudioBar.isPlaying()) {
				mAudioBar.pause();
				setAudioBarVisible(true, true);
			}

			if (mVideoBar.isPlaying()) {
				mVideoBar.pause();
				setVideoBarVisible(true, true);
			}
		}
	}

	@Override
	public void audioSessionDidRequestToResignRemoteControl() {
	}

	@Override
	public String balloonViewGetValueForPropertyWithStyle(PapyrusBalloonView balloonView, String property, String style) {
		return mBook.getValueForProperty(property, style);
	}

	@Override
	public void blindControlDidSwipeWithDirection(PapyrusBlindControlView blindControlView, UISwipeGestureRecognizer.SwipeGestureDirection direction, int touches) {

	}

	@Override
	public void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView blindControlView, int touches, int taps) {

	}

	@Override
	public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView settingsView, boolean autoPageTurn) {
		PapyrusBookSettings.getSharedSettings().setAutoPageTurn(autoPageTurn);
	}

	/**
	 * The new value is always stored, but playback changes only for books with autosync. Turning
	 * it on starts syncing from the current page and shows the stop button. Turning it off stops
	 * the sync timer and the audio and shows the start button. The highlight on the current sync
	 * block is cleared in both cases.
	 */
	@Override
	public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean autoSync) {
		PapyrusBookSettings.getSharedSettings().setAutoSync(autoSync);

		if (mBook.isAutosync()) {
			clearHighlightOnCurrentSyncBlock();
			if (autoSync) {
				syncMediaForCurrentPage();
				mToolbar.getSpeechStartButton().setHidden(true);
				mToolbar.getSpeechStopButton().setHidden(false);
			}
			else {
				stopMediaSyncTimer();
				mAudioBar.stop();
				mToolbar.getSpeechStartButton().setHidden(false);
				mToolbar.getSpeechStopButton().setHidden(true);
			}
		}
	}

	/**
	 * The mask's alpha follows the stored brightness through getAlphaForBrightnessMask, so the
	 * page darkens as brightness drops.
	 */
	@Override
	public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float brightness) {
		PapyrusBookSettings.getSharedSettings().setBrightness(brightness);
		mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
	}

	/**
	 * Font, margin and spacing changes are only stored here. They take effect when the settings
	 * view closes, because bookSettingsViewDidRequestToClose reloads the book and repaginates.
	 */
	@Override
	public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView settingsView, float scale) {
		PapyrusBookSettings.getSharedSettings().setFontScale(scale);
	}

	@Override
	public void bookSettingsViewDidChangeMarginScale(PapyrusBookSettingsView settingsView, float scale) {
		PapyrusBookSettings.getSharedSettings().setMarginScale(scale);
	}

	@Override
	public void bookSettingsViewDidChangeSpacingScale(PapyrusBookSettingsView settingsView, float scale) {
		PapyrusBookSettings.getSharedSettings().setSpacingScale(scale);
	}

	/**
	 * Stores the theme and passes it to every themed bar and overlay, and to the popup when one is
	 * open. Cached object views were drawn in the old theme, so they are purged rather than
	 * reused. The visible objects are then suspended or resumed, and the status bar style is
	 * updated to match.
	 */
	@Override
	public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
		PapyrusBookSettings.getSharedSettings().setTheme(theme);

		mTitleBar.setTheme(theme);
		mToolbar.setTheme(theme);
		mAudioBar.setTheme(theme);
		mVideoBar.setTheme(theme);
		mPointsBar.setTheme(theme);
		mSettingsView.setTheme(theme);
		mContentsView.setTheme(theme);
		mThumbnailsView.setTheme(theme);
		mMarksView.setTheme(theme);
		mSearchView.setTheme(theme);
		if (mPopupView != null) {
			mPopupView.setTheme(theme);
		}

		mBookView.setTheme(getThemeForBookView());

		purgeCachedObjects();
		suspendOrResumeVisibleObjects();

		updateStatusBarAppearance();
	}

	/**
	 * The book's own turn effect still overrides this choice in getTurnEffectForBookView. Cached
	 * object views are purged here as they are after a theme change.
	 */
	@Override
	public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
		PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
		mBookView.setTurnEffect(getTurnEffectForBookView());
		purgeCachedObjects();
	}

	/**
	 * Reloads the book on a background thread behind a frozen message, because new font, margin or
	 * spacing settings change the pagination. The main-thread part recomputes the episode start
	 * and page range, reloads the book view and the search result list, returns to mLastLocation
	 * and unfreezes. deactivateScheduledObjects and hiding the settings view run right away,
	 * before the reload finishes.
	 */
	@Override
	public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
		if (reloadsWhenChangeSettings()) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_adjusting, "조정 중..."));

			BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
					mBook.reload();

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Page indexes can move after repagination, so the range and the first
							// page must be set before reloadData builds pages from them.
							mBeginLocation = getLocationForEpisode(mEpisode);
							mPageRange = getPageRangeForEpisode(mEpisode);

							mBookView.setReverseDirection(mBook.isReverseDirection());
							mBookView.setFirstPage((int)mPageRange.location);

							mToolbar.setReverseDirection(mBook.isReverseDirection());

							mBookView.reloadData();
							mBookView.flushReusablePageViews();
							mSearchView.getResultList().reloadData();

							setLocation(mLastLocation, false);

							unfreeze();
						}
					});
				}
			});
			deactivateScheduledObjects();
		}

		setSettingsViewVisible(false, true);
		setStatusBarVisible(false, true);
	}

	/**
	 * Page-building work requested by the book view runs on this controller's own operation queue.
	 */
	@Override
	public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation)
	{
		mOperationQueue.addOperation(operation);
	}

	/**
	 * Looks through mObjectCache for a view of the same object type that reports itself equal to
	 * the new object. On a hit the view takes over the new object and helper, leaves its old
	 * parent and leaves the cache. Returning null tells the book view to build a fresh view.
	 */
	@Override
	public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper objectHelper)
	{
		for (PapyrusObject reusableObject: mObjectCache)
		{
			if (reusableObject.getType().equals(object.getType()))
			{
				PapyrusObjectView objectView = (PapyrusObjectView)reusableObject.getView();
				if (objectView != null && objectView.isEqualToObject(object))
				{
					objectView.replaceObject(object, objectHelper);
					objectView.removeFromSuperview();
					// The method returns right after removing the entry, so the for-each loop
					// never advances over the changed list.
					mObjectCache.remove(reusableObject);
					return objectView;
				}
			}
		}

		return null;
	}

	@Override
	public void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
		mDelegate.bookViewControllerDidSaveMark(this, highlight);
	}

	@Override
	public void bookViewDidBeginSelection(PapyrusBookView bookView) {
		hideAllUserInterfaceElementsAnimated(true);
	}

	@Override
	public void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {

	}

	@Override
	public void bookViewDidClickBookmarkView(PapyrusBookView bookView) {
		toggleCurrentPageBookmark();
	}

	@Override
	public void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {
		hideAllUserInterfaceElementsAnimated(true);
	}

	/**
	 * Copying is refused with an alert for books that forbid it. Otherwise at most 400 characters
	 * reach the clipboard, with "..." added when text is cut. Example: a 450-character selection
	 * copies its first 400 characters and the three dots.
	 */
	@Override
	public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
		if (!mBook.isCopyable()) {
			alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
		}
		else {
			UIPasteboard.setString(text.length() > 400 ? String.format("%s...", text.substring(0,400)) : text);
		}
	}

	@Override
	public void bookViewDidEndAnimation(BKBookView bookView) {}

	@Override
	public void bookViewDidEndDragging(BKBookView bookView) {
		hideAllUserInterfaceElementsAnimated(true);
	}

	@Override
	public void bookViewDidEndSelection(PapyrusBookView bookView) {};

	@Override
	public void bookViewDidFireAction(PapyrusBookView bookView, String type, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
		performAction(type, actionDispatcher, actionParams);
	}

	@Override
	public void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex) {}

	/**
	 * Central handler for every page move. A page past an unfinished reading step is refused with
	 * prompt 1003, which returns the reader to mLastPageIndex. Otherwise the location is stored
	 * for the book and, clamped, for the episode, and the last page marks the episode or book as
	 * read to its end. Objects are swapped and the reading step advanced, then search results,
	 * buttons and the bookmark are refreshed, points and autosync are checked, and timers restart.
	 * The locks set by rotation and sync are cleared before the delegate is told the new location.
	 */
	@Override
	public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean scrolling) {
		/* Page index within the whole book, not the visible range. */
		int bookPageIndex = mBookView.getFirstPage() + pageIndex;

		if (!canAdvanceReadingStepToPage(bookPageIndex))
		{
			String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
			promptMessageWithNumber(1003, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
			return;
		}

		// Queued objects are torn down only when the page really changed; a repeated report of the
		// same page keeps them running.
		if (bookPageIndex != mLastPageIndex) {
			deactivateScheduledObjects();
		}

		long location = mBook.getLocationOfPageAtIndex(bookPageIndex);
		// A page that begins before the episode start records the episode start instead. Example:
		// an episode beginning at 1000 whose first page starts at 950 stores 1000.
		location = Math.max(location, mBeginLocation);

		mLastLocation = location;
		mLastPageIndex = bookPageIndex;

		if (mLastLocation != BaseKit.NotFound) {
			mBook.setRecentLocationForEpisode(location, null);

			if (mEpisode != null) {
				long beginLocation = getLocationForEpisode(mEpisode);
				long endLocation = getVolumeForEpisode(mEpisode);
				// The episode's recent location is clamped into [begin, volume], where the volume is
				// the episode's end. Example: begin 1000, volume 1500 and last location 1700 record 1500.
				long lastLocation = Math.min(endLocation, Math.max(beginLocation, mLastLocation));
				mBook.setRecentLocationForEpisode(lastLocation, mEpisode);
			}
		}

		// Preview books are excluded. On the last page the recent location is set one below the
		// end. Example: an episode ending at 1500 stores 1499; without an episode the book volume
		// is used. The guard keeps an episode ending at 0 from storing anything.
		if (!mBook.getType().equals("preview") && mBookView.reachesLastPage()) {
			if (mEpisode != null) {
				long endLocation = getVolumeForEpisode(mEpisode);
				if (endLocation > 0) {
					mBook.setRecentLocationForEpisode(endLocation - 1, mEpisode);
				}
			}
			else {
				long endLocation = mBook.getVolume();
				mBook.setRecentLocationForEpisode(endLocation - 1, null);
			}
		}

		// Activation comes first, then the same visible objects are queued, so the next real page
		// change deactivates them unless a rotation caches them first.
		activateVisibleObjects();
		scheduleToDeactivateVisibleObjects();
		advanceReadingStepToPage(mLastPageIndex);
		reloadVisibleSearchResults();

		redrawVisibleContentViewAtPageIndex(pageIndex);
		updateContentsButtons();

		mToolbar.updatePageInfo();
		fixBookmarkVisibleAnimated(scrolling);

		// The location lock set before a rotation skips the exhausted-points check for the page
		// move the rotation causes.
		if (mUsesTimePoints && !isLocationLocked()) {
			verifyTimePoints();
		}

		if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
			// Sync is not restarted when the sync itself turned the page or a rotation moved it;
			// it restarts only for a manual move while audio plays.
			if (!mLockSyncLocation && !isLocationLocked()) {
				if (mAudioBar.isPlaying()) {
					clearHighlightOnCurrentSyncBlock();
					syncMediaForCurrentPage();
				}
			}
		}

		// The first page of the whole book is captured as the cover image when the book has none
		// yet.
		if (bookPageIndex == 0 && !mBook.hasCoverImage()) {
			generateCoverImage();
		}

		startScheduledTimers();

		// The location saved before a rotation survives only the page move that the rotation
		// itself causes.
		if (!isLocationLocked()) {
			mOffsetBeforeRotation = BaseKit.NotFound;
		}

		mLocationLocked = false;
		mLockSyncLocation = false;

		mDelegate.bookViewControllerDidMoveToLocation(this, mLastLocation);
	}

	@Override
	public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
		didReachBeginOfFirstPage();
	}

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView)
    {
        didReachEndOfLastPage();
    }

    @Override
    public void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight) {}

    @Override
    public void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight)
    {
        hideAllUserInterfaceElementsAnimated(true);
        presentMemoViewWithHighlight(highlight);
    }

    @Override
    public void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text)
    {
        if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_009,
                    "\uacf5\uc720\uac00 \ud5c8\uc6a9\ub418\uc9c0 \uc54a\ub294 \ub3c4\uc11c\uc785\ub2c8\ub2e4."));
            return;
        }
        hideAllUserInterfaceElementsAnimated(true);
        presentShareViewWithText(text);
    }

    @Override
    public void bookViewDidSearchText(PapyrusBookView bookView, String text, String category)
    {
        if (!mBook.isSearchable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_007,
                    "\uac80\uc0c9\uc774 \ubd88\uac00\ub2a5\ud55c \ub3c4\uc11c\uc785\ub2c8\ub2e4."));
            return;
        }
        // The search keyword is limited to its first 20 characters.
        String keyword = text.length() > 20 ? text.substring(0, 20) : text;
        mSearchView.setCategory(category);
        mSearchView.getSearchBar().setKeyword(keyword);
        mSearchView.getSearchBar().search();
        if (!isSearchViewVisible()) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    /**
     * A tap hides all chrome when any of it shows, and otherwise shows the toolbar and the status
     * bar. Visible objects are suspended or resumed to match.
     */
    @Override
    public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, UIGestureRecognizer gestureRecognizer)
    {
        if (hasActiveUserInterfaceElements()) {
            hideAllUserInterfaceElementsAnimated(true);
        } else {
            setToolbarVisible(true, true);
            setStatusBarVisible(true, true);
        }
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int index) {}

    /**
     * index counts entries of mVisibleSearchResults, whose size
     * getNumberOfSelectionRangesInBookView reports to the book view.
     */
    @Override
    public NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index)
    {
        return mVisibleSearchResults.get(index);
    }

    /**
     * A dequeued page view is reused when one is available; otherwise a new one is made under the
     * same reuse identifier.
     */
    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index)
    {
        PapyrusPageView pageView = (PapyrusPageView) bookView.dequeueReuablePageViewWithIdentifier("PapyrusPageView");
        return pageView == null ? new PapyrusPageView(this, "PapyrusPageView") : pageView;
    }

    @Override
    public void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView) {}

    @Override
    public void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView)
    {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.cancelSelection();
    }

    /**
     * Touches reach the book only while the contents view is not fully opaque, so an open contents
     * view blocks the page underneath.
     */
    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event)
    {
        return mContentsView.getAlpha() != 1.0F;
    }

    /**
     * The location from before the drag goes to history. With live moving, skimming ends;
     * otherwise the remembered thumb page is applied now.
     */
    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar)
    {
        pushLocationToHistory(mLastLocation);
        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    /**
     * index counts from the first page of the range. It is shifted to a whole-book index here, and
     * setCurrentPage shifts it back.
     */
    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int index)
    {
        int page = mBookView.getFirstPage() + index;
        if (mMovePageWhileScrolling) {
            setCurrentPage(page, false);
        } else {
            mScrollThumbPage = page;
        }
    }

    /**
     * Dragging starts from the current page as a whole-book index, and the settings and search
     * views close so that they do not cover the pages.
     */
    @Override
    public void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar)
    {
        int firstPage = mBookView.getFirstPage();
        int page = mBookView.getCurrentPage() + firstPage;
        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(true);
        } else {
            mScrollThumbPage = page;
        }
        setSettingsViewVisible(false, true);
        setSearchViewVisible(false, true);
    }

    /**
     * Builds the slider balloon: the page title, then "page/total - percent" or the cover label. A
     * book with a cover and no episode counts the cover as page 0 and leaves it out of the total.
     * Example: 101 pages with a cover at index 50 read "50/100 - 50%"; 100 pages without a cover
     * at index 49 read "50/100 - 50%" as well. The percentage is cut, not rounded.
     */
    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int index)
    {
        boolean hasCoverPage;
        if (mEpisode != null) {
            hasCoverPage = false;
        } else {
            hasCoverPage = mBook.hasCover();
        }
        int numberOfPages = mBookView.getNumberOfPages();
        if (hasCoverPage) {
            numberOfPages--;
        }
        int pageNumber;
        if (hasCoverPage) {
            pageNumber = index;
        } else {
            pageNumber = index + 1;
        }
        int percent = (int) ((float) pageNumber / numberOfPages * 100.0F);
        String titleForPageAtIndex = mBook.getTitleForPageAtIndex(index);
        String pageText = String.format("%d/%d - %d%%", Integer.valueOf(pageNumber), Integer.valueOf(numberOfPages),
                Integer.valueOf(percent));
        if (mBook.hasCover() && pageNumber == 0) {
            return NSArray.getArrayWithObjects(new String[]{titleForPageAtIndex,
                    BKResources.getLocalizedString(R.string.label_book_cover, "\ud45c\uc9c0")});
        }
        return NSArray.getArrayWithObjects(new String[]{titleForPageAtIndex, pageText});
    }

    @Override
    public void bookViewWillBeginAnimation(BKBookView bookView)
    {
        hideAllUserInterfaceElementsAnimated(true);
        mBookView.setBookmarkVisible(false, true);
    }

    @Override
    public void bookViewWillBeginDragging(BKBookView bookView)
    {
        mBookView.setBookmarkVisible(false, true);
        mBookView.hideFootnoteAnimated(true);
    }

    /**
     * Moves a page's objects into the cache and takes them out of the teardown queue, so the
     * rotation or reload that follows reuses their views instead of destroying them.
     */
    public void cacheObjectsInPage(int pageIndex)
    {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                mObjectCache.add(object);
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    public void cacheVisibleObjects()
    {
        cacheObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    /**
     * A page may be entered when it lies in no reading step, when the step's position already
     * reaches it, or when it is exactly the next page or spread after mLastPageIndex. Jumping
     * further ahead inside an unfinished step is refused. Example: one-sided, last page 10, step
     * position before page 12: page 11 passes and page 12 does not.
     */
    public boolean canAdvanceReadingStepToPage(int pageIndex)
    {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        return readingStep == null || readingStep.getPosition() >= location
                || pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
    }

    public boolean canGoBackWithHistory()
    {
        return mLocationHistory.size() > 0;
    }

    /**
     * Time points apply only when the delegate names the points type "time"; a null type means no
     * time points.
     */
    public boolean canUseTimePoints()
    {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        return pointsType != null && pointsType.equals("time");
    }

    /**
     * Removes the highlight-color property from the current sync block. The content is redrawn
     * even when no block is current.
     */
    public void clearHighlightOnCurrentSyncBlock()
    {
        PapyrusMediaSyncBlock syncBlock = mCurrentSyncBlock;

        if (syncBlock != null) {
            mBook.removeProperty("highlight-color", syncBlock.getIdentifier());
        }
        mBookView.redrawContent();
    }

    /**
     * Reports whole points to the delegate (milliseconds divided by 1000, cut) and subtracts the
     * milliseconds, never going below zero. Example: 61500 pending reports 61 points and takes
     * 61500 ms from the remaining time.
     */
    public void consumeTimePoints()
    {
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume / 1000L);
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0L);
        mTimePointsToConsume = 0L;
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();
        mBookView.flushReusablePageViews();
    }
    
    /**
     * The location saved before rotating is restored once the new layout exists; the cached object
     * views that were not reused are then released.
     */
    @Override
    public void didRotateFromInterfaceOrientation(UIApplication.UIInterfaceOrientation fromInterfaceOrientation)
    {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        
        // 2147483646 marks that no offset was saved before the rotation.
        if (mOffsetBeforeRotation != BaseKit.NotFound) {
            setLocation(mOffsetBeforeRotation, false);
        }
        
        fixBookmarkVisibleAnimated(true);
        purgeCachedObjects();
    }
    
    public void closeButtonPressed(View sender)
    {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }
    
    public void bookmarkButtonPressed(View sender)
    {
        toggleCurrentPageBookmark();
        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    public void contentsButtonPressed(View sender)
    {
        presentContentsView();
    }

    @Override
    public void contentsViewDidRequestToClose(PapyrusContentsView contentsView)
    {
        dismissContentsViewAnimated(true);
    }

    @Override
    public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location)
    {
        if (jumpToLocation(location, false)) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }

    public boolean canMoveToPrevContents()
    {
        return (getLocationForPrevContents() != BaseKit.NotFound);
    }

    public boolean canMoveToNextContents()
    {
        return (getLocationForNextContents() != BaseKit.NotFound);
    }

    public void deactivateScheduledObjects()
    {
        // Objects still shown in the book view are only suspended and kept for a later pass.
        ArrayList<PapyrusObject> objectsToKeep = new ArrayList<>();
        for (PapyrusObject object : mObjectsToDeactivate) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (mBookView.containsDescendant(objectView)) {
                    objectsToKeep.add(object);
                    objectView.suspend();
                    continue;
                }
                // Objects whose views left the book view are deactivated, detached and released,
                // and they leave the queue; queued objects that never got a view leave it too.
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
        }
        NSArray.setArray(mObjectsToDeactivate, objectsToKeep);
    }

    // The alert number identifies the prompt the button belongs to.
    @Override
    public void didClickButtonAtIndex(int buttonIndex, int alertNumber)
    {
        // Prompt 1001 comes from memoViewDidRequestToDelete, and button 1 is its delete button.
        // mCurrentHighlight holds the memo's highlight until this answer.
        if (alertNumber == 1001) {
            if (buttonIndex == 1) {
                mBook.removeMark(mCurrentHighlight);
                mBookView.redrawHighlights();
                mBookView.reloadMemoButtons();
                mBookView.cancelSelection();
                mBookView.setHighlightingForMemo(false);
                dismissMemoViewAnimated(true);
                mCurrentHighlight = null;
            }
            return;
        }
        // Prompt 1002 offers the location in mLocationToUpdate; confirming records the current
        // location in history first.
        if (alertNumber == 1002) {
            if (buttonIndex == 1) {
                pushLocationToHistory(mLastLocation);
                setLocation(mLocationToUpdate, true);
            }
            return;
        }
        // Prompt 1003 has a single button and always returns the book view to the last allowed
        // page, undoing the refused move.
        if (alertNumber == 1003) {
            setCurrentPage(mLastPageIndex, true);
            return;
        }
        // Time points are settled before leaving for a purchase or another item, so the time used
        // so far is reported.
        if (alertNumber == 1004) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
            }
            return;
        }
        // Prompts 1005 and 1006 have three buttons: 1 opens the previous or next item, 2 closes
        // the book, and any other button keeps reading.
        if (alertNumber == 1005) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
                return;
            }
            if (buttonIndex == 2) {
                dismissViewController(true);
            }
            return;
        }
        if (alertNumber == 1006) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
                return;
            }
            if (buttonIndex == 2) {
                dismissViewController(true);
            }
            return;
        }
        if (alertNumber == 1007) {
            if (buttonIndex == 1) {
                dismissViewController(true);
            }
            return;
        }
        // mSectionToPrompt is cleared whichever button ends prompt 1008.
        if (alertNumber == 1008) {
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
                return;
            }
            mSectionToPrompt = null;
            return;
        }
        // Prompt 1009 follows the exam time limit and prompt 1010 a score action; both score the
        // running exam and then end it.
        if (alertNumber == 1009) {
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
            return;
        }
        if (alertNumber == 1010) {
            if (buttonIndex == 1) {
                scoreCurrentExam();
                stopCurrentExam();
            }
            return;
        }
        if (alertNumber == 1011) {
            if (buttonIndex == 1) {
                resetExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
            }
            return;
        }
        // Prompt 1012 comes from the exam bar's stop button. Confirming resets the section's
        // answers and score before ending the exam.
        if (alertNumber == 1012 && buttonIndex == 1) {
            resetExamForIdentifier(mExamSection.getIdentifier());
            stopCurrentExam();
        }
    }

    /**
     * Points and exam time stop in the background, so time away is not counted. The exam is paused
     * into the book, and didEnterForeground reads it back.
     */
    @Override
    public void didEnterBackground()
    {
        super.didEnterBackground();
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (mExamSection != null) {
            pauseExam();
        }
    }

    @Override
    public void didEnterForeground()
    {
        super.didEnterForeground();
        if (mUsesTimePoints) {
            startUsingTimePoints();
        }
        if (hasPausedExam()) {
            resumeExam();
        }
    }

    /**
     * For a non-preview book with a previous item, the delegate decides whether to open it at once
     * or to ask with prompt 1005. Otherwise only a short message is shown.
     */
    public void didReachBeginOfFirstPage()
    {
        if (!mBook.getType().equals("preview") && mDelegate.hasPrevItemForBookViewController(this)) {
            if (!mDelegate.shouldPromptPrevItemForBookViewController(this)) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
                return;
            }
            String message = BKResources.getLocalizedString(R.string.msg_book_010,
                    "\uccab \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4. \uc774\uc804 \ud3b8\uc744 \ubcf4\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
            promptMessageWithNumber(1005, BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                    message, BKResources.getLocalizedString(R.string.label_cancel, "\ucde8\uc18c"),
                    BKResources.getLocalizedString(R.string.label_open_prev_item, "\uc774\uc804 \ud3b8 \ubcf4\uae30"),
                    BKResources.getLocalizedString(R.string.label_close_book, "\ub098\uac00\uae30"), null);
            return;
        }
        showMessage(BKResources.getLocalizedString(R.string.msg_book_011,
                "\uccab \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4."));
    }

    /**
     * Same flow at the end with prompt 1006. Without a next item, or for a preview, prompt 1007
     * offers to close the book.
     */
    public void didReachEndOfLastPage()
    {
        if (!mBook.getType().equals("preview") && mDelegate.hasNextItemForBookViewController(this)) {
            if (!mDelegate.shouldPromptNextItemForBookViewController(this)) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
                return;
            }
            String message = BKResources.getLocalizedString(R.string.msg_book_012,
                    "\ub9c8\uc9c0\ub9c9 \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4. \ub2e4\uc74c \ud3b8\uc744 \ubcf4\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
            promptMessageWithNumber(1006, BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                    message, BKResources.getLocalizedString(R.string.label_cancel, "\ucde8\uc18c"),
                    BKResources.getLocalizedString(R.string.label_open_next_item, "\ub2e4\uc74c \ud3b8 \ubcf4\uae30"),
                    BKResources.getLocalizedString(R.string.label_close_book, "\ub098\uac00\uae30"), null);
            return;
        }
        String message = BKResources.getLocalizedString(R.string.msg_book_013,
                "\ub9c8\uc9c0\ub9c9 \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4. \uadf8\ub9cc \uc77d\uc73c\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
        promptMessageWithNumber(1007, BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                message, BKResources.getLocalizedString(R.string.label_cancel, "\ucde8\uc18c"),
                BKResources.getLocalizedString(R.string.label_close_book, "\ub098\uac00\uae30"), null);
    }

    /**
     * Offers a jump, with prompt 1002, to a location received for the episode when it lies on
     * another page than the one shown, unless the controller was opened with ignoreLocation. The
     * page index is made relative to the first page before comparing.
     */
    public void didUpdateLocationForEpisode(long location, String episode)
    {
        int pageIndex = mBook.getPageIndexForLocation(location);
        if (!mIgnoreLocation && pageIndex - mBookView.getFirstPage() != mBookView.getCurrentPage()) {
            mLocationToUpdate = location;
            String message = BKResources.getLocalizedString(R.string.msg_book_003,
                    "\ucd5c\uadfc\uc5d0 \uc77d\ub358 \ud398\uc774\uc9c0\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
            promptMessageWithNumber(1002, BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                    message, BKResources.getLocalizedString(R.string.label_cancel, "\ucde8\uc18c"),
                    BKResources.getLocalizedString(R.string.label_ok, "\ud655\uc778"), null);
        }
    }

    public void didUpdateMarks(ArrayList<PapyrusMark> marks)
    {
        if (mMarksView.getAlpha() == 1.0F) {
            mMarksView.reloadMarks();
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true);
    }

    /**
     * Reloads the remaining time from the delegate's total, in milliseconds. The assignment sits
     * inside the condition, so it happens whenever time points are used; only a positive total
     * restarts the clock and clears the exhausted flag.
     */
    public void didUpdatePoints()
    {
        if (mUsesTimePoints && (mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L) > 0L) {
            mUpdateDateForTimePoints = new Date();
            mExhaustsTimePoints = false;
        }
    }

    public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {}

    /**
     * Walks the table of contents backwards and takes the last section that starts before the
     * recent location. With an episode, a section outside the episode ends the search with
     * BaseKit.NotFound. Example: sections at 0, 500 and 900 with recent location 700 give 500.
     */
    public long getLocationForPrevContents() {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection selectedEpisodeSection = this.mEpisode != null ? book.getEpisodeSectionForIdentifier(this.mEpisode) : null;

        long currentLocation = book.getRecentLocationForEpisode(this.mEpisode);

        for (int i = book.getNumberOfTocSections(); i > 0; i--) {
            PapyrusTocSection section = book.getTocSectionAtIndex(i - 1);

            if (section.getLocation() < currentLocation) {
                if (selectedEpisodeSection == null || selectedEpisodeSection.containsLocation(section.getLocation()) == true)
                    return section.getLocation();

                return BaseKit.NotFound;
            }
        }

        return BaseKit.NotFound;
    }

    /**
     * Start of the episode section, or 0 when there is no episode or the identifier is unknown.
     */
    public long getLocationForEpisode(String episode) {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection section = episode != null ? book.getEpisodeSectionForIdentifier(episode) : null;

        return (section != null) ? section.getLocation() : 0L;
    }

    /**
     * Takes the first section that starts after the recent location. It is refused when it lies
     * outside the episode or on the page already shown, so the button never stays on the same
     * page. Example: sections at 0, 500 and 900, recent location 700, and 900 on a later page give
     * 900.
     */
    public long getLocationForNextContents() {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection selectedEpisodeSection = this.mEpisode != null ? book.getEpisodeSectionForIdentifier(this.mEpisode) : null;

        long currentLocation = book.getRecentLocationForEpisode(this.mEpisode);
        int currentPage = mBookView.getCurrentPage();
        int currentPageIndex = mBookView.getFirstPage() + currentPage;

        for (int i = 0; i < book.getNumberOfTocSections(); i++) {
            PapyrusTocSection section = book.getTocSectionAtIndex(i);

            if (section.getLocation() > currentLocation) {
                if (selectedEpisodeSection != null && selectedEpisodeSection.containsLocation(section.getLocation()) == false)
                    return BaseKit.NotFound;
                if (book.getPageIndexForLocation(section.getLocation()) == currentPageIndex)
                    return BaseKit.NotFound;

                return section.getLocation();
            }
        }

        return BaseKit.NotFound;
    }

    //--------------------------------------------------------------------------------

    @Override
    public BKBookPageView getEmptyPageViewForBookView(BKBookView bookView) {
        return new PapyrusPageView(this, null);
    }

    /**
     * The book view sees only the page range, so its page indexes run from 0 to length - 1.
     */
    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        return mBook.isTwoSided() ? 2 : 1;
    }

    /**
     * Covers the root view with a control view that receives swipes and taps and resizes with its
     * parent.
     */
    public void enableBlindControl() {
        PapyrusBlindControlView blindControlView = new PapyrusBlindControlView(this, getRootView().getFrame());
        blindControlView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        blindControlView.setDelegate(this);
        getRootView().addView(blindControlView);
        mBlindControlView = blindControlView;
    }

    /**
     * Needs a preceding enableBlindControl, because it uses mBlindControlView without a null
     * check.
     */
    public void disableBlindControl() {
        mBlindControlView.removeFromSuperview();
        mBlindControlView.setDelegate(null);
        mBlindControlView = null;
    }

    /**
     * Same presentation rule and fade-then-remove order as the audiobook's add view
     * (PapyrusAudioBookViewController). This one also hides the status bar and resumes visible
     * objects afterwards.
     */
    public void dismissAudioRateViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mAudioRateView.setAlpha(0.0f);
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg) {
                    mAudioRateView.removeFromSuperview();
                    mAudioRateView = null;
                }
            });
        } else {
            mAudioRateView.removeFromSuperview();
            mAudioRateView = null;
        }
        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    /**
     * The contents view stays attached and only fades to alpha 0. Other code reads its alpha to
     * tell whether it is open.
     */
    public void dismissContentsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mContentsView.setAlpha(0.0f);
                }
            });
        } else {
            mContentsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

    /**
     * The current mode is remembered, so marksButtonPressed and the "marks" action reopen the
     * marks view in that mode.
     */
    public void dismissMarksViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mMarksView.setAlpha(0.0f);
                }
            });
        } else {
            mMarksView.setAlpha(0.0f);
        }

        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

    /**
     * The keyboard is dismissed first. The animated path slides the panel below the bottom edge
     * before the memo view is removed and the field cleared; the other path removes it at once.
     */
    public void dismissMemoViewAnimated(boolean animated) {
        mMemoView.resignFirstResponder();

        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    UIView.setViewFrame(mMemoView.getContentView().getFrame().x, mMemoView.getBounds().height, mMemoView.getContentView().getBounds().width, mMemoView.getContentView().getBounds().height, mMemoView.getContentView());
                }
            }, new RunBlock() {
                @Override
                public void run(Object result) {
                    mMemoView.removeFromSuperview();
                    mMemoView = null;
                }
            });
        } else {
            mMemoView.removeFromSuperview();
            mMemoView = null;
        }

        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

    //----------------------------------------------------------------------------------------------------
    // @name user interface
    //----------------------------------------------------------------------------------------------------

    @Override
    public int getAvailableInterfaceOrientations(){
        // Builds the allowed orientation mask from what the book supports. Portrait allows both
        // upright and upside down. With no book, or a book that supports neither, the mask is 0.
        int mask = 0;

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.PORTRAIT)) {
            mask |= BKInterfaceOrientationMaskPortrait;
            mask |= BKInterfaceOrientationMaskPortraitUpsideDown;
        }

        if (mBook != null && mBook.supportsOrientation(PapyrusBook.Orientation.LANDSCAPE))
            mask |= BKInterfaceOrientationMaskLandscapeAll;

        return mask;
    }

    //--------------------------------------------------------------------------------
    // @name methods for views
    //--------------------------------------------------------------------------------

    public void dismissPopupViewAnimated(boolean animated) {
        // The popup is kept in a final local because mPopupView is cleared immediately, before the
        // fade's completion runs.
        final PapyrusBookPopupView popupView = mPopupView;

        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    popupView.setAlpha(0.0f);
                }
            }, new RunBlock() {
                @Override
                public void run(Object result) {
                    popupView.deactivate();
                    popupView.removeFromSuperview();
                }
            });
        } else {
            popupView.removeFromSuperview();
        }

        mPopupView = null;
        setStatusBarVisible(false, true);
        this.suspendOrResumeVisibleObjects();
    }

    /**
     * Cancelling the selection also ends the text selection that the share started from.
     */
    public void dismissShareViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mShareView.setAlpha(0.0f);
                }
            }, new RunBlock() {
                @Override
                public void run(Object result) {
                    mShareView.removeFromSuperview();
                    mShareView = null;
                }
            });
        } else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }

        mBookView.cancelSelection();
        this.suspendOrResumeVisibleObjects();
    }

    public void dismissThumbnailsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    mThumbnailsView.setAlpha(0.0f);
                }
            });
        } else {
            mThumbnailsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

    // A recorded audio file takes precedence over a bundled one
    public boolean existsAudioFileNamed(String name) {
        // The recording path takes the data path for the name under Records and swaps its
        // extension for m4a, so a recording of "track.mp3" is found as "track.m4a".
        String recordPath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(mBook.getResourceLoader().getDataPathWithName(name, "Records")), "m4a");

        if (BKFileManager.fileExistsAtPath(recordPath))
            return true;

        return mBook.getResourceLoader().getResourcePathWithName(name, "Audios") != null;
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        boolean visible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(visible, animated);
    }

    /**
     * Covers the root view with the message until unfreeze removes it; nothing is shown when the
     * message view is null.
     */
    public void freezeWithMessage(String message) {
        BKMessageView messageView = this.mMessageView;

        if (messageView != null) {
            messageView.setMessage(message);
            mMessageView.setFrame(getRootView().getBounds());
            getRootView().addView(mMessageView);
        }
    }

    public void generateCoverImage() {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);

        if (pageView != null)
            mBook.setCoverImage(UIImage.getImageWithView(pageView));
    }

    /**
     * Brightness 1 gives alpha 0 and brightness 0 gives 0.5, so the mask darkens the page by at
     * most half. Example: brightness 0.6 gives 0.2.
     */
    public float getAlphaForBrightnessMask() {
        return (1.0f - PapyrusBookSettings.getSharedSettings().getBrightness()) * 0.5f;
    }

    public PapyrusBookViewAudioBar getAudioBar() {
        return mAudioBar;
    }

    public float getAudioRateForBook() {
        return PapyrusBookSettings.getSharedSettings().getAudioRate();
    }

    /**
     * Page index of the top history entry, or BaseKit.NotFound when the history is empty.
     */
    public int getBackPageInHistory() {
        if (mLocationHistory.size() == 0)
            return BaseKit.NotFound;

        Number lastLocation = (Number)NSArray.getLastObject(mLocationHistory);

        return mBook.getPageIndexForLocation(lastLocation.longValue());
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation) {
        if (UIApplication.UIInterfaceOrientation.isLandscape(orientation))
            return PapyrusBook.Orientation.LANDSCAPE;

        return PapyrusBook.Orientation.PORTRAIT;
    }

    public PapyrusBookView getBookView() {
        return mBookView;
    }

    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        String animation = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");

        if (animation != null) {
            if (animation.equals("Sliding"))
                return PapyrusBookView.PapyrusBookmarkAnimation.SLIDING;
            if (animation.equals("Dissolve"))
                return PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE;
        }

        return PapyrusBookView.PapyrusBookmarkAnimation.NONE;
    }

    @Override
    public float getBrightnessForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getBrightness();
    }

    public UIView getBrightnessMask() {
        return mBrightnessMask;
    }

    public PapyrusContentsView getContentsView() {
        return mContentsView;
    }

    /**
     * Location of the first page shown, converted from the book-view index by adding the first
     * page of the range.
     */
    public long getCurrentLocation() {
        int firstPage = mBookView.getFirstPage();
        int pageIndex = mBookView.getCurrentPage() + firstPage;

        return mBook.getLocationOfPageAtIndex(pageIndex);
    }

    @Override
    public int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getCurrentPage();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public PapyrusBookViewExamBar getExamBar() {
        return mExamBar;
    }

    /**
     * Section identifier and elapsed milliseconds: the two values pauseExam stores in the book and
     * resumeExam reads back.
     */
    public HashMap<String, Object> getExamStatus() {
        HashMap<String, Object> status = new HashMap<>();

        status.put("section", mExamSection.getIdentifier());
        status.put("time", mExamTime);

        return status;
    }

    public float getFontScaleForBook() {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getFontScale();
    }

    @Override
    public float getFontSizeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return mBook.getFontSize();
    }

    /**
     * Reading time is reported to the delegate once more than this many milliseconds, one minute,
     * have built up.
     */
    public long getIntervalForReadingDuration() {
        return 60000L;
    }

    /**
     * Time points are consumed in steps of at most one minute, or sooner when less time remains.
     */
    public long getIntervalToConsumeTimePoints() {
        return 60000L;
    }

    @Override
    public float getMarginScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getMarginScale();
    }

    public PapyrusMarksView getMarksView() {
        return mMarksView;
    }

    public PapyrusMessageView getMessageView() {
        return mMessageView;
    }

    @Override
    public int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar toolbar) {
        return mBookView.getNumberOfPages();
    }

    @Override
    public int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView) {
        return mSearchResults.size();
    }

    @Override
    public int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView) {
        return mVisibleSearchResults.size();
    }

    public NSRange getPageRangeForEpisode(String episode) {
        PapyrusEpisodeSection section = episode != null ? mBook.getEpisodeSectionForIdentifier(episode) : null;

        if (section != null) {
            // The page holding the episode's end location is included. Example: an episode on
            // pages 13 to 20 of a two-sided book gives location 12 and length 9. Without an
            // episode the range covers every page.
            int firstPageIndex = mBook.getPageIndexForLocation(section.getLocation());
            int lastPageIndex = mBook.getPageIndexForLocation(section.getLocation() + section.getLength());

            // Two-sided books start the range on the left page of a spread
            if (mBook.isTwoSided() && firstPageIndex % 2 == 1)
                firstPageIndex--;

            return new NSRange(firstPageIndex, lastPageIndex - firstPageIndex + 1);
        }

        return new NSRange(0L, mBook.getNumberOfPages());
    }

    public PapyrusBookViewPointsBar getPointsBar() {
        return mPointsBar;
    }

    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        String theme = getThemeForBook();

        if (theme != null)
            return PapyrusThemeData.getSharedData().getStatusBarStyleForTheme(theme);

        return UIApplication.UIStatusBarStyle.Default;
    }

    public PapyrusSearchView getSearchView() {
        return mSearchView;
    }

    public PapyrusBookSettingsView getSettingsView() {
        return mSettingsView;
    }

    @Override
    public float getSpacingScaleForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return PapyrusBookSettings.getSharedSettings().getSpacingScale();
    }

    /**
     * Score and maximum as decimal strings under the names that showExamScoreForIdentifier hands
     * to the score popup.
     */
    public HashMap<String, String> getTemplateVariablesForExamScore(PapyrusExamScore score) {
        HashMap<String, String> variables = new HashMap<>();

        variables.put("TOTAL_POINTS", Integer.toString(score.getTotalPoints()));
        variables.put("TOTAL_SCORE", Integer.toString(score.getTotalScore()));

        return variables;
    }

    public String getThemeForBook() {
        return PapyrusBookSettings.getSharedSettings().getTheme();
    }

    @Override
    public String getThemeForBookSettingsView(PapyrusBookSettingsView settingsView) {
        return getThemeForBook();
    }

    /**
     * Compares the stored theme name case-sensitively; names other than the six listed fall back
     * to WHITE.
     */
    public PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
        String theme = getThemeForBook();

        if (theme.equals("White"))
            return PapyrusBookView.PapyrusBookViewTheme.WHITE;
        if (theme.equals("Sepia"))
            return PapyrusBookView.PapyrusBookViewTheme.SEPIA;
        if (theme.equals("Gray"))
            return PapyrusBookView.PapyrusBookViewTheme.GRAY;
        if (theme.equals("Paper"))
            return PapyrusBookView.PapyrusBookViewTheme.PAPER;
        if (theme.equals("Night"))
            return PapyrusBookView.PapyrusBookViewTheme.NIGHT;
        if (theme.equals("Comic"))
            return PapyrusBookView.PapyrusBookViewTheme.COMIC;

        return PapyrusBookView.PapyrusBookViewTheme.WHITE;
    }

    public PapyrusThumbnailsView getThumbnailsView() {
        return mThumbnailsView;
    }

    public PapyrusBookViewTitleBar getTitleBar() {
        return mTitleBar;
    }

    public String getTitleForEpisode(String episode) {
        PapyrusEpisodeSection section = episode != null ? mBook.getEpisodeSectionForIdentifier(episode) : null;

        if (section != null && section.getTitle() != null)
            return section.getTitle();

        return mBook.getTitle();
    }

    public PapyrusBookViewToolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The book's own turn effect overrides the shared setting, as in getTurnEffectForBookView.
     */
    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        if (mBook.getTurnEffect() != null)
            return mBook.getTurnEffect();

        return PapyrusBookSettings.getSharedSettings().getTurnEffect();
    }

  /**
   * Names are matched ignoring case; any name not listed falls back to SCROLL.
   */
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

    return BKBookView.BKPageTurnEffect.SCROLL;
  }

  public PapyrusBookViewVideoBar getVideoBar() {
    return mVideoBar;
  }

  /**
   * Without an episode, or with an unknown identifier, the whole book volume is the end.
   */
  public long getVolumeForEpisode(String episode) {
    PapyrusEpisodeSection section = null;

    if (episode != null) {
      section = mBook.getEpisodeSectionForIdentifier(episode);
    }

    // The volume of an episode ends where its section ends.
    if (section != null) {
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

  /**
   * Pops the top entry and moves there without pushing the current location, so repeated presses
   * keep walking back. updateHistoryBackButton enables the button only while entries remain.
   */
  public void goBackWithHistory() {
    Number location = (Number)NSArray.getLastObject(mLocationHistory);
    NSArray.removeLastObject(mLocationHistory);
    setLocation(location.longValue(), false);
    updateHistoryBackButton();
  }

  @Override
  public boolean handleBackPressed(boolean backKeyPressed) {
    // The order sets priority: the rate view first, then the delegate, then the book view, then
    // overlays. Each step consumes the press and stops the chain.
    // The rate view is removed and nulled on dismiss, so it is checked for null.
    if (mAudioRateView != null && !mAudioRateView.isHidden()) {
      dismissAudioRateViewAnimated(true);
      return true;
    }

    if (mDelegate.bookViewControllerDidRequestToHandleBackPressed(this) == true) {
      return true;
    }

    // Try to let the book view handle the back button.
    if (mBookView.handleBackPressed(backKeyPressed) == true) {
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
      if (isToolbarVisible() == true) {
        dismissViewController(true);
      }
      else {
        hideAllMenuViewsAnimated(true);
      }

      return true;
    }

    return super.handleBackPressed(backKeyPressed);
  }

  /**
   * Runs every 500 ms on the main thread. The timer stops before the prompt, so it appears once.
   * Example: a limit of 600000 ms prompts once more than ten minutes have passed.
   */
  public void handleExamTimer() {
    updateExamTime();
    updateExamBar();

    // Ask to score the exam once its time limit has passed.
    if (mExamSection.getLimitTime() > 0 && mExamSection.getLimitTime() < mExamTime) {
      stopExamTimer();
      final String message = BKResources.getLocalizedString(R.string.msg_exam_003, "시험 시간이 종료되었습니다. 채점을 하시겠습니까?");
      promptMessageWithNumber(1009, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
    }
  }

  /**
   * The left and right keys of the directional pad turn pages and consume the key; all other keys
   * go to the superclass.
   */
  @Override
  public boolean handleKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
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

  /**
   * Runs every 500 ms. Once more than a minute has built up, the delegate is told and the count
   * restarts. Example: 60500 ms built up reports 60500 and resets to 0.
   */
  public void handleReadingTimer() {
    updateReadingDuration();

    if (mReadingDuration > getIntervalForReadingDuration()) {
      processReadingDuration();
    }
  }

  /**
   * Adds elapsed time and refreshes the points bar on every tick. Points are consumed once the
   * pending time passes one minute, or passes the remaining time when that is smaller. Example:
   * 30000 ms left and 30500 pending consumes, leaves 0, reports exhaustion, hides the chrome and
   * sets the flag that stops further ticks.
   */
  public void handleTimePointsTimer() {
    if (mExhaustsTimePoints == false) {
      updateTimePointsToConsume();
      updatePointsBarForTimePoints();

      if (mTimePointsToConsume > Math.min(getIntervalToConsumeTimePoints(), mAvailableTimePoints)) {
        consumeTimePoints();

        if (mAvailableTimePoints == 0) {
          mDelegate.bookViewControllerDidExhaustPoints(this);
          hideAllUserInterfaceElementsAnimated(true);
          mExhaustsTimePoints = true;
        }
      }
    }
  }

  /**
   * Chrome counts as active when a menu view, a media bar or a footnote shows; a tap then hides it
   * instead of showing the toolbar.
   */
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

  /**
   * Checks the current whole-book page and, for two-sided books, the next page as well.
   */
  public boolean hasBookmarkInVisiblePages() {
    int currentPage = mBookView.getCurrentPage();
    int pageZero = mBookView.getFirstPage();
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

  /**
   * A paused exam exists while the book holds an "exam" entry, which pauseExam and
   * startExamForIdentifier write and stopCurrentExam removes.
   */
  public boolean hasPausedExam() {
    return mBook.getDictionaryForKey("exam") != null;
  }

  /**
   * Same test as reloadVisibleSearchResults, but it stops at the first result that meets a shown
   * page.
   */
  public boolean hasVisibleSearchResults() {
    for (NSRange range : mSearchResults) {
      if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), range) == true) {
        return true;
      }

      if (mBookView.isTwoSided() == true) {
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

  /**
   * The footnote is always hidden without animation, whatever the flag says.
   */
  public void hideAllUserInterfaceElementsAnimated(boolean animated) {
    setStatusBarVisible(false, animated);
    hideAllMenuViewsAnimated(animated);
    hideAllMediaBarsAnimated(animated);
    mBookView.hideFootnoteAnimated(false);
  }

  /**
   * The block's active-color property becomes its highlight color, "#ddd" when unset; the content
   * is then redrawn to show it.
   */
  public void highlightOnMediaSyncBlock(PapyrusMediaSyncBlock block) {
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

  /**
   * Creates the collections, the searcher, the speech engine and the media syncer. The views do
   * not exist yet, and the page range and begin location are first set by
   * rotateToInterfaceOrientation when the view appears.
   */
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
    mOffsetBeforeRotation = BaseKit.NotFound;
    mLocationHistory = new ArrayList<>();
    mObjectCache = new ArrayList<>();
    mObjectsToDeactivate = new ArrayList<>();
    mTextSearcher = new PapyrusTextSearcher(mBook);
    mTextSearcher.setDelegate(this);
    mSearchResults = new ArrayList<>();
    mVisibleSearchResults = new ArrayList<>();
    mTextToSpeech = new PapyrusTextToSpeech(mBook);
    mTextToSpeech.setDelegate(this);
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

  /**
   * Turns the location into a page offset within the range and, for two-sided books, rounds it
   * down to the left page of the spread. Example: a range from 10 and a location on page 15 give
   * offset 5, rounded to 4.
   */
  public boolean isLocationVisible(long location) {
    int offset = mBook.getPageIndexForLocation(location) - (int)mPageRange.location;
    if (mBook.isTwoSided() == true) {
      offset -= offset % 2;
    }

    return offset == mBookView.getCurrentPage();
  }

  /**
   * A bar counts as visible when it is shown, attached and at y 0; hidden bars sit above the top
   * edge by their own height.
   */
  public boolean isMediaBarVisible(PapyrusBookViewMediaBar mediaBar) {
    if (mediaBar.isHidden() == false) {
      if (mediaBar.getParent() != null) {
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

  /**
   * An unknown location fails, and in a preview book it also offers a purchase with prompt 1004.
   * Otherwise the current location is pushed to history before moving.
   */
  public boolean jumpToLocation(long location, boolean animated) {
    // 2147483646 marks a location that is not available in this book.
    if (location == BaseKit.NotFound) {
      if (mBook.getType().equals("preview") == true) {
        final String message = BKResources.getLocalizedString(R.string.msg_book_004, "정식판을 구매하시겠습니까?");
        promptMessageWithNumber(1004, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_purchase, "구매하기"), null);
      }

      return false;
    }

    pushLocationToHistory(mLastLocation);
    setLocation(location, animated);

    return true;
  }

  /**
   * Only phones reposition here: the points and exam bars sit 34 dp below the top in landscape or
   * 44 dp in portrait, plus the status bar height, counted as at most 36 dp.
   */
  public void layoutWithInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation) {
    boolean isLandscape = UIApplication.UIInterfaceOrientation.isLandscape(orientation);
    if (BaseKit.isPhone() == true) {
      float statusBarHeight = DisplayUtils.DP2PX(36.0f);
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

  /**
   * The highlight waits in mCurrentHighlight until prompt 1001 is answered in
   * didClickButtonAtIndex.
   */
  @Override
  public void memoViewDidRequestToDelete(PapyrusMemoView sender) {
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
    if (location != BaseKit.NotFound) {
      pushLocationToHistory(mLastLocation);
      setLocation(location, false);
    }
  }

    @Override
    public void onPreCreate()
    {
        super.onPreCreate();

        mBookView = new PapyrusBookView(this);
        mTitleBar = new PapyrusBookViewTitleBar(this);
        mToolbar = new PapyrusBookViewToolbar(this);
        mContentsView = new PapyrusContentsView(this);
        mMarksView = new PapyrusMarksView(this);
        mThumbnailsView = new PapyrusThumbnailsView(this);
        mAudioBar = new PapyrusBookViewAudioBar(this);
        mVideoBar = new PapyrusBookViewVideoBar(this);
        mPointsBar = new PapyrusBookViewPointsBar(this);
        mExamBar = new PapyrusBookViewExamBar(this);
        mSearchView = new PapyrusSearchView(this);
        mSettingsView = new PapyrusBookSettingsView(this);
        mMessageView = new PapyrusMessageView(this);
        mBrightnessMask = new UIView(this);
    }

    /**
     * Vertical books move down. Horizontal books move right, or left when the reading direction is
     * reversed; moveToPrevPage mirrors this.
     */
    public void moveToNextPage()
    {
        if (mBookView.isVerticalDirection())
        {
            mBookView.moveToLowerPageAnimated(true);
        }
        else
        {
            if (mBookView.isReverseDirection())
                mBookView.moveToLeftPageAnimated(true);
            else
                mBookView.moveToRightPageAnimated(true);
        }
    }

    public void moveToPrevPage()
    {
        if (mBookView.isVerticalDirection())
        {
            mBookView.moveToUpperPageAnimated(true);
        }
        else
        {
            if (mBookView.isReverseDirection())
                mBookView.moveToRightPageAnimated(true);
            else
                mBookView.moveToLeftPageAnimated(true);
        }
    }

    public void moveToPrevContents()
    {
        long location = getLocationForPrevContents();
        // Integer.MAX_VALUE - 1 marks "no previous contents"
        if (location == BaseKit.NotFound)
            return;

        pushLocationToHistory(mLastLocation);
        setLocation(location, false);
    }

    public void nextButtonPressed(View sender)
    {
        if (mUsesTimePoints)
        {
            stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToOpenNextItem(this);
    }

    public void nextContentsButtonPressed(View sender)
    {
        moveToNextContents();
    }

    /**
     * Plays the block's media file, jumping to the block's begin time when that is positive.
     */
    public void playAudioForMediaSyncBlock(PapyrusMediaSyncBlock block)
    {
        mAudioBar.playAudioNamed(block.getMediaName(), BKMediaTime.getFullTime(), mBook);

        if (block.getBeginTime() > 0)
        {
            mAudioBar.setCurrentTime(block.getBeginTime());
        }
    }

    /**
     * A next block without a media name plays nothing here. When no block follows, sync stops and
     * the end-of-book flow runs.
     */
    public void moveToNextMediaSyncBlock()
    {
        PapyrusMediaSyncBlock nextBlock = mMediaSyncer.moveToNextBlock();
        if (nextBlock != null)
        {
            if (nextBlock.getMediaName().length() > 0)
            {
                playAudioForMediaSyncBlock(nextBlock);
            }
        }
        else
        {
            stopMediaSyncTimer();
            didReachEndOfLastPage();
        }
    }

    /**
     * Handles "note:" and "anchor:" links inside the book and passes any other scheme to the app
     * delegate. The text after the scheme and its colon names the footnote or anchor. Example:
     * "note:n12" shows footnote n12 on this page and hides the toolbar.
     */
    public void openURLAtPageView(Uri url, PapyrusPageView pageView)
    {
        PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
        String scheme = url.getScheme();

        if (NSString.isEqualToString(scheme, "note"))
        {
            /*
                By default, the whole URL string is encoded by percent coding. Because so,
                non-ascii characters such as korean are percent encoded and the original characters
                should be restored when we fetch the string from an URL.
            */
            String path = NSURL.getAbsoluteString(url);
            path = NSString.URLDecodedString(path);
            String noteIdentifier = path.substring("note:".length());

            if (noteIdentifier != null)
            {
                pageView.setFootnoteIdentifier(noteIdentifier);
                pageView.setFootnoteVisible(true, true);
                setToolbarVisible(false, true); // toolbar should be hidden for footnote
                suspendOrResumeVisibleObjects();
            }

            return;
        }
        else if (NSString.isEqualToString(scheme, "anchor"))
        {
            String path = NSURL.getAbsoluteString(url);
            path = NSString.URLDecodedString(path);
            String identifier = path.substring("anchor:".length());

            if (identifier != null)
            {
                jumpToAnchor(identifier, 0, true);
            }

            return;
        }

        appDelegate.openURL(url);
    }

    public void pauseExam()
    {
        // update exam time and exam status and store
        updateExamTime();

        // stop exam audio and timer
        stopExamAudio();
        stopExamTimer();

        // serialize exam status and store
        HashMap<String, Object> status = getExamStatus();
        // The status is written and synchronized before mExamSection is cleared, because
        // getExamStatus reads the section.
        mBook.setObjectForKey(status, "exam");
        mBook.synchronize();
        // Paused, the exam is no longer the current one: resumeExam reads it back from the book.
        mExamSection = null;
    }

    /**
     * Routes a named action from page content. An action with "target=object" goes to the object
     * named by "object" on the book's pages, as on a store page. Names not matched here go to the
     * delegate, with "item" defaulted to this book's identifier.
     */
    public void performAction(String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        mActionDispatcher = dispatcher;

        // An action aimed at an object is sent only to that object, whatever its name, and skips
        // every branch below; a destroyed view receives nothing.
        if ("object".equals(params.valueForProperty("target")))
        {
            PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(params.valueForProperty("object"));
            if (objectView != null && !objectView.isDestroyed())
            {
                objectView.performAction(name, params);
            }
        }
        else if (name.equals("link"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            Uri url = params.URLForProperty("url");
            if (url != null)
            {
                openURLAtPageView(url, pageView);
            }
        }
        else if (name.equals("page-turn"))
        {
            if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn())
            {
                moveToNextPage();
            }
        }
        else if (name.equals("exam"))
        {
            // The section waits in mSectionToPrompt for prompt 1008. With an exam already running,
            // the prompt only carries a different message.
            String section = params.valueForProperty("section", null);
            if (section != null)
            {
                String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
                if (mExamSection != null)
                {
                    message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
                }

                promptMessageWithNumber(1008,
                        BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                        message,
                        BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                        BKResources.getLocalizedString(R.string.label_ok, "확인"),null);

                mSectionToPrompt = section;
            }
        }
        else if (name.equals("score"))
        {
            String identifier = params.valueForProperty("section", null);
            if (identifier != null)
            {
                // Scoring the running exam asks first with prompt 1010; a section scored before
                // shows its score; any other section gets a message.
                if (mExamSection != null && mExamSection.getIdentifier().equals(identifier))
                {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
                    promptMessageWithNumber(1010,
                            BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                            message,
                            BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                            BKResources.getLocalizedString(R.string.label_ok, "확인"),null);
                }
                else if (isScoredExamForIdentifier(identifier))
                {
                    showExamScoreForIdentifier(identifier);
                }
                else
                {
                    String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
                    alertMessage(message);
                }
            }
        }
        else if (name.equals("answer"))
        {
            // An object that is not an input control counts as correct. Its message shows only
            // when the matching message property exists.
            Integer correct = null;
            String message;

            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);

                if (objectView instanceof PapyrusInputControl)
                {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;

                    // What was given is graded before the answer is shown in its place.
                    if (control.isWrongAnswer() == false)
                    {
                        correct = 1;
                    }
                    else
                    {
                        correct = 0;
                    }
                    control.setAnswerVisible(true);
                }
                else
                {
                    correct = 1;
                }

                if (correct == 1)
                {
                    message = params.valueForProperty("message-when-right");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
                else
                {
                    message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
            }

            // When both "object" and "group" are present, both are graded and each shows its own
            // message.
            identifier = params.valueForProperty("group");
            if (identifier != null)
            {
                correct = 1;
                ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                for (PapyrusObjectView objectView : objectViews)
                {
                    if (objectView instanceof PapyrusInputControl)
                    {
                        PapyrusInputControl control = (PapyrusInputControl)objectView;

                        if (control.isWrongAnswer())
                        {
                            correct = 0;
                        }
                        // Every control in the group reveals its answer once graded, even after a
                        // wrong one has been found, because the loop never breaks early.
                        control.setAnswerVisible(true);
                    }
                }

                if (correct == 1)
                {
                    message = params.valueForProperty("message-when-right");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
                else
                {
                    message = params.valueForProperty("message-when-wrong");
                    if (message != null)
                    {
                        alertMessage(message);
                    }
                }
            }
        }
        else if (name.equals("reset"))
        {
            // Resets the object, or every object in the group, and removes the input mark stored
            // under the same identifier.
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    objectView.resetStateParams();
                }

                PapyrusInputMark mark = mBook.getInputMarkForIdentifier(identifier);
                if (mark != null)
                {
                    mBook.removeMark(mark);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.resetStateParams();
                    }

                    PapyrusInputMark mark = mBook.getInputMarkForIdentifier(identifier);
                    if (mark != null)
                    {
                        mBook.removeMark(mark);
                    }
                }
            }
        }
        else if (name.equals("clip"))
        {
            // A section that is not clipped yet gets clipped. One that already is gets removed
            // when "toggle" is true, and otherwise only a message says so. Visible objects refresh
            // so that clip buttons show the new state.
            String identifier = params.valueForProperty("section");
            if (identifier != null)
            {
                PapyrusClipMark mark = mBook.getClipMarkForIdentifier(identifier);
                if (mark != null)
                {
                    boolean toggle = params.boolValueForProperty("toggle", false);

                    if (toggle)
                    {
                        mBook.removeMark(mark);
                        updateVisibleObjects();

                        String message = BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다.");
                        showMessage(message);
                    }
                    else
                    {
                        String message = BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다.");
                        showMessage(message);
                    }
                }
                else
                {
                    mBook.clipSectionForIdentifier(identifier);
                    updateVisibleObjects();

                    String message = BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다.");
                    showMessage(message);
                }
            }
        }
        else if (name.equals("play"))
        {
            // The page view that fired the action owns any popup; "target=popup" chooses the popup
            // over the media bar.
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    playAudioWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    playAudioWithParams(params);
                }
            }
            else if (media.equals("video"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    playVideoWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    playVideoWithParams(params);
                }
            }
        }
        else if (name.equals("record"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    recordAudioWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    recordAudioWithParams(params);
                }
            }
            else if (media.equals("video"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    recordVideoWithPopupViewForOwnerWithParams(pageView, params);
                }
                else
                {
                    recordVideoWithParams(params);
                }
            }
        }
        else if (name.equals("sync"))
        {
            String media = params.valueForProperty("media", "audio");

            if (media.equals("audio"))
            {
                syncAudioWithParams(params);
            }
        }
        else if (name.equals("present"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            String media = params.valueForProperty("media", "sbml");

            if (media.equals("sbml"))
            {
                String target = params.valueForProperty("target");
                if (target != null && target.equals("popup"))
                {
                    presentSbmlPopupViewForOwnerWithParams(pageView, params);
                }
            }
        }
        else if (name.equals("pick"))
        {
            // the media type is read, but nothing is done with it
            params.valueForProperty("media", "image").equals("image");
        }
        else if (name.equals("save"))
        {
            String media = params.valueForProperty("media", "image");

            if (media.equals("image"))
            {
                saveImageWithParams(params);
            }
        }
        else if (name.equals("contents"))
        {
            presentContentsView();
        }
        else if (name.equals("marks"))
        {
            presentMarksViewWithViewMode(mLastMarksMode);
        }
        else if (name.equals("balloon"))
        {
            PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
            showBalloonWithParams(params, pageView);
        }
        else if (name.equals("toggle"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView instanceof PapyrusInputControl)
                {
                    PapyrusInputControl control = (PapyrusInputControl)objectView;
                    control.toggleState();
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        if (objectView instanceof PapyrusInputControl)
                        {
                            PapyrusInputControl control = (PapyrusInputControl)objectView;
                            control.toggleState();
                        }
                    }
                }
            }
        }
        else if (name.equals("property"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
                HashMap<String, Object> properties = params.paramsForProperty("properties");
                if (objectView != null)
                {
                    objectView.setProperties(properties);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);
                    HashMap<String, Object> properties = params.paramsForProperty("properties");

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.setProperties(properties);
                    }
                }
            }
        }
        else if (name.equals("show"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                UIView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    // With "toggle" a visible object is hidden; in every other case the object is
                    // shown.
                    boolean toggle = params.boolValueForProperty("toggle", false);

                    if (toggle && objectView.isHidden() == false)
                    {
                        objectView.setHidden(true);
                    }
                    else
                    {
                        objectView.setHidden(false);
                    }
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (UIView objectView : objectViews)
                    {
                        boolean toggle = params.boolValueForProperty("toggle", false);

                        if (toggle && objectView.isHidden() == false)
                        {
                            objectView.setHidden(true);
                        }
                        else
                        {
                            objectView.setHidden(false);
                        }
                    }
                }
            }
        }
        else if (name.equals("hide"))
        {
            String identifier = params.valueForProperty("object");
            if (identifier != null)
            {
                UIView objectView = mBookView.getObjectViewForIdentifier(identifier);
                if (objectView != null)
                {
                    objectView.setHidden(true);
                }
            }
            else
            {
                identifier = params.valueForProperty("group");
                if (identifier != null)
                {
                    ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(identifier);

                    for (PapyrusObjectView objectView : objectViews)
                    {
                        objectView.setHidden(true);
                    }
                }
            }
        }
        else if (name.equals("purchase"))
        {
            // Without an "item" property, the purchase is for this book.
            String identifier = params.valueForProperty("item", mBook.getIdentifier());
            mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, identifier);
        }
        else if (name.equals("share"))
        {
            // Maps the "service" value to a display name used as the chooser title. An unknown
            // service, or a missing message, does nothing.
            HashMap<String, String> services = new HashMap<String, String>()
            {{
                put("facebook", "Facebook");
                put("twitter", "Twitter");
                put("kakaotalk", "KakaoTalk");
                put("kakaostory", "KakaoStory");
                put("line", "Line");
                put("mail", "Mail");
            }};
            String value = params.valueForProperty("service");
            String service = services.get(value);
            String message = params.valueForProperty("message");

            if (service != null && message != null)
            {
                shareTextViaService(message, service);
            }
        }
        else if (name.equals("alert"))
        {
            String message = params.valueForProperty("message");
            if (message != null)
            {
                alertMessage(message);
            }
        }
        else if (name.equals("toast"))
        {
            String message = params.valueForProperty("message");
            if (message != null)
            {
                showMessage(message);
            }
        }
        else
        {
            if (params.valueForProperty("item") == null)
            {
                params.setValueForProperty("item", mBook.getIdentifier());
            }

            mDelegate.bookViewControllerDidFireAction(this, name, params);
        }
    }

    /**
     * Turns a dictionary with an "action" entry into an action fired from the current page with an
     * empty rect; without that entry nothing happens.
     */
    public void performActionForDataDict(HashMap<String, Object> dict)
    {
        String action = NSDictionary.getStringForKey(dict, "action");
        if (action != null)
        {
            PapyrusDataActionParams params = new PapyrusDataActionParams(dict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            dispatcher.setRect(new Rect(0.0F, 0.0F, 0.0F, 0.0F));
            performAction(action, dispatcher, params);
        }
    }

    public void performActionWhenStartReading()
    {
        long location = getCurrentLocation();
        HashMap<String, Object> dict = mDelegate.bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(this, location);

        if (dict != null)
        {
            performActionForDataDict(dict);
        }
    }

    /**
     * A filename plays a book resource, otherwise "url" plays a remote file, both limited by
     * begin-time and end-time. With neither, nothing plays and the chrome stays.
     */
    public void playAudioWithParams(PapyrusActionParams params) {
        String filename;
        BKMediaTime time;

        filename = params.valueForProperty("filename", null);

        if (filename != null) {
            time = new BKMediaTime();
            time.setBeginTime(params.timeIntervalForProperty("begin-time"));
            time.setEndTime(params.timeIntervalForProperty("end-time"));

            mAudioBar.playAudioNamed(filename, time, mBook);
        } else {
            Uri uri = params.URLForProperty("url");
            if (uri != null) {
                time = new BKMediaTime();
                time.setBeginTime(params.timeIntervalForProperty("begin-time"));
                time.setEndTime(params.timeIntervalForProperty("end-time"));

                mAudioBar.playAudioWithURL(uri, time);
            } else {
                return;
            }
        }

        this.hideAllUserInterfaceElementsAnimated(false);
        this.setAudioBarVisible(true, true);
    }

    public void playAudioWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        PapyrusAudioPlayerPopupView popupView = PapyrusAudioPlayerPopupView.loadFromXmlWithOwner(ownerView);
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        popupView.setFilename(params.valueForProperty("filename"));
        popupView.setTime(time);
        popupView.setScript(params.valueForProperty("script"));
        popupView.setAlwaysShowsScript(params.boolValueForProperty("always-shows-script", false));
        popupView.setTheme(this.getThemeForBook());
        this.presentPopupView(popupView);
    }

    /**
     * Exam audio starts at the elapsed exam time, so a resumed exam continues it where it stopped.
     */
    public void playExamAudio() {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(mExamTime);
        time.setEndTime(0);

        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), time, mBook);
        }
    }

    public void playVideoWithParams(PapyrusActionParams params) {
        String filename;

        filename = params.valueForProperty("filename");

        if (filename != null) {
            mVideoBar.playVideoNamed(filename, mBook);
        } else {
            Uri url = params.URLForProperty("url");
            if (url != null) {
                mVideoBar.playVideoWithURL(url);
            } else {
                return;
            }
        }

        this.hideAllUserInterfaceElementsAnimated(false);
        this.setVideoBarVisible(true, true);
    }

    public void playVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        /* not implemented */
    }

    public void pointsInfoButtonPressed(View sender) {
        mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    /**
     * Visible objects are updated before the popup goes, so changes made in the popup show on the
     * page.
     */
    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        this.setToolbarVisible(false, BaseKit.isTablet());
        this.setStatusBarVisible(false, true);
        this.updateVisibleObjects();
        this.dismissPopupViewAnimated(true);
    }

    /**
     * The audio rate picker covers the controller view and fades in, and the status bar and menus
     * are hidden.
     */
    public void presentAudioRateViewForRate(float rate) {
        mAudioRateView = PapyrusAudioRateView.loadFromXml();
        mAudioRateView.setRate(rate);
        mAudioRateView.setDelegate(this);
        mAudioRateView.setFrame(UIView.getBounds(this.getView()));
        mAudioRateView.setAlpha(0.0f);
        UIView.addView(this.getView(), mAudioRateView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioRateView.setAlpha(1.0f);
            }
        });

        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
    }

    /**
     * Reloads the contents, sizes the view to the book view and fades it in; the view stays
     * attached between uses.
     */
    public void presentContentsView() {
        /* 목차 화면 갱신 */
        mContentsView.reloadContents();

        /* 프레임 변경 */
        mContentsView.setFrame(mBookView.getBounds());

        /* 애니메이션으로 콘텐츠뷰 열기 */
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mContentsView.setAlpha(1);
            }
        });

        // 상태바 표시
        this.setStatusBarVisible(true, true);

        // 메뉴 감추기
        this.hideAllMenuViewsAnimated(true);
    }

    public void presentMarksViewWithViewMode(PapyrusMarksView.PapyrusMarksViewMode viewMode) {
        /* 메모 화면 갱신 */
        mMarksView.reloadMarks();
        mMarksView.setViewMode(viewMode, false);

        /* 프레임 리사이즈 */
        mMarksView.setFrame(mBookView.getBounds());

        /* 애니메이션으로 메모뷰 열기 */
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mMarksView.setAlpha(1);
            }
        });

        // 상태바 표시
        this.setStatusBarVisible(true, true);

        // 메뉴 감추기
        this.hideAllMenuViewsAnimated(true);
    }

    /**
     * Fills the root view and fades in, and activates only after the fade completes. It becomes
     * mPopupView, which back presses and theme changes then reach.
     */
    public void presentPopupView(PapyrusBookPopupView popupView) {
        /* 프레임 사이즈 변경 */
        popupView.setFrame(this.getRootView().getBounds());

        /* 팝업뷰 딜리게이트 설정 */
        popupView.setDelegate(this);

        /* 초기 투명도 설정 */
        popupView.setAlpha(0);

        /* orientation 설정 */
        popupView.setOrientation(mBook.getOrientation());

        /* 테마 설정 */
        popupView.setTheme(getThemeForBook());

        /* 루트뷰에 팝업뷰 추가 */
        this.getRootView().addView(popupView);

        /* 애니메이션으로 팝업뷰 열기 */
        BKAnimator.animateWithDuration(
                300,
                new Runnable() {
                    @Override
                    public void run() {
                        popupView.setAlpha(1);
                    }
                },
                new RunBlock() {
                    @Override
                    public void run(Object param) {
                        popupView.activate();
                    }
                });

        /* 현재 팝업뷰 설정 */
        mPopupView = popupView;

        // 상태바 표시
        this.setStatusBarVisible(true, true);

        // 메뉴 감추기
        this.hideAllMenuViewsAnimated(true);
    }

    public void presentSbmlPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner(ownerView);
        String value;

        if ((value = params.valueForProperty("title")) != null) {
            popupView.setTitle(value);
        }

        popupView.loadSectionForIdentifier(params.valueForProperty("section"));
        popupView.setTheme(getThemeForBook());

        this.presentPopupView(popupView);
    }

    public void presentShareViewWithText(String text) {
        /* 뷰 생성 */
        mShareView = PapyrusShareView.loadFromXmlWithText(text);

        /* 딜리게이트 설정 */
        mShareView.setDelegate(this);

        /* 프레임 변경 */
        mShareView.setFrame(UIView.getBounds(this.getView()));

        /* 알파만 0으로 설정 */
        mShareView.setAlpha(0);

        /* 테마 설정 */
        mShareView.setTheme(getThemeForBook());

        /* 뷰에 서브 뷰 추가 */
        this.getView().addView(mShareView);

        /* 애니메이션을 통해서 알파를 1로 설정 */
        BKAnimator.animateWithDuration(
                300,
                new Runnable() {
                    @Override
                    public void run() {
                        mShareView.setAlpha(1);
                    }
                });

        // 상태바 표시
        this.setStatusBarVisible(true, true);

        // 메뉴 감추기
        this.hideAllMenuViewsAnimated(true);
    }

    public void presentThumbnailsView() {
        /* 섬네일스 화면 갱신 */
        mThumbnailsView.reloadContents();

        /* 애니메이션으로 섬네일스 뷰 열기 */
        BKAnimator.animateWithDuration(
                300,
                new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(1);
                    }
                });

        // 상태바 표시
        this.setStatusBarVisible(true, true);

        // 메뉴 감추기
        this.hideAllMenuViewsAnimated(true);
    }

    public void prevButtonPressed(View sender) {
        if (mUsesTimePoints) {
            this.stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
    }

    public void prevContentsButtonPressed(View sender) {
        this.moveToPrevContents();
    }

    public void processReadingDuration() {
        /* notify that the user has kept reading during mReadingDuration */
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);

        /* reset */
        mReadingDuration = 0;
    }

    /**
     * Every cached view is deactivated, detached and released, and the cache is emptied even for
     * objects that never got a view.
     */
    public void purgeCachedObjects() {
        PapyrusObjectView objectView;

        for (PapyrusObject object : mObjectCache) {
            if (object.getView() != null) {
                objectView = (PapyrusObjectView) object.getView();
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
        }

        mObjectCache.clear();
    }

    /**
     * Only equality with the top entry is checked. Example: pushing 500, 500, 700 and 500 stores
     * 500, 700 and 500.
     */
    public void pushLocationToHistory(long location) {
        /* skip duplicate location */
        if (mLocationHistory.size() > 0 && mLocationHistory.get(mLocationHistory.size() - 1) == location) {
            return;
        }

        /* add location */
        mLocationHistory.add(location);

        /* update history BACK button */
        this.updateHistoryBackButton();
    }

    /**
     * Moves the bar above the top edge at full alpha, the starting point of its slide into view.
     */
    public void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        mediaBar.setFrame(new Rect(
                mediaBar.getFrame().x, -mediaBar.getBounds().height,
                mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(1);
    }

    public void rateButtonPressed(View view) {
        float rate = getAudioBar().getRate();
        presentAudioRateViewForRate(rate);
    }

    public void recordAudioWithParams(PapyrusActionParams params) {
    }

    public void recordAudioWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
        PapyrusAudioRecorderPopupView popupView = PapyrusAudioRecorderPopupView.loadFromXmlWithOwner(ownerView);
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(params.timeIntervalForProperty("begin-time"));
        time.setEndTime(params.timeIntervalForProperty("end-time"));
        popupView.setFilename(params.valueForProperty("filename"));
        popupView.setTime(time);
        popupView.setCountsDown(params.boolValueForProperty("counts-down", false));
        popupView.setWarnSeconds(params.intValueForProperty("warn-seconds", 0));
        popupView.setLimitSeconds(params.intValueForProperty("limit-seconds", 0));
        popupView.setTheme(getThemeForBook());
        this.presentPopupView(popupView);
    }

    public void recordVideoWithParams(PapyrusActionParams params) {
    }

    public void recordVideoWithPopupViewForOwnerWithParams(PapyrusPageView ownerView, PapyrusActionParams params) {
    }

    /**
     * Redraws the given page and, for two-sided views, the page after it when the book has that
     * page.
     */
    public void redrawVisibleContentViewAtPageIndex(int pageIndex) {
        PapyrusPageView pageView;

        pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            pageView.redrawContent();
        }

        if (mBookView.isTwoSided()) {
            pageIndex++;

            if (pageIndex < mBook.getNumberOfPages()) {
                pageView = mBookView.getPageViewAtIndex(pageIndex);
                if (pageView != null) {
                    pageView.redrawContent();
                }
            }
        }
    }

    /**
     * The superclass is released before the two media bars and the book view.
     */
    @Override
    public void release() {
        super.release();

        mAudioBar.release();
        mVideoBar.release();
        mBookView.release();
    }

    /**
     * Collects each result that meets the current page or, for two-sided views, the next page. The
     * continue statements add each range at most once.
     */
    public void reloadVisibleSearchResults() {
        this.removeVisibleSearchResults();

        for (NSRange pageRange : mSearchResults) {
            if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage(), pageRange)) {
                mVisibleSearchResults.add(pageRange);
                continue;
            }

            if (mBookView.isTwoSided()) {
                if (mBookView.getCurrentPage() + 1 < mBook.getNumberOfPages()) {
                    if (mBook.pageAtIndexIntersectsWithRange(mBookView.getCurrentPage() + 1, pageRange)) {
                        mVisibleSearchResults.add(pageRange);
                        continue;
                    }
                }
            }
        }
    }

    public boolean reloadsWhenChangeSettings() {
        return true;
    }

    public void removeAudioObserver() {
        BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
    }

    /**
     * Removes the bookmarks on the current whole-book page and, for two-sided books, on the next
     * page when it exists.
     */
    public void removeBookmarksInVisiblePages() {
        int pageIndex;

        pageIndex = mBookView.getCurrentPage() + mBookView.getFirstPage();
        mBook.removeBookmarksInPageAtIndex(pageIndex);

        if (mBook.isTwoSided()) {
            pageIndex++;
            if (pageIndex < mBook.getNumberOfPages()) {
                mBook.removeBookmarksInPageAtIndex(pageIndex);
            }
        }
    }

    public void removeVisibleSearchResults() {
        mVisibleSearchResults.clear();
    }

    /**
     * Clears the section's input and question marks and its score, saves the book, and refreshes
     * the visible objects so that the answers disappear.
     */
    public void resetExamForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        mBook.removeInputMarksForExamSection(examSection);
        mBook.removeQuestionMarksForExamSection(examSection);
        mBook.clearExamScoreForIdentifier(identifier);
        mBook.synchronize();

        this.updateVisibleObjects();

        this.showMessage(BKResources.getLocalizedString(R.string.msg_exam_010, "시험 문제가 초기화되었습니다."));
    }

    /**
     * Reads the paused section and elapsed time from the book's "exam" entry. The clock restarts
     * from now, so time spent paused is not counted. The entry stays in the book until
     * stopCurrentExam removes it.
     */
    public void resumeExam() {
        HashMap project = mBook.getDictionaryForKey("exam");
        String identifier = NSDictionary.getStringForKey(project, "section");

        /* setup */
        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        mExamTime = NSDictionary.getNumberForKey(project, "time").intValue();

        /* play */
        this.playExamAudio();

        /* timer */
        this.startExamTimer();
    }

    public void resumeObjectsInPage(int pageIndex) {
        PapyrusPageView pageView;
        PapyrusObjectView objectView;

        pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                objectView = (PapyrusObjectView) object.getView();
                if (objectView != null) {
                    objectView.resume();
                }
            }
        }

        this.updateObjectsInPage(pageIndex);
    }

    public void resumeVisibleObjects() {
        this.resumeObjectsInPage(mLastPageIndex);

        if (mBook.isTwoSided()) {
            if (mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
                this.resumeObjectsInPage(mLastPageIndex + 1);
            }
        }
    }

    /**
     * Hands a "review" action for this book to the delegate, the way content actions that the
     * controller does not handle itself are passed on.
     */
    public void reviewButtonPressed(View sender) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("action", "review");
        performActionForDataDict(dict);
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    /**
     * This button turns the lock off: rotation becomes allowed, the unlock button shows, and the
     * setting is saved before the orientation is applied again.
     */
    public void rotateLockButtonPressed(View sender) {
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(false);
        this.configureOrientation();
    }

    /**
     * Only a real change of the book's orientation clears the sync highlight and rebuilds the
     * media syncer for that orientation. The syncer is placed at the audio's current time when a
     * block was active. Range, direction, view orientations, page data and layout are refreshed in
     * every case.
     */
    public void rotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation interfaceOrientation) {
        PapyrusBook.Orientation orientation = this.getBookOrientationForInterfaceOrientation(interfaceOrientation);

        if (mBook.getOrientation() != orientation) {
            this.clearHighlightOnCurrentSyncBlock();

            /* orientation 값 설정 */
            mBook.setOrientation(orientation);

            /* reinit media-syncer for current orientation */
            mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));

            if (mCurrentSyncBlock != null) {
                mMediaSyncer.setTimeForMediaName(mAudioBar.getCurrentTime(), mCurrentSyncBlock.getMediaName());
            }
        }

        /* 시작 위치 다시 저장 */
        mBeginLocation = this.getLocationForEpisode(mEpisode);

        /* range 다시 설정 */
        mPageRange = this.getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);

        /* 역방향 설정 */
        mBookView.setReverseDirection(mBook.isReverseDirection());

        /* reset the first page index */
        mBookView.setFirstPage((int) mPageRange.location);

        /* set the direction of the toolbar */
        mToolbar.setReverseDirection(mBook.isReverseDirection());

        /* orientation 설정 */
        mTitleBar.setOrientation(orientation);
        mToolbar.setOrientation(orientation);
        mAudioBar.setOrientation(orientation);
        mVideoBar.setOrientation(orientation);
        mPointsBar.setOrientation(orientation);
        mExamBar.setOrientation(orientation);
        mContentsView.setOrientation(orientation);
        mThumbnailsView.setOrientation(orientation);
        mMarksView.setOrientation(orientation);
        mSearchView.setOrientation(orientation);
        mSettingsView.setOrientation(orientation);
        if (mPopupView != null) {
            mPopupView.setOrientation(orientation);
        }

        /* reload the book view and purge it */
        mBookView.reloadData();
        mBookView.flushReusablePageViews();

        /* call layout */
        this.layoutWithInterfaceOrientation(interfaceOrientation);

        /* 방향 저장 */
        mLastOrientation = interfaceOrientation;
    }

    public void rotateUnlockButtonPressed(View sender) {
        mRotateLocked = true;
        mToolbar.getRotateLockButton().setHidden(false);
        mToolbar.getRotateUnlockButton().setHidden(true);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(true);
        this.configureOrientation();
    }

    public void saveImageToTarget(UIImage image, String target) {
    }

    /**
     * A local file is passed on at once. A URL is downloaded behind a frozen message, and the
     * result is handed over on the main thread, where the message is removed whether or not an
     * image arrived.
     */
    public void saveImageWithParams(PapyrusActionParams params) {
        final String target;
        String filename;
        UIImage image;

        filename = params.valueForProperty("filename");
        target = params.valueForProperty("target");

        if (filename != null) {
            image = mBook.getResourceLoader().loadImageNamed(filename);
            if (image != null) {
                this.saveImageToTarget(image, target);
            }
        } else {
            Uri uri = params.URLForProperty("url");
            if (uri != null) {
                this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_downloading, "다운로드 중..."));

                BKImageLoader.getSharedLoader().loadImageAtURL(uri, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final UIImage image;

                        image = (UIImage) param;

                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                /* unfreeze */
                                unfreeze();

                                /* try to save the image */
                                if (image != null) {
                                    saveImageToTarget(image, target);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Cached objects are skipped, and an object already queued is not queued again.
     */
    public void scheduleToDeactivateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView;

        pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                if (mObjectCache.contains(object) == false) {
                    if (mObjectsToDeactivate.contains(object) == false) {
                        mObjectsToDeactivate.add(object);
                    }
                }
            }
        }
    }

    public void scheduleToDeactivateVisibleObjects() {
        this.scheduleToDeactivateObjectsInPage(mLastPageIndex);

        if (mBook.isTwoSided()) {
            if (mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
                this.scheduleToDeactivateObjectsInPage(mLastPageIndex + 1);
            }
        }
    }

    /**
     * Updates the score, collects the wrong answers and saves the book before showing the result.
     */
    public void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    /**
     * Cancels a running search without queuing a new keyword, then empties the visible and stored
     * results and redraws.
     */
    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBar) {
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }
        removeVisibleSearchResults();
        redrawVisibleContentViewAtPageIndex(mBookView.getCurrentPage());
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
    }

    @Override
    public void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword) {
        String category = mSearchView.getCategory();
        searchKeyword(keyword, category);
    }

    public void searchButtonPressed(View sender) {
        if (isSearchViewVisible() == false) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        } else {
            setSearchViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    /**
     * The category selects the book search, a dictionary, or one of two web searches; an unknown
     * category does nothing.
     */
    public void searchKeyword(String keyword, String category) {
        if (category.equals("Book")) {
            searchKeywordInBook(keyword);
        } else if (category.equals("Dictionary")) {
            searchKeywordInDictionary(keyword);
        } else if (category.equals("Google")) {
            searchKeywordOnGoogle(keyword);
        } else if (category.equals("YouTube")) {
            searchKeywordOnYouTube(keyword);
        }
    }

    /**
     * While a search runs, the new keyword is held and the running search cancelled;
     * textSearcherDidFinishSearching starts it later. An empty keyword only clears the results.
     */
    public void searchKeywordInBook(String keyword) {
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
            return;
        }
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
        if (keyword.length() > 0) {
            mTextSearcher.searchText(keyword);
        }
    }

    /**
     * Needs the network. The keyword is URL-encoded into a dictionary search address, and a
     * different dictionary service is used when the device language is "ja".
     */
    public void searchKeywordInDictionary(String keyword) {
        if (BKNetwork.isNetworkReachable() == false) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String language = Locale.getDefault().getLanguage();
        String encoded = NSString.URLEncodedString(keyword);
        String url = String.format("https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s", encoded);
        if (NSString.isEqualToStringIgnoreCase(language, "ja")) {
            url = String.format("https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic", encoded);
        }
        Uri nsurl = NSURL.getURLWithString(url);
        if (nsurl != null) {
            mSearchView.getWebView().loadUrl(nsurl);
        }
    }

    /**
     * The device language is passed as the result language, and the keyword is URL-encoded.
     */
    public void searchKeywordOnGoogle(String keyword) {
        if (BKNetwork.isNetworkReachable() == false) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String language = Locale.getDefault().getLanguage();
        String encoded = NSString.URLEncodedString(keyword);
        String url = String.format("https://www.google.com/search?hl=%s&q=%s", language, encoded);
        Uri nsurl = NSURL.getURLWithString(url);
        if (nsurl != null) {
            mSearchView.getWebView().loadUrl(nsurl);
        }
    }

    public void searchKeywordOnYouTube(String keyword) {
        if (BKNetwork.isNetworkReachable() == false) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String encoded = NSString.URLEncodedString(keyword);
        String url = String.format("https://www.youtube.com/results?search_query=%s", encoded);
        Uri nsurl = NSURL.getURLWithString(url);
        if (nsurl != null) {
            mSearchView.getWebView().loadUrl(nsurl);
        }
    }

    @Override
    public void searchViewDidRequestToClose(PapyrusSearchView searchView) {
        setSearchViewVisible(false, true);
        suspendOrResumeVisibleObjects();
    }

    /**
     * When the result lies on the page already shown, no page move fires, so the highlights are
     * refreshed here instead.
     */
    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        NSRange range = mSearchResults.get(index);
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        if (pageIndex == mBookView.getCurrentPage()) {
            reloadVisibleSearchResults();
            redrawVisibleContentViewAtPageIndex(pageIndex);
        }
        hideAllUserInterfaceElementsAnimated(true);
        suspendOrResumeVisibleObjects();
    }

    @Override
    public void searchViewDidTabForCategory(PapyrusSearchView searchView, String category) {
        String keyword = searchView.getSearchBar().getKeyword();
        searchKeyword(keyword, category);
    }

    @Override
    public UIView searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        PapyrusSearchResultTableViewCell cell = (PapyrusSearchResultTableViewCell) mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier("PapyrusSearchResultTableViewCell");
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        NSRange range = mSearchResults.get(index);
        cell.setBook(mBook);
        cell.setLocation((int)range.location);
        cell.setTheme(getThemeForBook());
        cell.setOrientation(mBook.getOrientation());
        return cell;
    }

    @Override
    public float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index) {
        return PapyrusSearchResultTableViewCell.heightFromXml();
    }

    public void setAudioBar(PapyrusBookViewAudioBar view) {
        mAudioBar = view;
    }

    public void setAudioBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mAudioBar, animated);
    }

    /**
     * Switches the controller to another book or episode in place. Queued objects go first, then
     * state, views, labels and buttons are refreshed, the location restored and the history
     * cleared. Points, a paused exam and reading then start again as in viewDidLoad and
     * viewWillAppear, and the episode title is shown as a message.
     */
    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        PapyrusBook.Orientation orientation = getBookOrientationForInterfaceOrientation(getInterfaceOrientation());
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        if (mBook.getOrientation() != orientation) {
            mBook.setOrientation(orientation);
        }
        mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mBeginLocation = getLocationForEpisode(mEpisode);
        mPageRange = getPageRangeForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        mLastLocation = location;
        mIgnoreLocation = ignoreLocation;

        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setFirstPage((int) mPageRange.location);

        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);

        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);

        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);

        mTitleBar.getTitleLabel().setText(getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null));
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());

        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);

        mRotateLocked = !mBook.isRotatable();

        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setVisibility(mBook.hasTocSections() ? View.VISIBLE : View.INVISIBLE);

        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);

        mBookView.reloadData();
        mBookView.flushReusablePageViews();

        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();

        setLocation(mLastLocation, false);

        updateContentsButtons();

        mLocationHistory.clear();
        updateHistoryBackButton();

        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }

        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }

        startReading();
        performActionWhenStartReading();

        configureOrientation();

        String message = getTitleForEpisode(mBook.isStandaloneEpisode() ? mEpisode : null);
        if (message != null) {
            showMessage(message);
        }
    }

    public void setBookView(PapyrusBookView view) {
        mBookView = view;
    }

    public void setBrightnessMask(UIView view) {
        mBrightnessMask = view;
    }

    public void setContentsView(PapyrusContentsView view) {
        mContentsView = view;
    }

    /**
     * Takes a whole-book index, subtracts the range start, and moves only when the target differs.
     * Example: a range starting at 12 and page 15 move the book view to its page 3.
     */
    public void setCurrentPage(int pageIndex, boolean animated) {
        pageIndex = pageIndex - (int)mPageRange.location;
        if (pageIndex != mBookView.getCurrentPage()) {
            mBookView.setCurrentPage(pageIndex, animated);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setExamBar(PapyrusBookViewExamBar view) {
        mExamBar = view;
    }

    /**
     * A location that maps to no page leaves the book view where it is.
     */
    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // 2147483646 marks a location that maps to no page
        if (pageIndex != BaseKit.NotFound) {
            setCurrentPage(pageIndex, animated);
        }
    }

    public void setMarksView(PapyrusMarksView view) {
        mMarksView = view;
    }

    public void setMessageView(PapyrusMessageView view) {
        mMessageView = view;
    }

    public void setPointsBar(PapyrusBookViewPointsBar view) {
        mPointsBar = view;
    }

    public void setSearchView(PapyrusSearchView view) {
        mSearchView = view;
    }

    /**
     * Does nothing when the view already is in the requested state. Showing fades in over 500 ms
     * and hiding over 300 ms. On phones, hiding also hides the rest of the chrome. Showing with an
     * empty keyword focuses the search field.
     */
    public void setSearchViewVisible(boolean visible, boolean animated) {
        if (isSearchViewVisible() != visible) {
            if (animated) {
                mSearchView.setHidden(!visible);
                Runnable animation = new Runnable() {
                    @Override
                    public void run() {
                        mSearchView.setAlpha(visible ? 1 : 0);
                    }
                };
                RunBlock completion = new RunBlock() {
                    @Override
                    public void run(Object param) {
                        mSearchView.setHidden(!visible);
                    }
                };
                BKAnimator.animateWithDuration(visible ? 500 : 300, animation, completion);
            } else {
                mSearchView.setAlpha(visible ? 1 : 0);
                mSearchView.setHidden(!visible);
            }
            if (!visible) {
                if (!BaseKit.isTablet()) {
                    hideAllUserInterfaceElementsAnimated(false);
                }
                mSearchView.resignFirstResponder();
            }
            if (!visible) {
                if (mSearchView.getSearchBar().getKeywordField().isInEditMode()) {
                    mSearchView.getSearchBar().getKeywordField();
                }
            } else {
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    public void setSettingsView(PapyrusBookSettingsView controller) {
        mSettingsView = controller;
    }

    /**
     * The page info view fades together with the settings view. On phones, showing settings also
     * fades the title bar out.
     */
    public void setSettingsViewVisible(boolean visible, boolean animated) {
        if (mSettingsView.getAlpha() != (visible ? 1.0f : 0.0f)) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mSettingsView.setAlpha(visible ? 1 : 0);
                        mToolbar.getPageInfoView().setAlpha(visible ? 1 : 0);
                    }
                });
            } else {
                mSettingsView.setAlpha(visible ? 1 : 0);
                mToolbar.getPageInfoView().setAlpha(visible ? 1 : 0);
            }
            if (!BaseKit.isTablet() && visible) {
                if (animated) {
                    BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            mTitleBar.setAlpha(visible ? 0 : 0);
                        }
                    });
                } else {
                    mTitleBar.setAlpha(visible ? 0 : 0);
                }
            }
        }
    }

    public void setStatusBarVisible(boolean visible, boolean animated) {
        setStatusBarHidden(!visible, animated);
    }

    public void setThumbnailsView(PapyrusThumbnailsView view) {
        mThumbnailsView = view;
    }

    public void setThumbnailsViewVisible(boolean visible, boolean animated) {
        if (mThumbnailsView.getAlpha() != (visible ? 1.0f : 0.0f)) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailsView.setAlpha(visible ? 1 : 0);
                    }
                });
            } else {
                mThumbnailsView.setAlpha(visible ? 1 : 0);
            }
            if (visible) {
                mThumbnailsView.setCurrentPage(mBookView.getCurrentPage());
                mThumbnailsView.reloadContents();
            }
        }
    }

    public void setTitleBar(PapyrusBookViewTitleBar view) {
        mTitleBar = view;
    }

    public void setToolbar(PapyrusBookViewToolbar view) {
        mToolbar = view;
    }

    /**
     * Hiding also runs when the toolbar is already hidden but the title bar is not. Title bar,
     * toolbar, page info, points bar, exam bar and the last media bar fade together. Visible
     * objects are suspended or resumed afterwards in every case.
     */
    public void setToolbarVisible(boolean visible, boolean animated) {
        if (isToolbarVisible() != visible || (!visible && mTitleBar.getAlpha() != 0.0f)) {
            if (mVisibleMediaBar != null && visible) {
                attachMediaBarToTitleBar(mVisibleMediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mTitleBar.setAlpha(visible ? 1 : 0);
                        mToolbar.setAlpha(visible ? 1 : 0);
                        UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                        mPointsBar.setAlpha(visible ? 1 : 0);
                        mExamBar.setAlpha(visible ? 1 : 0);
                        if (mVisibleMediaBar != null) {
                            mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                        }
                    }
                });
            } else {
                mTitleBar.setAlpha(visible ? 1 : 0);
                mToolbar.setAlpha(visible ? 1 : 0);
                UIView.setAlpha(mToolbar.getPageInfoView(), visible ? 1 : 0);
                mPointsBar.setAlpha(visible ? 1 : 0);
                mExamBar.setAlpha(visible ? 1 : 0);
                if (mVisibleMediaBar != null) {
                    mVisibleMediaBar.setAlpha(visible ? 1 : 0);
                }
            }
        }
        suspendOrResumeVisibleObjects();
    }

    public void setVideoBar(PapyrusBookViewVideoBar view) {
        mVideoBar = view;
    }

    public void setVideoBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mVideoBar, animated);
    }

    /**
     * Slides a bar between y 0 and its hidden place above the top edge. Showing first resets it
     * there at full alpha and then slides it down. Nothing happens when the bar is already in the
     * requested state.
     */
    public void setVisibleForMediaBar(boolean visible, PapyrusBookViewMediaBar mediaBar, boolean animated) {
        if (isMediaBarVisible(mediaBar) != visible) {
            final float frameX = mediaBar.getFrame().x;
            final float frameY = visible ? 0 : -mediaBar.getBounds().height;
            final float frameW = mediaBar.getBounds().width;
            final float frameH = mediaBar.getBounds().height;
            if (visible) {
                putMediaBarBackInPlace(mediaBar);
            }
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mediaBar.setFrame(new Rect(frameX, frameY, frameW, frameH));
                    }
                });
            } else {
                mediaBar.setFrame(new Rect(frameX, frameY, frameW, frameH));
            }
            if (visible) {
                mVisibleMediaBar = mediaBar;
            }
        }
    }

    public void settingsButtonPressed(View button) {
        if (!isSettingsViewVisible()) {
            setSettingsViewVisible(true, true);
            setToolbarVisible(false, true);
            setStatusBarVisible(true, true);
            setSearchViewVisible(false, true);
        } else {
            setSettingsViewVisible(false, true);
        }
        suspendOrResumeVisibleObjects();
    }

    public void shareTextViaService(String text, String contentLocation) {
        // Mail goes through the mail agent; another service is chosen among the apps that take text.
        if (contentLocation.equals("Mail")) {
            new PapyrusMailAgent().shareText(text);
        } else {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_TEXT, text);
            it.setType("text/plain");
            startActivity(Intent.createChooser(it, contentLocation));
        }
    }

    @Override
    public void shareViewDidRequestToClose(PapyrusShareView shareView) {
        dismissShareViewAnimated(true);
    }

    /**
     * Same 400-character limit and copy check as bookViewDidCopyText; the share view closes after
     * copying.
     */
    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
        if (!mBook.isCopyable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
            return;
        }
        if (text.length() > 400)
            text = String.format("%s...", text.substring(0, 400));
        UIPasteboard.setString(text);
        dismissShareViewAnimated(true);
    }

    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String contentLocation) {
        if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
            return;
        }
        shareTextViaService(text, contentLocation);
        dismissShareViewAnimated(true);
    }

    @Override
    public boolean shouldAutorotate() {
        if (mRotateLocked)
            return false;
        return super.shouldAutorotate();
    }

    /**
     * The balloon is placed from the rect of the dispatcher that fired the action and added to
     * that page view.
     */
    public void showBalloonWithParams(PapyrusActionParams params, PapyrusPageView pageView) {
        PapyrusBalloonView balloonView = new PapyrusBalloonView(this);
        balloonView.setDataSource(this);
        balloonView.setFontScale(getFontScaleForBook());
        balloonView.setMedia(params.valueForProperty("media"));
        balloonView.setStyle(params.valueForProperty("balloon-style"));
        balloonView.setText(params.valueForProperty("text"));
        balloonView.setSection(params.valueForProperty("section"));
        balloonView.setBook(mBook);
        balloonView.setRectFromActionDispatcher(mActionDispatcher.getRect());
        pageView.addView(balloonView);
        balloonView.showBalloon();
    }

    /**
     * A section with score markup shows it in a popup filled with the score variables. Otherwise
     * prompt 1011 shows the score and offers a reset, with the section waiting in
     * mSectionToPrompt.
     */
    public void showExamScoreForIdentifier(String identifier) {
        PapyrusExamSection examSection = mBook.getExamSectionForIdentifier(identifier);
        PapyrusExamScore examScore = mBook.getExamScoreForIdentifier(identifier);
        if (examSection.getScoreSbml() != null) {
            PapyrusPageView pageView = (PapyrusPageView) mActionDispatcher.getView();
            PapyrusSbmlPopupView popupView = PapyrusSbmlPopupView.loadFromXmlWithOwner(pageView);
            if (examSection.getScoreTitle() != null)
                popupView.setTitle(examSection.getScoreTitle());
            HashMap<String, String> variables = getTemplateVariablesForExamScore(examScore);
            popupView.loadContentOfFileNamed(examSection.getScoreSbml(), null, variables);
            presentPopupView(popupView);
        } else {
            String message = String.format(BKResources.getLocalizedString(R.string.msg_exam_008, "전체 점수\n%d/%d"), examScore.getTotalScore(), examScore.getTotalPoints());
            promptMessageWithNumber(1011,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    message,
                    BKResources.getLocalizedString(R.string.label_ok, "확인"),
                    BKResources.getLocalizedString(R.string.label_reset, "초기화하기"), null);
            mSectionToPrompt = identifier;
        }
    }

    public void shuffleRandomObjects() {
        shuffleRandomObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages())
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
    }

    public void shuffleRandomObjectsInPage(int pageIndex) {
    }

    /**
     * Speaks a range of 100000 units from the location; the speech engine receives the range, not
     * the text.
     */
    public void speakTextAtLocation(long location) {
        NSRange range = new NSRange(location, 100000L);
        mTextToSpeech.speakTextForRange(range);
    }

    /**
     * Without sync blocks the speech engine reads from the last location, unless it already
     * speaks; with blocks, media sync starts from the current page.
     */
    public void speechStartButtonPressed(View button) {
        if (!mMediaSyncer.hasBlocks()) {
            if (!mTextToSpeech.isSpeaking())
                speakTextAtLocation(mLastLocation);
        } else {
            syncMediaForCurrentPage();
        }
        mToolbar.getSpeechStartButton().setHidden(true);
        mToolbar.getSpeechStopButton().setHidden(false);
    }

    public void speechStopButtonPressed(View button) {
        if (!mMediaSyncer.hasBlocks()) {
            if (mTextToSpeech.isSpeaking())
                mTextToSpeech.cancelSpeaking();
        } else {
            clearHighlightOnCurrentSyncBlock();
            if (mMediaSyncTimer != null)
                stopMediaSyncTimer();
            mAudioBar.stop();
        }
        mToolbar.getSpeechStartButton().setHidden(false);
        mToolbar.getSpeechStopButton().setHidden(true);
    }

    /**
     * Starts from zero time and saves the status into the book at once. The section's earlier
     * answers are cleared before the audio and the 500 ms timer start.
     */
    public void startExamForIdentifier(String identifier) {
        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        mExamTime = 0;
        mBook.setObjectForKey(getExamStatus(), "exam");
        mBook.removeInputMarksForExamSection(mExamSection);
        mBook.synchronize();
        playExamAudio();
        startExamTimer();
        updateExamBar();
        updateVisibleObjects();
        mExamBar.setHidden(false);
        showMessage(BKResources.getLocalizedString(R.string.msg_exam_002, "시험이 시작되었습니다."));
    }

    /**
     * Any previous timer stops first, so only one runs. The handler checks the field, so a tick
     * that arrives after stopExamTimer does nothing.
     */
    public void startExamTimer() {
        stopExamTimer();
        mExamTimer = TimerUtils.createScheduledTimer(500, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mExamTimer != null)
                    handleExamTimer();
            }
        });
    }

    /**
     * Ticks every 100 ms on a Timer thread and posts each tick to the main thread, where the UI
     * work runs.
     */
    public void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        mMediaSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100, 100);
    }

    /**
     * Tells the delegate where reading starts and resets the reading clock. Autosync books begin
     * syncing here, and the reading timer starts only when none runs.
     */
    public void startReading() {
        mDelegate.bookViewControllerDidStartReadingAtLocation(this, getCurrentLocation());
        mReadingDuration = 0;
        mUpdateDateForReading = new Date();
        if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
            clearHighlightOnCurrentSyncBlock();
            syncMediaForCurrentPage();
            mToolbar.getSpeechStartButton().setHidden(true);
            mToolbar.getSpeechStopButton().setHidden(false);
        }
        if (mReadingTimer == null)
            startReadingTimer();
    }

    public void startReadingTimer() {
        mReadingTimer = new Timer();
        mReadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleReadingTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    /**
     * Every timer label whose autoplay property is true or absent restarts from the same instant.
     */
    public void startScheduledTimers() {
        Date now = new Date();
        for (PapyrusLabel label : mTimerLabels) {
            HashMap<String, Object> info = mTimersDict.get(label);
            boolean autoplay = label.boolValueForProperty("autoplay", true);
            if (autoplay)
                info.put("startDate", now);
        }
    }

    public void startTimePointsTimer() {
        mTimePointsTimer = new Timer();
        mTimePointsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleTimePointsTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 500, 500);
    }

    /**
     * Without network the user can only close the book. Otherwise the remaining time is reloaded,
     * and the timer starts when none runs.
     */
    public void startUsingTimePoints() {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."), new RunBlock() {
                @Override
                public void run(Object context) {
                    dismissViewController(true);
                }
            });
        } else {
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L;
            mTimePointsToConsume = 0;
            mUpdateDateForTimePoints = new Date();
            if (mTimePointsTimer == null)
                startTimePointsTimer();
        }
    }

    /**
     * Stops the timer and the audio while mExamSection is still set, because stopExamAudio reads
     * it. Then the stored entry is removed and the objects and exam bar are refreshed.
     */
    public void stopCurrentExam() {
        stopExamTimer();
        stopExamAudio();
        mBook.removeObjectForKey("exam");
        mBook.synchronize();
        mExamSection = null;
        mUpdateDateForExam = null;
        updateVisibleObjects();
        mExamBar.setHidden(true);
    }

    public void stopExamAudio() {
        String audio = mExamSection.getAudio();
        if (audio != null)
            mAudioBar.stop();
    }

    public void stopExamButtonPressed(View button) {
        String message = BKResources.getLocalizedString(R.string.msg_exam_006, "시험을 중단하시겠습니까?");
        promptMessageWithNumber(1012,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                message,
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
        hideAllUserInterfaceElementsAnimated(true);
    }

    public void stopExamTimer() {
        if (mExamTimer != null)
            mExamTimer.cancel();
        mExamTimer = null;
    }

    public void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    /**
     * Reports the remaining reading time before stopping the timers, then the location where
     * reading ended.
     */
    public void stopReading() {
        updateReadingDuration();
        processReadingDuration();
        if (mReadingTimer != null)
            stopReadingTimer();
        if (mMediaSyncTimer != null)
            stopMediaSyncTimer();
        mDelegate.bookViewControllerDidEndReadingAtLocation(this, getCurrentLocation());
    }

    public void stopReadingTimer() {
        mReadingTimer.cancel();
        mReadingTimer = null;
    }

    public void stopTimePointsTimer() {
        mTimePointsTimer.cancel();
        mTimePointsTimer = null;
    }

    /**
     * Settles the time used since the last tick before stopping, so none goes unreported.
     */
    public void stopUsingTimePoints() {
        updateTimePointsToConsume();
        consumeTimePoints();
        if (mTimePointsTimer != null)
            stopTimePointsTimer();
    }

    public void suspendObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (Object item : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObject object = (PapyrusObject) item;
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (objectView != null)
                    objectView.suspend();
            }
        }
        updateObjectsInPage(pageIndex);
    }

    /**
     * Objects are suspended while any menu view shows and resumed otherwise; menu changes call
     * this afterwards.
     */
    public void suspendOrResumeVisibleObjects() {
        boolean suspend = isAnyMenuViewVisible();
        if (suspend)
            suspendVisibleObjects();
        else
            resumeVisibleObjects();
    }

    public void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages())
            suspendObjectsInPage(mLastPageIndex + 1);
    }

    /**
     * Without a filename, the media of the first sync block is used. The syncer is placed at
     * begin-time, so the 100 ms timer tracks the blocks from there.
     */
    public void syncAudioWithParams(PapyrusActionParams params) {
        String filename = params.valueForProperty("filename", null);
        if (filename == null) {
            PapyrusMediaSyncBlock firstBlock = mMediaSyncer.getFirstBlock();
            if (firstBlock != null)
                filename = firstBlock.getMediaName();
        }
        if (filename != null) {
            long beginTime = params.timeIntervalForProperty("begin-time");
            mAudioBar.playAudioNamed(filename, BKMediaTime.getFullTime(), mBook);
            if (beginTime > 0)
                mAudioBar.setCurrentTime(beginTime);
            mMediaSyncer.setTimeForMediaName(beginTime, filename);
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    /**
     * Finds the first sync block located at or after the current page start. A block without media
     * is a silent pause: audio pauses and, after the block's end time, sync moves on if that block
     * is still current. When no block follows the current location, the audio stops.
     */
    public void syncMediaForCurrentPage() {
        long location = getCurrentLocation();
        for (final PapyrusMediaSyncBlock syncBlock : mMediaSyncer.getBlocks()) {
            long blockLocation = mBook.getLocationForStyle(syncBlock.getIdentifier());
            if (blockLocation >= location) {
                if (syncBlock.getMediaName().length() == 0) {
                    // Wait for endTime.
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            if (syncBlock == mCurrentSyncBlock)
                                moveToNextMediaSyncBlock();
                        }
                    });
                    // Do not sync media.
                    mMediaSyncer.moveToBlockForIdentifier(syncBlock.getIdentifier());
                    mAudioBar.pause();
                    mCurrentSyncBlock = syncBlock;
                } else {
                    syncMediaForMediaSyncBlock(syncBlock);
                }
                return;
            }
        }
        mAudioBar.stop();
    }

    /**
     * Prefers the block's own media and otherwise the first block's. mCurrentSyncBlock is cleared,
     * so the next tick treats the current block as new and highlights it.
     */
    public void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock syncBlock) {
        String filename = null;
        if (syncBlock.getMediaName() != null)
            filename = syncBlock.getMediaName();
        else
            filename = mMediaSyncer.getFirstBlock().getMediaName();
        if (filename != null) {
            mAudioBar.playAudioNamed(filename, BKMediaTime.getFullTime(), mBook);
            if (syncBlock.getBeginTime() > 0)
                mAudioBar.setCurrentTime(syncBlock.getBeginTime());
            mMediaSyncer.setTimeForMediaName(syncBlock.getBeginTime(), filename);
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    // PapyrusTextSearcher.Delegate

    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher textSearcher, NSRange range) {
        mSearchResults.add(range);
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    /**
     * Success with a held keyword starts that search. Otherwise an empty result set is reported,
     * and the pages are redrawn when results touch them.
     */
    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher textSearcher, boolean success) {
        if (success) {
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);
                mDeferredKeyword = null;
            }
        } else {
            if (mSearchResults.size() == 0)
                alertMessage(BKResources.getLocalizedString(R.string.msg_search_001, "검색 결과가 없습니다."));
            if (hasVisibleSearchResults()) {
                int pageIndex = mBookView.getCurrentPage();
                redrawVisibleContentViewAtPageIndex(pageIndex);
            }
        }
    }

    @Override
    public void textSearcherDidStartSearching(PapyrusTextSearcher textSearcher) {
        mSearchResults.clear();
        removeVisibleSearchResults();
        int pageIndex = mBookView.getCurrentPage();
        redrawVisibleContentViewAtPageIndex(pageIndex);
        mSearchView.getResultList().reloadData();
    }

    // PapyrusTextToSpeech.Delegate

    @Override
    public void textToSpeechDidFinishSpeakingSuccessfully(PapyrusTextToSpeech tts, boolean success) {
    }

    @Override
    public void textToSpeechDidStartSpeaking(PapyrusTextToSpeech tts) {
    }

    @Override
    public void textToSpeechWillSpeakTextForRange(PapyrusTextToSpeech tts, NSRange range) {
    }

    // PapyrusThumbnailsView.Delegate

    @Override
    public void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView) {
        dismissThumbnailsViewAnimated(true);
    }

    @Override
    public void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location) {
        boolean success = jumpToLocation(location, false);
        if (success) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissThumbnailsViewAnimated(true);
        }
    }

    /**
     * Callbacks to the owner of the screen: moves to other items, purchases, points, reading time,
     * blind mode, and actions this controller does not handle itself.
     */
    public interface Delegate {
        void bookViewControllerDidMoveToLocation(PapyrusBookViewController viewController, long location);
        void bookViewControllerDidStartReadingAtLocation(PapyrusBookViewController viewController, long location);
        HashMap<String, Object> bookViewControllerGetDataDictForActionWhenStartReadingAtLocation(PapyrusBookViewController viewController, long location);
        void bookViewControllerDidEndReadingAtLocation(PapyrusBookViewController viewController, long location);
        void bookViewControllerDidSaveMark(PapyrusBookViewController viewController, PapyrusMark memo);
        void bookViewControllerDidReachBeginOfFirstPage(PapyrusBookViewController viewController);
        void bookViewControllerDidReachEndOfLastPage(PapyrusBookViewController viewController);
        void bookViewControllerDidRequestToOpenPrevItem(PapyrusBookViewController viewController);
        void bookViewControllerDidRequestToOpenNextItem(PapyrusBookViewController viewController);
        boolean hasPrevItemForBookViewController(PapyrusBookViewController viewController);
        boolean hasNextItemForBookViewController(PapyrusBookViewController viewController);
        boolean shouldPromptPrevItemForBookViewController(PapyrusBookViewController viewController);
        boolean shouldPromptNextItemForBookViewController(PapyrusBookViewController viewController);
        void bookViewControllerDidRequestToPurchaseItemForIdentifier(PapyrusBookViewController viewController, String identifier);
        void bookViewControllerDidRequestToOpenItemForIdentifier(PapyrusBookViewController viewController, String identifier, String episode);
        void bookViewControllerDidRequestToShowPointsInfo(PapyrusBookViewController viewController);
        boolean bookViewControllerDidRequestToHandleBackPressed(PapyrusBookViewController viewController);
        String getPointsTypeForBookViewController(PapyrusBookViewController viewController);
        long getTotalPointsForBookViewController(PapyrusBookViewController viewController);
        void bookViewControllerDidKeepReadingForDuration(PapyrusBookViewController viewController, long duration);
        void bookViewControllerDidConsumePoints(PapyrusBookViewController viewController, long points);
        void bookViewControllerDidExhaustPoints(PapyrusBookViewController viewController);
        boolean isBlindModeForBookViewController(PapyrusBookViewController viewController);
        void bookViewControllerDidFireAction(PapyrusBookViewController viewController, String action, PapyrusActionParams params);
    }

    // ++++++++++++++++++++++++++++++++++++++++
    // Methods for UI
    // ++++++++++++++++++++++++++++++++++++++++

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        String theme = getThemeForBook();

        mBookView.setBook(mBook);
        mBookView.setReverseDirection(mBook.isReverseDirection());
        mBookView.setBookmarkAnimation(getBookmarkAnimation());
        mBookView.setTheme(getThemeForBookView());
        mBookView.setTurnEffect(BKBookView.BKPageTurnEffect.NONE);

        mLastOrientation = UIApplication.UIInterfaceOrientation.Unknown;

        if (mBook.isStandaloneEpisode()) {
            mTitleBar.getTitleLabel().setText(getTitleForEpisode(mEpisode));
        } else {
            mTitleBar.getTitleLabel().setText(getTitleForEpisode(null));
        }
        mTitleBar.getSearchButton().setHidden(!mBook.isSearchable() || mBook.isAudio());
        mTitleBar.setTheme(theme);
        mPointsBar.setHidden(true);
        mExamBar.setHidden(true);
        mPointsBar.setTheme(theme);
        mExamBar.setTheme(theme);

        // Rotation is locked when the book cannot rotate or when the user locked it.
        mRotateLocked = !mBook.isRotatable() || isRotateLocked();

        if (isBlindMode() || mDelegate.isBlindModeForBookViewController(this)) {
            enableBlindControl();
        }

        configureOrientation();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);
        mToolbar.getSpeechStartButton().setHidden(false);
        mToolbar.getSpeechStopButton().setHidden(true);
        mToolbar.setTheme(theme);
        mToolbar.attachPageInfo();

        mVideoBar.setAlpha(0f);
        mAudioBar.setAlpha(0f);
        mVideoBar.setTheme(theme);
        mAudioBar.setTheme(theme);

        mSettingsView.reloadData();
        mSettingsView.setTheme(theme);

        mBrightnessMask.setEnabled(false);
        mBrightnessMask.setAlpha(getAlphaForBrightnessMask());

        mContentsView.setBook(mBook);
        mContentsView.setEpisode(mEpisode);
        mContentsView.setDelegate(this);
        mContentsView.setAlpha(0f);
        mContentsView.setTheme(theme);
        UIView.addView(getView(), mContentsView);

        mThumbnailsView.setBook(mBook);
        mThumbnailsView.setEpisode(mEpisode);
        mThumbnailsView.setDelegate(this);
        mThumbnailsView.setAlpha(0f);
        mThumbnailsView.setTheme(theme);
        UIView.addView(getView(), mThumbnailsView);

        mMarksView.setBook(mBook);
        mMarksView.setEpisode(mEpisode);
        mMarksView.setDelegate(this);
        mMarksView.setAlpha(0f);
        mMarksView.setTheme(theme);
        UIView.addView(getView(), mMarksView);

        mSearchView.setTheme(theme);

        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                mBookView.setTurnEffect(getTurnEffectForBookView());
            }
        });

        updateContentsButtons();
        updateHistoryBackButton();

        mUsesTimePoints = canUseTimePoints();
        if (mUsesTimePoints) {
            startUsingTimePoints();
            mPointsBar.setHidden(false);
        }

        if (hasPausedExam()) {
            resumeExam();
            mExamBar.setHidden(false);
        }

        addAudioObserver();
        updateStatusBarAppearance();
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();

        // Each timer, player and background task is stopped only if it is running; a reading still
        // running (the controller finished without being dismissed) ends as a dismissal ends it. The
        // delegates are then cleared so that no callbacks reach this controller after unload.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (mExamSection != null) {
            pauseExam();
        }
        if (mReadingTimer != null) {
            stopReading();
        }
        if (mMediaSyncTimer != null) {
            stopMediaSyncTimer();
        }
        if (mAudioBar.isPlaying()) {
            mAudioBar.stop();
        }
        if (mVideoBar.isPlaying()) {
            mVideoBar.stop();
        }
        if (mTextSearcher.isSearching()) {
            mTextSearcher.cancelSearching();
        }
        if (mTextToSpeech.isSpeaking()) {
            mTextToSpeech.cancelSpeaking();
        }

        // The book view and the searcher lose their delegate after all playback and searches have
        // stopped.
        mBookView.setDelegate(null);
        mTextSearcher.setDelegate(null);

        deactivateScheduledObjects();
        removeAudioObserver();
    }

    /**
     * On the first appearance, and whenever the orientation changed since the last layout, visible
     * objects are cached, pages are laid out again, and the last location is restored before the
     * cache is purged. Reading starts only once per controller.
     */
    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        if (mLastOrientation != getInterfaceOrientation()) {
            cacheVisibleObjects();
            rotateToInterfaceOrientation(getInterfaceOrientation());
            if (mLastLocation != BaseKit.NotFound) {
                setLocation(mLastLocation, false);
            }
            purgeCachedObjects();
        }

        hideAllUserInterfaceElementsAnimated(false);
        mBookView.setBookmarkVisible(false, false);

        // The screen stays on while reading, and screen capture is blocked except in debuggable
        // builds; viewDidDisappear undoes both.
        UIApplication.getSharedApplication().setIdleTimerDisabled(true);
        if (!BaseKit.isDebuggable()) {
            UIApplication.getSharedApplication().setScreenCaptureDisabled(true);
        }

        if (!mViewAppeared) {
            startReading();
            performActionWhenStartReading();
        }

        mViewAppeared = true;
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // Time points stop on every disappearance, but reading stops only when this controller is
        // being dismissed: a running exam is paused into the book first, as the delegate closes it.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (isBeingDismissed()) {
            if (mExamSection != null) {
                pauseExam();
            }
            stopReading();
        }
        UIApplication.getSharedApplication().setIdleTimerDisabled(false);
        if (!BaseKit.isDebuggable()) {
            UIApplication.getSharedApplication().setScreenCaptureDisabled(false);
        }
    }

    /**
     * Saves the current location only once per rotation sequence, then sets the lock so that the
     * page move the rotation causes is treated as part of the rotation. Visible objects are cached
     * before the new layout.
     */
    @Override
    public void willRotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation, int duration) {
        super.willRotateToInterfaceOrientation(orientation, duration);

        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);

        if (orientation != getInterfaceOrientation()) {
            if (mOffsetBeforeRotation == BaseKit.NotFound) {
                mOffsetBeforeRotation = (int)getCurrentLocation();
            }
            mLocationLocked = true;
            cacheVisibleObjects();
            rotateToInterfaceOrientation(orientation);
        }
    }

    /**
     * Removes the bookmarks on the visible pages when there are any. Otherwise it adds one at the
     * current page's location and reports it to the delegate.
     */
    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            int index = mBookView.getCurrentPage() + mBookView.getFirstPage();
            long location = mBook.getLocationOfPageAtIndex(index);
            mBook.setBookmarkAtLocation(location);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);

            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    /**
     * Removes the message view after 100 ms.
     */
    public void unfreeze() {
        if (mMessageView != null) {
            BaseKit.performBlockAfterDelay(100, new Runnable() {
                @Override
                public void run() {
                    mMessageView.removeFromSuperview();
                }
            });
        }
    }

    public void updateContentsButtons() {
        mToolbar.getPrevContentsButton().setEnabled(canMoveToPrevContents());
        mToolbar.getNextContentsButton().setEnabled(canMoveToNextContents());
    }

    /**
     * With a limit the bar shows the remaining time, otherwise the elapsed time, as hours, minutes
     * and seconds. Example: a limit of 3600000 and 1234000 elapsed leave 2366000 ms, shown as
     * 00:39:26.
     */
    public void updateExamBar() {
        String format;
        String message;
        int hour, min, sec;

        if (mExamSection.getLimitTime() > 0) {
            long diff = Math.max(mExamSection.getLimitTime() - mExamTime, 0);
            hour = (int)(diff/1000/60/60);
            min = (int)(diff/1000/60%60);
            sec = (int)(diff/1000%60);

            format = BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다.");
            message = String.format(format, hour, min, sec);
        } else {
            hour = (int)(mExamTime/1000/60/60);
            min = (int)(mExamTime/1000/60%60);
            sec = (int)(mExamTime/1000%60);

            format = BKResources.getLocalizedString(R.string.label_elapse_time, "%02d:%02d:%02d가 경과되었습니다.");
            message = String.format(format, hour, min, sec);
        }
        mExamBar.setText(message);
    }

    /**
     * Objects marked "hides-when-exam" inside an exam section hide while that exam runs. Input
     * controls show their answers once the section is scored.
     */
    public void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusObject object = objectView.getObject();

        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(object.getLocation());
        if (examScore != null && objectView.boolValueForProperty("hides-when-exam", false)) {
            if (mExamSection != null && mExamSection.getIdentifier().equals(examScore.getIdentifier())) {
                objectView.setHidden(true);
            } else {
                objectView.setHidden(false);
            }
        }
        if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl input = (PapyrusInputControl)objectView;
            if (examScore != null) {
                input.setAnswerVisible(examScore.isScored());
            }
        }
    }

    public void updateExamTime() {
        Date now = new Date();
        long timeInterval = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += timeInterval;
        mUpdateDateForExam = now;
    }

    public void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    /**
     * Runs every 100 ms. When the syncer's block no longer matches the audio time, the syncer is
     * repositioned by time on the media of the current block, or of the previous block. A change
     * of block clears the old highlight. The new block is highlighted, and an off-screen block
     * turns the page when auto page turn is on, or stops sync and audio when it is off.
     */
    public void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock block = mMediaSyncer.getCurrentBlock();

        long time = mAudioBar.getCurrentTime();

        if (block != mCurrentSyncBlock) {
            if (block == null || !block.containsTime(time)) {
                PapyrusMediaSyncBlock prevBlock = mMediaSyncer.getPreviousBlock();
                String mediaName = prevBlock.getMediaName();

                if (block != null && block != prevBlock) {
                    mediaName = block.getMediaName();
                }
                mMediaSyncer.setTimeForMediaName(time, mediaName);
                block = mMediaSyncer.getCurrentBlock();
            }
        } else {
            if (block != null && block.containsTime(time)) {
                return;
            }

            PapyrusMediaSyncBlock prevBlock = mMediaSyncer.getPreviousBlock();
            String mediaName = prevBlock.getMediaName();

            if (block != null && block != prevBlock) {
                mediaName = block.getMediaName();
            }
            mMediaSyncer.setTimeForMediaName(time, mediaName);
            block = mMediaSyncer.getCurrentBlock();
        }
        if (block != mCurrentSyncBlock) {
            clearHighlightOnCurrentSyncBlock();
        }
        if (block != null) {
            if (!isLocationLocked()) {
                long location = mBook.getLocationForStyle(block.getIdentifier());
                if (location != BaseKit.NotFound && !isLocationVisible(location)) {
                    // 자동 넘김 설정인 경우 현재 위치로 이동, 아닌 경우 잠시 동기화 중지
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(location, true);
                        highlightOnMediaSyncBlock(block);
                        // Marks that the page move this causes came from sync, so it does not
                        // restart sync from the page start.
                        mLockSyncLocation = true;
                    } else {
                        stopMediaSyncTimer();
                        mAudioBar.stop();
                    }
                } else {
                    highlightOnMediaSyncBlock(block);
                }
            }
        }
        mCurrentSyncBlock = block;
    }

    /**
     * Refreshes every loaded object view on the page: its own status, button states, and exam
     * visibility.
     */
    public void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
                if (objectView != null) {
                    objectView.updateStatus();
                    updateStatusForObjectView(objectView);
                    updateExamStatusForObjectView(objectView);
                }
            }
        }
    }

    /**
     * Example: 90000 ms remaining and 30500 pending show 00:00:59.
     */
    public void updatePointsBarForTimePoints() {
        int hour, min, sec;
        long diff = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0);
        hour = (int)(diff/1000/60/60);
        min = (int)(diff/1000/60%60);
        sec = (int)(diff/1000%60);

        String format = BKResources.getLocalizedString(R.string.label_expiry_time, "남은 시간은 %02d:%02d:%02d입니다.");
        String message = String.format(format, hour, min, sec);
        mPointsBar.setText(message);
    }

    public void updateReadingDuration() {
        Date now = new Date();
        long timeInterval = now.getTime() - mUpdateDateForReading.getTime();
        mReadingDuration += timeInterval;
        mUpdateDateForReading = now;
    }

    /**
     * Play buttons for audio are enabled only when a recording or a bundled file exists, and clip
     * buttons show as selected while their section is clipped. Section views pass the same updates
     * to each of their objects.
     */
    public void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            // update play and clip buttons
            PapyrusButton button = (PapyrusButton)objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");
            if (action.equals("play")) {
                String filename = button.valueForProperty("filename");
                if (type.equals("audio")) {
                    if (existsAudioFileNamed(filename)) {
                        button.setEnabled(true);
                    } else {
                        button.setEnabled(false);
                    }
                }
                return;
            }
            if (type.equals("clip")) {
                String section = button.valueForProperty("section");
                if (section != null) {
                    button.setSelected(mBook.getClipMarkForIdentifier(section) != null);
                }
            }
        } else {
            if (objectView instanceof PapyrusSectionView) {
                // update objects in section
                ((PapyrusSectionView)objectView).performBlockOnObjects(new RunBlock() {
                    @Override
                    public void run(Object block) {
                        PapyrusObjectView objectView = (PapyrusObjectView)((PapyrusObject)block).getView();
                        if (objectView != null) {
                            objectView.updateStatus();
                            updateStatusForObjectView(objectView);
                            updateExamStatusForObjectView(objectView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds the milliseconds since the last stamp and moves the stamp, so repeated calls never
     * count the same time twice.
     */
    public void updateTimePointsToConsume() {
        Date now = new Date();
        long timeInterval = now.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += timeInterval;
        mUpdateDateForTimePoints = now;
    }

    public void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex+1);
        }
    }

    /**
     * Once the points are exhausted, the alert can only close the screen.
     */
    public void verifyTimePoints() {
        if (mExhaustsTimePoints) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_book_017, "잔여 포인트가 남아있지 않습니다."), new RunBlock() {
                @Override
                public void run(Object block) {
                    dismissViewController(true);
                }
            });
        }
    }
}
