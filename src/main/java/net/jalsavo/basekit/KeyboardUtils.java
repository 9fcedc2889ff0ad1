package net.jalsavo.basekit;

import android.graphics.Rect;
import android.view.View;

public class KeyboardUtils {

    /**
     * The height of the window's root view hidden below the visible display frame, which the soft
     * keyboard covers while shown; 0 when nothing is hidden.
     */
    public static int getKeyboardHeight(View view) {
        View rootView = view.getRootView();
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        return Math.max(0, rootView.getHeight() - visibleFrame.bottom);
    }

    /**
     * The keyboard counts as shown when it hides more than 15% of the root view, which a
     * navigation bar alone never does.
     */
    public static boolean isKeyboardVisible(View view) {
        View rootView = view.getRootView();
        return getKeyboardHeight(view) > rootView.getHeight() * 0.15f;
    }
}
