package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.tap;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.View;

import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The modules pages reach through controller.module: the files page counts the installed apps
 * (packages), a wrong passcode vibrates (sound).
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
        StubServer.stop();
    }

    @Test
    public void filesPageCountsTheInstalledApps() throws Exception {
        assertTrue(tap(mWindow, "My Books"));
        assertTrue(tap(mWindow, "Book and app files"));
        assertTrue(tap(mWindow, "Count my apps"));
        assertEquals("0 apps installed", ShadowToast.getTextOfLatestToast());
        assertTrue(tap(mWindow, "Install the app file reading-notes.jam"));
        settle(3000);
        assertTrue(tap(mWindow, "Count my apps"));
        // The package's data: its title from the app file.
        assertEquals("1 apps installed, first: Reading Notes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasscodeVibrates() throws Exception {
        assertTrue(tap(mWindow, "Passcode"));
        PapyrusTextField code = find(((StoreViewBaseController) mMain.getTopmostPopupController()).getTopmostContentView(), PapyrusTextField.class);
        code.setText("1234");
        assertTrue(tap(mWindow, "Set as my passcode"));
        code.setText("9999");
        assertTrue(tap(mWindow, "Enter"));
        assertEquals(300, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
    }
}
