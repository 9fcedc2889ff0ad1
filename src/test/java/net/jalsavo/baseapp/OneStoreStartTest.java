package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.payment.OneStorePaymentAgent;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * With ONE store as the catalog's default store, the app starts and sets up ONE store's in-app
 * payment, which reads its API version from the manifest, and sells through it.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreStartTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Starts the app as a build for ONE store: its settings' Store/DefaultStore names it. */
    @SuppressWarnings("unchecked")
    private MainViewBaseController startWithOneStore() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        Map<String, Object> settings = StubServer.getSettings();
        ((Map<String, Object>) settings.get("Store")).put("DefaultStore", "onestore");
        File file = new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon");
        file.getParentFile().mkdirs();
        new ObjectMapper().writeValue(file, settings);
        return AppStart.launchApp().get();
    }

    @Test
    public void appStartsWithOneStoreAsItsStore() throws Exception {
        MainViewBaseController main = startWithOneStore();

        assertEquals("onestore", main.getMainStore().getDefaultStore());
        HashMap<String, PaymentAgent> agents = new HashMap<>();
        for (PaymentAgent agent : main.getMainStore().getPaymentAgents()) {
            agents.put(agent.getStore(), agent);
        }
        // A store whose setup fails is disabled and no longer listed.
        assertTrue(agents.get("onestore") instanceof OneStorePaymentAgent);
        assertFalse(main.isFinishing());
    }

    /**
     * The Second Book bought through its purchase link and prompt: ONE store's console has it, the
     * app sends the payment request, and ONE store refuses it.
     */
    @Test
    public void purchaseThroughOneStoreIsAnsweredUnpaid() throws Exception {
        MainViewBaseController main = startWithOneStore();
        AppStart.signIn(main);
        ArrayList<Object> errors = new ArrayList<>();
        main.getMainStore().addObserver((MainStore.StoreObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MainStore.StoreObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("storeDidFailToPurchaseProductWithError")) {
                        errors.add(args[3]);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        HashMap<String, Object> link = new HashMap<>();
        link.put("product", "p_item-2");
        main.performActionWithParams("purchase", new PapyrusDataActionParams(link), null, null);
        settle(2000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(3000);

        // The payment request's refusal, and nothing bought.
        assertEquals(List.of(1), errors);
        assertFalse(main.getMainStore().isProductPurchased(main.getMainStore().getProductForIdentifier("p_item-2")));
    }
}
