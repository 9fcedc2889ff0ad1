package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.baseapp.AppHelpers;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKBookPageView;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKMessageView;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;

public class PapyrusBookViewController extends BKViewController implements PapyrusBookView.DataSource, PapyrusBookView.Delegate, PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerPopupView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate, PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate, PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate, PapyrusTextToSpeech.Delegate, PapyrusBlindControlView.Delegate, PapyrusBookSettingsView.Delegate, BKAudioSession.Observer {
    private PapyrusBook mBook;
    private PapyrusBookView mBookView;
    private PapyrusContentsView mContentsView;
    private PapyrusThumbnailsView mThumbnailsView;
    private PapyrusMarksView mMarksView;
    private PapyrusBookViewTitleBar mTitleBar;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusBookViewExamBar mExamBar;
    private PapyrusBookViewPointsBar mPointsBar;
    private PapyrusBookPopupView mPopupView;
    private PapyrusMemoView mMemoView;
    private PapyrusSearchView mSearchView;
    private PapyrusMessageView mMessageView;
    private PapyrusBlindControlView mBlindControlView;
    private PapyrusBookSettingsView mSettingsView;
    private PapyrusShareView mShareView;
    private UIView mBrightnessMask;
    private Delegate mDelegate;

    private PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;
    private ArrayList<Long> mLocationHistory;
    private ArrayList<NSRange> mSearchResults;
    private ArrayList<NSRange> mVisibleSearchResults;
    private PapyrusExamSection mExamSection;
    private long mExamTime;

    private NSRange mPageRange;
    private String mEpisode;

    public long getLocationForPrevContents() {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection selectedEpisodeSection = this.mEpisode != null ? book.getEpisodeSectionForIdentifier(this.mEpisode) : null;

        long currentLocation = book.getRecentLocationForEpisode(this.mEpisode);

        // Scans the sections from last to first and stops at the nearest one that starts before
        // the current location. It never looks further back than that one.
        for (int i = book.getNumberOfTocSections(); i > 0; i--) {
            PapyrusTocSection section = book.getTocSectionAtIndex(i - 1);

            if (section.getLocation() < currentLocation) {
                if (selectedEpisodeSection == null || selectedEpisodeSection.containsLocation(section.getLocation()) == true)
                    return section.getLocation();

                // The nearest earlier section lies outside the selected episode, so the result is
                // "no target" rather than an earlier section.
                return 2147483646L;
            }
        }

        // Also returned when the book has no sections or none starts before the current location.
        return 2147483646L;
    }

    public long getLocationForEpisode(String episode) {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection section = episode != null ? book.getEpisodeSectionForIdentifier(episode) : null;

        return (section != null) ? section.getLocation() : 0L;
    }

    public long getLocationForNextContents() {
        PapyrusBook book = this.getBook();
        PapyrusEpisodeSection selectedEpisodeSection = this.mEpisode != null ? book.getEpisodeSectionForIdentifier(this.mEpisode) : null;

        long currentLocation = book.getRecentLocationForEpisode(this.mEpisode);
        int currentPage = mBookView.getCurrentPage();
        // The book view counts pages from the start of its own range, so adding the first page
        // gives the index within the whole book.
        int currentPageIndex = mBookView.getFirstPage() + currentPage;

        for (int i = 0; i < book.getNumberOfTocSections(); i++) {
            PapyrusTocSection section = book.getTocSectionAtIndex(i);

            // Sections are walked in order, and the first one starting after the current location
            // decides the result.
            if (section.getLocation() > currentLocation) {
                if (selectedEpisodeSection != null && selectedEpisodeSection.containsLocation(section.getLocation()) == false)
                    return 2147483646L;
                // Returns no target when the next section starts on the page already shown, since
                // jumping there would not turn the page.
                if (book.getPageIndexForLocation(section.getLocation()) == currentPageIndex)
                    return 2147483646L;

                return section.getLocation();
            }
        }

        return 2147483646L;
    }

    //--------------------------------------------------------------------------------

    @Override
    public BKBookPageView getEmptyPageViewForBookView(BKBookView bookView) {
        return new PapyrusPageView(this, null);
    }

    @Override
    public int getNumberOfPagesInBookView(BKBookView bookView) {
        // Narrowed to int from the range length.
        return (int)mPageRange.length;
    }

    @Override
    public int getNumberOfSidesInBookView(BKBookView bookView) {
        // Two-sided books show a spread of two pages.
        return mBook.isTwoSided() ? 2 : 1;
    }

    public void enableBlindControl() {
        PapyrusBlindControlView blindControlView = new PapyrusBlindControlView(this, getRootView().getFrame());
        blindControlView.setAutoresizingMask(18);
        blindControlView.setDelegate(this);
        getRootView().addView(blindControlView);
        mBlindControlView = blindControlView;
    }

    public void disableBlindControl() {
        mBlindControlView.removeFromSuperview();
        // Clears the delegate so the detached view sends no further callbacks.
        mBlindControlView.setDelegate(null);
        mBlindControlView = null;
    }

    public void dismissContentsViewAnimated(boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    // The contents view is only faded out, not removed, so it stays in the
                    // hierarchy for the next show.
                    mContentsView.setAlpha(0.0f);
                }
            });
        } else {
            mContentsView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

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

        // Keeps the marks view's mode from the moment it is dismissed.
        mLastMarksMode = mMarksView.getViewMode();
        setStatusBarVisible(false, animated);
        this.suspendOrResumeVisibleObjects();
    }

    public void dismissMemoViewAnimated(boolean animated) {
        // Gives up first responder before the view leaves the screen.
        mMemoView.resignFirstResponder();

        if (animated) {
            BKAnimator.animateWithDuration(300L, new Runnable() {
                @Override
                public void run() {
                    // Slides the content view down to the memo view's bottom edge, keeping its x
                    // position and size.
                    AppHelpers.setViewFrame(mMemoView.getContentView().getFrame().x, mMemoView.getBounds().height, mMemoView.getContentView().getBounds().width, mMemoView.getContentView().getBounds().height, mMemoView.getContentView());
                }
            }, new RunBlock() {
                @Override
                public void run(Object result) {
                    // The field stays set until the slide ends, so code running meanwhile still
                    // sees a memo view.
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
        int mask = 0;

        // Without a book the mask stays 0 and no orientation is offered.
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
        // Captures the popup because the field is cleared at once below, while the completion
        // block still needs this instance.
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

        // Cleared before an animated removal finishes, so a new popup may be assigned while this
        // one is still fading out.
        mPopupView = null;
        setStatusBarVisible(false, true);
        this.suspendOrResumeVisibleObjects();
    }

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
                    // Read at completion time, so this removes whatever share view the field holds
                    // when the fade ends.
                    mShareView.removeFromSuperview();
                    mShareView = null;
                }
            });
        } else {
            mShareView.removeFromSuperview();
            mShareView = null;
        }

        // Cancels the text selection on both paths.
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
        // Swaps the name's extension for m4a, so a recording is found whatever extension the name
        // carries.
        String recordPath = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(mBook.getResourceLoader().getDataPathWithName(name, "Records")), "m4a");

        if (BKFileManager.fileExistsAtPath(recordPath))
            return true;

        return mBook.getResourceLoader().getResourcePathWithName(name, "Audios") != null;
    }

    public void fixBookmarkVisibleAnimated(boolean animated) {
        boolean visible = hasBookmarkInVisiblePages();
        mBookView.setBookmarkVisible(visible, animated);
    }

    public void freezeWithMessage(String message) {
        BKMessageView messageView = this.mMessageView;

        // Does nothing when there is no message view. Otherwise it covers the whole root view.
        if (messageView != null) {
            messageView.setMessage(message);
            mMessageView.setFrame(getRootView().getBounds());
            getRootView().addView(mMessageView);
        }
    }

    public void generateCoverImage() {
        PapyrusPageView pageView = mBookView.getPageViewAtIndex(0);

        // Page 0 of the book view may have no view yet, and then no cover is set.
        if (pageView != null)
            mBook.setCoverImage(UIImage.getImageWithView(pageView));
    }

    public float getAlphaForBrightnessMask() {
        // Full brightness gives a clear mask, and the mask never goes beyond 0.5. For example,
        // brightness 0.4 gives (1 - 0.4) * 0.5 = 0.3.
        return (1.0f - PapyrusBookSettings.getSharedSettings().getBrightness()) * 0.5f;
    }

    public PapyrusBookViewAudioBar getAudioBar() {
        return mAudioBar;
    }

    public float getAudioRateForBook() {
        return PapyrusBookSettings.getSharedSettings().getAudioRate();
    }

    public int getBackPageInHistory() {
        // The same "no target" value the contents lookups return, used here for an empty history.
        if (mLocationHistory.size() == 0)
            return 2147483646;

        // The most recently added location is the one to go back to.
        Number lastLocation = (Number)NSArray.getLastObject(mLocationHistory);

        return mBook.getPageIndexForLocation(lastLocation.longValue());
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public PapyrusBook.Orientation getBookOrientationForInterfaceOrientation(UIApplication.UIInterfaceOrientation orientation) {
        // Every orientation that is not landscape, including unknown ones, maps to portrait.
        if (UIApplication.UIInterfaceOrientation.isLandscape(orientation))
            return PapyrusBook.Orientation.LANDSCAPE;

        return PapyrusBook.Orientation.PORTRAIT;
    }

    public PapyrusBookView getBookView() {
        return mBookView;
    }

    public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
        String animation = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");

        // A missing or unrecognised setting means no bookmark animation.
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

    public long getCurrentLocation() {
        int firstPage = mBookView.getFirstPage();
        // Same mapping from book view page to book page index as in the contents lookups.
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

    public long getIntervalForReadingDuration() {
        // One minute, in milliseconds.
        return 60000L;
    }

    public long getIntervalToConsumeTimePoints() {
        // One minute, in milliseconds.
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
            int firstPageIndex = mBook.getPageIndexForLocation(section.getLocation());
            // Location plus length is the first location after the section, and the page holding
            // it is counted in the range.
            int lastPageIndex = mBook.getPageIndexForLocation(section.getLocation() + section.getLength());

            // Two-sided books start the range on the left page of a spread
            if (mBook.isTwoSided() && firstPageIndex % 2 == 1)
                firstPageIndex--;

            // The last page is inclusive. For example, on a two-sided book with first page 5 and
            // last page 9, first becomes 4 and the length is 9 - 4 + 1 = 6.
            return new NSRange(firstPageIndex, lastPageIndex - firstPageIndex + 1);
        }

        // Without an episode, or with an unknown one, the range covers the whole book.
        return new NSRange(0L, mBook.getNumberOfPages());
    }

    public PapyrusBookViewPointsBar getPointsBar() {
        return mPointsBar;
    }

    @Override
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        String theme = getThemeForBook();

        // Without a theme the platform's default status bar style is used.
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

        // Any unrecognised theme name falls back to white.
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

        // Falls back to the book title when the episode is unknown or has no title.
        return mBook.getTitle();
    }

    public PapyrusBookViewToolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
        // A turn effect set by the book overrides the reader's own setting.
        if (mBook.getTurnEffect() != null)
            return mBook.getTurnEffect();

        return PapyrusBookSettings.getSharedSettings().getTurnEffect();
    }
}
