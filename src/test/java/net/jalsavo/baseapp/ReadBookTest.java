package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The reading job: a signed-in member opens the free book item-1 as the store's detail page does
 * ({ action: open; item: ... }). The app gets its free product, downloads the book from the
 * stand-in server, starts the reader on the book's text, and puts the book in My Books.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void openingAFreeBookDownloadsAndReadsIt() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);

        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-1");
        main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
        settle(4000);

        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(kr.co.fennenia.jjang.bookview.BookViewController.class.getName(), reader.getComponent().getClassName());
        PapyrusBookViewController bookView = (PapyrusBookViewController) AppStart.start(reader).get();
        settle(1500);
        Page page = bookView.getBook().getPageAtIndex(0).getImpl();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox) {
                text.append(((TextBox) page.getBoxAt(i)).getText().trim()).append('\n');
            }
        }
        assertEquals("The First Book begins here.\nThe First Book ends here.\n", text.toString());

        MyBooksItem item = main.getBooksStorage().getItemForIdentifier("item-1");
        assertTrue(item.hasValidBook());
        assertTrue(main.getBookcaseStorage().containsItemInBookcase(item, main.getBookcaseStorage().getDefaultBookcase()));
    }
}
