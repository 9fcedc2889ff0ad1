package net.jalsavo.papyrus;

import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Mutable holder pairing a View with a Rect, reached through PapyrusActionPrompt.getDispatcher;
 * the setters store the given references directly, without copying.
 */
public class PapyrusActionDispatcher {
    private Rect mRect;
    private View mView;

    public Rect getRect() {
        return mRect;
    }

    public View getView() {
        return mView;
    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    public void setView(View view) {
        mView = view;
    }
}
