package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.basekit.BKLabel;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The script functions the catalog pages' scripts call, each on its page: the About page's device
 * and network (controller.value, status), the Settings page's settings (controller.settings), a
 * detail page's author and price (controller.data, view, product, group; view.data) and the store
 * page's "Recently viewed" it fills (catalog.update, count; controller.update), and My Books'
 * count and sort (bookcase; view.object, object.format, view.group), and a popup that places itself
 * (view.layout, center, geometry, move, property, action; host.data).
 */
@RunWith(RobolectricTestRunner.class)
public class PageScriptsTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** The texts of the visible labels under view, in tree order. */
    private static List<String> labels(View view) {
        ArrayList<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof PapyrusLabel) {
            BKLabel label = AppStart.find(view, BKLabel.class);
            if (label != null && label.getText() != null && label.getText().length() > 0) {
                texts.add(label.getText());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(labels(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Whether a visible label under view shows the text, once the page's script (on its own thread) is done. */
    private static boolean shows(View view, String text) throws InterruptedException {
        return AppStart.settleUntil(() -> labels(view).contains(text));
    }

    /** Whether no visible label under view shows the text, once the page's script (on its own thread) is done. */
    private static boolean showsNo(View view, String text) throws InterruptedException {
        return AppStart.settleUntil(() -> !labels(view).contains(text));
    }

    @Test
    public void theAboutPageShowsTheDeviceAndItsNetwork() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "About"));
        assertTrue(labels(window).toString(), shows(window, "Device: robolectric robolectric (android-fv@m)"));
        assertTrue(labels(window).toString(), shows(window, "Android 15"));
        assertTrue(labels(window).toString(), shows(window, "Network: cellular"));
    }

    @Test
    public void theSettingsPageShowsTheSettings() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.getUserSettings().setMaximumStorageSize(200);
        main.getUserSettings().setPasscode("1234", "passcode");
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Settings"));
        // The page's script fills the labels from its own thread.
        AppStart.settleUntil(() -> labels(window).contains("Storage limit: 200 MB"));
        List<String> texts = labels(window);
        assertTrue(texts.toString(), texts.contains("Passcode set, home screen locker off"));
        assertTrue(texts.toString(), texts.contains("Storage limit: 200 MB"));
        assertTrue(texts.toString(), texts.contains("Books are kept in " + net.jalsavo.basekit.BaseKit.getPathForBooksDirectory()));
    }

    /** The settings line tells each box as it is switched: notifications off and on again, biometrics off, the lock on. */
    @Test
    public void theSettingsLineFollowsTheBoxesSwitched() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Settings"));
        StoreViewBaseController settings = (StoreViewBaseController) main.getTopmostSubViewController();
        assertTrue(shows(window, "Notifications on, lock off, biometrics on"));
        AppStart.tap(settings.getObjectViewForIdentifier("RemoteNotificationEnabled"));
        assertTrue(labels(window).toString(), shows(window, "Notifications off, lock off, biometrics on"));
        AppStart.tap(settings.getObjectViewForIdentifier("RemoteNotificationEnabled"));
        assertTrue(labels(window).toString(), shows(window, "Notifications on, lock off, biometrics on"));
        AppStart.tap(settings.getObjectViewForIdentifier("BiometricEnabled"));
        assertTrue(labels(window).toString(), shows(window, "Notifications on, lock off, biometrics off"));
        AppStart.tap(settings.getObjectViewForIdentifier("ScreenLockEnabled"));
        assertTrue(labels(window).toString(), shows(window, "Notifications on, lock on, biometrics off"));
    }

    @Test
    public void aDetailPageShowsItsPriceAndTheStorePageWhatWasViewed() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "The Second Book"));
        assertTrue(labels(window).toString(), shows(window, "By B. Writer, Local Press"));
        assertTrue(labels(window).toString(), shows(window, "1000 won, not bought"));
        assertTrue(AppStart.tap(window, "Back"));
        // The heading scrolls the series list into sight.
        assertTrue(AppStart.tap(window, "Tales of the Library"));
        assertTrue(AppStart.tap(window, "Tales of the Library 2: The Lost Map"));
        assertTrue(shows(window, "100 coins, not bought"));
        assertTrue(AppStart.tap(window, "Back"));
        assertTrue(labels(window).toString(), shows(window, "2 viewed, 1 from a series, last: Tales of the Library 2: The Lost Map"));
        assertTrue(labels(window).toString(), shows(window, "Tales of the Library by D. Writer"));
        assertTrue(labels(window).toString(), shows(window, "Reading Club: not a member"));
        assertTrue(AppStart.tap(window, "Clear recently viewed"));
        assertTrue(shows(window, "0 viewed"));
    }

    /** A detail link naming a unit the catalog does not hold: the page shows without a book's data, and no script error. */
    @Test
    public void aDetailPageOfAUnitTheCatalogDoesNotHoldShowsWithoutAScriptError() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            activity.newIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("jjang://app?action=detail&subview=home&showcase=new&display-unit=item-2")));
            assertTrue(AppStart.settleUntil(() -> AppStart.pageWithText(main.getWindow().getDecorView(), "A book from the showcase.") != null));
            // the page's script, on its own thread: no error from it (the script bridge prints a call's exception)
            boolean failed = AppStart.settleUntil(() -> err.toString().contains("Exception")
                    || !ShadowLog.getLogsForTag("ScriptRuntime").isEmpty());
            assertFalse(err.toString(), failed);
        } finally {
            System.setErr(stderr);
        }
    }

    /** A detail link naming a unit of no type that the catalog does not hold: the catalog's default detail page, whose Back closes it. */
    @Test
    public void aDetailPageOfAUnitOfNoTypeShowsABackThatClosesIt() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        StoreViewBaseController store = (StoreViewBaseController) main.getCurrentSubViewController();
        activity.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("jjang://app?action=detail&subview=home&display-unit=unknown-1")));
        assertTrue(AppStart.settleUntil(() -> store.getTopmostNavigationView().getDetailStack().size() == 1));
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "Back"));
        assertTrue(AppStart.settleUntil(() -> store.getTopmostNavigationView().getDetailStack().isEmpty()));
    }

    /** A detail page pushed over a book's detail page is drawn on its own colour, so the page under it does not show through. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDetailPagePushedOverAnotherHidesIt() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        StoreViewBaseController store = (StoreViewBaseController) main.getCurrentSubViewController();
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "The Second Book"));
        activity.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("jjang://app?action=detail&subview=home&display-unit=unknown-1&target=popup")));
        assertTrue(AppStart.settleUntil(() -> store.getTopmostNavigationView().getDetailStack().size() == 2));
        StoreDetailBaseView top = store.getTopmostNavigationView().getDetailStack().get(1);
        assertTrue(AppStart.settleUntil(() -> AppStart.pageWithText(top, "Back") != null));
        Bitmap drawn = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(drawn));
        // below its navibar, right of its lines: where the lower page's lines lie
        assertEquals(0xFFFFFFFF, drawn.getPixel(top.getWidth() - 8, top.getHeight() / 2));
    }

    @Test
    public void myBooksCountsItsBooksAndListsThemAsSorted() throws Exception {
        MainViewBaseController main = myBooksWithTwoBooksRead();
        View window = main.getWindow().getDecorView();
        assertTrue(labels(window).toString(), shows(window, "Books in My Books: 2"));
        assertTrue(labels(window).toString(), shows(window, "First: The Long Voyage"));
        assertTrue(AppStart.tap(window, "Sort by title"));
        assertTrue(shows(window, "Books in My Books: 2, sorted by title"));
        assertEquals("title", main.getBookcaseStorage().getDefaultBookcase().getObjectForKey("sort"));
        // The list below shows the books in the order the label names.
        ShowcaseObjectView books = (ShowcaseObjectView) ((StoreViewBaseController) main.getCurrentSubViewController()).getObjectViewForIdentifier("books");
        AppStart.settleUntil(() -> "The First Book".equals(books.getDisplayUnitAtIndex(0).getDataDict().get("title")));
        assertEquals("The First Book", books.getDisplayUnitAtIndex(0).getDataDict().get("title"));
        assertEquals("The Long Voyage", books.getDisplayUnitAtIndex(1).getDataDict().get("title"));
    }

    /** My Books names its first entry when that is a series or a book imported from a file, sorted by title. */
    @Test
    public void myBooksNamesASeriesOrAnImportedBookThatComesFirst() throws Exception {
        MainViewBaseController main = myBooksWithTwoBooksRead("ep-1");
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Sort by title"));
        assertTrue(labels(window).toString(), shows(window, "First: Tales of the Library"));
        assertTrue(AppStart.tap(window, "Book and app files"));
        assertTrue(AppStart.tap(window, "Import the book file reading-notebook.bxp"));
        // imported on a worker thread
        AppStart.settleUntil(() -> main.getBookcaseStorage().getDefaultBookcase().getNumberOfItems() == 4);
        assertTrue(AppStart.tap(window, "Back"));
        assertTrue(AppStart.tap(window, "Sort by title"));
        assertTrue(labels(window).toString(), shows(window, "First: My Reading Notebook"));
        // its own copy, of the type the import gives it, opens without the store
        assertTrue(main.getBooksStorage().getItemForIdentifier("reading-notebook").hasValidBook());
    }

    /**
     * My Books names the book selected in its list until it is deselected or the list loads again;
     * back from the files page, where a book file was imported, it counts that book too.
     */
    @Test
    public void myBooksNamesTheSelectedBookAndCountsTheImportedOneOnComingBack() throws Exception {
        MainViewBaseController main = myBooksWithTwoBooksRead();
        View window = main.getWindow().getDecorView();
        // The heading brings the list's cells in; The First Book's is the second.
        assertTrue(AppStart.tap(window, "Books"));
        BookcaseObjectView books = AppStart.find(window, BookcaseObjectView.class);
        AppStart.scroll(books, books.getTop() + books.getViewForCellAtIndex(1).getTop());
        assertTrue(AppStart.tap(window, "Select The First Book"));
        assertTrue(shows(window, "Selected: The First Book"));
        assertTrue(AppStart.tap(window, "Deselect The First Book"));
        assertTrue(showsNo(window, "Selected: The First Book"));

        assertTrue(AppStart.tap(window, "Select The First Book"));
        assertTrue(AppStart.tap(window, "Book and app files"));
        assertTrue(AppStart.tap(window, "Import the book file reading-notebook.bxp"));
        AppStart.settle(3000);
        // imported on a worker thread
        AppStart.settleUntil(() -> main.getBookcaseStorage().getDefaultBookcase().getNumberOfItems() == 3);
        assertTrue(AppStart.tap(window, "Back"));
        assertTrue(labels(window).toString(), shows(window, "Books in My Books: 3"));
        assertTrue(labels(window).toString(), showsNo(window, "Selected: The First Book"));
    }

    /** All books deselected, a book's file discarded in its cell, the selected books' files discarded: none is named. */
    @Test
    public void myBooksNamesNoBookOnceAllAreDeselectedOrTheirFilesDiscarded() throws Exception {
        View window = myBooksWithTwoBooksRead().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Books"));
        BookcaseObjectView books = AppStart.find(window, BookcaseObjectView.class);
        for (String link : new String[] {"Deselect all books", "Discard the file of The First Book", "Discard the selected books' files"}) {
            // The First Book's cell (the second) brought into sight again
            AppStart.scroll(books, books.getTop() + books.getViewForCellAtIndex(1).getTop());
            assertTrue(AppStart.tap(window, "Select The First Book"));
            assertTrue(AppStart.tap(window, link));
            // the discards, confirmed
            if (link.startsWith("Discard")) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            AppStart.settle(500);
            assertTrue(link, showsNo(window, "Selected: The First Book"));
        }
    }

    /**
     * Four books, three cells in sight: once the first is removed, My Books counts and names the books left, the cells
     * show them and the next Remove names its own book.
     */
    @Test
    public void myBooksCellsShowTheBooksLeftOnceTheFirstOfFourIsRemoved() throws Exception {
        View window = myBooksWithTwoBooksRead("item-4", "item-6").getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Sort by title"));
        assertTrue(AppStart.tap(window, "Books"));
        assertTrue(AppStart.tap(window, "Remove Sample Comic"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(labels(window).toString(), shows(window, "Books in My Books: 3, sorted by title"));
        assertTrue(labels(window).toString(), shows(window, "First: Sample Story"));
        assertEquals("[Sample Story, The First Book, The Long Voyage]", AppStart.cells(AppStart.find(window, BookcaseObjectView.class), "title").toString());
        assertTrue(AppStart.tap(window, "Remove Sample Story"));
        assertEquals("「Sample Story」 도서를 삭제하시겠습니까?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Four books, the list scrolled to its end: once the fourth is removed, the cells from the top show the three left. */
    @Test
    public void myBooksCellsShowTheBooksLeftOnceTheFourthIsRemovedAtTheListsEnd() throws Exception {
        View window = myBooksWithTwoBooksRead("item-4", "item-6").getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Sort by title"));
        assertTrue(AppStart.tap(window, "Books"));
        BookcaseObjectView books = AppStart.find(window, BookcaseObjectView.class);
        // the list scrolled to its end and the page to the list's end: the fourth cell in sight
        AppStart.scroll(books.getViewForCellAtIndex(0), Float.MAX_VALUE);
        AppStart.scroll(books, books.getBottom() - ((View) books.getParent()).getHeight());
        assertTrue(AppStart.tap(window, "Remove The Long Voyage"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppStart.settle(500);
        assertTrue("the first cell loaded", books.getViewForCellAtIndex(0) != null);
        assertEquals("[Sample Comic, Sample Story, The First Book]", AppStart.cells(books, "title").toString());
    }

    /** Signed in, The First Book and The Long Voyage (and the other items given) opened through their links, then My Books. */
    private static MainViewBaseController myBooksWithTwoBooksRead(String... others) throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        ArrayList<String> items = new ArrayList<>(List.of("item-1", "item-8"));
        items.addAll(List.of(others));
        for (String item : items) {
            HashMap<String, Object> link = new HashMap<>();
            link.put("item", item);
            main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
            AppStart.settle(4000);
            // downloaded on another thread
            AppStart.settleUntil(() -> main.getBooksStorage().getItemForIdentifier(item).hasValidBook());
        }
        assertTrue(AppStart.tap(main.getWindow().getDecorView(), "My Books"));
        return main;
    }

    /** A featured pick's popup is drawn on its own colour, not over the store page's lines. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFeaturedPicksPopupIsDrawnOnItsColour() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Featured"));
        assertTrue(AppStart.tap(window, "Readers of Editor's pick"));
        StorePopupBaseView popup = AppStart.find(window, StorePopupBaseView.class);
        Bitmap drawn = Bitmap.createBitmap(popup.getWidth(), popup.getHeight(), Bitmap.Config.ARGB_8888);
        popup.draw(new Canvas(drawn));
        // right of its Close link, past the link's text
        net.jalsavo.basekit.graphics.Rect close = AppStart.line(AppStart.pageWithText(popup, "Close"), "Close");
        assertEquals(Integer.toHexString(0xFFFFF3E0), Integer.toHexString(drawn.getPixel(popup.getWidth() - 8, (int) (close.y + close.height / 2))));
    }

    @Test
    public void aFeaturedPicksPopupIsABoxInTheMiddleSayingItsReadersAndMovesToTheTop() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        // The heading scrolls the cards into sight.
        assertTrue(AppStart.tap(window, "Featured"));
        assertTrue(AppStart.tap(window, "Readers of Editor's pick"));
        StorePopupBaseView popup = AppStart.find(window, StorePopupBaseView.class);
        assertEquals("40,155 240x160", popup.getLeft() + "," + popup.getTop() + " " + popup.getWidth() + "x" + popup.getHeight());
        // its Close within it
        net.jalsavo.basekit.graphics.Rect close = AppStart.line(AppStart.pageWithText(popup, "Close"), "Close");
        assertTrue(close.y + close.height <= popup.getHeight());
        // its page laid out at its own width from its first showing
        assertEquals(240, AppStart.find(popup, PapyrusLabel.class).getWidth());
        AppStart.settleUntil(() -> labels(popup).size() == 2);
        List<String> texts = labels(popup);
        assertEquals("[12 readers this week, From the card Editor's pick]", texts.toString());
        assertTrue(AppStart.tap(popup, "Next pick"));
        AppStart.settleUntil(() -> labels(popup).contains("7 readers this week"));
        assertEquals("[7 readers this week, From the card Editor's pick]", labels(popup).toString());
        assertTrue(AppStart.tap(popup, "Move to the top"));
        AppStart.settleUntil(() -> popup.getTop() == 0);
        assertEquals("40,0 240x160", popup.getLeft() + "," + popup.getTop() + " " + popup.getWidth() + "x" + popup.getHeight());
    }

}
