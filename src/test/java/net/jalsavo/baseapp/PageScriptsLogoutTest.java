/*
 * One test ties what the pages keep in the script runtime's storage to signing out. A search
 * writes "last-search" into that storage, then the reader signs in on the sign-in popup and logs
 * out through its prompt. Afterwards "Search again" on the store page must report no earlier
 * search, so the order matters: the value has to be stored before the logout for the clear to be
 * tested.
 */
package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static net.jalsavo.baseapp.AppStart.tap;
import static net.jalsavo.baseapp.AppStart.tapForToast;

import android.app.AlertDialog;
import android.view.View;

import net.jalsavo.basekit.BKScriptStorage;
import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Page scripts on signing out: the logout's script-when-done clears what the pages kept for the
 * reader signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class PageScriptsLogoutTest {

    private MainViewBaseController mMain;
    private View mWindow;

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.startApp().get();
        mWindow = mMain.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void loggingOutClearsThePagesStorage() throws Exception {
        // The store page keeps the reader's last search for Search again.
        StoreBaseView store = ((StoreViewBaseController) mMain.getCurrentSubViewController()).getTopmostContentView();
        ((PapyrusTextField) store.getObjectViewForIdentifier("keyword")).setText("second");
        assertTrue(tap(mWindow, "Search"));
        BKScriptStorage storage = mMain.getScriptRuntime().getStorage();
        // The search script writes from its own thread, so the key is waited for before its value
        // is checked.
        settleUntil(() -> storage.getValueForKey("last-search") != null);
        assertEquals("second", storage.getValueForKey("last-search"));
        // Signed in on the sign-in page, then out (its prompt's OK).
        assertTrue(tap(mWindow, "Sign in"));
        // Sign in opens as a popup, so its fields are found under the topmost popup controller,
        // not under the current sub-view.
        StoreBaseView page = ((CloudViewBaseController) mMain.getTopmostPopupController()).getTopmostContentView();
        ((PapyrusTextField) page.getObjectViewForIdentifier("email")).setText("reader@example.com");
        ((PapyrusTextField) page.getObjectViewForIdentifier("password")).setText("password");
        assertTrue(tap(page, "Log in"));
        // the server answers on its own thread
        settleUntil(() -> mMain.getMainCloud().isLoggedIn());
        assertTrue(mMain.getMainCloud().isLoggedIn());
        assertTrue(tap(page, "Log out"));
        // The latest dialog is the logout prompt; its positive button is the OK that goes on with
        // the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleUntil(() -> "Logged out".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mMain.getMainCloud().isLoggedIn());
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(tap(page, "Close"));
        // Once the popup is closed the store page is on top again; "No earlier search" shows that
        // "second" was removed from the storage.
        assertEquals("No earlier search", tapForToast(mWindow, "Search again"));
    }
}
