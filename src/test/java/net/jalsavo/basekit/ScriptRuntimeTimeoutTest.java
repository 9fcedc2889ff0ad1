package net.jalsavo.basekit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The runtime's timeout(milliseconds, handler): the handler runs once that many milliseconds have
 * passed, not seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRuntimeTimeoutTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void handlerRunsAfterTheMillisecondsGiven() throws Exception {
        String libraryPath = mFolder.getRoot().getAbsolutePath();
        BKScriptRuntime runtime = BKScriptRuntime.getScriptRuntimeForIdentifier("TimeoutTest", libraryPath);
        try {
            final CountDownLatch created = new CountDownLatch(1);
            final CountDownLatch fired = new CountDownLatch(1);
            runtime.createContextForBasePathWithHandler(new File(libraryPath, "Runtime").getAbsolutePath(), new RunBlock() {
                @Override
                public void run(Object arg) {
                    BKScriptContext context = (BKScriptContext) arg;
                    context.setObjectForKeyedSubscript("report", new JSFunction(context, "function") {
                        public void function() {
                            fired.countDown();
                        }
                    });
                    context.evaluateScript("timeout(500, function () { report(); });");
                    created.countDown();
                }
            });
            assertTrue(created.await(20, TimeUnit.SECONDS));
            // Half a second on the main looper's clock (the timer's), a little more for the context's queue.
            for (int i = 0; i < 10 && fired.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                fired.await(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(fired.await(2, TimeUnit.SECONDS));
        } finally {
            BKScriptRuntime.releaseScriptRuntime(runtime);
        }
    }
}
