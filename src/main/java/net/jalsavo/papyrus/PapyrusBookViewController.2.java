package net.jalsavo.papyrus;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIGestureRecognizer;

/**
 * Acts as data source and delegate for the book view and its panels. It coordinates overlay
 * visibility, page-slider moves, location history, per-page object activation, time-point usage
 * and exam prompts.
 */
public class PapyrusBookViewController extends BKViewController
        implements
        PapyrusBookView.DataSource,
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

    private Delegate mDelegate;

    private PapyrusBook mBook;
    private PapyrusExamSection mExamSection;
    private String mEpisode;
    private boolean mUsesTimePoints;
    private Date mUpdateDateForTimePoints;
    private long mAvailableTimePoints;  // 1/1000 point
    private long mTimePointsToConsume;  // 1/1000 point
    private boolean mExhaustsTimePoints;

    private PapyrusBookView mBookView;
    private PapyrusContentsView mContentsView;
    private PapyrusMarksView mMarksView;

    private boolean mMovePageWhileScrolling;
    /**
     * Absolute page chosen on the slider while pages are not moved during dragging.
     */
    private int mScrollThumbPage;

    private boolean mIgnoreLocation;
    private long mLocationToUpdate;
    private int mLastPageIndex;
    private long mLastLocation;
    private ArrayList<Long> mLocationHistory;
    private ArrayList<PapyrusObject> mObjectCache;
    /**
     * Objects waiting to be torn down by deactivateScheduledObjects.
     */
    private ArrayList<PapyrusObject> mObjectsToDeactivate;
    private int mOffsetBeforeRotation;

    private ArrayList<NSRange> mVisibleSearchResults;

    private PapyrusSearchView mSearchView;
    private PapyrusMediaSyncBlock mCurrentSyncBlock;
    private PapyrusHighlight mCurrentHighlight;
    /**
     * Section identifier awaiting the reader's answer to prompt 1008 or 1011.
     */
    private String mSectionToPrompt;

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
        // Toolbar and settings are hidden only when the search view is first opened, so a repeat
        // search leaves the layout as it is.
        if (!isSearchViewVisible()) {
            setSearchViewVisible(true, true);
            setStatusBarVisible(true, true);
            setToolbarVisible(false, true);
            setSettingsViewVisible(false, true);
        }
        // Objects are suspended or resumed after every overlay change to match what is now
        // covered.
        suspendOrResumeVisibleObjects();
    }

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

    @Override
    public NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index)
    {
        // The index must lie within the visible search results.
        return mVisibleSearchResults.get(index);
    }

    @Override
    public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int index)
    {
        PapyrusPageView pageView = (PapyrusPageView) bookView.dequeueReuablePageViewWithIdentifier("PapyrusPageView");
        // The reuse identifier must match the one used when dequeuing, or views are never reused.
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

    @Override
    public boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event)
    {
        // Touches are withheld only while the contents view is fully opaque.
        return mContentsView.getAlpha() != 1.0F;
    }

    @Override
    public void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar bookViewToolbar)
    {
        // The position from before the drag is saved, so going back returns to it.
        pushLocationToHistory(mLastLocation);
        // In live mode pages already moved while dragging, and only skimming mode ends here.
        // Otherwise the single jump to the remembered page happens here.
        if (mMovePageWhileScrolling) {
            mBookView.setSkimmingMode(false);
        } else {
            setCurrentPage(mScrollThumbPage, false);
        }
    }

    @Override
    public void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int index)
    {
        // The slider index is relative to the first page, so it is shifted to an absolute page.
        int page = mBookView.getFirstPage() + index;
        if (mMovePageWhileScrolling) {
            setCurrentPage(page, false);
        } else {
            mScrollThumbPage = page;
        }
    }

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

    @Override
    public ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar bookViewToolbar, int index)
    {
        boolean hasCoverPage;
        // An episode is always numbered from 1, whether or not the book has a cover.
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
        // With a cover, the cover is left out of the count and index 0 is the cover. Of 11 pages,
        // index 5 gives "5/10 - 50%". Without a cover, index 4 of 10 gives the same. The
        // percentage is truncated toward zero.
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

    public void cacheObjectsInPage(int pageIndex)
    {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(pageIndex);
        if (pageView != null) {
            for (PapyrusObject object : NSArray.safeArray(pageView.getObjects())) {
                mObjectCache.add(object);
                // An object about to be shown again is taken off the deactivation schedule so a
                // later pass does not tear it down.
                if (mObjectsToDeactivate.contains(object)) {
                    mObjectsToDeactivate.remove(object);
                }
            }
        }
    }

    public void cacheVisibleObjects()
    {
        cacheObjectsInPage(mLastPageIndex);
        // A two-sided book also shows the facing page. The bound check keeps the last page from
        // reaching past the page count.
        if (mBook.isTwoSided() && mLastPageIndex + 1 < mBookView.getNumberOfPages()) {
            cacheObjectsInPage(mLastPageIndex + 1);
        }
    }

    public boolean canAdvanceReadingStepToPage(int pageIndex)
    {
        long location = mBook.getLocationOfPageAtIndex(pageIndex);
        PapyrusReadingStep readingStep = mBook.getReadingStepContainsLocation(location);
        // Moving is allowed when no reading step covers the page, when the step's position already
        // reaches the page's location, or when the target is the very next page (the next spread,
        // two ahead, in two-sided books).
        return readingStep == null || readingStep.getPosition() >= location
                || pageIndex == mLastPageIndex + (mBook.isTwoSided() ? 2 : 1);
    }

    public boolean canGoBackWithHistory()
    {
        return mLocationHistory.size() > 0;
    }

    public boolean canUseTimePoints()
    {
        String pointsType = mDelegate.getPointsTypeForBookViewController(this);
        // The points type must be exactly "time". A null type means time points are not used.
        return pointsType != null && pointsType.equals("time");
    }

    public void clearHighlightOnCurrentSyncBlock()
    {
        PapyrusMediaSyncBlock syncBlock = mCurrentSyncBlock;

        if (syncBlock != null) {
            mBook.removeProperty("highlight-color", syncBlock.getIdentifier());
        }
        // The redraw runs even when there is no current sync block.
        mBookView.redrawContent();
    }

    public void consumeTimePoints()
    {
        mDelegate.bookViewControllerDidConsumePoints(this, mTimePointsToConsume / 1000L);
        // Pending usage is kept in thousandths of a point but reported in whole points, so 3000
        // pending reports 3. The balance is clamped at zero so it never goes negative, and the
        // pending amount is reset so the next call does not charge it again.
        mAvailableTimePoints = Math.max(mAvailableTimePoints - mTimePointsToConsume, 0L);
        mTimePointsToConsume = 0L;
    }

    @Override
    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();
        // Cached page views are dropped, and later pages are created anew.
        mBookView.flushReusablePageViews();
    }
    
    @Override
    public void didRotateFromInterfaceOrientation(UIApplication.UIInterfaceOrientation fromInterfaceOrientation)
    {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);
        
        // 2147483646 marks that no offset was saved before the rotation.
        if (mOffsetBeforeRotation != 2147483646) {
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
        // A lookup result of 2147483646 is treated as no contents entry to move to.
        return (getLocationForPrevContents() != 2147483646L);
    }

    public boolean canMoveToNextContents()
    {
        return (getLocationForNextContents() != 2147483646L);
    }

    public void deactivateScheduledObjects()
    {
        // Objects still shown in the book view are only suspended and kept for a later pass.
        ArrayList<PapyrusObject> objectsToKeep = new ArrayList<>();
        // An object without a view is dropped from the schedule. One whose view is still inside
        // the book view is only suspended and kept. Any other view is deactivated, detached and
        // released, in that order.
        for (PapyrusObject object : mObjectsToDeactivate) {
            if (object.getView() != null) {
                PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                if (mBookView.containsDescendant(objectView)) {
                    objectsToKeep.add(object);
                    objectView.suspend();
                    continue;
                }
                objectView.deactivate();
                objectView.removeFromSuperview();
                objectView.release();
            }
        }
        // The schedule keeps only the suspended objects, so they are checked again on the next
        // pass.
        NSArray.setArray(mObjectsToDeactivate, objectsToKeep);
    }

    // The alert number identifies the prompt the button belongs to.
    @Override
    public void didClickButtonAtIndex(int buttonIndex, int alertNumber)
    {
        // Button 1 confirms removal of the highlight opened in the memo view. The reference is
        // cleared afterwards so it is not removed twice.
        if (alertNumber == 1001) {
            if (buttonIndex == 1) {
                mBook.removeMark(mCurrentHighlight);
                mBookView.redrawHighlights();
                mBookView.reloadMemoButtons();
                mBookView.cancelSelection();
                dismissMemoViewAnimated(true);
                mCurrentHighlight = null;
            }
            return;
        }
        if (alertNumber == 1002) {
            if (buttonIndex == 1) {
                pushLocationToHistory(mLastLocation);
                setLocation(mLocationToUpdate, true);
            }
            return;
        }
        // Any button on this prompt returns to the last page index.
        if (alertNumber == 1003) {
            setCurrentPage(mLastPageIndex, true);
            return;
        }
        if (alertNumber == 1004) {
            if (buttonIndex == 1) {
                if (mUsesTimePoints) {
                    stopUsingTimePoints();
                }
                mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, mBook.getIdentifier());
            }
            return;
        }
        // The buttons follow the prompt built when the first page is reached: index 1 opens the
        // previous item and index 2 closes the book. Metering stops before the other item opens.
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
        // Same layout as the first-page prompt, but for the next item.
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
        // The pending section is cleared whichever button is pressed.
        if (alertNumber == 1008) {
            if (buttonIndex == 1) {
                startExamForIdentifier(mSectionToPrompt);
                mSectionToPrompt = null;
                return;
            }
            mSectionToPrompt = null;
            return;
        }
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
        // The identifier is read while the exam section is still current, before the exam is
        // stopped.
        if (alertNumber == 1012 && buttonIndex == 1) {
            resetExamForIdentifier(mExamSection.getIdentifier());
            stopCurrentExam();
        }
    }

    @Override
    public void didEnterBackground()
    {
        super.didEnterBackground();
        // Time-point usage and any running exam are suspended in the background and restarted in
        // didEnterForeground.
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
        // Resuming depends on a paused exam rather than on a current section.
        if (hasPausedExam()) {
            resumeExam();
        }
    }

    public void didReachBeginOfFirstPage()
    {
        // Preview books never chain to another item. When the delegate asks for no prompt, the
        // previous item opens directly.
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
        // With no next item, the reader is only asked whether to close the book (prompt 1007).
        String message = BKResources.getLocalizedString(R.string.msg_book_013,
                "\ub9c8\uc9c0\ub9c9 \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4. \uadf8\ub9cc \uc77d\uc73c\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
        promptMessageWithNumber(1007, BKResources.getLocalizedString(R.string.alert_notify, "\uc54c\ub9bc"),
                message, BKResources.getLocalizedString(R.string.label_cancel, "\ucde8\uc18c"),
                BKResources.getLocalizedString(R.string.label_close_book, "\ub098\uac00\uae30"), null);
    }

    public void didUpdateLocationForEpisode(long location, String episode)
    {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // The reader is asked to move only when the location falls on a different page and
        // locations are not being ignored. The location is kept for the 1002 handler.
        if (!mIgnoreLocation && pageIndex != mBookView.getCurrentPage()) {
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
        // The marks list is reloaded only while the marks view is fully shown.
        if (mMarksView.getAlpha() == 1.0F) {
            mMarksView.reloadMarks();
        }
        mBookView.redrawHighlights();
        mBookView.reloadMemoButtons();
        fixBookmarkVisibleAnimated(true);
    }

    public void didUpdatePoints()
    {
        // The balance is overwritten, in thousandths, whenever time points are in use, even when
        // the new total is zero. Only a positive balance, such as 5 points becoming 5000, restarts
        // the timestamp and clears the exhausted flag.
        if (mUsesTimePoints && (mAvailableTimePoints = mDelegate.getTotalPointsForBookViewController(this) * 1000L) > 0L) {
            mUpdateDateForTimePoints = new Date();
            mExhaustsTimePoints = false;
        }
    }

    public void didUpdateReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {}
}
