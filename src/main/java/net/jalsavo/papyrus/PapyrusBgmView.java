/*
 * A view built from a frame whose reloadData does nothing, so it adds no drawing beyond BKView.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusBgmView extends BKView {

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBgmView(Context context, Rect frame) {
        super(context, frame);
    }

    /* ===== PUBLIC METHODS ===== */

    public void reloadData() {
    }
}
