package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;

import net.jalsavo.basekit.UIView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import browser.ShadowWebView;
import stubserver.StubServer;

/**
 * The store page's catalog objects: its chart takes its data from the catalog's featured units,
 * and its web object's page is filled in from one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageObjectsTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void theChartAndTheWebObjectShowTheCatalogsUnits() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        StoreChartView chart = AppStart.find(window, StoreChartView.class);
        assertEquals("[{label=Readers, data=[12, 7]}]", String.valueOf(chart.loadChartDataForURL(chart.getURL()).get("datasets")));
        // The page the web object loaded into its web view once in sight, filled in from the unit.
        StoreWebView web = AppStart.find(window, StoreWebView.class);
        AppStart.scroll(web, UIView.getFrame(web).y);
        ShadowWebView page = Shadow.extract(AppStart.find(web, WebView.class));
        // fetched and shown from another thread
        AppStart.settleUntil(() -> !page.getLines().isEmpty());
        assertEquals("[\"Editor's pick: 12 readers this week.\"]", String.valueOf(page.getLines()));
    }
}
