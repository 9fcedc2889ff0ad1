package net.jalsavo.baseapp;

import static net.jalsavo.baseapp.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
import net.jalsavo.papyrus.store.MainStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** With Google Play as the catalog's default store, the app sells through Play's billing. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * The Second Book bought through its purchase link and prompt: Play's console has it, the app
     * launches its purchase flow, and Play answers that billing is unavailable.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void purchaseThroughGooglePlayIsAnsweredUnpaid() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        Map<String, Object> settings = StubServer.getSettings();
        ((Map<String, Object>) settings.get("Store")).put("DefaultStore", "google");
        File file = new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon");
        file.getParentFile().mkdirs();
        new ObjectMapper().writeValue(file, settings);
        MainViewBaseController main = AppStart.launchApp().get();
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

        // BILLING_UNAVAILABLE, and nothing bought.
        assertEquals(List.of(3), errors);
        assertFalse(main.getMainStore().isProductPurchased(main.getMainStore().getProductForIdentifier("p_item-2")));
    }
}
