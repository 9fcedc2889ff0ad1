package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BKLabel;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The view functions the pages' scripts call: a featured pick's popup moves itself to the top of
 * the screen (view.geometry, view.move), and a My Books book cell selects its book in its list and
 * names it on the page (owner.action, owner.view("owner")).
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewScriptsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aFeaturedPicksPopupMovesToTheTop() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Featured"));
        assertTrue(AppStart.tap(window, "Readers of Editor's pick"));
        StorePopupBaseView popup = AppStart.find(window, StorePopupBaseView.class);
        assertTrue(AppStart.tap(popup, "Move to the top"));
        assertEquals("40,0 240x140", popup.getLeft() + "," + popup.getTop() + " " + popup.getWidth() + "x" + popup.getHeight());
    }

    @Test
    public void aBookCellNamesTheSelectedBookOnMyBooks() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-1");
        main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
        AppStart.settle(4000);
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "My Books"));
        // The heading scrolls the books list into sight.
        assertTrue(AppStart.tap(window, "Books"));
        assertTrue(AppStart.tap(window, "Select The First Book"));
        PapyrusSbmlView page = AppStart.pageWithText(window, "Select all books");
        BKLabel label = AppStart.find(page.getObjectViewForIdentifier("books-selected"), BKLabel.class);
        assertEquals("Selected: The First Book", label.getText());
    }
}
