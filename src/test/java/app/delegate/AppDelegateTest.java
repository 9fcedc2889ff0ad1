/*
 * Builds the app's delegate and checks that it resolves a package segment and class name to the
 * superapp's worker and floating view controller classes.
 */
package app.delegate;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;

/**
 * The app's delegate finds the background controllers that BaseAppDelegate asks for by name in
 * the superapp package.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {
    @Before
    public void setUp() {
        // Runs before each test and gives BaseKit the Robolectric application.
        BaseKit.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resolvesBackgroundControllersFromSuperapp() {
        AppDelegate delegate = new AppDelegate();

        assertEquals(net.jalsavo.superapp.workerview.WorkerViewController.class,
                delegate.getClassForName("workerview", "WorkerViewController"));
        assertEquals(net.jalsavo.superapp.floatingview.FloatingViewController.class,
                delegate.getClassForName("floatingview", "FloatingViewController"));
    }
}
