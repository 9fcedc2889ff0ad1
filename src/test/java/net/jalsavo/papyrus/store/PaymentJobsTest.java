package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.JalsavoBillingClient;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The store's payment jobs through MainStore against the stand-in server (stubs/server-data):
 * coupons, points recharge and memberships, for the member of accounts.json who starts with 500
 * coins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MainStore mStore;
    private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();
    private MainStore.StoreObserver mObserver;

    @Before
    public void setUp() throws Exception {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        mStore = MainStore.getMainStore();
        mStore.setSession(login());
        mObserver = record(MainStore.StoreObserver.class, mCalls, null);
        mStore.addObserver(mObserver);
    }

    @After
    public void tearDown() {
        mStore.removeObserver(mObserver);
        MainStore.releaseMainStore(mStore);
        StubServer.stop();
    }

    /** Lets the main looper's time pass until the condition holds, for at most ten seconds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A proxy that hands every call (name first, then the arguments) to the queue. */
    private static <T> T record(Class<T> type, final BlockingQueue<Object[]> calls, final Object settings) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().startsWith("getSettingsFor")) {
                return settings;
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            Object[] call = new Object[(args != null ? args.length : 0) + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    /** Waits for the first recorded call of that name and takes it. */
    private Object[] await(final String name) throws InterruptedException {
        final Object[][] found = new Object[1][];
        waitUntil(() -> {
            for (Object[] call : mCalls) {
                if (call[0].equals(name)) {
                    found[0] = call;
                    mCalls.remove(call);
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no " + name, found[0]);
        return found[0];
    }

    /** Logs the seeded member of accounts.json in through the cloud agent. */
    private CloudSession login() throws Exception {
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        CloudAgent agent = new CloudAgent(null);
        agent.setDelegate(record(CloudAgent.Delegate.class, calls, new AppSettings(mFolder.newFolder().getPath(), null, null)));
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "password");
        agent.loginViaChannel("jalsavo", credentials);
        waitUntil(() -> !calls.isEmpty());
        assertEquals("cloudAgentDidLoginViaChannel", calls.peek()[0]);
        return (CloudSession) calls.peek()[3];
    }

    /** The product as the app gets it to buy: queried, then priced once the payment server knows it. */
    private PricingProduct queryPricingProduct(String identifier) throws InterruptedException {
        final StoreProduct[] product = new StoreProduct[1];
        mStore.queryProductForIdentifier(identifier, false, result -> product[0] = (StoreProduct) result);
        waitUntil(() -> product[0] != null && mStore.getDefaultPricingProductForProduct(product[0]).canPurchase());
        PricingProduct pricing = mStore.getDefaultPricingProductForProduct(product[0]);
        assertTrue(identifier, pricing.canPurchase());
        return pricing;
    }

    private StorePoints queryCoins() throws InterruptedException {
        final StorePoints[] points = new StorePoints[1];
        mStore.queryPointsForIdentifier("pt_coin", result -> points[0] = (StorePoints) result);
        waitUntil(() -> points[0] != null);
        assertNotNull(points[0]);
        return points[0];
    }

    private static PointsInvoice getPointsInvoice(ArrayList<?> invoices) {
        for (Object invoice : invoices) {
            if (invoice instanceof PointsInvoice) {
                return (PointsInvoice) invoice;
            }
        }
        return null;
    }

    @Test
    public void exchangedCouponAddsItsPointsToTheBalance() throws Exception {
        StoreCoupon coupon = new StoreCoupon("SPRING-GIFT");

        mStore.exchangeCoupon(coupon);

        Object[] call = await("storeDidExchangeCoupon");
        assertTrue(call[2] == coupon);
        // 500 coins to start with (payment.json) and 50 from the coupon.
        assertEquals(550, getPointsInvoice((ArrayList<?>) call[3]).getPointsInfo().getTotalAmount());
        assertEquals(550, mStore.getPointsInfoForPoints(queryCoins()).getTotalAmount());
    }

    /**
     * A recharge is paid by card on the payment server's page, which the billing client's delegate
     * shows (the main screen in the app); here the test plays the browser: it loads the page the
     * app would load and hands back what the page's bridge holds.
     */
    @Test
    public void rechargePaidByCardAddsPointsToTheBalance() throws Exception {
        PricingProduct pricing = queryPricingProduct("p_coins_500");
        final String sessionKey = mStore.getSession().getSessionKey();
        JalsavoBillingClient.getSharedInstance().setDelegate((client, productId, done) -> done.run(payOnPage(productId, sessionKey)));
        StubServer.setPaid("p_coins_500", true);

        mStore.purchaseProduct(pricing.getProduct(), pricing);

        Object[] call = await("storeDidPurchaseProduct");
        assertEquals("p_coins_500", ((StoreProduct) call[2]).getIdentifier());
        assertEquals(1000, getPointsInvoice((ArrayList<?>) call[4]).getPointsInfo().getTotalAmount());
        assertEquals(1000, mStore.getPointsInfoForPoints(queryCoins()).getTotalAmount());
    }

    @Test
    public void membershipBoughtWithPointsIsValid() throws Exception {
        PricingProduct pricing = queryPricingProduct("p_club");
        ArrayList<StorePoints> pointsList = new ArrayList<>();
        pointsList.add(queryCoins());
        pricing.setPointsList(pointsList);
        final StoreMembership[] club = new StoreMembership[1];
        mStore.queryMembershipForIdentifier("m_club", result -> club[0] = (StoreMembership) result);
        waitUntil(() -> club[0] != null);
        assertFalse(mStore.isMembershipValid(club[0]));
        StubServer.setPaid("p_club", true);

        mStore.purchaseProduct(pricing.getProduct(), pricing);

        await("storeDidPurchaseProduct");
        assertTrue(mStore.isMembershipValid(club[0]));
        mStore.inquireMemberships();
        ArrayList<?> memberships = (ArrayList<?>) await("storeDidInquireMemberships")[2];
        assertEquals(1, memberships.size());
    }

    /** Loads the payment page and sends its form the way a browser does, then reads what its bridge hands over. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> payOnPage(String productId, String sessionKey) {
        try {
            String page = load("/web/payments/index.php?product_id=" + productId, sessionKey);
            Matcher order = Pattern.compile("name=\"order\" value=\"([^\"]*)\"").matcher(page);
            assertTrue(order.find());
            Matcher result = Pattern.compile("send\\('sendResult', '([^']*)'\\)").matcher(load("/web/payments/pay?order=" + order.group(1) + "&card=4111111111111111", null));
            assertTrue(result.find());
            return new ObjectMapper().readValue(URLDecoder.decode(result.group(1), "UTF-8"), HashMap.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String load(String path, String sessionKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.getBaseURL() + path).openConnection();
        if (sessionKey != null) {
            connection.setRequestProperty("Session-Key", sessionKey);
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
