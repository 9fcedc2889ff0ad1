package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.HashMap;
import java.util.function.Supplier;

import net.jalsavo.basekit.BKLabel;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The view functions the pages' scripts call: a My Books book cell selects its book in its list and
 * names it on the page (owner.action, owner.view("owner")); the register page reads its form back
 * (view.form); the week in sight is marked as read on its pane (the panes' data, view.view); the
 * Reading Club's sheet asks for the membership of the club the page under it offers (host), and its
 * card is shown larger and put back (an object's geometry, layout, center, move); the store page's
 * empty Recently viewed list suggests a book on its empty page (an object's view("empty")).
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewScriptsTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void aBookCellNamesTheSelectedBookOnMyBooks() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-1");
        main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
        AppStart.settle(4000);
        // downloaded on another thread
        AppStart.settleUntil(() -> main.getBooksStorage().getItemForIdentifier("item-1").hasValidBook());
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "My Books"));
        // The heading scrolls the books list into sight.
        assertTrue(AppStart.tap(window, "Books"));
        assertTrue(AppStart.tap(window, "Select The First Book"));
        PapyrusSbmlView page = AppStart.pageWithText(window, "Select all books");
        BKLabel label = AppStart.find(page.getObjectViewForIdentifier("books-selected"), BKLabel.class);
        // The page's script names it from its own thread (the list, as it loaded, named none).
        AppStart.settleUntil(() -> label.getText().length() > 0);
        assertEquals("Selected: The First Book", label.getText());
    }

    private static String text(PapyrusObjectView label) {
        return AppStart.find(label, BKLabel.class).getText().toString();
    }

    /** Where the view is on its parent and its size. */
    private static String frame(View view) {
        return view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight();
    }

    private static StoreBaseView shown(MainViewBaseController main) {
        return ((StoreViewBaseController) main.getTopmostSubViewController()).getTopmostStoreView();
    }

    @Test
    public void theRegisterPageReadsBackWhatWasTyped() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "Sign in"));
        assertTrue(AppStart.tap(shown(main), "Create an account"));
        StoreBaseView page = shown(main);
        ((PapyrusTextField) page.getObjectViewForIdentifier("name")).setText("Ann Reader");
        ((PapyrusTextField) page.getObjectViewForIdentifier("email")).setText("ann@example.com");
        assertTrue(AppStart.tap(page, "Check what I typed"));
        // The page's script reads the form back from its own thread.
        AppStart.settleUntil(() -> text(page.getObjectViewForIdentifier("account-check")) != null);
        assertEquals("You sign up as Ann Reader, ann@example.com", text(page.getObjectViewForIdentifier("account-check")));
    }

    @Test
    public void theWeekInSightIsMarkedAsRead() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "The Tales week by week"));
        AppStart.settle(2000);
        StoreBaseView page = shown(main);
        assertTrue(AppStart.tap(page, "Mark this week as read"));
        // The page's script marks it from its own thread, the pane first.
        AppStart.settleUntil(() -> text(page.getObjectViewForIdentifier("last-read")) != null);
        assertEquals("Last read: Week 1: The Reading Room", text(page.getObjectViewForIdentifier("last-read")));
        assertEquals("Read", text(page.getStoreViewForIdentifier("week-1").getObjectViewForIdentifier("week-read")));
    }

    @Test
    public void theClubSheetAsksForTheMembership() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        // opened as its link opens it, before the store page's club label has come into sight
        HashMap<String, Object> link = new HashMap<>();
        link.put("display-unit", "club");
        ((StoreViewBaseController) main.getTopmostSubViewController()).didFireAction("bottom-sheet", null, new PapyrusDataActionParams(link));
        // The sheet's script asks from its own thread.
        AppStart.settleUntil(() -> text(shown(main).getObjectViewForIdentifier("club-state")) != null);
        assertEquals("Reading Club: not a member", text(shown(main).getObjectViewForIdentifier("club-state")));
    }

    @Test
    public void theClubCardIsShownLargerAndPutBack() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "What the Reading Club gives you"));
        StoreBaseView sheet = shown(main);
        PapyrusObjectView card = sheet.getObjectViewForIdentifier("club-card");
        String at = frame(card);
        assertTrue(AppStart.tap(sheet, "Show the card larger or as it was"));
        UIImageView image = AppStart.find(card, UIImageView.class);
        Supplier<String> sizes = () -> card.getLeft() + " " + card.getWidth() + "x" + card.getHeight() + " " + image.getWidth() + "x" + image.getHeight();
        // The sheet's script lays it out larger, then centres it, from its own thread.
        AppStart.settleUntil(() -> sizes.get().equals("80 160x96 160x96"));
        // in the middle of the sheet's page, the picture as large as the card
        assertEquals(((View) card.getParent()).getHeight() / 2, card.getTop() + card.getHeight() / 2);
        assertEquals("80 160x96 160x96", sizes.get());
        assertTrue(AppStart.tap(sheet, "Show the card larger or as it was"));
        AppStart.settleUntil(() -> at.equals(frame(card)));
        assertEquals(at, frame(card));
    }

    @Test
    public void theEmptyRecentlyViewedListSuggestsTheNewestBook() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Clear recently viewed"));
        // The list empties, and the empty page's script suggests, on their own threads.
        AppStart.settleUntil(() -> text(AppStart.pageWithText(window, "No book viewed yet").getObjectViewForIdentifier("suggestion")) != null);
        PapyrusSbmlView empty = AppStart.pageWithText(window, "No book viewed yet");
        assertEquals("Try The First Book", text(empty.getObjectViewForIdentifier("suggestion")));
    }
}
