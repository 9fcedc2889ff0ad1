package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import net.jalsavo.basekit.NSURL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The store page's catalog objects: its chart takes its data from the catalog's featured units,
 * and its web object's page is filled in from one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageObjectsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void theChartAndTheWebObjectShowTheCatalogsUnits() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        StoreChartView chart = AppStart.find(window, StoreChartView.class);
        assertEquals("[{label=Readers, data=[12, 7]}]", String.valueOf(chart.loadChartDataForURL(chart.getURL()).get("datasets")));
        // The page the web object loads, as it reads the bundled file.
        StoreWebView web = AppStart.find(window, StoreWebView.class);
        assertEquals("<html><body><p>Editor's pick: 12 readers this week.</p></body></html>",
                web.getResourceLoader().getStringWithContentsOfFile(NSURL.getPath(web.getURL())).trim());
    }
}
