/*
 * Sets a window's layout parameters so its content extends into the display cutout on the screen's
 * short edges.
 */
package net.jalsavo.basekit;

import android.view.WindowManager;

public final class DisplayCutoutHelper {

    /* DisplayCutoutHelper */

    public static void setShortEdgeCutoutMode(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
