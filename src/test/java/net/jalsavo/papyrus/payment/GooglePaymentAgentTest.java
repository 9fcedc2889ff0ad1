package net.jalsavo.papyrus.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Google Play billing here is the stand-in, which answers unpaid: the agent connects, but no
 * product can be bought and no purchase is restored.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentAgentTest {

    private final ArrayList<String> mEvents = new ArrayList<>();
    private HashMap<String, PaymentProduct> mProducts;
    private ArrayList<String> mInvalidIdentifiers;
    private ArrayList<ProductInvoice> mRestored;

    private final PaymentAgent.Delegate mDelegate = new PaymentAgent.Delegate() {
        public void paymentAgentDidReceiveProducts(PaymentAgent queue, HashMap<String, PaymentProduct> products, ArrayList<String> invalidIdentifiers) {
            mProducts = products;
            mInvalidIdentifiers = invalidIdentifiers;
            mEvents.add("products");
        }
        public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent queue, ArrayList<String> productIdentifiers, int error) {
            mEvents.add("productsFailed");
        }
        public void paymentAgentDidRestorePurchases(PaymentAgent queue, ArrayList<ProductInvoice> invoices) {
            mRestored = invoices;
            mEvents.add("restored");
        }
        public void paymentAgentDidFailToRestorePurchasesWithError(PaymentAgent queue, int error) {
            mEvents.add("restoreFailed");
        }
        public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent queue, String productID, StorePoints points, ArrayList<PaymentInvoice> invoices) {
            mEvents.add("purchased");
        }
        public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent queue, String productID, StorePoints points, int error) {
            mEvents.add("purchaseFailed");
        }
        public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent queue, ArrayList<String> productIDs, StorePoints points, ArrayList<PaymentInvoice> invoices) {
            mEvents.add("purchasedList");
        }
        public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent queue, ArrayList<String> productIDs, StorePoints points, int error) {
            mEvents.add("purchaseListFailed");
        }
    };

    /** Runs main-thread work until the event arrives; product answers pass a background queue. */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !mEvents.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no " + event + " in " + mEvents, mEvents.contains(event));
    }

    @Test
    public void setupSucceedsButNoProductIsOfferedAndNoPurchaseIsRestored() throws Exception {
        GooglePaymentAgent agent = new GooglePaymentAgent("google", "app");
        agent.setDelegate(mDelegate);

        final Object[] setup = new Object[1];
        agent.startSetupWithHandler(new RunBlock() {
            @Override
            public void run(Object arg) {
                setup[0] = arg;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, setup[0]);

        agent.queryProductsForIdentifiers(new ArrayList<>(Arrays.asList("p_gold", "coins_100")));
        waitFor("products");
        assertTrue(mProducts.isEmpty());
        assertEquals(Arrays.asList("p_gold", "coins_100"), mInvalidIdentifiers);

        agent.restorePurchases();
        waitFor("restored");
        assertTrue(mRestored.isEmpty());

        agent.restoreProcessingPurchases(new RunBlock() {
            @Override
            public void run(Object arg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agent.hasProcessingPurchases());
        assertFalse(mEvents.contains("purchased"));
    }
}
