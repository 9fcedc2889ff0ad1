/*
 * Reports the screen's long side divided by its short side, so portrait and landscape give the
 * same ratio; Observer declares an orientation-change callback.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Size;

public class BKDevice {
    public interface Observer {
        void deviceDidChangeOrientation(UIApplication.UIInterfaceOrientation orientation);
    }

    public static float getScreenAspectRatio() {
        Size screenSize = BaseKit.getScreenSize();
        float ratio;
        if (screenSize.width > screenSize.height) {
            ratio = (screenSize.width / screenSize.height);
        } else {
            ratio = (screenSize.height / screenSize.width);
        }
        return ratio;
    }
}
