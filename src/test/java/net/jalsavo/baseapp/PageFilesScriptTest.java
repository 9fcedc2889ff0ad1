package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.tap;
import static net.jalsavo.baseapp.AppStart.tapForToast;

import android.view.View;

import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The files page's scripts (My Books > Book and app files): the reading note written and read back,
 * backed up on the server and restored from it (write, read, exist, zip, upload, fetch, download,
 * unzip, a require'd and an include'd script).
 */
@RunWith(RobolectricTestRunner.class)
public class PageFilesScriptTest {

    private MainViewBaseController mMain;
    private View mWindow;

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.startApp().get();
        mWindow = mMain.getWindow().getDecorView();
        assertTrue(tap(mWindow, "My Books"));
        assertTrue(tap(mWindow, "Book and app files"));
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void noteIsSavedBackedUpAndRestoredFromTheServer() throws Exception {
        // The note field of the files page, the page on top of My Books.
        find(((StoreViewBaseController) mMain.getCurrentSubViewController()).getTopmostContentView(), PapyrusTextField.class)
                .setText("Chapter two was the best");
        String saved = tapForToast(mWindow, "Save my note");
        assertTrue(saved, saved.startsWith("Note saved: Chapter two was the best ("));
        assertEquals("Note backed up", tapForToast(mWindow, "Back up my note"));
        // Read from the archive the server sent back: the same text, the same checksum as saved.
        assertEquals(saved.replace("Note saved", "Note restored").replace(")", ", as saved)"), tapForToast(mWindow, "Restore my note"));
    }

    @Test
    public void aSecondNoteReadsBackAsWritten() throws Exception {
        PapyrusTextField note = find(((StoreViewBaseController) mMain.getCurrentSubViewController()).getTopmostContentView(), PapyrusTextField.class);
        note.setText("Chapter one was slow");
        tapForToast(mWindow, "Save my note");
        note.setText("Chapter two was the best");
        String saved = tapForToast(mWindow, "Save my note");
        assertTrue(saved, saved.startsWith("Note saved: Chapter two was the best ("));
    }

    @Test
    public void restoreWithoutABackupFindsNone() throws Exception {
        // The server answers 404 for a backup it never took: the fetch is not ok.
        assertEquals("No backup of the note", tapForToast(mWindow, "Restore my note"));
    }
}
