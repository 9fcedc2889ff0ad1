package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.payment.JalsavoProduct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStoreTest {
    private StoreTestServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    private static byte[] zipWithCatalog(String catalogBon) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("catalog.bon"));
            zip.write(catalogBon.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Loads the bundled MainApp catalog, then updates it from the store server's zip. */
    @Test
    public void updateCatalogAppliesTheDownloadedCatalog() throws Exception {
        final byte[] zip = zipWithCatalog("{\"version\": \"2\", \"items\": {\"i_new\": {\"title\": \"New\"}}}");
        mServer = new StoreTestServer((method, path) ->
                (method.equals("POST") && path.startsWith("/store/catalogs/MainApp.")) ? new Object[] { 200, zip } : null);

        MainStore store = MainStore.getMainStore();
        final StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
        assertNotNull(catalog);
        assertNull(catalog.getItemForIdentifier("i_new"));

        store.updateCatalog(catalog);
        assertTrue(catalog.isLocked());
        StoreTestServer.waitUntil(() -> !catalog.isLocked());

        assertFalse(catalog.isLocked());
        assertEquals("New", store.getCatalogForIdentifier("MainApp").getItemForIdentifier("i_new").getTitle());
        MainStore.releaseMainStore(store);
    }

    /** A points purchase that the payment server answers as unpaid records nothing. */
    @Test
    public void purchaseAnsweredUnpaidIsNotRecorded() throws Exception {
        mServer = new StoreTestServer((method, path) -> path.startsWith("/payment/") ? new Object[] { 402, "{}".getBytes() } : null);

        MainStore store = MainStore.getMainStore();
        HashMap<String, Object> productDict = new HashMap<>();
        productDict.put("title", "Book");
        final StoreProduct product = new StoreProduct("p_book", NSArrayOf("jalsavo"), false, NSArrayOf("i_book"), productDict);

        HashMap<String, Object> payment = new HashMap<>();
        payment.put("points_id", "pt_coin");
        payment.put("payment_type", "points");
        payment.put("price", "10");
        payment.put("points_name", "Coin");
        HashMap<String, Object> paymentDict = new HashMap<>();
        paymentDict.put("product_id", "p_book");
        paymentDict.put("title", "Book");
        paymentDict.put("payments", new ArrayList<Object>(java.util.Collections.singletonList(payment)));
        product.setPaymentProduct(new JalsavoProduct("p_book", paymentDict), "jalsavo");

        HashMap<String, Object> pointsDict = new HashMap<>();
        pointsDict.put("prompts-purchase", "no");
        StorePoints points = new StorePoints("pt_coin", "Coin", pointsDict);

        store.mAgent.purchaseProduct(product, "jalsavo", points);
        StoreTestServer.waitUntil(() -> mServer.requests.size() > 0);
        StoreTestServer.waitUntil(() -> false);

        assertTrue(mServer.requests.get(0).startsWith("POST /payment/") || mServer.requests.get(0).startsWith("PUT /payment/"));
        assertFalse(store.isProductPurchased(product));
        assertNull(store.mPurchaseList.get("p_book"));
        MainStore.releaseMainStore(store);
    }

    /** A purchase list changed after it was signed is refused on the next load. */
    @Test
    public void tamperedPurchaseListIsRefused() throws Exception {
        String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "StoreTest");
        HashMap<String, Object> productDict = new HashMap<>();
        StoreProduct owned = new StoreProduct("p_owned", NSArrayOf("jalsavo"), false, NSArrayOf("i_owned"), productDict);

        MainStore store = new MainStore(basePath, null, null);
        store.setPurchaseInfoForProduct(new PurchaseInfo("r1", "normal", "jalsavo", "local"), owned);
        assertNotNull(new MainStore(basePath, null, null).mPurchaseList.get("p_owned"));

        String path = NSString.getStringByAppendingPathComponent(basePath, "purchases.xml");
        HashMap<String, Object> file = NSDictionary.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = new HashMap<>(NSDictionary.getDictionaryForKey(file, "purchases"));
        purchases.put("p_stolen", purchases.get("p_owned"));
        file.put("purchases", purchases);
        NSDictionary.writeToFile(file, path, true);

        MainStore reloaded = new MainStore(basePath, null, null);
        assertTrue(reloaded.mPurchaseList.isEmpty());
    }

    private static ArrayList<String> NSArrayOf(String... strings) {
        return new ArrayList<>(java.util.Arrays.asList(strings));
    }
}
