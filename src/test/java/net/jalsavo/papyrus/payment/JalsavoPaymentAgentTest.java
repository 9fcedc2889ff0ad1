/*
 * Checks the purchase requests JalsavoPaymentAgent sends and the invoices it builds from the
 * answer, against a JDK HttpServer on a free local port with the agent's base URL under /pay. The
 * delegate proxy gives a fixed session and settings pointing at that server and queues every other
 * callback in mCalls. Each test sets mStatus or mResponse, calls purchaseProductList, then reads
 * the queued request and the queued callback.
 */
package net.jalsavo.papyrus.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * JalsavoPaymentAgent against a small HTTP server on 127.0.0.1 that records each request and
 * answers with the status and body the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class JalsavoPaymentAgentTest {
    /**
     * Fresh folder per test for the AppSettings below; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    /**
     * Queued by the server's handler thread as requests arrive; a test polls it with a ten-second
     * limit.
     */
    private final BlockingQueue<String[]> mReceived = new LinkedBlockingQueue<>();
    /**
     * Set on the test thread and read on the server thread, hence volatile.
     */
    private volatile int mStatus = 200;
    private volatile String mResponse = "{}";

    private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();
    private JalsavoPaymentAgent mAgent;

    @Before
    public void setUp() throws Exception {
        BaseKit.initialize(RuntimeEnvironment.getApplication());

        // Port 0 lets the system pick a free port; the URL below reads the one it chose.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // method, path, Session-Key, body
            mReceived.add(new String[]{
                    exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Session-Key"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});

            byte[] out = mResponse.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(mStatus, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        mServer.start();

        final String baseURL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay";
        final AppSettings settings = new AppSettings(mFolder.newFolder().getPath(), null, null) {
            @Override
            public String getStringAtPath(String path) {
                // Only Payment/BaseURL is replaced; every other path goes to the normal settings.
                if (path.equals("Payment/BaseURL")) {
                    return baseURL;
                }
                return super.getStringAtPath(path);
            }
        };
        // A fixed session with no login: u1 must show up in the request path and k1 in the
        // Session-Key header.
        final CloudSession session = new CloudSession("jalsavo", "u1", "k1");

        JalsavoPaymentAgent.Delegate delegate = (JalsavoPaymentAgent.Delegate)Proxy.newProxyInstance(
                JalsavoPaymentAgent.Delegate.class.getClassLoader(),
                new Class<?>[]{JalsavoPaymentAgent.Delegate.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSessionForPaymentAgent":
                            return session;
                        case "getSettingsForPaymentAgent":
                            return settings;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "JalsavoPaymentAgentTest.Delegate";
                        default:
                            // Slot 0 holds the method name and slot i the i-th argument.
                            Object[] call = new Object[args.length + 1];
                            call[0] = method.getName();
                            System.arraycopy(args, 0, call, 1, args.length);
                            mCalls.add(call);
                            return null;
                    }
                });

        mAgent = new JalsavoPaymentAgent("jalsavo", null);
        mAgent.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Takes the next callback within ten seconds and fails if it has another name, so callbacks
     * must be awaited in the order they are sent.
     */
    private Object[] awaitCall(String name) throws InterruptedException {
        Object[] call = mCalls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no delegate callback", call);
        assertEquals(name, call[0]);
        return call;
    }

    @Test
    public void purchaseListRoundTripYieldsInvoices() throws Exception {
        // The dates are in seconds, and expired_at lies one day (86400 s) after now, so the
        // membership is still valid when the test checks it.
        long now = System.currentTimeMillis() / 1000;
        // One product, one membership and one points entry, each tied to p1.
        mResponse = "{\"products\":[{\"product_id\":\"p1\",\"purchase_info\":{\"receipt\":\"r-1\",\"type\":\"normal\",\"created_at\":" + now + "}}],"
                + "\"memberships\":[{\"membership_id\":\"m1\",\"product_id\":\"p1\",\"subscription_info\":{\"created_at\":" + now
                + ",\"expired_at\":" + (now + 86400) + ",\"membership_number\":\"N-1\"}}],"
                + "\"points\":[{\"points_id\":\"pt1\",\"product_id\":\"p1\",\"points_info\":{\"amount\":-100,\"total_amount\":250}}]}";

        ArrayList<PaymentProduct> products = new ArrayList<>();
        products.add(new JalsavoProduct("p1", new HashMap<String, Object>()));
        StorePoints points = new StorePoints("pt1", "Coins", new HashMap<String, Object>());

        mAgent.purchaseProductList(products, points);

        String[] r = mReceived.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", r);
        assertEquals("POST", r[0]);
        assertEquals("/pay/u1/purchases", r[1]);
        assertEquals("k1", r[2]);
        Map<?, ?> body = new ObjectMapper().readValue(r[3], HashMap.class);
        // The body lists the product identifiers and the points identifier.
        assertEquals(Arrays.asList("p1"), body.get("products"));
        assertEquals("pt1", body.get("points_id"));

        Object[] call = awaitCall("paymentAgentDidPurchaseProductListForIdentifiers");
        // The callback gets the identifier list, the very StorePoints object passed in and the
        // invoice list.
        assertEquals(Arrays.asList("p1"), call[2]);
        assertTrue(call[3] == points);
        ArrayList<?> invoices = (ArrayList<?>)call[4];
        // One invoice per entry, in the order product, membership, points.
        assertEquals(3, invoices.size());

        ProductInvoice productInvoice = (ProductInvoice)invoices.get(0);
        assertEquals("p1", productInvoice.getIdentifier());
        assertEquals("r-1", productInvoice.getPurchaseInfo().getReceipt());
        // The response holds no store field; both the agent and the session were created with
        // "jalsavo".
        assertEquals("jalsavo", productInvoice.getPurchaseInfo().getStore());

        MembershipInvoice membershipInvoice = (MembershipInvoice)invoices.get(1);
        assertEquals("membership", membershipInvoice.getKind());
        assertEquals("N-1", membershipInvoice.getSubscriptionInfo().getNumber());
        assertTrue(membershipInvoice.getSubscriptionInfo().isValid());

        PointsInvoice pointsInvoice = (PointsInvoice)invoices.get(2);
        // Amount -100 and total 250 are copied from points_info.
        assertEquals(-100, pointsInvoice.getAmount());
        assertEquals(250, pointsInvoice.getPointsInfo().getTotalAmount());
    }

    @Test
    public void purchaseListFailureReportsStatus() throws Exception {
        // Only the status matters here; the body stays "{}".
        mStatus = 500;
        ArrayList<PaymentProduct> products = new ArrayList<>();
        products.add(new JalsavoProduct("p1", new HashMap<String, Object>()));

        // Null points are allowed; the request still goes out and the failure is reported.
        mAgent.purchaseProductList(products, null);

        Object[] call = awaitCall("paymentAgentDidFailToPurchaseProductListForIdentifiersWithError");
        assertEquals(Arrays.asList("p1"), call[2]);
        // The status is the callback's fourth argument.
        assertEquals(500, call[4]);
    }
}
