package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static net.jalsavo.baseapp.AppStart.tap;
import static net.jalsavo.baseapp.AppStart.tapForToast;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.ContactsProvider;

import stubserver.StubServer;

/**
 * The modules pages reach through controller.module: the files page counts the installed apps
 * (packages; the main page names an app installed, controller.data), a wrong passcode vibrates
 * (sound), a book is recommended to a friend from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptModulesTest {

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
    public void filesPageCountsTheInstalledApps() throws Exception {
        assertTrue(tap(mWindow, "My Books"));
        assertTrue(tap(mWindow, "Book and app files"));
        assertEquals("0 apps installed", tapForToast(mWindow, "Count my apps"));
        assertTrue(tap(mWindow, "Install the app file reading-notes.jam"));
        // The main page's script-when-install names the app installed (controller.data "app"), from its own thread.
        String installed = "Reading Notes 1.0 installed";
        settleUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(installed, ShadowToast.getTextOfLatestToast());
        // The package's data: its title from the app file.
        assertEquals("1 apps installed, first: Reading Notes", tapForToast(mWindow, "Count my apps"));
    }

    @Test
    public void wrongPasscodeVibrates() throws Exception {
        assertTrue(tap(mWindow, "Passcode"));
        PapyrusTextField code = find(((StoreViewBaseController) mMain.getTopmostPopupController()).getTopmostContentView(), PapyrusTextField.class);
        code.setText("1234");
        assertTrue(tap(mWindow, "Set as my passcode"));
        code.setText("9999");
        assertTrue(tap(mWindow, "Enter"));
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // The page's script vibrates from its own thread.
        settleUntil(() -> shadowOf(vibrator).getMilliseconds() > 0);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void detailPageRecommendsTheBookToAContact() throws Exception {
        ContactsProvider.install();
        ContactsProvider.add("Mina Park", "01012345678");
        // The reader allowed the app to read the contacts before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(tap(mWindow, "The First Book"));
        assertTrue(tap(mWindow, "Recommend to a friend"));
        // The page's script asks from its own thread, once the contacts are read.
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mina Park", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(500);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sms:01012345678", sent.getDataString());
    }
}
