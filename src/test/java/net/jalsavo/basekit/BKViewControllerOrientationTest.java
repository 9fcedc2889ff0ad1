package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Orientation masks are 1 << ordinal in UIKit's raw order (Unknown, Portrait, PortraitUpsideDown,
 * LandscapeRight, LandscapeLeft), so the stored masks keep UIKit's values.
 */
public class BKViewControllerOrientationTest {

    @Test
    public void masksHaveTheUIKitValues() {
        assertEquals(2, BKViewController.BKInterfaceOrientationMaskPortrait);
        assertEquals(4, BKViewController.BKInterfaceOrientationMaskPortraitUpsideDown);
        assertEquals(8, BKViewController.BKInterfaceOrientationMaskLandscapeRight);
        assertEquals(16, BKViewController.BKInterfaceOrientationMaskLandscapeLeft);
        assertEquals(30, BKViewController.BKInterfaceOrientationMaskAll);
        assertEquals(BKViewController.BKInterfaceOrientationMaskAll, UIApplication.UIInterfaceOrientationMaskAll);
        assertEquals(26, BKViewController.BKInterfaceOrientationMaskAllButUpsideDown);
    }

    @Test
    public void landscapeAndPortraitLeaveUnknownOut() {
        assertTrue(UIApplication.UIInterfaceOrientation.isLandscape(UIApplication.UIInterfaceOrientation.LandscapeRight));
        assertTrue(UIApplication.UIInterfaceOrientation.isPortrait(UIApplication.UIInterfaceOrientation.PortraitUpsideDown));
        assertFalse(UIApplication.UIInterfaceOrientation.isLandscape(UIApplication.UIInterfaceOrientation.Unknown));
        assertFalse(UIApplication.UIInterfaceOrientation.isPortrait(UIApplication.UIInterfaceOrientation.Unknown));
    }
}
