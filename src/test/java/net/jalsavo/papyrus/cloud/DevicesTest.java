/*
 * Walks a member whose account already has the most devices through MainCloud's device calls
 * against StubServer: login, a refused registration, the device list, removing one device, then a
 * successful registration. A reflective observer queues every MainCloud callback in mCalls, and
 * await takes them one at a time, so they must arrive in exactly the order the test expects.
 */
package net.jalsavo.papyrus.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The device list job through MainCloud against the stand-in server: a member whose account
 * already has the most devices (accounts.json) is refused this one, gets the list, removes one of
 * them and then registers this device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private MainCloud mCloud;
    private MainCloud.CloudObserver mObserver;
    /**
     * Filled from whatever thread MainCloud notifies on, hence a thread-safe queue.
     */
    private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        // Obtained here and handed back with releaseMainCloud in tearDown, after the observer is
        // removed.
        mCloud = MainCloud.getMainCloud();
        mObserver = (MainCloud.CloudObserver) Proxy.newProxyInstance(MainCloud.CloudObserver.class.getClassLoader(),
                new Class<?>[]{MainCloud.CloudObserver.class}, (proxy, method, args) -> {
                    // hashCode and equals are answered by identity so addObserver and
                    // removeObserver can find this proxy; every other method, toString included,
                    // is queued.
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    Object[] call = new Object[(args != null ? args.length : 0) + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    mCalls.add(call);
                    return null;
                });
        mCloud.addObserver(mObserver);
    }

    @After
    public void tearDown() {
        mCloud.removeObserver(mObserver);
        MainCloud.releaseMainCloud(mCloud);
        StubServer.stop();
    }

    /** Waits up to ten seconds for the next observer call, which must have that name. */
    private Object[] await(String name) throws InterruptedException {
        // Waits up to 400 rounds of 25 ms, about ten seconds, idling the main looper each round,
        // and stops as soon as anything is queued.
        for (int i = 0; i < 400 && mCalls.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        Object[] call = mCalls.poll();
        assertNotNull("no " + name, call);
        // Only the next call is checked, so any other callback before the expected one fails the
        // test.
        assertEquals(name, call[0]);
        return call;
    }

    @Test
    public void deviceOverTheLimitGetsTheListAndRegistersAfterARemoval() throws Exception {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "busy@example.com");
        credentials.put("password", "password");
        mCloud.loginViaChannel("jalsavo", credentials);
        // The session is the callback's third argument.
        CloudSession session = (CloudSession) await("cloudDidLoginViaChannel")[3];
        assertEquals("unregistered", session.getDeviceStatus());

        CloudDevice device = mCloud.getCurrentDevice();
        mCloud.registerDevice(device);
        // The refusal's third argument is the status 403.
        assertEquals(403, await("cloudDidFailToRegisterDeviceWithError")[3]);

        mCloud.inquireDeviceList();
        ArrayList<?> devices = (ArrayList<?>) await("cloudDidInquireDeviceList")[2];
        // Five devices come back, and the second, at index 1, is phone-1.
        assertEquals(5, devices.size());
        CloudDevice oldPhone = (CloudDevice) devices.get(1);
        assertEquals("phone-1", oldPhone.getIdentifier());
        assertEquals("Old phone", oldPhone.getName());

        mCloud.unregisterDevice(oldPhone);
        // The callback's second argument is the very device object passed in.
        assertTrue(await("cloudDidUnregisterDevice")[2] == oldPhone);
        // The same device object refused earlier is accepted once one device has been removed.
        mCloud.registerDevice(device);
        assertTrue(await("cloudDidRegisterDevice")[2] == device);
    }
}
