package net.jalsavo.superapp.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.baseapp.AppStart;
import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusAudioBookViewController;
import net.jalsavo.papyrus.PapyrusAudioMarksView;
import net.jalsavo.papyrus.PapyrusAudioRecorderPopupView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsTableViewCell;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMemoView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSearchResultTableViewCell;
import net.jalsavo.papyrus.PapyrusThemeData;
import net.jalsavo.papyrus.PapyrusWebtoonView;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import device.ShadowSoundCard;
import device.ShadowSpeechEngine;
import stubserver.StubServer;

/**
 * Each reader opened as the store's link opens a sample book ({ action: open; item: ... }): the app
 * gets the free product, downloads the book from the stand-in server and starts the reader that the
 * book's content type names; then the part of that reader that failed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadersTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        sMain = null;
        sReader = null;
        StubServer.stop();
    }

    /** The main screen, and the reader's controller (to end it as Android does when it finishes). */
    private static MainViewBaseController sMain;
    private static ActivityController<? extends Activity> sReader;

    /** A finger held on a point of the window, then lifted. */
    private static void longPressAt(Activity activity, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(1000);
        root.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle(1000);
    }

    /** Starts the app, signs in and opens the item as its store link does; returns the reader. */
    private static PapyrusBookViewController openItem(String item, Class<?> readerClass) throws Exception {
        return open("open", "item", item, readerClass);
    }

    /** Starts the app, signs in and fires the store action as a link does; returns the reader. */
    private static PapyrusBookViewController open(String action, String key, String value, Class<?> readerClass) throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        sMain = main;
        AppStart.signIn(main);

        sReader = AppStart.fire(main, action, key, value);
        assertEquals(readerClass, sReader.get().getClass());
        return (PapyrusBookViewController) sReader.get();
    }

    /** The page the book view shows, as an index into the whole book. */
    private static int page(PapyrusBookViewController reader) {
        return reader.getBookView().getFirstPage() + reader.getBookView().getCurrentPage();
    }

    /** A tap on a line of text that the book's page draws. */
    private static void tapText(PapyrusBookViewController reader, int pageIndex, String line) throws InterruptedException {
        Page page = reader.getBook().getPageAtIndex(pageIndex).getImpl();
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox && ((TextBox) page.getBoxAt(i)).getText().trim().equals(line)) {
                Rect rect = page.getBoxAt(i).getRect();
                int[] location = new int[2];
                reader.getBookView().getPageViewAtIndex(pageIndex).getLocationInWindow(location);
                AppStart.tap(reader.getWindow().getDecorView(), location[0] + rect.x + rect.width / 2, location[1] + rect.y + rect.height / 2);
                return;
            }
        }
        throw new AssertionError("no line " + line);
    }

    /**
     * The reader's bars on the screen: each button's title has the width its word needs, beside its icon, within the
     * screen, and the title bar's book title is drawn within its label (whole, or ended with an ellipsis).
     */
    private static void assertBarsReadWhole(PapyrusBookViewController reader) {
        List<View> views = new ArrayList<>(List.of(reader.getTitleBar(), reader.getToolbar()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof UIButton) {
                UIButton button = (UIButton) views.get(i);
                Rect title = button.getTitleLabel().getFrame();
                int[] at = new int[2];
                button.getLocationInWindow(at);
                assertTrue(button.getTag() + " " + title + " " + button.getImageView().getFrame(),
                        title.width >= button.getTitleLabel().getSizeThatFits(new Size(1000, 100)).width
                        && title.x >= button.getImageView().getFrame().getMaxX() && at[0] >= 0
                        && at[0] + button.getWidth() <= reader.getWindow().getDecorView().getWidth());
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        UILabel title = reader.getTitleBar().getTitleLabel();
        assertTrue(title.getText(), title.getSizeThatFits(title.getFrame().size()).width <= title.getFrame().width);
    }

    /** The texts of a page's lines, one a line. */
    private static String textOf(Page page) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                text.append(((TextBox) page.getBoxAt(i)).getText().trim()).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void bookTurnsPagesMovesByChapterAndSearches() throws Exception {
        PapyrusBookViewController reader = openItem("item-8", kr.co.fennenia.jjang.bookview.BookViewController.class);
        View bookView = reader.getBookView();
        // The right-hand tap zone turns the page; the middle shows the bars.
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() * 0.9f, bookView.getHeight() / 2f);
        assertEquals(1, page(reader));
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        // Page 2 goes on with chapter 1, which starts on page 1: the toolbar names the chapter.
        assertEquals("Chapter 1. The Harbour", reader.getToolbar().getTitleLabel().getText());
        assertBarsReadWhole(reader);
        // Chapters start pages, so "next chapter" leaves the end of chapter 1 for chapter 2, then 3.
        AppStart.tap(reader.getToolbar().getNextContentsButton());
        assertEquals(reader.getBook().getPageIndexForLocation(reader.getBook().getTocSectionAtIndex(1).getLocation()), page(reader));
        AppStart.tap(reader.getToolbar().getNextContentsButton());
        assertEquals(reader.getBook().getPageIndexForLocation(reader.getBook().getTocSectionAtIndex(2).getLocation()), page(reader));

        // The contents panel draws each chapter's entry from the book's toc document.
        AppStart.tap(reader.getTitleBar().getContentsButton());
        PapyrusSbmlView firstRow = (PapyrusSbmlView) reader.getContentsView().getTocDataForCellAtIndex(0);
        assertEquals("Chapter 1. The Harbour\n", textOf(firstRow.getPage().getImpl()));

        // A long press selects a word; the selection menu's highlight marks it.
        AppStart.tap(reader.getContentsView().getCloseButton());
        longPressAt(reader, 60, 30);
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("highlightButton"));
        assertEquals(1, reader.getBook().getHighlightsInPageAtIndex(page(reader)).size());
        // Tapped (its menu and the bars closed first), the highlight opens the highlight menu: its 메모 edits it as it
        // is (an empty 완료 keeps it); with a note, 제거 asks first, 취소 keeps it and a tap beside goes on, 삭제 removes it.
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        // A fresh selection's 메모 makes a highlight only to hold the memo: the panel's 삭제, confirmed, takes it away and
        // leaves the empty 완료 below keeping the earlier highlight.
        longPressAt(reader, 200, 30);
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("selectionMenu").findViewWithTag("memoButton"));
        AppStart.tap(find(reader.getWindow().getDecorView(), PapyrusMemoView.class).getDeleteButton());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        assertEquals(1, reader.getBook().getHighlightsInPageAtIndex(page(reader)).size());
        for (String note : new String[] { "", "A note." }) {
            AppStart.tap(reader.getWindow().getDecorView(), 60, 30);
            AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("highlightMenu").findViewWithTag("memoButton"));
            PapyrusMemoView memo = find(reader.getWindow().getDecorView(), PapyrusMemoView.class);
            memo.getNoteTextView().setText(note);
            AppStart.tap(memo.getDoneButton());
            assertEquals(1, reader.getBook().getHighlightsInPageAtIndex(page(reader)).size());
        }
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            AppStart.tap(reader.getWindow().getDecorView(), 60, 30);
            AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("highlightMenu").findViewWithTag("deleteButton"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            settle(500);
            AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
            AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        }
        assertEquals(0, reader.getBook().getHighlightsInPageAtIndex(page(reader)).size());

        // A finger on the search field (no tab drawn over it) types there; Return searches the book.
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getTitleBar().getSearchButton());
        UITextField field = reader.getSearchView().getSearchBar().getKeywordField();
        AppStart.tap(field);
        field.setText("whales");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(2000);
        assertEquals(1, reader.getNumberOfSearchResultsInSearchView(reader.getSearchView()));
        // The book has no cover: the hit on its third page (index 2, "3/7" in the reader) reads page 3.
        PapyrusSearchResultTableViewCell cell = find(reader.getSearchView().getResultList(), PapyrusSearchResultTableViewCell.class);
        assertEquals("3 페이지", cell.getPositionLabel().getText());

        // The settings panel's larger font (1.6) lays the book out again (11 pages): the result, shown again, reads the page
        // its tap turns to.
        AppStart.tap(reader.getSearchView().getCloseButton());
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getSettingsButton());
        for (int i = 0; i < 4; i++) {
            AppStart.tap(reader.getSettingsView().getFontScaleSlider().getMaxButton());
        }
        AppStart.tap(reader.getSettingsView().getCloseButton());
        settle(2000);
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getTitleBar().getSearchButton());
        cell = find(reader.getSearchView().getResultList(), PapyrusSearchResultTableViewCell.class);
        String position = cell.getPositionLabel().getText().toString();
        AppStart.tap(cell);
        assertEquals(cell.getPositionTextForPageAtIndex(page(reader)), position);
    }

    @Test
    public void marksAndSearchListsReadInTheDarkTheme() throws Exception {
        PapyrusBookViewController reader = openItem("item-8", kr.co.fennenia.jjang.bookview.BookViewController.class);
        View bookView = reader.getBookView();
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getSettingsButton());
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("blackButton"));
        // 검정 ("Night"): the marks and result lists show the panels' theme colour under their cells (the nearest
        // background), and a title not chosen (the theme's grey label colour 2) reads on its button's background.
        int panel = PapyrusThemeData.getSharedData().getMenuColorForTheme(0, "Night");
        for (View list : new View[] { reader.getMarksView().getMarksTable(), reader.getSearchView().getResultList().getResultTable() }) {
            while (!(list.getBackground() instanceof ColorDrawable)) {
                list = (View) list.getParent();
            }
            assertEquals(panel, ((ColorDrawable) list.getBackground()).getColor());
        }
        for (UIButton button : new UIButton[] { reader.getMarksView().getModeMenu().getButtons().get(2), reader.getSearchView().getTabMenu().getButtons().get(1) }) {
            float title = Color.luminance(button.getTitleColorForState(0));
            float back = Color.luminance(button.getBackgroundImageForState(0).getBitmap().getPixel(0, 0));
            assertTrue((Math.max(title, back) + 0.05f) / (Math.min(title, back) + 0.05f) >= 3);
        }
        // The settings panel's 종이 shows its paper (the theme's stretched image), whatever theme is current.
        View paper = reader.getWindow().getDecorView().findViewWithTag("paperButton");
        Bitmap swatch = Bitmap.createBitmap(paper.getWidth(), paper.getHeight(), Bitmap.Config.ARGB_8888);
        paper.draw(new Canvas(swatch));
        assertEquals(PapyrusThemeData.getSharedData().getBackgroundColorForTheme("Paper"), swatch.getPixel(2, 2));
    }

    @Test
    public void comicLaysOutEveryPageAtFullHeight() throws Exception {
        PapyrusBookViewController reader = openItem("item-4", kr.co.fennenia.jjang.bookview.ComicViewController.class);
        assertEquals(3, reader.getBook().getNumberOfPages());
        View bookView = reader.getBookView();
        // Each page image fills its page, the second one included.
        assertEquals(bookView.getHeight(), reader.getBook().getPageAtIndex(1).getImpl().getObjects()[0].getRect().height, 1);
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() * 0.9f, bookView.getHeight() / 2f);
        assertEquals(1, page(reader));
    }

    /** The comic's video bar, shown by a page's play action for a video, pauses the video from its pause button. */
    @Test
    public void comicVideoBarsPauseButtonPausesTheVideo() throws Exception {
        PapyrusBookViewController reader = openItem("item-4", kr.co.fennenia.jjang.bookview.ComicViewController.class);
        HashMap<String, Object> play = new HashMap<>();
        play.put("url", StubServer.getBaseURL() + "/web/video.mp4");
        reader.playVideoWithParams(new PapyrusDataActionParams(play));
        assertTrue(AppStart.settleUntil(() -> reader.getVideoBar().getVideoView().isPlaying()));
        AppStart.tap(reader.getVideoBar().getPauseButton());
        assertTrue(reader.getVideoBar().getVideoView().isPaused());
    }

    @Test
    public void webtoonOpensWithItsStripAndSettings() throws Exception {
        PapyrusBookViewController reader = openItem("item-5", kr.co.fennenia.jjang.bookview.WebtoonViewController.class);
        assertEquals(1, reader.getBook().getNumberOfPages());
        assertEquals("webtoon", reader.getBook().getPageAtIndex(0).getImpl().getObjects()[0].getType());
        View bookView = reader.getBookView();
        // The strip stacks its images, each as high as its size gives at the strip's width (90x160
        // at 320: 568).
        BKScrollView strip = find(find(bookView, PapyrusWebtoonView.class), BKScrollView.class);
        assertEquals(568, strip.getChildAt(1).getTop());
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getSettingsButton());
        assertTrue(reader.isSettingsViewVisible());
    }

    @Test
    public void storyTurnsScenesAndShowsItsSettings() throws Exception {
        PapyrusBookViewController reader = openItem("item-6", kr.co.fennenia.jjang.bookview.StoryViewController.class);
        assertEquals(3, reader.getBook().getNumberOfPages());
        View bookView = reader.getBookView();
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() * 0.9f, bookView.getHeight() / 2f);
        assertEquals(1, page(reader));
        // The middle of the page brings the title bar, thumbnails and settings together.
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        assertTrue(reader.isSettingsViewVisible());
        assertEquals(1f, reader.getThumbnailsView().getAlpha(), 0);
    }

    @Test
    public void audiobookChangesRateFromItsBarAndAddsAudioMarks() throws Exception {
        PapyrusAudioBookViewController reader = (PapyrusAudioBookViewController) openItem("item-7", kr.co.fennenia.jjang.bookview.AudioBookViewController.class);
        PapyrusBookViewAudioBar audioBar = reader.getAudioBar();
        // The first episode's track is loaded into the bar.
        assertEquals(4000, audioBar.getDuration(), 100);
        // The bar's rate button opens the rate view; a rate there sets the bar's.
        AppStart.tap(audioBar.getRateButton());
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("rate15Button"));
        assertEquals(1.5f, audioBar.getRate(), 0.01f);

        // A tap above the rate view's panel closes it; one in the middle of the page shows the bars.
        View bookView = reader.getBookView();
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, 20);
        assertNull(reader.getWindow().getDecorView().findViewWithTag("rate15Button"));
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        assertBarsReadWhole(reader);
        AppStart.tap(reader.getToolbar().getBookmarkButton());
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("doneButton"));
        assertEquals(1, reader.getAudioMarksView().getAudioMarks().size());

        // The bar's next button goes on to the last track, whose record link opens the recorder.
        AppStart.tap(audioBar.getNextButton());
        assertEquals(1, page(reader));
        tapText(reader, 1, "Record your own reading.");
        PapyrusAudioRecorderPopupView recorder = find(reader.getWindow().getDecorView(), PapyrusAudioRecorderPopupView.class);
        assertTrue(recorder.isShown());
        // With the microphone allowed it records; its close asks first, and 닫기 saves the recording as it closes.
        AppStart.tap(recorder.getCloseButton());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tapText(reader, 1, "Record your own reading.");
        recorder = find(reader.getWindow().getDecorView(), PapyrusAudioRecorderPopupView.class);
        settle(4000);
        AppStart.tap(recorder.getCloseButton());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertNull(find(reader.getWindow().getDecorView(), PapyrusAudioRecorderPopupView.class));
        assertEquals(reader.getString(net.jalsavo.papyrus.R.string.msg_popup_002), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowSoundCard.class)
    public void audiobookBarShowsThePositionSkippedToWhilePaused() throws Exception {
        PapyrusAudioBookViewController reader = (PapyrusAudioBookViewController) openItem("item-7", kr.co.fennenia.jjang.bookview.AudioBookViewController.class);
        PapyrusBookViewAudioBar audioBar = reader.getAudioBar();
        AppStart.tap(audioBar.getPauseButton());
        // Paused, 앞으로 goes 10 s on (to the track's end) and 뒤로 10 s back (to its start); the bar's time and slider follow.
        AppStart.tap(audioBar.getFastForwardButton());
        assertEquals(audioBar.getDuration(), audioBar.getTimeSlider().getValue(), 1);
        assertEquals("0:0" + audioBar.getDuration() / 1000, audioBar.getPlayingTimeLabel().getText());
        AppStart.tap(audioBar.getFastRewindButton());
        assertEquals(0, audioBar.getTimeSlider().getValue(), 0);
        assertEquals("0:00", audioBar.getPlayingTimeLabel().getText());
        // Paused, the rate menu's 0.8배 sets the bar's rate button's title at once.
        AppStart.tap(audioBar.getRateButton());
        AppStart.tap(reader.getWindow().getDecorView().findViewWithTag("rate08Button"));
        assertEquals("x 0.8", audioBar.getRateButton().getTitleForState(0));
        // Closed, a step up (the blind control's two-finger swipe) shows 0.9 at once, a rate the menu does not list: the
        // rate button still opens the menu.
        AppStart.tap(reader.getWindow().getDecorView(), reader.getBookView().getWidth() / 2f, 20);
        audioBar.rateUp();
        assertEquals("x 0.9", audioBar.getRateButton().getTitleForState(0));
        AppStart.tap(audioBar.getRateButton());
        assertTrue(reader.getWindow().getDecorView().findViewWithTag("rate08Button").isShown());
    }

    @Test
    public void bookAudioBarsRateButtonOpensTheRateView() throws Exception {
        PapyrusBookViewController reader = openItem("item-8", kr.co.fennenia.jjang.bookview.BookViewController.class);
        PapyrusBookViewAudioBar audioBar = reader.getAudioBar();
        // The bar shown as a page's play action shows it: its rate button opens the rate view, a rate there sets the
        // bar's, and back closes the view.
        reader.setAudioBarVisible(true, false);
        AppStart.tap(audioBar.getRateButton());
        View rate15 = reader.getWindow().getDecorView().findViewWithTag("rate15Button");
        assertTrue("no rate view", rate15 != null && rate15.isShown());
        AppStart.tap(rate15);
        assertEquals(1.5f, audioBar.getRate(), 0.01f);
        reader.onBackPressed();
        settle(1000);
        assertNull(reader.getWindow().getDecorView().findViewWithTag("rate15Button"));
    }

    @Test
    public void audiobookMarksListDrawsItsTitleBarInTheAudiobooksTheme() throws Exception {
        PapyrusAudioBookViewController reader = (PapyrusAudioBookViewController) openItem("item-7", kr.co.fennenia.jjang.bookview.AudioBookViewController.class);
        // The reader themes its marks list with its own theme ("Audio"): an opaque bar and title.
        PapyrusAudioMarksView marksView = reader.getAudioMarksView();
        assertEquals(0xFF, Color.alpha(marksView.getTitleBar().getBackgroundColor()));
        assertEquals(0xFF, Color.alpha(marksView.getTitleLabel().getTextColor()));
    }

    @Test
    @Config(shadows = ShadowSoundCard.class)
    public void audiobookLeftWhilePlayingStopsWithoutGoingOn() throws Exception {
        PapyrusAudioBookViewController reader = (PapyrusAudioBookViewController) openItem("item-7", kr.co.fennenia.jjang.bookview.AudioBookViewController.class);
        assertTrue(reader.getAudioBar().isPlaying());
        // Back leaves the reader; its stop is no finished track, so no next track and no end-of-book prompt.
        reader.onBackPressed();
        sReader.pause().stop().destroy();
        settle(3000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = ShadowSpeechEngine.class)
    public void bookReadsAloudAndOpensAtItsMarkFromTheMainScreen() throws Exception {
        PapyrusBookViewController reader = openItem("item-8", kr.co.fennenia.jjang.bookview.BookViewController.class);
        View bookView = reader.getBookView();
        // The toolbar's read button speaks the page shown (where the book was left), in the book's language.
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getSpeechStartButton());
        settle(1000);
        String firstLine = textOf(reader.getBook().getPageAtIndex(page(reader)).getImpl()).split("\n")[0];
        assertTrue(ShadowSpeechEngine.getLastSpoken().startsWith(firstLine.replace(".", " ")));
        AppStart.tap(reader.getToolbar().getSpeechStopButton());

        // A bookmark made on the first chapter is listed by the main screen's marks link (action
        // marks); its row opens the book there, not where the book was left.
        AppStart.tap(reader.getTitleBar().getContentsButton());
        AppStart.tap(find(reader.getContentsView(), PapyrusContentsTableViewCell.class));
        int marked = page(reader);
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getBookmarkButton());
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        AppStart.tap(reader.getToolbar().getNextContentsButton());
        assertTrue(page(reader) > marked);
        reader.finish();
        sReader.pause().stop().destroy();
        settle(1000);
        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-8");
        sMain.performActionWithParams("marks", new PapyrusDataActionParams(link), null, null);
        settle(1000);
        PapyrusMarksView marksView = find(sMain.getWindow().getDecorView(), PapyrusMarksView.class);
        assertEquals(1, marksView.tableViewGetNumberOfRowsInSection(marksView.getMarksTable(), 0));
        View window = sMain.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        AppStart.tap(find(marksView.getMarksTable(), MarkTableViewCell.class));
        sReader = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        PapyrusBookViewController reopened = (PapyrusBookViewController) sReader.get();
        settle(1500);
        assertEquals(marked, page(reopened));
    }

    @Test
    public void articleOpensWithItsBarsAndContents() throws Exception {
        PapyrusBookViewController reader = open("article", "article", "article-1", kr.co.fennenia.jjang.bookview.ArticleViewController.class);
        assertEquals("Reading Every Day begins here.\nReading Every Day ends here.\n", textOf(reader.getBook().getPageAtIndex(0).getImpl()));
        View bookView = reader.getBookView();
        AppStart.tap(reader.getWindow().getDecorView(), bookView.getWidth() / 2f, bookView.getHeight() / 2f);
        assertEquals(1f, reader.getTitleBar().getAlpha(), 0);
        assertBarsReadWhole(reader);
        AppStart.tap(reader.getTitleBar().getContentsButton());
        assertEquals(1f, reader.getContentsView().getAlpha(), 0);
        // The rows name the chapters, as the article's toc document gives them.
        assertTrue(AppStart.tap(reader.getContentsView(), "Chapter 2"));
    }
}
