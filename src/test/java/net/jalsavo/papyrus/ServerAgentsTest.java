/*
 * Starts StubServer on stubs/server-data and writes its settings.bon for the MainApp catalog, then
 * drives the store, cloud, payment, tracker and article agents against it. Every agent gets a
 * reflective delegate that answers session and settings requests and records all other callbacks
 * in mCalls as a name followed by the arguments. Each test starts an agent call and then uses
 * await, which scans mCalls for a callback name while idling the main looper. Tests that need a
 * member call login() first, which stores the returned CloudSession in mSession for every delegate
 * made afterwards.
 */
package net.jalsavo.papyrus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.article.ArticleAgent;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.tracker.TrackRecord;
import net.jalsavo.papyrus.tracker.TrackerAgent;

import stubserver.StubServer;

/**
 * The app's own agents against the stand-in server (stubs/host/stubserver) serving
 * stubs/server-data, pointed at it the way the app is: the MainApp catalog's settings.bon in its
 * data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAgentsTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; it holds the AppSettings
     * folder and every file the downloads write.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Delegate callbacks: method name followed by the arguments. */
    private final List<Object[]> mCalls = new ArrayList<>();
    /**
     * Returned by the delegate proxy for every getSettingsFor... call; rooted in the temporary
     * folder rather than any app folder.
     */
    private AppSettings mSettings;
    /**
     * Null until login() runs, so agents in tests that skip login get no session; volatile because
     * the proxy may read it on a thread other than the test thread that set it.
     */
    private volatile CloudSession mSession;

    @Before
    public void setUp() throws Exception {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        mSettings = new AppSettings(mFolder.newFolder().getPath(), null, null);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp and stops it here.
        StubServer.stop();
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** A delegate that hands out the session and settings and records every other call. */
    private <T> T delegate(final Class<T> type) {
        // The handler matches by name prefix, so any getSessionFor... or getSettingsFor... method
        // of any delegate interface gets mSession or mSettings. hashCode, equals and toString are
        // answered by identity and name, so the agent can store and compare the delegate without
        // those calls being recorded.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("getSessionFor")) {
                return mSession;
            } else if (name.startsWith("getSettingsFor")) {
                return mSettings;
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("toString")) {
                return type.getSimpleName();
            }
            // Slot 0 holds the method name and slot i the i-th argument, so await(...)[3] is a
            // callback's third argument; args is null for methods without parameters.
            Object[] call = new Object[(args != null ? args.length : 0) + 1];
            call[0] = name;
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            // Callbacks may come on agent threads while await reads on the test thread, so every
            // access to mCalls takes its lock.
            synchronized (mCalls) {
                mCalls.add(call);
            }
            // A boolean callback must get a non-null Boolean or the proxy call fails on unboxing,
            // so it gets false; every other recorded call gets null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    /** Waits for the first recorded call of that name (other calls are kept) and takes it. */
    private Object[] await(String name) throws InterruptedException {
        // Checks up to 400 times with a 25 ms sleep between, about ten seconds, before failing
        // with the names still recorded.
        for (int i = 0; i < 400; i++) {
            synchronized (mCalls) {
                for (Object[] call : mCalls) {
                    if (call[0].equals(name)) {
                        // Removing inside the for-each is allowed here only because the method
                        // returns at once, before the iterator advances again.
                        mCalls.remove(call);
                        return call;
                    }
                }
            }
            // Runs the tasks posted to the Robolectric main looper, so callbacks delivered on the
            // main thread reach the proxy between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        throw new AssertionError("no callback " + name + "; got " + names());
    }

    /**
     * Joins the names of calls not yet taken, each followed by a space, for the timeout message.
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        synchronized (mCalls) {
            for (Object[] call : mCalls) {
                sb.append(call[0]).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Same ten-second budget as await: 400 polls of 25 ms each, idling the main looper after each
     * empty poll so results posted to the main thread can arrive.
     */
    private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T value = queue.poll(25, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no result");
    }

    private CloudAgent newCloudAgent() {
        // Each call builds a new agent with its own recording delegate; all of them share mCalls,
        // mSession and mSettings.
        CloudAgent agent = new CloudAgent(null);
        agent.setDelegate(delegate(CloudAgent.Delegate.class));
        return agent;
    }

    private static HashMap<String, Object> credentials(String email, String password) {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        return credentials;
    }

    /** Logs the seeded member of accounts.json in and keeps the session for the other agents. */
    private CloudSession login() throws InterruptedException {
        newCloudAgent().loginViaChannel("jalsavo", credentials("reader@example.com", "password"));
        // The login callback's third argument is the session; keeping it in mSession lets every
        // later delegate hand it out.
        mSession = (CloudSession) await("cloudAgentDidLoginViaChannel")[3];
        return mSession;
    }

    // ------------------------------------------------------------------------------------------
    // Store

    /** A free book's download is ReadBookTest's; a book not bought is refused and leaves no file. */
    @Test
    public void storeAgentIsRefusedAnUnboughtBook() throws Exception {
        // No login here, so the delegate has no session to give the store agent.
        StoreAgent agent = new StoreAgent("jalsavo", null);
        agent.setDelegate(delegate(StoreAgent.Delegate.class));
        StoreItem paid = new StoreItem("item-2", "The Second Book", null, new HashMap<String, Object>());
        File paidPath = new File(mFolder.getRoot(), "item-2.zip");

        agent.downloadItem(paid, "normal", paidPath.getPath(), null, null);
        Object[] call = await("storeAgentDidFailToDownloadItemWithError");
        // The callback's second argument is the very item passed in, checked by identity, and its
        // third is the status 401.
        assertTrue(call[2] == paid);
        assertEquals(401, call[3]);
        assertFalse(paidPath.exists());
    }

    // ------------------------------------------------------------------------------------------
    // Cloud

    @Test
    public void cloudAgentSavesMarksThatComeBackOnInquiry() throws Exception {
        // Logs in first so both the save and the inquiry run with a session.
        login();
        CloudAgent agent = newCloudAgent();
        CloudItem item = new CloudItem("item-1");
        PapyrusBookmark bookmark = new PapyrusBookmark();
        bookmark.setLocation(42);
        ArrayList<PapyrusMark> marks = new ArrayList<>();
        marks.add(bookmark);

        agent.saveMarksForItem(marks, item, 0);
        // The save callback's fourth argument must be 1.
        assertEquals(1, await("cloudAgentDidSaveMarksForItem")[4]);

        // Same item and same 0 as the save; the inquiry's second argument is the list read back,
        // holding the one bookmark with its location 42.
        agent.inquireMarksForItem(item, 0);
        Object[] call = await("cloudAgentDidInquireMarksForItem");
        ArrayList<?> received = (ArrayList<?>) call[2];
        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof PapyrusBookmark);
        assertEquals(42, ((PapyrusMark) received.get(0)).getLocation());
        assertEquals(1, call[4]);
    }

    // ------------------------------------------------------------------------------------------
    // Payment

    @Test
    public void paymentAgentConsumesPointsThatTheInquiryThenReports() throws Exception {
        login();
        JalsavoPaymentAgent agent = new JalsavoPaymentAgent("jalsavo", null);
        agent.setDelegate(delegate(JalsavoPaymentAgent.Delegate.class));
        StorePoints coins = new StorePoints("pt_coin", "Coins", new HashMap<String, Object>());

        // 500 coins to start with (payment.json).
        agent.consumePoints(coins, 120);
        // The invoice is the third argument; 500 - 120 leaves a total of 380.
        PointsInvoice invoice = (PointsInvoice) await("paymentAgentDidConsumePoints")[3];
        assertEquals(380, invoice.getPointsInfo().getTotalAmount());

        agent.inquirePointsForIdentifier("pt_coin");
        // Reading 380 again through a separate inquiry shows the server kept the consumption
        // rather than the agent only reporting it.
        invoice = (PointsInvoice) await("paymentAgentDidInquirePointsForIdentifier")[3];
        assertEquals(380, invoice.getPointsInfo().getTotalAmount());
    }

    // ------------------------------------------------------------------------------------------
    // Tracker and article

    @Test
    public void trackerAgentSavesTracksThatShowInTheStats() throws Exception {
        CloudSession session = login();
        TrackerAgent agent = new TrackerAgent(null);
        agent.setDelegate(delegate(TrackerAgent.Delegate.class));
        TrackRecord track = new TrackRecord();
        // The track carries the user ID of the session just logged in.
        track.setUser(session.getUserID());
        track.setItem("item-1");
        track.setDuration(90);
        ArrayList<TrackRecord> tracks = new ArrayList<>();
        tracks.add(track);

        agent.saveTrackList(tracks);
        await("trackerAgentDidSaveTrackList");

        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The stats come through a callback rather than the delegate; results::add queues them and
        // take waits for them.
        agent.queryUserStatsForPeriod("week", new NSRange(0, 10), results::add);
        Map<?, ?> stats = (Map<?, ?>) take(results);
        // The total matches the duration of the one track saved above, 90.
        assertEquals(90, ((Number) stats.get("total-time")).intValue());
    }

    /** An article's download is ReadersTest's; one the server doesn't hold fails with its status. */
    @Test
    public void articleAgentReportsAMissingArticle() throws Exception {
        ArticleAgent agent = new ArticleAgent(null);
        agent.setDelegate(delegate(ArticleAgent.Delegate.class));

        agent.downloadArticle("no-such-article", new File(mFolder.getRoot(), "none.zip").getPath());
        // An identifier the server does not hold; the failure callback's third argument is the
        // status 404.
        assertEquals(404, await("articleAgentDidFailToDownloadArticleWithError")[3]);
    }

    /** A download whose temp file holds the article's first half goes on from there to the whole article. */
    @Test
    public void articleAgentResumesAPartialDownload() throws Exception {
        ArticleAgent agent = new ArticleAgent(null);
        agent.setDelegate(delegate(ArticleAgent.Delegate.class));
        byte[] zip = StubServer.zip(new File("stubs/server-data/articles/article-1"));
        File path = new File(mFolder.getRoot(), "article-1.zip");
        // Integer halving: a 1001-byte zip would put its first 500 bytes into article-1.zip.tmp
        // beside the target path.
        Files.write(new File(path.getPath() + ".tmp").toPath(), Arrays.copyOf(zip, zip.length / 2));

        agent.downloadArticle("article-1", path.getPath());
        await("articleAgentDidFinishDownloadArticle");
        // Only a file equal to the whole zip passes, so a download that lost or repeated bytes
        // after the first half fails here.
        assertArrayEquals(zip, Files.readAllBytes(path.toPath()));
    }
}
