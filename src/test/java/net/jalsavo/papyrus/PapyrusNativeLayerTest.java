package net.jalsavo.papyrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native libraries sbml and errs under the host: a book package and a catalog page are parsed
 * and laid out, and the project's code creates the object views they name; BON is read with every
 * scalar as a string; the relay server serves a folder on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PapyrusNativeLayerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;

    private static final String CATALOG_PAGE =
            "<sbml background-color=\"#ffffff\">"
            + "<section id=\"header\" padding-left=\"8\">"
            + "<p style=\"title\">New this week</p>"
            + "<object src=\"label\" id=\"subtitle\" text=\"Fresh picks\" width=\"200\" height=\"24\"/>"
            + "</section>"
            + "<section id=\"shelf\">"
            + "<object src=\"button\" id=\"buy\" text=\"Buy\" width=\"120\" height=\"40\"/>"
            + "<img filename=\"banner.png\" width=\"100\" height=\"50\"/>"
            + "</section>"
            + "<section id=\"later\" display=\"none\"><object src=\"blank\" id=\"hidden\" height=\"10\"/></section>"
            + "</sbml>";

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new PapyrusAppDelegate().registerObjectClasses();
    }

    private File writeBook() throws Exception {
        File dir = mFolder.newFolder("BK_TEST");
        write(new File(dir, "book.bon"),
                "{\n"
                + "  title: 'Test Book', author: 'Nobody', version: '1.0', 'sbml-version': '2.0',\n"
                + "  'deprecated-layouts-updated': 'yes',\n"
                + "  layouts: { portrait: { 'margin-top': '20', 'margin-bottom': '20', 'margin-left': '16', 'margin-right': '16' },\n"
                + "             landscape: 'default' },\n"
                + "  files: ['book.sbss', 'book.sbml'],\n"
                + "}\n");
        write(new File(dir, "book.sbss"), "note { color: #333333; action: memo; }\n");
        StringBuilder sbml = new StringBuilder("<sbml>");
        for (int i = 1; i <= 12; i++) {
            sbml.append("<section id=\"ch").append(i).append("\" toc=\"ch").append(i).append("\" title=\"Chapter ").append(i).append("\">")
                .append("<p>Chapter ").append(i).append(" opens with a long paragraph of plain words that must wrap over many lines ")
                .append("of the page so that the book needs more than one page to hold all of its chapters.</p></section>");
        }
        sbml.append("<section id=\"quiz\"><p style=\"note\">Answer the question below.</p>")
            .append("<object src=\"button\" id=\"answer\" text=\"Check\" width=\"120\" height=\"40\"/>")
            .append("<p>The needle is here.</p></section></sbml>");
        write(new File(dir, "book.sbml"), sbml.toString());
        return dir;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bookPackageIsLaidOutAndItsSectionCreatesObjectViews() throws Exception {
        PapyrusBook book = new PapyrusBook(writeBook().getAbsolutePath(), false);

        assertTrue(book.load());
        assertTrue(book.getNumberOfPages() > 1);
        assertEquals(12, book.getImpl().getTocSections().length);

        long location = book.searchText("needle", 0);
        assertTrue(location > 0 && location < book.getImpl().getVolume());
        assertEquals(book.getNumberOfPages() - 1, book.getPageIndexForLocation(location));
        assertEquals(2147483646L, book.searchText("not in the book", 0));

        PapyrusSbmlView sbmlView = new PapyrusSbmlView(mActivity, new Rect(0, 0, 320, 480));
        sbmlView.setPageSize(new Size(320, 480));
        assertTrue(sbmlView.loadSectionForIdentifier("quiz", book, null));

        PapyrusObjectView answer = sbmlView.getObjectViewForIdentifier("answer");
        assertTrue(answer instanceof PapyrusButton);
        assertEquals(120f, PapyrusObjectView.getFrameRectForObject(sbmlView.getObjectForIdentifier("answer")).width, 0.01f);
        assertFalse(sbmlView.loadSectionForIdentifier("no-such-section", book, null));
    }

    @Test
    public void catalogPageCreatesTheObjectViewsItNames() {
        PapyrusSbmlView sbmlView = new PapyrusSbmlView(mActivity, new Rect(0, 0, 360, 640));
        sbmlView.setPageSize(new Size(360, 640));

        assertTrue(sbmlView.loadSbmlText(CATALOG_PAGE, new HashMap<String, String>()));

        assertTrue(sbmlView.getObjectViewForIdentifier("subtitle") instanceof PapyrusLabel);
        assertTrue(sbmlView.getObjectViewForIdentifier("buy") instanceof PapyrusButton);
        // The built-in image is drawn by the page, and objects in sections shown as none get no view.
        int views = 0;
        for (PapyrusObject object : sbmlView.getObjects()) {
            if (object.getView() != null)
                views++;
        }
        assertEquals(2, views);
        assertNull(sbmlView.getObjectViewForIdentifier("hidden"));

        Rect buy = PapyrusObjectView.getFrameRectForObject(sbmlView.getObjectForIdentifier("buy"));
        Rect subtitle = PapyrusObjectView.getFrameRectForObject(sbmlView.getObjectForIdentifier("subtitle"));
        assertTrue(buy.y >= subtitle.y + subtitle.height);
        assertTrue(sbmlView.getSizeThatFits(new Size(360, 0)).height >= buy.y + buy.height);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bonScalarsComeBackAsStrings() {
        Object value = PapyrusBonParser.parseText("{ price: 1.50, free: true, tags: ['a', 2,], // note\n nested: { n: 2.0 } }");

        HashMap<String, Object> dict = (HashMap<String, Object>) value;
        assertEquals("1.50", dict.get("price"));
        assertEquals("yes", dict.get("free"));
        assertEquals(new ArrayList<Object>() {{ add("a"); add("2"); }}, dict.get("tags"));
        assertEquals("2.0", ((HashMap<String, Object>) dict.get("nested")).get("n"));
        assertNull(PapyrusBonParser.parseText("{ price: "));
    }

    @Test
    public void relayServerServesTheFolderOnLoopback() throws Exception {
        File dir = mFolder.newFolder("media");
        write(new File(dir, "track one.txt"), "0123456789");
        PapyrusMediaRelayServer server = new PapyrusMediaRelayServer(dir.getAbsolutePath(), null);

        assertTrue(server.start());
        Uri url = server.getURLWithFilename("track one.txt");
        assertEquals("127.0.0.1", url.getHost());

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestProperty("Range", "bytes=3-5");
        try (InputStream in = connection.getInputStream()) {
            assertEquals(206, connection.getResponseCode());
            assertEquals("345", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server.stop();
    }
}
