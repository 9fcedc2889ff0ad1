package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalsavo.basekit.BKPageControl;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSbmlView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * My books and store lists on a page of the running app, against the server stand-in: a signed-in
 * member's coupons, purchase history and wish list fill, the bookcases list follows a change of my
 * books, the calendar has its days, and a book exported from the app imports back (a zip with no
 * book is refused), and a book's review page loads its review from the cloud. The store screen's
 * navigation bar shows its title and a banner shows its page dots, and the featured cards theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreListsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MainViewBaseController mMain;

    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.startApp().get();
        AppStart.signIn(mMain);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private void perform(String action, String key, String value) throws InterruptedException {
        HashMap<String, Object> data = new HashMap<>();
        data.put(key, value);
        mMain.performActionWithParams(action, new PapyrusDataActionParams(data), null, null);
        settle(1500);
    }

    /** Puts a page holding the object on the current store screen, as a catalog page would. */
    private ShowcaseObjectView showcase(String attributes) throws InterruptedException {
        StoreBaseView owner = ((StoreViewBaseController) mMain.getCurrentSubViewController()).getCatalogView();
        PapyrusSbmlView page = new PapyrusSbmlView(mMain, new Rect(0, 0, 320, 400));
        page.setDelegate(owner);
        owner.addView(page);
        assertTrue(page.loadSbmlText("<sbml><object src=\"showcase\" id=\"list\" width=\"320\" height=\"400\" "
                + (attributes.contains("column-count") ? "" : "column-count=\"1\" cell-size=\"320 40\" ") + attributes + "/></sbml>",
                new HashMap<String, String>()));
        page.activateObjects();
        settle(2000);
        return (ShowcaseObjectView) page.getObjectViewForIdentifier("list");
    }

    /** The values under key of the units that the list's cells show, in cell order. */
    private static ArrayList<String> cells(ShowcaseObjectView list, String key) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            DisplayUnit unit = list.getViewForCellAtIndex(i).getDisplayUnit();
            values.add(String.valueOf(unit.getDataDict().get(key)));
        }
        return values;
    }

    @Test
    public void couponsPurchasesAndWishListFillFromTheServer() throws Exception {
        perform("coupon", "coupon", "WELCOME100");
        mMain.exchangeCoupon(new StoreCoupon("FREEBOOK"));
        settle(1500);
        perform("wishlist", "item", "item-2");

        ArrayList<String> coupons = cells(showcase("type=\"coupons\" name=\"coupons\" data-downloadable=\"yes\""), "title");
        Collections.sort(coupons);
        assertEquals("[100 coins, A free book]", coupons.toString());

        ShowcaseObjectView purchases = showcase("type=\"purchases\" name=\"purchases\" source=\"jalsavo\" data-downloadable=\"yes\"");
        assertEquals("[p_item-2]", cells(purchases, "product").toString());
        // Laid out again from its data, the list keeps one cell per purchase.
        purchases.reloadDataForImpl();
        settle(500);
        assertEquals("[p_item-2]", cells(purchases, "product").toString());

        assertEquals("[The Second Book]", cells(showcase("type=\"wishlist\" name=\"wishlist\""), "title").toString());
    }

    @Test
    public void bookcasesListFollowsMyBooks() throws Exception {
        ShowcaseObjectView bookcases = showcase("type=\"bookcases\" name=\"bookcases\"");
        int before = bookcases.getNumberOfCells();

        MyBooksItemList bookcase = new MyBooksItemList("bookcase-test", mMain.getBooksStorage());
        bookcase.setTitle("Holidays");
        bookcase.synchronize();
        mMain.getBookcaseStorage().addBookcase(bookcase);
        mMain.reloadMyBooksView();
        settle(1000);

        assertEquals(before + 1, bookcases.getNumberOfCells());
        assertTrue(cells(bookcases, "title").contains("Holidays"));
    }

    @Test
    public void calendarHasItsDays() throws Exception {
        // February 2026 starts on a Sunday: four weeks of days, Sunday first.
        String february = "type=\"calendar\" name=\"calendar\" mode=\"monthly\" year=\"2026\" month=\"2\""
                + " column-count=\"7\" cell-size=\"45 40\"";
        ShowcaseObjectView calendar = showcase(february);
        assertEquals(28, calendar.getNumberOfCells());
        assertEquals("20260201", cells(calendar, "date").get(0));

        // Searching the month goes over its days by ranges.
        ShowcaseObjectView search = showcase(february + " search-mode=\"yes\"");
        ArrayList<String> keys = new ArrayList<>();
        keys.add("weekday");
        search.searchKeywordForSearchKey("SUN", keys);
        settle(1000);
        ArrayList<Object> sundays = new ArrayList<>();
        for (int i = 0; i < search.getNumberOfSearchResults(); i++) {
            sundays.add(search.getSearchResultAtIndex(i).getDataDict().get("date"));
        }
        assertEquals("[20260201, 20260208, 20260215, 20260222]", sundays.toString());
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

    @Test
    public void exportedBookImportsAndAZipWithoutABookIsRefused() throws Exception {
        // Export hands the book file out at a URL of the app's relay server.
        ArrayList<Object> urls = new ArrayList<>();
        mMain.exportURLAtPath(zipBook("export.bxp", true).getPath(), false, urls::add);
        settle(1000);
        File imported = new File(mFolder.getRoot(), "imported-book.bxp");
        try (InputStream in = new URL(String.valueOf(urls.get(0))).openStream()) {
            Files.copy(in, imported.toPath());
        }

        // What the URL served imports as a private book in the default bookcase.
        perform("import", "path", imported.getPath());
        MyBooksItemList bookcase = mMain.getBookcaseStorage().getDefaultBookcase();
        MyBooksItem item = mMain.getBooksStorage().getItemForIdentifier("imported-book");
        assertTrue(mMain.getBookcaseStorage().containsItemInBookcase(item, bookcase));
        assertEquals("The Second Book", item.getTitle());
        assertEquals("private", item.getType());

        // A zip without the book's information is no book.
        perform("import", "path", zipBook("no-book.bxp", false).getPath());
        assertFalse(mMain.getBookcaseStorage().containsItemInBookcase(mMain.getBooksStorage().getItemForIdentifier("no-book"), bookcase));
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
        settle(1500);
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

    @Test
    public void storeScreenShowsItsNavigationBarAndPageDots() throws Exception {
        StoreViewBaseController store = (StoreViewBaseController) mMain.getCurrentSubViewController();
        SubViewNavibarView navibar = find(store.getView(), SubViewNavibarView.class);
        Page page = find(navibar, PapyrusSbmlView.class).getPage().getImpl();
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                title.append(((TextBox) page.getBoxAt(i)).getText().trim());
            }
        }
        assertEquals("Store", title.toString());

        // The catalog's two home banners, with the catalog's dot images: two 8-point dots.
        StoreBaseView owner = store.getCatalogView();
        PapyrusSbmlView banners = new PapyrusSbmlView(mMain, new Rect(0, 0, 320, 200));
        banners.setDelegate(owner);
        owner.addView(banners);
        banners.loadSbmlText("<sbml><object src=\"banner\" id=\"banner\" name=\"home\" width=\"320\" height=\"120\""
                + " active-page-dot=\"page_dot_active.png\" inactive-page-dot=\"page_dot_inactive.png\"/></sbml>",
                new HashMap<String, String>());
        banners.activateObjects();
        settle(1000);
        BKPageControl dots = find(banners, BKPageControl.class);
        assertEquals(2, dots.getNumberOfPages());
        assertEquals(16f, UIView.getFrame(dots).width, 0.01f);
        assertEquals(8f, UIView.getFrame(dots).height, 0.01f);

        // The two featured cards get theirs too, sized when the cards come: here, as for cards
        // further down a page, after the page was laid out.
        PapyrusSbmlView cards = new PapyrusSbmlView(mMain, new Rect(0, 0, 320, 200));
        cards.setDelegate(owner);
        owner.addView(cards);
        cards.loadSbmlText("<sbml><object src=\"card\" id=\"card\" name=\"featured\" width=\"320\" height=\"160\""
                + " has-page-control=\"yes\" active-page-dot=\"page_dot_active.png\" inactive-page-dot=\"page_dot_inactive.png\"/></sbml>",
                new HashMap<String, String>());
        settle(500);
        cards.activateObjects();
        settle(1000);
        BKPageControl cardDots = find(cards, BKPageControl.class);
        assertEquals(2, cardDots.getNumberOfPages());
        assertEquals(16f, UIView.getFrame(cardDots).width, 0.01f);
    }
}
