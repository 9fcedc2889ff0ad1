package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusDataActionParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The adult verification job: the adult page's Verify slides up the verify view, which loads the
 * verification page of the adult server named in the settings; its verified answer closes the view
 * and verifies the store.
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

        // The page's answer of a verified identity closes the view and the store takes it.
        assertFalse(main.getMainStore().isAdultVerified());
        verifyView.webViewBridgeSendResult(null, "%7B%22status_code%22%3A%22200%22%7D");
        settle(500);
        assertTrue(main.getMainStore().isAdultVerified());
        assertNull(AppStart.find(adult.getRootView(), AdultVerifyBaseView.class));
    }

    /** The verification page is asked for with the app's ID and the member's session, as the store's requests are. */
    @Test
    public void verificationRequestCarriesTheAppIDAndTheSession() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);

        main.performActionWithParams("adult", new PapyrusDataActionParams(new HashMap<String, Object>()), null, null);
        settle(500);
        AdultViewBaseController adult = (AdultViewBaseController) main.getTopmostPopupController();
        HashMap<String, String> headers = adult.getAdultRequest().getURLRequest().getAllHTTPHeaderField();

        assertEquals(PapyrusAppInfo.getSharedInfo().getAppID(), headers.get("App-Identifier"));
        assertEquals(main.getMainCloud().getSession().getSessionKey(), headers.get("Session-Key"));
    }
}
