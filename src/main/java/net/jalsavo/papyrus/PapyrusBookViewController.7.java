package net.jalsavo.papyrus;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Controller for the book reading screen. It keeps the book view, its bars and its overlay panels
 * in step and acts as delegate or data source for each of them. The views are handed in through
 * the setters and must all be set before setBook is called.
 */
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

    private PapyrusBookViewTitleBar mTitleBar;
    private PapyrusBookViewToolbar mToolbar;
    private PapyrusBookViewAudioBar mAudioBar;
    private PapyrusBookViewVideoBar mVideoBar;
    private PapyrusBookViewPointsBar mPointsBar;
    private PapyrusBookViewExamBar mExamBar;

    private PapyrusBook mBook;
    private PapyrusBookView mBookView;
    private UIView mBrightnessMask;

    private PapyrusMessageView mMessageView;
    private PapyrusContentsView mContentsView;
    private PapyrusThumbnailsView mThumbnailsView;
    private PapyrusMarksView mMarksView;
    private PapyrusMediaSyncer mMediaSyncer;
    private PapyrusSearchView mSearchView;
    private PapyrusBookSettingsView mSettingsView;

    private PapyrusBookViewMediaBar mVisibleMediaBar;

    private boolean mRotateLocked;

    private String mEpisode;
    private NSRange mPageRange;
    private long mBeginLocation;
    private long mLastLocation;

    private boolean mIgnoreLocation;

    private ArrayList<Long> mLocationHistory;

    private boolean mUsesTimePoints;

    private PapyrusExamSection mExamSection;

    private ArrayList<NSRange> mSearchResults;
    private PapyrusTextSearcher mTextSearcher;
    private String mDeferredKeyword;

    private Delegate mDelegate;

    /**
     * mExamSection must be set. The score and the wrong-question list are updated and saved before
     * the score is shown.
     */
    public void scoreCurrentExam() {
        mBook.updateExamScoreForIdentifier(mExamSection.getIdentifier());
        mBook.collectWrongQuestionsForExamSection(mExamSection);
        mBook.synchronize();
        showExamScoreForIdentifier(mExamSection.getIdentifier());
    }

    @Override
    public void searchBarDidClearKeyword(BKSearchBarView searchBar) {
        if (mTextSearcher.isSearching()) {
            // The deferred keyword is dropped before cancelling, so a cleared bar does not leave a
            // pending search behind.
            mDeferredKeyword = null;
            mTextSearcher.cancelSearching();
        }
        // Highlights are removed and the page redrawn before the result list is emptied.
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
        // Opening search also shows the status bar and hides the toolbar and settings. Closing
        // search changes only the search view.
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

    public void searchKeyword(String keyword, String category) {
        // Categories are matched exactly and case-sensitively. An unrecognised category does
        // nothing.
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

    public void searchKeywordInBook(String keyword) {
        // Only one search runs at a time. A new keyword that arrives during a search is kept in
        // mDeferredKeyword and the running search is cancelled, rather than starting a second one.
        if (mTextSearcher.isSearching()) {
            mDeferredKeyword = keyword;
            mTextSearcher.cancelSearching();
            return;
        }
        mSearchResults.clear();
        mSearchView.getResultList().reloadData();
        // An empty keyword still clears the old results but starts no search.
        if (keyword.length() > 0) {
            mTextSearcher.searchText(keyword);
        }
    }

    public void searchKeywordInDictionary(String keyword) {
        if (BKNetwork.isNetworkReachable() == false) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String language = Locale.getDefault().getLanguage();
        String encoded = NSString.URLEncodedString(keyword);
        String url = String.format("https://m.search.naver.com/search.naver?where=m_ldic&sm=mtb_jum&query=%s", encoded);
        // A Japanese default locale uses the Japanese dictionary site; every other locale uses the
        // default dictionary.
        if (NSString.isEqualToStringIgnoreCase(language, "ja")) {
            url = String.format("https://dic.search.yahoo.co.jp/search?ei=UTF-8&p=%s&stype=prefix&fr=dic", encoded);
        }
        Uri nsurl = NSURL.getURLWithString(url);
        // If the URL cannot be built, nothing is loaded and the web view keeps its current page.
        if (nsurl != null) {
            mSearchView.getWebView().loadUrl(nsurl);
        }
    }

    public void searchKeywordOnGoogle(String keyword) {
        if (BKNetwork.isNetworkReachable() == false) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다."));
            return;
        }
        String language = Locale.getDefault().getDisplayLanguage();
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

    @Override
    public void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index) {
        NSRange range = mSearchResults.get(index);
        // The current spot is pushed before jumping, so going back through the history returns to
        // where the reader was.
        pushLocationToHistory(mLastLocation);
        setLocation(range.location, false);
        // This converts the result's book page into a book view page, the same way setCurrentPage
        // does.
        int pageIndex = mBook.getPageIndexForLocation(range.location) - mBookView.getFirstPage();
        // If the result is on the page already shown, setLocation did not change the page, so the
        // highlights are reloaded and the page redrawn here instead.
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
        // A cell is reused when one is available, and otherwise loaded from the layout.
        PapyrusSearchResultTableViewCell cell = (PapyrusSearchResultTableViewCell) mSearchView.getResultList().getResultTable().dequeueReusableCellWithIdentifier("PapyrusSearchResultTableViewCell");
        if (cell == null) {
            cell = PapyrusSearchResultTableViewCell.loadFromXml();
        }
        NSRange range = mSearchResults.get(index);
        cell.setBook(mBook);
        // The location is narrowed to int for the cell.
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

    public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
        // The orientation is read from the current interface before any state changes, and
        // scheduled objects are deactivated while mBook still refers to the previous book.
        PapyrusBook.Orientation orientation = getBookOrientationForInterfaceOrientation(getInterfaceOrientation());
        deactivateScheduledObjects();
        mBook = book;
        mEpisode = episode;
        if (mBook.getOrientation() != orientation) {
            mBook.setOrientation(orientation);
        }
        mMediaSyncer = new PapyrusMediaSyncer(mBook.getMediaSyncBlocksForEpisode(mEpisode));
        mBeginLocation = getLocationForEpisode(mEpisode);
        // The page range is narrowed to the episode only for standalone episodes; otherwise it
        // covers the whole book. It has to be set before setFirstPage and setLocation, which
        // depend on it.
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
        // The lock button is shown while rotation is locked, and the unlock button while it is
        // not. On books that cannot rotate, both are disabled.
        mToolbar.getRotateLockButton().setHidden(!mRotateLocked);
        mToolbar.getRotateUnlockButton().setHidden(mRotateLocked);

        // Pages are reloaded before setLocation, so the jump lands on the new book's pages.
        mBookView.reloadData();
        mBookView.flushReusablePageViews();

        mContentsView.reloadContents();
        mThumbnailsView.reloadContents();
        mMarksView.reloadMarks();

        setLocation(mLastLocation, false);

        updateContentsButtons();

        // History starts empty for every book that is opened.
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

    public void setCurrentPage(int pageIndex, boolean animated) {
        // Page indices passed in here count from the start of the whole book, while the book view
        // counts from the first page of the episode range. For example, book page 12 with a range
        // starting at 10 becomes view page 2. The book view is only moved when the page actually
        // changes.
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

    public void setLocation(long location, boolean animated) {
        int pageIndex = mBook.getPageIndexForLocation(location);
        // 2147483646 marks a location that maps to no page
        if (pageIndex != 2147483646) {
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

    public void setSearchViewVisible(boolean visible, boolean animated) {
        if (isSearchViewVisible() != visible) {
            if (animated) {
                // When fading in, the view is unhidden before the animation so the fade can be
                // seen. When fading out, the completion hides it afterwards. Showing takes 500 ms
                // and hiding takes 300 ms.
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
                // On phones, closing search also hides the rest of the reading interface.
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
                // When the search view opens with no keyword, it takes focus so the reader can
                // type straight away.
                if (mSearchView.getSearchBar().getKeyword() == null || mSearchView.getSearchBar().getKeyword().length() == 0) {
                    mSearchView.becomeFirstResponder();
                }
            }
        }
    }

    public void setSettingsView(PapyrusBookSettingsView controller) {
        mSettingsView = controller;
    }

    public void setSettingsViewVisible(boolean visible, boolean animated) {
        if (isSettingsViewVisible() != visible) {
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
            // On phones, opening settings fades out the title bar. Closing settings never brings
            // the title bar back here.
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
        if (isThumbnailsViewVisible() != visible) {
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
            // When thumbnails are shown, they are moved to the current page and reloaded.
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

    public void setToolbarVisible(boolean visible, boolean animated) {
        if (isToolbarVisible() != visible) {
            // The visible media bar is reattached to the title bar before showing, so it fades in
            // along with the other bars.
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
        // This runs even when visibility did not change.
        suspendOrResumeVisibleObjects();
    }

    public void setVideoBar(PapyrusBookViewVideoBar view) {
        mVideoBar = view;
    }

    public void setVideoBarVisible(boolean visible, boolean animated) {
        setVisibleForMediaBar(visible, mVideoBar, animated);
    }

    public void setVisibleForMediaBar(boolean visible, PapyrusBookViewMediaBar mediaBar, boolean animated) {
        if (isMediaBarVisible(mediaBar) != visible) {
            final float frameX = mediaBar.getFrame().x;
            // The bar slides rather than fades. When shown it sits at y 0; when hidden it sits one
            // full height above that. For example, a 44-high bar rests at y -44.
            final float frameY = visible ? 0 : -mediaBar.getBounds().height;
            final float frameW = mediaBar.getBounds().width;
            final float frameH = mediaBar.getBounds().height;
            if (visible) {
                // The bar is put back in place before it slides in.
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
            // mVisibleMediaBar is only assigned when a bar is shown. Hiding a bar here does not
            // clear it.
            if (visible) {
                mVisibleMediaBar = mediaBar;
            }
        }
    }
}
