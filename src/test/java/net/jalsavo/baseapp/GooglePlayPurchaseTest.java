package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** With Google Play as the catalog's default store, the app sells through Play's billing. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /**
     * The Second Book bought through its purchase link and prompt: Play's console has it, the app
     * launches its purchase flow, and Play answers that billing is unavailable.
     */
    @Test
    public void purchaseThroughGooglePlayIsAnsweredUnpaid() throws Exception {
        MainViewBaseController main = AppStart.startApp("google").get();
        AppStart.signIn(main);

        List<Object> errors = AppStart.purchase(main, "p_item-2");
        // the store's answer, on another thread
        AppStart.settleUntil(() -> !errors.isEmpty());

        // BILLING_UNAVAILABLE, and nothing bought.
        assertEquals(List.of(3), errors);
        assertFalse(main.getMainStore().isProductPurchased(main.getMainStore().getProductForIdentifier("p_item-2")));
    }
}
