/*
 * Scales a rectangle about its centre and clamps the new origin at zero.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class ZoomUtils {

    /* ZoomUtils */

    public static Rect zoomRect(Rect rect, float scale, Point scrollOffset) {
        // Example: rect (10, 10, 100, 50) at scale 2 gives x = max(10 - 50, 0) = 0, width 200 and
        // height 100.
        float x = Math.max(rect.x - (rect.width * (scale - 1.0f) / 2), 0);
        float y = Math.max(rect.y - (rect.height * (scale - 1.0f) / 2), 0);
        float width = rect.width * scale;
        float height = rect.height * scale;
        return new Rect(x, y, width, height);
    }
}
