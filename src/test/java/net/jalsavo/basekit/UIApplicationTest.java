/*
 * Tests of the shared UIApplication's window-flag setters and its service start and stop calls.
 * setUp registers a freshly set-up Robolectric activity as the topmost one, and windowFlags reads
 * that activity's window attributes. The flag tests therefore check that the setters act on the
 * registered activity's window. The service test reads the intents Robolectric's ShadowApplication
 * recorded, in the order they were started or stopped.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * What the shared application does to the screen on top and to the app's foreground services.
 */
@RunWith(RobolectricTestRunner.class)
public class UIApplicationTest {
    private UIApplication mApplication;
    private Activity mActivity;

    @Before
    public void setUp() {
        mApplication = UIApplication.getSharedApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseKit.setTopmostActivity(mActivity);
    }

    /**
     * Returns the whole flag word. Callers mask out the single bit they check, so other flags on
     * the window do not affect the result.
     */
    private int windowFlags() {
        return mActivity.getWindow().getAttributes().flags;
    }

    @Test
    public void screenCaptureDisabledSetsFlagSecureOnTheTopmostWindow() {
        mApplication.setScreenCaptureDisabled(true);
        // The masked result is either 0 or the FLAG_SECURE bit itself, which is why it is compared
        // to the flag's own value.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, windowFlags() & WindowManager.LayoutParams.FLAG_SECURE);

        mApplication.setScreenCaptureDisabled(false);
        // Passing false must clear the bit again, not merely leave it as it was.
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void idleTimerDisabledKeepsTheScreenOn() {
        mApplication.setIdleTimerDisabled(true);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mApplication.setIdleTimerDisabled(false);
        // As with FLAG_SECURE, false must remove the keep-screen-on bit that true set.
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void mediaAndWorkerServicesAreTheAppsOwnStartedWithoutAction() {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();

        mApplication.startMediaService();
        // getNextStartedService takes intents in start order, so this call gets the media service
        // and the next one gets the worker.
        Intent media = shadow.getNextStartedService();
        assertNotNull(media);
        // The component class is the package name plus the service's simple name, so the intent
        // names an explicit class in this app.
        assertEquals(packageName + ".MediaService", media.getComponent().getClassName());
        // These services are started by component alone, with no action set.
        assertNull(media.getAction());

        mApplication.startWorkerService();
        Intent worker = shadow.getNextStartedService();
        assertEquals(packageName + ".WorkerService", worker.getComponent().getClassName());
        assertNull(worker.getAction());

        mApplication.stopWorkerService();
        // Stops are recorded apart from starts, so the worker's stop is found here even though its
        // start was already taken above.
        assertEquals(packageName + ".WorkerService", shadow.getNextStoppedService().getComponent().getClassName());
    }
}
