package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPageObjectHelper;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.PropMap;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The member's own data on My Books' pages of the running app, against the server stand-in: the
 * Tales of the Library's episodes open in the reader, which steps on to the next episode; "In my
 * cloud" lists the cloud's books and apps (the slave cell follows the chosen book, the Notes app
 * shows its widget); "Reading time" shows the tracker's reading time per day.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDataShowcasesTest {
    private MainViewBaseController mMain;

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.startApp().get();
        AppStart.signIn(mMain);
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    private View screen() {
        return mMain.getWindow().getDecorView();
    }

    /** The activity the app starts next, as Android starts it once the app asks (a book opens once downloaded). */
    private static Intent started() throws InterruptedException {
        AppStart.settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The lines of text an SBML view under the view draws. */
    private static ArrayList<String> texts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        PapyrusSbmlView sbml = find(view, PapyrusSbmlView.class);
        Page page = sbml != null && sbml.getPage() != null ? sbml.getPage().getImpl() : null;
        for (int i = 0; page != null && i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                texts.add(((TextBox) page.getBoxAt(i)).getText().trim());
            }
        }
        return texts;
    }

    /** The Notes widget of "In my cloud", once it shows its text. */
    private WidgetObjectView cloudWidget() throws InterruptedException {
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        assertTrue(tap(screen(), "In my cloud"));
        AppStart.settleUntil(() -> !texts(find(screen(), WidgetObjectView.class)).isEmpty());
        return find(screen(), WidgetObjectView.class);
    }

    /** The widget views the widget object holds. */
    private static int widgets(WidgetObjectView widget) {
        int count = 0;
        for (int i = 0; i < widget.getChildCount(); i++) {
            count += widget.getChildAt(i) instanceof StoreWidgetView ? 1 : 0;
        }
        return count;
    }

    @Test
    public void anEpisodeOfTheSeriesOpensAndTheReaderStepsToTheNext() throws Exception {
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        // The episode list, scrolled into sight as a finger brings it.
        EpisodeObjectView episodes = find(screen(), EpisodeObjectView.class);
        UIScrollView page = (UIScrollView) episodes.getParent();
        page.setContentOffset(new Point(0, UIView.getFrame(episodes).y));
        page.computeScroll();
        settle(1000);
        assertTrue(tap(episodes, "Tales of the Library 1: The Reading Room"));

        PapyrusBookViewController bookView = (PapyrusBookViewController) AppStart.start(started()).get();
        settle(1500);
        assertEquals("ep-1", bookView.getBook().getIdentifier());
        // Past its last page the reader asks: 취소, the next episode or 나가기 (close the book).
        bookView.setCurrentPage(bookView.getBook().getNumberOfPages() - 1, false);
        settle(1000);
        AppStart.tap(bookView.getWindow().getDecorView(), bookView.getBookView().getWidth() * 0.9f, bookView.getBookView().getHeight() / 2f);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("나가기", end.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        // The reader's next: the series (the episode list) gives episode 2, which is bought with coins first.
        bookView.nextButtonPressed(null);
        // its purchase prompt, once the server has priced it
        AppStart.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Tales of the Library 2: The Lost Map를 100Coins에 구입하시겠습니까?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theCloudPageListsTheCloudsBooksAndAppsWithTheNotesWidget() throws Exception {
        AppStart.perform(mMain, "open", "item", "ep-1");
        started();
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        assertTrue(tap(screen(), "In my cloud"));
        // the cloud's lists, as the server answers on another thread
        AppStart.settleUntil(() -> find(screen(), ItemsObjectView.class).getNumberOfCells() > 0
                && find(screen(), AppsObjectView.class).getNumberOfCells() > 0 && !texts(find(screen(), WidgetObjectView.class)).isEmpty());

        ShowcaseObjectView items = find(screen(), ItemsObjectView.class);
        assertEquals("[Tales of the Library 1: The Reading Room]", AppStart.cells(items, "title").toString());
        assertEquals("[Notes]", AppStart.cells(find(screen(), AppsObjectView.class), "title").toString());
        assertEquals("[Notes, Open Notes]", texts(find(screen(), WidgetObjectView.class)).toString());
        // The apps cell holds the app's icon, screenshot and title.
        View cell = find(find(screen(), AppsObjectView.class), ShowcaseViewCell.class);
        Page page = find(cell, PapyrusSbmlView.class).getPage().getImpl();
        for (int i = 0; i < page.getBoxCount(); i++) {
            assertTrue(page.getBoxAt(i).getRect().y + page.getBoxAt(i).getRect().height <= cell.getHeight());
        }

        // The slave cell under the list follows the book chosen in it.
        assertTrue(tap(items, "Tales of the Library 1: The Reading Room"));
        assertEquals("[Chosen: Tales of the Library 1: The Reading Room]", texts(find(screen(), CellObjectView.class)).toString());
    }

    /** The page's reload action on the Notes widget shows the widget anew, in place of the old one. */
    @Test
    public void theNotesWidgetReloadedShowsOneWidget() throws Exception {
        WidgetObjectView widget = cloudWidget();
        View old = find(widget, StoreWidgetView.class);
        widget.performAction("reload", new PapyrusDataActionParams(new HashMap<>()));
        AppStart.settleUntil(() -> widget.getChildAt(widget.getChildCount() - 1) != old);
        assertEquals(1, widgets(widget));
    }

    /** A widget of a channel that holds no app loads no catalog, and resumes like the page's other objects. */
    @Test
    public void aWidgetOfAnEmptyChannelResumes() throws Exception {
        WidgetObjectView notes = cloudWidget();
        net.jalsavo.sbml.Object box = notes.getObject().getObjectBox();
        PropMap props = new PropMap();
        props.put("channel", "nothing");
        PapyrusObject object = new PapyrusObject(new net.jalsavo.sbml.Object(box.getType(), box.getRect(), box.getNode(), props), 0);
        PapyrusPageObjectHelper helper = new PapyrusPageObjectHelper(((PapyrusSbmlView) notes.getDelegate()).getPage());
        helper.resetWithObject(object);
        WidgetObjectView widget = (WidgetObjectView) PapyrusObjectView.createViewForObject(object, notes.getOwner(), notes.getDelegate(), helper);
        widget.activate();
        settle(1000);
        widget.suspend();
        widget.resume();
        assertEquals(0, widgets(widget));
    }

    @Test
    public void theReadingTimePageShowsTheTrackersTimePerDay() throws Exception {
        AppStart.perform(mMain, "open", "item", "ep-1");
        ActivityController<? extends Activity> reader = AppStart.start(started());
        // The reader reports 65 s of reading, as its reading timer does, and closes.
        mMain.bookViewControllerDidKeepReadingForDuration((PapyrusBookViewController) reader.get(), 65000);
        reader.pause().stop().destroy();
        // The read is tracked, and the tracks go to the tracker every 15 s of real time (a
        // java.util.Timer): the app runs on until one such tick has passed.
        for (long end = System.currentTimeMillis() + 16000; System.currentTimeMillis() < end; ) {
            settle(500);
        }
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        assertTrue(tap(screen(), "Reading time"));
        // The page asks the tracker; its list shows a cell once the answer came.
        ShowcaseObjectView days = null;
        for (int i = 0; i < 40 && (days == null || days.getNumberOfCells() == 0 || days.getViewForCellAtIndex(0) == null); i++) {
            settle(500);
            days = find(screen(), StatisticsObjectView.class);
        }
        assertEquals("[" + LocalDate.now() + "]", AppStart.cells(days, "date").toString());
        assertEquals("[1:05]", AppStart.cells(days, "time").toString());
        assertNotNull(find(screen(), StatisticsChartView.class));
    }
}
