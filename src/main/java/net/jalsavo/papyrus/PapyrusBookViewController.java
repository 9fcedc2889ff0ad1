package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.baseapp.AppHelpers;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIApplication;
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
		BKAudioSession.Observer
{
	public static class InitialParams {
		public PapyrusBook book;
		public String episode;
		public long location;
		public boolean ignoresLocation;
		public PapyrusBookViewController.Delegate delegate;

		private InitialParams() {}
	}
	private static InitialParams sInitialParams;

	private PapyrusBook mBook;
	private PapyrusBookView mBookView;
	private String mEpisode;
	private long mBeginLocation;
	private boolean mIgnoreLocation;
	private long mLastLocation;
	private long mLocationToUpdate;
	private NSRange mPageRange;
	private int mLastPageIndex;
	private int mScrollThumbPage;
	private int mOffsetBeforeRotation;
	private PapyrusBookViewTitleBar mTitleBar;
	private PapyrusBookViewToolbar mToolbar;
	private PapyrusBookViewAudioBar mAudioBar;
	private PapyrusBookViewVideoBar mVideoBar;
	private PapyrusBookViewExamBar mExamBar;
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
	private UIView mBrightnessMask;
	private PapyrusActionDispatcher mActionDispatcher;
	private ArrayList<PapyrusObject> mObjectsToDeactivate;
	private ArrayList<PapyrusObject> mObjectCache;
	private Delegate mDelegate;
	private Timer mReadingTimer;
	private Date mUpdateDateForReading;
	private long mReadingDuration;
	private Timer mTimePointsTimer;
	private Date mUpdateDateForTimePoints;
	private boolean mUsesTimePoints;
	private long mAvailableTimePoints;
	private boolean mExhaustsTimePoints;
	private long mTimePointsToConsume;
	private ArrayList<PapyrusLabel> mTimerLabels;
	private HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	private ArrayList<PapyrusLabel> mDateLabels;
	private HashMap<PapyrusLabel, Date> mDatesDict;
	private Timer mExamTimer;
	private Date mUpdateDateForExam;
	private long mExamTime;
	private PapyrusExamSection mExamSection;
	private NSOperationQueue mOperationQueue;
	private ArrayList<NSRange> mSearchResults;
	private ArrayList<NSRange> mVisibleSearchResults;
	private PapyrusTextSearcher mTextSearcher;
	private boolean mMovePageWhileScrolling;
	private String mDeferredKeyword;
	private PapyrusTextToSpeech mTextToSpeech;
	private PapyrusMediaSyncer mMediaSyncer;
	private boolean mLockSyncLocation;
	private Timer mMediaSyncTimer;
	private PapyrusMediaSyncBlock mCurrentSyncBlock;
	private PapyrusHighlight mCurrentHighlight;
	private PapyrusBookPopupView mPopupView;
	private String mSectionToPrompt;
	private boolean mLocationLocked;
	private boolean mRotateLocked;
	private boolean mViewAppeared;
	private ArrayList<Long> mLocationHistory;
	private PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
	private UIApplication.UIInterfaceOrientation mLastOrientation;

	public void presentMemoViewWithHighlight(PapyrusHighlight highlight) {
		mMemoView = PapyrusMemoView.loadFromXmlWithHighlight(highlight);
		mMemoView.setDelegate(this);
		mMemoView.getPreviewView().setText(mBook.getTextInRange(highlight.getRange()));
		mMemoView.getShareButton().setHidden(!mBook.isShareable());
		mMemoView.setFrame(UIView.getBounds(getView()));
		mMemoView.setOrientation(mBook.getOrientation());
		mMemoView.setTheme(getThemeForBook());

		// The content view starts below the bottom edge, with its left edge half its width short
		// of the right edge, and animates to the memo view's center. Example: bounds 800x600 and
		// content 400x300 start at (600, 600).
		AppHelpers.setViewFrame(mMemoView.getBounds().width-mMemoView.getContentView().getBounds().width/2.0f,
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

		// The keyboard opens only for a highlight with no note yet.
		if (highlight.getNoteText().length() == 0) {
			mMemoView.becomeFirstResponder();
		}

		setStatusBarVisible(true, true);
		hideAllMenuViewsAnimated(true);
	}

	public static void setInitialParams(PapyrusBook book, String episode, long location, boolean ignoresLocation, Delegate delegate) {
		InitialParams params = new InitialParams();
		params.book = book;
		params.episode = episode;
		params.location = location;
		params.ignoresLocation = ignoresLocation;
		params.delegate = delegate;
		sInitialParams = params;
	}

	public PapyrusBookViewController() {
		// The constructor takes no arguments, so setInitialParams must be called right before it.
		// The params are cleared either way, so each call is used by at most one controller.
		// Without it, no book or delegate is set.
		if (sInitialParams != null) {
			initWithBook(sInitialParams.book, sInitialParams.episode, sInitialParams.location, sInitialParams.ignoresLocation);
			setDelegate(sInitialParams.delegate);
		}
		sInitialParams = null;
	}

	private void advanceReadingStepToPage(int pageIndex) {
		long location = mBook.getLocationOfPageAtIndex(pageIndex);
		PapyrusReadingStep step = mBook.getReadingStepContainsLocation(location);

		/* No step. */
		if (step == null) {
			return;
		}

		/* Skipped reading. */
		if (step.getPosition() < location) {
			// When the reader has jumped past the step, its position moves to the step's end, but
			// no further than the first page after the visible spread. Example: step at 100 with
			// length 50 and the next page at 130 gives position 130.
			int followPageIndex = mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
			long followLocation = mBook.getLocationOfPageAtIndex(followPageIndex);
			// -1 means there is no following page, so the book volume is the upper bound.
			if (followLocation == -1) {
				followLocation = mBook.getVolume();
			}
			long srcEffectiveLocation = step.getLocation();
			long dstEffectiveLocation = srcEffectiveLocation + step.getLength();
			dstEffectiveLocation = Math.min(followLocation, dstEffectiveLocation);
			step.setPosition(dstEffectiveLocation);
			mBook.setReadingStepsAltered();
		}
	}

	public void activateObjectsInPage(int pageIndex) {
		PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);

		if (pageView != null) {
			for (PapyrusObject object: NSArray.safeArray(pageView.getObjects())) {
				PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
				if (objectView != null) {
					// Objects already active are resumed, not activated a second time.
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

	public void activateVisibleObjects() {
		activateObjectsInPage(mLastPageIndex);
		// Two-sided books also show the facing page, but only if that page exists.
		if (mBook.isTwoSided() && (mLastPageIndex+1 < mBookView.getNumberOfPages())) {
			activateObjectsInPage(mLastPageIndex+1);
		}
	}

	public void addAudioObserver() {
		BKAppDelegate.getSharedDelegate().addAudioObserver(this);
	}

	public void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
		// The bar sits just below the title bar and starts fully transparent.
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(0);
	}

	@Override
	public void audioSessionDidChangeFocusForReason(int reason) {
		// Only these two reason codes pause playback and bring the playing bar back into view. Any
		// other reason is ignored.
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

	@Override
	public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView settingsView, boolean autoSync) {
		PapyrusBookSettings.getSharedSettings().setAutoSync(autoSync);

		// Settings change nothing on screen for books without autosync. For autosync books the
		// sync highlight is cleared whether sync is turned on or off.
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

	@Override
	public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView settingsView, float brightness) {
		PapyrusBookSettings.getSharedSettings().setBrightness(brightness);
		mBrightnessMask.setAlpha(getAlphaForBrightnessMask());
	}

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

		// Purging the cache stops bookViewCreateViewForObject from handing back views built before
		// the change.
		purgeCachedObjects();
		suspendOrResumeVisibleObjects();

		updateStatusBarAppearance();
	}

	@Override
	public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView settingsView, String turnEffect) {
		PapyrusBookSettings.getSharedSettings().setTurnEffect(turnEffect);
		mBookView.setTurnEffect(getTurnEffectForBookView());
		purgeCachedObjects();
	}

	@Override
	public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView settingsView) {
		if (reloadsWhenChangeSettings()) {
			freezeWithMessage(BKResources.getLocalizedString(R.string.info_adjusting, "조정 중..."));

			// The book reloads off the main thread, and the view is rebuilt on the main thread
			// afterwards. The screen stays frozen until unfreeze, and the page is restored from
			// mLastLocation.
			BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
					mBook.reload();

					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							mBeginLocation = getLocationForEpisode(mEpisode);
							mPageRange = getPageRangeForEpisode(mEpisode);

							mBookView.setReverseDirection(mBook.isReverseDirection());
							mBookView.setFirstPage((int)mPageRange.location);

							mToolbar.setReverseDirection(mBook.isReverseDirection());

							mBookView.reloadData();
							mBookView.flushReusablePageViews();

							setLocation(mLastLocation, false);

							unfreeze();
						}
					});
				}
			});
			// This runs right after the reload is queued, not after it finishes.
			deactivateScheduledObjects();
		}

		setSettingsViewVisible(false, true);
		setStatusBarVisible(false, true);
	}

	@Override
	public void bookViewAddOperation(PapyrusBookView bookView, Runnable operation)
	{
		mOperationQueue.addOperation(operation);
	}

	@Override
	public PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper objectHelper)
	{
		// A cached view is reused only if its object has the same type and isEqualToObject agrees.
		// It is detached from its old parent and taken out of the cache, so it is handed out once.
		for (PapyrusObject reusableObject: mObjectCache)
		{
			if (reusableObject.getType().equals(object.getType()))
			{
				PapyrusObjectView objectView = (PapyrusObjectView)reusableObject.getView();
				if (objectView != null && objectView.isEqualToObject(object))
				{
					objectView.replaceObject(object, objectHelper);
					objectView.removeFromSuperview();
					// The loop returns right after this removal. If it went on iterating the list,
					// it would throw ConcurrentModificationException.
					mObjectCache.remove(reusableObject);
					return objectView;
				}
			}
		}

		// Null means no cached view matched.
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

	@Override
	public void bookViewDidCopyText(PapyrusBookView bookView, String text) {
		if (!mBook.isCopyable()) {
			alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
		}
		else {
			// Copied text longer than 400 characters is cut to its first 400 plus "...". A
			// 1000-character selection becomes 403 characters.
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

	@Override
	public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean scrolling) {
		/* Page index within the whole book, not the visible range. */
		int bookPageIndex = mBookView.getFirstPage() + pageIndex;

		if (!canAdvanceReadingStepToPage(bookPageIndex))
		{
			// This check runs before any state changes, so a refused move leaves mLastPageIndex
			// and mLastLocation on the previous page.
			String message = BKResources.getLocalizedString(R.string.msg_book_006, "학습한 내용이 아닙니다.");
			promptMessageWithNumber(1003, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, null, BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
			return;
		}

		if (bookPageIndex != mLastPageIndex) {
			deactivateScheduledObjects();
		}

		long location = mBook.getLocationOfPageAtIndex(bookPageIndex);
		// A page can begin before the episode's start location, so the recorded location never
		// goes below mBeginLocation.
		location = Math.max(location, mBeginLocation);

		mLastLocation = location;
		mLastPageIndex = bookPageIndex;

		// When the location equals 2147483646, no recent location is saved.
		if (mLastLocation != 2147483646L) {
			mBook.setRecentLocationForEpisode(location, null);

			if (mEpisode != null) {
				long beginLocation = getLocationForEpisode(mEpisode);
				long endLocation = beginLocation + getVolumeForEpisode(mEpisode);
				// The episode's recent location is clamped into [begin, begin + volume]. Example:
				// begin 1000, volume 500 and last location 1700 record 1500.
				long lastLocation = Math.min(endLocation, Math.max(beginLocation, mLastLocation));
				mBook.setRecentLocationForEpisode(lastLocation, mEpisode);
			}
		}

		// Reaching the last page records the final location (volume - 1) as read, except for
		// preview books. For an episode this happens only when its volume is positive.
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

		// Order matters here. Visible objects are activated first, then scheduled for later
		// deactivation. The reading step is advanced only after mLastPageIndex is updated.
		activateVisibleObjects();
		scheduleToDeactivateVisibleObjects();
		advanceReadingStepToPage(mLastPageIndex);
		reloadVisibleSearchResults();

		redrawVisibleContentViewAtPageIndex(pageIndex);
		updateContentsButtons();

		mToolbar.updatePageInfo();
		fixBookmarkVisibleAnimated(scrolling);

		if (mUsesTimePoints && !isLocationLocked()) {
			verifyTimePoints();
		}

		if (mBook.isAutosync() && PapyrusBookSettings.getSharedSettings().isAutoSync()) {
			if (!mLockSyncLocation && !isLocationLocked()) {
				if (mAudioBar.isPlaying()) {
					clearHighlightOnCurrentSyncBlock();
					syncMediaForCurrentPage();
				}
			}
		}

		if (bookPageIndex == 0 && !mBook.hasCoverImage()) {
			generateCoverImage();
		}

		startScheduledTimers();

		if (!isLocationLocked()) {
			// The stored offset is reset to 2147483646 only when the move was not made under a
			// location lock.
			mOffsetBeforeRotation = 2147483646;
		}

		// Both locks last for a single page move and are cleared after each one, including a move
		// caused by the lock itself.
		mLocationLocked = false;
		mLockSyncLocation = false;

		mDelegate.bookViewControllerDidMoveToLocation(this, mLastLocation);
	}

	@Override
	public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
		didReachBeginOfFirstPage();
	}

}
