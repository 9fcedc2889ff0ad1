package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Functions the script runtime gives every context: timeout(milliseconds, handler) runs the handler
 * once that many milliseconds have passed, not seconds; speak() says the text on the device's engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRuntimeGlobalsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private BKScriptRuntime mRuntime;
    private BKScriptContext mContext;
    private final CountDownLatch mReported = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        String libraryPath = mFolder.getRoot().getAbsolutePath();
        // A runtime of its own: its speech engine is made now, in this test's device.
        mRuntime = BKScriptRuntime.getScriptRuntimeForIdentifier("GlobalsTest", libraryPath);
        final CountDownLatch created = new CountDownLatch(1);
        mRuntime.createContextForBasePathWithHandler(new File(libraryPath, "Runtime").getAbsolutePath(), new RunBlock() {
            @Override
            public void run(Object arg) {
                mContext = (BKScriptContext) arg;
                mContext.setObjectForKeyedSubscript("report", new JSFunction(mContext, "function") {
                    public void function() {
                        mReported.countDown();
                    }
                });
                created.countDown();
            }
        });
        assertTrue(created.await(20, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        BKScriptRuntime.releaseScriptRuntime(mRuntime);
    }

    /** Runs the script on the context's queue, as the app runs a page's scripts. */
    private void run(final String script) {
        mContext.addOperation(new Runnable() {
            @Override
            public void run() {
                mContext.evaluateScript(script);
            }
        });
    }

    @Test
    public void timeoutRunsTheHandlerAfterTheMillisecondsGiven() throws Exception {
        run("timeout(500, function () { report(); });");
        // Half a second on the main looper's clock (the timer's), a little more for the context's queue.
        for (int i = 0; i < 10 && mReported.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mReported.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(mReported.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void speakSaysTheTextOnceTheEngineIsReady() throws Exception {
        // The app's launch sets up its audio session (BKAppDelegate); the device's engine reports
        // itself ready, as Android's does once bound.
        BKAudioSession.initialize();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        run("speak('The First Book', 'en', true); report();");
        assertTrue(mReported.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The First Book", shadowOf(engine).getLastSpokenText());
    }
}
