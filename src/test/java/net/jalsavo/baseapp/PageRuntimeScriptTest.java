/*
 * Tests of page scripts that call the runtime, each on a freshly started app driven by tapping
 * labelled links. The scripts run on their own thread, so each test waits with settleUntil until
 * the clipboard or the store page's "search-results" showcase shows the outcome, then asserts it.
 * setUp keeps the window's decor view as the root every tap searches, and tearDown ends the app
 * and stops the stub server after every test, whether it passed or failed.
 */
package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static net.jalsavo.baseapp.AppStart.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import net.jalsavo.basekit.UIDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubserver.StubServer;

/**
 * Page scripts calling the runtime: the support page copies the device's details, the store page
 * searches for the words heard, and for the book a pasted link names (parse).
 */
@RunWith(RobolectricTestRunner.class)
public class PageRuntimeScriptTest {

    private MainViewBaseController mMain;
    private View mWindow;

    @Before
    public void setUp() throws Exception {
        // startApp returns an ActivityController; get() gives the started main controller, whose
        // window and sub-view controllers the tests read.
        mMain = AppStart.startApp().get();
        mWindow = mMain.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** The store page's search results. */
    private ShowcaseObjectView results() {
        // Looked up anew on every call from whichever sub-view controller is current, so the
        // lambdas given to settleUntil see the showcase as it stands at each check.
        return (ShowcaseObjectView) ((StoreViewBaseController) mMain.getCurrentSubViewController()).getObjectViewForIdentifier("search-results");
    }

    @Test
    public void supportPageCopiesTheDeviceDetails() throws Exception {
        assertTrue(tap(mWindow, "Support"));
        assertTrue(tap(mWindow, "Copy my device details"));
        UIDevice device = UIDevice.getCurrentDevice();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The page's script copies from its own thread.
        settleUntil(clipboard::hasPrimaryClip);
        // Built from the same UIDevice values the script reads, in the form "Device <id>, <model>,
        // Android <version>".
        assertEquals("Device " + device.getUniqueIdentifier() + ", " + device.getModel() + ", Android " + device.getSystemVersion(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void voiceSearchSearchesForTheWordsHeard() throws Exception {
        // The reader allowed the microphone before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(tap(mWindow, "Search by voice"));
        Bundle heard = new Bundle();
        // triggerOnResults hands this bundle to the latest recognizer's listener as if "second"
        // had been heard; the microphone permission was granted before the tap that started
        // listening.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("second")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        // The page's script searches from its own thread, the store's books listed until it answers.
        settleUntil(() -> results().getNumberOfCells() == 1);
        // settleUntil's own result is not asserted, so this line is what fails the test if the
        // count never reaches one.
        assertEquals(1, results().getNumberOfCells());
    }

    @Test
    public void aBooksLinkSearchedFindsThatBook() throws Exception {
        StoreViewBaseController store = (StoreViewBaseController) mMain.getCurrentSubViewController();
        ((net.jalsavo.papyrus.PapyrusTextField) store.getObjectViewForIdentifier("keyword")).setText("jjang://read?item=item-2");
        assertTrue(tap(mWindow, "Search"));
        settleUntil(() -> results().getNumberOfCells() == 1);
        ShowcaseObjectView results = results();
        assertEquals(1, results.getNumberOfCells());
        assertEquals("item-2", results.getViewForCellAtIndex(0).getDisplayUnit().getDataDict().get("item"));
    }
}
