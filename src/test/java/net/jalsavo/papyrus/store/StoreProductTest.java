package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.jalsavo.papyrus.payment.PaymentProduct;

import org.junit.Test;

/**
 * StoreProduct's payment products, which the payment agent's worker thread sets
 * (StoreAgent.paymentAgentDidReceiveProducts) while the main thread polls them
 * (MainViewBaseController.tryToPurchaseProductUntilTimeout).
 */
public class StoreProductTest {

    /**
     * A poll that comes while the product is being set sees either no product or one with its
     * owner, never an owner-less one (whose isFreeOfCharge threw when opening a book).
     */
    @Test
    public void aPaymentProductIsSeenOnlyWithItsOwner() {
        final StoreProduct product = new StoreProduct("p_book", new ArrayList<>(Arrays.asList("jalsavo")),
                false, null, new HashMap<String, Object>());
        PaymentProduct paymentProduct = new PaymentProduct("p_book") {
            @Override
            public void setOwner(StoreProduct owner) {
                // The main thread's poll, as it may run between the worker thread's steps.
                if (product.canPurchaseInStore("jalsavo")) {
                    assertFalse(product.getPaymentProductForStore("jalsavo").isFreeOfCharge());
                }
                super.setOwner(owner);
            }
        };

        product.setPaymentProduct(paymentProduct, "jalsavo");

        assertSame(product, product.getPaymentProductForStore("jalsavo").getOwner());
    }
}
