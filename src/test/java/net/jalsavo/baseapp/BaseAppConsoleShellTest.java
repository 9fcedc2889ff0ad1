/*
 * Tests the console shell's debugger command: a "debugger start" line should answer "true", and a
 * bare "debugger" line its help text. Each test builds a fresh shell after BaseKit is initialized
 * with the test application.
 */
package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BKScriptDebuggerProxy;
import net.jalsavo.basekit.BaseKit;

/**
 * Console lines reach the debugger command, whose start reports whether the proxy bound a port.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseAppConsoleShellTest {
    private BaseAppConsoleShell mShell;
    /**
     * True only when start answered "true", so tearDown stops the shared proxy only then.
     */
    private boolean mStarted;

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mShell = new BaseAppConsoleShell();
    }

    @After
    public void tearDown() {
        if (mStarted)
            BKScriptDebuggerProxy.getSharedInstance().stop();
    }

    @Test
    public void debuggerStartReportsTrueOnceBound() {
        String result = mShell.executeCommand("debugger start");
        // Recorded before the assertion, so a failing assert still lets tearDown stop a started
        // proxy.
        mStarted = result.equals("true");

        assertEquals("true", result);
    }

    @Test
    public void debuggerWithoutSubcommandShowsItsUsage() {
        assertEquals(new DebuggerShellCommand().getHelp(), mShell.executeCommand("debugger"));
    }
}
