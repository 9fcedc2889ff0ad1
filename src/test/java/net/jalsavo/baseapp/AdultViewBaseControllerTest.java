package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.fennenia.jjang.LaunchScreenViewController;
import stubserver.StubServer;

/**
 * The adult verification job: the adult page's Verify slides up the verify view, which loads the
 * verification page of the adult server named in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultViewBaseControllerTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static AdultVerifyBaseView findVerifyView(View view) {
        if (view instanceof AdultVerifyBaseView) return (AdultVerifyBaseView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdultVerifyBaseView found = findVerifyView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void verifyLoadsTheAdultServersVerificationPage() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        Robolectric.buildActivity(LaunchScreenViewController.class).setup();
        settle(3000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainViewBaseController main = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(MainViewBaseController.class), started).setup().get();
        settle(3000);

        main.performActionWithParams("adult", new PapyrusDataActionParams(new HashMap<String, Object>()), null, null);
        settle(500);
        AdultViewBaseController adult = (AdultViewBaseController) main.getTopmostPopupController();
        adult.didFireAction("verify", null, new PapyrusDataActionParams(new HashMap<String, Object>()));
        settle(500);

        AdultVerifyBaseView verifyView = findVerifyView(adult.getRootView());
        assertNotNull(verifyView);
        assertEquals(StubServer.getBaseURL() + "/adult/adult", verifyView.getWebView().getUrl());
    }
}
