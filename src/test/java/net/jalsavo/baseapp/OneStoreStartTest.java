package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * With ONE store as the catalog's default store, the app starts and sets up ONE store's in-app
 * payment, which reads its API version from the manifest, and sells through it.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreStartTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void appStartsWithOneStoreAsItsStore() throws Exception {
        MainViewBaseController main = AppStart.startApp("onestore").get();

        assertEquals("onestore", main.getMainStore().getDefaultStore());
        HashMap<String, PaymentAgent> agents = new HashMap<>();
        for (PaymentAgent agent : main.getMainStore().getPaymentAgents()) {
            agents.put(agent.getStore(), agent);
        }
        // A store whose setup fails is disabled and no longer listed.
        assertTrue(agents.get("onestore") instanceof OneStorePaymentAgent);
        assertFalse(main.isFinishing());
    }

    /**
     * The Second Book bought through its purchase link and prompt: ONE store's console has it, the
     * app sends the payment request, and ONE store refuses it.
     */
    @Test
    public void purchaseThroughOneStoreIsAnsweredUnpaid() throws Exception {
        MainViewBaseController main = AppStart.startApp("onestore").get();
        AppStart.signIn(main);

        List<Object> errors = AppStart.purchase(main, "p_item-2");
        // the store's answer, on another thread
        AppStart.settleUntil(() -> !errors.isEmpty());

        // The payment request's refusal, and nothing bought.
        assertEquals(List.of(1), errors);
        assertFalse(main.getMainStore().isProductPurchased(main.getMainStore().getProductForIdentifier("p_item-2")));
    }
}
