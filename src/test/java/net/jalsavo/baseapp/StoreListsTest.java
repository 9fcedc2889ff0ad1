package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * My books and store lists on the catalog's own pages of the running app, against the server
 * stand-in: a signed-in member's coupons, purchase history and wish list fill, a bookcase added on
 * the New bookcase page is listed (signed out, the purchase history alerts the server's refusal), the
 * calendar has this month's days, a book exported from the app imports back (a zip with no book is
 * refused) and is listed and removed in My Books, a book whose file is discarded is no longer listed
 * as downloaded, the selected books download the store's ones beside an imported one (their files
 * discarded while the store's ones wait in the queue, the queue drops them), and a book's
 * review page loads its review from the cloud. The store page shows its navigation bar title, and
 * its banner, featured cards and series list fill when the page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreListsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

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

    /** The screen on top: the topmost popup, else the current subview. */
    private StoreViewBaseController shown() {
        SubViewController popup = mMain.getTopmostPopupController();
        return (StoreViewBaseController) (popup != null ? popup : mMain.getCurrentSubViewController());
    }

    /** The list of the page shown, scrolled into sight as a finger brings it (a list fills once in sight). */
    private ShowcaseObjectView list(String id) throws InterruptedException {
        ShowcaseObjectView list = (ShowcaseObjectView) shown().getObjectViewForIdentifier(id);
        AppStart.scroll(list, UIView.getFrame(list).y);
        return list;
    }

    /** A tap on the link of the page shown; then the server's answer is in. */
    private void tap(String link) throws InterruptedException {
        assertTrue(link, AppStart.tap(mMain.getWindow().getDecorView(), link));
        settle(500);
    }

    @Test
    public void couponsPurchasesAndWishListFillFromTheServer() throws Exception {
        tap("Coupons");
        // An empty code is not sent (the server would refuse it).
        tap("Register coupon");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        find(shown().getTopmostContentView(), PapyrusTextField.class).setText("WELCOME100");
        tap("Register coupon");
        // The same code again is refused as one registered already.
        tap("Register coupon");
        AppStart.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("이미 쿠폰을 등록하셨습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap("Close");
        mMain.exchangeCoupon(new StoreCoupon("FREEBOOK"));
        settle(1500);
        ShowcaseObjectView newBooks = list("new-showcase");
        AppStart.tap(newBooks.getViewForCellAtIndex(AppStart.cells(newBooks, "title").indexOf("The Second Book")));
        tap("Save to my wish list");
        tap("Back");

        tap("My Books");
        ShowcaseObjectView wishlist = list("wishlist");
        AppStart.settleUntil(() -> wishlist.getNumberOfCells() > 0);
        assertEquals("[The Second Book]", AppStart.cells(wishlist, "title").toString());

        tap("My coupons");
        ShowcaseObjectView couponList = list("coupon-list");
        AppStart.settleUntil(() -> couponList.getNumberOfCells() > 0);
        ArrayList<String> coupons = AppStart.cells(couponList, "title");
        Collections.sort(coupons);
        assertEquals("[100 coins, A free book]", coupons.toString());
        tap("Close");

        tap("Purchase history");
        ShowcaseObjectView purchases = list("purchase-list");
        AppStart.settleUntil(() -> purchases.getNumberOfCells() > 0);
        assertEquals("[p_item-2]", AppStart.cells(purchases, "product").toString());
        // Laid out again from its data, the list keeps one cell per purchase.
        purchases.reloadDataForImpl();
        settle(500);
        assertEquals("[p_item-2]", AppStart.cells(purchases, "product").toString());
    }

    @Test
    public void purchaseHistorySignedOutAlertsTheRefusal() throws Exception {
        mMain.getMainCloud().logout();
        settle(500);
        tap("My Books");
        tap("Purchase history");
        list("purchase-list");
        AppStart.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("요청을 완료할 수 없습니다. (ERROR=401)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bookcaseAddedOnItsPageIsListed() throws Exception {
        tap("My Books");
        ShowcaseObjectView bookcases = list("bookcases");
        int before = bookcases.getNumberOfCells();

        tap("New bookcase");
        find(shown().getTopmostContentView(), PapyrusTextField.class).setText("Holidays");
        tap("Add the bookcase");
        AppStart.settleUntil(() -> bookcases.getNumberOfCells() == before + 1);

        assertEquals(before + 1, bookcases.getNumberOfCells());
        assertTrue(AppStart.cells(bookcases, "title").contains("Holidays"));
    }

    @Test
    public void myBooksCalendarHasThisMonthsDays() throws Exception {
        tap("My Books");
        // Not scrolled to: the calendar fills when the page shows.
        ShowcaseObjectView calendar = (ShowcaseObjectView) shown().getObjectViewForIdentifier("calendar");

        // Whole weeks, Sunday first, from the Sunday on or before the 1st.
        LocalDate first = YearMonth.now().atDay(1);
        int leading = first.getDayOfWeek().getValue() % 7;
        assertEquals((leading + first.lengthOfMonth() + 6) / 7 * 7, calendar.getNumberOfCells());
        assertEquals(first.minusDays(leading).format(DateTimeFormatter.BASIC_ISO_DATE), AppStart.cells(calendar, "date").get(0));
    }

    /** A zip of the stand-in server's book item-2, with or without its book.bon. */
    private File zipBook(String name, boolean withBookInfo) throws Exception {
        File zip = new File(mFolder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : new File("stubs/server-data/books/item-2").listFiles()) {
                if (withBookInfo || !file.getName().equals("book.bon")) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    /** The import of a file the app was handed (a link's action takes no path of this test's folder). */
    private void importFile(String path) throws InterruptedException {
        AppStart.perform(mMain, "import", "path", path);
    }

    @Test
    public void exportedBookImportsIsListedAndRemovedAndAZipWithoutABookIsRefused() throws Exception {
        // Export hands the book file out at a URL of the app's relay server.
        ArrayList<Object> urls = new ArrayList<>();
        mMain.exportURLAtPath(zipBook("export.bxp", true).getPath(), false, urls::add);
        AppStart.settleUntil(() -> !urls.isEmpty());
        File imported = new File(mFolder.getRoot(), "imported-book.bxp");
        try (InputStream in = new URL(String.valueOf(urls.get(0))).openStream()) {
            Files.copy(in, imported.toPath());
        }

        // What the URL served imports as a private book in the default bookcase.
        importFile(imported.getPath());
        MyBooksItemList bookcase = mMain.getBookcaseStorage().getDefaultBookcase();
        AppStart.settleUntil(() -> mMain.getBookcaseStorage().containsItemInBookcase(mMain.getBooksStorage().getItemForIdentifier("imported-book"), bookcase));
        MyBooksItem item = mMain.getBooksStorage().getItemForIdentifier("imported-book");
        assertTrue(mMain.getBookcaseStorage().containsItemInBookcase(item, bookcase));
        assertEquals("The Second Book", item.getTitle());
        assertEquals("private", item.getType());

        // A zip without the book's information is no book.
        importFile(zipBook("no-book.bxp", false).getPath());
        assertFalse(mMain.getBookcaseStorage().containsItemInBookcase(mMain.getBooksStorage().getItemForIdentifier("no-book"), bookcase));

        // My Books lists the imported book; its Remove link, once confirmed, removes it.
        tap("My Books");
        ShowcaseObjectView books = list("books");
        int index = AppStart.cells(books, "item").indexOf("imported-book");
        // The list holds the other books too, so the cell may lie below the first one: it is brought into sight.
        AppStart.scroll(books, UIView.getFrame(books).y + books.getViewForCellAtIndex(index).getTop());
        assertTrue(AppStart.tap(books.getViewForCellAtIndex(index), "Remove The Second Book"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(1500);
        AppStart.settleUntil(() -> !AppStart.cells(books, "item").contains("imported-book"));
        assertFalse(AppStart.cells(books, "item").contains("imported-book"));
        assertFalse(mMain.getBookcaseStorage().containsItemInBookcase(item, bookcase));
    }

    @Test
    public void aBookWhoseFileIsDiscardedIsNotListedAsDownloaded() throws Exception {
        AppStart.openItem(mMain, "item-1").get().onBackPressed();
        settle(1000);
        ShowcaseObjectView books = myBooksWithTheFirstBooksFileDiscarded();
        tap("Show downloaded books only");
        AppStart.settleUntil(() -> !AppStart.cells(books, "item").contains("item-1"));
        assertFalse(AppStart.cells(books, "item").contains("item-1"));
    }

    @Test
    public void selectedBooksWithAnImportedOneDownloadTheStoresBooks() throws Exception {
        // The store does not know the imported book, which fails; the store's book downloads on the queue's next turn.
        selectedBooksDownloadedBesideAnImportedOne();
        MyBooksItem first = mMain.getBooksStorage().getItemForIdentifier("item-1");
        for (int i = 0; i < 100 && !first.hasValidBook(); i++) {
            settle(1000);
        }
        assertTrue(first.hasValidBook());
        assertFalse(mMain.getBooksStorage().containsItemInDownloadQueue(mMain.getBooksStorage().getItemForIdentifier("imported-book")));
    }

    @Test
    public void selectedBooksFilesAreDiscardedWhileTheStoresBooksWaitInTheQueue() throws Exception {
        selectedBooksDownloadedBesideAnImportedOne();
        // The imported book fails first; The First Book waits for the queue's timer, not downloading.
        MyBooksItem imported = mMain.getBooksStorage().getItemForIdentifier("imported-book");
        AppStart.settleUntil(() -> !mMain.getBooksStorage().containsItemInDownloadQueue(imported));
        tap("Select all books");
        tap("Discard the selected books' files");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(500);
        AppStart.settleUntil(() -> !mMain.getBooksStorage().containsItemInDownloadQueue(mMain.getBooksStorage().getItemForIdentifier("item-1")));
        assertFalse(mMain.getBooksStorage().containsItemInDownloadQueue(mMain.getBooksStorage().getItemForIdentifier("item-1")));
    }

    /** A book imported beside The First Book, whose file is discarded; then all of My Books' books downloaded. */
    private void selectedBooksDownloadedBesideAnImportedOne() throws Exception {
        AppStart.openItem(mMain, "item-1").get().onBackPressed();
        settle(1000);
        importFile(zipBook("imported-book.bxp", true).getPath());
        myBooksWithTheFirstBooksFileDiscarded();
        tap("Select all books");
        tap("Download the selected books");
    }

    /** My Books' books list, The First Book's file discarded in its cell (confirmed). */
    private ShowcaseObjectView myBooksWithTheFirstBooksFileDiscarded() throws InterruptedException {
        tap("My Books");
        ShowcaseObjectView books = list("books");
        View cell = books.getViewForCellAtIndex(AppStart.cells(books, "item").indexOf("item-1"));
        AppStart.scroll(books, UIView.getFrame(books).y + cell.getTop());
        assertTrue(AppStart.tap(cell, "Discard the file of The First Book"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(1500);
        return books;
    }

    /** The text that the review page (source: review) of the item gets from the cloud. */
    private String reviewPageText(String item) throws InterruptedException {
        StoreViewBaseController store = (StoreViewBaseController) mMain.getCurrentSubViewController();
        HashMap<String, Object> data = new HashMap<>();
        data.put("source", "review");
        data.put("item", item);
        data.put("display-unit", "review");
        Object[] unit = new Object[1];
        store.queryDisplayUnitForParams(new PapyrusDataActionParams(data), store.getCatalog(), value -> unit[0] = value);
        AppStart.settleUntil(() -> unit[0] != null);
        return String.valueOf(((DisplayUnit) unit[0]).getDataDict().get("text"));
    }

    @Test
    public void reviewPageLoadsTheReviewSavedInTheCloud() throws Exception {
        mMain.exchangeCoupon(new StoreCoupon("FREEBOOK"));
        settle(1500);
        mMain.getMainCloud().inquireItemList();
        settle(1500);
        // A book not reviewed yet opens an empty review page.
        assertEquals("", reviewPageText("item-2"));

        PapyrusReview review = new PapyrusReview();
        review.setText("A fine start");
        mMain.getMainCloud().saveReviewForItem(review, mMain.getMainCloud().getItemForIdentifier("item-2"));
        settle(1000);
        assertEquals("A fine start", reviewPageText("item-2"));
    }

    /** The page dots a banner or card puts under itself on its page: one set, however often the page was loaded. */
    private static BKPageControl dotsUnder(View object) {
        ViewGroup page = (ViewGroup) object.getParent();
        BKPageControl dots = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof BKPageControl && page.getChildAt(i).getTop() == object.getBottom()) {
                assertNull(dots);
                dots = (BKPageControl) page.getChildAt(i);
            }
        }
        return dots;
    }

    @Test
    public void storePageShowsItsTitleAndFillsItsUnitsWhenItShows() throws Exception {
        StoreViewBaseController store = shown();
        SubViewNavibarView navibar = find(store.getView(), SubViewNavibarView.class);
        Page page = find(navibar, PapyrusSbmlView.class).getPage().getImpl();
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                title.append(((TextBox) page.getBoxAt(i)).getText().trim());
            }
        }
        assertEquals("Store", title.toString());
        // The page starts where the navibar ends.
        int[] bar = new int[2];
        int[] scroll = new int[2];
        navibar.getLocationInWindow(bar);
        store.getCatalogView().getSbmlView().getLocationInWindow(scroll);
        assertEquals(bar[1] + navibar.getHeight(), scroll[1]);

        // Not scrolled to: the catalog's two home banners and two featured cards, each with two
        // 8-point dots of the catalog's images, and the series' three episodes; so again once the
        // page is loaded again (as when a popup over it closes after a sign-in).
        for (int load = 0; load < 2; load++) {
            if (load == 1) {
                store.reloadCatalogView();
                settle(1500);
            }
            for (String id : new String[] {"home-banner", "featured-cards"}) {
                BKPageControl dots = dotsUnder((View) store.getObjectViewForIdentifier(id));
                assertEquals(id, 2, dots.getNumberOfPages());
                assertEquals(id, 16f, UIView.getFrame(dots).width, 0.01f);
                assertEquals(id, 8f, UIView.getFrame(dots).height, 0.01f);
            }
        }
        assertEquals(2, ((CardObjectView) store.getObjectViewForIdentifier("featured-cards")).getNumberOfPages());
        assertEquals(3, AppStart.cells((ShowcaseObjectView) store.getObjectViewForIdentifier("series-showcase"), "title").size());
    }

    /**
     * The store page's search sent while its list is not yet in sight (as the page's script sends
     * it when Search is tapped): once the list comes into sight it shows the one book found, once.
     */
    @Test
    public void searchSentBeforeTheListIsInSightListsTheBookOnce() throws Exception {
        ShowcaseObjectView results = (ShowcaseObjectView) shown().getObjectViewForIdentifier("search-results");
        HashMap<String, Object> search = new HashMap<>();
        search.put("keyword", "Second");
        results.performAction("search", new PapyrusDataActionParams(search));
        list("search-results");
        // searched on the page's script thread
        AppStart.settleUntil(() -> results.getNumberOfCells() > 0);
        settle(1000);
        assertEquals("[The Second Book]", AppStart.cells(results, "title").toString());
    }
}
