package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Calendar;

import net.jalsavo.basekit.BKLabel;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The Reading room's page script counts the reader's list and tells whether the next book is kept,
 * which it is and how it is filed (catalog.count, contains, categories on the room's own database
 * catalog, controller.data of the display unit; a dropped next book's filing goes with it); a
 * finished next book goes to the books read
 * (catalog.value, submit, categorize, remove; catalog.string when none is kept).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingRoomScriptTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    private static String text(View window, String id) {
        PapyrusSbmlView page = AppStart.pageWithText(window, "Drop my next book");
        return AppStart.find(page.getObjectViewForIdentifier(id), BKLabel.class).getText().toString();
    }

    @Test
    public void theRoomCountsTheKeptAndStartedBooks() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Reading room"));
        assertEquals("0 books kept, 0 started", text(window, "list-status"));
        assertEquals("Next book: not kept yet", text(window, "next-status"));
        StoreViewBaseController room = (StoreViewBaseController) main.getTopmostSubViewController();
        ((PapyrusTextField) room.getObjectViewForIdentifier("title")).setText("The Lighthouse Keeper");
        assertTrue(AppStart.tap(window, "Keep it as my next book"));
        assertTrue(AppStart.tap(window, "Started it, or not yet"));
        assertEquals("1 books kept, 1 started", text(window, "list-status"));
        assertEquals("Next book: The Lighthouse Keeper, started", text(window, "next-status"));
    }

    @Test
    public void aNextBookKeptAfterADroppedOneIsNotStarted() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Reading room"));
        // The room's database outlives a test: a next book kept before is dropped first.
        assertTrue(AppStart.tap(window, "Drop my next book"));
        StoreViewBaseController room = (StoreViewBaseController) main.getTopmostSubViewController();
        ((PapyrusTextField) room.getObjectViewForIdentifier("title")).setText("The Lighthouse Keeper");
        assertTrue(AppStart.tap(window, "Keep it as my next book"));
        assertTrue(AppStart.tap(window, "Started it, or not yet"));
        assertEquals("1 books kept, 1 started", text(window, "list-status"));
        assertTrue(AppStart.tap(window, "Drop my next book"));
        ((PapyrusTextField) room.getObjectViewForIdentifier("title")).setText("The Long Voyage");
        assertTrue(AppStart.tap(window, "Keep it as my next book"));
        assertEquals("1 books kept, 0 started", text(window, "list-status"));
        assertEquals("Next book: The Long Voyage", text(window, "next-status"));
    }

    @Test
    public void theFinishedNextBookGoesToTheBooksRead() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Reading room"));
        StoreViewBaseController room = (StoreViewBaseController) main.getTopmostSubViewController();
        ((PapyrusTextField) room.getObjectViewForIdentifier("title")).setText("The Lighthouse Keeper");
        assertTrue(AppStart.tap(window, "Keep it as my next book"));
        assertTrue(AppStart.tap(window, "I finished my next book"));
        assertEquals("1 books read, 1 in " + Calendar.getInstance().get(Calendar.YEAR), text(window, "read-status"));
        assertEquals("Next book: not kept yet", text(window, "next-status"));
        assertEquals("Keep a next book first", AppStart.tapForToast(window, "I finished my next book"));
    }
}
