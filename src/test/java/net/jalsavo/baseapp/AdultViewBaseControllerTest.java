package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static net.jalsavo.baseapp.AppStart.settle;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The adult verification job: the adult page's Verify slides up the verify view, which loads the
 * verification page of the adult server named in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultViewBaseControllerTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void verifyLoadsTheAdultServersVerificationPage() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();

        main.performActionWithParams("adult", new PapyrusDataActionParams(new HashMap<String, Object>()), null, null);
        settle(500);
        AdultViewBaseController adult = (AdultViewBaseController) main.getTopmostPopupController();
        adult.didFireAction("verify", null, new PapyrusDataActionParams(new HashMap<String, Object>()));
        settle(500);

        AdultVerifyBaseView verifyView = AppStart.find(adult.getRootView(), AdultVerifyBaseView.class);
        assertNotNull(verifyView);
        assertEquals(StubServer.getBaseURL() + "/adult/adult", verifyView.getWebView().getUrl());
    }
}
