package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.HashMap;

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
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The view functions the pages' scripts call: a featured pick's popup moves itself to the top of
 * the screen (view.geometry, view.move), and a My Books book cell selects its book in its list and
 * names it on the page (owner.action, owner.view("owner")); the register page reads its form back
 * (view.form); the week in sight is marked as read on its pane (the panes' data, view.view); the
 * Reading Club's sheet asks for the membership of the club the page under it offers and a book's
 * popup shows what the page under it shows (host), and the
 * sheet's card is shown larger and put back (an object's geometry, layout, center, move); the store
 * page's empty Recently viewed list suggests a book on its empty page (an object's view("empty")); a
 * book's popup shares it with the line typed in its note box, an SBML object (an object's form).
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewScriptsTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void aFeaturedPicksPopupMovesToTheTop() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Featured"));
        assertTrue(AppStart.tap(window, "Readers of Editor's pick"));
        StorePopupBaseView popup = AppStart.find(window, StorePopupBaseView.class);
        assertTrue(AppStart.tap(popup, "Move to the top"));
        assertEquals("40,0 240x160", popup.getLeft() + "," + popup.getTop() + " " + popup.getWidth() + "x" + popup.getHeight());
    }

    @Test
    public void aFeaturedPicksPopupHoldsItsClose() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Featured"));
        assertTrue(AppStart.tap(window, "Readers of Editor's pick"));
        StorePopupBaseView popup = AppStart.find(window, StorePopupBaseView.class);
        net.jalsavo.basekit.graphics.Rect close = AppStart.line(AppStart.pageWithText(popup, "Close"), "Close");
        assertTrue(close.y + close.height <= popup.getHeight());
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

    private static String text(PapyrusObjectView label) {
        return AppStart.find(label, BKLabel.class).getText().toString();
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
        assertEquals("You sign up as Ann Reader, ann@example.com", text(page.getObjectViewForIdentifier("account-check")));
    }

    @Test
    public void theWeekInSightIsMarkedAsRead() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "The Tales week by week"));
        AppStart.settle(2000);
        StoreBaseView page = shown(main);
        assertTrue(AppStart.tap(page, "Mark this week as read"));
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
        AppStart.settle(2000);
        assertEquals("Reading Club: not a member", text(shown(main).getObjectViewForIdentifier("club-state")));
    }

    @Test
    public void theClubCardIsShownLargerAndPutBack() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "What the Reading Club gives you"));
        StoreBaseView sheet = shown(main);
        PapyrusObjectView card = sheet.getObjectViewForIdentifier("club-card");
        String at = card.getLeft() + "," + card.getTop() + " " + card.getWidth() + "x" + card.getHeight();
        assertTrue(AppStart.tap(sheet, "Show the card larger or as it was"));
        UIImageView image = AppStart.find(card, UIImageView.class);
        // in the middle of the sheet's page, the picture as large as the card
        assertEquals(((View) card.getParent()).getHeight() / 2, card.getTop() + card.getHeight() / 2);
        assertEquals("80 160x96 160x96", card.getLeft() + " " + card.getWidth() + "x" + card.getHeight() + " " + image.getWidth() + "x" + image.getHeight());
        assertTrue(AppStart.tap(sheet, "Show the card larger or as it was"));
        assertEquals(at, card.getLeft() + "," + card.getTop() + " " + card.getWidth() + "x" + card.getHeight());
    }

    @Test
    public void aBooksPopupNamesWhatItsDetailPageShows() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "The Second Book"));
        AppStart.settle(2000);
        assertTrue(AppStart.tap(window, "Share or copy the title"));
        assertEquals("By B. Writer, Local Press; 1000 won, not bought", text(shown(main).getObjectViewForIdentifier("facts")));
    }

    @Test
    public void theEmptyRecentlyViewedListSuggestsTheNewestBook() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Clear recently viewed"));
        PapyrusSbmlView empty = AppStart.pageWithText(window, "No book viewed yet");
        assertEquals("Try The First Book", text(empty.getObjectViewForIdentifier("suggestion")));
    }

    @Test
    public void aBookIsSharedWithTheReadersLine() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "The Second Book"));
        AppStart.settle(2000);
        assertTrue(AppStart.tap(window, "Share or copy the title"));
        StoreBaseView popup = shown(main);
        AppStart.find(popup.getObjectViewForIdentifier("note-box"), PapyrusTextField.class).setText("A quiet mystery");
        assertTrue(AppStart.tap(popup, "Share the book with my line"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("I am reading The Second Book in jjang: A quiet mystery",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
    }
}
