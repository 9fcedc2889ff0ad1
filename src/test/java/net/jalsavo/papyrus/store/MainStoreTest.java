/*
 * Runs MainStore against a local StubServer serving stubs/server-data, which each test gets fresh
 * from setUp and loses in tearDown. setUp writes the server's settings into the MainApp catalog's
 * data folder, so the store finds its servers as the app does. Server answers come back on other
 * threads, so waitUntil idles the main looper until a condition holds. record turns a callback
 * interface into a proxy that queues the arguments of one method, which lets login capture a
 * CloudSession and lets a test catch a purchase failure. The tests cover a catalog update, a
 * purchase answered as unpaid, and a purchase file edited on disk.
 */
package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.payment.JalsavoProduct;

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
 * MainStore against the stand-in server (stubs/host/stubserver) serving stubs/server-data, pointed
 * at it the way the app is: the MainApp catalog's settings.bon in its data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStoreTest {
    /**
     * A fresh folder for each test, deleted afterwards; login roots its AppSettings here, so no
     * settings carry over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // BaseKit is initialized with the Robolectric application before any catalog data path is
        // asked for in the next two lines.
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        StubServer.start(new File("stubs/server-data"));
        // The settings.bon written here is the file the store reads to find the server's
        // addresses.
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
    }

    @After
    public void tearDown() {
        // Stopping the server lets the next test's setUp start a new one.
        StubServer.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give the ten-second bound. The loop stops as soon as the condition
        // holds and returns even if it never does, so each caller asserts on its own afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One last idle runs anything posted to the main looper just as the condition became true.
        ShadowLooper.idleMainLooper();
    }

    /** A proxy of the interface that hands calls of that name to the queue and answers the rest with defaults. */
    private static <T> T record(Class<T> type, final String name, final BlockingQueue<Object[]> calls, final Object settings) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals(name)) {
                // The matched call's arguments are queued whole, and the call returns null, which
                // suits the void callbacks recorded here.
                calls.add(args);
            } else if (method.getName().startsWith("getSettingsFor")) {
                // Every getSettingsFor... call gets the given settings object: the login's
                // AppSettings, or null for the store observer.
                return settings;
            } else if (method.getName().equals("hashCode")) {
                // hashCode and equals go by identity, so the proxy can be added to a collection
                // and later found and removed, as removeObserver needs.
                return System.identityHashCode(proxy);
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            // A primitive boolean result must not be null, so it is answered false; every other
            // call gets null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    /** Logs the seeded member of accounts.json in through the cloud agent. */
    private CloudSession login() throws Exception {
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        CloudAgent agent = new CloudAgent(null);
        // Only cloudAgentDidLoginViaChannel is recorded; the other delegate calls fall through to
        // the defaults above.
        agent.setDelegate(record(CloudAgent.Delegate.class, "cloudAgentDidLoginViaChannel", calls,
                new AppSettings(mFolder.newFolder().getPath(), null, null)));
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "password");
        agent.loginViaChannel("jalsavo", credentials);
        waitUntil(() -> !calls.isEmpty());
        assertFalse("no login", calls.isEmpty());
        // The login callback's third argument is the session; peek leaves the call in the queue.
        return (CloudSession) calls.peek()[2];
    }

    /** Loads the bundled MainApp catalog, then updates it from the store server's zip. */
    @Test
    public void updateCatalogAppliesTheDownloadedCatalog() throws Exception {
        MainStore store = MainStore.getMainStore();
        final StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
        assertNotNull(catalog);
        // Only the server's catalog (stubs/server-data/catalogs/MainApp) has the third book.
        assertNull(catalog.getItemForIdentifier("item-3"));

        // updateCatalog locks the catalog at once (checked next) and unlocks it only once the
        // downloaded catalog has been applied, so the unlock is what the wait watches for.
        store.updateCatalog(catalog);
        assertTrue(catalog.isLocked());
        waitUntil(() -> !catalog.isLocked());

        assertFalse(catalog.isLocked());
        // item-3 exists only in the server's zip, so finding its title proves the download was
        // applied.
        assertEquals("The Third Book", store.getCatalogForIdentifier("MainApp").getItemForIdentifier("item-3").getTitle());
        MainStore.releaseMainStore(store);
    }

    /** A points purchase that the payment server answers as unpaid records nothing. */
    @Test
    public void purchaseAnsweredUnpaidIsNotRecorded() throws Exception {
        MainStore store = MainStore.getMainStore();
        // A purchase needs a signed-in session, so the test logs in first.
        store.setSession(login());
        BlockingQueue<Object[]> failures = new LinkedBlockingQueue<>();
        MainStore.StoreObserver observer = record(MainStore.StoreObserver.class, "storeDidFailToPurchaseProductWithError", failures, null);
        store.addObserver(observer);

        HashMap<String, Object> productDict = new HashMap<>();
        productDict.put("title", "The Third Book");
        // The product is built by hand, sold in the "jalsavo" store and holding item-3.
        final StoreProduct product = new StoreProduct("p_item-3", NSArrayOf("jalsavo"), false, NSArrayOf("item-3"), productDict);

        HashMap<String, Object> payment = new HashMap<>();
        // One payment option: 300 of the pt_coin points, the "Coins" named in the points list
        // below.
        payment.put("points_id", "pt_coin");
        payment.put("payment_type", "points");
        payment.put("price", "300");
        payment.put("points_name", "Coins");
        HashMap<String, Object> paymentDict = new HashMap<>();
        paymentDict.put("product_id", "p_item-3");
        paymentDict.put("title", "The Third Book");
        paymentDict.put("payments", new ArrayList<Object>(java.util.Collections.singletonList(payment)));
        product.setPaymentProduct(new JalsavoProduct("p_item-3", paymentDict), "jalsavo");

        HashMap<String, Object> pointsDict = new HashMap<>();
        pointsDict.put("prompts-purchase", "no");
        PricingProduct pricing = new PricingProduct(product, "jalsavo");
        pricing.setPointsList(new ArrayList<>(java.util.Collections.singletonList(new StorePoints("pt_coin", "Coins", pointsDict))));

        // The purchase runs asynchronously; the failure arrives through the observer.
        store.purchaseProduct(product, pricing);
        waitUntil(() -> !failures.isEmpty());

        assertFalse("no purchase failure", failures.isEmpty());
        // The fourth callback argument is the server's status, 402 (HTTP Payment Required).
        assertEquals(402, failures.peek()[3]);
        assertFalse(store.isProductPurchased(product));
        // mPurchaseList is read directly to check that nothing was stored under the product's id.
        assertNull(store.mPurchaseList.get("p_item-3"));
        store.removeObserver(observer);
        MainStore.releaseMainStore(store);
    }

    /** A purchase list changed after it was signed is refused on the next load. */
    @Test
    public void tamperedPurchaseListIsRefused() throws Exception {
        String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "StoreTest");
        HashMap<String, Object> productDict = new HashMap<>();
        StoreProduct owned = new StoreProduct("p_owned", NSArrayOf("jalsavo"), false, NSArrayOf("i_owned"), productDict);

        MainStore store = new MainStore(basePath, null, null);
        // Recording the purchase writes it to disk: a second store on the same path reads it back.
        store.setPurchaseInfoForProduct(new PurchaseInfo("r1", "normal", "jalsavo", "local"), owned);
        assertNotNull(new MainStore(basePath, null, null).mPurchaseList.get("p_owned"));

        String path = NSString.getStringByAppendingPathComponent(basePath, "purchases.xml");
        HashMap<String, Object> file = NSDictionary.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = new HashMap<>(NSDictionary.getDictionaryForKey(file, "purchases"));
        // The copied entry keeps the old record unchanged under a new key.
        purchases.put("p_stolen", purchases.get("p_owned"));
        file.put("purchases", purchases);
        NSDictionary.writeToFile(file, path, true);

        MainStore reloaded = new MainStore(basePath, null, null);
        // The whole list is refused, so even the genuine p_owned is gone, not just the copied
        // entry.
        assertTrue(reloaded.mPurchaseList.isEmpty());
    }

    /**
     * The list is wrapped in an ArrayList because the one from Arrays.asList is fixed-size.
     */
    private static ArrayList<String> NSArrayOf(String... strings) {
        return new ArrayList<>(java.util.Arrays.asList(strings));
    }
}
