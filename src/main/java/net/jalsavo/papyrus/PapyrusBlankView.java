/*
 * An object view that reports a zero size and only paints its background from the object's "color"
 * property.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusBlankView extends PapyrusObjectView {

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBlankView(Context context, Rect frame) {
        super(context, frame);
    }

    /* ===== OVERRIDE METHODS ===== */

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Always a zero size, whatever helper and frame are passed.
        return new Size(0, 0);
    }

    /**
     * The base class takes the object and helper first; then the background is read from "color"
     * with 0 as the fallback.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        setBackgroundColor(colorForProperty("color", 0));
    }
}
