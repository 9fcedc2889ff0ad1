/*
 * Plays a book's audio episode by episode, keeping the audio bar and the page shown in the book
 * view in step. Each episode section may carry an "audio" property. mCurrentIndex links the two
 * sides: page moves and setLocation recompute it and restart playback, and the first/next/prev
 * helpers step it, wrapping only when mLoop is set. Marks are listed in a marks view that stays
 * attached and is shown or hidden by fading its alpha. New marks are entered in an add view that
 * is inflated on each present and removed on dismiss. Swipes and taps from the blind control drive
 * seeking, episode changes, rate changes announced by speech, and play/pause.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.text.DecimalFormat;
import java.util.Date;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTextToSpeech;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UISwipeGestureRecognizer;
import net.jalsavo.basekit.UIView;

public class PapyrusAudioBookViewController extends PapyrusBookViewController implements PapyrusAudioMarksView.Delegate, PapyrusAudioMarkAddView.Delegate {

    // Marker for "no episode"
    private static final int NSNotFound = 2147483646;

    private long mPlayingTime;
    /**
     * Index of the episode section being played, or NSNotFound. It is rewritten by page moves,
     * setLocation and each playAudioFor... method.
     */
    private int mCurrentIndex;
    /**
     * When true, next from the last episode wraps to 0 and prev from episode 0 wraps to the last.
     * When false, both report NSNotFound.
     */
    private boolean mLoop;
    /**
     * Used only to speak the playback rate in showCurrentAudioRate.
     */
    private BKTextToSpeech mTextToSpeech;
    /**
     * Created in onPreCreate so viewDidLoad and setBook can configure it before it is shown.
     */
    private PapyrusAudioMarksView mAudioMarksView;
    /**
     * Non-null only from presentAudioMarkAddView until its dismissal completes.
     */
    private PapyrusAudioMarkAddView mAudioMarkAddView;

    /**
     * The mark is anchored at the start location of the current episode with length 0. The
     * playback position is carried only by time and duration. The index is used directly, so the
     * book needs at least one episode section. A null note or title is stored as an empty string.
     */
    public void addAudioMarkAtTimeWithNoteText(long time, long duration, String noteText) {
        int index = getIndexOfCurrentEpisode();
        PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);

        PapyrusAudioMark mark = new PapyrusAudioMark();
        mark.setLocation(episode.getLocation());
        mark.setLength(0);
        mark.setVolume(getBook().getVolume());
        mark.setMarkedTime(new Date());
        mark.setPreviewText(episode.getTitle() != null ? episode.getTitle() : "");
        mark.setTime(time);
        mark.setDuration(duration);
        mark.setNoteText(noteText != null ? noteText : "");
        mark.setSource("local");

        getBook().addMark(mark);
    }

    // ================================================================================
    // PapyrusAudioMarksView.Delegate
    // ================================================================================

    @Override
    public void audioMarksViewDidDeleteMark(PapyrusAudioMarksView audioMarksView, PapyrusAudioMark mark) {
    }

    @Override
    public void audioMarksViewDidRequestToClose(PapyrusAudioMarksView audioMarksView) {
        dismissAudioMarksViewAnimated(true);
    }

    @Override
    public void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView audioMarksView, long location, long time) {
        // The mark's time is applied only after a successful jump. If the jump fails, the marks
        // view stays open and the time is not touched.
        if (jumpToLocation(location, false)) {
            getAudioBar().setCurrentTime(time);
            dismissAudioMarksViewAnimated(true);
        }
    }

    // ================================================================================
    // PapyrusAudioMarkAddView.Delegate
    // ================================================================================

    @Override
    public void audioMarkAddViewDidRequestToAddMarkWithNoteText(PapyrusAudioMarkAddView audioMarkAddView, String noteText) {
        // Time and duration were captured from the audio bar when the add view was presented. The
        // mark therefore records the position at open time, not when the note is confirmed.
        addAudioMarkAtTimeWithNoteText(audioMarkAddView.getCurrentTime(), audioMarkAddView.getDuration(), noteText);
        dismissAudioMarkAddViewAnimated(true);
    }

    @Override
    public void audioMarkAddViewDidRequestToClose(PapyrusAudioMarkAddView audioMarkAddView) {
        dismissAudioMarkAddViewAnimated(true);
    }

    // ================================================================================
    // MediaBarDelegate
    // ================================================================================

    @Override
    public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar bar) {
        // Requests from any media bar other than the audio bar are ignored.
        if (bar == getAudioBar()) {
            playAudioForNextEpisode();
        }
    }

    @Override
    public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar bar) {
        if (bar == getAudioBar()) {
            playAudioForPrevEpisode();
        }
    }

    @Override
    public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar bar, boolean success) {
        // Only a track that played to its end moves to the next episode (a stop, as when the reader
        // is left, reports no success). Past the last one, without looping, this ends in
        // didReachEndOfLastPage.
        if (bar == getAudioBar() && success) {
            playAudioForNextEpisode();
        }
    }

    // ================================================================================
    // BookViewDelegate
    // ================================================================================

    @Override
    public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
    }

    @Override
    public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
    }

    @Override
    public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int index, boolean animated) {
        super.bookViewDidMoveToPageAtIndex(bookView, index, animated);

        // Playback restarts only when the new page lies in a different episode. For example, if
        // mCurrentIndex is 2 and the page falls in episode 3, the index becomes 3 and episode 3
        // starts. Turning pages within episode 2 does nothing.
        int indexForCurrentPage = getIndexOfEpisodeForLocation(getCurrentLocation());
        if (indexForCurrentPage != mCurrentIndex) {
            mCurrentIndex = indexForCurrentPage;
            playAudioForCurrentEpisode();
        }
    }

    // ================================================================================
    // Action
    // ================================================================================

    @Override
    public void marksButtonPressed(View view) {
        presentAudioMarksView();
    }

    @Override
    public void bookmarkButtonPressed(View view) {
        presentAudioMarkAddView();
    }

    // ================================================================================
    // BKViewController Overrides
    // ================================================================================

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Both start as the sentinel, so getIndexOfCurrentEpisode falls back to the first episode
        // until a location is set.
        mCurrentIndex = NSNotFound;
        mPlayingTime = NSNotFound;
        mTextToSpeech = new BKTextToSpeech();
        // Korean voice, matching the Korean fallback text in showCurrentAudioRate.
        mTextToSpeech.setLanguage("ko");
    }

    @Override
    public void onPreCreate() {
        super.onPreCreate();
        mAudioMarksView = new PapyrusAudioMarksView(this);
    }

    @Override
    public String getXmlName() {
        // The layout is chosen by device class.
        return BaseKit.isTablet() ? "audiobookview_controller_tablet" : "audiobookview_controller_phone";
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        String theme = getThemeForBook();

        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.setDelegate(this);
        // The view is attached once but kept transparent. Its visibility is later judged by alpha,
        // not by presence in the hierarchy.
        mAudioMarksView.setAlpha(0.0f);
        mAudioMarksView.setTheme(theme);
        this.getView().addView(mAudioMarksView);

        // The audio bar is always shown in this controller, and its rate starts from the book's
        // stored rate.
        getAudioBar().setAlpha(1.0f);
        getAudioBar().setRate(getAudioRateForBook());
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // The marks view is only faded, never removed, so its state is read from alpha. The add
        // view is removed and nulled on dismiss, so it is checked for null. Checks run in the
        // order marks, add, then the base class (whose first check is the rate view).
        if ((mAudioMarksView.getAlpha() == 1)) {
            dismissAudioMarksViewAnimated(true);
            return true;
        } else if (mAudioMarkAddView != null && !mAudioMarkAddView.isHidden()) {
            dismissAudioMarkAddViewAnimated(true);
            return true;
        }

        return super.handleBackPressed(backKeyPressed);
    }

    @Override
    public void rotateToInterfaceOrientation(final UIApplication.UIInterfaceOrientation orientation) {
        super.rotateToInterfaceOrientation(orientation);
        // The marks view follows the book's orientation setting rather than the device orientation
        // that was passed in.
        mAudioMarksView.setOrientation(getBook().getOrientation());
    }

    @Override
    public String getThemeForBook() {
        // Audio books always use the "Audio" theme, whatever the settings say.
        return "Audio";
    }

    @Override
    public BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
        // Pages change without animation, since page moves here follow the audio.
        return BKBookView.BKPageTurnEffect.NONE;
    }

    @Override
    public boolean isAudioBarVisible() {
        // The base class's show/hide of the audio bar is disabled. It reports hidden and ignores
        // visibility changes, while viewDidLoad keeps the bar opaque.
        return false;
    }

    @Override
    public void setAudioBarVisible(boolean audioBarVisible, boolean animated) {
    }

    @Override
    public void setBook(PapyrusBook book, String episodeId, long location, boolean animated) {
        super.setBook(book, episodeId, location, animated);
        // After the base class swaps the book, the marks view is rebound and reloaded so it lists
        // the new book's marks.
        mAudioMarksView.setBook(getBook());
        mAudioMarksView.setEpisode(getEpisode());
        mAudioMarksView.reloadMarks();
    }

    @Override
    public void setLocation(long location, boolean animated) {
        super.setLocation(location, animated);

        // Unlike a page move, this restarts playback even when the location stays in the same
        // episode, unless the location is locked.
        mCurrentIndex = getIndexOfEpisodeForLocation(location);

        if (!isLocationLocked()) {
            playAudioForCurrentEpisode();
        }
    }

    // ================================================================================
    // Functions
    // ================================================================================

    public int getIndexOfCurrentEpisode() {
        // With no current episode this falls back to episode 0. NSNotFound is returned only for a
        // book with no episode sections.
        if (mCurrentIndex != NSNotFound) {
            return mCurrentIndex;
        }

        if (getBook().getNumberOfEpisodeSections() > 0) {
            return 0;
        }

        return NSNotFound;
    }

    public int getIndexOfFirstEpisode() {
        if (getBook().getNumberOfEpisodeSections() > 0) {
            return 0;
        }

        return NSNotFound;
    }

    public int getIndexOfPrevEpisode() {
        // Episode 0 is checked before the sentinel, so prev from 0 never yields -1. For example,
        // current 3 gives 2, and current 0 gives the last index only with mLoop.
        if (mCurrentIndex == 0) {
            return mLoop ? getIndexOfLastEpisode() : NSNotFound;
        }

        if (mCurrentIndex != NSNotFound) {
            return mCurrentIndex - 1;
        }

        return NSNotFound;
    }

    public int getIndexOfNextEpisode() {
        // For example, with 5 sections, current 4 equals the last index, giving 0 with mLoop and
        // otherwise NSNotFound. Current 2 gives 3.
        if (mCurrentIndex == getIndexOfLastEpisode()) {
            return mLoop ? 0 : NSNotFound;
        }

        if (mCurrentIndex != NSNotFound) {
            return mCurrentIndex + 1;
        }

        return NSNotFound;
    }

    public int getIndexOfLastEpisode() {
        int numberOfEpisodeSections = getBook().getNumberOfEpisodeSections();
        // An empty book reports 0 here, the same as a one-section book. Callers must check the
        // section count to tell them apart.
        if (numberOfEpisodeSections == 0) {
            return 0;
        }

        return (numberOfEpisodeSections - 1);
    }

    public int getIndexOfEpisodeForLocation(long location) {
        // Linear scan from the front. If sections overlap, a location resolves to the
        // lowest-indexed section that contains it.
        for (int i = 0; i < getBook().getNumberOfEpisodeSections(); i++) {
            PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(i);
            if (episode.containsLocation(location)) {
                return i;
            }
        }

        return NSNotFound;
    }

    public void playAudioForCurrentEpisode() {
        int index = getIndexOfCurrentEpisode();

        // Audio starts before the page moves to the episode's first page. With no episode, any
        // playing audio is stopped and the index cleared.
        if (index != NSNotFound) {
            PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episode.getLocation());
            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            if (getAudioBar().isPlaying()) {
                getAudioBar().stop();
            }
            mCurrentIndex = NSNotFound;
        }
    }

    public void playAudioForFirstEpisode() {
        int index = getIndexOfFirstEpisode();

        if (index != NSNotFound) {
            PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episode.getLocation());

            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // Only a book without episode sections reaches this branch.
            didReachBeginOfFirstPage();
        }
    }

    public void playAudioForNextEpisode() {
        int index = getIndexOfNextEpisode();

        if (index != NSNotFound) {
            PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episode.getLocation());

            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // Reached after the last episode when mLoop is false.
            didReachEndOfLastPage();
        }
    }

    public void playAudioForPrevEpisode() {
        int index = getIndexOfPrevEpisode();

        if (index != NSNotFound) {
            PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);
            int pageIndex = getBook().getPageIndexForLocation(episode.getLocation());

            playAudioForEpisodeAtIndex(index);
            setCurrentPage(pageIndex, true);
            mCurrentIndex = index;
        } else {
            // Reached before episode 0 when mLoop is false, or when no episode is current.
            didReachBeginOfFirstPage();
        }
    }

    public void playAudioForEpisodeAtIndex(int index) {
        PapyrusEpisodeSection episode = getBook().getEpisodeSectionAtIndex(index);
        String audio = episode.getImpl().getProperty("audio");
        // A section without an "audio" property starts nothing, and the bar keeps whatever it was
        // already doing.
        if (audio != null) {
            BKMediaTime startTime = BKMediaTime.getFullTime();
            getAudioBar().playAudioNamed(audio, startTime, getBook());
        }
    }

    public PapyrusAudioMarksView getAudioMarksView() {
        return mAudioMarksView;
    }

    public void setAudioMarksView(PapyrusAudioMarksView audioMarksView) {
        mAudioMarksView = audioMarksView;
    }

    public void presentAudioMarksView() {
        // Marks are reloaded on every present so marks added since the last showing appear. The
        // view is sized to the book view and faded in over 300 ms.
        mAudioMarksView.reloadMarks();
        mAudioMarksView.setFrame(this.getBookView().getBounds());
        mAudioMarksView.setAlpha(0.0f);
        UIView.addView(this.getView(), mAudioMarksView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioMarksView.setAlpha(1.0f);
            }
        });

        setStatusBarVisible(true, true);
        hideAllMenuViewsAnimated(true);
    }

    public void dismissAudioMarksViewAnimated(boolean animated) {
        // The view is only faded to transparent and never removed. This alpha is what
        // handleBackPressed reads.
        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mAudioMarksView.setAlpha(0.0f);
                }
            });
        } else {
            mAudioMarksView.setAlpha(0.0f);
        }

        setStatusBarVisible(false, animated);
        suspendOrResumeVisibleObjects();
    }

    public void presentAudioMarkAddView() {
        // A fresh instance is inflated each time. It snapshots the bar's current time and duration
        // for the mark being added.
        mAudioMarkAddView = PapyrusAudioMarkAddView.loadFromXml();
        mAudioMarkAddView.setCurrentTime(getAudioBar().getCurrentTime());
        mAudioMarkAddView.setDuration(getAudioBar().getDuration());
        mAudioMarkAddView.updateStatus();
        mAudioMarkAddView.setDelegate(this);
        mAudioMarkAddView.setFrame(UIView.getBounds(this.getView()));
        mAudioMarkAddView.setAlpha(0.0f);
        this.getView().addView(mAudioMarkAddView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mAudioMarkAddView.setAlpha(1.0f);
            }
        });

        setStatusBarVisible(false, true);
        hideAllMenuViewsAnimated(true);
    }

    public void dismissAudioMarkAddViewAnimated(boolean animated) {
        // Removal and nulling run in the completion block after the 300 ms fade, so the field
        // stays non-null until the fade ends. Either branch dereferences mAudioMarkAddView, so
        // this may only be called while the add view exists.
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    mAudioMarkAddView.setAlpha(0.0f);
                }
            }, new RunBlock() {
                @Override
                public void run(Object arg) {
                    mAudioMarkAddView.removeFromSuperview();
                    mAudioMarkAddView = null;
                }
            });
        } else {
            mAudioMarkAddView.removeFromSuperview();
            mAudioMarkAddView = null;
        }
    }

    public void showCurrentAudioRate() {
        // At most two decimals with trailing zeros dropped. For example, 1.0 formats as "1", 1.25
        // as "1.25", and 1.5 as "1.5".
        DecimalFormat df = new DecimalFormat("0.##");

        double rate = getAudioBar().getRate();
        String rateStr = df.format(rate);

        // The localized template takes the formatted rate as its single %1$s argument. The same
        // text is spoken and shown.
        String fmt = BKResources.getLocalizedString(R.string.msg_audio_001, "%1$s 배속입니다.");
        String message = String.format(fmt, rateStr);
        mTextToSpeech.speakText(message, true);
        this.showMessage(message);
    }

    // ================================================================================
    // BookViewController Overrides (Blind Control Delegates..)
    // ================================================================================

    @Override
    public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView) {
        // Reports "None", matching the NONE page-turn effect used by this controller.
        return "None";
    }

    @Override
    public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme) {
        super.bookSettingsViewDidChangeTheme(bookSettingsView, theme);
        // The marks view follows theme changes made in settings, even though getThemeForBook stays
        // fixed.
        mAudioMarksView.setTheme(theme);
    }

    @Override
    public void blindControlDidSwipeWithDirection(PapyrusBlindControlView control, UISwipeGestureRecognizer.SwipeGestureDirection direction, int numberOfTouches) {
        // Left: one finger fast-forwards, two go to the next episode. Right: one rewinds, two go
        // back one episode, three go to the first. Up or down with two fingers changes the rate
        // and announces it. Other combinations are ignored.
        if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.LEFT)
        {
            if (numberOfTouches == 1) {
                getAudioBar().fastForward();
            } else if (numberOfTouches == 2) {
                playAudioForNextEpisode();
            }
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT)
        {
            if (numberOfTouches == 1) {
                getAudioBar().fastRewind();
            } else if (numberOfTouches == 2) {
                playAudioForPrevEpisode();
            } else if (numberOfTouches == 3) {
                playAudioForFirstEpisode();
            }
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.UP)
        {
            if (numberOfTouches == 2) {
                getAudioBar().rateUp();
                showCurrentAudioRate();
            }
        } else if (direction == UISwipeGestureRecognizer.SwipeGestureDirection.DOWN)
        {
            if (numberOfTouches == 2) {
                getAudioBar().rateDown();
                showCurrentAudioRate();
            }
        }
    }

    @Override
    public void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView control, int numberOfTaps, int numberOfTouches) {
        // Only a double tap acts, toggling play and pause; the touch count is not checked.
        if (numberOfTaps == 2) {
            if (getAudioBar().isPlaying()) {
                getAudioBar().pause();
            } else {
                getAudioBar().play();
            }
        }
    }
}
