package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * With ONE store as the catalog's default store, the app starts and sets up ONE store's in-app
 * payment, which reads its API version from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreStartTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appStartsWithOneStoreAsItsStore() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        Map<String, Object> settings = StubServer.getSettings();
        ((Map<String, Object>) settings.get("Store")).put("DefaultStore", "onestore");
        File file = new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon");
        file.getParentFile().mkdirs();
        new ObjectMapper().writeValue(file, settings);

        MainViewBaseController main = AppStart.launchApp().get();

        assertEquals("onestore", main.getMainStore().getDefaultStore());
        HashMap<String, PaymentAgent> agents = new HashMap<>();
        for (PaymentAgent agent : main.getMainStore().getPaymentAgents()) {
            agents.put(agent.getStore(), agent);
        }
        // A store whose setup fails is disabled and no longer listed.
        assertTrue(agents.get("onestore") instanceof OneStorePaymentAgent);
        assertFalse(main.isFinishing());
    }
}
