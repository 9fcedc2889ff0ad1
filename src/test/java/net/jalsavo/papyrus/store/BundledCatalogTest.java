package net.jalsavo.papyrus.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.app.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bundled catalogs in assets, loaded through MainStore: every screen the app presents has its
 * subview, its subcatalog with a controller that exists, and its page; the store home has the
 * banner, showcase and card units its page names.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledCatalogTest {

    /** Subview types the main view looks up (getSubViewForType), and those reached by name. */
    private static final String[] SCREEN_TYPES = { "store", "mybooks", "cloud", "payment", "passcode", "adult",
            "coupons", "notice", "privacy", "recharger", "purchases", "settings", "about", "quiz" };

    /** The controller class of a subcatalog: "FooView" gives fooview.FooViewController. */
    private static Class<?> getControllerClass(StoreCatalog catalog, String subcatalog) throws ClassNotFoundException {
        DisplayUnit subcatalogUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
        String controller = NSDictionary.getStringForKey(subcatalogUnit.getDataDict(), "controller");
        return Class.forName(String.format("net.jalsavo.superapp.%s.%sController", controller.toLowerCase(), controller));
    }

    @Test
    public void everyScreenHasSubviewControllerAndPage() throws Exception {
        MainStore store = MainStore.getMainStore();
        try {
            StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
            assertEquals("1.0.0", catalog.getVersion());
            assertTrue(catalog.getCatalog().isEmbedded());

            for (String type : SCREEN_TYPES) {
                String subView = catalog.getSubViewForType(type);
                assertNotNull(type, subView);
                String subcatalog = NSDictionary.getStringForKey(catalog.getDisplayUnitForSubView(subView).getDataDict(), "subcatalog");
                assertNotNull(type, getControllerClass(catalog, subcatalog));
                assertNotNull(type, catalog.getCatalog().getResourcePathWithName(String.format("catalog_%s.sbml", subcatalog)));
            }
            assertNotNull(catalog.getCatalog().getResourcePathWithName("catalog_main.sbml"));
            assertEquals("home", NSDictionary.getStringForKey(catalog.getDataDict(), "default-subview"));
        } finally {
            MainStore.releaseMainStore(store);
        }
    }

    /** The sensor subview shows the bundled "Default" catalog, whose main subcatalog is the compass. */
    @Test
    public void sensorSubviewOpensTheDefaultCatalog() throws Exception {
        MainStore store = MainStore.getMainStore();
        try {
            StoreCatalog mainApp = store.getCatalogForIdentifier("MainApp");
            DisplayUnit sensor = mainApp.getDisplayUnitForSubView(mainApp.getSubViewForType("sensor"));
            StoreCatalog catalog = store.getCatalogForIdentifier(NSDictionary.getStringForKey(sensor.getDataDict(), "catalog"));

            assertEquals("Default", catalog.getIdentifier());
            assertEquals("SensorViewController", getControllerClass(catalog, "__MAIN__").getSimpleName());
            assertNotNull(catalog.getCatalog().getResourcePathWithName("catalog_main.sbml"));
        } finally {
            MainStore.releaseMainStore(store);
        }
    }

    @Test
    public void storeHomeUnitsAndEntitiesLoad() {
        MainStore store = MainStore.getMainStore();
        try {
            StoreCatalog catalog = store.getCatalogForIdentifier("MainApp");
            assertEquals(2, catalog.getNumberOfDisplayUnitsInBannerOfName("home"));
            assertEquals(2, catalog.getNumberOfDisplayUnitsInShowcaseOfName("new"));
            assertEquals(2, catalog.getNumberOfDisplayUnitsInCollectionOfName("featured"));
            assertEquals(3, catalog.getNumberOfDisplayUnitsInCollectionOfName("quiz"));

            DisplayUnit unit = catalog.getDisplayUnitAtIndexInShowcaseOfName(0, "new");
            String item = NSDictionary.getStringForKey(unit.getDataDict(), "item");
            assertNotNull(catalog.getItemForIdentifier(item));
            assertTrue(catalog.getProductForIdentifier("p_item-1").isFreeOfCharge());
            for (String cell : new String[] { "showcase_default_cell.sbml", "banner_default_cell.sbml", "card_default_cell.sbml" }) {
                assertNotNull(cell, catalog.getCatalog().getResourcePathWithName(cell));
            }
        } finally {
            MainStore.releaseMainStore(store);
        }
    }

    /** Server addresses come from Settings.json in assets; the store runs on the in-house payment. */
    @Test
    public void settingsPointAtTheLocalServer() {
        AppSettings settings = AppSettings.getMainSettings();
        MainStore store = MainStore.getMainStore();
        try {
            for (String key : new String[] { "Store/BaseURL", "Payment/BaseURL", "Cloud/BaseURL", "Tracker/BaseURL",
                    "Article/BaseURL", "Adult/BaseURL", "Store/Payment/URL" }) {
                String url = settings.getStringAtPath(key);
                assertNotNull(key, url);
                assertTrue(key + " " + url, url.startsWith("http://127.0.0.1:"));
            }
            assertEquals("jalsavo", store.getDefaultStore());
        } finally {
            MainStore.releaseMainStore(store);
            AppSettings.releaseMainSettings(settings);
        }
    }

    /** The catalog as the store loads it, held by the test alone. */
    private static StoreCatalog loadCatalog() {
        MainStore store = MainStore.getMainStore();
        StoreCatalog catalog = new StoreCatalog("MainApp", store.getDefaultStore());
        MainStore.releaseMainStore(store);
        return catalog;
    }

    /**
     * While this thread holds the lock held, the lookup, on a thread of its own, comes to wait for
     * it; meanwhile it holds no lock next, which a second thread takes as the holder of held would
     * next: the locks nest in one order only, so the two can't deadlock.
     */
    private static void assertWaitsWithoutHolding(Object held, Runnable lookup, Object next) throws InterruptedException {
        Thread reader = new Thread(lookup);
        Thread holder = new Thread(() -> {
            synchronized (next) {
            }
        });
        synchronized (held) {
            reader.start();
            for (int i = 0; i < 500 && reader.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(10);
            }
            assertEquals(Thread.State.BLOCKED, reader.getState());
            holder.start();
            holder.join(5000);
            assertFalse(holder.isAlive());
        }
        reader.join(5000);
        holder.join(5000);
    }

    /**
     * A collection lookup and a showcase worker, which holds the showcases' lock while it looks up
     * a unit's auxiliary data (the collections' lock next).
     */
    @Test
    public void aCollectionLookupWaitsForTheShowcasesWithoutHoldingItsLock() throws Exception {
        StoreCatalog catalog = loadCatalog();
        assertWaitsWithoutHolding(ReflectionHelpers.getField(catalog, "mShowcases"),
                () -> catalog.getDisplayUnitAtIndexInCollectionOfName(1, "featured"), ReflectionHelpers.getField(catalog, "mCollections"));
    }

    /**
     * The first resource loader of a catalog and an update of the catalog, which holds its
     * PapyrusCatalog's lock while it resets the loader (the catalog's own lock next).
     */
    @Test
    public void aResourceLoaderMadeDuringAnUpdateWaitsWithoutHoldingTheCatalog() throws Exception {
        StoreCatalog catalog = loadCatalog();
        assertWaitsWithoutHolding(catalog.getCatalog(), catalog::getResourceLoader, catalog);
    }

    /** A cache discarded (Settings' Reset the catalogs) before the catalog has a loader, during an update. */
    @Test
    public void aCacheDiscardedDuringAnUpdateWaitsWithoutHoldingTheCatalog() throws Exception {
        StoreCatalog catalog = loadCatalog();
        assertWaitsWithoutHolding(catalog.getCatalog(), catalog::discardCache, catalog);
    }
}
