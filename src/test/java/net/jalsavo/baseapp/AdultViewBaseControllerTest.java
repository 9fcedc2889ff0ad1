package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusDataActionParams;

/**
 * The "verify" action's result handler: a 200 status closes the verify view and reports the
 * verification to the delegate; any other status does neither.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultViewBaseControllerTest {

    /** Keeps the view and the store out; captures the handler the verify view would receive. */
    static class VerifyController extends AdultViewBaseController {
        RunBlock handler;
        int dismissCount;

        VerifyController() {
            super(null);
        }

        @Override public void initController() { }
        @Override public void loadView(Bundle bundle) { }
        @Override public void runOnGlobalLayout(RunBlock handler) { }
        @Override public void presentVerifyViewWithHandler(RunBlock handler) { this.handler = handler; }
        @Override public void dismissVerifyView() { dismissCount++; }
    }

    private VerifyController mController;
    private final ArrayList<AdultViewBaseController> mVerified = new ArrayList<>();

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mController = new VerifyController();
        mController.setDelegate(new AdultViewBaseController.Delegate() {
            @Override
            public void adultControllerDidVerifyAdult(AdultViewBaseController adultController) {
                mVerified.add(adultController);
            }
        });
        mController.didFireAction("verify", null, new PapyrusDataActionParams(new HashMap<String, Object>()));
    }

    private static HashMap<String, Object> result(int statusCode) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("status_code", statusCode);
        return result;
    }

    @Test
    public void successReachesDelegate() {
        mController.handler.run(result(200));

        assertEquals(1, mVerified.size());
        assertSame(mController, mVerified.get(0));
        assertEquals(1, mController.dismissCount);
    }

    @Test
    public void failureWithoutFollowUpReportsNothing() {
        mController.handler.run(result(403));

        assertEquals(0, mVerified.size());
        assertEquals(0, mController.dismissCount);
    }
}
