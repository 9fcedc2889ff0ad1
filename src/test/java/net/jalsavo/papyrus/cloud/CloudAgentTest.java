/*
 * Checks the requests CloudAgent builds and the failures it reports, against a JDK HttpServer on a
 * free local port with the agent's base URL under /cloud. Each test sets mStatus and mResponse,
 * calls the agent, then takes the request the server queued in mReceived and the callback the
 * delegate proxy queued in mCalls. The proxy hands out mSession and settings whose Cloud/BaseURL
 * points at that server.
 */
package net.jalsavo.papyrus.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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

/**
 * CloudAgent against a small HTTP server on 127.0.0.1 that records each request and answers with
 * the status and body the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAgentTest {
    /**
     * Fresh folder per test for the AppSettings below; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** What the server saw: method, path, raw query, Session-Key header, body. */
    private static class Received {
        String method;
        String path;
        String query;
        String sessionKey;
        String body;
    }

    private HttpServer mServer;
    private final BlockingQueue<Received> mReceived = new LinkedBlockingQueue<>();
    /**
     * Read on the server thread and set on the test thread, hence volatile; a value stays until
     * the test changes it, so every request in one test gets the same answer.
     */
    private volatile int mStatus = 200;
    private volatile String mResponse = "{}";

    /** Delegate callbacks: method name followed by the arguments. */
    private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();
    private volatile CloudSession mSession;
    private CloudAgent mAgent;

    @Before
    public void setUp() throws Exception {
        BaseKit.initialize(RuntimeEnvironment.getApplication());

        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            Received r = new Received();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            r.query = exchange.getRequestURI().getRawQuery();
            r.sessionKey = exchange.getRequestHeaders().getFirst("Session-Key");
            // The body is read in full before any response is sent.
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mReceived.add(r);

            byte[] out = mResponse.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The declared length is the byte count of the body, for example 8 for "not json".
            exchange.sendResponseHeaders(mStatus, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        mServer.start();

        // The actual port is known only after create, so the URL is built from getAddress().
        final String baseURL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/cloud";
        final AppSettings settings = new AppSettings(mFolder.newFolder().getPath(), null, null) {
            @Override
            public String getStringAtPath(String path) {
                // Only Cloud/BaseURL is replaced; every other path goes to the normal settings.
                if (path.equals("Cloud/BaseURL")) {
                    return baseURL;
                }
                return super.getStringAtPath(path);
            }
        };

        // Callbacks are queued in arrival order, and awaitCall takes them strictly in that order.
        CloudAgent.Delegate delegate = (CloudAgent.Delegate)Proxy.newProxyInstance(
                CloudAgent.Delegate.class.getClassLoader(),
                new Class<?>[]{CloudAgent.Delegate.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSessionForCloudAgent":
                            return mSession;
                        case "getSettingsForCloudAgent":
                            return settings;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "CloudAgentTest.Delegate";
                        default:
                            Object[] call = new Object[args.length + 1];
                            call[0] = method.getName();
                            System.arraycopy(args, 0, call, 1, args.length);
                            mCalls.add(call);
                            return null;
                    }
                });

        mAgent = new CloudAgent(null);
        mAgent.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Takes the next callback, waiting up to ten seconds, and fails if it has another name, so a
     * test must await callbacks in the order the agent sends them.
     */
    private Object[] awaitCall(String name) throws InterruptedException {
        Object[] call = mCalls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no delegate callback", call);
        assertEquals(name, call[0]);
        return call;
    }

    private Received awaitRequest() throws InterruptedException {
        Received r = mReceived.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", r);
        return r;
    }

    private static Map<String, Object> parse(String json) throws Exception {
        // Nested JSON objects come back as maps, which the user data test casts to Map.
        return new ObjectMapper().readValue(json, HashMap.class);
    }

    @Test
    public void unparsableBodyFailsWith501() throws Exception {
        // A 200 status with a body that is not JSON; the failure callback's second argument must
        // be 501.
        mResponse = "not json";
        mAgent.inquireUserInfo();

        Object[] call = awaitCall("cloudAgentDidFailToInquireUserInfoWithError");
        assertEquals(501, call[2]);
    }

    @Test
    public void failedPasswordResetReportsTheEmail() throws Exception {
        mStatus = 404;
        mAgent.resetPasswordForEmail("kim@example.com");

        Received r = awaitRequest();
        assertEquals("/cloud/users/password", r.path);
        assertEquals("kim@example.com", parse(r.body).get("email"));

        Object[] call = awaitCall("cloudAgentDidFailToResetPasswordForEmailWithError");
        // The callback's second argument is the email given and the third the server's status.
        assertEquals("kim@example.com", call[2]);
        assertEquals(404, call[3]);
    }

    @Test
    public void userDataRequestsReportFailures() throws Exception {
        // The user ID u1 must appear in the request path and the key k1 in the Session-Key header.
        mSession = new CloudSession("jalsavo", "u1", "k1");
        // Stays 500 for both the inquiry and the save below.
        mStatus = 500;

        mAgent.inquireUserDataForIdentifier("prefs");
        Received r = awaitRequest();
        assertEquals("GET", r.method);
        assertEquals("/cloud/u1/data/prefs", r.path);
        assertEquals("k1", r.sessionKey);
        Object[] call = awaitCall("cloudAgentDidFailToInquireUserDataForIdentifierWithError");
        assertEquals("prefs", call[2]);
        assertEquals(500, call[3]);

        HashMap<String, Object> data = new HashMap<>();
        data.put("theme", "dark");
        mAgent.saveUserDataForIdentifier(data, "prefs");
        r = awaitRequest();
        assertEquals("PUT", r.method);
        assertEquals("dark", ((Map<?, ?>)parse(r.body).get("data")).get("theme"));
        call = awaitCall("cloudAgentDidFailToSaveUserDataForIdentifierWithError");
        // The save callback's second argument equals the map saved, followed by the identifier and
        // the status.
        assertEquals(data, call[2]);
        assertEquals("prefs", call[3]);
        assertEquals(500, call[4]);
    }
}
