/*
 * Base class for every editor block. By default a block does not animate during layout and needs
 * zero height, and its delegate is the hook that asks the editor to lay out again.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusEditorBlock extends BKView {

    public interface Delegate {
        public void blockDidRequestToLayout(PapyrusEditorBlock block);
    }

    private Delegate mDelegate;

    public PapyrusEditorBlock(Context context, Rect frame) {
        super(context,frame);
    }

    public boolean animatesWhenLayout() {
        return false;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public float getHeightThatFits() {
        return 0.0f;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
