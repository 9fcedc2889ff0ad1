package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BKBiometricManager;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The passcode lock: with a passcode set on the passcode page and the screen lock on, coming back
 * to the app brings up the lock page, a link opened meanwhile waits, a wrong code lets nothing
 * through and the right code unlocks, so the waiting link opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    private static PapyrusDataActionParams code(String passcode) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("passcode", passcode);
        values.put("salt", "passcode");
        return new PapyrusDataActionParams(values);
    }

    @Test
    public void lockPageAsksForTheCodeAndOnlyTheRightOneUnlocks() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        String passcodeSubView = main.getSubViewForType("passcode");
        String noticeSubView = main.getSubViewForType("notice");

        // The passcode page registers the code; the settings page turns the screen lock on.
        main.performActionWithParams("passcode", new PapyrusDataActionParams(new HashMap<String, Object>()), null, null);
        settle(500);
        PasscodeViewBaseController page = (PasscodeViewBaseController) main.getTopmostPopupController();
        page.didFireAction("register", null, code("1234"));
        main.dismissPopupViewController();
        main.getUserSettings().setScreenLockEnabled(true);
        settle(500);

        // Away and back: the lock page comes up, and a link opened now waits behind it.
        activity.pause().stop();
        activity.restart().start().resume();
        settle(500);
        assertTrue(main.isPopupControllerForSubViewPresented(passcodeSubView));
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jjang://app?action=notice")));
        settle(500);
        PasscodeViewBaseController lock = (PasscodeViewBaseController) main.getTopmostPopupController();
        assertEquals(passcodeSubView, lock.getSubView());

        lock.didFireAction("verify", null, code("0000"));
        settle(500);
        assertFalse(main.isPopupControllerForSubViewPresented(noticeSubView));

        lock.didFireAction("verify", null, code("1234"));
        settle(2000);
        assertTrue(main.isPopupControllerForSubViewPresented(noticeSubView));
    }

    /** A link while the reader shows waits behind the lock page, as one while the home screen shows does. */
    @Test
    public void linkWhileTheReaderShowsWaitsBehindTheLockPage() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        main.getUserSettings().setPasscode("1234", "passcode");
        main.getUserSettings().setScreenLockEnabled(true);
        String noticeSubView = main.getSubViewForType("notice");
        AppStart.signIn(main);
        // The reader over the main activity; the link goes to the main activity, which finishes the reader.
        ActivityController<? extends android.app.Activity> reader = AppStart.openItem(main, "item-1");
        activity.pause().stop();
        reader.pause().stop().destroy();
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jjang://app?action=notice")));
        activity.restart().start().resume();
        settle(500);
        assertEquals(main.getSubViewForType("passcode"), main.getTopmostPopupController().getSubView());
        PasscodeViewBaseController lock = (PasscodeViewBaseController) main.getTopmostPopupController();
        lock.didFireAction("verify", null, code("0000"));
        settle(500);
        assertFalse(main.isPopupControllerForSubViewPresented(noticeSubView));
        lock.didFireAction("verify", null, code("1234"));
        assertTrue(AppStart.settleUntil(() -> main.isPopupControllerForSubViewPresented(noticeSubView)));
    }

    /** The passcode page left open unlocked is the lock when the app comes back: its Close asks for the code. */
    @Test
    public void passcodePageLeftUnlockedLocksWhenTheAppComesBack() throws Exception {
        ActivityController<? extends MainViewBaseController> activity = AppStart.startApp();
        MainViewBaseController main = activity.get();
        View window = main.getWindow().getDecorView();
        main.getUserSettings().setScreenLockEnabled(true);
        assertTrue(AppStart.tap(window, "Passcode"));
        AppStart.find(((StoreViewBaseController) main.getTopmostPopupController()).getTopmostContentView(), PapyrusTextField.class).setText("1234");
        assertTrue(AppStart.tap(window, "Set as my passcode"));
        // the page's script sets it from its own thread, and says so
        AppStart.settleUntil(() -> "Passcode set".equals(ShadowToast.getTextOfLatestToast()));
        activity.pause().stop();
        activity.restart().start().resume();
        settle(500);
        assertTrue(AppStart.tap(window, "Close"));
        assertTrue(main.isPopupControllerForSubViewPresented(main.getSubViewForType("passcode")));
    }

    /** The passcode page's biometric prompt cancelled is no wrong passcode: nothing vibrates. */
    @Test
    public void cancelledBiometricPromptIsNoWrongPasscode() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.getUserSettings().setPasscode("1234", "passcode");
        View window = main.getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Passcode"));
        assertTrue(AppStart.tap(window, "Use biometrics"));
        BKBiometricManager.getSharedInstance().onAuthenticationError(13, "Cancel");
        settle(1500);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
    }
}
