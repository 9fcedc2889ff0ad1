package net.jalsavo.papyrus;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIView;

/**
 * Reader screen for one book or episode. It serves as data source and delegate for its own
 * subviews, tracks reading time, exam time and time points, and keeps audio playback in sync with
 * the text.
 */
public class PapyrusBookViewController extends BKViewController implements
        PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerPopupView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource,
        PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate,
        PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {

    /**
     * Callbacks to the owner of the reader: reading progress, marks, moving between items,
     * purchases, points and fired actions.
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

    public static class InitialParams {
        public PapyrusBook book;
        public String episode;
        public long location;
        public boolean ignoresLocation;
        public Delegate delegate;

        /**
         * The constructor is private, so instances can only be created inside this class.
         */
        private InitialParams() {}
    }

    private PapyrusBook mBook;
    private String mEpisode;
    private long mLastLocation;
    private PapyrusMessageView mMessageView;
    private PapyrusMediaSyncer mMediaSyncer;
    private PapyrusTextSearcher mTextSearcher;
    private PapyrusTextToSpeech mTextToSpeech;
    private int mLastPageIndex;
    private Delegate mDelegate;
    private boolean mLocationLocked;
    private boolean mViewAppeared;
    private boolean mLockSyncLocation;
    private Date mUpdateDateForReading;
    private Date mUpdateDateForExam;
    private Date mUpdateDateForTimePoints;
    private boolean mUsesTimePoints;
    private boolean mExhaustsTimePoints;
    private long mAvailableTimePoints;
    private long mTimePointsToConsume;
    private long mReadingDuration;
    private Timer mReadingTimer;
    private Timer mMediaSyncTimer;
    private UIView mBrightnessMask;
    private boolean mRotateLocked;
    private PapyrusExamSection mExamSection;
    private long mExamTime;
    private PapyrusMediaSyncBlock mCurrentSyncBlock;
    private UIApplication.UIInterfaceOrientation mLastOrientation;
    private int mOffsetBeforeRotation;
    private PapyrusBookView mBookView;
    private PapyrusBookViewTitleBar mTitleBar;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusBookViewPointsBar mPointsBar;
    private PapyrusBookViewExamBar mExamBar;
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusBookViewVideoBar mVideoBar;
    private PapyrusBookSettingsView mSettingsView;
    private PapyrusContentsView mContentsView;
    private PapyrusThumbnailsView mThumbnailsView;
    private PapyrusMarksView mMarksView;
    private PapyrusSearchView mSearchView;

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
        // Page turns start with no effect; the configured effect is set 300 ms later (see below),
        // so the pages positioned during setup are shown without a turn effect.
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

        // Rotation stays locked when the book is not rotatable, even if the user has unlocked it.
        mRotateLocked = !mBook.isRotatable() || isRotateLocked();

        // Blind control is on when either this controller's own setting or the delegate asks for
        // it.
        if (isBlindMode() || mDelegate.isBlindModeForBookViewController(this)) {
            enableBlindControl();
        }

        configureOrientation();
        mToolbar.setReverseDirection(mBook.isReverseDirection());
        mToolbar.getContentsButton().setHidden(!mBook.hasTocSections());
        mToolbar.getRotateLockButton().setEnabled(mBook.isRotatable());
        mToolbar.getRotateUnlockButton().setEnabled(mBook.isRotatable());
        // Exactly one of the lock and unlock buttons is visible, and it reflects mRotateLocked.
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
        // Overlay views are added fully transparent and stay invisible until they are faded in.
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
            // The points bar was hidden above and is only shown when time points are in use.
            mPointsBar.setHidden(false);
        }

        if (hasPausedExam()) {
            resumeExam();
            // The exam bar is only shown when a paused exam is resumed.
            mExamBar.setHidden(false);
        }

        addAudioObserver();
        updateStatusBarAppearance();
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();

        // Each timer, player and background task is stopped only if it is running. The delegates
        // are then cleared so that no callbacks reach this controller after unload.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (mExamSection != null) {
            pauseExam();
        }
        if (mReadingTimer != null) {
            stopReadingTimer();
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

        mBookView.setDelegate(null);
        mTextSearcher.setDelegate(null);

        deactivateScheduledObjects();
        removeAudioObserver();
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        // The first appearance always differs from the Unknown orientation set in viewDidLoad, so
        // the layout is built here at least once.
        if (mLastOrientation != getInterfaceOrientation()) {
            cacheVisibleObjects();
            rotateToInterfaceOrientation(getInterfaceOrientation());
            // A location equal to 2147483646 is not applied. getLocationForStyle results are
            // checked against the same value.
            if (mLastLocation != 2147483646L) {
                setLocation(mLastLocation, false);
            }
            purgeCachedObjects();
        }

        hideAllUserInterfaceElementsAnimated(false);
        mBookView.setBookmarkVisible(false, false);

        // The idle timer stays off while the reader is visible and is switched back on in
        // viewDidDisappear. Screen capture blocking is skipped in debuggable builds.
        UIApplication.getSharedApplication().setIdleTimerDisabled(true);
        if (!BaseKit.isDebuggable()) {
            UIApplication.getSharedApplication().setScreenCaptureDisabled(true);
        }

        // Reading starts only on the first appearance, because mViewAppeared is set right after
        // and is never reset here.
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
        // being dismissed.
        if (mUsesTimePoints) {
            stopUsingTimePoints();
        }
        if (isBeingDismissed()) {
            stopReading();
        }
        UIApplication.getSharedApplication().setIdleTimerDisabled(false);
        if (!BaseKit.isDebuggable()) {
            UIApplication.getSharedApplication().setScreenCaptureDisabled(false);
        }
    }

    @Override
    public void willRotateToInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation, int duration) {
        super.willRotateToInterfaceOrientation(orientation, duration);

        mBookView.hideFootnoteAnimated(true);
        mBookView.setFrozen(false, true);
        mBookView.setBookmarkVisible(false, false);

        if (orientation != getInterfaceOrientation()) {
            // The offset is captured only while it still holds 2147483646, so repeated rotation
            // callbacks keep the first offset.
            if (mOffsetBeforeRotation == 2147483646) {
                mOffsetBeforeRotation = (int)getCurrentLocation();
            }
            mLocationLocked = true;
            cacheVisibleObjects();
            rotateToInterfaceOrientation(orientation);
        }
    }

    public void toggleCurrentPageBookmark() {
        if (hasBookmarkInVisiblePages()) {
            removeBookmarksInVisiblePages();
            mBookView.setBookmarkVisible(false, true);
        } else {
            // The page index is counted from the book's first page. The book view's current page
            // is relative to getFirstPage().
            int index = mBookView.getCurrentPage() + mBookView.getFirstPage();
            long location = mBook.getLocationOfPageAtIndex(index);
            PapyrusBookmark bookmark = mBook.getBookmarkAtLocation(location);
            mBook.setBookmarkAtLocation(location);
            mBookView.setBookmarkVisible(true, true);

            mDelegate.bookViewControllerDidSaveMark(this, bookmark);
        }
    }

    /**
     * The message view is removed after a 100 ms delay and is left untouched when there is none.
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

    public void updateExamBar() {
        // Precondition: mExamSection is not null. With a positive limit, the bar counts down;
        // otherwise it counts up the elapsed time.
        String format;
        String message;
        int hour, min, sec;

        if (mExamSection.getLimitTime() > 0) {
            // The remaining time is clamped at zero. Example: limit 3,600,000 ms and exam time
            // 1,234,000 ms leave 2,366,000 ms, shown as 00:39:26. Hours do not wrap at 24.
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

    public void updateExamStatusForObjectView(PapyrusObjectView objectView) {
        PapyrusObject object = objectView.getObject();

        PapyrusExamScore examScore = mBook.getExamScoreContainsLocation(object.getLocation());
        // An object marked hides-when-exam is hidden only while its own exam is in progress.
        // Objects without the property keep their visibility.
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
                // Answers become visible once the exam containing the input has been scored.
                input.setAnswerVisible(examScore.isScored());
            }
        }
    }

    /**
     * The wall-clock time since the last call is added, and the anchor then moves to now, so no
     * interval is counted twice. The same pattern is used for reading duration and time points.
     * The anchor date must be set before the first call.
     */
    public void updateExamTime() {
        Date now = new Date();
        long timeInterval = now.getTime() - mUpdateDateForExam.getTime();
        mExamTime += timeInterval;
        mUpdateDateForExam = now;
    }

    public void updateHistoryBackButton() {
        mToolbar.getHistoryBackButton().setEnabled(canGoBackWithHistory());
    }

    public void updateMediaSyncBlock() {
        PapyrusMediaSyncBlock block = mMediaSyncer.getCurrentBlock();

        long time = mAudioBar.getCurrentTime();

        // The syncer is moved to the audio's current time when the block has changed and no longer
        // covers that time, or when the unchanged block no longer covers it.
        if (block != mCurrentSyncBlock) {
            if (block == null || !block.containsTime(time)) {
                PapyrusMediaSyncBlock prevBlock = mMediaSyncer.getPreviousBlock();
                String mediaName = prevBlock.getMediaName();

                // The current block's media name is used when it differs from the previous block;
                // otherwise the previous block's media is kept.
                if (block != null && block != prevBlock) {
                    mediaName = block.getMediaName();
                }
                mMediaSyncer.setTimeForMediaName(time, mediaName);
                block = mMediaSyncer.getCurrentBlock();
            }
        } else {
            // The block is unchanged and still covers the playback time, so the highlight and
            // location are left as they are.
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
        // The old highlight is cleared only when the block actually changes, so the same block is
        // not cleared and redrawn on every tick.
        if (block != mCurrentSyncBlock) {
            clearHighlightOnCurrentSyncBlock();
        }
        if (block != null) {
            if (!isLocationLocked()) {
                long location = mBook.getLocationForStyle(block.getIdentifier());
                if (location != 2147483646L && !isLocationVisible(location)) {
                    // 자동 넘김 설정인 경우 현재 위치로 이동, 아닌 경우 잠시 동기화 중지
                    if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
                        setLocation(location, true);
                        highlightOnMediaSyncBlock(block);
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
        // Stored last, so the next timer tick compares against the block that was handled here.
        mCurrentSyncBlock = block;
    }

    public void updateObjectsInPage(int pageIndex) {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        // Pages that are not loaded have no page view and are skipped.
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

    public void updatePointsBarForTimePoints() {
        int hour, min, sec;
        // Remaining = available - consumed, clamped at zero. Example: 600,000 ms available and
        // 45,500 ms consumed leave 554,500 ms, shown as 00:09:14.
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

    public void updateStatusForObjectView(PapyrusObjectView objectView) {
        if (objectView instanceof PapyrusButton) {
            // update play and clip buttons
            PapyrusButton button = (PapyrusButton)objectView;
            String action = button.valueForProperty("action");
            String type = button.valueForProperty("type");
            // Only audio play buttons are enabled or disabled, by whether the file exists. Every
            // play button returns before the clip check.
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
                    // A clip button is shown selected while a clip mark exists for its section.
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

    public void updateTimePointsToConsume() {
        Date now = new Date();
        long timeInterval = now.getTime() - mUpdateDateForTimePoints.getTime();
        mTimePointsToConsume += timeInterval;
        mUpdateDateForTimePoints = now;
    }

    public void updateVisibleObjects() {
        updateObjectsInPage(mLastPageIndex);
        // Two-sided books also refresh the facing page, but only when it exists.
        if (mBook.isTwoSided() && mLastPageIndex+1 < mBookView.getNumberOfPages()) {
            updateObjectsInPage(mLastPageIndex+1);
        }
    }

    public void verifyTimePoints() {
        if (mExhaustsTimePoints) {
            // The controller is dismissed only after the user acknowledges the alert.
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_book_017, "잔여 포인트가 남아있지 않습니다."), new RunBlock() {
                @Override
                public void run(Object block) {
                    dismissViewController(true);
                }
            });
        }
    }

}
