package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.jalsavo.basekit.BKLabel;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void openingAFreeBookDownloadsAndReadsIt() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);

        PapyrusBookViewController bookView = (PapyrusBookViewController) AppStart.openItem(main, "item-1").get();
        assertEquals(kr.co.fennenia.jjang.bookview.BookViewController.class, bookView.getClass());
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

    /** Covered by the reader, the main screen is paused, its state saved and stopped, as Android does, and shows again after it. */
    @Test
    public void theMainScreenCoveredByTheReaderSavesItsStateAndShowsAgain() throws Exception {
        ActivityController<? extends MainViewBaseController> main = AppStart.startApp();
        AppStart.signIn(main.get());
        ActivityController<? extends Activity> reader = AppStart.openItem(main.get(), "item-1");
        main.pause().saveInstanceState(new Bundle()).stop();

        reader.get().onBackPressed();
        main.restart().resume();
        AppStart.settle(1000);
        assertEquals(main.get(), UIViewController.getTopmostViewController());
    }

    /**
     * The download overlay's Cancel ({ action: cancel }) tapped once the free product is bought, before the book's download
     * has started: no reader starts; opened again, the book reads.
     */
    @Test
    public void cancelWhileTheBookIsGotForReadingOpensNoBook() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        main.getMainStore().addObserver((MainStore.StoreObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MainStore.StoreObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("storeDidPurchaseProduct")) {
                        main.performActionWithParams("cancel", new PapyrusDataActionParams(new HashMap<>()), null, null);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-1");
        main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
        AppStart.settle(5000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals(kr.co.fennenia.jjang.bookview.BookViewController.class, AppStart.openItem(main, "item-1").get().getClass());
    }

    /** A request's overlay after a book's download shows its message, not the download's progress. */
    @Test
    public void aRequestOverlayAfterADownloadShowsNoProgress() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        AppStart.openItem(main, "item-1");
        AppStart.settle(3000);
        main.freezeWithMessage("요청 중...");
        AppStart.settle(100);
        ArrayList<CharSequence> texts = new ArrayList<>();
        for (PapyrusObject label : AppStart.find(main.getRootView(), SubViewThrobberView.class).getObjects()) {
            texts.add(AppStart.find((View) label.getView(), BKLabel.class).getText());
        }
        assertEquals(Arrays.asList("요청 중...", null), texts);
    }

    /** The book's reading steps synced while its contents show: the storage still reports to the same controller. */
    @Test
    public void readingStepsSyncedWhileTheContentsShowKeepTheStoragesDelegate() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        AppStart.openItem(main, "item-1").get().onBackPressed();
        // the cloud library, now with the book bought
        main.getMainCloud().inquireItemList();
        AppStart.settle(1000);
        MyBooksItem item = main.getBooksStorage().getItemForIdentifier("item-1");
        main.presentContentsViewForItem(item);
        AppStart.settle(500);
        assertTrue(main.isContentsViewPresented());
        MyBooksStorage.Delegate before = main.getBooksStorage().getDelegate();

        main.getBooksStorage().syncItemImmediately(item);
        AppStart.settle(2000);
        assertSame(before, main.getBooksStorage().getDelegate());
    }
}
