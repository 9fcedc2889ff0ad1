package net.jalsavo.basekit;

import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

    /**
     * The view's bounds in its window's coordinates, as PixelCopy takes them.
     */
    public static Rect getRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
