package net.jalsavo.papyrus.store;

import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import browser.ShadowWebView;
import net.jalsavo.baseapp.AppStart;
import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.baseapp.PaymentViewBaseController;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.superapp.paymentview.PaymentProcessView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The store's payment jobs in the app started as Android starts it, against the stand-in server
 * (stubs/server-data): coupons, points recharge and memberships, for the member of accounts.json
 * who starts with 500 coins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private MainViewBaseController mMain;
    private MainStore mStore;

    @Before
    public void startApp() throws Exception {
        mMain = AppStart.startApp().get();
        AppStart.signIn(mMain);
        mStore = mMain.getMainStore();
    }

    @After
    public void stopServer() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** The member's coins as the store holds them. */
    private long coins() throws InterruptedException {
        StorePoints[] coins = new StorePoints[1];
        mStore.queryPointsForIdentifier("pt_coin", result -> coins[0] = (StorePoints) result);
        // the server's answer, on another thread
        settleUntil(() -> coins[0] != null && mStore.getPointsInfoForPoints(coins[0]) != null);
        return mStore.getPointsInfoForPoints(coins[0]).getTotalAmount();
    }

    @Test
    public void exchangedCouponAddsItsPointsToTheBalance() throws Exception {
        mStore.exchangeCoupon(new StoreCoupon("SPRING-GIFT"));
        settle(2000);

        // 500 coins to start with (payment.json) and 50 from the coupon.
        assertEquals(550, coins());
    }

    /**
     * A recharge is paid by card: the app's purchase link, its prompt, the payment page's Pay link
     * and the card form the payment server serves in the app's web view, whose answer the app's
     * bridge takes.
     */
    @Test
    public void rechargePaidByCardAddsPointsToTheBalance() throws Exception {
        StubServer.setPaid("p_coins_500", true);
        AppStart.purchase(mMain, "p_coins_500");

        HashMap<String, Object> card = new HashMap<>();
        card.put("method", "card");
        ((PaymentViewBaseController) mMain.getTopmostSubViewController()).didFireAction("payment", null, new PapyrusDataActionParams(card));
        settle(2000);
        ShadowWebView page = Shadow.extract(AppStart.find(AppStart.find(mMain.getWindow().getDecorView(), PaymentProcessView.class), WebView.class));
        // the card form, fetched from the payment server and shown from another thread
        settleUntil(() -> page.type("card", "4111111111111111"));
        // Back asks whether to stop; the payment ends while the question is open, and its Stop
        // then finds no payment to stop.
        mMain.onBackPressed();
        Dialog stop = ShadowDialog.getLatestDialog();
        page.click("Pay");
        settle(3000);
        stop.findViewById(android.R.id.button1).performClick();
        settle(500);

        assertEquals(1000, coins());
    }

    @Test
    public void membershipBoughtWithPointsIsValid() throws Exception {
        StoreProduct[] product = new StoreProduct[1];
        StoreMembership[] club = new StoreMembership[1];
        mStore.queryProductForIdentifier("p_club", false, result -> product[0] = (StoreProduct) result);
        mStore.queryMembershipForIdentifier("m_club", result -> club[0] = (StoreMembership) result);
        settleUntil(() -> product[0] != null && club[0] != null);
        PricingProduct pricing = mStore.getDefaultPricingProductForProduct(product[0]);
        // As the app does before it buys: the payment server prices the product first.
        settleUntil(pricing::canPurchase);
        ArrayList<StorePoints> pointsList = new ArrayList<>();
        mStore.queryPointsForIdentifier("pt_coin", result -> pointsList.add((StorePoints) result));
        settleUntil(() -> !pointsList.isEmpty());
        pricing.setPointsList(pointsList);
        assertFalse(mStore.isMembershipValid(club[0]));
        StubServer.setPaid("p_club", true);

        mStore.purchaseProduct(pricing.getProduct(), pricing);
        settleUntil(() -> mStore.isMembershipValid(club[0]));

        assertTrue(mStore.isMembershipValid(club[0]));
        // The payment server holds it too: asked again, it gives it back.
        mStore.removeAllSubscriptionInfos();
        mStore.inquireMemberships();
        settleUntil(() -> mStore.isMembershipValid(club[0]));
        assertTrue(mStore.isMembershipValid(club[0]));
    }
}
