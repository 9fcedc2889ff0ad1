/*
 * Exercises BKScriptRuntime and BKScriptContext. A runtime is looked up for a temporary library
 * folder, a context is created with a Runtime base path below it, and scripts are evaluated in
 * that context. Java code reaches scripts as JSFunction subclasses, either set under a name or
 * passed as call arguments, and script values come back through getObjectForKeyedSubscript. Each
 * script test releases its runtime in finally. A last test runs a shell command through
 * ProcessUtils.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scripts run in a context the script runtime configures, and call back into Java through the
 * functions set on it.
 */
@RunWith(RobolectricTestRunner.class)
public class BKScriptRuntimeTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Context creation reports back through a RunBlock, so this blocks on a latch for up to 20
     * seconds and fails the test if the block never runs. The one-element array carries the
     * context out of the anonymous class.
     */
    private BKScriptContext createContext(BKScriptRuntime runtime, String basePath) throws InterruptedException {
        final BKScriptContext[] context = new BKScriptContext[1];
        final CountDownLatch created = new CountDownLatch(1);
        runtime.createContextForBasePathWithHandler(basePath, new RunBlock() {
            @Override
            public void run(Object arg) {
                context[0] = (BKScriptContext) arg;
                created.countDown();
            }
        });
        assertTrue(created.await(20, TimeUnit.SECONDS));
        return context[0];
    }

    @Test
    public void scriptCallsTheRuntimeBridgeAndAJavaFunctionAndReadsTheResultBack() throws Exception {
        String libraryPath = mFolder.getRoot().getAbsolutePath();
        BKScriptRuntime runtime = BKScriptRuntime.getScriptRuntimeForIdentifier("ScriptRuntimeTest", libraryPath);
        try {
            BKScriptContext context = createContext(runtime, new File(libraryPath, "Runtime").getAbsolutePath());
            assertNotNull(context);

            final ArrayList<Object> received = new ArrayList<>();
            // The string "function" matches the name of the method declared in the anonymous
            // subclass, which receives the script's string and number.
            context.setObjectForKeyedSubscript("report", new JSFunction(context, "function") {
                public Object function(String text, Number count) {
                    received.add(text);
                    // Script numbers arrive as Number; intValue turns 3 into an Integer so it
                    // equals the 3 in the expected list.
                    received.add(count.intValue());
                    return text.toUpperCase();
                }
            });

            // encode() is the runtime's own bridge into Java; report() is the one set above.
            context.evaluateScript("var echoed = report(encode('base64', 'hi'), 2 + 1);");

            // 2 + 1 is evaluated in the script, so report receives 3, alongside whatever encode
            // returned.
            assertEquals(Arrays.asList("aGk=", 3), received);
            // report's uppercased return value is assigned to echoed inside the script and read
            // back here as a Java String.
            assertEquals("AGK=", context.getObjectForKeyedSubscript("echoed"));
        } finally {
            BKScriptRuntime.releaseScriptRuntime(runtime);
        }
    }

    @Test
    public void scriptCallsBackTheJavaFunctionItIsHanded() throws Exception {
        String libraryPath = mFolder.getRoot().getAbsolutePath();
        BKScriptRuntime runtime = BKScriptRuntime.getScriptRuntimeForIdentifier("ScriptRuntimeTest", libraryPath);
        try {
            BKScriptContext context = createContext(runtime, new File(libraryPath, "Runtime").getAbsolutePath());
            // As a showcase's data-script is called: its arguments, then the callback for the data.
            context.evaluateScript("function load(keyword, callback) { callback([keyword, 'two']); }");

            final ArrayList<Object> received = new ArrayList<>();
            // Arguments go in order: the keyword first, then the Java callback that the script
            // calls with an array.
            ArrayList<Object> args = new ArrayList<>();
            args.add("one");
            args.add(new JSFunction(context, "function") {
                // The script array arrives as an ArrayList, so its elements are appended in script
                // order.
                public void function(ArrayList<Object> data) {
                    received.addAll(data);
                }
            });
            // The function value fetched from the context is released once the call has returned.
            Object load = context.getObjectForKeyedSubscript("load");
            context.callWithArguments(load, args);
            context.releaseValue(load);

            assertEquals(Arrays.asList("one", "two"), received);
        } finally {
            BKScriptRuntime.releaseScriptRuntime(runtime);
        }
    }

    /**
     * A script's directory('removable-storage') lists /storage through ProcessUtils; a command whose
     * output is larger than the pipe holds comes back whole.
     */
    @Test(timeout = 20000)
    public void aCommandsOutputLargerThanThePipeComesBackWhole() {
        // seq prints 1 to 20000, one number per line, so the split must count 20000 lines. The
        // 20-second timeout fails the test if reading the output blocks.
        String output = ProcessUtils.executeCommand("seq", "20000");
        assertEquals(20000, output.split("\n").length);
    }
}
