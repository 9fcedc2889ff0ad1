package net.jalsavo.papyrus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.TimerUtils;
import net.jalsavo.basekit.UIPasteboard;

public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerPopupView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {

    private PapyrusBook mBook;
    private Delegate mDelegate;
    private PapyrusBookView mBookView;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusBookViewExamBar mExamBar;
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusActionDispatcher mActionDispatcher;
    private PapyrusSearchView mSearchView;
    private PapyrusTextSearcher mTextSearcher;
    private PapyrusTextToSpeech mTextToSpeech;
    private PapyrusMediaSyncer mMediaSyncer;
    private PapyrusMediaSyncBlock mCurrentSyncBlock;
    private long mLastLocation;
    private int mLastPageIndex;
    private long mExamTime;
    private Date mUpdateDateForExam;
    private Date mUpdateDateForReading;
    private long mReadingDuration;
    private Date mUpdateDateForTimePoints;
    private long mAvailableTimePoints;
    private long mTimePointsToConsume;
    private boolean mRotateLocked;
    private ArrayList<NSRange> mSearchResults;
    private ArrayList<PapyrusLabel> mTimerLabels;
    private HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
    private PapyrusExamSection mExamSection;
    private String mSectionToPrompt;
    private String mDeferredKeyword;
    private Timer mExamTimer;
    private Timer mMediaSyncTimer;
    private Timer mReadingTimer;
    private Timer mTimePointsTimer;

    public void settingsButtonPressed(View button) {
        if (!isSettingsViewVisible()) {
            setSettingsViewVisible(true, true);
            setToolbarVisible(false, true);
            setStatusBarVisible(true, true);
            setSearchViewVisible(false, true);
        } else {
            setSettingsViewVisible(false, true);
        }
        // Either branch changes which menus are visible, so objects are paused or resumed to
        // match.
        suspendOrResumeVisibleObjects();
    }

    public void shareTextViaService(String text, String contentLocation) {
    }

    @Override
    public void shareViewDidRequestToClose(PapyrusShareView shareView) {
        dismissShareViewAnimated(true);
    }

    @Override
    public void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text) {
        // The copy is refused with an alert when the book forbids it, and the share view stays
        // open.
        if (!mBook.isCopyable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_008, "복사가 허용되지 않는 도서입니다."));
            return;
        }
        // Copied text is capped at 400 characters plus "...". A 500-character selection becomes
        // 403 characters.
        if (text.length() > 400)
            text = String.format("%s...", text.substring(0, 400));
        UIPasteboard.setString(text);
        dismissShareViewAnimated(true);
    }

    @Override
    public void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String contentLocation) {
        // Sharing is checked the same way as copying, before any text leaves the view.
        if (!mBook.isShareable()) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_book_009, "공유가 허용되지 않는 도서입니다."));
            return;
        }
        shareTextViaService(text, contentLocation);
        dismissShareViewAnimated(true);
    }

    @Override
    public boolean shouldAutorotate() {
        // The rotation lock overrides the default autorotation decision.
        if (mRotateLocked)
            return false;
        return super.shouldAutorotate();
    }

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
            // The section is kept so that the reply to prompt 1011, which offers a reset, knows
            // which exam it applies to.
            mSectionToPrompt = identifier;
        }
    }

    public void shuffleRandomObjects() {
        shuffleRandomObjectsInPage(mLastPageIndex);
        // A two-sided book shows the next page as well. The bounds check skips it when the current
        // page is the last one.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages())
            shuffleRandomObjectsInPage(mLastPageIndex + 1);
    }

    public void shuffleRandomObjectsInPage(int pageIndex) {
    }

    public void speakTextAtLocation(long location) {
        // Speaks from the location onward, up to 100000 characters.
        NSRange range = new NSRange(location, 100000L);
        mTextToSpeech.speakTextForRange(range);
    }

    public void speechStartButtonPressed(View button) {
        // With no sync blocks the book is read by text-to-speech. With blocks, the recorded media
        // is played in sync with the page instead.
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

    public void startExamForIdentifier(String identifier) {
        mExamSection = mBook.getExamSectionForIdentifier(identifier);
        mUpdateDateForExam = new Date();
        mExamTime = 0;
        // The exam status is stored under "exam" and synchronized, and earlier answers for the
        // section are removed, so the exam restarts clean.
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

    public void startExamTimer() {
        mExamTimer = TimerUtils.createScheduledTimer(500, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The timer is cleared in stopExamTimer, so a tick already queued on the main
                // looper before the cancel finds null here and is dropped.
                if (mExamTimer != null)
                    handleExamTimer();
            }
        });
    }

    /**
     * Ticks every 100 ms, starting after 100 ms.
     */
    public void startMediaSyncTimer() {
        mMediaSyncTimer = new Timer();
        mMediaSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks on a background thread, so each tick posts to a main-looper handler
                // to run the handler method on the UI thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleMediaSyncTimer();
                    }
                }.sendEmptyMessage(0);
            }
        }, 100, 100);
    }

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
        // Avoids starting a second reading timer if reading restarts while one is running.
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

    public void startScheduledTimers() {
        Date now = new Date();
        for (PapyrusLabel label : mTimerLabels) {
            HashMap<String, Object> info = mTimersDict.get(label);
            // Labels without an autoplay property start automatically. Each label must have an
            // entry in mTimersDict, or put fails on null.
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

    public void startUsingTimePoints() {
        if (!BKNetwork.isNetworkReachable()) {
            alertMessageWithHandler(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."), new RunBlock() {
                @Override
                public void run(Object context) {
                    dismissViewController(true);
                }
            });
        } else {
            // The point total is scaled by 1000, so 30 points give 30000.
            mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L;
            mTimePointsToConsume = 0;
            mUpdateDateForTimePoints = new Date();
            if (mTimePointsTimer == null)
                startTimePointsTimer();
        }
    }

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
        // This reads mExamSection, so in stopCurrentExam it must run before mExamSection is set to
        // null.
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
        // The reply to prompt 1012 is handled elsewhere. The interface is hidden while the prompt
        // is shown.
        hideAllUserInterfaceElementsAnimated(true);
    }

    public void stopExamTimer() {
        mExamTimer.cancel();
        mExamTimer = null;
    }

    public void stopMediaSyncTimer() {
        mMediaSyncTimer.cancel();
        mMediaSyncTimer = null;
    }

    public void stopReading() {
        // The final interval is added before the duration is processed and the timer stopped, so
        // time since the last tick is still counted.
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

    public void stopUsingTimePoints() {
        // Time since the last tick is folded in before consuming, so the final interval is charged
        // too.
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
        // Runs even when the page view is not loaded.
        updateObjectsInPage(pageIndex);
    }

    public void suspendOrResumeVisibleObjects() {
        // Objects on visible pages are paused while any menu view is open and resumed once none
        // is.
        boolean suspend = isAnyMenuViewVisible();
        if (suspend)
            suspendVisibleObjects();
        else
            resumeVisibleObjects();
    }

    public void suspendVisibleObjects() {
        suspendObjectsInPage(mLastPageIndex);
        // Same pairing as shuffleRandomObjects: the facing page is included only when it exists.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages())
            suspendObjectsInPage(mLastPageIndex + 1);
    }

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
            // A begin time of 0 plays from the start, so seeking is done only for positive times.
            if (beginTime > 0)
                mAudioBar.setCurrentTime(beginTime);
            // Tells the syncer the playback position so highlighting starts at the matching block.
            mMediaSyncer.setTimeForMediaName(beginTime, filename);
            if (mMediaSyncTimer == null)
                startMediaSyncTimer();
            // The other interface elements are hidden at once, and only the audio bar animates in.
            hideAllUserInterfaceElementsAnimated(false);
            setAudioBarVisible(true, true);
        }
    }

    public void syncMediaForCurrentPage() {
        long location = getCurrentLocation();
        for (final PapyrusMediaSyncBlock syncBlock : mMediaSyncer.getBlocks()) {
            long blockLocation = mBook.getLocationForStyle(syncBlock.getIdentifier());
            // Sync starts at the first block, in the syncer's order, that sits at or after the
            // current location. If no block does, the audio is stopped below.
            if (blockLocation >= location) {
                // A block with an empty media name plays nothing. The audio is paused, and the
                // block is held for its end time before moving on.
                if (syncBlock.getMediaName().length() == 0) {
                    // Wait for endTime.
                    BaseKit.performBlockAfterDelay(syncBlock.getEndTime(), new Runnable() {
                        @Override
                        public void run() {
                            // Advances only if this silent block is still current after its end
                            // time. Playing another block sets mCurrentSyncBlock to null or to a
                            // different block, which turns this delayed callback into a no-op.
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

    public void syncMediaForMediaSyncBlock(PapyrusMediaSyncBlock syncBlock) {
        String filename = null;
        // A block without its own media name falls back to the first block's media file.
        // syncAudioWithParams does the same when no filename is given.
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
            // Clearing the current block keeps any pending delayed callback for an earlier silent
            // block from advancing past this one.
            mCurrentSyncBlock = null;
            setAudioBarVisible(true, true);
        }
    }

    // PapyrusTextSearcher.Delegate

    @Override
    public void textSearcherDidFindTextAtRange(PapyrusTextSearcher textSearcher, NSRange range) {
        mSearchResults.add(range);
        // The new result is always the last one, at index size minus one.
        mSearchView.getResultList().addResultAtIndex(mSearchResults.size() - 1);
    }

    @Override
    public void textSearcherDidFinishSearching(PapyrusTextSearcher textSearcher, boolean success) {
        if (success) {
            // A keyword queued while a search was running is searched now, then cleared so it runs
            // only once.
            if (mDeferredKeyword != null) {
                mTextSearcher.searchText(mDeferredKeyword);
                mDeferredKeyword = null;
            }
        } else {
            // The empty-results alert is given only when this callback reports no success.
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
        // Old results and their highlights are cleared before the list reloads, so stale hits
        // never show for the new search.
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
        // The UI is closed only when the jump succeeds. A failed jump leaves the views as they
        // were.
        boolean success = jumpToLocation(location, false);
        if (success) {
            setToolbarVisible(false, BaseKit.isTablet());
            setStatusBarVisible(false, true);
            dismissContentsViewAnimated(true);
        }
    }

}
