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
 * The Reading room's page script puts a finished next book into the books read (catalog.value,
 * submit, categorize, remove on the room's own database catalog, controller.data of the display
 * unit) and counts them, those of this year too (catalog.count); catalog.string says when none is
 * kept.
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
    public void theFinishedNextBookGoesToTheBooksRead() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Reading room"));
        StoreViewBaseController room = (StoreViewBaseController) main.getTopmostSubViewController();
        ((PapyrusTextField) room.getObjectViewForIdentifier("title")).setText("The Lighthouse Keeper");
        assertTrue(AppStart.tap(window, "Keep it as my next book"));
        assertTrue(AppStart.tap(window, "I finished my next book"));
        String read = "1 books read, 1 in " + Calendar.getInstance().get(Calendar.YEAR);
        // The page's script files it, and the page loaded again counts, from its own thread.
        AppStart.settleUntil(() -> read.equals(text(window, "read-status")));
        assertEquals(read, text(window, "read-status"));
        assertEquals("Next book: not kept yet", text(window, "next-status"));
        assertEquals("Keep a next book first", AppStart.tapForToast(window, "I finished my next book"));
    }
}
