package net.jalsavo.papyrus;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKImageLoader;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusBookViewController extends BKViewController
        implements PapyrusBookView.DataSource, PapyrusBookView.Delegate,
        PapyrusBookViewToolbar.Delegate,
        PapyrusContentsView.Delegate,
        PapyrusThumbnailsView.Delegate,
        PapyrusMarksView.Delegate,
        PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate,
        PapyrusAudioPlayerPopupView.Delegate,
        PapyrusBookPopupView.Delegate,
        PapyrusSbmlPopupView.Delegate,
        PapyrusBalloonView.DataSource,
        PapyrusMemoView.Delegate,
        PapyrusShareView.Delegate,
        PapyrusSearchView.DataSource, PapyrusSearchView.Delegate,
        BKSearchBarView.Delegate,
        PapyrusTextSearcher.Delegate,
        PapyrusTextToSpeech.Delegate,
        PapyrusBlindControlView.Delegate,
        PapyrusBookSettingsView.Delegate,
        BKAudioSession.Observer {

    // bar
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusBookViewVideoBar mVideoBar;

    private PapyrusBookViewExamBar mExamBar;
    private PapyrusBookViewPointsBar mPointsBar;

    /**
     * A filename takes precedence over a url. If neither is given, the method returns before any
     * interface change. Otherwise the other elements are hidden at once and then the audio bar is
     * shown with animation.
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

    /**
     * The script is shown only on demand unless "always-shows-script" is set. It defaults to
     * false.
     */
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
     * Playback starts at the saved exam time. A section without audio plays nothing, but the
     * caller still starts the timer.
     */
    public void playExamAudio() {
        BKMediaTime time = new BKMediaTime();
        time.setBeginTime(mExamTime);
        time.setEndTime(0);

        if (mExamSection.getAudio() != null) {
            mAudioBar.playAudioNamed(mExamSection.getAudio(), time, mBook);
        }
    }

    /**
     * As with audio, a filename takes precedence over a url, and with neither the interface is
     * left untouched.
     */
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

    /**
     * The delegate is told first and the interface elements are hidden afterwards.
     */
    public void pointsInfoButtonPressed(View sender) {
        mDelegate.bookViewControllerDidRequestToShowPointsInfo(this);
        this.hideAllUserInterfaceElementsAnimated(true);
    }

    @Override
    public void popupViewDidRequestToClose(PapyrusBookPopupView popupView) {
        // The toolbar is hidden with animation only on tablets. On other devices it disappears at
        // once.
        this.setToolbarVisible(false, BaseKit.isTablet());
        this.setStatusBarVisible(false, true);
        this.updateVisibleObjects();
        this.dismissPopupViewAnimated(true);
    }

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
     * The popup is added fully transparent and fades in over 300 ms. It is activated only when the
     * fade has finished. It becomes mPopupView straight away, so a rotation during the fade still
     * reaches it.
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

    /**
     * The title is optional, but the section identifier is passed on as it is, even when absent.
     */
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

    /**
     * Each call creates a new share view and replaces mShareView. It is sized to this controller's
     * view, not the root view.
     */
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

    /**
     * Time points are stopped before the delegate is asked to open the previous item.
     */
    public void prevButtonPressed(View sender) {
        if (mUsesTimePoints) {
            this.stopUsingTimePoints();
        }

        mDelegate.bookViewControllerDidRequestToOpenPrevItem(this);
    }

    public void prevContentsButtonPressed(View sender) {
        this.moveToPrevContents();
    }

    /**
     * The accumulated duration is reported once and then reset, so a second call with no reading
     * in between reports 0.
     */
    public void processReadingDuration() {
        /* notify that the user has kept reading during mReadingDuration */
        mDelegate.bookViewControllerDidKeepReadingForDuration(this, mReadingDuration);

        /* reset */
        mReadingDuration = 0;
    }

    /**
     * Teardown runs in a fixed order for each object: deactivate, detach, then release. Objects
     * without a view are skipped, but the whole cache is still cleared afterwards.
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
     * Only the last entry is checked, so consecutive repeats are dropped but a location seen
     * earlier is still appended. The argument is a primitive long, so the check compares the
     * stored Long by value, not by identity.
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
     * The bar is moved to y = -height, just above the top edge. For example, a bar 44 high goes to
     * y = -44. Alpha is reset to 1 so the bar is opaque the next time it slides in.
     */
    public void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
        mediaBar.setFrame(new Rect(
                mediaBar.getFrame().x, -mediaBar.getBounds().height,
                mediaBar.getBounds().width, mediaBar.getBounds().height));
        mediaBar.setAlpha(1);
    }

    public void recordAudioWithParams(PapyrusActionParams params) {
    }

    /**
     * Warn and limit seconds default to 0 and counting down defaults to false when the params omit
     * them.
     */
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
     * In two-sided mode the facing page is redrawn too, but only if it lies within the book's page
     * count.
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
     * The superclass is released before the two media bars.
     */
    @Override
    public void release() {
        super.release();

        mAudioBar.release();
        mVideoBar.release();
    }

    /**
     * Each range is added at most once: continue skips the facing-page test once the current page
     * matches. For example, with the current page at 4 in two-sided mode, a range is tested
     * against page 4 and then page 5, but page 5 is tested only if the book has more than 5 pages.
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
     * The facing page's bookmarks are removed only in two-sided mode and only if that page exists.
     */
    public void removeBookmarksInVisiblePages() {
        int pageIndex;

        pageIndex = mBookView.getCurrentPage();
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
     * The marks and score are removed and then synchronized in one pass. The visible objects are
     * then refreshed so the cleared marks disappear from the open pages.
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
     * The exam section and start time are read from the stored "exam" dictionary before
     * playExamAudio runs, because that method reads both fields.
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

    /**
     * The facing page is resumed only in two-sided mode, and only if it lies inside the book
     * view's page count.
     */
    public void resumeVisibleObjects() {
        this.resumeObjectsInPage(mLastPageIndex);

        if (mBook.isTwoSided()) {
            if (mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
                this.resumeObjectsInPage(mLastPageIndex + 1);
            }
        }
    }

    /**
     * Pressing the lock button unlocks rotation, and the visible button switches to the unlock
     * one. The shared setting is updated before configureOrientation is called.
     */
    public void rotateLockButtonPressed(View sender) {
        mRotateLocked = false;
        mToolbar.getRotateLockButton().setHidden(true);
        mToolbar.getRotateUnlockButton().setHidden(false);
        PapyrusBookSettings.getSharedSettings().setRotateLocked(false);
        this.configureOrientation();
    }

    /**
     * Orientation-dependent state is rebuilt only when the orientation really changes, while the
     * steps after this block run on every call. The sync highlight is cleared before the
     * orientation is switched, so it is removed from the layout it was drawn in.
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
                // The new syncer starts at the audio bar's current time, so the sync position
                // survives the rotation instead of restarting.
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

    /**
     * This mirrors the lock button: rotation becomes locked and is saved before
     * configureOrientation is called.
     */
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
     * A local filename is loaded synchronously. A url is downloaded while the screen is frozen.
     * The callback hops to the main thread, and the unfreeze there runs even when the download
     * yields no image.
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
     * Cached objects are never scheduled here, because purgeCachedObjects tears them down on its
     * own. The contains check keeps each object in the list at most once, even when a page is
     * scheduled twice. A page with no view is skipped, and a null object list counts as empty.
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

    private PapyrusBookViewTitleBar mTitleBar;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusContentsView mContentsView;
    private PapyrusThumbnailsView mThumbnailsView;
    private PapyrusMarksView mMarksView;
    private PapyrusSearchView mSearchView;
    private PapyrusShareView mShareView;
    private PapyrusBookSettingsView mSettingsView;
    private String mEpisode;
    private PapyrusBook mBook;
    private PapyrusBookView mBookView;
    private ArrayList<PapyrusObject> mObjectCache;
    private ArrayList<PapyrusObject> mObjectsToDeactivate;
    private int mLastPageIndex;
    private long mBeginLocation;
    private NSRange mPageRange;
    private ArrayList<Long> mLocationHistory;
    private PapyrusBookPopupView mPopupView;
    private PapyrusMediaSyncer mMediaSyncer;
    private PapyrusMediaSyncBlock mCurrentSyncBlock;
    private long mReadingDuration;
    private boolean mRotateLocked;
    private PapyrusExamSection mExamSection;
    private Date mUpdateDateForExam;
    private long mExamTime;
    private boolean mUsesTimePoints;
    private ArrayList<NSRange> mSearchResults;
    private ArrayList<NSRange> mVisibleSearchResults;
    private UIApplication.UIInterfaceOrientation mLastOrientation;
    private Delegate mDelegate;

}
